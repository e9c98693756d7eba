/*
 * An email field that inflates its own layout. Each constructor calls initViews to register with a
 * private injector and load the shake animation. The first onFinishInflate inflates
 * view_validated_edit_text and notifies the injector, which calls onViewChanged to bind the child
 * views by id, add a TextWatcher that runs the email validateInput after every edit, and call
 * configureInput. That call sets the adapter and filters on input and reads recentEmails, which
 * the super constructor already filled.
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

public final class ValidatedEmailEditText_ extends ValidatedEmailEditText implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    /**
     * This view's own notifier, used only to deliver onViewChanged to this instance.
     */
    private final ViewInjector injector = new ViewInjector();

    public ValidatedEmailEditText_(Context context) {
        super(context);
        initViews();
    }

    public ValidatedEmailEditText_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ValidatedEmailEditText_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The previous notifier is saved and restored so that registering this view leaves the
        // global notifier as it was.
        ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(this);
        this.shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.errorDescView = (TextView) finder.findViewById(R.id.error_desc_view);
        this.spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        this.input = (AutoCompleteTextView) finder.findViewById(R.id.text);
        this.validIcon = (ImageView) finder.findViewById(R.id.valid_view);
        // If the layout has no view with this id, no watcher is added, but configureInput still
        // runs.
        TextView view = (TextView) finder.findViewById(R.id.text);
        if (view != null) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable arg0) {
                    ValidatedEmailEditText_.this.validateInput();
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
            // The flag is set before inflating, so repeat calls skip both inflation and
            // notification.
            inflated = true;
            inflate(getContext(), R.layout.view_validated_edit_text, this);
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
