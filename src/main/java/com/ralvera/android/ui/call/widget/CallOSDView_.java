/*
 * Binds CallOSDView to its layout. Each constructor registers the view with a private notifier,
 * and the first onFinishInflate inflates the layout and fires that notifier. onViewChanged then
 * looks up the child views, routes taps on each one it finds to openCallScreen, and loads the ring
 * animation. No child view is bound until onFinishInflate runs. The framework calls it after XML
 * inflation, and build calls it for views created in code.
 */
package com.ralvera.android.ui.call.widget;

import static com.ralvera.ViewInjector.registerOnViewChangedListener;
import static com.ralvera.ViewInjector.replaceNotifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

@SuppressLint("Registered")
public final class CallOSDView_ extends CallOSDView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewNotifier = new ViewInjector();

    public CallOSDView_(Context context) {
        super(context);
        init();
    }

    public CallOSDView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creating the view in code skips XML inflation, so onFinishInflate is called here by hand to
     * inflate the layout and bind the children before the instance is returned.
     */
    public static CallOSDView build(Context context) {
        CallOSDView_ instance = new CallOSDView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init() {
        // Register with our own notifier, then restore the previous one
        ViewInjector previousNotifier = replaceNotifier(viewNotifier);
        registerOnViewChangedListener(this);
        replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewChanged(final ViewFinder hasViews) {
        // A lookup returns null when the layout lacks that ID. The listener wiring below checks
        // each view before attaching anything.
        this.iconView = (ImageView) hasViews.findViewById(R.id.call_icon);
        this.statusView = (TextView) hasViews.findViewById(R.id.call_status);
        this.nameView = (TextView) hasViews.findViewById(R.id.call_opponent_name);

        View callArea = hasViews.findViewById(R.id.call_area);
        if (callArea != null) {
            // A tap on the call area, status, name or icon opens the call screen.
            callArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    openCallScreen();
                }
            });
        }

        if (statusView != null) {
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    openCallScreen();
                }
            });
        }

        if (nameView != null) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    openCallScreen();
                }
            });
        }

        if (iconView != null) {
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    openCallScreen();
                }
            });
        }

        // Loaded here rather than in the constructor. The inflation guard means the notifier fires
        // only on the first onFinishInflate, so this normally happens once per instance.
        ringAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ringing);
    }

    /**
     * Set by the first onFinishInflate, so a repeated call does not add a second copy of the
     * layout or rebind the child views.
     */
    private boolean alreadyInflated = false;

    @Override
    public final void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.view_call_osd, this);
            viewNotifier.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including repeats that skip inflation.
        super.onFinishInflate();

    }

}
