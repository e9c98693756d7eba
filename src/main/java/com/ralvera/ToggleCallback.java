package com.ralvera;

/** Callback for a toggled state */
public interface ToggleCallback {
    /**
     * Receives the new checked state after a toggle.
     */
    public void onStateChanged(boolean isChecked);
}
