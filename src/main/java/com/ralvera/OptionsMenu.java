/*
 * Marker extension of the Android Menu that adds no members.
 */
package com.ralvera;

import android.view.Menu;

public interface OptionsMenu extends Menu {}
