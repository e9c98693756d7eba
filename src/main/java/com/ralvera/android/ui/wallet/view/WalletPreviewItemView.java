/*
 * Row view for one preview list entry: it shows the entry's label, a caller-supplied value and,
 * for one entry, an arrow.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvera.ViewUtils;
import com.ralvera.wallet.ui.PreviewListItem;

public class WalletPreviewItemView extends RelativeLayout {

    protected TextView labelView;

    protected TextView valueView;

    protected ImageView arrowView;

    public WalletPreviewItemView(Context context) {
        super(context);
    }

    public static WalletPreviewItemView build(Context context) {
        return WalletPreviewItemView_.build(context);
    }

    /**
     * The arrow is shown only for ADVANCED_DETAILS and set to gone for every other item, so a
     * reused row loses an arrow left over from a previous bind.
     */
    public final void bind(PreviewListItem item, String value) {
        labelView.setText(item.label);
        valueView.setText(value);
        ViewUtils.setVisibleOrGone(arrowView, item == PreviewListItem.ADVANCED_DETAILS);
    }
}
