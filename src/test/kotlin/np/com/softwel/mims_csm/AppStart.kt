package np.com.softwel.mims_csm

import android.app.Activity
import np.com.softwel.mims_csm.activities.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host (README's start command, not part of the test run): the stand-in
 * up, the user grants what the first prompt asks, SplashScreenActivity's timer runs and each
 * screen reached is written to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.setUp(grant = false)
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        Host.answerPermissionPrompt(activity)
        Host.idle(1500)
        println("screen: " + Host.screenshot(activity, "1-splash"))
        Host.idle(600)
        var step = 2
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
            Host.idle(1000)
            println("screen: " + Host.screenshot(activity, "$step-" + type.simpleName))
            step++
        }
    }
}
