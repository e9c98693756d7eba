package com.ralvera.android.ui.util.activity;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.ralvera.AnalyticsEvent;
import com.ralvera.ChatMapNavigator;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class WiperActivity extends ActivityWithCallbacks {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    public final ChatMapNavigator navigator = new ChatMapNavigator(this);

    public final void finishWithResult(final int resultCode, final Intent data) {
        setResult(resultCode, data);
        finish();
    }

    public final void trackEvent(final AnalyticsEvent event) {
        WiperApplication.getInstance().bootstrapper.onEvent(event);
    }
}
