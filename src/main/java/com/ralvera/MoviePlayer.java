package com.ralvera;

public interface MoviePlayer {
    void setMovie(Movie movie);

    void scheduleHideControls();

    /**
     * Shows the controls and schedules hiding them again.
     */
    void showControlsAndScheduleHide();

    void cancelHideControls();
}
