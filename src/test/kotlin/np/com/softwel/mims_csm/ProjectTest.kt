/*
 * Drives ProjectActivity under Robolectric through creating, checking, fetching and updating a
 * project, with each result read back from the screen, from a dialog title, a toast or a snackbar.
 * Private helpers wrap the gestures: typing, spinner picks, accepting the date picker's default,
 * tapping Save and reading the result dialog's title, fetching the list through the edit dialog,
 * and loading one project into the form. The first test chains save, fetch, edit, update, reopen
 * and Create New in that order. Each later step reads the project state left by the step before,
 * so the steps cannot be reordered. The second test checks that Save stops at the first empty
 * required field and shows that field's message. Every test starts from Host.setUp().
 */
package np.com.softwel.mims_csm

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.ProjectActivity
import np.com.softwel.mims_csm.databases.InternalDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    @Before
    fun setUp() = Host.setUp()

    /** ProjectActivity started by its Intent, as Home's hidden cv_create_project would. */
    private fun open(home: HomeActivity): ProjectActivity =
            Robolectric.buildActivity(ProjectActivity::class.java, Intent(home, ProjectActivity::class.java)).setup().get()

    /**
     * Sets the whole text in one call rather than key by key, so any listener on the field sees a
     * single change.
     */
    private fun ProjectActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun ProjectActivity.pick(id: Int, value: String) = findViewById<Spinner>(id).pick(value)

    private fun Spinner.pick(value: String) {
        // Selects the first position whose item text equals value. first throws when nothing
        // matches, so a missing label fails the test at once instead of leaving the old selection.
        // The looper is then run so that selection callbacks, such as refilling the next spinner,
        // have happened before the next pick.
        setSelection((0 until count).first { getItemAtPosition(it).toString() == value })
        Host.idle(100)
    }

    /** Opens the BS date picker of the text view and accepts its default, today. */
    private fun ProjectActivity.pickDate(id: Int) {
        findViewById<TextView>(id).performClick()
        Host.idle(100)
        // The picker is taken to be the latest AlertDialog, and its positive button keeps the date
        // it opened with.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /**
     * Gives null while no dialog has been shown or the dialog has no title, so the wait in save
     * can poll it before the answer arrives.
     */
    private fun title() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /** Taps Save and waits for the service's answer; returns the dialog's title. */
    private fun save(project: ProjectActivity): String {
        project.findViewById<Button>(R.id.btn_project_save).performClick()
        // Any of the three outcome titles ends the wait, so a failed upload or an error reaches
        // the caller's assertion as its own title instead of only a success being awaited.
        Host.waitUntil { title() in listOf("Saved Successfully!!", "UploadFailed!", "Error") }
        return title()!!
    }

    /** Menu action_edit, iv_fetch_project (check_type_sync); returns the dialog's sp_project. */
    private fun fetchProjects(project: ProjectActivity): Spinner {
        shadowOf(project).clickMenuItem(R.id.action_edit)
        // Clears earlier toasts so that the count check below waits for the toast of this fetch
        // and not one left over from a previous step.
        ShadowToast.reset()
        project.alertDialog.findViewById<ImageButton>(R.id.iv_fetch_project).performClick()
        Host.waitUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("Sync Complete", ShadowToast.getTextOfLatestToast())
        return project.alertDialog.findViewById(R.id.sp_project)
    }

    /** Picks the project in the edit dialog and taps btn_edit (project_detail). */
    private fun edit(project: ProjectActivity, sp: Spinner, item: String) {
        sp.pick(item)
        project.alertDialog.findViewById<Button>(R.id.btn_edit).performClick()
        // The activity's alertDialog closes once project_detail has filled the form, and the
        // snackbar then confirms it.
        Host.waitUntil { !project.alertDialog.isShowing }
        assertEquals("Fetched", Host.snackbar(project, "Fetched"))
    }

    /**
     * Works for EditText fields too, since they are TextViews.
     */
    private fun text(project: ProjectActivity, id: Int) = project.findViewById<TextView>(id).text.toString()

    /** Fills a new project of group "1" in Lalitpur Metropolitan City, dated today. */
    private fun fill(project: ProjectActivity, name: String) {
        // Province, district and municipality are picked in that order because the test expects
        // each list to be filled by the pick before it. Out of order, the label would not be found
        // and pick would throw.
        project.pick(R.id.sp_province, "Bagmati Province")
        project.pick(R.id.sp_district, "Lalitpur")
        project.pick(R.id.sp_municipality, "Lalitpur Metropolitan City--30201")
        project.type(R.id.et_contract_code, "LMC-082-001")
        project.type(R.id.et_project_name, name)
        project.pick(R.id.sp_project_type, "सडक")
        project.type(R.id.et_ward, "4")
        project.type(R.id.et_chairperson_name, "श्याम थापा")
        project.pick(R.id.sp_women_participation_in_consumer_committee, "छ")
        // Both dates keep the picker's default, so both equal the day the test runs.
        project.pickDate(R.id.tv_scheme_agreement_date)
        project.pickDate(R.id.tv_scheme_completion_date)
        project.type(R.id.et_agreement_amount, "900000")
        project.pick(R.id.sp_cost_sharing_status, "छैन")
        project.type(R.id.et_municipality_amount, "900000")
    }

    @Test
    fun newProjectIsSavedThenFetchedAndUpdated() {
        val home = Flows.syncedHome("admin@example.com", "admin123")
        val project = open(home)
        // group "1": the municipality is picked, province -> district -> municipality
        assertEquals(View.VISIBLE, project.findViewById<View>(R.id.ll_municipality).visibility)
        // The millisecond suffix keeps the name unique across runs, which the single() match on
        // the fetched list relies on.
        val name = "सामुदायिक पुल ${System.currentTimeMillis()}"
        fill(project, name)
        val date = text(project, R.id.tv_scheme_agreement_date)
        // The date itself is the assertion message, so a failure shows the value that was found.
        assertTrue(date, date.matches(Regex("20[0-9]{2}-[0-9]{2}-[0-9]{2}")))
        // Putting the placeholder back checks that Save refuses a missing municipality before
        // anything is saved. The real municipality is picked again afterwards.
        project.pick(R.id.sp_municipality, "Select--Municipality")
        project.findViewById<Button>(R.id.btn_project_save).performClick()
        assertEquals("कृपया नगरपालिका छान्नुहोस्", Host.snackbar(project, "कृपया नगरपालिका छान्नुहोस्"))
        project.pick(R.id.sp_municipality, "Lalitpur Metropolitan City--30201")
        assertEquals("Saved Successfully!!", save(project))
        // Yes on the success dialog clears the form for another entry, as the two empty-text
        // checks confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Yes
        Host.idle()
        assertEquals("", text(project, R.id.et_project_name))
        assertEquals("", text(project, R.id.tv_scheme_agreement_date))

        // check_type_sync now lists it; project_detail fills the form with it
        var sp = fetchProjects(project)
        // Entries look like "name--id". single() fails on zero or on several matches. For an entry
        // "X--30201-007", substringAfter gives the id "30201-007".
        val item = Flows.entries(sp).single { it.startsWith("$name--30201-") }
        val id = item.substringAfter("--")
        // the refresh keeps what the other screens read from tbl_projects
        InternalDatabase(RuntimeEnvironment.getApplication()).readableDatabase
                .rawQuery("SELECT fiscal_year, ward FROM tbl_projects WHERE project_id=?", arrayOf(id)).use {
                    // The row must exist, keep a fiscal year shaped like "20YY/YY", and keep the
                    // ward typed in fill.
                    assertTrue(it.moveToFirst())
                    assertTrue(it.getString(0).matches(Regex("20[0-9]{2}/[0-9]{2}")))
                    assertEquals("4", it.getString(1))
                }
        edit(project, sp, item)
        assertEquals(id, text(project, R.id.tv_project_id))
        assertEquals(name, text(project, R.id.et_project_name))
        assertEquals("श्याम थापा", text(project, R.id.et_chairperson_name))
        assertEquals(date, text(project, R.id.tv_scheme_agreement_date))
        assertEquals("सडक", project.findViewById<Spinner>(R.id.sp_project_type).selectedItem)
        // A fetched project's type is locked and its municipality row is hidden.
        assertFalse(project.findViewById<Spinner>(R.id.sp_project_type).isEnabled)
        assertEquals(View.GONE, project.findViewById<View>(R.id.ll_municipality).visibility)

        // a changed field goes to update_project; No goes home
        project.type(R.id.et_chairperson_contact, "9841999999")
        assertEquals("Saved Successfully!!", save(project))
        // No on the success dialog starts HomeActivity and finishes this activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertEquals(HomeActivity::class.java.name, shadowOf(project).nextStartedActivity.component!!.className)
        assertTrue(project.isFinishing)

        val again = open(home)
        sp = fetchProjects(again)
        // Exactly one entry with this name means the update changed the saved project instead of
        // adding a copy. The contact check then shows that the change was kept.
        assertEquals(listOf(item), Flows.entries(sp).filter { it.startsWith(name) })
        edit(again, sp, item)
        assertEquals("9841999999", text(again, R.id.et_chairperson_contact))

        // Create New after a fetch saves a new project and leaves the fetched one as it was
        shadowOf(again).clickMenuItem(R.id.action_new)
        // Create New asks for confirmation. Yes resets the fetched state, which re-enables the
        // project type.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(again.findViewById<Spinner>(R.id.sp_project_type).isEnabled)
        fill(again, "$name 2")
        assertEquals("Saved Successfully!!", save(again))
        sp = fetchProjects(again)
        // The "--" in the prefix keeps "$name 2" out of the match, so this checks that the fetched
        // project was left unchanged while the new one was added once.
        assertEquals(listOf(item), Flows.entries(sp).filter { it.startsWith("$name--") })
        assertEquals(1, Flows.entries(sp).count { it.startsWith("$name 2--30201-") })
    }

    @Test
    fun saveStopsAtTheFirstMissingFieldWithItsMessage() {
        val project = open(Flows.syncedHome())
        // With syncedHome's default login the municipality row stays hidden, unlike the first
        // test's login.
        assertEquals(View.GONE, project.findViewById<View>(R.id.ll_municipality).visibility)
        // The first entry is the placeholder. The other types follow in this order.
        assertEquals(listOf("छान्नुहोस्", "खानेपानी", "भवन", "सडक", "सिंचाइ"),
                Flows.entries(project.findViewById(R.id.sp_project_type)))
        val saveButton = project.findViewById<Button>(R.id.btn_project_save)
        saveButton.performClick()
        // An empty form stops at the contract code, the first required field.
        assertEquals("कृपया योजना कोड लेख्नुहोस्", Host.snackbar(project, "कृपया योजना कोड लेख्नुहोस्"))

        project.type(R.id.et_contract_code, "KMC-082-009")
        project.type(R.id.et_project_name, "नयाँ योजना")
        project.pick(R.id.sp_project_type, "भवन")
        project.type(R.id.et_ward, "7")
        saveButton.performClick()
        assertEquals("कृपया अध्यक्षको नाम लेख्नुहोस्", Host.snackbar(project, "कृपया अध्यक्षको नाम लेख्नुहोस्"))
        // Besides the snackbar, the chairperson field itself is marked with the error "Required".
        assertEquals("Required", project.findViewById<EditText>(R.id.et_chairperson_name).error)

        // cost sharing "छ" asks for its percentage
        project.type(R.id.et_chairperson_name, "गीता श्रेष्ठ")
        project.pick(R.id.sp_women_participation_in_consumer_committee, "छैन")
        project.pickDate(R.id.tv_scheme_agreement_date)
        project.pickDate(R.id.tv_scheme_completion_date)
        project.type(R.id.et_agreement_amount, "100000")
        val percentage = project.findViewById<EditText>(R.id.et_cost_sharing_percentage)
        // The percentage field is disabled until the cost sharing status is set to "छ".
        assertFalse(percentage.isEnabled)
        project.pick(R.id.sp_cost_sharing_status, "छ")
        assertTrue(percentage.isEnabled)
        saveButton.performClick()
        assertEquals("कृपया लागत सहभागिता भएको % लेख्नुहोस्", Host.snackbar(project, "कृपया लागत सहभागिता भएको % लेख्नुहोस्"))
        // nothing was posted
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() is android.app.ProgressDialog)
    }
}
