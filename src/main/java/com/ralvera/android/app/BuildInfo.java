/*
 * Gathers build and device facts for the running app. At construction it reads names, version,
 * build number, build timestamp, commit and branch from string resources. It also takes the
 * debuggable flag from package info and checks whether Robolectric is on the classpath, and all of
 * these are kept in final fields. Device details come straight from android.os.Build on each call.
 * Total memory is read lazily from /proc/meminfo once and then cached. toString combines
 * everything, plus the application launch time, into a multi-line report.
 */
package com.ralvera.android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BuildInfo {
    private static final Logger log = LoggerFactory.getLogger(BuildInfo.class);

    private final String packageName;
    private final String applicationName;
    private final String versionName;
    private final int versionCode;
    private final String userAgent;
    private final String commitSha;
    private final String branch;
    private final boolean debugable;
    private final boolean testflight;
    private final boolean unitTestingEnvironment;
    private final long timestamp;

    /**
     * Memoized: the file is read on the first get only; a failed read's -1 is cached as well and
     * never retried.
     */
    private final Supplier<Double> deviceMemorySupplier = Suppliers.memoize(new Supplier<Double>() {
        @Override
        public Double get() {
            return readDeviceMemoryKB();
        }
    });

    public BuildInfo(Context context) {
        // Used only for the PackageManager lookup; the packageName field is filled from a resource
        // string instead, so the two can differ.
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Resources resources = context.getResources();

            this.applicationName = resources.getString(R.string.application_name);
            this.packageName = resources.getString(R.string.application_package);
            this.versionName = resources.getString(R.string.application_version);
            // A non-numeric build number throws NumberFormatException, which the catch below does
            // not handle, so construction fails.
            this.versionCode = Integer.parseInt(resources.getString(R.string.application_buildNumber));
            // Drops the first character: an empty resource throws StringIndexOutOfBoundsException,
            // and a one-character one leaves "", which gives 0.
            String timestampString = resources.getString(R.string.build_timestamp).substring(1);
            // A blank value gives 0, i.e. the epoch; toString passes this to Date as milliseconds.
            this.timestamp = StringUtils.isBlank(timestampString) ? 0L : Long.parseLong(timestampString);
            this.commitSha = resources.getString(R.string.build_SHA);
            this.branch = resources.getString(R.string.build_branch);
            this.testflight = isTestFlightVersion(resources);
            // Tests the debuggable bit of the manifest flags; any other bits are ignored.
            this.debugable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            this.unitTestingEnvironment = detectIsUnitTestingEnvironment();
            // Runs after versionName is assigned; e.g. release "13", model "ModelX", version "2.1"
            // give "Mozilla/5.0 (Linux; Android 13; ModelX) Wiper/2.1".
            this.userAgent = buildUserAgent(getAndroidVersion(), getDeviceModel(), versionName);

        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException("Failed to find application package: " + packageName, ex);
        }
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceCPUABI() {
        // Uses CPU_ABI unless it is blank, in which case CPU_ABI2 is returned.
        return StringUtils.defaultIfBlank(Build.CPU_ABI, Build.CPU_ABI2);
    }

    /**
     * E.g. 3000000 KB divided by 1048576 is 2.861..., which gives "2.86 GB"; a failed read gives
     * "-1 KB".
     */
    public String getDeviceMemory() {
        return kilobytesToHumanReadableString(getDeviceMemoryKB());
    }

    /**
     * Depends only on the debuggable flag; the testflight flag plays no part.
     */
    public boolean isRelease() {
        return !isDebugable();
    }

    private String buildUserAgent(String androidRelease, String deviceModel, String appVersion) {
        return "Mozilla/5.0 (Linux; Android " + androidRelease + "; " + deviceModel + ") Wiper/" + appVersion;
    }

    public double getDeviceMemoryKB() {
        return deviceMemorySupplier.get();
    }

    @Override
    public String toString() {
        // Formats in the device's default time zone, for both build time and launch time.
        DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US); //NON-NLS
        String defaultLocale = Locale.getDefault().toString();

        // The Debug and User-Agent lines appear only in debuggable builds; otherwise just their
        // trailing newline remains.
        return "About device:\n\n" + //NON-NLS
                "Model: " + getDeviceModel() + "\n" + //NON-NLS
                "Brand: " + getDeviceBrand() + "\n" + //NON-NLS
                "Android: " + getAndroidVersion() + "\n" + //NON-NLS
                "ABI: " + getDeviceCPUABI() + "\n" + //NON-NLS
                "Memory: " + getDeviceMemory() + "\n" + //NON-NLS
                "Current locale: " + defaultLocale + "\n" + //NON-NLS
                "\n" + //NON-NLS
                "About build:\n\n" + //NON-NLS
                "Version: " + getVersionName() + "\n" + //NON-NLS
                "Build#: " + getVersionCode() + "\n" + //NON-NLS
                "HASH: " + getCommitSha() + "\n" + //NON-NLS
                (isDebugable() ? "Debug: " + isDebugable() : "") + "\n" + //NON-NLS
                "\n" + //NON-NLS
                "Build time: " + dateFormat.format(new Date(getTimestamp())) + "\n" + //NON-NLS
                "\n" + //NON-NLS
                (isDebugable() ? "User-Agent: " + getUserAgent() : "") + "\n" + //NON-NLS
                "\n" + //NON-NLS
                "Launch time: " + dateFormat.format(new Date(WiperApplication.getLaunchTime().millis)); //NON-NLS
    }

    private static boolean detectIsUnitTestingEnvironment() {
        try {
            // Class.forName either returns a class or throws, so this is true exactly when
            // Robolectric can be loaded.
            return Class.forName("org.robolectric.Robolectric") != null;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private static boolean isTestFlightVersion(Resources resources) {
        // parseBoolean is true only for "true" in any case; any other text, including empty, gives
        // false.
        return Boolean.parseBoolean(resources.getString(R.string.is_testflight));
    }

    /**
     * Reads only the first line of /proc/meminfo, which on Linux is MemTotal in kB, and keeps the
     * last run of digits found in it.
     */
    private static double readDeviceMemoryKB() {
        RandomAccessFile reader = null;
        Pattern numberPattern = Pattern.compile("(\\d+)");

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r"); //NON-NLS
            String line = reader.readLine();
            Matcher numberMatcher = numberPattern.matcher(line);
            String value = "";

            // E.g. "MemTotal: 3951234 kB" leaves value "3951234"; a line without digits leaves "",
            // and parseDouble then throws NumberFormatException, which is not caught here.
            while (numberMatcher.find()) {
                value = numberMatcher.group(1);
            }

            reader.close();
            return Double.parseDouble(value);
        } catch (IOException ex) {
            log.error("failed read device memory DB due to error: {}", ex); //NON-NLS
            // Only I/O errors map to -1; the memoizing supplier keeps this value.
            return -1D;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Thresholds are strictly greater than one unit, so exactly 1024 KB stays "1024 KB" while 1536
     * KB becomes "1.5 MB"; "#.##" shows at most two decimals with a dot separator.
     */
    public static String kilobytesToHumanReadableString(double value) {
        DecimalFormat twoDecimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)); //NON-NLS

        double megabytes = value / 1024D;
        double gigabytes = value / 1048576D;
        double terabytes = value / 1073741824D;

        return terabytes > 1.0 ? twoDecimalFormat.format(terabytes).concat(" TB")
                : gigabytes > 1.0 ? twoDecimalFormat.format(gigabytes).concat(" GB")
                : megabytes > 1.0 ? twoDecimalFormat.format(megabytes).concat(" MB")
                : twoDecimalFormat.format(value).concat(" KB"); //NON_NLS
    }


    public String getApplicationName() {
        return applicationName;
    }

    public String getBranch() {
        return branch;
    }

    public String getCommitSha() {
        return commitSha;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isDebugable() {
        return debugable;
    }

    public boolean isTestflight() {
        return testflight;
    }

    public boolean isUnitTestingEnvironment() {
        return unitTestingEnvironment;
    }

}
