package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class SearchYoutubeTracksView_ extends SearchYoutubeTracksView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public SearchYoutubeTracksView_(Context context, SearchAction searchAction, boolean selectionMode) {
        super(context, searchAction, selectionMode);
        init_();
    }

    public static SearchYoutubeTracksView build(Context context, SearchAction searchAction, boolean selectionMode) {
        SearchYoutubeTracksView_ instance = new SearchYoutubeTracksView_(context, searchAction, selectionMode);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_search_youtube_tracks, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        genresList = ((ListView) hasViews.findViewById(R.id.genresList));
        layoutPlaceholder = ((FrameLayout) hasViews.findViewById(R.id.layoutPlaceholder));
        initialize();
    }
}
