/*
 * Builds a chooser that offers the payload intent once for each app matching the filter intent. It
 * falls back to a plain chooser when no package manager is available or no app matches.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.List;
import java.util.Stack;

public final class ChooserIntentFactory {

    public static Intent createChooser(Context context, Intent filterIntent, Intent intent, CharSequence title) {
        Intent chooserIntent;
        final Stack<Intent> appIntents = new Stack<>();
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            chooserIntent = Intent.createChooser(intent, title);
        } else {
            // The filter intent decides which apps appear, and each match gets a copy of the
            // payload pinned to its package.
            List<ResolveInfo> resInfos = pm.queryIntentActivities(filterIntent, 0);
            for (ResolveInfo resInfo : resInfos) {
                Intent labeledIntent = new Intent(intent);
                labeledIntent.setPackage(resInfo.activityInfo.packageName);
                appIntents.add(labeledIntent);
            }
            // No app matched the filter, so the unrestricted payload intent is offered.
            if (appIntents.isEmpty()) {
                chooserIntent = Intent.createChooser(intent, title);
            } else {
                // The first match becomes the chooser target and the rest are shown as extra
                // initial entries. With one match, the extras array is empty.
                final Intent mainIntent = appIntents.remove(0);
                chooserIntent = Intent.createChooser(mainIntent, title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appIntents.toArray(new Parcelable[appIntents.size()]));
            }
        }

        return chooserIntent;
    }
}
