/*
 * Binds the reset screen to the fragment_forgot_pass layout. onCreate loads the shake animation
 * and registers this fragment with ViewInjector. onViewCreated then leads to onViewChanged, which
 * finds the field and button, attaches the click and text listeners, and finally calls setupView.
 * findViewById searches rootView, which is only valid between onCreateView and onDestroyView.
 */
package com.ralvera;

import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.androidannotations.api.builder.FragmentBuilder;

public final class ForgotPasswordFragment extends ForgotPasswordBaseFragment implements ViewFinder, InjectionTarget {


    /**
     * Set in onCreateView and nulled in onDestroyView. Outside that window, findViewById returns
     * null.
     */
    private android.view.View rootView;
    private final ViewInjector bindingHelper = new ViewInjector();

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflates the layout only when the superclass supplied no view of its own.
            rootView = inflater.inflate(com.ralvera.android.R.layout.fragment_forgot_pass, container, false);
        }
        return rootView;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends FragmentBuilder<Builder, ForgotPasswordBaseFragment> {
        public final ForgotPasswordBaseFragment build() {
            ForgotPasswordFragment fragment = new ForgotPasswordFragment();
            fragment.setArguments(args);
            return fragment;
        }
        
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // bindingHelper is installed as the notifier while registration and super.onCreate run,
        // and the previous notifier is restored afterwards.
        ViewInjector parentBindingHelper = ViewInjector.replaceNotifier(bindingHelper);
        ViewInjector.registerOnViewChangedListener(this);
        // Loaded before super.onCreate, so it already exists when setupView can first use it.
        this.shakeAnimation = android.view.animation.AnimationUtils.loadAnimation(getActivity(), com.ralvera.android.R.anim.shake);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(parentBindingHelper);
    }

    @java.lang.Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set rootView, so the view lookups done during binding find
        // real views.
        bindingHelper.notifyViewChanged(this);
    }

    public void onViewChanged(ViewFinder finder) {
        // The same id is looked up again below as a TextView to attach the text watcher.
        this.identifierInput = (EditText) finder.findViewById(com.ralvera.android.R.id.identifier_input);
        this.sendButton = (Button) finder.findViewById(com.ralvera.android.R.id.send);
        // If the layout has no send button, the click wiring is skipped. setupView still
        // dereferences identifierInput without such a check.
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(android.view.View v){
                    ForgotPasswordFragment.this.submit();
                }
            });
        }
        TextView identifierView = (TextView) finder.findViewById(com.ralvera.android.R.id.identifier_input);
        if (identifierView != null) {
            identifierView.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // Every edit re-evaluates whether the send button is enabled.
                    ForgotPasswordFragment.this.updateButtonState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
        // Called last, because setupView needs identifierInput, sendButton and shakeAnimation
        // already assigned.
        setupView();
    }

    @java.lang.Override
    public android.view.View findViewById(int id) {
        return (rootView == null) ? (null) : (rootView.findViewById(id));
    }

    @Override
    public void onDestroyView() {
        // Dropping the view makes any later findViewById return null instead of a stale view.
        rootView = null;
        super.onDestroyView();
    }

}
