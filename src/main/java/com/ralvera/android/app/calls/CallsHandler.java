/*
 * Wraps a core Calls controller, forwarding operations to it and republishing its updates to its
 * own observers through an ObservableDelegate. On top of the inherited notification handling, it
 * opens the call screen for incoming calls. Until a controller is set, isCallsAvailable is false
 * and startCall and getActiveCalls return null.
 */
package com.ralvera.android.app.calls;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.activity.CallActivity;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Calls;
import com.ralvera.client.contact.Contact;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

public class CallsHandler extends CallNotificationsManager implements Calls, Calls.IncomingCallsReaction {

    private final WiperApplication application;
    private Calls coreCallsController;
    private final ObservableDelegate<Calls, Calls> observableDelegate;

    public CallsHandler(final WiperApplication context) {
        super(context);
        this.observableDelegate = new ObservableDelegate<Calls, Calls>(this);
        this.application = context;
    }

    public boolean isCallsAvailable() {
        return this.coreCallsController != null;
    }

    @SuppressWarnings("CallToSuperMethod")
    @Override
    public void setCoreCallsController(Calls callsController) {
        // The parent moves the active-call observer first. Then the old controller loses this
        // handler as incoming-call reaction and observer before the new controller gets both.
        super.setCoreCallsController(callsController);

        if (this.coreCallsController != null) {
            this.coreCallsController.setIncomingCallsReaction(null);
            this.coreCallsController.removeObserver(this.observableDelegate);
        }

        this.coreCallsController = callsController;
        if (this.coreCallsController != null) {
            this.coreCallsController.setIncomingCallsReaction(this);
            this.coreCallsController.addObserver(this.observableDelegate);
        }
    }

    @Override
    public void onIncomingCall(Call call) {
        // The ringtone starts first; the call screen opens with the call's id in the active-call
        // list, and only while a controller is set.
        super.onIncomingCall(call);

        if (this.coreCallsController != null)
            CallActivity.actionDisplayCall(this.application.getApplicationContext(), this.coreCallsController.getActiveCalls().idOf(call));
    }

    @Override
    public void setIncomingCallsReaction(IncomingCallsReaction callsReaction) {
        // The given reaction is not stored, so the controller keeps this handler; only a message
        // goes to CodeStyle.stub.
        CodeStyle.stub("You are not allowed to do so!");
    }

    @Override
    public Call startCall(Contact contact) {
        return this.coreCallsController == null ? null : this.coreCallsController.startCall(contact);
    }

    @Override
    public Calls.Active getActiveCalls() {
        return this.coreCallsController == null ? null : this.coreCallsController.getActiveCalls();
    }

    @Override
    public void addObserver(Observer<? super Calls> observer) {
        this.observableDelegate.addObserver(observer);
    }

    /**
     * Updates passed in here go to the delegate, which notifies this handler's own observers.
     */
    public void handleUpdate(Calls updatedObject) {
        this.observableDelegate.handleUpdate(updatedObject);
    }

    @Override
    public void notifyObservers() {
        this.observableDelegate.notifyObservers();
    }

    @Override
    public int observersCount() {
        return this.observableDelegate.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super Calls> observer) {
        this.observableDelegate.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        this.observableDelegate.removeObservers();
    }
}
