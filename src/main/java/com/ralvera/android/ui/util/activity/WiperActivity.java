package com.ralvera.android.ui.util.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;

import com.ralvera.AnalyticsEvent;
import com.ralvera.ChatMapNavigator;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class WiperActivity extends ActivityWithCallbacks {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    public final ChatMapNavigator navigator = new ChatMapNavigator(this);
    /** The way back: the screen below slides in from the left while this one leaves to the right. */
    public final ExitTransition exitTransition = new ExitTransition();

    public final void finishWithResult(final int resultCode, final Intent data) {
        setResult(resultCode, data);
        finish();
    }

    public final void trackEvent(final AnalyticsEvent event) {
        WiperApplication.getInstance().tracker.onEvent(event);
    }

    /** The theme of a screen coloured after a person; {@link #applyThemeColor} paints the colour. */
    protected static int getThemeForColor(final Resources resources, final int color) {
        return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
    }

    public final class ExitTransition {
        public void apply() {
            overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_exit_third);
        }
    }

    /** Paints the action bar and the status bar in the colour. */
    protected void applyThemeColor(final int color) {
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
