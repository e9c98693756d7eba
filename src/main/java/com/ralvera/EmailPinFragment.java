/*
 * Binds the e-mail confirmation PIN screen onto PinEntryFragment. onCreate loads the shake
 * animation and makes this fragment's ViewInjector current while it registers as a view-change
 * listener. onViewCreated fires the notification, and onViewChanged assigns the PIN field, submit
 * button and e-mail label. It then wires submit, a confirm-to-retry dialog and a text watcher that
 * re-evaluates the submit state, and finally calls setupPinInput. The nested builder creates
 * instances with stored arguments.
 */
package com.ralvera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import org.androidannotations.api.builder.FragmentBuilder;

public final class EmailPinFragment extends PinEntryFragment implements ViewFinder,
        InjectionTarget {

    /**
     * Uses the superclass's view when it returns one; otherwise it inflates the e-mail
     * confirmation layout.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_confirm_email, container, false);
        }

        return rootView;
    }

    private final ViewInjector viewInjector = new ViewInjector();
    private View rootView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        // This fragment registers as a listener while its own injector is the current notifier.
        // The earlier notifier is restored after super.onCreate.
        final ViewInjector old = ViewInjector.replaceNotifier(viewInjector);
        ViewInjector.registerOnViewChangedListener(this);

        // Loaded before super.onCreate so updateSubmitState can start the shake as soon as input
        // is checked.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(old);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the view exists lets onViewChanged find the views through findViewById.
        viewInjector.notifyViewChanged((ViewFinder) this);
    }

    /**
     * The field lookups come first because the click listeners, the text watcher and setupPinInput
     * all use the submit button and PIN field. Views missing from the layout are skipped by the
     * null checks.
     */
    @Override
    public final void onViewChanged(final ViewFinder viewFinder) {
        submitButton = (Button) viewFinder.findViewById(R.id.submit_pin_button);
        pinEdit = (EditText) viewFinder.findViewById(R.id.pin_edit);
        emailLabel = (TextView) viewFinder.findViewById(R.id.email);

        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    submitPin();
                }
            });
        }

        // The retry button asks for confirmation. "No" records an aborted-retry event; "yes" asks
        // the listener to restart, and only when a listener is set.
        final View tryAgainButton = viewFinder.findViewById(R.id.try_again);
        if (tryAgainButton != null) {
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.email_add_retry)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialogInterface, final int i) {
                                    onEvent(AnalyticsEvents.RETRIED_REGISTRATION_ABORTED);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    if (listener != null) {
                                        listener.onRetryRequested();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }

        // Every text change re-runs updateSubmitState, which trims the input to four characters
        // and enables submit only when the input has exactly four digits.
        final TextView pinEdit = (TextView) viewFinder.findViewById(R.id.pin_edit);
        if (pinEdit != null) {
            pinEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence charSequence,
                        final int start,
                        final int count,
                        final int after) {
                }

                @Override
                public final void onTextChanged(final CharSequence charSequence,
                        final int start,
                        final int before,
                        final int count) {
                    updateSubmitState();
                }

                @Override
                public final void afterTextChanged(final Editable editable) {
                }
            });
        }

        // Must come last: it reads pinEdit and emailLabel and captures the field's IME options
        // before the first updateSubmitState call.
        setupPinInput();
    }

    /**
     * Returns null before onCreateView and after onDestroyView.
     */
    @Override
    public final View findViewById(final int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Builds an EmailPinFragment carrying the builder's arguments, typed as its PinEntryFragment
     * base.
     */
    public static final class EmailPinFragmentFactory extends FragmentBuilder<EmailPinFragmentFactory,
            PinEntryFragment> {
        public final PinEntryFragment build() {
            EmailPinFragment fragment = new EmailPinFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

}
