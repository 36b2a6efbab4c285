// Stand-in for androidx.core's NotificationCompat, which no registry here serves: only the
// members that this app calls, each handing on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    private NotificationCompat() {}

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Notification build() { return b.build(); }
    }
}
