/*
 * Starts the tracking service once fine location permission is held, and otherwise asks for it.
 * Both creation and the permission callback go through the same check, so tracking starts on
 * whichever comes first with the permission actually in place.
 */
package systems.brabedor.truckbuddy

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat

/** Launcher, also opened by the tracking notification: starts tracking once fine location is granted. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service stops itself without the permission, so it is started only once granted.
        // Android 12 and later ignore a request for fine location alone.
        if (granted()) TrackerService.start(this)
        else requestPermissions(arrayOf(FINE, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
    }

    /**
     * The request code and grantResults are ignored. The permission is read again instead, so a
     * denial or a coarse-only grant starts nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (granted()) TrackerService.start(this)
    }

    /**
     * Only fine location counts here, so coarse alone returns false.
     */
    private fun granted() =
        ContextCompat.checkSelfPermission(this, FINE) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    }
}
