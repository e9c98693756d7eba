/*
 * Provides Android system services, mostly as Suppliers that capture the given Context and look
 * the service up in compute or apply. Each such supplier keeps its Context reachable as long as
 * the supplier lives, so passing an Activity ties that Activity to the holder. getTelephonyManager
 * is the only method that returns a service directly, and it can return null.
 */
package com.ralvera;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import android.support.v4.app.NotificationManagerCompat;

public final class SystemServices {

    public static TelephonyManager getTelephonyManager(Context context) {
        // Returns null unless the device reports telephony and the app holds READ_PHONE_STATE, so
        // every caller must check for null. A device without telephony gets null even with the
        // permission granted.
        boolean hasPhoneFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean allowedToReadPhoneState = PackageManager.PERMISSION_GRANTED ==
                context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());

        return hasPhoneFeature && allowedToReadPhoneState
                ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)
                : null;
    }

    /**
     * This method only builds the supplier; the AccountManager lookup itself sits in compute.
     */
    public static Supplier<AccountManager> getAccountManagerSupplier(final Context context) {
        return new ValueSupplier<AccountManager>() {
            @Override
            public AccountManager compute() {
                return AccountManager.get(context);
            }
        };
    }

    public static Supplier<NotificationManagerCompat> getNotificationManagerSupplier(final Context context) {
        return new ValueSupplier<NotificationManagerCompat>() {
            @Override
            public NotificationManagerCompat compute() {
                return NotificationManagerCompat.from(context);
            }
        };
    }

    public static Supplier<AlarmManager> getAlarmManagerSupplier(final Context context) {
        return new ValueSupplier<AlarmManager>() {
            @Override
            public AlarmManager compute() {
                return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
        };
    }

    /**
     * Unlike its siblings, this uses FunctionCombinators.deferredApply with the shared function.
     */
    public static Supplier<PowerManager> getPowerManagerSupplier(Context context) {
        return FunctionCombinators.deferredApply(powerManagerFunction, context);
    }

    /**
     * Stateless and shared, so one instance serves every getPowerManagerSupplier call; the cast
     * matches the type the platform registers for POWER_SERVICE.
     */
    public static final Function<Context, PowerManager> powerManagerFunction =
            new Function<Context, PowerManager>() {

                @Override
                public PowerManager apply(@Nonnull Context context) {
                    return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                }
            };

    public static Supplier<SensorManager> getSensorManagerSupplier(final Context context) {
        return new ValueSupplier<SensorManager>() {
            @Override
            public SensorManager compute() {
                return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
        };
    }

    public static Supplier<DownloadManager> getDownloadManagerSupplier(final Context context) {
        return new ValueSupplier<DownloadManager>() {
            @Override
            public DownloadManager compute() {
                return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            }
        };
    }
}
