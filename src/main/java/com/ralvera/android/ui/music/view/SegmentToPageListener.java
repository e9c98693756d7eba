/*
 * Moves the pager to the page whose index matches the newly selected switcher segment.
 */
package com.ralvera.android.ui.music.view;

import android.support.v4.view.ViewPager;

public final class SegmentToPageListener implements MusicPageSwitcher.OnSegmentChangedListener {
    
    public SegmentToPageListener(MusicPageSwitcher switcher, ViewPager pager) {
        this.switcher = switcher;
        this.pager = pager;
    }

    @Override
    public final void onSegmentChanged(int segment) {
        // Segment indexes are used directly as page positions, which works because the switcher's
        // buttons and the pager's pages are in the same order.
        pager.setCurrentItem(segment);
    }

    private final MusicPageSwitcher switcher;
    private final ViewPager pager;
}
