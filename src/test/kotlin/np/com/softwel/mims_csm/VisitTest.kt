/*
 * Holds two helpers shared with SavedVisitTest. addObservation writes observation and file rows
 * straight through ExternalDatabase, and exported reads back the database file a saved visit
 * copies under MIMS/<dbName>. VisitTest uses them to check a visit's saved details and its export
 * file name, and the removal of an observation's rows from both tables. It also upgrades databases
 * built in their version 1 shape and checks DateConversion.toBS against a table of AD to BS pairs.
 */
package np.com.softwel.mims_csm

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import java.io.File
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.InitialDetailsActivity
import np.com.softwel.mims_csm.activities.ObservationActivity
import np.com.softwel.mims_csm.activities.ObservationListActivity
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import np.com.softwel.mims_csm.Flows.startVisit
import np.com.softwel.mims_csm.Flows.next
import np.com.softwel.mims_csm.Flows.pick

/** An observation with one file row in mims_ex.db, as ObservationActivity saves them. */
internal fun addObservation(context: Context, n: Int, subItem: String) {
    val pref = PreferenceDelegate
    val db = ExternalDatabase(context)
    db.insertDataInTable(ContentValues().apply {
        // The observation and its file row share the form_id "<uuid>_<n>". For n = 2 that is
        // "<uuid>_2", the id the delete test expects to remain.
        put("uuid", pref.uuid); put("form_id", "${pref.uuid}_$n"); put("project_id", pref.project_id); put("component", pref.project_type)
        put("main_category", "Earthwork"); put("items", "Cutting"); put("sub_items", subItem); put("other_sub_items", "x$n")
    }, "construction_observation_detail")
    db.insertDataInTable(ContentValues().apply { put("form_id", "${pref.uuid}_$n"); put("file_name", "p$n.jpg"); put("file_type", "Image") }, "file")
}

/** Rows ("a|b|...") of a query on the exported MIMS/<dbName>/<dbName>.db. */
internal fun exported(activity: Activity, dbName: String, sql: String, vararg args: String): List<String> {
    val file = File(activity.getExternalFilesDir("MIMS/$dbName"), "$dbName.db")
    // The file is opened read-only. Each row's columns are joined with "|", and the sequence ends
    // when moveToNext returns false.
    return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) } else null }.toList() }
    }
}

@RunWith(RobolectricTestRunner::class)
class VisitTest {
    private val pref = PreferenceDelegate

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun savingAVisitExportsItsDatabaseAndOpensTheList() {
        val home = Flows.syncedHome()
        home.findViewById<CardView>(R.id.cv_new_monitoring).performClick()
        val details = next(home, InitialDetailsActivity::class.java)
        details.findViewById<Button>(R.id.btn_save).performClick()
        Host.idle()
        assertEquals("Please select Project Id",
                details.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertNull(shadowOf(details).nextStartedActivity)

        pick(details, R.id.sp_fiscal_year, "2080/81")
        pick(details, R.id.sp_ward, "5")
        pick(details, R.id.sp_project_id, "वडा ५ सडक कालोपत्रे--30101-001")
        assertEquals("सडक", details.findViewById<TextView>(R.id.tv_project_type).text.toString())
        val visitDate = details.findViewById<TextView>(R.id.tv_visit_date).text.toString()
        // The first ten characters are split into year, month and day. Whatever follows them, the
        // time, is appended unchanged to the BS date.
        val (y, m, d) = visitDate.substring(0, 10).split("-").map { it.toInt() }
        val bsDate = DateConversion().toBS(y, m, d) + visitDate.substring(10)
        assertEquals(bsDate, details.findViewById<TextView>(R.id.tv_nep_visit_date).text.toString())
        details.findViewById<Button>(R.id.btn_save).performClick()

        // The name is the project id, "_", and the BS stamp with each space and colon turned into
        // "-".
        val dbName = "30101-001_" + bsDate.replace(" ", "-").replace(":", "-")
        assertEquals(dbName, pref.db_name)
        assertEquals("30101-001", pref.project_id)
        assertEquals("सडक", pref.project_type)
        assertEquals(listOf("${pref.uuid}|ktm@example.com|वडा ५ सडक कालोपत्रे|2080/81|$bsDate"), exported(details, dbName,
                "SELECT uuid, username, project_name, fiscal_year, nep_visit_date FROM initial_details WHERE db_name=?", dbName))
        val list = next(details, ObservationListActivity::class.java)
        assertEquals("वडा ५ सडक कालोपत्रे (30101-001)\nProject Type: सडक", list.findViewById<TextView>(R.id.tv_project_details).text.toString())
    }

    @Test
    fun deletingAnObservationRemovesItsRowsAndFiles() {
        val details = startVisit(Flows.syncedHome(), "2080/81", "5", "वडा ५ सडक कालोपत्रे--30101-001")
        details.findViewById<Button>(R.id.btn_save).performClick()
        addObservation(details, 1, "Base")
        addObservation(details, 2, "Other")
        val list = next(details, ObservationListActivity::class.java)
        val rows = list.findViewById<ListView>(R.id.lv_observation)
        // childCount counts the rows that were laid out, and both observations are among them.
        assertEquals(2, rows.childCount)
        // The second row shows the other_sub_items text in brackets after the sub item.
        assertEquals("Main Category: Earthwork\nItem: Cutting\nSub Item: Other (x2)", rows.getChildAt(1).findViewById<TextView>(R.id.tv_other_details).text.toString())

        rows.getChildAt(0).findViewById<View>(R.id.ll_obs_row).performClick()
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update / Delete Record", shadowOf(choice).message.toString())
        // The negative button of this choice deletes, and the next dialog's positive button
        // confirms it.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()

        assertEquals("Observation Deleted...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, rows.adapter.count)
        for (table in listOf("construction_observation_detail", "file")) {
            // The table name is the assertion message, so a failure shows which table kept the
            // deleted row.
            assertEquals(table, listOf("${pref.uuid}_2"), exported(list, pref.db_name, "SELECT form_id FROM $table"))
        }
        rows.getChildAt(0).findViewById<View>(R.id.ll_obs_row).performClick()
        // The positive button of the choice opens ObservationActivity with edit = 1 and the
        // remaining row's form_id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(ObservationActivity::class.java.name, edit.component!!.className)
        assertEquals(listOf(1, "${pref.uuid}_2"), listOf(edit.getIntExtra("edit", 0), edit.getStringExtra("form_id")))
    }

    @Test
    fun databasesOfVersion1UpgradeToWhatTheVisitReads() {
        val app = RuntimeEnvironment.getApplication()
        // Version 1: today's onCreate less what the upgrades to versions 2 and 3 add.
        fun v1(name: String, create: (SQLiteDatabase) -> Unit, vararg steps: String) =
                SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null).use { db -> create(db); steps.forEach(db::execSQL); db.version = 1 }
        v1("mims_ex.db", ExternalDatabase(app)::onCreate, "ALTER TABLE initial_details DROP COLUMN fiscal_year",
                "ALTER TABLE general_details DROP COLUMN general_file",
                "INSERT INTO initial_details VALUES (1, 'u', 'v1', 'ktm@example.com', '30101-001', 'n', 'सडक', '2026-12-17', '2083-09-02')")
        v1("mims_in.db", InternalDatabase(app)::onCreate, "ALTER TABLE tbl_projects DROP COLUMN fiscal_year", "ALTER TABLE tbl_projects DROP COLUMN general_status",
                "DROP TABLE province", "DROP TABLE districts", "DROP TABLE municipality", "DROP TABLE general_details", "INSERT INTO tbl_projects (project_id) VALUES ('30101-001')")
        // The result "30101-001|" shows that the upgrade gave the old row an empty fiscal_year,
        // not null.
        assertEquals(listOf("30101-001|"), ExternalDatabase(app).getInitialDetails("v1").map { it.project_id + "|" + it.fiscal_year })
        // A single "0" is expected for the one tbl_projects row inserted before the upgrade.
        assertEquals(listOf("0"), InternalDatabase(app).getDataWhere("fiscal_year", "", null))
        // general_details was dropped in the version 1 shape, and after the upgrade it is back and
        // empty.
        assertEquals(0, InternalDatabase(app).getGeneralDetails("30101-001").size)
    }

    @Test
    fun toBSAcrossMonthAndYearEnds() {
        // The pairs cover the ends of months and years in both calendars, a leap day, and the
        // earliest dates listed.
        val cases = mapOf(
                "2026-12-17" to "2083-09-02", "2025-04-14" to "2082-01-01", "1944-01-01" to "2000-09-17",
                "2025-04-13" to "2081-12-31", "2025-05-14" to "2082-01-31", "2025-05-15" to "2082-02-01",
                "2025-12-31" to "2082-09-16", "2026-01-01" to "2082-09-17", "2024-02-29" to "2080-11-17",
                "1943-04-14" to "2000-01-01", "2027-01-14" to "2083-09-30")
        for ((ad, bs) in cases) {
            val (y, m, d) = ad.split("-").map { it.toInt() }
            // The AD date is the assertion message, so a failure names the case.
            assertEquals(ad, bs, DateConversion().toBS(y, m, d))
        }
    }
}
