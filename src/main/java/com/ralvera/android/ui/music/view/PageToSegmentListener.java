/*
 * Keeps the segment switcher in step with the pager. Each selected page index is forwarded as a
 * segment index, and scroll callbacks are ignored.
 */
package com.ralvera.android.ui.music.view;

import android.support.v4.view.ViewPager;

public final class PageToSegmentListener implements ViewPager.OnPageChangeListener {
    
    public PageToSegmentListener(MusicPageSwitcher switcher) {
        this.switcher = switcher;
    }

    @Override
    public final void onPageSelected(int position) {
        // The switcher clamps the index and ignores an unchanged one, so its own listener call
        // back to the pager sets the page the pager is already on.
        switcher.setCurrentSegment(position);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
     
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    
    }

    private final MusicPageSwitcher switcher;
}
