/*
 * Generated subclass that inflates the centered progress layout into itself and binds content. The
 * constructor registers the view with a private injector. The first onFinishInflate inflates the
 * layout and notifies that injector, which runs onViewChanged to find the group.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class CenteredProgressBarView_ extends CenteredProgressBarView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector holder = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.content = ((ViewGroup) finder.findViewById(R.id.content));
    }

    @Override
    public final void onFinishInflate() {
        // Guards against inflating the layout twice if onFinishInflate is called again.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.centered_progressbar, this);
            this.holder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }

    public CenteredProgressBarView_(Context context) {
        super(context);
        // The previous notifier is restored right after registering, so this view's holder stays
        // the notifier only during its own registration.
        ViewInjector injector = ViewInjector.replaceNotifier(holder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(injector);
    }

    public static CenteredProgressBarView build(Context context) {
        CenteredProgressBarView_ centered_progress_bar_view_ = new CenteredProgressBarView_(context);
        // Needed because no layout inflater calls onFinishInflate for a view built in code.
        centered_progress_bar_view_.onFinishInflate();
        return centered_progress_bar_view_;
    }
}
