package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class MyTracksView_ extends MyTracksView
    implements ViewFinder, InjectionTarget
{

    private boolean alreadyInflated_ = false;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public MyTracksView_(Context context, SearchAction searchAction, IOMode mode, boolean selectionMode) {
        super(context, searchAction, mode, selectionMode);
        init_();
    }

    public static MyTracksView build(Context context, SearchAction searchAction, IOMode mode, boolean selectionMode) {
        MyTracksView_ instance = new MyTracksView_(context, searchAction, mode, selectionMode);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_my_tracks, this);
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
        trackList = ((ListView) hasViews.findViewById(R.id.trackList));
        emptyView = ((EmptyShareView) hasViews.findViewById(R.id.emptyView));
        initView();
    }
}
