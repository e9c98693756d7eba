/*
 * Connects ConfirmRegistrationFragment to its layout once the layout exists. onCreate installs
 * this instance's ViewInjector as the current notifier while init_ registers the fragment and the
 * superclass creates, then puts the previous notifier back. onCreateView keeps the root view so
 * findViewById can search it. onViewCreated passes the fragment to its notifier, and onViewChanged
 * looks up the PIN field, submit button and email view, attaches click and text listeners, and
 * finally calls onViewsCreated. Instances come from builder().build() with an empty argument
 * Bundle.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ConfirmRegistrationFragment_
    extends ConfirmRegistrationFragment
    implements ViewFinder, InjectionTarget
{
    private View contentView_;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public void onCreate(Bundle savedInstanceState) {
        // The notifier returned here is restored after super.onCreate, so the swap covers only
        // this fragment's own creation.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        // Before onCreateView has stored a root view there is nothing to search, so lookups return
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may supply its own view; the confirm-registration layout is inflated only
        // when it returns null.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_confirm_registration, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ConfirmRegistrationFragment_.FragmentBuilder_ builder() {
        return new ConfirmRegistrationFragment_.FragmentBuilder_();
    }

    public void onViewChanged(ViewFinder hasViews) {
        pinEdit = ((EditText) hasViews.findViewById(R.id.pin_edit));
        submitPinButton = ((Button) hasViews.findViewById(R.id.submit_pin_button));
        email = ((TextView) hasViews.findViewById(R.id.email));
        View view = hasViews.findViewById(R.id.try_again);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ConfirmRegistrationFragment_.this.tryAgain();
                }
            });
        }
        view = hasViews.findViewById(R.id.submit_pin_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ConfirmRegistrationFragment_.this.submitPinClicked();
                }
            });
        }
        // This local TextView shadows the pinEdit field but is looked up by the same id, so the
        // watcher lands on the bound PIN field and each keystroke re-evaluates the submit button.
        TextView pinEdit = ((TextView) hasViews.findViewById(R.id.pin_edit));
        if (pinEdit!= null) {
            pinEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ConfirmRegistrationFragment_.this.onPinChanged();
                }
            });
        }
        // Comes last because onViewsCreated reads all three bound fields.
        onViewsCreated();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ConfirmRegistrationFragment build() {
            ConfirmRegistrationFragment_ fragment_ = new ConfirmRegistrationFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

}
