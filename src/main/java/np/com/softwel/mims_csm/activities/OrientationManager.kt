package np.com.softwel.mims_csm.activities

import android.content.Context
import android.view.OrientationEventListener

/**
 * Turns the sensor's angle into one of four screen orientations and tells the listener only when
 * that orientation changes.
 */
class OrientationManager(context: Context, rate: Int, private val listener: OrientationListener) : OrientationEventListener(context, rate) {

    enum class ScreenOrientation {
        LANDSCAPE, REVERSED_LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    interface OrientationListener {
        fun onOrientationChange(screenOrientation: ScreenOrientation?)
    }

    private var screenOrientation: ScreenOrientation? = null

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        // The angle is the device's clockwise turn from its natural (portrait) position, so a
        // turn of about 90 degrees puts the screen in reversed landscape.
        val newOrientation = when {
            orientation >= 45 && orientation < 135 -> ScreenOrientation.REVERSED_LANDSCAPE
            orientation >= 135 && orientation < 225 -> ScreenOrientation.REVERSED_PORTRAIT
            orientation >= 225 && orientation < 315 -> ScreenOrientation.LANDSCAPE
            else -> ScreenOrientation.PORTRAIT
        }
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation
            listener.onOrientationChange(screenOrientation)
        }
    }
}
