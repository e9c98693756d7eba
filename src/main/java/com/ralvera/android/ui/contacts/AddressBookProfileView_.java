/*
 * Concrete profile row that inflates the same address-book contact layout as the contact row and
 * binds the avatar, name and content views from it. The constructor registers with the view's own
 * injector, and build runs the one-time inflation whose notification fills these fields.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AddressBookProfileView_ extends AddressBookProfileView implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(AddressBookProfileView_.class);

    private boolean inflated = false;
    private final ViewInjector viewHolder = new ViewInjector();

    public AddressBookProfileView_(Context context) {
        super(context);
        // The previous notifier is put back after registering, so the registration is made only on
        // viewHolder.
        ViewInjector registerViewHolder = ViewInjector.replaceNotifier(viewHolder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(registerViewHolder);
    }

    public static AddressBookProfileView build(Context context) {
        AddressBookProfileView_ instance = new AddressBookProfileView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.avatarView = (ImageView) finder.findViewById(R.id.contact_image);
        this.nameView = (TextView) finder.findViewById(R.id.name);
        this.contentView = finder.findViewById(R.id.content);
    }

    @Override
    public final void onFinishInflate() {
        // Inflate once even if onFinishInflate is called again after build.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_addressbook_contact, this);
            viewHolder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
