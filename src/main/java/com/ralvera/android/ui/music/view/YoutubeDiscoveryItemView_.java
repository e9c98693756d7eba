/*
 * Subclass of the discovery row that inflates the layout and wires its views. build creates the
 * instance and calls onFinishInflate, which inflates the discovery layout once and then has the
 * injector call onViewChanged. That method assigns the base-class views and the subclass's
 * selection overlay.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewInjector;

public final class YoutubeDiscoveryItemView_ extends YoutubeDiscoveryItemView implements com.ralvera.ViewFinder, com.ralvera.InjectionTarget {

    private boolean viewInflated_ = false;

    private final ViewInjector lifecycleHelper = new ViewInjector();

    public YoutubeDiscoveryItemView_(Context context) {
        super(context);
        // The view registers with its own helper, and the previous notifier is restored so that
        // any enclosing view's injection is not redirected.
        ViewInjector previous_ = ViewInjector.replaceNotifier(lifecycleHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previous_);
    }

    public static YoutubeDiscoveryItemView build(Context context) {
        YoutubeDiscoveryItemView_ instance = new YoutubeDiscoveryItemView_(context);
        // Views created in code are not inflated by the framework, so build triggers inflation and
        // injection here before returning.
        instance.onFinishInflate();
        return instance;
    }
    
    @Override
    public final void onViewChanged(com.ralvera.ViewFinder f_) {
        this.thumbnail = ((ImageView) f_.findViewById(R.id.thumbnail));
        this.popupButton = ((ImageButton) f_.findViewById(R.id.popup));
        this.duration = ((TextView) f_.findViewById(R.id.duration));
        this.spinner = ((ProgressBar) f_.findViewById(R.id.spinner));
        this.checkBox = ((CheckBox) f_.findViewById(R.id.checkbox));
        this.overlay = f_.findViewById(R.id.overlay);
        this.titleView = ((TextView) f_.findViewById(R.id.title));
        this.iconView = ((ImageView) f_.findViewById(R.id.equalizer));
        // Only this row's layout supplies the selection overlay; bindItem shows or hides it based
        // on the playing state.
        this.selectionOverlay = f_.findViewById(R.id.selection_overlay);
    }
    
    @Override
    public final void onFinishInflate() {
        // The flag keeps repeated onFinishInflate calls from adding a second copy of the layout.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.view_youtube_discovery_item, this);
            // Injection runs before super.onFinishInflate, so the base class already has the
            // views.
            lifecycleHelper.notifyViewChanged( (com.ralvera.ViewFinder) this);
        }
        super.onFinishInflate();
    }

}
