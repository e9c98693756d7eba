package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The message field of the chat input; while it keeps focus (voice recording), focus is not given up.
 */
public class RichEditText extends AppCompatEditText {
	private boolean keepFocus;

	public RichEditText(Context context) {
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setKeepFocus(boolean keepFocus) {
		this.keepFocus = keepFocus;
		if (keepFocus) {
			requestFocus();
		}
	}

	@Override
	public void clearFocus() {
		if (!keepFocus) {
			super.clearFocus();
		}
	}
}
