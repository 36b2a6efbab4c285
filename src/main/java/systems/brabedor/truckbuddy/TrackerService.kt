/*
 * Runs a foreground service that subscribes to GPS updates and passes each delivered fix to
 * FixLog.append, which writes it to disk. onStartCommand checks fine-location permission, posts an
 * ongoing notification through startForeground, and then requests updates only while the
 * companion's running flag is false, so repeated start commands never add a second subscription.
 * onDestroy removes the subscription and clears the flag. Other components drive it through the
 * companion's start and stop.
 */
package systems.brabedor.truckbuddy

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Trip tracker. A location-type foreground service that owns the GPS
 * subscription and appends every fix to the persistent FixLog.
 * START_STICKY lets the system restart it after the process is killed.
 */
class TrackerService : Service(), LocationListener {

    private lateinit var lm: LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission") // checked below
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            // Not sticky, so the system does not restart a service that would only stop itself
            // again.
            return START_NOT_STICKY
        }
        ensureChannel()
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_truck)
            .setContentTitle(getString(R.string.tracking_title))
            .setContentText(getString(R.string.tracking_text))
            .setOngoing(true)
            .setContentIntent(open)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // The location type constant exists only from API 29, so older devices pass 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        // This runs on every start command, before any location request, so the notification is
        // always posted.
        ServiceCompat.startForeground(this, NOTIF_ID, n, fgsType)

        // The flag lives in the companion and resets when the process dies, so a sticky restart
        // subscribes again.
        if (!running) {
            lm = getSystemService(LOCATION_SERVICE) as LocationManager
            try {
                // Asks for at most one fix per 20,000 ms with no distance threshold, delivered on
                // the main thread.
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 20_000L, 0f, this, Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                stopSelf()
                return START_NOT_STICKY
            } catch (e: IllegalArgumentException) {
                stopSelf() // no GPS provider on device
                return START_NOT_STICKY
            }
            running = true
        }
        return START_STICKY
    }

    /**
     * The append does synchronized file I/O on the main thread.
     */
    override fun onLocationChanged(location: Location) = FixLog.append(this, location)

    @Deprecated("needed below API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        // Guarded because lm is lateinit and running is set only after a successful request.
        if (running) runCatching { lm.removeUpdates(this) }
        running = false
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        const val CHANNEL = "tracking"
        const val NOTIF_ID = 42
        @Volatile var running = false

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TrackerService::class.java))
        }

        /**
         * Returns true only if a running service was stopped.
         */
        fun stop(ctx: Context): Boolean =
            ctx.stopService(Intent(ctx, TrackerService::class.java))
    }
}
