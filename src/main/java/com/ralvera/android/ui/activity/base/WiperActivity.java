/*
 * Base activity that logs each lifecycle callback and passes creation, destruction and event
 * tracking to a tracking helper. In release builds it also marks the window secure so screenshots
 * are blocked. It supplies hooks for subclasses: initialize does nothing here and homeClicked just
 * finishes. finishWithResult sets a result and finishes in one step, and a login result that is
 * not OK closes the activity.
 */
package com.ralvera.android.ui.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.UIConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class WiperActivity extends Activity implements MixPanel.Trackable {

    private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();
    /**
     * Evaluated when the object is constructed, so the application instance must already exist. It
     * is true only for release builds.
     */
    private final boolean PREVENT_SCREENSHOTS = new BuildInfo(WiperApplication.getInstance()).isRelease();

    /**
     * Named after the runtime subclass, so log lines show the concrete activity.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper learns of creation before the secure flag is set, and onDestroy informs it
        // before super runs.
        this.trackingSupport.onCreated(this);
        if (PREVENT_SCREENSHOTS) {
            disableScreenshots();
        }
        log.debug("onCreate({})", savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        log.debug("onPostCreate({})", savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy");
        this.trackingSupport.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.debug("onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.debug("onRestart");
    }

    @Override
    protected void onStop() {
        log.debug("onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume, intent({})", getIntent());
    }

    @Override
    protected void onPause() {
        log.debug("onPause");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.debug("onConfigurationChanged({})", newConfig);
    }

    @Override
    public void setIntent(final Intent newIntent) {
        super.setIntent(newIntent);
        log.debug("setIntent({})", newIntent);
        // Every setIntent also runs onNewIntent, so overrides there see intents replaced this way
        // as well as those delivered by the system.
        onNewIntent(newIntent);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        log.debug("onNewIntent({})", intent);
        super.onNewIntent(intent);
    }

    protected void initialize() {
    }

    protected void homeClicked() {
        finish();
    }

    /**
     * Finishes with no result data attached.
     */
    public final void finishWithResult(final int resultCode) {
        finishWithResult(resultCode, null);
    }

    public final void finishWithResult(final int resultCode, final Intent data) {
        log.debug("finishWithResult({}, {})", resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        log.debug("Got activity result {} for request code {} with intent {}", resultCode, requestCode, data);
        // Only the login request code is handled here. A login result that is not OK also finishes
        // this activity, and every other request code goes straight to super.
        if (requestCode == UIConstants.LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                log.info("Login activity finished, ralvera client instance is {}",WiperApplication.getInstance().getCurrentSession());
            } else {
                log.info("Login activity result was not ok!");
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        log.debug("onPostResume");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.debug("onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        log.debug("onSaveInstanceState");
        super.onSaveInstanceState(state);
    }

    private void disableScreenshots() {
        final Window window = getWindow();
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps preview.
        window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    }

    @Override
    public void track(MixPanel.Event event) {
        this.trackingSupport.track(event);
    }
}
