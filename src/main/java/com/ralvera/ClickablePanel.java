/*
 * Contract for a clickable panel that can hide itself and report whether it is showing.
 */
package com.ralvera;

import android.view.View;

public interface ClickablePanel {
    void setOnClickListener(View.OnClickListener listener);

    void hide();

    boolean isShowing();
}
