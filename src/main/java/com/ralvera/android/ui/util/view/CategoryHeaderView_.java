/*
 * Generated subclass that inflates the category header layout into itself and binds
 * categoryNameView. Construction registers this view as a listener on a private ViewInjector. The
 * first onFinishInflate inflates the layout and notifies that injector, which calls onViewChanged
 * to look up the text view. build runs that step by hand for views created in code, since the
 * layout inflater is what otherwise calls onFinishInflate.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class CategoryHeaderView_ extends CategoryHeaderView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector holder = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.categoryNameView = ((TextView) finder.findViewById(R.id.category_name));
    }

    @Override
    public final void onFinishInflate() {
        // The flag stops a second onFinishInflate call from inflating the layout twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_category_header, this);
            this.holder.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }

    public CategoryHeaderView_(Context context) {
        super(context);
        init();
    }

    public CategoryHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoryHeaderView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Makes this view's holder the current notifier just long enough to register, then
        // restores the previous one.
        ViewInjector injector = ViewInjector.replaceNotifier(holder);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(injector);
    }

    public static CategoryHeaderView build(Context context) {
        CategoryHeaderView_ category_header_view_ = new CategoryHeaderView_(context);
        // Without this call a view built in code would have no children and a null
        // categoryNameView.
        category_header_view_.onFinishInflate();
        return category_header_view_;
    }
}
