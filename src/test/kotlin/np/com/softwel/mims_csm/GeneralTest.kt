/*
 * Drives GeneralActivity along the path a user takes, from a synced home through initial details
 * and the observation list, and checks what it shows and what it stores. Each test builds its own
 * chain of activities through openGeneral. fix feeds a GPS location through the LocationManager
 * shadow, and general reads general_details either from ExternalDatabase or from the exported copy
 * under MIMS/<db_name>. The spinner property is set before any activity is built and cleared after
 * each test.
 */
package np.com.softwel.mims_csm

import android.app.Activity
import android.app.AlertDialog
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import np.com.softwel.mims_csm.activities.GeneralActivity
import np.com.softwel.mims_csm.activities.ObservationListActivity
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import np.com.softwel.mims_csm.Flows.startVisit
import np.com.softwel.mims_csm.Flows.next
import np.com.softwel.mims_csm.Flows.pick

@RunWith(RobolectricTestRunner::class)
class GeneralTest {
    /**
     * pref is the PreferenceDelegate object itself, read for db_name, which names the exported
     * database, and uuid, which the saved rows must carry.
     */
    private val pref = PreferenceDelegate

    /** Spinners select as on a device: through layout, with the selected view handed to the listener. */
    @Before
    fun setUp() {
        Host.setUp()
        // Set after Host.setUp and before openGeneral builds any spinner; it is a JVM-wide system
        // property, so without tearDown it would carry into later test classes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /** Home → new monitoring → initial details (2080/81, ward 5, 30101-001) → list → general. */
    private fun openGeneral(): GeneralActivity {
        // The project is matched by its full displayed text, name and id joined by "--", so a
        // change in that label format breaks every test here.
        val initial = startVisit(Flows.syncedHome(), "2080/81", "5", "वडा ५ सडक कालोपत्रे--30101-001")
        // Saving the initial details is what starts ObservationListActivity, which next then
        // follows.
        initial.findViewById<Button>(R.id.btn_save).performClick()
        return fromList(next(initial, ObservationListActivity::class.java))
    }

    private fun fromList(list: ObservationListActivity): GeneralActivity {
        // Also used after a save to open the same visit again, so the second GeneralActivity loads
        // the stored row instead of a blank form.
        list.findViewById<View>(R.id.fab_add_general_obs).performClick()
        return next(list, GeneralActivity::class.java)
    }

    /** The device's GPS gives a fix of 2026-12-17 00:00 UTC. */
    private fun fix(g: GeneralActivity, mock: Boolean = false) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // The values carry more digits than the form shows, so the assertions check the
            // rounding: 27.123456789 becomes 27.12345679 (8 decimals), and altitude 1234.56789 and
            // accuracy 4.5678 become 1234.568 and "4.568 m" (3 decimals).
            latitude = 27.123456789; longitude = 85.987654321; altitude = 1234.56789; accuracy = 4.5678f
            time = 1797465600000L; isMock = mock
        }
        // Goes through the activity's own LocationManager, so the fix reaches the listener that
        // the fab_location tap registered.
        shadowOf(g.getSystemService(LocationManager::class.java)).simulateLocation(location)
        Host.idle()
    }

    /** The hoarding-board photo through the device's camera app; returns the uri it wrote. */
    private fun takePhoto(g: GeneralActivity): Uri {
        g.findViewById<View>(R.id.iv_hoarding_board_photo).performClick()
        return Host.answerCamera(g)
    }

    private fun rows(db: SQLiteDatabase, sql: String): List<List<String?>> = db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { when (c.getType(it)) { Cursor.FIELD_TYPE_BLOB -> "blob"; Cursor.FIELD_TYPE_FLOAT -> c.getDouble(it).toString(); else -> c.getString(it) } } else null }.toList()
    }

    private fun general(g: Activity, exported: Boolean = false): List<List<String?>> {
        // exported opens the copy under the app's external files dir read-only, so each save is
        // checked in both places; db.use closes whichever database was opened once the query is
        // done.
        val db = if (exported) SQLiteDatabase.openDatabase(File(g.getExternalFilesDir("MIMS/${pref.db_name}"), "${pref.db_name}.db").path, null, SQLiteDatabase.OPEN_READONLY)
        else ExternalDatabase(g).readableDatabase
        // Column order fixes the indices used below: g_id is index 0 and benefited_population is
        // index 9.
        return db.use { rows(it, "SELECT g_id, uuid, project_id, latitude, longitude, altitude, visit_date, nep_visit_date, no_public_hearing_reason, benefited_population, benefited_household, general_file FROM general_details") }
    }

    @Test
    fun saveWritesOneRowWithFixAndPhotoAndUpdatesItLater() {
        val g = openGeneral()
        assertEquals("30101-001", g.findViewById<TextView>(R.id.scheme_id).text.toString())
        assertEquals("वडा ५ सडक कालोपत्रे", g.findViewById<TextView>(R.id.scheme_name).text.toString())

        // The tap starts the location request and shows the progress bar until a usable fix
        // arrives.
        g.findViewById<View>(R.id.fab_location).performClick()
        assertEquals(View.VISIBLE, g.findViewById<View>(R.id.gps_progress_bar).visibility)
        // A mock fix is refused with a toast and leaves latitude empty, so only the second, real
        // fix fills the form.
        fix(g, mock = true)
        assertEquals("Mock location is not allowed", ShadowToast.getTextOfLatestToast())
        assertEquals("", g.findViewById<EditText>(R.id.et_latitude).text.toString())
        fix(g)
        val shown = listOf(R.id.et_latitude, R.id.et_longitude, R.id.et_elevation, R.id.et_accuracy, R.id.tv_visit_date, R.id.tv_nep_visit_date)
                .map { g.findViewById<TextView>(it).text.toString() }
        // The visit times are local, 5:45 ahead of the fix's 00:00 UTC, and the BS date 2083-09-02
        // matches the AD date 2026-12-17.
        assertEquals(listOf("27.12345679", "85.98765432", "1234.568", "4.568 m", "2026-12-17 05:45", "2083-09-02 05:45"), shown)
        assertEquals(View.GONE, g.findViewById<View>(R.id.gps_progress_bar).visibility)

        val uri = takePhoto(g)
        assertEquals("hoarding board", g.findViewById<View>(R.id.iv_hoarding_board_photo).contentDescription)
        // The photo is not left as a loose file beside the exported database; its bytes are kept
        // in the file table, keyed by the form's uuid.
        assertFalse(File(g.getExternalFilesDir("MIMS/${pref.db_name}"), uri.lastPathSegment!!).exists())
        val files = ExternalDatabase(g).readableDatabase.use { rows(it, "SELECT form_id, file_name, file_note, file_type, file_b FROM file") }
        assertEquals(listOf(listOf(pref.uuid, uri.lastPathSegment, "hoarding board", "Image", "blob")), files)

        // Picks go by the spinner's Nepali text, so relabelling an entry breaks these steps.
        pick(g.findViewById(R.id.sp_monitoring_committee), "वडा कार्यालय")
        pick(g.findViewById(R.id.sp_hoarding_board_in_public_place), "छ")
        pick(g.findViewById(R.id.sp_public_hearing_status), "नगरेको")
        g.findViewById<EditText>(R.id.et_no_public_hearing_reason).setText("समय नपुगेको")
        pick(g.findViewById(R.id.sp_social_test_status), "भएको")
        pick(g.findViewById(R.id.sp_committee_formed_status), "गरेको")
        pick(g.findViewById(R.id.sp_regular_local_monitoring_status), "भएको")
        g.findViewById<EditText>(R.id.et_benefited_population).setText("1200")
        pick(g.findViewById(R.id.sp_benefited_women_n_disadvantaged_hh_status), "छ")
        g.findViewById<EditText>(R.id.et_benefited_household).setText("45")
        pick(g.findViewById(R.id.sp_payment_recommendation), "छ")
        g.findViewById<Button>(R.id.btn_general_save).performClick()

        // g_id is 1 because this is the first row, and general_file holds the photo uri's last
        // path segment.
        val saved = listOf(listOf("1", pref.uuid, "30101-001", "27.12345679", "85.98765432", "1234.568", "2026-12-17 05:45",
                "2083-09-02 05:45", "समय नपुगेको", "1200", "45", uri.lastPathSegment))
        assertEquals(saved, general(g))
        assertEquals(saved, general(g, exported = true))
        // Saving finishes GeneralActivity and starts ObservationListActivity, which next follows
        // to open the form again.
        assertTrue(g.isFinishing)

        val again = fromList(next(g, ObservationListActivity::class.java))
        assertEquals("27.12345679", again.findViewById<EditText>(R.id.et_latitude).text.toString())
        assertEquals("समय नपुगेको", again.findViewById<EditText>(R.id.et_no_public_hearing_reason).text.toString())
        assertEquals("hoarding board", again.findViewById<View>(R.id.iv_hoarding_board_photo).contentDescription)
        again.findViewById<EditText>(R.id.et_benefited_population).setText("1500")
        again.findViewById<Button>(R.id.btn_general_save).performClick()
        // Only index 9, benefited_population, changes from 1200 to 1500 while g_id stays 1, so the
        // second save updates the row instead of adding one.
        val updated = listOf(saved[0].toMutableList().apply { set(9, "1500") })
        assertEquals(updated, general(again))
        assertEquals(updated, general(again, exported = true))
    }

    @Test
    fun saveStopsAtTheFirstMissingFieldWithItsMessage() {
        val g = openGeneral()
        val save = g.findViewById<Button>(R.id.btn_general_save)
        // Each stop clicks save, expects the message in a snackbar and checks that no activity was
        // started, meaning the save went no further.
        fun stops(message: String) {
            save.performClick()
            assertEquals(message, Host.snackbar(g, message))
            assertNull(shadowOf(g).nextStartedActivity)
        }
        fun sp(id: Int) = g.findViewById<Spinner>(id)
        fun et(id: Int) = g.findViewById<EditText>(id)

        // Each message appears only once every earlier field is valid, so the steps fill the
        // fields one at a time in the order the save checks them.
        stops("GPS आवश्यक छ")
        // A lone "." in latitude still counts as missing GPS, so the check covers more than an
        // empty field.
        et(R.id.et_latitude).setText(".")
        stops("GPS आवश्यक छ")
        g.findViewById<View>(R.id.fab_location).performClick()
        Host.inNepali { fix(g) }
        stops("कृपया अनुगमन गर्ने निकय छान्नुहोस्")
        pick(sp(R.id.sp_monitoring_committee), "अन्य")
        stops("कृपया होर्डिङ् बोर्ड/सूचना पाटि सार्वजनिक स्थलमा राखे/नराखेको छान्नुहोस्")
        pick(sp(R.id.sp_hoarding_board_in_public_place), "छ")
        // With the board marked as present a photo is required, and this message comes as a
        // dialog, not a snackbar; picking "छैन" afterwards removes the need for the photo.
        save.performClick()
        assertEquals("कृपया होर्डिङ् बोर्ड/सूचना पाटिको फोटो लिनुहोस्", Flows.alertMessage())
        pick(sp(R.id.sp_hoarding_board_in_public_place), "छैन")

        // each status enables its reason field only for the status that asks for one
        val reasons = listOf(
                Triple(R.id.sp_public_hearing_status, "नगरेको", R.id.et_no_public_hearing_reason) to "कृपया सार्वजनिक सुनवाई नगरेको कारण लेख्नुहोस्",
                Triple(R.id.sp_social_test_status, "नभएको", R.id.et_no_social_test_reason) to "कृपया सामाजिक परीक्षण नभएको कारण लेख्नुहोस्",
                Triple(R.id.sp_committee_formed_status, "नगरेको", R.id.et_no_committee_formed_reason) to "कृपया स्थानीय अनुगमन समिति गठन नगरेको कारण लेख्नुहोस्",
                Triple(R.id.sp_regular_local_monitoring_status, "नभएको", R.id.et_no_regular_local_monitoring_reason) to "कृपया स्थानीय अनुगमन समितिबाट नियमित रुपमा अनुगमन नभएको कारण लेख्नुहोस्")
        for ((field, message) in reasons) {
            val (spinner, status, reason) = field
            assertFalse(et(reason).isEnabled)
            pick(sp(spinner), status)
            assertTrue(et(reason).isEnabled)
            stops(message)
            // Filling the reason lets the next check run, so the loop also confirms that the four
            // checks come in this order.
            et(reason).setText("कारण")
        }
        stops("कृपया योजनाबाट लाभान्भित मोटामोटी जनसंख्या लेख्नुहोस्")
        et(R.id.et_benefited_population).setText("300")

        val household = et(R.id.et_benefited_household)
        val noBenefit = et(R.id.et_no_benefited_women_n_disadvantaged_hh_reason)
        pick(sp(R.id.sp_benefited_women_n_disadvantaged_hh_status), "छ")
        assertEquals(listOf(true, false), listOf(household.isEnabled, noBenefit.isEnabled))
        stops("कृपया बन्चितीकरण परेका समुहको घरधुरी सङ्ख्या लेख्नुहोस्")
        household.setText("12")
        pick(sp(R.id.sp_benefited_women_n_disadvantaged_hh_status), "छैन")
        // Switching to "छैन" disables the household count and clears it, so the 12 typed earlier
        // is gone, and it enables the no-benefit reason.
        assertEquals(listOf(false, true, ""), listOf(household.isEnabled, noBenefit.isEnabled, household.text.toString()))
        stops("कृपया लाभ नपएको कारण लेख्नुहोस्")
        noBenefit.setText("कारण")
        stops("कृपया भुक्तानी दिन सिफारिस छान्नुहोस्")
        // Every stop happened before anything was written, so general_details is still empty.
        assertEquals(emptyList<Any>(), general(g))
    }

    @Test
    fun datePickerListsTheDaysOfTheBsMonthAndWritesTheDate() {
        val g = openGeneral()
        g.findViewById<View>(R.id.tv_extended_date).performClick()
        Host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val year = dialog.findViewById<Spinner>(R.id.sp_year)
        val month = dialog.findViewById<Spinner>(R.id.sp_month)
        val day = dialog.findViewById<Spinner>(R.id.sp_day)
        pick(year, "2083")
        pick(month, "1")
        pick(month, "9") // Poush
        // Picking a month rebuilds the day spinner from that BS month's length: Poush 2083 has 30
        // days and Baisakh 2083 has 31.
        assertEquals(30, day.count)
        pick(month, "1") // Baisakh
        assertEquals(31, day.count)
        pick(day, "7")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The date is written as yyyy-MM-dd with the month and day zero-padded, so day 7 of
        // Baisakh 2083 becomes 2083-01-07.
        assertEquals("2083-01-07", g.findViewById<TextView>(R.id.tv_extended_date).text.toString())
    }
}
