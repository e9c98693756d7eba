/*
 * A single keypad key whose integer value decides what it shows. Values 2 to 9 get a letter
 * string, values below 11 show their own number, 11 shows "0" and 12 shows the submit icon. The
 * tag holds the digit the key stands for. Click notifications reach listeners through the wrapped
 * ObservableValue, which is bound to this view.
 */
package com.ralvera.android.ui.wallet.view;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewUtils;
import com.ralvera.Observable;
import com.ralvera.ObservableValue;

public class PasscodeButtonView extends LinearLayout implements Observable<PasscodeButtonView> {
	private final ObservableValue<PasscodeButtonView> observers = new ObservableValue<>(this);;
	private final int buttonValue;
	
	/**
	 * These three child views are assigned by the subclass's injection; updateContent needs all of
	 * them set before it runs.
	 */
	protected ImageView iconView;
	
	protected TextView digitText;
	
	protected TextView letterText;

	public PasscodeButtonView(Context context, int buttonValue) {
		super(context);
		this.buttonValue = buttonValue;
	}

	protected final void updateContent() {
		// Zero means "no letters". Values outside 2 to 9 keep it, so their letter text is set to
		// empty.
		int letters = 0;
		switch (buttonValue) {
		case 2: letters = R.string.pass_btn_2; break;
		case 3: letters = R.string.pass_btn_3; break;
		case 4: letters = R.string.pass_btn_4; break;
		case 5: letters = R.string.pass_btn_5; break;
		case 6: letters = R.string.pass_btn_6; break;
		case 7: letters = R.string.pass_btn_7; break;
		case 8: letters = R.string.pass_btn_8; break;
		case 9: letters = R.string.pass_btn_9; break;
		}

		final boolean hasAlphabet = letters > 0;
		letterText.setText(hasAlphabet ? getContext().getString(letters) : "");

		final String number;
		// Worked values: 5 shows "5" and gets tag 5; 11 shows "0" and gets tag 0; 12 shows no
		// digit, shows the submit icon and gets no tag.
		if (buttonValue < 11) number = String.valueOf(buttonValue);
		else if (buttonValue == 11) number = "0";
		else number = "";
		digitText.setText(number);
		
		if (buttonValue == 12) {
			iconView.setImageResource(R.drawable.ic_submit);
			ViewUtils.setVisibleOrGone(iconView, true);
		}
		else if (buttonValue == 11) {
			setTag(0);
		}
		else {
			setTag(buttonValue);
		}
	}
		

	@Override
	public boolean addObserver(Observer<? super PasscodeButtonView> observer) {
		return observers.addObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super PasscodeButtonView> observer) {
		return observers.removeObserver(observer);
	}

}
