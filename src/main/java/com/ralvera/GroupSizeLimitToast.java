package com.ralvera;

import android.content.Context;
import android.widget.Toast;

import com.ralvera.android.R;

/**
 * Helper class to show notification message about max room size limit
 */
public final class GroupSizeLimitToast {
    public static void showGroupSizeLimit(Context context) {
        // The limit of 100 is fixed here and passed into the format string.
        Toast.makeText(context, context.getString(R.string.group_size_limit, 100), Toast.LENGTH_SHORT).show();
    }
}
