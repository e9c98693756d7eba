/*
 * Stand-in for the unserved ActionBar-PullToRefresh 0.9 library (uk.co.senab.actionbarpulltorefresh):
 * only the members the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
