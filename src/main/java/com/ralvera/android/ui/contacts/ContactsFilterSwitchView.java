/*
 * Two-option filter switch between all contacts and the WIPER option. Clicks on either label call
 * setState, which disables the label of the chosen option, enables the other, records the state
 * and tells every registered listener.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class ContactsFilterSwitchView extends LinearLayout
{
    public static enum State
    {
        ALL,
        WIPER
    }

    public static interface StateListener
    {
        public void onStateChanged(State newState);
    }
    //~ Views ========================================================================================

    protected TextView allView;
    protected TextView wiperView;

    protected ViewGroup content;

    //~ Other ========================================================================================

    private State                          state;
    public final Set<StateListener>             stateListeners = new HashSet<>();

    //~ Constructors =================================================================================

    public ContactsFilterSwitchView(Context context)
    {
        super(context);
    }

    //~ Methods ======================================================================================

    public static ContactsFilterSwitchView create(Context context)
    {
        return ContactsFilterSwitchView_.build(context);
    }

    public State getCurrentState()
    {
        return state;
    }

    public void setState(State state)
    {
        // The selected label is disabled and the other enabled: for ALL, allView is disabled and
        // wiperView enabled, and a null state disables both. Both views must already be bound.
        allView.setEnabled(state == State.WIPER);
        wiperView.setEnabled(state == State.ALL);

        this.state = state;
        // Listeners hear every call, including one that repeats the current state.
        for (StateListener listener : stateListeners)
        {
            listener.onStateChanged(state);
        }
    }

    //~ UI Events ====================================================================================

    protected final void allClick()
    {
        setState(State.ALL);
    }

    protected final void wiperClick()
    {
        setState(State.WIPER);
    }

    public void setVisible(boolean visible)
    {
        ViewUtils.setVisibleOrGone(content, visible);
        invalidate();
    }
}
