/*
 * A phone field that builds its own children. Each constructor calls initViews, and the first
 * onFinishInflate inflates view_validated_edit_text into this view and has the private injector
 * call onViewChanged. There the child views are bound by id, a TextWatcher is added so
 * validateInput runs after every edit, and configureInput applies the phone settings.
 * configureInput uses the bound input, so it has to come last.
 */
package com.ralvera.android.ui.onboarding.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class ValidatedEditPhoneText_ extends ValidatedEditPhoneText implements ViewFinder, InjectionTarget {
    /**
     * Set on the first onFinishInflate so the layout is never inflated into this view twice.
     */
    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public ValidatedEditPhoneText_(Context context) {
        super(context);
        initViews();
    }

    public ValidatedEditPhoneText_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ValidatedEditPhoneText_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // This instance's injector is swapped in as the notifier only while registering, and the
        // previous notifier is put back at the end of initViews.
        ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(this);
        this.shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.validIcon = (ImageView) finder.findViewById(R.id.valid_view);
        this.errorDescView = (TextView) finder.findViewById(R.id.error_desc_view);
        this.spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        this.input = (AutoCompleteTextView) finder.findViewById(R.id.text);
        // The same id is looked up again as a plain TextView; if the layout lacks it, no watcher
        // is attached but configureInput still runs.
        TextView view = (TextView) finder.findViewById(R.id.text);
        if (view != null) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable arg0) {
                    ValidatedEditPhoneText_.this.validateInput();
                }

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {}

            });
        }
        configureInput();
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_validated_edit_text, this);
            injector.notifyViewChanged(this);
        }
        // The super call runs on every onFinishInflate, including repeat calls that skip
        // inflation.
        super.onFinishInflate();
    }

}
