package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class SharingFragment_ extends SharingFragment
    implements ViewFinder, InjectionTarget {

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sharing, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SharingFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        persistentPlayer = ((com.ralvera.android.ui.music.view.PersistentMediaPlayer) hasViews.findViewById(R.id.persistentPlayer));
        placeholder = ((android.widget.RelativeLayout) hasViews.findViewById(R.id.placeholder));
        pager = ((ViewPager) hasViews.findViewById(R.id.pager));
        tabs = ((com.ralvera.android.ui.widget.PagerSlidingTabStrip) hasViews.findViewById(R.id.tabs));
        init();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public SharingFragment build() {
            SharingFragment_ fragment_ = new SharingFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
