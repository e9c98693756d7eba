/*
 * Builds a PasscodeButtonView in code. It inflates the button layout into itself and finds the
 * icon, digit and letter views. It routes taps on the inner button to notifyObservers and then
 * fills the content from the button value. Instances come only from create, because the
 * constructor is private.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class PasscodeButtonView_ extends PasscodeButtonView implements ViewFinder, InjectionTarget {
	private boolean inflated = false;
	private final ViewInjector injector;

	private PasscodeButtonView_(Context context, int buttonValue) {
		super(context, buttonValue);
		this.injector = new ViewInjector();
		// The injector's static notifier is swapped for this instance's own injector during
		// registration and the previous one is restored afterwards, so registration goes to this
		// view's injector only.
		ViewInjector old$ = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener(this);
		ViewInjector.replaceNotifier(old$);
	}

	public static PasscodeButtonView create(Context context, int buttonValue) {
		PasscodeButtonView_ instance = new PasscodeButtonView_(context, buttonValue);
		// The view is built in code rather than from XML, so onFinishInflate is called by hand to
		// inflate the layout and run the injection.
		instance.onFinishInflate();
		return instance;
	}

	@Override public final void onViewChanged(ViewFinder finder) {
		this.iconView = ((ImageView) finder.findViewById(R.id.image));
		this.digitText = ((TextView) finder.findViewById(R.id.value));
		this.letterText = ((TextView) finder.findViewById(R.id.abc));
		View view;
		view = finder.findViewById(R.id.button);
		if (view!= null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View view) {
					// A tap reaches observers only if the layout contains a view with the button
					// id.
					PasscodeButtonView_.this.notifyObservers();
				}
			});
		}
		// Runs after the child views are found, because updateContent writes to all three of them.
		updateContent();
	}

	@Override public final void onFinishInflate() {
		// The flag makes inflation and injection happen once, even when onFinishInflate is called
		// again.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.view_passcode_button, this);
			injector.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
