/*
 * Subclass of the profile YouTube row that inflates the layout and wires its views. build creates
 * the instance and calls onFinishInflate, which inflates the layout once and then has the injector
 * call onViewChanged. That method looks up the thumbnail, title, spinner, checkbox, overlay,
 * equalizer icon, popup button and duration label, all fields declared in the base item view.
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

public final class ProfileYoutubeItemView_ extends ProfileYoutubeItemView implements com.ralvera.ViewFinder, com.ralvera.InjectionTarget {

    private boolean viewInflated_ = false;

    private final ViewInjector lifecycleHelper = new ViewInjector();

    public ProfileYoutubeItemView_(Context context) {
        super(context);
        // Registration happens while this view's own helper is installed as the notifier. The old
        // notifier is then restored so nested injection keeps working.
        ViewInjector previous_ = ViewInjector.replaceNotifier(lifecycleHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previous_);
    }

    public static ProfileYoutubeItemView build(Context context) {
        ProfileYoutubeItemView_ instance = new ProfileYoutubeItemView_(context);
        // A view created in code does not receive onFinishInflate from the framework, so build
        // calls it; without this call every view field would stay null.
        instance.onFinishInflate();
        return instance;
    }
    
    @Override
    public final void onViewChanged(com.ralvera.ViewFinder f_) {
        this.thumbnail = ((ImageView) f_.findViewById(R.id.thumbnail));
        this.titleView = ((TextView) f_.findViewById(R.id.title));
        this.spinner = ((ProgressBar) f_.findViewById(R.id.spinner));
        this.checkBox = ((CheckBox) f_.findViewById(R.id.checkbox));
        this.overlay = f_.findViewById(R.id.overlay);
        // The equalizer image is stored as iconView, the name the base class uses for it.
        this.iconView = ((ImageView) f_.findViewById(R.id.equalizer));
        this.popupButton = ((ImageButton) f_.findViewById(R.id.popup));
        this.duration = ((TextView) f_.findViewById(R.id.duration));
    }
    
    @Override
    public final void onFinishInflate() {
        // The flag guards against inflating a second copy of the layout if onFinishInflate is
        // called again.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.view_profile_youtube_item, this);
            // Fields are injected before super.onFinishInflate, so the base class can already use
            // them there.
            lifecycleHelper.notifyViewChanged( (com.ralvera.ViewFinder) this);
        }
        super.onFinishInflate();
    }

}
