/*
 * A chat screen fragment that finds its views by id and binds them into fields it inherits from
 * ChatFragment. In onCreate it makes its own ViewInjector current, registers itself, enables the
 * options menu and runs the base onCreate, then restores the previous injector. onCreateView keeps
 * the root view, and onViewCreated then notifies the injector, which calls onViewChanged to bind
 * the views and call initialize(). The options menu handles video, audio and drop-call items, and
 * builder() creates instances with fragment arguments.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.chat.view.ChatEmptyView;
import com.ralvera.android.ui.chat.view.ChatWalletView;
import com.ralvera.android.ui.chat.view.ChatWipedView;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.android.ui.wallet.view.CurrencyUpdatableView;
import com.ralvera.client.calls.Call;
import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class ChatFragment2 extends ChatFragment implements ViewFinder, InjectionTarget {

    private static final Logger LOG = LoggerFactory.getLogger(ChatFragment2.class);

    /**
     * Holds this fragment's view-changed listeners; it is notified once, from onViewCreated.
     */
    private final ViewInjector scopeHolder = new ViewInjector();
    /**
     * Set in onCreateView and cleared in onDestroyView; findViewById answers only while it is set.
     */
    private View rootView;

    public static ChatFragmentBuilder builder() {
        return new ChatFragmentBuilder();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; the default layout is inflated only when it
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) { // Fall back to the default chat layout
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        }

        return rootView;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Use this fragment's own scope while the base class is created, then put the previous one back
        ViewInjector previousScope = ViewInjector.replaceNotifier(scopeHolder);

        // This fragment must register while scopeHolder is current, or it would join the previous
        // scope and never be notified from onViewCreated.
        ViewInjector.registerOnViewChangedListener(this);
        setupViews();

        // The base onCreate runs inside this scope, so any listeners it registers also land in
        // scopeHolder.
        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(previousScope);
    }

    private void setupViews() {
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_chat, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after rootView is set, so the lookups in onViewChanged can find the views.
        scopeHolder.notifyViewChanged(this);
    }

    @Override
    public final void onViewChanged(ViewFinder views) {
        // An id missing from the layout leaves its field null, while a view of a different type
        // fails the cast with a ClassCastException.
        balanceView = (CurrencyUpdatableView) views.findViewById(R.id.current_balance);
        contentView = views.findViewById(R.id.pane_layout);
        emptyView = (ChatEmptyView) views.findViewById(R.id.view_chat_empty);
        swipeRefresh = (SwipeRefreshLayout) views.findViewById(R.id.refresh);
        wipedView = (ChatWipedView) views.findViewById(R.id.view_chat_wiped);
        walletView = (ChatWalletView) views.findViewById(R.id.view_chat_wallet);
        messageList = (WipeableListView) views.findViewById(R.id.list);

        // The layout may lack this view, so the click listener is only attached when it is
        // present.
        View infoLayout = views.findViewById(R.id.opponent_wiped_chat_layout);
        if (infoLayout != null) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            });
        }

        // Called last so that initialize() sees every bound field.
        initialize();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_video_call) {
            logger.info("video call initiated");

            if (WiperApplication.getInstance().connectivityMonitor.isConnected()) {
                onEvent(AnalyticsEvents.outgoingCall(Properties.CallOutgoingFrom.CALL_BUTTON, true));
                callManager.startCallChat(getActivity(), true);
            } else {
                onEvent(AnalyticsEvents.callWithoutNetwork(Properties.CallOutgoingFrom.CALL_BUTTON, true));
                UiUtils.showToast(R.string.connection_lost, Toast.LENGTH_LONG);
            }
            return true;
        } else if (itemId == R.id.menu_drop_call) {
            logger.info("call dropped");

            Optional<Call> callOpt = callManager.findActiveCall();
            // asSet() holds zero or one call, so a reject is queued only when a call is active; it
            // runs on the application's executor, not on the UI thread.
            for (Call call : callOpt.asSet()) {
                WiperApplication.getInstance().executor.execute(new RejectCallRunnable(callManager, call));
            }

            return true;
        } else if (itemId == R.id.menu_audio_call) {
            startAudioCall();
            return true;
        }
        // Item ids not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public View findViewById(int id) {
        return rootView == null? null: rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Collects fragment arguments through FragmentBuilder and creates a ChatFragment2, returned as
     * a ChatFragment.
     */
    public static final class ChatFragmentBuilder extends FragmentBuilder<ChatFragmentBuilder, ChatFragment> {
        /** The generated fragment with the arguments set so far. */
        @Override
        public ChatFragment build() {
            ChatFragment2 fragment = new ChatFragment2();
            fragment.setArguments(args);
            return fragment;
        }
    }

}
