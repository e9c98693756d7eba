/*
 * The base validated field with its children built in code. Each constructor calls initViews,
 * which registers this view with a private injector and loads the shake animation. The first
 * onFinishInflate inflates view_validated_edit_text into this view and notifies the injector,
 * which calls onViewChanged to bind the icon, input, spinner and error text by id. It then hooks a
 * TextWatcher that calls validateInput after each edit and finishes with configureInput, which
 * needs those fields set.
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

public final class ValidatedEditText_ extends ValidatedEditText implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    /**
     * Private to this view, so its onViewChanged is driven by this view's own notifyViewChanged.
     */
    private final ViewInjector injector = new ViewInjector();

    public ValidatedEditText_(Context context) {
        super(context);
        initViews();
    }

    public ValidatedEditText_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ValidatedEditText_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The returned notifier is restored after registration, so this injector is current only
        // during initViews.
        ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(this);
        this.shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.validIcon = (ImageView) finder.findViewById(R.id.valid_view);
        this.input = (AutoCompleteTextView) finder.findViewById(R.id.text);
        this.spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        this.errorDescView = (TextView) finder.findViewById(R.id.error_desc_view);
        // The second lookup of the text id guards the watcher with a null check, while
        // configureInput runs either way.
        TextView view = (TextView) finder.findViewById(R.id.text);
        if (view != null) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable arg0) {
                    ValidatedEditText_.this.validateInput();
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
            // The flag is set before inflating, so a repeated onFinishInflate skips inflation and
            // notification.
            inflated = true;
            inflate(getContext(), R.layout.view_validated_edit_text, this);
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
