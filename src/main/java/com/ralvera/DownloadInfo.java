package com.ralvera;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

/**
 * The state of a movie download in the system's download manager.
 */
public final class DownloadInfo {
    public final int status;
    public final int reason;
    public final long downloadedBytes;
    public final long totalBytes;

    public DownloadInfo(int status, int reason, long downloadedBytes, long totalBytes) {
        this.status = status;
        this.reason = reason;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    static DownloadInfo fromCursor(Cursor cursor) {
        return new DownloadInfo(
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
    }

    /**
     * Downloads that are still to finish: pending, running or paused.
     */
    public static final Predicate<DownloadInfo> IS_ACTIVE = new Predicate<DownloadInfo>() {
        @Override
        public boolean apply(DownloadInfo info) {
            return info.status == DownloadManager.STATUS_PENDING || info.status == DownloadManager.STATUS_RUNNING
                    || info.status == DownloadManager.STATUS_PAUSED;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadInfo)) {
            return false;
        }
        final DownloadInfo other = (DownloadInfo) o;
        return status == other.status && reason == other.reason && downloadedBytes == other.downloadedBytes && totalBytes == other.totalBytes;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(status, reason, downloadedBytes, totalBytes);
    }
}
