package com.ralvera;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Function;

/**
 * The application's build facts, read once from the package manager: names, version, the HTTP
 * user agent, and the modes that switch debugging aids on (debuggable build, unit tests).
 */
public final class UserInfo {

    /** Reads the facts of the given context's package (WiperApplication binds it to itself). */
    public static final Function<Context, UserInfo> factory = new Function<Context, UserInfo>() {
        @Override
        public UserInfo apply(Context context) {
            return new UserInfo(context);
        }
    };

    public final String appName;
    public final String packageName;
    public final String versionName;
    public final int versionCode;
    /** For example "Wiper/1.0 (Linux; Android 4.4; Nexus 5)". */
    public final String userAgent;
    /** Name the app's preference files start with (the package name). */
    public final String accountName;
    /** The package is debuggable: error details on screen, verbose logs, developer settings. */
    public final boolean debugMode;
    /** Running under unit tests (Robolectric). */
    public final boolean testMode;
    /** Developer aids (a debuggable build). */
    public final boolean developer;
    /** Exempt from the responsiveness policy (unit tests run work on the main thread). */
    public final boolean exempt;
    /** Google Play services are not looked for (unit tests have none). */
    public final boolean skipPlayServicesCheck;
    /** The client service shows the connection notification. */
    public final boolean notificationsEnabled;

    private UserInfo(Context context) {
        packageName = context.getPackageName();
        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Own package not found: " + packageName, e);
        }
        ApplicationInfo app = context.getApplicationInfo();
        appName = String.valueOf(app.loadLabel(context.getPackageManager()));
        versionName = info.versionName;
        versionCode = info.versionCode;
        userAgent = "Wiper/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        accountName = packageName;
        debugMode = (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        testMode = isUnitTest();
        developer = debugMode;
        exempt = testMode;
        skipPlayServicesCheck = testMode;
        notificationsEnabled = true;
    }

    /** Testers get the developer's lax policy too. */
    public boolean isTester() {
        return testMode;
    }

    /** Debugging without a context: a debugger is attached or unit tests run. */
    public static boolean isDebug() {
        return android.os.Debug.isDebuggerConnected() || isUnitTest();
    }

    /** Android 5.0 and later load every dex file of the APK themselves, so MultiDex.install is not needed. */
    public static boolean isDexInstallSkipped() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static boolean isUnitTest() {
        try {
            Class.forName("org.robolectric.Robolectric");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The report a support request carries. */
    @Override
    public String toString() {
        return appName + " " + versionName + " (" + versionCode + ")"
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + (debugMode ? "\nDebug build" : "");
    }
}
