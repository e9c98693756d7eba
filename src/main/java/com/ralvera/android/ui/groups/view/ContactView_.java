/*
 * Subclass that inflates the contact layout into this view and binds nameView and avatarView from
 * it. The constructor swaps its own ViewInjector in as the current notifier, registers itself and
 * restores the previous one, so an enclosing view's registrations are left alone. onFinishInflate
 * then inflates and fires that notifier, which calls onViewChanged.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ContactView_ extends ContactView implements ViewFinder, InjectionTarget {

    /**
     * Guards onFinishInflate so that repeated calls inflate the layout only once.
     */
    private boolean viewInflated = false;
    private final ViewInjector inflateNotifier = new ViewInjector();

    public ContactView_(Context context) {
        super(context);
        ViewInjector parentInflateNotifier = ViewInjector.replaceNotifier(inflateNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(parentInflateNotifier);
    }
    public static ContactView createInflated(Context context) {
        ContactView_ instance = new ContactView_(context);
        // Called by hand because a view built in code, not from XML, never gets onFinishInflate
        // from the framework.
        instance.onFinishInflate();
        return instance;
    }
    @Override
    public final void onViewChanged(ViewFinder finder) {
        nameView = (TextView) finder.findViewById(R.id.name);
        avatarView = (ImageView) finder.findViewById(R.id.contact_image);
    }
    @Override
    public final void onFinishInflate() {
        if (!viewInflated) {
            viewInflated = true;
            inflate(getContext(), R.layout.view_contact, this);
            inflateNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
