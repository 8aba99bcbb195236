/*
 * Passes GPS-provider fixes from the platform LocationManager to a listener: the constructor calls
 * resumeGPS at once, each fix goes straight to igpsActivity.locationChanged on the main looper,
 * and stopGPS removes that same listener object. isRunning reflects whichever of resumeGPS or
 * stopGPS ran last.
 */
package np.com.softwel.asmfieldmonitoring

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Starts GPS-provider updates as soon as it is made and hands each fix to igpsActivity on the main
 * thread. The location permission must already be granted.
 */
class GPS(private val igpsActivity: IGPSActivity, activity: Activity) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var isRunning = false
        private set

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            igpsActivity.locationChanged(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    init {
        resumeGPS()
    }

    @SuppressLint("MissingPermission")
    fun resumeGPS() {
        // Zero interval and zero distance ask for every fix the provider produces, and registering
        // this one listener instance is what lets stopGPS remove it later.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
        isRunning = true
    }

    fun stopGPS() {
        locationManager.removeUpdates(locationListener)
        isRunning = false
    }
}
