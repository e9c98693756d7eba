/*
 * Decides whether an attachment is auto-downloaded by looking up the user's setting for its media
 * kind under the current connection. Wi-Fi is checked before mobile, so when both report connected
 * the Wi-Fi setting decides, and with neither connected the result is false.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import android.content.Context;

import com.ralvera.android.R;
import com.ralvera.android.app.system.NetworkingMonitor;
import com.ralvera.android.utils.ContentType;

public final class MediaTypeFilter implements Predicate<Attachment> {

    private final Context context;
    private final AppSettings settings;

    public MediaTypeFilter(Context context, AppSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public boolean apply(Attachment attachment) {
        // Voice notes are looked up under the voice label instead of the detected type's label,
        // since the settings are keyed by localized label strings.
        boolean voiceNote = attachment.isVoiceNote();
        ContentType type = ContentType.detect(attachment);
        if (NetworkingMonitor.isWifiConnected(context)) {
            return voiceNote
                    ? settings.isAutoDownloadWifi(context.getString(R.string.media_type_voice))
                    : settings.isAutoDownloadWifi(context.getString(type.getLabelResId()));
        } else if (NetworkingMonitor.isMobileConnected(context)){
            return voiceNote
                    ? settings.isAutoDownloadMobile(context.getString(R.string.media_type_voice))
                    : settings.isAutoDownloadMobile(context.getString(type.getLabelResId()));
        } else {
            return false;
        }
    }

}
