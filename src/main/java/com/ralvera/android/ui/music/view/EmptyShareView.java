/*
 * Placeholder shown for an empty share list: setMode picks the image and tip text for the inbox,
 * outbox or favorites mode and shows the header only for favorites. The child view fields and the
 * share button click are bound by EmptyShareView_, so setMode works only after that subclass has
 * inflated its layout. browseCallback is read at click time, so it may be set before or after
 * inflation.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;

public class EmptyShareView extends LinearLayout {
    protected ImageView imageView;
    protected TextView headerView;
    protected TextView bodyView;
    /**
     * Absent by default, in which case a share-button click does nothing.
     */
    Optional<BrowseListener> browseCallback = Optional.absent();
    
    public EmptyShareView(Context context) {
        super(context);
    }
    
    public EmptyShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public EmptyShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * IN, OUT and FAVORITE each get their own drawable and tip string; for example FAVORITE shows
     * ic_blank_favorites with the favorites tip and the header, while IN shows ic_blank_in with
     * the inbox tip and the header gone. A null mode throws a NullPointerException at the switch.
     */
    public final void setMode(IOMode mode) {
        ImageView imageView = this.imageView;
        Drawable drawable;
        switch (mode) {
            case IN:
                drawable = getResources().getDrawable(R.drawable.ic_blank_in);
                break;
            case OUT:
                drawable = getResources().getDrawable(R.drawable.ic_blank_out);
                break;
            case FAVORITE:
                drawable = getResources().getDrawable(R.drawable.ic_blank_favorites);
                break;
            // CHAT, SEARCH and PLAYLIST land here and clear the image.
            default:
                drawable = null;
                break;
        }
        imageView.setImageDrawable(drawable);
        TextView bodyText = this.bodyView;
        String string;
        switch (mode) {
            case IN:
                string = getResources().getString(R.string.sharing_inbox_tip);
                break;
            case OUT:
                string = getResources().getString(R.string.sharing_outbox_tip);
                break;
            case FAVORITE:
                string = getResources().getString(R.string.sharing_favorite_tip);
                break;
            // The same modes get empty text rather than a tip.
            default:
                string = "";
                break;
        }
        bodyText.setText(string);
        ViewUtils.setVisibleOrGone(this.headerView, mode == IOMode.FAVORITE);
    }

    public interface BrowseListener {
        public void onBrowse();
    }

    public void setBrowseCallback(Optional<BrowseListener> callback) {
        this.browseCallback = callback;
    }
}
