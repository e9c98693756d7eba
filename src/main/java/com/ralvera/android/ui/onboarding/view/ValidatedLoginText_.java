/*
 * A login field that builds its children in code. Each constructor calls initViews to register
 * with a private injector and load the shake animation. The first onFinishInflate inflates
 * view_validated_edit_text and notifies the injector, which calls onViewChanged to bind the input,
 * spinner, icon and error text by id. It also adds a TextWatcher that calls validateInput after
 * every edit and then calls configureInput. Validation reads text through the lowercasing getText
 * of ValidatedLoginText.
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

public final class ValidatedLoginText_ extends ValidatedLoginText implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    /**
     * Private per instance, so notifyViewChanged reaches only this view's onViewChanged.
     */
    private final ViewInjector injector = new ViewInjector();

    public ValidatedLoginText_(Context context) {
        super(context);
        initViews();
    }

    public ValidatedLoginText_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ValidatedLoginText_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The injector is current only during registration, and the previous notifier is put back
        // afterwards.
        ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(this);
        this.shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.input = (AutoCompleteTextView) finder.findViewById(R.id.text);
        this.spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        this.validIcon = (ImageView) finder.findViewById(R.id.valid_view);
        this.errorDescView = (TextView) finder.findViewById(R.id.error_desc_view);
        // The text id is fetched again as a TextView just to attach the watcher, and a missing
        // view skips that step.
        TextView view = (TextView) finder.findViewById(R.id.text);
        if (view != null) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable arg0) {
                    ValidatedLoginText_.this.validateInput();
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
            // Marked before inflating, so a second onFinishInflate neither inflates again nor
            // notifies again.
            inflated = true;
            inflate(getContext(), R.layout.view_validated_edit_text, this);
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
