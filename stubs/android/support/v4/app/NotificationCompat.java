/*
 * Stand-in for the support library's NotificationCompat (not served by Maven Central):
 * the Builder setters that GpsService calls, handed on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

@SuppressWarnings("deprecation")
public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final int GROUP_ALERT_ALL = Notification.GROUP_ALERT_ALL;

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setTicker(CharSequence ticker) { b.setTicker(ticker); return this; }
        public Builder setSubText(CharSequence text) { b.setSubText(text); return this; }
        public Builder setColorized(boolean colorize) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setColorized(colorize);
            return this;
        }
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { b.setOnlyAlertOnce(onlyAlertOnce); return this; }
        public Builder setSound(Uri sound) { b.setSound(sound); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }
        public Builder setVibrate(long[] pattern) { b.setVibrate(pattern); return this; }
        public Builder setLights(int argb, int onMs, int offMs) { b.setLights(argb, onMs, offMs); return this; }
        /**
         * Handed on at any SDK level, unlike the support library, which sets visibility and
         * category only from API 21, where the framework builder has them.
         */
        public Builder setVisibility(int visibility) { b.setVisibility(visibility); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder setGroupAlertBehavior(int behavior) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setGroupAlertBehavior(behavior);
            return this;
        }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

        public Notification build() {
            return b.build();
        }
    }
}
