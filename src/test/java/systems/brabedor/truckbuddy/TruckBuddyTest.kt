/*
 * Checks the tracker's behaviour under Robolectric: the permission gate in MainActivity, the
 * service's foreground notification and GPS subscription, and its self-stop when it cannot track.
 * It also covers FixLog's append, after, ack and count over its fixes.jsonl file. Each test starts
 * from a reset of the static state a real process would lose on restart.
 */
package systems.brabedor.truckbuddy

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.app.NotificationManager
import android.app.Service.START_NOT_STICKY
import android.location.*
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class TruckBuddyTest {
    /**
     * Getters rather than stored values, so every access goes to the current test's Application
     * and its shadows.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Also called mid-test to mimic a process restart.
     */
    @Before
    fun freshProcess() {
        TrackerService.running = false
        // Sets FixLog's private static counter to -1 through reflection. The ack test then checks
        // that the next append still continues above what was acknowledged.
        FixLog::class.java.getDeclaredField("nextSeq").apply { isAccessible = true }.setLong(null, -1)
    }

    private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    /**
     * Null when nothing was started since the last call, because each call takes the next queued
     * intent.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    /**
     * Only onCreate runs; tests decide whether and how to deliver start commands.
     */
    private fun service() = Robolectric.buildService(TrackerService::class.java).create()
    /**
     * A fix with only latitude set, leaving accuracy and speed absent.
     */
    private fun fix() = Location(GPS_PROVIDER).apply { latitude = 50.1 }
    private fun seqs(after: Long) = JSONArray(FixLog.after(app, after)).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getLong("seq") }
    }

    @Test
    fun launchWithPermissionStartsTracking() {
        grant()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(TrackerService::class.java.name, started())
    }

    @Test
    fun launchAsksForPermissionAndStartsOnlyOnceGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Both results are denied (-1), so nothing may start. After the real grant, results of 0
        // start the service.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(-1, -1))
        assertNull(started())
        grant()
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals(TrackerService::class.java.name, started())
    }

    @Test
    fun startGoesForegroundAndSubscribesToGpsOnce() {
        grant()
        // Two start commands must still leave exactly one GPS request, at the 20 s interval
        // checked at the end.
        val s = service().startCommand(0, 1).startCommand(0, 2).get()
        val n = shadowOf(s).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId)
        assertEquals("tracking" to app.getString(R.string.channel_name), n.channelId to channel.name)
        assertEquals(app.getString(R.string.tracking_title), n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.tracking_text), n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_truck, n.smallIcon.resId)
        assertEquals(Notification.CATEGORY_SERVICE, n.category)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        assertEquals(listOf(20_000L), gps.getLocationRequests(GPS_PROVIDER).map { it.intervalMillis })
    }

    /**
     * onStartCommand is called directly with a null intent. The service must return
     * START_NOT_STICKY and stop itself.
     */
    private fun assertStopsItself() = service().get().let {
        assertEquals(START_NOT_STICKY, it.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(it).isStoppedBySelf)
    }

    @Test
    fun startStopsItselfWithoutPermission() = assertStopsItself()

    /** A device without GPS: the framework refuses a request for an unknown provider. */
    @Implements(LocationManager::class)
    class NoGps : ShadowLocationManager() {
        @Implementation
        override fun requestLocationUpdates(p: String, t: Long, d: Float, l: LocationListener, lp: Looper?) =
            throw IllegalArgumentException(p)
    }

    @Test
    @Config(shadows = [NoGps::class])
    fun startStopsItselfWithoutGps() {
        grant()
        assertStopsItself()
    }

    @Test
    fun gpsFixIsLogged() {
        grant()
        service().startCommand(0, 1)
        gps.simulateLocation(fix())
        // The simulated fix reaches the listener only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(50.1, JSONArray(FixLog.after(app, 0)).getJSONObject(0).getDouble("lat"), 0.0)
    }

    @Test
    fun stopTellsTheRunningServiceAndDestroyRemovesGps() {
        // stop reports false when no service was started and true after start.
        assertFalse(TrackerService.stop(app))
        TrackerService.start(app)
        assertTrue(TrackerService.stop(app))
        grant()
        // Destroying the service must withdraw its GPS request.
        service().startCommand(0, 1).destroy()
        assertTrue(gps.getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    @Test
    fun fixFieldsFallBackWhenMissing() {
        FixLog.append(app, fix().apply { isMock = true })
        FixLog.append(app, fix().apply { accuracy = 4f; speed = 3f })
        val a = JSONArray(FixLog.after(app, 0))
        // The fix without accuracy or speed is logged as 999 and null, and the mock flag is
        // carried through. The second fix keeps the values it was given.
        assertEquals("999|null|true", a.getJSONObject(0).run { "${get("acc")}|${get("spd")}|${get("mock")}" })
        assertEquals("4|3|false", a.getJSONObject(1).run { "${get("acc")}|${get("spd")}|${get("mock")}" })
    }

    @Test
    fun afterSkipsOlderAndUnparseableLinesThatCountStillCounts() {
        repeat(3) { FixLog.append(app, fix()) }
        // A torn trailing line as left by an interrupted write.
        File(app.filesDir, "fixes.jsonl").appendText("{torn\n")
        // seqs(1) skips seq 1 and the torn line. count reads 4, counting lines rather than
        // parseable entries.
        assertEquals(listOf(2L, 3L), seqs(1))
        assertEquals(4, FixLog.count(app))
    }

    @Test
    fun ackPrunesAndNewSeqsStayAboveTheWatermark() {
        repeat(3) { FixLog.append(app, fix()) }
        FixLog.ack(app, 2)
        // Acking 2 drops seqs 1 and 2, leaving only 3.
        assertEquals(listOf(3L) to 1, seqs(0) to FixLog.count(app))
        FixLog.ack(app, 3)
        assertEquals(0, FixLog.count(app))
        freshProcess()
        FixLog.append(app, fix())
        // Although the log is empty and the counter was reset, the next seq is 4, not 1.
        assertEquals(listOf(4L), seqs(0))
    }

    @Test
    fun ackKeepsTheNewestFortyThousand() {
        // This writes 40,005 entries. ack(0) removes nothing by seq, yet trims the file to the
        // newest 40,000, so seq 6 comes first.
        File(app.filesDir, "fixes.jsonl").writeText((1..40_005).joinToString("") { "{\"seq\":$it}\n" })
        FixLog.ack(app, 0)
        assertEquals(40_000 to 6L, FixLog.count(app) to seqs(0).first())
    }
}
