/*
 * Runs the app's start end to end under Robolectric and prints what a user would see. It launches
 * MainActivity, grants exactly what it asked for, and builds the service from the intent the
 * activity sent. It then prints the foreground notification's channel, title, text and tap target.
 * Last, it feeds GPS fixes taken from the "fixes" system property and prints what FixLog stored.
 * The order is fixed because the service intent exists only after the permission callback.
 */
package systems.brabedor.truckbuddy

import android.app.Notification
import android.app.NotificationManager
import android.location.*
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The app's start, with Robolectric as the host (no assertions): the README's start command. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The user grants what the app asks for; the system hands the result back.
        val asked = shadowOf(activity).lastRequestedPermission
        // Grant before the callback, because MainActivity re-checks the real permission state
        // rather than the results array.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size)) // all PERMISSION_GRANTED
        // nextStartedService is the intent MainActivity passed to start the service, so the
        // service is built from it. startCommand(0, 1) delivers it with no flags and start id 1.
        val service = Robolectric.buildService(TrackerService::class.java,
            shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

        val n = shadowOf(service).lastForegroundNotification
        val nm = app.getSystemService(NotificationManager::class.java)
        println("channel: ${nm.getNotificationChannel(n.channelId).name}")
        println("title: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        println("text: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        println("tap opens: ${shadowOf(n.contentIntent).savedIntent.component?.className}")

        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        val t0 = System.currentTimeMillis()
        // Each fix is "lat,lon[,accuracy[,speed]]", with fixes separated by ';'. For example,
        // "50.1,8.6,5;50.2,8.7" gives two fixes, and the second has no accuracy or speed. Blank
        // entries are dropped, so an unset property feeds nothing, while a non-number throws
        // NumberFormatException.
        System.getProperty("fixes", "").split(';').filter { it.isNotBlank() }.forEachIndexed { i, fix ->
            val v = fix.split(',').map { it.trim().toDouble() }
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = v[0]
                longitude = v[1]
                v.getOrNull(2)?.let { accuracy = it.toFloat() }
                v.getOrNull(3)?.let { speed = it.toFloat() }
                time = t0 + i * 20_000L // the service asks for one fix per 20 s
                // The boot clock advances in the same 20 s steps as time, with the first fix at 20
                // s rather than 0.
                elapsedRealtimeNanos = (i + 1) * 20_000_000_000L
            })
            // Runs the pending main-looper work so the service's listener handles this fix before
            // the next one arrives.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A watermark of 0 returns every entry whose seq is above 0.
        println("logged: ${FixLog.after(app, 0)}")
        println("count: ${FixLog.count(app)}")
    }
}
