package com.ralvera.android.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of icon tabs over a ViewPager whose adapter is an IconTabProvider: a tap selects the page,
 * and the selected page's tab is marked selected.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private ViewPager pager;
    private int tabCount;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        IconTabProvider icons = (IconTabProvider) pager.getAdapter();
        for (int i = 0; i < tabCount; i++) {
            final int position = i;
            ImageButton tab = new ImageButton(getContext());
            tab.setImageResource(icons.getPageIconResId(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Each tab carries a count sticker in its corner, hidden until setTabSticker gives it
            // a count above zero.
            FrameLayout tabFrame = new FrameLayout(getContext());
            tabFrame.addView(tab, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView sticker = new TextView(getContext());
            sticker.setVisibility(View.GONE);
            tabFrame.addView(sticker, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            tabsContainer.addView(tabFrame, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pageListener.onPageSelected(pager.getCurrentItem());
    }

    /** Shows the count on the tab at the position, or hides its sticker when the count is 0. */
    public void setTabSticker(int position, int count) {
        TextView sticker = (TextView) ((ViewGroup) tabsContainer.getChildAt(position)).getChildAt(1);
        sticker.setText(String.valueOf(count));
        sticker.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public PageListener getPageListener() {
        return pageListener;
    }

    public class PageListener implements ViewPager.OnPageChangeListener {
        private int currentPageSelected;

        public int getCurrentPageSelected() {
            return currentPageSelected;
        }

        @Override
        public void onPageSelected(int position) {
            currentPageSelected = position;
            for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                tabsContainer.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
