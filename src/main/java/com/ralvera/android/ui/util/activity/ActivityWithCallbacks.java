package com.ralvera.android.ui.util.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ralvera.ActivityCallbacks;
import com.ralvera.CallbackContracts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("Registered")
public class ActivityWithCallbacks extends AppCompatActivity {

    public static final int[] DEFAULT_REQUEST_CODES = new int[0];

    private final List<ActivityCallbacks> callbackHandlers = new CopyOnWriteArrayList<ActivityCallbacks>();
    private final List<CallbackContracts.ActivityResultHandler> resultHandlers = new CopyOnWriteArrayList<CallbackContracts.ActivityResultHandler>();
    public boolean resumed;

    public final void addCallbackHandler(final ActivityCallbacks handler) {
        callbackHandlers.add(handler);
        resultHandlers.add(handler);
        handler.onAttach(this);
    }

    public final void removeCallbackHandler(final ActivityCallbacks handler) {
        callbackHandlers.remove(handler);
        resultHandlers.remove(handler);
        handler.onToggle(false);
    }

    public final void addResultHandler(final CallbackContracts.ActivityResultHandler handler) {
        resultHandlers.add(handler);
    }

    public final void removeResultHandler(final CallbackContracts.ActivityResultHandler handler) {
        resultHandlers.remove(handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        for (final ActivityCallbacks handler : callbackHandlers) {
            handler.onRefresh();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        for (final ActivityCallbacks handler : callbackHandlers) {
            handler.onVisibilityChanged(false);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final CallbackContracts.ActivityResultHandler handler : resultHandlers) {
            if (ArrayUtils.contains(handler.getRequestCodes(), requestCode) && handler.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        for (final ActivityCallbacks handler : callbackHandlers) {
            if (handler.onMenuItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** A context menu's item goes to the handlers too (the avatar strip's menus, ProfileAvatarAdapter). */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        for (final ActivityCallbacks handler : callbackHandlers) {
            if (handler.onMenuItemSelected(item)) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }
}
