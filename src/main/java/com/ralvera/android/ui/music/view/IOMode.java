/*
 * Modes for the music screens' sharing and playlist views, with a mapping from music tabs to
 * modes.
 */
package com.ralvera.android.ui.music.view;

public enum IOMode {

    IN, OUT, CHAT, SEARCH, PLAYLIST, FAVORITE;

    /**
     * DISCOVER maps to PLAYLIST, INBOX to IN, OUTBOX to OUT and FAVORITE to FAVORITE; any other
     * tab gives null, and a null tab throws a NullPointerException at the switch. CHAT and SEARCH
     * are never returned.
     */
    public static IOMode getIOModeByTab(MusicTab tab) {
        IOMode mode = null;
        switch (tab) {
            case DISCOVER:
                mode = PLAYLIST;
                break;
            case INBOX:
                mode = IN;
                break;
            case OUTBOX:
                mode = OUT;
                break;
            case FAVORITE:
                mode = FAVORITE;
                break;
        }

        return mode;
    }
}
