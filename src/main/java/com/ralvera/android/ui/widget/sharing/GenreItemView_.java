package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

/**
 * Inflates the genre row and binds its title and equalizer; build() returns an inflated instance.
 */
public final class GenreItemView_ extends GenreItemView {
    private boolean alreadyInflated_ = false;

    public GenreItemView_(Context context) {
        super(context);
    }

    public static GenreItemView build(Context context) {
        GenreItemView_ instance = new GenreItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_genre_item, this);
            title = (TextView) findViewById(R.id.title);
            equalizer = (ImageView) findViewById(R.id.equalizer);
        }
        super.onFinishInflate();
    }
}
