/*
 * Wraps a NotificationCompat builder preset with the app title, icon, auto-cancel and a tap
 * intent, along with a set of default behaviours that callers trim before build(). Callers adjust
 * the builder directly or through disableSound and setVibroEnabled, which change both the builder
 * and the defaults set. build() turns the remaining defaults into Android flags, drops sound when
 * the ringer is in vibrate mode, and produces the Notification. The message list and id fields are
 * held alongside and shown in toString.
 */
package com.ralvera.android.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import com.ralvera.AccountId;
import com.ralvera.AndroidHelpers;
import com.ralvera.FlakeId;
import android.support.v4.app.NotificationCompat;
import com.ralvera.RoomMessageId;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class WiperNotificationInfo {
    private final Context context;
    final NotificationCompat.Builder builder;

    /**
     * Starts with all three settings; build() derives the builder's defaults from it, overriding
     * the DEFAULT_ALL set in the constructor.
     */
    final EnumSet<DefaultSetting> defaults;

    final List<String> messages;
    private String name;
    FlakeId roomID;
    AccountId opponentID;
    FlakeId chatMessageID;
    RoomMessageId roomMessageID;

    @Override
    public final String toString() {
        return "WiperNotificationInfo(context=" + this.context + ", builder=" + this.builder + ", defaults=" + this.defaults + ", name=" + this.name + ", roomID=" + this.roomID + ", opponentID=" + this.opponentID + ", chatMessageID=" + this.chatMessageID + ", roomMessageID=" + this.roomMessageID + ", messages=" + this.messages + ")";
    }

    enum DefaultSetting {
        /**
         * These values match Notification.DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS.
         */
        Sound(1), Vibro(2), Lights(4);

        public final int androidFlag;

        DefaultSetting(int androidFlag) {
            this.androidFlag = androidFlag;
        }

        public static int toAndroidFlags(EnumSet<DefaultSetting> set) {
            int result = 0;
            for(DefaultSetting e: set) {
                // Each constant is a distinct bit and the set holds no duplicates, so summing
                // equals OR-ing: {Sound, Lights} gives 5.
                result += e.androidFlag;
            }
            return result;
        }
    }

    public WiperNotificationInfo(Context context, Intent messageIntent) {
        this.context  = context;
        this.messages = new ArrayList<String>();
        this.defaults = EnumSet.allOf(DefaultSetting.class);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Lollipop and later get a tint colour; older versions get the large icon instead.
        if(AndroidHelpers.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.wiper_aqua));
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify));
        }

        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        this.builder = builder;

        this.setContentIntent(messageIntent);
    }

    public final Notification build() {
        int flags = DefaultSetting.toAndroidFlags(this.defaults);

        AudioManager am    = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            // Vibrate ringer mode strips sound even when Sound is still in the set, while
            // vibration follows the set unchanged.
            flags &= ~Notification.DEFAULT_SOUND;
            this.builder.setSound((Uri) null);
        }

        this.builder.setDefaults(flags);

        return this.builder.build();
    }

    public final void setContentIntent(Intent intent) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent, so an
        // older notification with an equal intent stops opening anything; FLAG_ONE_SHOT lets this
        // one fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        this.builder.setContentIntent(contentIntent);
    }

    public final void setVibroEnabled(boolean flag) {
        if(flag) {
            defaults.add(DefaultSetting.Vibro);
        } else {
            defaults.remove(DefaultSetting.Vibro);
            // The explicit vibrate pattern is cleared as well, because removing the default flag
            // alone would leave a pattern already set on the builder.
            this.builder.setVibrate(null);
        }
    }

    public final void disableSound() {
        // The explicit sound is cleared along with the default flag, so neither a set URI nor the
        // default sound plays.
        this.builder.setSound((Uri) null);
        defaults.remove(DefaultSetting.Sound);
    }
}
