/*
 * Combines Android's SubMenu with the project's OptionsMenu into one type, adding no members.
 */
package com.ralvera;

import android.view.SubMenu;

public interface AccountSubMenu extends SubMenu, OptionsMenu {

}
