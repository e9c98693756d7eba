/*
 * Drives the in-call screen for one Call. create or setCall attaches a listener to the call and
 * tells the CallsHandler which call is displayed. Each change the call reports is posted to the
 * main-thread executor and redrawn by redrawState, which picks the status and which control views
 * to show from the call's state. The user's answer on the incoming view accepts the call, rejects
 * it, or opens a reply menu that sends a chat message or opens the chat before rejecting. Nothing
 * is drawn until initialize has run after view injection.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.ui.widget.CallActiveView;
import com.ralvera.android.ui.widget.CallHeaderView;
import com.ralvera.android.ui.widget.CallIncomingView;
import com.ralvera.android.ui.widget.CallStatusView;
import com.ralvera.android.utils.Android;
import com.ralvera.MainThreadExecutor;
import com.ralvera.client.WiperClient;
import com.ralvera.client.calls.Call;
import com.ralvera.AccountId;
import com.ralvera.CallOpponent;
import com.ralvera.Either;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.contact.Contacts;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@EFragment(R.layout.fragment_call)
public class CallFragment extends TrackedFragment {

    @ViewById(R.id.call_header)
    protected CallHeaderView callHeaderView;

    @ViewById(R.id.call_status)
    protected CallStatusView callStatusView;

    @ViewById(R.id.call_active)
    protected CallActiveView activeCallView;

    @ViewById(R.id.call_incoming)
    protected CallIncomingView incomingCallResponseView;

    private Optional<AddressBookItem> addressBookItem = Optional.absent();
    private final IncomingCallControlListener incomingCallControlListener = new IncomingCallControlListener();
    private final CallObserver callObserver = new CallObserver();
    private Call call;

    /**
     * Stays false until initialize runs, so redrawState skips drawing while the injected views are
     * still null.
     */
    private boolean uiInitialized;

    private final CallsHandler callsHandler = WiperApplication.getInstance().getCallsHandler();

    private final MainThreadExecutor guiThreadExecutor = WiperApplication.getInstance().getExecutor();

    public CallFragment() {
        // Needed by EFragment
    }

    public static CallFragment create(Call call) {
        CallFragment fragment = CallFragment_.builder().build();
        // Validate.notNull throws NullPointerException for a null call, although setCall itself
        // accepts null.
        fragment.setCall(Validate.notNull(call));
        return fragment;
    }

    public void setCall(Call call) {
        // The listener moves from the previous call to the new one, so only the displayed call
        // triggers redraws. The handler is told about the new call even when it is null.
        if(this.call != null) {
            this.call.removeListener(callObserver);
        }

        this.call = call;
        callsHandler.setDisplayedCall(call);

        if(this.call != null) {
            this.call.addListener(callObserver);
        }

        redrawState(call);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On the first attach the views are not injected yet, and initialize sets the activity
        // instead.
        if(activeCallView != null) {
            activeCallView.setActivity(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(activeCallView != null) {
            activeCallView.setActivity(null);
        }
    }

    @AfterViews
    protected void initialize() {
        // Set before the redraw at the end of this method, so that the redraw actually draws.
        uiInitialized = true;

        activeCallView.setActivity(getActivity());
        registerForContextMenu(incomingCallResponseView);
        incomingCallResponseView.addObserver(incomingCallControlListener);
        redrawState(call);
    }

    @Override
    public void onDestroyView() {
        unregisterForContextMenu(incomingCallResponseView);
        incomingCallResponseView.removeObserver(incomingCallControlListener);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The call listener outlives the view and is removed only here. The incoming-view observer
        // and the context menu are released in onDestroyView.
        if(call != null) {
            call.removeListener(callObserver);
        }

        super.onDestroy();
    }

    private void handleAnswer(CallIncomingView.AnswerType answerType) {
        if(call != null) {
            // Each branch records an analytics response first, and every answer type then reports
            // the reaction to the CallsHandler.
            switch (answerType) {
                case CALL:
                    track(MixPanel.Event.CALL_INCOMING(MixPanel.Event.CallIncomingResponse.ANSWER));
                    // The establishing state is shown before accept, so the incoming controls
                    // disappear without waiting for the call to report InCall.
                    displayEstablishingCall();
                    call.accept();
                    break;

                case BREAK:
                    track(MixPanel.Event.CALL_INCOMING(MixPanel.Event.CallIncomingResponse.IGNORE));
                    getActivity().finish();
                    call.reject();
                    break;

                case MESSAGE:
                    track(MixPanel.Event.CALL_INCOMING(MixPanel.Event.CallIncomingResponse.IGNORE));
                    // The context menu lists canned replies, and the choice is handled in
                    // onContextItemSelected.
                    incomingCallResponseView.showContextMenu();
                    break;
            }
            callsHandler.onUserReactedOnCall(call);
        }
    }

    private Optional<AddressBookItem> getAddressBookItem(Call call) {
        // Only a present result is cached. If no client, call or contact is found, the lookup runs
        // again on the next redraw.
        if( ! addressBookItem.isPresent()) {
            WiperApplication app = WiperApplication.getInstance();

            WiperClient client = app.getWiperClient(getActivity());
            if(client != null && call != null) {
                // The contact is keyed by the peer's person ID, taken as the left side of the
                // Either.
                Contact contact = client.getContacts().get(Either.<AccountId, String>ofLeft(call.getPeer().getPersonID()));
                if(contact != null) {
                    addressBookItem = app.getAddressBook().getItem(contact.getEmail(), contact.getPhone(), contact
                            .getSocialID());
                }
            }
        }
        return addressBookItem;
    }

    private void redrawState(Call call) {
        if(uiInitialized) {
            // The header gets the address book item and the call in every state, including a null
            // call.
            callHeaderView.setAddressBookItem(getAddressBookItem(call));
            callHeaderView.setCall(call);

            if(call == null) {
                displayFinishedCall();
            } else {
                // Reconnecting shows the establishing status, Connecting waits for an answer, and
                // InCall shows the active call. Any other state hides both control views.
                switch(call.getState()) {
                    case Reconnecting:
                        displayEstablishingCall();
                        break;

                    case Connecting:
                        displayWaitingForAnswerCall(call);
                        break;

                    case InCall:
                        displayActiveCall();
                        break;

                    default:
                        displayFinishedCall();
                        break;
                }
            }
        }
    }

    private void displayWaitingForAnswerCall(Call call) {
        activeCallView.setCall(call);

        boolean isIncomingCall = call.isIncoming();
        // An incoming call shows the answer controls and hides the active-call view, and an
        // outgoing call does the reverse. For example, isIncoming true leaves
        // incomingCallResponseView visible with status INCOMING.
        Android.setViewVisible(activeCallView, !isIncomingCall);
        Android.setViewVisible(incomingCallResponseView, isIncomingCall);

        if(isIncomingCall) {
            callStatusView.setCallStatus(CallStatusView.CallStatus.INCOMING);
        } else {
            callStatusView.setCallStatus(CallStatusView.CallStatus.OUTGOING);
        }
    }

    private void displayEstablishingCall() {
        callStatusView.setCallStatus(CallStatusView.CallStatus.ESTABLISHING);
        activeCallView.setCall(call);
        Android.setViewVisible(incomingCallResponseView, false);
        Android.setViewVisible(activeCallView, true);
    }

    private void displayActiveCall() {
        callStatusView.setCallStatus(CallStatusView.CallStatus.ON_CALL);
        activeCallView.setCall(call);
        Android.setViewVisible(incomingCallResponseView, false);
        Android.setViewVisible(activeCallView, true);
    }

    private void displayFinishedCall() {
        // The status view is left as it was; only the call view is cleared and both control views
        // are hidden.
        activeCallView.setCall(null);
        Android.setViewVisible(incomingCallResponseView, false);
        Android.setViewVisible(activeCallView, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.fragment_call, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Chat chat = getChat();

        int itemId = menuItem.getItemId();
        Activity activity = getActivity();
        CharSequence message = menuItem.getTitle();

        // The own-message item opens the chat instead of sending. For any other item, its title is
        // sent as the message when a chat exists and the title is not blank.
        if(R.id.menu_call_own_message == itemId) {
            Wiper.startChatFromCall(activity, call);
        } else if(chat != null && StringUtils.isNotBlank(message)) {
            chat.sendMessage(message.toString(), Collections.emptyList(), Collections.emptyList());
        }

        // Whichever item was picked, the call is rejected and the screen is closed, and returning
        // true consumes the selection.
        call.reject();
        getActivity().finish();

        return true;
    }

    private Chat getChat() {
        final WiperClient client = WiperApplication.getInstance().getWiperClient();
        // Returns the whisper chat of the contact matching the call's peer, or null when there is
        // no client or no matching contact.
        if(client != null) {
            CallOpponent participant = call.getPeer();
            Contacts contacts = client.getContacts();
            Contact contact = contacts.get(Either.<AccountId, String>ofLeft(participant.getPersonID()));
            if (contact != null) {
                return contact.getWhisper();
            }
        }

        return null;
    }

    private class CallObserver implements Call.Listener, Runnable {

        @Override
        public void handleUpdate(Call updatedObject) {
            // The observer is itself the Runnable, so every update posts the same redraw to the
            // main-thread executor.
            guiThreadExecutor.execute(this);
        }

        @Override
        public void run() {
            // Redraws from the fragment's current call field, not from the object passed to
            // handleUpdate.
            redrawState(call);
        }

        // The calls fire onCallEnded when the call has finished and onCallStarted when it is
        // established.
        @Override
        public void onCallEnded(Call call) {
            // Finishing the activity closes the screen when the call ends, while a started call
            // needs no action here.
            getActivity().finish();
        }

        @Override
        public void onCallStarted(Call call) {
            CodeStyle.noop(call);
        }
    }

    private class IncomingCallControlListener implements Observer<CallIncomingView> {

        @Override
        public void handleUpdate(final CallIncomingView updatedObject) {
            guiThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The answer is read from the view when the posted task runs on the
                    // main-thread executor, not when the update arrives.
                    handleAnswer(updatedObject.getAnswerAction());
                }
            });
        }
    }
}
