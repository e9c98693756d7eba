/*
 * Avatar row for a contact with a remove action that hands the contact to an optional listener.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.ralvera.Contact;
import com.ralvera.android.ui.util.view.AbstractAvatarItemView;

public class RemoveContactView extends AbstractAvatarItemView {

    public interface RemoveListener {
        void onRemove(Optional<Contact> contact);
    }

    /**
     * Absent until create sets it; clicks while it is absent do nothing.
     */
    Optional<RemoveListener> listener = Optional.absent();

    /**
     * May be null; the click handler wraps it with Optional.fromNullable.
     */
    public Contact contact;

    public RemoveContactView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public static RemoveContactView create(Context context, RemoveListener listener) {
        RemoveContactView view = RemoveContactView_.createInflated(context);

        // Optional.of throws NullPointerException for a null listener.
        view.listener = Optional.of(listener);

        return view;
    }
}
