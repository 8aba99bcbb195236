package np.com.softwel.mims_csm

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import androidx.cardview.widget.CardView
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.InitialDetailsActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** What a user does, through the app's own menu, dialogs, cards and lists. */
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

    /** The texts of the spinner's items, in order. */
    fun entries(spinner: Spinner) = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }

    /** Selects the item of that text in the activity's spinner, as a user's tap would. */
    fun pick(spinner: Spinner, text: String) {
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == text })
        Host.idle()
    }

    fun pick(activity: Activity, spinnerId: Int, text: String) = pick(activity.findViewById<Spinner>(spinnerId), text)

    /** Follows the activity the app started from [from]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { Host.idle() }
    }

    /** cv_new_monitoring on a synced Home, then fiscal year, ward and project ("name--id") picked. */
    fun startVisit(home: HomeActivity, fiscalYear: String, ward: String, project: String): InitialDetailsActivity {
        home.findViewById<CardView>(R.id.cv_new_monitoring).performClick()
        val details = next(home, InitialDetailsActivity::class.java)
        pick(details, R.id.sp_fiscal_year, fiscalYear)
        pick(details, R.id.sp_ward, ward)
        pick(details, R.id.sp_project_id, project)
        return details
    }
}
