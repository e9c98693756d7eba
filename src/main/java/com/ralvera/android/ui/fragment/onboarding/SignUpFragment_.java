package com.ralvera.android.ui.fragment.onboarding;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class SignUpFragment_ extends SignUpFragment
    implements ViewFinder, InjectionTarget {

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_onboarding_sign_up, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SignUpFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        emailButton = ((Button) hasViews.findViewById(R.id.email_button));
        facebookButton = ((Button) hasViews.findViewById(R.id.facebook_button));
        signLink = ((TextView) hasViews.findViewById(R.id.sign_link));
        footerTip = hasViews.findViewById(R.id.footer_tip);
        customServerEdit = ((com.ralvera.android.ui.onboarding.ServerUriEdit) hasViews.findViewById(R.id.custom_server_edit));
        {
            View view = hasViews.findViewById(R.id.email_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.onEmailClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.facebook_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.onFacebookClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.sign_link);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.onSignLinkClicked();
                    }
                });
            }
        }
        {
            TextView textView = ((TextView) hasViews.findViewById(R.id.custom_server_edit));
            if (textView != null) {
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        SignUpFragment_.this.onTextChangesInInputFields();
                    }
                });
            }
        }
        init();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public SignUpFragment build() {
            SignUpFragment_ fragment_ = new SignUpFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
