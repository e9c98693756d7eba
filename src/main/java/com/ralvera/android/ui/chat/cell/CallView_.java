/*
 * Concrete call-entry view: it inflates the call layout into itself, binds the ID, status and icon
 * views, and makes a tap on the status text or the icon start a call. The constructor registers
 * with this view's own ViewInjector, and create runs onFinishInflate to inflate and bind.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class CallView_ extends CallView implements ViewFinder, InjectionTarget {
    private boolean inflated = false;
    private final ViewInjector viewState = new ViewInjector();

    public CallView_(Context context) {
        super(context);
        // Installs viewState for a moment so the registration goes to this view's injector, then
        // restores the previous notifier.
        ViewInjector binder = ViewInjector.replaceNotifier(viewState);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(binder);
    }

    public static CallView create(Context context) {
        CallView_ instance_ = new CallView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.callIdView = (TextView)finder.findViewById(R.id.call_id);
        this.statusText = (TextView)finder.findViewById(R.id.call_status);
        this.iconView = (ImageView)finder.findViewById(R.id.call_icon);
        // A view missing from the layout stays null and gets no listener.
        if (statusText != null) {
            statusText.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    CallView_.this.startCall();
                }
            });
        }
        if (this.iconView != null) {
            this.iconView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    CallView_.this.startCall();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        // Guards against inflating the layout twice.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_chat_call, this);
            viewState.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
