/*
 * Shows a placeholder when a sharing list has nothing to show. initView picks an image and a hint
 * for the given IOMode, and a click asks the registered SearchAction to browse music. After a
 * configuration change the image is hidden in landscape.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;

public class EmptyShareView extends LinearLayout {

    protected ImageView imageView;

    protected TextView textView;

    private SearchAction searchAction;

    public static EmptyShareView create(Context context) {
        return EmptyShareView_.build(context);
    }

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
     * Clicks before setSearchAction, or after it is given null, do nothing.
     */
    protected void onClick() {
        if (searchAction != null) {
            searchAction.onBrowseMusicSelected();
        }
    }

    /**
     * Needs imageView and textView to be set first. Modes other than IN, OUT and FAVORITE, such as
     * CHAT or SEARCH, give no image and an empty hint.
     */
    public void initView(IOMode ioMode) {
        imageView.setImageDrawable(getDrawable(ioMode));
        textView.setText(getHint(ioMode));
    }

    /**
     * Only later configuration changes reach this method, so the orientation at creation does not
     * hide the image here.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = Android.isLandscape(getContext());
        Android.setViewVisible(imageView, !landscape);
    }

    /**
     * Returns null for modes that are not handled, which leaves the image view empty.
     */
    private Drawable getDrawable(IOMode ioMode) {
        Drawable drawable;
        switch (ioMode) {
        case IN:
            drawable = getResources().getDrawable(R.drawable.ic_blank_in);
            break;

        case OUT:
            drawable = getResources().getDrawable(R.drawable.ic_blank_out);
            break;

        case FAVORITE:
            drawable = getResources().getDrawable(R.drawable.ic_blank_favorites);
            break;

        default:
            drawable = null;
            break;
        }

        return drawable;
    }

    private String getHint(IOMode ioMode) {
        String string;
        switch (ioMode) {
        case IN:
            string = getResources().getString(R.string.sharing_inbox_tip);
            break;

        case OUT:
            string = getResources().getString(R.string.sharing_outbox_tip);
            break;

        case FAVORITE:
            string = getResources().getString(R.string.sharing_favorite_tip);
            break;

        default:
            string = "";
            break;
        }

        return string;
    }

    public void setSearchAction(SearchAction searchAction) {
        this.searchAction = searchAction;
    }
}
