/*
 * Supplies ProfileAvatarEditView's layout and wiring. The constructors register the view with its
 * own ViewInjector, and build() calls onFinishInflate, which inflates view_avatar_header_edit once
 * and notifies the injector. onViewChanged then fills the contact-header fields and this class's
 * progress and avatar fields. It routes clicks on both the contact avatar and the avatar views to
 * onClickAvatar, and it calls init() last.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ProfileAvatarEditView_ extends ProfileAvatarEditView
    implements ViewFinder, InjectionTarget {

    /**
     * Makes inflation happen at most once per instance.
     */
    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public ProfileAvatarEditView_(Context context) {
        super(context);
        init_();
    }

    public ProfileAvatarEditView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ProfileAvatarEditView build(Context context) {
        ProfileAvatarEditView_ instance = new ProfileAvatarEditView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_avatar_header_edit, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    /**
     * Like build(Context), this calls onFinishInflate directly, since a view built in code gets no
     * such callback.
     */
    public static ProfileAvatarEditView build(Context context, AttributeSet attrs) {
        ProfileAvatarEditView_ instance = new ProfileAvatarEditView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        opponentNameView = ((TextView) hasViews.findViewById(R.id.contact_name));
        opponentAvatarView = ((ImageView) hasViews.findViewById(R.id.contact_avatar));
        opponentImageView = ((ImageView) hasViews.findViewById(R.id.contact_image));
        qualityImage = ((ImageView) hasViews.findViewById(R.id.quality_image));
        qualityView = (hasViews.findViewById(R.id.quality));
        qualityText = ((TextView) hasViews.findViewById(R.id.quality_text));
        statusView = ((TextView) hasViews.findViewById(R.id.status_view));
        progress = ((ProgressBar) hasViews.findViewById(R.id.progress));
        avatar = (hasViews.findViewById(R.id.avatar));
        {
            View view = hasViews.findViewById(R.id.contact_avatar);
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ProfileAvatarEditView_.this.onClickAvatar();
                    }

                });
            }
        }
        {
            // The same handler is attached here, so a tap on either the contact avatar or the
            // avatar view runs onClickAvatar.
            View view = hasViews.findViewById(R.id.avatar);
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ProfileAvatarEditView_.this.onClickAvatar();
                    }

                });
            }
        }
        // Called last because init() builds its ProgressListener from progress, which must already
        // be bound above.
        init();
    }

}
