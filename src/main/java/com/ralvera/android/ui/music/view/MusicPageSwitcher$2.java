package com.ralvera.android.ui.music.view;

import android.support.v4.view.ViewPager;

/**
 * Pager callback that keeps the switcher in step with swipes. The position is passed on as the
 * segment number, and the other callbacks do nothing.
 */
public final class MusicPageSwitcher$2 implements ViewPager.e {
    
    public MusicPageSwitcher$2(MusicPageSwitcher switcher) {
        this.switcher = switcher;
    }

    @Override
    public final void b(int position) {
        switcher.setCurrentSegment(position);
    }

    @Override
    public final void a(int i, float f, int j) {
     
    }

    @Override
    public final void a(int i) {
    
    }

    private final MusicPageSwitcher switcher;
}
