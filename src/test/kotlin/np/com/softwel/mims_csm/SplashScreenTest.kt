/*
 * Checks SplashScreenActivity's permission gate. It requests its permissions with code 124 and
 * opens HomeActivity after a delay only when the prompt is answered with every permission granted.
 * A denied permission finishes the activity without Home, and an empty answer opens nothing.
 */
package np.com.softwel.mims_csm

import android.Manifest
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun grantedPermissionsOpenHomeAfterTheDelay() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The third test answers with this same code.
        assertEquals(124, shadowOf(activity).lastRequestedPermission.requestCode)
        Host.answerPermissionPrompt(activity)
        // Nothing is started at 1900 ms but Home is started by 2100 ms, which places the delay
        // between the two.
        Host.idle(1900)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        Host.idle(200)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oneDeniedPermissionFinishesWithoutHome() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        Host.answerPermissionPrompt(activity, Manifest.permission.CAMERA)
        Host.idle(3000)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anInterruptedPromptOpensNoHome() {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Takes the prompt's own intent off the queue, so the later check sees only what follows.
        shadowOf(activity).nextStartedActivity // the prompt itself
        // Empty arrays are the answer a cancelled permission request gets.
        activity.onRequestPermissionsResult(124, arrayOf(), IntArray(0))
        Host.idle(3000)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
