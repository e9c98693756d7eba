/*
 * Applies an availability result to the callback's owner field. When the text still matches, it
 * stores the negated result in owner.invalid and updates the error state from that value.
 */
package com.ralvera.android.ui.onboarding.view;

import com.ralvera.TextUtils2;

final class ValidationResultRunnable implements Runnable {

	final ValidatedEditText.AvailabilityCallback parent;
	final String text;
	final Boolean valid;
	
	@Override
	public final void run() {
		// Results for text that has changed meanwhile are ignored.
		if (!TextUtils2.areEqual(this.parent.owner.getText(), this.text)) {
			return;
		}		
		// invalid holds the opposite of valid, and a null valid would throw on unboxing.
		this.parent.owner.invalid = !this.valid.booleanValue();
		if (this.valid.booleanValue()) {
			this.parent.owner.errorDescView.setText(this.parent.owner.invalidInputError);
		}			
		this.parent.owner.setErrorState(this.parent.owner.invalid);
	}
	
	ValidationResultRunnable(ValidatedEditText.AvailabilityCallback enclosing, String s, Boolean boolean1) {
		this.parent = enclosing;
		this.text = s;
		this.valid = boolean1;
	}
	
}
