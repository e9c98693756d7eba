package com.ralvera.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.stub.server.WiperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URI;

/**
 * The start: hosts the app under Robolectric the way Android does (the manifest's Application,
 * WiperApplication, binds its services; then its MAIN/LAUNCHER activity, LauncherActivity), follows
 * the activities it starts and prints what the first screen shows, its views' ids and texts.
 * With -Dwiper.server=stand-in the server stand-in starts on loopback (an http://127.0.0.1:PORT/
 * address names a running one) and the onboarding screen's server address field, the app's own
 * server setting, is given its address.
 * Run: mvn -q -o test -Dtest=AppStart [-Dwiper.server=stand-in]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("wiper.server", "");
        URI serverUri = server.isEmpty() ? null : WiperServer.address(server);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Activity: " + activity.getClass().getName());
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        if (activity == null) {
            return;
        }
        if (serverUri != null) {
            TextView field = (TextView) activity.findViewById(R.id.custom_server_edit);
            if (field != null) {
                field.setText(serverUri.toString());
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Server: " + serverUri + (field == null ? " (this screen has no server address field)" : ""));
        }
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }
}
