/*
 * Generated subclass of the empty-result view that inflates its own layout and binds the inherited
 * textView. build creates it in code and calls onFinishInflate itself. That call inflates the
 * empty-result layout once and notifies the private injector, so onViewChanged can find the text
 * view.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class EmptyResultView_ extends EmptyResultView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector holder = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.textView = ((TextView) finder.findViewById(R.id.text_view));
    }

    @Override
    public final void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            // Uses the empty-result layout, not the empty-filter one. onViewChanged looks up the
            // text_view id in whatever this layout contains.
            inflate(getContext(), R.layout.view_empty_result, this);
            this.holder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }

    public EmptyResultView_(Context context) {
        super(context);
        init();
    }

    public EmptyResultView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Makes this view's holder the notifier only while registering, then puts the previous
        // notifier back.
        ViewInjector injector = ViewInjector.replaceNotifier(holder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(injector);
    }

    public static EmptyResultView build(Context context) {
        // No layout inflater calls onFinishInflate for a view built in code, so build calls it to
        // create the children before returning.
        EmptyResultView_ empty_result_view_ = new EmptyResultView_(context);
        empty_result_view_.onFinishInflate();
        return empty_result_view_;
    }
}
