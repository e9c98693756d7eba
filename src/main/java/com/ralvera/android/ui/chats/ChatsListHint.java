package com.ralvera.android.ui.chats;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvera.DimensionValue;
import com.ralvera.android.R;

/**
 * The CHATS list's last footer: the number of archived chats (a tap opens them), or the hint to
 * touch and hold a chat while none is archived. The chats' form of GroupsListHint.
 */
public class ChatsListHint extends TextView {

    private static final DimensionValue paddingMetrics = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);

    public ChatsListHint(Context context) {
        super(context);
        setTextAppearance(context, android.R.style.TextAppearance_Small);
        setTextColor(getResources().getColor(R.color.wiper_dark_grey));
        setGravity(Gravity.CENTER);

        int margin = (int) getResources().getDimension(R.dimen.toolbar_fragment_padding_size);
        int topMargin = paddingMetrics.toPixels(context);
        setPadding(margin, topMargin, margin, topMargin);
    }

    public void setHintCount(int count) {
        if (count > 0) {
            setText(getResources().getString(R.string.archived_chats) + " (" + count + ")");
        } else {
            setText(R.string.chats_hold_for_options);
        }

        setEnabled(count > 0);
    }
}
