/*
 * Receives each analytics event; MixpanelTracker implements it to record them.
 */
package com.ralvera;

public interface AnalyticsListener {
    public void onEvent(AnalyticsEvent event);
}
