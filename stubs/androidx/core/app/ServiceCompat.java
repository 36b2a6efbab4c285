// Stand-in for androidx.core's ServiceCompat, which no registry here serves: only the member
// that this app calls, handing on to the Android framework.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    private ServiceCompat() {}

    public static void startForeground(Service service, int id, Notification notification, int type) {
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notification, type);
        else service.startForeground(id, notification);
    }
}
