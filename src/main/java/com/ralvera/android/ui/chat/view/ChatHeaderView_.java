/*
 * Concrete chat header that inflates its layout into itself on the first onFinishInflate, binds
 * contentContainer and actionView for ChatHeaderView, and wires the action and profile views to
 * onActionClick and onProfileClick. Construction registers the view with its own ViewInjector, and
 * inflation notifies that injector so the views are bound in onViewChanged. refreshActionEnabled
 * is reposted to the main looper.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatHeaderView_ extends ChatHeaderView
    implements ViewFinder, InjectionTarget
{

    private static final Logger LOG = LoggerFactory.getLogger(ChatHeaderView_.class);

    private boolean injected = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    private void injectViews() {
        // The per-view injector is current only while this view registers; the previous notifier
        // is put back afterwards.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousInjector);
    }

    /**
     * Created during field initialization, after the superclass constructor, and used only by the
     * refreshActionEnabled override; refreshes posted here run later on the UI thread, not inside
     * the caller.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void refreshActionEnabled() {
        // Runs the refresh on the main thread.
        mainHandler.post(new Runnable() {

            public void run() {
                ChatHeaderView_.super.refreshActionEnabled();
            }

        });
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context)
     */
    public ChatHeaderView_(Context context) {
        super(context);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet)
     */
    public ChatHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectViews();
    }

    /**
     * @see android.widget.FrameLayout#FrameLayout(Context, AttributeSet, int)
     */
    public ChatHeaderView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        injectViews();
    }

    /**
     * Inflates the layout and binds its views only on the first call.
     */
    @Override
    public final void onFinishInflate() {
        // Guards against a second inflation, which would add the layout's children to this view
        // again.
        if (!injected) {
            injected = true;

            inflate(getContext(), R.layout.view_chat_header, this);
            injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        {
            contentContainer = (ViewGroup) finder.findViewById(R.id.content);
        }
        {
            actionView = finder.findViewById(R.id.action);
            // A layout without the action or profile id leaves that view without a listener;
            // onActionClick and onProfileClick also ignore taps until a listener is set.
            if (actionView != null) {
                actionView.setOnClickListener(new OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        ChatHeaderView_.this.onActionClick();
                    }

                });
            }
        }
        {
            View internalView;
            internalView = finder.findViewById(R.id.profile);
            if (internalView != null) {
                internalView.setOnClickListener(new OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        ChatHeaderView_.this.onProfileClick();
                    }

                });
            }
        }
    }

}
