/*
 * Generated subclass that inflates the empty-filter layout into itself and binds textView through
 * a private injector registered at construction. It has no build method, unlike the other
 * generated views here, so its onFinishInflate must come from the layout inflater or from the code
 * that creates it.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class EmptyFilterView_ extends EmptyFilterView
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
        // Inflation runs once; later calls go only to the superclass.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_empty_filter, this);
            this.holder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }

    public EmptyFilterView_(Context context) {
        super(context);
        init();
    }

    public EmptyFilterView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Registers while this view's holder is the current notifier, then restores the previous
        // notifier.
        ViewInjector injector = ViewInjector.replaceNotifier(holder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(injector);
    }
}
