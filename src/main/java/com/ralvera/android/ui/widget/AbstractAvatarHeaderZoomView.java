/*
 * Adds tap-to-zoom to the avatar header: a tap grows the avatar from its thumbnail position to
 * fill a parent view, and a tap on the enlarged image shrinks it back. The host must first hand in
 * the expanded image view, parent view, progress view and optionally the activity through the
 * setters. For a known avatar ID, the zoom starts with the thumbnail bitmap at once while the
 * original image loads into the expanded view. The running animation, the start bounds and the
 * start scale are kept in fields, so a collapse returns to where the expansion began and a new tap
 * cancels any running animation.
 */
package com.ralvera.android.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.images.WiperAvatar;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.Bitmaps;
import com.ralvera.Size;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;
import com.ralvera.OptionalUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAvatarHeaderZoomView extends AbstractAvatarHeaderView {
    
    private static final Logger log = LoggerFactory.getLogger(AbstractAvatarHeaderZoomView.class);
    
    /**
     * Both drawables and the transition are static, so every instance of this class shares one
     * background and its transition state.
     */
    private static final ColorDrawable[] color = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.BLACK)};
    private static final TransitionDrawable backgroundDrawable = new TransitionDrawable(color);
    
    /**
     * Read once at construction from the platform's short animation duration; it is used for zoom,
     * collapse and background fade timing.
     */
    private final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    
    private final AvatarTarget avatarTarget = new AvatarTarget();
    private final Callback originalAvatarCallback = new OriginalAvatarCallback();

    protected Activity activity;
    private ImageView expandedImage;
    private View parentView;
    private View progressView;
    /**
     * Set on each expansion and read on collapse, so collapse always returns to the bounds of the
     * last expansion.
     */
    private Rect startBounds;
    private float startScaleFinal;    
    private Optional<AnimatorSet> animator = Optional.absent();
    
    public AbstractAvatarHeaderZoomView(Context context) {
        super(context);
    }

    public AbstractAvatarHeaderZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void onClickAvatar() {
        // Nothing happens until the host has set the expanded image view, or when neither an
        // avatar ID nor an address book item is present.
        if (hasAvatar() && expandedImage != null) {
            // The header's own avatar ID is preferred; the current user's avatar ID is used only
            // when that is absent.
            final Optional<FlakeId> avatarID = getWiperAvatarID().or(getCurrentUserAvatarID());

            if (avatarID.isPresent()) {
                // The progress view stays visible until the original image load calls back, or
                // until an animation cancel hides it.
                Android.setViewVisible(progressView, true);

                final FlakeId flakeID = avatarID.get();
                final Drawable drawable = opponentAvatarView.getDrawable();
                final Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();

                // The zoom starts at once with the thumbnail already shown, so the user sees
                // motion before the full image arrives.
                showOriginalAvatar(bmp);

                // The thumbnail's size and AVATAR_SIZE go to Bitmaps.getScaledSize, and the
                // original image is resized to the returned size; the thumbnail drawable is the
                // placeholder while it loads.
                final Size size = Bitmaps.getScaledSize(getContext(), bmp.getWidth(), bmp.getHeight(), AVATAR_SIZE, AVATAR_SIZE);
                IMAGE_LOADER
                        .load(WiperAvatar.original(flakeID)).resize(size.width, size.height)
                            .placeholder(drawable).into(expandedImage, originalAvatarCallback);
            } else {
                // Without an avatar ID the zoom waits for the address book image: the target
                // starts the expansion only on success, and a failure or a missing URI does
                // nothing.
                final Optional<Uri> uri = OptionalUtils.flatten(addressBookItem.transform(AddressBookItem.getAvatarUri));
                
                if (uri.isPresent()) {
                    IMAGE_LOADER.load(uri.get()).into(avatarTarget);
                }
            }
        }
    }

    private Optional<FlakeId> getCurrentUserAvatarID() {
        return currentUser.isPresent() ? Optional.fromNullable(currentUser.get().getAvatarID()) : Optional.<FlakeId>absent();
    }
    
    
    private static final int AVATAR_SIZE = 320;
    
    private void invalidateOptionsMenu() {
        if(activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void showOriginalAvatar(final Bitmap bitmap) {

        // Cancelling a running animation fires its cancel listener first, which clears the stored
        // animator before a new one is stored below.
        if(animator.isPresent()) {
            animator.get().cancel();
        }
        
        expandedImage.setImageBitmap(bitmap);
        expandedImage.setBackgroundDrawable(backgroundDrawable);
        
        startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        opponentAvatarView.getGlobalVisibleRect(startBounds);
        parentView.getGlobalVisibleRect(finalBounds, globalOffset);
        
        // Both rectangles are shifted by the parent's global offset, so the animation uses
        // coordinates within the parent view.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        
        float startScale;
        // The start bounds are widened on the short side to match the final aspect ratio, so the
        // scaled image lines up with the thumbnail. For example, a 200 by 200 thumbnail and a 1080
        // by 1920 parent take the else branch: startScale is 200 / 1080, about 0.185; startHeight
        // is about 355.6; and top and bottom each move out by about 77.8 pixels.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        opponentAvatarView.setAlpha(0f);
        expandedImage.setVisibility(View.VISIBLE);


        // Scaling from the top-left corner keeps the animated X and Y as the image's top-left
        // position throughout.
        expandedImage.setPivotX(0f);
        expandedImage.setPivotY(0f);
        
        AnimatorSet set = new AnimatorSet();
        // Position and scale animate together from the thumbnail's bounds to the full parent
        // bounds, with scale going from startScale to 1.
        set.play(ObjectAnimator.ofFloat(expandedImage, X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImage, Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImage, SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImage, SCALE_Y, startScale, 1f));
        set.setDuration(shortAnimTime);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListener());
        set.start();
        // Stored so a later tap or a new expansion can cancel it.
        animator = Optional.of(set);

        startScaleFinal = startScale;
        
        expandedImage.setOnClickListener(new ExpandedClickListener());

        // Asks the activity to rebuild its options menu when the zoom opens; the collapse listener
        // does the same on close.
        invalidateOptionsMenu();
    }
        
    private class AvatarTarget implements Target {
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showOriginalAvatar(bitmap);
        }
        
        @Override public void onBitmapFailed(Drawable errorDrawable) {
            CodeStyle.noop();
        }
        
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
            CodeStyle.noop();
        }
    }
    
    private class OriginalAvatarCallback implements Callback {
        @Override
        public void onSuccess() {
            Android.setViewVisible(progressView, false);
        }
        
        @Override
        public void onError() {
            Android.setViewVisible(progressView, false);
        }
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    public void setExpandedImage(ImageView image) {
        expandedImage = image;
    }

    public void setParentView(View view) {
        parentView = view;
    }

    public void setProgressView(View view) {
        progressView = view;
    }

    private class AnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The black backdrop fades in only after the zoom has finished.
            backgroundDrawable.startTransition(shortAnimTime);
            animator = Optional.absent();
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled expansion hides the progress view even if the original image is still
            // loading.
            Android.setViewVisible(progressView, false);
            animator = Optional.absent();
        }
    }
    
    private class ExpandedClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // A tap during a running animation cancels it and clears the background color before
            // the collapse starts.
            if(animator.isPresent()) {
                animator.get().cancel();
                expandedImage.setBackgroundColor(0x00000000);
            }
            
            AnimatorSet set = new AnimatorSet();
            
            // The collapse uses single-value animators, so it starts from the current position and
            // scale and ends at the saved start bounds and start scale.
            set.play(ObjectAnimator.ofFloat(expandedImage, X, startBounds.left))
                    .with(ObjectAnimator.ofFloat(expandedImage, Y, startBounds.top))
                    .with(ObjectAnimator.ofFloat(expandedImage, SCALE_X, startScaleFinal))
                    .with(ObjectAnimator.ofFloat(expandedImage, SCALE_Y, startScaleFinal));
            
            set.setDuration(shortAnimTime);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new ExpandedAnimatorListener());
            // The backdrop fades out in half the animation time, so it is gone before the image
            // reaches the thumbnail.
            backgroundDrawable.reverseTransition(shortAnimTime/2);
            set.start();
            animator = Optional.of(set);
        }
    }

    private class ExpandedAnimatorListener extends AnimatorListenerAdapter {
        @Override public void onAnimationStart(Animator animation) {
            Android.setViewVisible(progressView, false);
        }

        @Override public void onAnimationEnd(Animator animation) {
            onFinish();
        }

        @Override public void onAnimationCancel(Animator animation) {
            onFinish();
        }
        
        /**
         * Runs on both end and cancel, so the thumbnail is always shown again and the expanded
         * view is always hidden, however the collapse stops.
         */
        private void onFinish() {
            opponentAvatarView.setAlpha(1f);
            expandedImage.setVisibility(View.GONE);
            animator = Optional.absent();
            invalidateOptionsMenu();
        }
    }
}
