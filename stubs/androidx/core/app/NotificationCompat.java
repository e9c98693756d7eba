package androidx.core.app;

/**
 * Stand-in for the androidx core library's NotificationCompat (served only by Google's Maven, not
 * Maven Central), which Play services 17's GoogleApiAvailability refers to: its Builder and its
 * styles, with their class hierarchy only (the error dialog the app shows calls none of them).
 */
public class NotificationCompat {
    public static class Builder {
    }

    public abstract static class Style {
    }

    public static class BigTextStyle extends Style {
    }
}
