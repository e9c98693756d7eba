/*
 * Builds a YoutubeItemView and links its view fields to the layout. The constructor registers this
 * instance with its own notifier. build then calls onFinishInflate, which inflates the layout into
 * the view and notifies, and that notification calls onViewChanged to look up each field by id. So
 * views returned by build are ready for bind.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class YoutubeItemView_ extends YoutubeItemView implements ViewFinder, InjectionTarget {

    /**
     * Prevents a second inflation when onFinishInflate runs again through the framework after
     * build has already called it.
     */
    private boolean alreadyInflated_ = false;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();


    public YoutubeItemView_(Context context) {
        super(context);
        init_();
    }

    public static YoutubeItemView build(Context context) {
        YoutubeItemView_ instance = new YoutubeItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.youtube_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The instance's own notifier is swapped in only while this view registers, so the
        // registration goes to it. The previous notifier is then restored.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // Also fills equalizer and title, which belong to the superclass.
        equalizer = (ImageView) hasViews.findViewById(R.id.equalizer);
        title = (TextView) hasViews.findViewById(R.id.title);
        spinner = (ProgressBar) hasViews.findViewById(R.id.spinner);
        overlay = hasViews.findViewById(R.id.overlay);
        thumbnail = (ImageView) hasViews.findViewById(R.id.thumbnail);
        checkbox = (CheckBox) hasViews.findViewById(R.id.checkbox);
        popup = (ImageButton) hasViews.findViewById(R.id.popup);
        duration = (TextView) hasViews.findViewById(R.id.duration);
    }



}
