/*
 * Builds a chooser that lists only the apps able to handle a query intent, while each chosen app
 * receives a copy of a separate source intent. The query intent decides which packages appear; the
 * source intent decides what is actually sent.
 */
package com.ralvera.android.utils.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.ralvera.utils.CodeStyle;

import java.util.List;
import java.util.Stack;

public class IntentBuilder {
    public IntentBuilder() {
        CodeStyle.noop();
    }

    public static Intent createOnlyChooserIntent(Context context, Intent queryIntent, Intent source, CharSequence chooserTitle) {
        final Stack<Intent> intents = new Stack<Intent>();
        final PackageManager packageManager = context.getPackageManager();

        Intent chooserIntent = null;

        if (packageManager == null) {
            // Can't make more tricks
            chooserIntent = Intent.createChooser(source, chooserTitle);
        } else {
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(queryIntent, 0);

            for (ResolveInfo ri : activities) {
                // Each matching activity gets a copy of source pinned to its package, so the
                // chooser shows only these apps even if source alone would match more.
                final Intent target = new Intent(source);
                target.setPackage(ri.activityInfo.packageName);
                intents.add(target);
            }

            // With no matching apps, the plain source intent is offered, so the chooser lists
            // every app that accepts it.
            if (intents.isEmpty()) {
                chooserIntent = Intent.createChooser(source, chooserTitle);
            } else {
                // The first targeted copy becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS; for example, three matches give one main intent plus two
                // extras.
                chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            }
        }

        return chooserIntent;
    }
}
