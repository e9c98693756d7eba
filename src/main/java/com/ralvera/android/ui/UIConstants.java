/*
 * Shared request codes, chat and attachment-preview sizes, and an intent flag combination for the
 * UI, kept in a class that cannot be instantiated.
 */
package com.ralvera.android.ui;

import android.content.Intent;

import com.ralvera.utils.CodeStyle;

public final class UIConstants {

	public static final int LOGIN_REQUEST_CODE = 1001;
	public static final int CREATE_CONTACT = 10001;

	public static final int INITIAL_CHAT_SIZE = 10;
	public static final int ATTACHMENT_PREVIEW_WIDTH = 240;
	public static final int ATTACHMENT_PREVIEW_HEIGHT = 320;
	public static final int ATTACHMENT_PREVIEW_EDGE_SMALL = 320;
	public static final int ATTACHMENT_PREVIEW_EDGE_LARGE = 960;
	public static final int ATTACHMENT_PREVIEW_EDGE_XLARGE = 1280;

	/**
	 * Together these flags bring an existing instance of the target activity to the front and
	 * clear the activities above it, instead of stacking a new copy.
	 */
	public static final int FLAG_ACTIVITY_ON_TOP = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

	private UIConstants() {
		CodeStyle.stub();
	}

}
