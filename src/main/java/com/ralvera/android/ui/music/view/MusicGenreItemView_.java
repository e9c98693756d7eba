/*
 * Subclass of the genre row that inflates the layout and wires its views. build creates the
 * instance and calls onFinishInflate, which inflates the layout once and then has the injector
 * call onViewChanged to look up titleView.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewInjector;

public final class MusicGenreItemView_ extends MusicGenreItemView implements com.ralvera.ViewFinder, com.ralvera.InjectionTarget{
  
    private boolean viewInflated_ = false;

    private final ViewInjector lifecycleHelper = new ViewInjector();

    public MusicGenreItemView_(Context context) {
        super(context);
        // Registration happens against this view's own helper while it is temporarily installed,
        // and the previous notifier is put back so any injection already in progress is not
        // disturbed.
        ViewInjector previous_ = ViewInjector.replaceNotifier(lifecycleHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previous_);
    }

    public static MusicGenreItemView build(Context context) {
        MusicGenreItemView_ instance = new MusicGenreItemView_(context);
        // A view made in code is never inflated from XML, so the framework never calls
        // onFinishInflate; build has to call it itself.
        instance.onFinishInflate();
        return instance;
    }
    
    @Override
    public final void onViewChanged(com.ralvera.ViewFinder f_) {
        this.titleView = ((TextView) f_.findViewById(R.id.title));
    }
    
    @Override
    public final void onFinishInflate() {
        // The flag makes inflation and view lookup happen only once, even if onFinishInflate is
        // called again.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.view_genre_item, this);
            lifecycleHelper.notifyViewChanged( (com.ralvera.ViewFinder) this);
        }
        super.onFinishInflate();
    }
    
}
