/*
 * Concrete empty-state panel that binds the icon, header, hint text and invite link from its
 * layout, wires the invite click, and renders the stored hint. Both constructors register with the
 * view's own injector before any inflation.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

/**
 * Inflates the empty-state layout and binds its children; nothing is inflated until
 * onFinishInflate runs, which build does for a view made in code.
 */
public final class EmptyContactsView_ extends EmptyContactsView implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    private final ViewInjector viewHolder = new ViewInjector();

    public EmptyContactsView_(Context context) {
        super(context);
        ViewInjector registerViewHolder = ViewInjector.replaceNotifier(viewHolder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(registerViewHolder);
    }

    /**
     * Used when the view is declared in XML, where the framework calls onFinishInflate itself
     * after inflating it.
     */
    public EmptyContactsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewInjector registerViewHolder = ViewInjector.replaceNotifier(viewHolder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(registerViewHolder);
    }

    public static EmptyContactsView build(Context context) {
        EmptyContactsView_ instance = new EmptyContactsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.inviteFriends = (TextView) finder.findViewById(R.id.invite_friends);
        this.icon = finder.findViewById(R.id.icon_view);
        this.text = (TextView) finder.findViewById(R.id.text_view);
        this.header = (ViewGroup) finder.findViewById(R.id.header);

        // The click handler is attached only if the layout contains the invite link.
        View inviteFriends = this.inviteFriends;
        if (inviteFriends != null) {
            inviteFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    inviteFriendsClick();
                }
            });
        }

        // The hint set in the constructor could not be shown then because the text view was
        // unbound; rendering here shows it and underlines the invite link. This needs both text
        // and inviteFriends to be present.
        refreshHint();
    }

    @Override
    public final void onFinishInflate() {
        // Prevents inflating the layout a second time if onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_empty_contacts, this);
            viewHolder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
