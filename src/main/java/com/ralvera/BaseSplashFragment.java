/*
 * Shows the start screen: it plays the entrance animations, logs the view event, and lets the user
 * enter a server address. That address is parsed to a URI and passed to a ServerListener, either
 * through onServerSelected or onServerSelectedForLogin. Both buttons stay disabled while the
 * address field is empty.
 */
package com.ralvera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.ralvera.android.ui.onboarding.ServerUriEdit;

import java.net.URI;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public class BaseSplashFragment extends BaseFragment {
    public static final Function<ServerListener, BaseSplashFragment> FACTORY = new Function<ServerListener, BaseSplashFragment>() {
        @Override
        public BaseSplashFragment apply(@Nonnull ServerListener listener) {
            final SplashFragment.Builder builder = SplashFragment.createBuilder();
            final SplashFragment fragment = new SplashFragment();
            fragment.setArguments(builder.args());
            fragment.listener = listener;
            return fragment;
        }
    };
    protected Button loginButton;
    protected Button signUpButton;
    protected View logoView;
    protected View buttonsView;
    protected ServerUriEdit serverUriField;
    protected Animation movingUpAnimation;
    protected Animation fadeInAnimation;
    ServerListener listener;

    protected final void initViews() {
        hideActionBar();
        onEvent(AnalyticsEvents.VIEWED_START_UP_SCREEN);

        buttonsView.startAnimation(movingUpAnimation);
        logoView.startAnimation(fadeInAnimation);
        updateButtons();
    }

    /**
     * Any non-empty text enables both buttons. The address is not parsed here, only in
     * confirmServer and selectServerForLogin.
     */
    protected final void updateButtons() {
        final boolean state = StringUtils2.isNotEmpty(serverUriField.getText());
        signUpButton.setEnabled(state);
        loginButton.setEnabled(state);
    }

    /**
     * With no listener the tap is ignored; otherwise the raw text goes through UiUtils.parseUri
     * with the activity as context.
     */
    protected final void confirmServer() {
        if (listener != null) {
            listener.onServerSelected(UiUtils.parseUri(getActivity(), serverUriField.getText().toString()));
        }
    }

    protected final void selectServerForLogin() {
        if (listener != null) {
            listener.onServerSelectedForLogin(UiUtils.parseUri(getActivity(), serverUriField.getText().toString()));
        }
    }

    public interface ServerListener {
        void onServerSelected(URI server);

        void onServerSelectedForLogin(URI server);
    }
}
