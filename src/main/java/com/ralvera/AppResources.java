/*
 * Holds int identifiers for drawables, strings and one layout, grouped into nested classes by
 * kind. FileAdapter reads the folder and file icons and the file layout, and FileListFragment
 * reads the empty-directory string.
 */
package com.ralvera;

public final class AppResources {

    public static final class DrawableRes {
        public static final int ic_file = 0x7f020107;
        public static final int ic_folder = 0x7f02010b;
        public static final int ic_chooser = 0x7f0200d0;
        public static final int ic_provider = 0x7f020177;
    }

    public static final class StringRes {
        public static final int choose_file = 0x7f080319;
        public static final int empty_directory = 0x7f08031a;
        public static final int error_selecting_file = 0x7f08031b;
        public static final int internal_storage = 0x7f080345;
        public static final int storage_removed = 0x7f08031c;
    }

    public static final class LayoutRes {
        public static final int file = 0x7f03004b;
    }
}
