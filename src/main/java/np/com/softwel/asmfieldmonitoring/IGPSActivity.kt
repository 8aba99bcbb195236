package np.com.softwel.asmfieldmonitoring

import android.location.Location

/**
 * Receives each fix of a running GPS, on the main thread.
 */
interface IGPSActivity {
    fun locationChanged(location: Location)
}
