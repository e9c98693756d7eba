/*
 * The chat input bar: a ViewFlipper swaps between send, call and drop-call buttons as the typed
 * text and the call with the chat opponent change. bind supplies the activity, list and chat.
 * Attaching to the window subscribes this view to contacts and active calls, and detaching removes
 * those subscriptions plus the list observer and the wipe listener. Observer updates run on the
 * app executor and recompute canCall or the flipper. Each flip stores an Action in
 * AnimationListener, which starts or drops the call when the incoming animation ends. The button
 * handlers ignore clicks while that animation runs.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.android.ui.animation.WipeAnimation;
import com.ralvera.android.ui.widget.WipeableListView;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.CameraUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.KeyboardUtils;
import com.ralvera.AccountId;
import com.ralvera.Either;
import com.ralvera.client.WiperClient;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Calls;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.contact.Contact;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.apache.commons.lang3.ObjectUtils;

@EViewGroup
public class ChatControlView extends LinearLayout implements Chat.WipeListener, Observer<Observable<?>>
{
    /**
     * This is the action run when a flip's incoming animation ends. DROP_CALL.value is compared
     * with the flipper's displayed child index, so index 1 is treated as the drop-call position.
     */
    private enum Action
    {
        CALL(0),
        DROP_CALL(1),
        SEND(2);

        private final int value;

        Action(int value)
        {
            this.value = value;
        }
    }

    private Activity activity;
    private WipeableListView listView;
    private Chat chat;
    /**
     * Cached by updateCanCall and read by updateCallButton and getEndFlip. It is true only with a
     * chat, calls available and no active calls.
     */
    private boolean canCall;

    /**
     * Shared by both flip directions. It holds the pending action and the animating flag that
     * gates clicks.
     */
    private final AnimationListener animationListener = new AnimationListener();
    private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();
    /**
     * These observers of this view are notified each time send is pressed, whether or not there is
     * text.
     */
    private final ObservableSupport<ChatControlView> observableSupport = new ObservableSupport<>(this);

    // Views:
    @ViewById
    protected EditText messageEdit;

    @ViewById
    protected View callButton;

    @ViewById
    protected View sendButton;

    @ViewById
    protected ImageButton attachButton;

    @ViewById
    protected ViewFlipper flipper;

    @AnimationRes(R.anim.shake)
    protected Animation shake;

    @AnimationRes(R.anim.flip_down_in)
    protected Animation animationFlipDownIn;

    @AnimationRes(R.anim.flip_down_out)
    protected Animation animationFlipDownOut;

    @AnimationRes(R.anim.flip_up_in)
    protected Animation animationFlipUpIn;

    @AnimationRes(R.anim.flip_up_out)
    protected Animation animationFlipUpOut;

    public ChatControlView(Context context)
    {
        super(context);
    }

    public ChatControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static ChatControlView create(Context context)
    {
        return ChatControlView_.build(context);
    }

    public void clearEdit()
    {
        messageEdit.setText("");
    }

    /**
     * The wipe listener and the keyboard are set up only for a non-null chat, but listView must be
     * non-null because addObserver is called on it unconditionally.
     */
    public void bind(Activity activity, WipeableListView listView, Chat chat, boolean showKeyboard)
    {
        this.activity = activity;
        this.listView = listView;
        this.chat = chat;

        if (chat != null)
        {
            chat.addWipeListener(this);
            showKeyboardIfNeeded(showKeyboard);
        }
        this.listView.addObserver(this);

        // Sets the call button's enabled state and the flipper for the new chat.
        updateCanCall();
    }

    @AfterViews
    protected void init()
    {
        // The keyboard's send action goes through sendClicked, so it follows the same empty-text
        // and animation rules.
        messageEdit.setOnEditorActionListener(new SendListener());
    }

    public void showKeyboardIfNeeded(boolean showKeyboard)
    {
        // When showKeyboard is false, chat is dereferenced, so it must be non-null. The keyboard
        // then opens only for an empty chat, 100 ms later on the app executor.
        if (showKeyboard || (chat.isEmpty() && messageEdit != null))
        {
            WiperApplication.getInstance().getExecutor().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            KeyboardUtils.showKeyboardWhenReady(activity, messageEdit);
                        }
                    }, 100, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Event tracking starts here; the events are flushed in onDetachedFromWindow.
        trackingSupport.onCreated(getContext());

        WiperApplication app = WiperApplication.getInstance();
        WiperClient wiperClient = app.getWiperClient();
        CallsHandler callsHandler = app.getCallsHandler();

        if (wiperClient != null) {
            wiperClient.getContacts().addObserver(this);
        }

        // The active-call observer is added only when calls are available now; detach checks the
        // same condition before removing it.
        if (callsHandler != null && callsHandler.isCallsAvailable())
        {
            callsHandler.getActiveCalls().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        trackingSupport.flushEvents();

        WiperApplication app = WiperApplication.getInstance();
        WiperClient wiperClient = app.getWiperClient();
        CallsHandler callsHandler = app.getCallsHandler();

        if (wiperClient != null) {
            wiperClient.getContacts().removeObserver(this);
        }

        if (callsHandler != null && callsHandler.isCallsAvailable())
        {
            callsHandler.getActiveCalls().removeObserver(this);
        }

        if (listView != null)
        {
            listView.removeObserver(this);
        }

        if (chat != null)
        {
            chat.removeWipeListener(this);
        }
        // The superclass is called last, after all observers and listeners are removed.
        super.onDetachedFromWindow();
    }

    /**
     * When taking pictures is supported, the attach button's context menu opens; otherwise the
     * file chooser opens directly.
     */
    protected void sendAttachmentClick()
    {
        if (CameraUtils.isTakingPictureSupported(activity))
        {
            activity.openContextMenu(attachButton);
        } else
        {
            attachFile();
        }
    }

    @Click(R.id.sendButton)
    protected void sendClicked()
    {
        if (!animationListener.isAnimate())
        {
            Editable text = messageEdit.getText();
            // Empty text focuses the field and shakes it without flipping. Non-empty text lets
            // updateFlipper re-evaluate; either way, observers are then notified.
            if (TextUtils.isEmpty(text))
            {
                messageEdit.requestFocus();
                shakeMessageEdit();
            }
            else
            {
                updateFlipper();
            }

            notifyObservers();
        }
    }

    @Click(R.id.callEndButton)
    protected void callDrop()
    {
        if (!animationListener.isAnimate())
        {
            // Only the flip happens here; the call is dropped in AnimationListener.onAnimationEnd
            // once the incoming animation finishes.
            moveFlipperPrev(Action.DROP_CALL);
        }
    }

    @Click(R.id.callButton)
    protected void callClicked()
    {
        if (!animationListener.isAnimate())
        {
            // An opponent ID holding its right (String) side is tracked as NonWiperUser.YES; a
            // left AccountId is tracked as NO.
            if (chat != null && chat.getOpponentID().right.isPresent())
            {
                trackingSupport.track(MixPanel.Event.CALL_OUTGOING(MixPanel.Event.CallOutgoingFrom.CHAT, MixPanel.Event.NonWiperUser.YES));
            } else {
                trackingSupport.track(MixPanel.Event.CALL_OUTGOING(MixPanel.Event.CallOutgoingFrom.CHAT, MixPanel.Event.NonWiperUser.NO));
            }

            callToOpponent();
        }
    }

    /**
     * This public entry skips the flip when the drop-call child is already shown. Unlike
     * callClicked, it neither checks the animating flag nor tracks an event.
     */
    public void call()
    {
        if (flipper.getDisplayedChild() != Action.DROP_CALL.value)
        {
            callToOpponent();
        }
    }

    private void callToOpponent()
    {
        // It flips forward only when no call with this opponent exists; the call itself starts
        // after the animation.
        if (getCallWithOpponent() == null)
        {
            moveFlipperNext(Action.CALL);
        }
    }

    private void attachFile()
    {
        AndroidFileUtils.chooseFile(AndroidFileUtils.FileType.FILE, activity, R.string.add_file);
    }

    private void shakeMessageEdit()
    {
        messageEdit.startAnimation(shake);
    }

    private void updateCanCall()
    {
        CallsHandler callsHandler = WiperApplication.getInstance().getCallsHandler();
        // With no calls handler, canCall keeps its previous value and the button is not refreshed.
        if (callsHandler != null)
        {
            canCall = chat != null
                    && callsHandler.isCallsAvailable()
                    && callsHandler.getActiveCalls().isEmpty();
            updateCallButton();
        }
    }

    private void updateCallButton()
    {
        // The button stays enabled while a call with this opponent exists, even though that call
        // makes the active list non-empty and canCall false.
        if (canCall || getCallWithOpponent() != null)
        {
            callButton.setEnabled(true);
        }
        else
        {
            callButton.setEnabled(false);
        }

        updateFlipper();
    }

    /**
     * Returns null when there is no calls handler or no chat.
     */
    private Call getCallWithOpponent()
    {
        CallsHandler callsHandler = WiperApplication.getInstance().getCallsHandler();
        if (callsHandler != null && callsHandler.getActiveCall().isPresent())
        {
            Call call = callsHandler.getActiveCall().get();
            // The peer's person ID is wrapped as a left Either so it can be compared with the
            // chat's opponent ID by equals.
            if (chat != null && ObjectUtils.equals(chat.getOpponentID(), Either.<AccountId, String>ofLeft(call.getPeer().getPersonID())))
            {
                return call;
            }
        }
        return null;
    }

    private void updateFlipper()
    {
        boolean sendText = messageEdit.getText().length() > 0;
        sendButton.setEnabled(sendText);

        int direction = getFlipperDirection(sendText);

        // A positive direction flips forward, a negative one flips back, and 0 leaves the current
        // child. A null action means the flip only changes the layout.
        if (direction>0)
        {
            moveFlipperNext(null);
        }
        else if (direction<0)
        {
            moveFlipperPrev(null);
        }
    }

    /**
     * The listener is attached to the incoming animation only, so isAnimate covers the incoming
     * view's animation. Clearing first drops any animation still pending on the flipper.
     */
    private void moveFlipperNext(Action action)
    {
        flipper.clearAnimation();
        flipper.setInAnimation(animationFlipDownIn);
        flipper.setOutAnimation(animationFlipDownOut);
        flipper.getInAnimation().setAnimationListener(animationListener);
        animationListener.setAction(action);
        flipper.showNext();
    }

    private void moveFlipperPrev(Action action)
    {
        flipper.clearAnimation();
        flipper.setInAnimation(animationFlipUpIn);
        flipper.setOutAnimation(animationFlipUpOut);
        flipper.getInAnimation().setAnimationListener(animationListener);
        animationListener.setAction(action);
        flipper.showPrevious();
    }

    private int getFlipperDirection(boolean sendText)
    {
        Call call = getCallWithOpponent();
        View view = flipper.getCurrentView();

        // The rule depends on which child is shown: send, call, or otherwise the drop-call child.
        return sendButton.equals(view)
                ? getSendFlip(sendText, call)
                : callButton.equals(view)
                    ? getCallFlip(sendText, call)
                    : getEndFlip(sendText);
    }

    private int getSendFlip(boolean sendText, Call call)
    {
        // With text, it stays on send. Without text, it flips forward when there is no call with
        // the opponent and back when there is one.
        return sendText
            ? 0
            : call == null ? 1 : -1;
    }

    private int getCallFlip(boolean sendText, Call call)
    {
        // Example: no text and a call with the opponent that has no drop reason returns 1, so
        // updateFlipper calls moveFlipperNext(null). Any text returns -1.
        return sendText
            ? -1
            : call != null && !call.getDropReason().isPresent() ? 1 : 0;
    }

    private int getEndFlip(boolean sendText)
    {
        // With text, it flips forward. Without text, it flips back only when canCall is true;
        // otherwise it stays.
        return sendText
            ? 1
            : canCall ? -1 : 0;
    }

    @TextChange(R.id.messageEdit)
    protected void messageChanged()
    {
        // While the list is wiping, the flipper is left alone; handleUpdate refreshes it when a
        // WipeAnimation notifies.
        if (listView != null && !listView.isWiping())
        {
            updateFlipper();
        }

        if (chat != null)
        {
            // Every text change, even while wiping, is reported to the chat as typing.
            chat.onTyping();
        }
    }

    @Override
    public void onContentWiped(boolean byMe)
    {
        // The view changes are posted to MainThreadExecutor instead of being made inside the
        // callback.
        MainThreadExecutor.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                sendButton.setEnabled(false);
                if (listView != null)
                {
                    listView.startAnimation();
                }
            }
        });
    }

    @Override
    public void handleUpdate(final Observable<?> object)
    {
        // Contact and Calls.Active updates recompute canCall, which also refreshes the button and
        // the flipper. WipeAnimation updates refresh only the flipper, and other sources are
        // ignored.
        WiperApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (object instanceof Contact || object instanceof Calls.Active) {
                    updateCanCall();
                } else if (object instanceof WipeAnimation) {
                    updateFlipper();
                }
            }
        });
    }

    private class AnimationListener implements Animation.AnimationListener
    {
        private Action action;
        private boolean isAnimate;

        @Override
        public void onAnimationStart(Animation animation) {
            isAnimate = true;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // CALL needs a chat; the returned future is handed to checkCallState so a refused call
            // can flip back.
            if (action == Action.CALL && chat != null)
            {
                checkCallState(Wiper.callToOpponent(activity, chat.getOpponentID()));
            }
            else if (action == Action.DROP_CALL)
            {
                final Call call = getCallWithOpponent();
                if (call != null)
                {
                    // Only InCall and Connecting calls are tracked, but a call in any state is
                    // still dropped.
                    if (Call.State.InCall == call.getState()) {
                        trackingSupport.track(MixPanel.Event.CALL_ENDED(MixPanel.Event.CallEnded.FROM_CHAT));
                    }
                    else if (Call.State.Connecting == call.getState()) {
                        trackingSupport.track(MixPanel.Event.CALL_ENDED(MixPanel.Event.CallEnded.FROM_ESTABLISHING));
                    }

                    // dropCall runs on the app executor rather than inside the animation callback.
                    WiperApplication.getInstance().executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            WiperApplication.getInstance().getCallsHandler().dropCall(call);
                        }
                    });
                }
            }
            // The flag is cleared after the action runs, which re-enables the button handlers.
            isAnimate = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            CodeStyle.noop(); // do nothing
        }

        public boolean isAnimate() {
            return isAnimate;
        }

        public void setAction(Action action)
        {
            this.action = action;
        }
    }

    private void checkCallState(ListenableFuture<Boolean> callFuture)
    {
        Futures.addCallback(callFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // A false result waits one second, then flips back with no action if the drop-call
                // child is still shown. A failed future is ignored.
                if (!result)
                {
                    WiperApplication.getInstance().getExecutor().postDelayedOneSecond(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (flipper.getDisplayedChild() == Action.DROP_CALL.value)
                            {
                                moveFlipperPrev(null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                CodeStyle.noop();
            }
        });
    }

    private class SendListener extends KeyboardUtils.EditorActionListener
    {
        @Override
        public boolean isActionAccepted(int actionID)
        {
            boolean handled = false;
            // Only the IME send action is consumed and returns true; any other action is reported
            // as not handled.
            if (actionID == EditorInfo.IME_ACTION_SEND)
            {
                sendClicked();
                handled = true;
            }
            return handled;
        }
    }

    public void addObserver(Observer<? super ChatControlView> observer) {
        observableSupport.addObserver(observer);
    }

    public ImageButton getAttachButton() {
        return attachButton;
    }

    public EditText getMessageEdit() {
        return messageEdit;
    }

    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    public int observersCount() {
        return observableSupport.observersCount();
    }

    public void removeObserver(Observer<? super ChatControlView> observer) {
        observableSupport.removeObserver(observer);
    }

    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
