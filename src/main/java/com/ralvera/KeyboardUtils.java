/*
 * Helpers for hiding and showing the soft keyboard through InputMethodManager. Also provides a
 * base editor-action listener that consumes an action only if it is a known IME action and the
 * subclass accepts it.
 */
package com.ralvera;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyboardUtils {

    private static final Logger logger = LoggerFactory.getLogger(KeyboardUtils.class);

    private KeyboardUtils() {
        throw Exceptions.unsupported("STUB!");
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored. Hiding needs the focused view's window token, so a missing
        // view or manager is only logged.
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusView = activity.getCurrentFocus();
            if (focusView == null || inputMethodManager == null) {
                logger.debug("Tried to hide keyboard, but there was no focused view");
            } else {
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(final Activity activity, final View view) {
        // Unlike hideKeyboard, a null activity throws here.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static void showKeyboardWhenReady(final Activity activity, final View view) {
        // Posting runs the request later on the UI thread, after the work already queued for the
        // view, instead of during the caller's current pass.
        view.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(activity, view);
            }
        });
    }

    public abstract static class EditorActionListener implements TextView.OnEditorActionListener {

        /**
         * Standard IME action codes. Any other id, such as a custom action, is never consumed.
         */
        private final Set<Integer> allowedActions = ImmutableSet.copyOf(new Integer[]{
                EditorInfo.IME_ACTION_UNSPECIFIED,
                EditorInfo.IME_ACTION_NONE,
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE
        });

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Returning true tells the TextView the action was handled. The set test runs first,
            // so isActionAccepted only ever sees ids from the set.
            return allowedActions.contains(actionId) && isActionAccepted(actionId);
        }

        public abstract boolean isActionAccepted(int actionId);
    }
}
