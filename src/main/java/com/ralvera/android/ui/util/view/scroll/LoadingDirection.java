/*
 * Two-value enum naming a loading direction, up or down.
 */
package com.ralvera.android.ui.util.view.scroll;

public enum LoadingDirection {
    UP,
    DOWN
}
