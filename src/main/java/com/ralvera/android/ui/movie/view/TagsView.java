/*
 * Turns a movie's tags into hashtag text. Each tag is passed through StringUtils2.toLowerCase with
 * the device locale, any tag equal to "premium" after that step is dropped, the rest get a "#"
 * prefix, and they are joined with spaces. For a premium movie, a leading "#premium" is added and
 * covered by PremiumTagSpan. That span paints a background drawable behind the text and draws the
 * text in white with horizontal padding. formatTags is static and only returns the text; the
 * TextView subclass itself adds no behavior.
 */
package com.ralvera.android.ui.movie.view;

import com.google.common.collect.FluentIterable;
import com.google.common.base.Function;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.ralvera.CollectionUtils2;
import com.ralvera.DimensionValue;
import com.ralvera.Movie;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tags hashtag formatter
 */
public class TagsView extends TextView {
    private static final Logger log = LoggerFactory.getLogger(TagsView.class);

    public TagsView(Context context) {
        super(context);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TagsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stateless and shared by every formatTags call; it only prepends "#".
     */
    private static final Function<String, String> hashtagFunction = new Function<String, String>() {
        @Override
        public String apply(@Nonnull String input) {
            return "#" + input;
        }
    };

    /**
     * Replaces the spanned text with a padded badge. getSize reserves the width of the text plus
     * two paddings, and draw fills that same width with the background before drawing the text.
     */
    static final class PremiumTagSpan extends ReplacementSpan {
        private static final DimensionValue padding = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
        /**
         * A single scratch rectangle shared by every span; getTextBounds rewrites it at the start
         * of each draw and getSize call.
         */
        private static final Rect textBounds = new Rect();
        private final Drawable background;
        private final int textColor;
        private final int paddingPx;

        public PremiumTagSpan(final Context context) {
            this.background = context.getResources().getDrawable(R.drawable.premuim_background);
            this.textColor = context.getResources().getColor(R.color.wiper_white);
            // The padding is 4 dip, turned into pixels for this context by DimensionValue.
            this.paddingPx = padding.toPixels(context);
        }

        @Override
        public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                         final int top, final int y, final int bottom, final Paint paint) {
            paint.getTextBounds(text.toString(), start, end, textBounds);
            log.debug("Text input: {}", text);
            // The badge starts half a padding below the line top and extends to the line bottom.
            // For example, with paddingPx 8 and top 0, the background top is 4.
            textBounds.top = paddingPx / 2 + top;
            textBounds.bottom = bottom;
            // Widened by two paddings to match getSize, then shifted to the span's x. The text is
            // drawn one padding in from x, leaving one padding on each side.
            textBounds.right += paddingPx * 2;
            textBounds.offset((int) x, 0);
            background.setBounds(textBounds);
            background.draw(canvas);

            // The paint is shared with the rest of the line, so its color is restored after the
            // badge text is drawn.
            final int origColor = paint.getColor();
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x + paddingPx, y, paint);
            paint.setColor(origColor);
        }

        @Override
        public int getSize(final Paint paint, final CharSequence text, final int start,
                           final int end, final Paint.FontMetricsInt fm) {
            paint.getTextBounds(text.toString(), start, end, textBounds);
            // Width is the text's right bound plus two paddings; for example, a right bound of 60
            // with paddingPx 8 gives 76. fm is left unchanged, so the line height is not affected.
            return textBounds.right + paddingPx * 2;
        }
    }

    public static CharSequence formatTags(final Context context, final Movie movie) {
        final FluentIterable<String> tags = FluentIterable.from(movie.getTags());
        final Locale locale = context.getResources().getConfiguration().locale;
        final String hashtags = CollectionUtils2.join(
                tags
                        .transform(new Function<String, String>() {
                            @Override
                            public String apply(@Nonnull String input) {
                                // The transformed value is what the following filter compares, so
                                // a tag that becomes "premium" here is removed whatever its
                                // original case.
                                return StringUtils2.toLowerCase(input, locale);
                            }
                        })
                        .filter(Predicates.not(Predicates.equalTo("premium")))
                        .transform(hashtagFunction), " "
        );

        // A movie that is not premium gets the plain joined String with no spans.
        CharSequence premiumTagsView = hashtags;
        if (movie.isPremium()) {
            log.debug("Premium tag included");
            final String premiumString = "#premium";
            // The postfix always starts with a space, so a premium movie with no other tags yields
            // "#premium " with a trailing space. Tags Drama and Premium on a premium movie give
            // "#premium #drama".
            final String postfix = " " + hashtags;
            final String formattedTags = premiumString + postfix;

            final int start = 0;
            // With start 0, end is 8, the length of "#premium", so the span covers exactly that
            // word and not the space after it.
            final int end = start + premiumString.length();
            premiumTagsView = SpannableStringBuilder.valueOf(formattedTags);
            ((SpannableStringBuilder) premiumTagsView).setSpan(new PremiumTagSpan(context), start, end, 0);

            log.debug("Before: {}, after: {}", formattedTags, premiumTagsView);
        } else {
            log.debug("Standard string, tags: {}", premiumTagsView);
        }

        return premiumTagsView;
    }
}
