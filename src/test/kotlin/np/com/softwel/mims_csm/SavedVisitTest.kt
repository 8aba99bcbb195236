/*
 * Covers visits saved under the external MIMS folder and listed in the home screen's report
 * dialogs. saveVisit runs a whole visit through Flows.startVisit and returns home. reports opens a
 * card's dialog, names reads the row labels, and choose selects a row and presses the dialog's
 * positive button. The tests read PreferenceDelegate.db_name right after each save because it
 * holds the name of the visit saved last, and the next save replaces it.
 */
package np.com.softwel.mims_csm

import android.app.AlertDialog
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import java.io.File
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.InitialDetailsActivity
import np.com.softwel.mims_csm.activities.ObservationListActivity
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog as ReportDialog
import np.com.softwel.mims_csm.Flows.startVisit
import np.com.softwel.mims_csm.Flows.next

@RunWith(RobolectricTestRunner::class)
class SavedVisitTest {
    /**
     * The same PreferenceDelegate object the activities write to, so values set by a save can be
     * read here directly.
     */
    private val pref = PreferenceDelegate
    /**
     * Project spinner labels in the form "name--project id".
     */
    private val road = "वडा ५ सडक कालोपत्रे--30101-001"
    private val water = "खानेपानी पाइपलाइन विस्तार--30101-003"

    @Before
    fun setUp() = Host.setUp()

    /** Saves a visit, with [observations] added in its list, and goes home through action_search. */
    private fun saveVisit(home: HomeActivity, fiscalYear: String, ward: String, project: String, observations: Int = 0): HomeActivity {
        val details = startVisit(home, fiscalYear, ward, project)
        // Save comes before the observations because addObservation reads the uuid, project_id and
        // project_type preferences, which are set at that point.
        details.findViewById<Button>(R.id.btn_save).performClick()
        // With the default of 0 the range 1..0 is empty, so no observation is added.
        for (n in 1..observations) addObservation(details, n, "Base")
        val list = next(details, ObservationListActivity::class.java)
        shadowOf(list).clickMenuItem(R.id.action_search)
        return next(list, HomeActivity::class.java)
    }

    /** Taps the card and returns the report dialog. */
    private fun reports(home: HomeActivity, card: Int): ReportDialog {
        home.findViewById<CardView>(card).performClick()
        Host.idle()
        // The cast fails if the card opens any dialog other than the appcompat AlertDialog.
        return ShadowDialog.getLatestDialog() as ReportDialog
    }

    private fun names(list: ListView) =
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.backup_report_name).text.toString() }

    /** Picks the named row of the Not Uploaded list and presses the dialog's EDIT or SYNC. */
    private fun choose(dialog: ReportDialog, name: String) {
        val list = dialog.findViewById<ListView>(R.id.tab_report_listview)!!
        val position = names(list).indexOf(name)
        // The click uses a freshly inflated row at the name's position, which marks that row as
        // chosen before the positive button is pressed.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        dialog.getButton(ReportDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    @Test
    fun editRestoresItsOwnVisit() {
        var home = saveVisit(Flows.syncedHome(), "2080/81", "5", road, observations = 1)
        val roadVisit = pref.db_name
        // The road visit's name and visit_date are captured before the second save replaces
        // db_name.
        val roadDate = exported(home, roadVisit, "SELECT visit_date FROM initial_details")
        home = saveVisit(home, "2081/82", "3", water)

        val dialog = reports(home, R.id.cv_edit_monitoring)
        // The visit saved last is listed first.
        assertEquals(listOf(pref.db_name, roadVisit), names(dialog.findViewById(R.id.tab_report_listview)!!))
        // Pressing the positive button with no row chosen only shows the message and opens
        // nothing.
        dialog.getButton(ReportDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("No report selected. Please select a report.", Flows.alertMessage())
        choose(dialog, roadVisit)

        val details = next(home, InitialDetailsActivity::class.java)
        // Each spinner is restored to the saved visit's value and locked.
        for ((id, value) in listOf(R.id.sp_fiscal_year to "2080/81", R.id.sp_ward to "5", R.id.sp_project_id to road)) {
            val spinner = details.findViewById<Spinner>(id)
            assertEquals(value, spinner.selectedItem)
            assertFalse(spinner.isEnabled)
        }
        assertEquals("सडक", details.findViewById<TextView>(R.id.tv_project_type).text.toString())
        // exported returns one string per row, so the shown date is wrapped in a list to compare.
        assertEquals(roadDate, listOf(details.findViewById<TextView>(R.id.tv_visit_date).text.toString()))
        details.findViewById<Button>(R.id.btn_save).performClick()
        // After edit and Save, db_name points back to the road visit, which is why the list shows
        // its one observation.
        assertEquals(roadVisit, pref.db_name)
        val list = next(details, ObservationListActivity::class.java)
        assertEquals(1, list.findViewById<ListView>(R.id.lv_observation).adapter.count)
    }

    @Test
    fun uploadRenamesItAndLongPressDeletesAnother() {
        var home = saveVisit(Flows.syncedHome(), "2080/81", "5", road)
        val roadVisit = pref.db_name
        home = saveVisit(home, "2081/82", "3", water)
        val waterVisit = pref.db_name
        // The bytes are read before the upload so they can be compared with the stored copy and
        // with the renamed local copy.
        val bytes = File(home.getExternalFilesDir("MIMS/$waterVisit"), "$waterVisit.db").readBytes()

        choose(reports(home, R.id.cv_upload), waterVisit)
        ShadowToast.reset()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        Flows.waitForService(home)
        assertEquals("Uploaded Successfully", ShadowToast.getTextOfLatestToast())
        // The stored copy, the local copy under the U_ prefix and the original are all identical,
        // and the unprefixed folder is gone.
        assertArrayEquals(bytes, File("target/stub-store/$waterVisit.db").readBytes())
        assertArrayEquals(bytes, File(home.getExternalFilesDir("MIMS/U_$waterVisit"), "U_$waterVisit.db").readBytes())
        assertFalse(File(home.getExternalFilesDir("MIMS"), waterVisit).exists())

        val dialog = reports(home, R.id.cv_edit_monitoring)
        // The uploaded visit moves to the u_tab list and leaves only the road visit in the
        // not-uploaded list.
        assertEquals(listOf("U_$waterVisit"), names(dialog.findViewById(R.id.u_tab_report_listview)!!))
        val list = dialog.findViewById<ListView>(R.id.tab_report_listview)!!
        assertEquals(listOf(roadVisit), names(list))
        // The long press is fired through the listener directly, and the following positive button
        // confirms the delete.
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(0, null, list), 0, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("Deleted $roadVisit report successfully.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(home.getExternalFilesDir("MIMS"), roadVisit).exists())
    }

    @Test
    fun aVisitOfAnotherUsersProjectIsRefused() {
        val home = saveVisit(Flows.syncedHome("pokhara@example.com", "pokhara123"), "2081/82", "17", "ग्राभेल सडक स्तरोन्नति--40101-001")
        // Logging in as another user and syncing replaces the project list with that user's
        // projects.
        Flows.login(home, "ktm@example.com", "ktm123")
        Flows.sync(home)
        choose(reports(home, R.id.cv_edit_monitoring), pref.db_name)
        assertEquals("The project id (40101-001) does not belong to the logged in user.", Flows.alertMessage())
        // The refusal leaves the home screen where it is.
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
