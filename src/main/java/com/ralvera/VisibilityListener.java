/*
 * Callback told whether a view now counts as visible.
 */
package com.ralvera;

import android.view.View;

public interface VisibilityListener {

    public void onVisibilityChanged(View view, boolean visible);

}
