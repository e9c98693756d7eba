/*
 * Inflates the call-info layout into the view and assigns the nine child views that CallInfoView
 * reads. Construction registers the view with its own injector. onFinishInflate inflates the
 * layout once and notifies that injector, which calls onViewChanged to look up the children.
 */
package com.ralvera.android.ui.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CallInfoView_ extends CallInfoView implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(CallInfoView_.class);
    private boolean inflated;
    private final ViewInjector injector = new ViewInjector();

    public CallInfoView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflated = false;
        this.injectViews();
    }

    public CallInfoView_(Context context) {
        super(context);
        this.inflated = false;
        this.injectViews();
    }

    private void injectViews() {
        // The view's injector replaces the current notifier only while this view registers, and
        // the earlier notifier is then put back.
        ViewInjector previousValue = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousValue);
    }

    @Override
    public final void onViewChanged(ViewFinder root) {
        // CallInfoView's methods use these fields without null checks, so they rely on inflation
        // having finished first.
        this.qualityText = ((TextView) root.findViewById(R.id.quality_text));
        this.backgroundShadow = root.findViewById(R.id.background_shadow_view);
        this.contentView = root.findViewById(R.id.content_view);
        this.contactName = ((TextView) root.findViewById(R.id.contact_name));
        this.qualityView = root.findViewById(R.id.quality_view);
        this.contactImage = ((WiperAvatarView) root.findViewById(R.id.contact_image));
        this.statusText = ((TextView) root.findViewById(R.id.status_view));
        this.backgroundImage = ((ImageView) root.findViewById(R.id.background_view));
        this.qualityImage = ((ImageView) root.findViewById(R.id.quality_image));
    }

    @Override
    public final void onFinishInflate() {
        // Ensures the layout's children are added only once, even if onFinishInflate is called
        // again.
        if (!this.inflated) {
            this.inflated = true;
            inflate(this.getContext(), R.layout.view_call_info, this);
            // Notifies only after inflating, so the lookups in onViewChanged can find the new
            // children.
            this.injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
