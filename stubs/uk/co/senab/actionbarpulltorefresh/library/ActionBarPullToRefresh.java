/*
 * Stand-in for the unserved ActionBar-PullToRefresh 0.9 library (uk.co.senab.actionbarpulltorefresh):
 * only the members the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private View[] pullableViews;
        private OnRefreshListener listener;

        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(pullableViews, listener);
        }
    }
}
