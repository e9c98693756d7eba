/*
 * Subclass that inflates the group member layout and binds the name, avatar, role and card views
 * that GroupMemberView uses. It follows the same notifier swap as the other generated views:
 * during construction it registers with its own ViewInjector, then onFinishInflate inflates once
 * and notifies, which runs onViewChanged.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class GroupMemberView_ extends GroupMemberView implements ViewFinder, InjectionTarget {

    private boolean viewInflated = false;
    private final ViewInjector inflateNotifier = new ViewInjector();

    public GroupMemberView_(Context context) {
        super(context);
        ViewInjector parentInflateNotifier = ViewInjector.replaceNotifier(inflateNotifier);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(parentInflateNotifier);
    }
    public static GroupMemberView createInflated(Context context) {
        GroupMemberView_ instance = new GroupMemberView_(context);
        instance.onFinishInflate();
        return instance;
    }
    @Override
    public final void onViewChanged(ViewFinder finder) {
        nameView = (TextView) finder.findViewById(R.id.name);
        avatarView = (ImageView) finder.findViewById(R.id.contact_image);
        roleView = (TextView) finder.findViewById(R.id.role);
        cardView = (CardView) finder.findViewById(R.id.card_view);
        // Clicks on the inner content view are forwarded to performClick on the whole row, so a
        // click listener set on this view fires; nothing is wired if the layout has no
        // content_view.
        View contentView = finder.findViewById(R.id.content_view);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View contentView) {
                    performClick();
                }
            });
        }
    }
    @Override
    public final void onFinishInflate() {
        // Inflating only on the first call keeps createInflated and any later call from adding the
        // layout twice.
        if (!viewInflated) {
            viewInflated = true;
            inflate(getContext(), R.layout.view_group_member, this);
            inflateNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
