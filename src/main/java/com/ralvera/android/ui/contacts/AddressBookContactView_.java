/*
 * Concrete contact row that inflates the address-book contact layout into itself and assigns the
 * child views declared by its parents. The constructor registers the view with its own injector,
 * build runs the one-time inflation, and the injector's change notification then looks up the
 * children and routes add-contact clicks to addContactClick.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class AddressBookContactView_ extends AddressBookContactView implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    private final ViewInjector viewHolder = new ViewInjector();

    public AddressBookContactView_(Context context) {
        super(context);
        // replaceNotifier swaps in this view's injector and returns the previous one, which is
        // restored right after, so the registration is made while viewHolder is current.
        ViewInjector registerViewHolder = ViewInjector.replaceNotifier(viewHolder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(registerViewHolder);
    }

    public static AddressBookContactView build(Context context) {
        AddressBookContactView_ instance = new AddressBookContactView_(context);
        // Views made in code get no framework onFinishInflate call, so build makes it before
        // returning the view.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.avatarView = (ImageView) finder.findViewById(R.id.contact_image);
        this.nameView = (TextView) finder.findViewById(R.id.name);
        this.checkBox = (CheckedTextView) finder.findViewById(R.id.checkbox);
        this.typeIcon = (ImageView) finder.findViewById(R.id.contact_type_wiper);
        this.addContactView = finder.findViewById(R.id.add_contact);

        View addContactView = this.addContactView;
        // A layout without the add-contact view leaves the field null and no listener is set.
        if (addContactView != null) {
            addContactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    addContactClick();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        // The flag keeps the layout from being inflated twice if onFinishInflate is called again
        // after build.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_addressbook_contact, this);
            viewHolder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
