package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvera.DimensionValue;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;

/**
 * Holds a text view as child 0 and a date view as child 1; onMeasure depends on that order.
 */
public class TextAndDateLayout extends FrameLayout {

    /**
     * Used as the date's side margins, given in pixels after conversion for the context.
     */
    private static final DimensionValue MARGIN = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);

    public TextAndDateLayout(Context context) {
        super(context);
    }

    public TextAndDateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAndDateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TextAndDateLayout pairWithDate(TextView text, TextView date) {
        int margin = MARGIN.toPixels(date.getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // END and BOTTOM put the date in the last-line corner, and START and TOP keep the text at
        // the origin, so both may share the last line.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.setMargins(margin, 0, margin, 0);
        date.setLayoutParams(params);
        // Removing the font padding and the view padding keeps the date on the text's baseline
        // area.
        date.setIncludeFontPadding(false);
        date.setPadding(0, 0, 0, 0);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.TOP;
        text.setLayoutParams(params);

        TextAndDateLayout container = new TextAndDateLayout(text.getContext());
        // Added in this order because onMeasure reads child 0 as the text and child 1 as the date.
        container.addView(text);
        container.addView(date);

        return container;
    }

    private boolean isLtr() {
        return ViewCompat.getLayoutDirection(this) != View.LAYOUT_DIRECTION_RTL;
    }

    private int getLastParagraphDirection() {
        TextView textView = (TextView) getChildAt(0);
        // Only called after onMeasure has checked that the layout is non-null.
        Layout layout = textView.getLayout();
        return layout.getParagraphDirection(layout.getLineCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Places the date view on the last line of the text when it fits there,
        // otherwise below the text.

        TextView textView = (TextView) getChildAt(0);
        View dateView = getChildAt(1);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layout is taken after super.onMeasure, which lays out the text for this pass.
        Layout layout = textView.getLayout();
        boolean layoutNull = layout == null;

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Padding is taken off here; the widths set below add it back.
        availableWidth -= getPaddingLeft() + getPaddingRight();
        int dateWidth = dateView.getMeasuredWidth();
        int textWidth = textView.getMeasuredWidth();

        if (layoutNull || layout.getLineCount() <= 1) {
            // no layout yet or a single line: the date goes right beside the text
            // if there is still free space for it

            if (availableWidth >= textWidth + dateWidth) {
                textWidth += dateWidth;
                textWidth += getPaddingLeft() + getPaddingRight();
                // The width only ever grows; a wider measure from super is kept.
                if (textWidth > getMeasuredWidth()) {
                    setMeasuredDimension(textWidth, getMeasuredHeight());
                }

                return;
            } else {
                // Otherwise make this view taller so the date view is drawn under the text view
                //
                setMeasuredDimension(getMeasuredWidth(),
                        getMeasuredHeight() + dateView.getMeasuredHeight());
                return;
            }
        }

        // measure the last line of the text view
        //
        TextPaint textPaint = textView.getPaint();
        // The last line's width sets whether the date fits after it, not the width of the whole
        // text.
        CharSequence lastLine = textView.getText().subSequence(layout.getLineStart(layout.getLineCount() - 1),
                layout.getLineEnd(layout.getLineCount() - 1));
        int lastLineWidth = (int) Layout.getDesiredWidth(lastLine, textPaint);

        // With explicit line breaks the measured width may go beyond the longest line; it is
        // capped to the desired width plus padding.
        if (textView.getText() != null && TextUtils.indexOf(textView.getText(), '\n') >= 0) {
            // text includes some line breaks, should compute the desired
            // width by its longest line
            //
            int desiredTextWidth = (int) Math.ceil(Layout.getDesiredWidth(textView.getText(), textPaint));
            desiredTextWidth += textView.getPaddingLeft();
            int textHaveToUseWidth = Math.min(textWidth, desiredTextWidth + textView.getPaddingRight());
            textWidth = textHaveToUseWidth;
        }

        int widthToComareWithAvailable = dateWidth + textWidth;
        // When the date does not fit after the last line, the view is made taller by the date's
        // height.
        if (availableWidth < lastLineWidth + dateWidth) {
            setMeasuredDimension(getMeasuredWidth(),
                    getMeasuredHeight() + dateView.getMeasuredHeight());

            return;
        }

        // There is still some space to draw dateView on the last line, if last sentence's
        // orientation is appropriate with the date's position
        //
        int particularParagraphDirection = getLastParagraphDirection();
        // A last paragraph running against the view's direction would put the date over its start,
        // so it moves down.
        boolean reversedDirection = particularParagraphDirection == Layout.DIR_RIGHT_TO_LEFT && isLtr()
                || particularParagraphDirection == Layout.DIR_LEFT_TO_RIGHT && !isLtr();

        if (reversedDirection) {
            // orientation is reverse, should start a new line
            //
            setMeasuredDimension(getMeasuredWidth(),
                    getMeasuredHeight() + dateView.getMeasuredHeight());

            return;
        }

        // dateView can be on the same line as last line's text
        //
        if (availableWidth >= widthToComareWithAvailable) {
            int maxWidth;
            if (widthMode == MeasureSpec.EXACTLY) {
                // View's layout params are MATCH_PARENT or a fixed value
                //
                maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(maxWidth, getMeasuredHeight());
            } else {
                // View's layout params are WRAP_CONTENT
                //
                maxWidth = widthToComareWithAvailable + getPaddingLeft() + getPaddingRight();
                setMeasuredDimension(maxWidth, getMeasuredHeight());
            }
        }
    }


}
