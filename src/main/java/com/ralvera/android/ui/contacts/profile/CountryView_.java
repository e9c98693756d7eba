/*
 * Builds a CountryView in code. It inflates R.layout.view_country_code into itself once, then
 * notifies its injector so that onViewChanged binds the name and code text views.
 */
package com.ralvera.android.ui.contacts.profile;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class CountryView_ extends CountryView implements ViewFinder, InjectionTarget {

	private final ViewInjector injector = new ViewInjector();

	private boolean hasInflated = false;

	public CountryView_(final Context context) {
		super(context);
		final ViewInjector previousInjector = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener(this);
		ViewInjector.replaceNotifier(previousInjector);
	}

	public static CountryView build(final Context context) {
		final CountryView_ countryView = new CountryView_(context);
		// Built in code rather than from XML, so nothing else calls onFinishInflate; it is called
		// here to inflate and bind the views.
		countryView.onFinishInflate();
		return countryView;
	}

	@Override
	public final void onFinishInflate() {
		// The guard makes a second onFinishInflate call skip inflating again, while super is still
		// called every time.
		if (!this.hasInflated) {
			this.hasInflated = true;
			inflate(getContext(), R.layout.view_country_code, this);
			this.injector.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	@Override
	public final void onViewChanged(final ViewFinder viewFinder) {
		this.countryNameView = (TextView) viewFinder.findViewById(R.id.country_name);
		this.countryCodeView = (TextView) viewFinder.findViewById(R.id.country_code);

	}

}
