/*
 * Decides on each measure where a separate timestamp view goes relative to this text. It can stay
 * put with no shift when it fits beside the last line, shift right by its width plus margins, or
 * shift below by its height plus margins. Line widths are measured with a private Paint at the
 * view's text size and compared with the maxWidth kept by setMaxWidth. Callers read the result
 * through getTimeStampShift after measuring. setMaxWidth, setMy and setMessageStatusDrawableId
 * should be called before a measure, because onMeasure reads their values and maxWidth is 0 until
 * it is set.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralvera.DimensionValue;
import com.ralvera.GeneralUtils;
import com.ralvera.RtlUtils;
import com.ralvera.Size;

public class TextViewWithTimeStamp extends TextView {

    private static final DimensionValue TIMESTAMP_MARGIN = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);

    private final TextView timestampView;
    private final int timeStampMargin;
    private final Rect textBounds = new Rect();
    private final Paint measurePaint = new Paint();

    private boolean outgoing;
    private Size timeStampShift = Size.ZERO;
    private int maxWidth;
    private int statusDrawableId;

    public TextViewWithTimeStamp(Context context, TextView timestampView) {
        super(context);
        this.timestampView = timestampView;
        this.timeStampMargin = TIMESTAMP_MARGIN.toPixels(context);
    }

    /**
     * Returns the ceiling of the glyph bounds width of line index, using the current text size.
     */
    private int lineWidth(int index) {
        final String lastLine = findLine(index);
        measurePaint.setTextSize(getTextSize());
        measurePaint.getTextBounds(lastLine, 0, lastLine.length(), textBounds);
        return (int) Math.ceil(textBounds.width());
    }

    private String findLine(final int index) {
        final Layout layout = getLayout();
        final int lineStart = layout.getLineStart(index);
        final int lineEnd = layout.getLineEnd(index);
        return getText().subSequence(lineStart, lineEnd).toString();
    }

    /**
     * Example: with maxWidth 300 and a margin of 10, a 200 px line with an 80 px timestamp totals
     * 290, so it shifts right; a 220 px line totals 310, so it shifts below.
     */
    private Size chooseShift(int lineWidth, int timeStampHeight, int timeStampWidth, ChatMessageTextLayout.MarginLayoutParams lp) {
        if (lineWidth + timeStampWidth + this.timeStampMargin > maxWidth) {
            return shiftBelow(timeStampHeight, lp);

        } else {
            return shiftRight(timeStampWidth, lp);
        }
    }

    private static Size shiftBelow(int timeStampHeight, ChatMessageTextLayout.MarginLayoutParams lp) {
        return Size.of(0, timeStampHeight + lp.marginTop + lp.marginBottom);
    }

    private Size shiftRight(int timeStampWidth, ChatMessageTextLayout.MarginLayoutParams lp) {
        return Size.of(this.timeStampMargin + timeStampWidth + lp.marginLeft + lp.marginRight, 0);
    }

    /**
     * Returns 0 for no lines and the raw width for a single line. Otherwise it finds the widest
     * line (the first wins on ties). It returns maxWidth when that line wrapped without a newline,
     * unless it is the last line and narrower than half of maxWidth.
     */
    private int getMaxLineWidth() {
        int lineCount = getLineCount();
        if (lineCount == 0) {
            return 0;
        } else if (lineCount == 1) {
            return lineWidth(0);
        }

        int maxLine = 0;
        int maxLineWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            int w = lineWidth(i);
            if (w > maxLineWidth) {
                maxLine = i;
                maxLineWidth = w;
            }
        }

        final boolean isLastLine = maxLine == getLineCount() - 1;
        if (! (isLastLine && maxLineWidth < maxWidth * 0.5)) {
            boolean nl;
            final Layout layout = getLayout();
            final int startPos = layout.getLineStart(maxLine);
            if (maxLine == getLineCount() - 1) {
                // The last line has no following line start, so its range runs to the end of the
                // text.
                final CharSequence lastLine = getText().subSequence(startPos, getText().length());
                nl = GeneralUtils.containsNewline(lastLine);
            } else {
                final int endPos = layout.getLineStart(maxLine + 1);
                final CharSequence lastLine = getText().subSequence(startPos, endPos);
                nl = GeneralUtils.containsNewline(lastLine);
            }
            if (! nl) return maxWidth;
        }

        return maxLineWidth;
    }

    public Size getTimeStampShift() {
        return timeStampShift;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int lineCount = getLineCount();
        // With zero lines the previous timeStampShift is kept unchanged.
        if (lineCount > 0) {
            int lastLineWidth = lineWidth(lineCount-1);
            int maxLineWidth = getMaxLineWidth();

            // Measure the timestamp and, if it doesn't fit next to the text,
            // move it by timeStampShift. Otherwise, set shift to zero
            final Rect timeStampBounds = new Rect();
            final Paint timeStampPaint = new Paint();
            final String timeStampText = timestampView.getText().toString();
            timeStampPaint.setTextSize(timestampView.getTextSize());
            timeStampPaint.getTextBounds(timeStampText, 0, timeStampText.length(), timeStampBounds);
            int h = (int) Math.ceil(timeStampBounds.height());
            int w = (int) Math.ceil(timeStampBounds.width());
            // For outgoing messages with a status drawable, the timestamp is widened by the
            // drawable's width plus its padding.
            if (outgoing && statusDrawableId > 0) {
                w = w + timestampView.getContext().getResources().getDrawable(statusDrawableId).getIntrinsicWidth()
                        + timestampView.getCompoundDrawablePadding();
            }
            // The timestamp's layout params must be ChatMessageTextLayout.MarginLayoutParams, or
            // this cast throws.
            ChatMessageTextLayout.MarginLayoutParams lp = (ChatMessageTextLayout.MarginLayoutParams)timestampView.getLayoutParams();

            Size shift = Size.ZERO;
            final Context context = getContext();
            final boolean rtlMessage = RtlUtils.isRtlContext(context);
            final boolean bottomLine = lineCount == 1;
            final boolean rtlLastLine = RtlUtils.isRtlLine(this, lineCount-1);

            if (bottomLine) {
                shift = chooseShift(lastLineWidth, h, w, lp);
            } else if (rtlMessage && !rtlLastLine || !rtlMessage && rtlLastLine) {
                shift = chooseShift(maxLineWidth, h, w, lp);
            } else {
                if (lastLineWidth +  w + timeStampMargin <= maxWidth) {
                    if (w < maxLineWidth - lastLineWidth - timeStampMargin) {
                        shift = Size.ZERO;
                    } else {
                        if (maxLineWidth + w + timeStampMargin < maxWidth) {
                            shift = shiftRight(w, lp);
                        } else {
                            shift = shiftBelow(h, lp);
                        }
                    }
                } else {
                    shift = shiftBelow(h, lp);
                }
            }
            timeStampShift = shift;
        }
    }

    /**
     * Keeps its own copy of the limit, because every shift decision compares against it.
     */
    @Override
    public void setMaxWidth(int maxpixels) {
        super.setMaxWidth(maxpixels);
        this.maxWidth = maxpixels;
    }

    public void setMessageStatusDrawableId(int messageStatusDrawableId) {
        this.statusDrawableId = messageStatusDrawableId;
    }

    public void setMy(boolean my) {
        this.outgoing = my;
    }
}
