// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the members
// that this app calls, each handing on to the Android framework.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
