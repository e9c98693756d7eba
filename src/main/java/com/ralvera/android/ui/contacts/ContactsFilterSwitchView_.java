/*
 * Concrete filter switch that inflates its layout, binds the two labels and the content group, and
 * routes label clicks to allClick and wiperClick. Creation through build inflates the layout once
 * and notifies the view's own injector, whose change callback binds the children.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class ContactsFilterSwitchView_ extends ContactsFilterSwitchView implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    private final ViewInjector viewHolder = new ViewInjector();

    public ContactsFilterSwitchView_(Context context) {
        super(context);
        // Registration happens while this view's injector is the current notifier; the previous
        // notifier is restored so other views are unaffected.
        ViewInjector registerViewHolder = ViewInjector.replaceNotifier(viewHolder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(registerViewHolder);
    }

    public static ContactsFilterSwitchView build(Context context) {
        ContactsFilterSwitchView_ instance = new ContactsFilterSwitchView_(context);
        // Views made in code get no framework onFinishInflate call, so build makes it to inflate
        // and bind before the view is returned.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.allView = (TextView) finder.findViewById(R.id.all_view);
        this.content = (ViewGroup) finder.findViewById(R.id.content);
        this.wiperView = (TextView) finder.findViewById(R.id.wiper_view);

        View allView = this.allView;
        // Each click listener is attached only if its view exists in the layout.
        if (allView != null) {
            allView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    allClick();
                }
            });
        }

        View wiperView = this.wiperView;
        if (wiperView != null) {
            wiperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    wiperClick();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        // Guards against a second inflation when onFinishInflate is called again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_contacts_filter_switch, this);
            viewHolder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
