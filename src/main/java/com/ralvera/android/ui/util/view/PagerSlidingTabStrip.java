package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;

/**
 * A row of tabs over a view pager: one tab a page, titled by the pager's adapter; the tab of the
 * page on screen is marked and a tab click turns to its page.
 */
public class PagerSlidingTabStrip extends LinearLayout {
    private final PageListener pageListener = new PageListener();
    private ViewPager pager;
    private int tabCount;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        removeAllViews();
        for (int i = 0; i < tabCount; i++) {
            final int position = i;
            final TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        pageListener.onPageSelected(pager.getCurrentItem());
    }

    public PageListener getPageListener() {
        return pageListener;
    }

    /**
     * Follows the pager; currentPosition is the page on screen.
     */
    public final class PageListener extends ViewPager.SimpleOnPageChangeListener {
        public int currentPosition;

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(getResources().getColor(i == position ? R.color.wiper_aqua : R.color.wiper_dark_grey));
            }
        }
    }
}
