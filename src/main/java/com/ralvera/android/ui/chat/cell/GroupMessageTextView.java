package com.ralvera.android.ui.chat.cell;

import com.ralvera.DimensionValue;

/**
 * Layout constants for the group text cell; only HAIRLINE lacks the unused marker.
 */
public final class GroupMessageTextView extends ChatMessageBaseView {

    @SuppressWarnings("unused")
    private static final DimensionValue TINY_GAP = DimensionValue.of(2, 1);
    @SuppressWarnings("unused")
    private static final DimensionValue SMALL_GAP = DimensionValue.of(4, 1);

    @SuppressWarnings("unused")
    private static final DimensionValue LARGE_GAP = DimensionValue.of(11, 1);
    private static final DimensionValue HAIRLINE = DimensionValue.of(1, 1);

    /**
     * Passes a null context and outgoing false to the base view.
     */
    protected GroupMessageTextView() { super(null, false); }
}
