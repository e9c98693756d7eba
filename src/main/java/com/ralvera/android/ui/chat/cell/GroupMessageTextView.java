/*
 * A chat message cell that adds only dip-based gap constants (three of them marked unused) and a
 * protected no-argument constructor, which passes a null context and false to the base view.
 */
package com.ralvera.android.ui.chat.cell;

import android.util.TypedValue;
import com.ralvera.DimensionValue;

public final class GroupMessageTextView extends ChatMessageBaseView {

    @SuppressWarnings("unused")
    private static final DimensionValue TINY_GAP = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    @SuppressWarnings("unused")
    private static final DimensionValue SMALL_GAP = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);

    @SuppressWarnings("unused")
    private static final DimensionValue LARGE_GAP = DimensionValue.of(11, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue HAIRLINE = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);

    protected GroupMessageTextView() { super(null, false); }
}
