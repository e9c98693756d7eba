/*
 * Shows a country code and a country name in two text views. create returns the inflated subclass,
 * whose binding fills both fields, so setCountry works only on views made that way.
 */
package com.ralvera.android.ui.contacts.profile;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CountryView extends LinearLayout {

	protected TextView countryNameView;
	protected TextView countryCodeView;

	public CountryView(final Context context) {
		super(context);
	}

	public final void setCountry(final String countryCode, final String countryName) {
		countryCodeView.setText(countryCode);
		countryNameView.setText(countryName);
	}

	public static CountryView create(final Context mContext) {
		return CountryView_.build(mContext);
	}
}
