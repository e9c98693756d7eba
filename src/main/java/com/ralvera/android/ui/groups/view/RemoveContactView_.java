/*
 * Subclass that inflates the removable contact layout, binds the name and avatar views and wires
 * the remove button to the listener. During construction it registers with a private ViewInjector
 * by swapping it in and then restoring the previous notifier; onFinishInflate inflates once and
 * notifies, which triggers onViewChanged.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class RemoveContactView_ extends RemoveContactView implements ViewFinder, InjectionTarget {

    private boolean viewInflated = false;
    private final ViewInjector inflateNotifier = new ViewInjector();

    public RemoveContactView_(Context context) {
        super(context);
        ViewInjector parentInflateNotifier = ViewInjector.replaceNotifier(inflateNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(parentInflateNotifier);
    }
    public static RemoveContactView createInflated(Context context) {
        RemoveContactView_ instance = new RemoveContactView_(context);
        instance.onFinishInflate();
        return instance;
    }
    @Override
    public final void onViewChanged(ViewFinder finder) {
        nameView = (TextView) finder.findViewById(R.id.name);
        avatarView = (ImageView) finder.findViewById(R.id.contact_image);
        View view = finder.findViewById(R.id.remove_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemoveContactView removeView = RemoveContactView_.this;
                    // asSet yields zero or one listener, so an absent listener turns the click
                    // into a no-op. The contact is read at click time, so one set after creation
                    // is the one reported, and a null contact arrives as absent.
                    for (RemoveContactView.RemoveListener aListener : removeView.listener.asSet()) {
                        aListener.onRemove(Optional.fromNullable(removeView.contact));
                    }
                }
            });
        }
    }
    @Override
    public final void onFinishInflate() {
        // The flag stops a second call from inflating the layout again.
        if (!viewInflated) {
            viewInflated = true;
            inflate(getContext(), R.layout.view_contact_remove, this);
            inflateNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
