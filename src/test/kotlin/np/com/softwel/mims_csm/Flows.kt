package np.com.softwel.mims_csm

import android.app.AlertDialog
import android.widget.EditText
import androidx.cardview.widget.CardView
import np.com.softwel.mims_csm.activities.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** What a user does on the home screen, through the app's own menu, dialogs and cards. */
object Flows {
    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Logs in through menu action_login and waits for the service's answer. */
    fun login(home: HomeActivity, email: String, password: String) {
        ShadowToast.reset()
        shadowOf(home).clickMenuItem(R.id.action_login)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.username).setText(email)
        dialog.findViewById<EditText>(R.id.password).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle() // the dialog hands the click to its listener through the main looper
        waitForService(home)
    }

    /** Waits until the progress dialog that the app's network tasks show is dismissed. */
    fun waitForService(home: HomeActivity) = Host.waitUntil { home.pDialog?.isShowing == false }

    /** Taps cv_sync and waits for "Sync Complete" or the service's message. */
    fun sync(home: HomeActivity) {
        ShadowToast.reset()
        home.findViewById<CardView>(R.id.cv_sync).performClick()
        waitForService(home)
    }

    /** A logged-in, synced home screen. */
    fun syncedHome(email: String = "ktm@example.com", password: String = "ktm123"): HomeActivity {
        val home = home()
        login(home, email, password)
        sync(home)
        check(ShadowToast.getTextOfLatestToast() == "Sync Complete") { ShadowToast.getTextOfLatestToast() }
        return home
    }

    /** The message of the newest dialog. */
    fun alertMessage(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
}
