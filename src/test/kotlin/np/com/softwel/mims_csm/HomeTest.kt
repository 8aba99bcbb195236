/*
 * Checks HomeActivity's login, sync and card gating against the service the app calls, reading the
 * results from PreferenceDelegate and from the InternalDatabase tables. Each test starts from
 * Host.setUp and a fresh home screen.
 */
package np.com.softwel.mims_csm

import androidx.cardview.widget.CardView
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.apache.http.message.BasicNameValuePair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val pref = PreferenceDelegate

    @Before
    fun setUp() = Host.setUp()

    /**
     * table and where are pasted into the SQL unquoted, so callers pass literal SQL such as
     * project_id LIKE '30101%'; the default "1" counts every row.
     */
    private fun count(table: String, where: String = "1") =
            InternalDatabase(RuntimeEnvironment.getApplication()).readableDatabase.use { db ->
                db.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { it.moveToFirst(); it.getInt(0) }
            }

    @Test
    fun loginStoresTheUserAndItsMunicipality() {
        val home = Flows.home()
        Flows.login(home, "ktm@example.com", "ktm123")
        assertEquals("ktm@example.com", pref.username)
        assertEquals("ktm123", pref.password)
        assertEquals("30101", pref.municipality_code)
        assertEquals("2", pref.group)
        assertEquals(1, pref.user_flag)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        Flows.login(home, "ktm@example.com", "") // Set with a field empty keeps the stored login
        assertEquals("ktm@example.com", pref.username)
        assertEquals("ktm123", pref.password)
    }

    @Test
    fun loginWithoutAnAnswerWarns() {
        val home = Flows.home()
        home.jsonParser = null // the parser's null, as for a service that gives no response
        Flows.login(home, "ktm@example.com", "ktm123")
        assertEquals("No response from server", Flows.alertMessage())
    }

    @Test
    fun wrongPasswordWarnsAndStoresNothing() {
        val home = Flows.home()
        Flows.login(home, "ktm@example.com", "nope")
        assertEquals("Warning!", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals("", pref.username)
        assertEquals("", pref.municipality_code)
        // A failed login leaves user_flag at 0 and the stored user and municipality empty.
        assertEquals(0, pref.user_flag)
        Flows.login(home, "राम@example.com", "nope") // a non-Latin login reaches the service as typed
        assertEquals("No account for 'राम@example.com'", Flows.alertMessage())
    }

    @Test
    fun syncFillsTheTablesWithTheUsersProjects() {
        val home = Flows.home()
        Flows.login(home, "ktm@example.com", "ktm123")
        Flows.sync(home)
        assertEquals("Sync Complete", ShadowToast.getTextOfLatestToast())
        assertEquals(1, pref.synced_from_server_flag)
        // Each listed table must get rows; tbl_projects is checked separately because its content
        // depends on the user.
        for (table in listOf("tbl_observation_items", "province", "districts", "municipality", "general_details")) {
            assertTrue(table, count(table) > 0)
        }
        val own = count("tbl_projects")
        assertTrue(own > 0)
        // A municipality user gets only projects whose id starts with its own municipality code,
        // 30101, the code the login stored.
        assertEquals(own, count("tbl_projects", "project_id LIKE '30101%'"))

        Flows.login(home, "admin@example.com", "admin123")
        // Logging in as another user resets synced_from_server_flag to 0, so the data counts as
        // unsynced until a new sync.
        assertEquals(0, pref.synced_from_server_flag)
        Flows.sync(home)
        // The admin's sync also brings projects from other municipalities such as 40101, so the
        // table grows past the first user's count.
        assertTrue(count("tbl_projects") > own)
        assertTrue(count("tbl_projects", "project_id LIKE '40101%'") > 0)
    }

    @Test
    fun formPostsGoAsUtf8AndAFailedCallGivesNull() {
        val parser = JSONParser()
        // The Nepali email comes back unchanged in the message, which shows the form was encoded
        // as UTF-8.
        val reply = parser.makeHttpRequest("http://mims.example/mims/service/login", "POST", listOf(BasicNameValuePair("email", "राम@example.com")))
        assertEquals("No account for 'राम@example.com'", reply!!.getString("message"))
        // nothing listens on port 81
        assertNull(parser.makeHttpRequest("http://mims.example:81/mims/service/login", "GET", listOf(BasicNameValuePair("email", "x"))))
    }

    @Test
    fun cardsAskForLoginThenForSync() {
        val home = Flows.home()
        home.findViewById<CardView>(R.id.cv_new_monitoring).performClick()
        assertEquals("Please Login", Flows.alertMessage())
        home.findViewById<CardView>(R.id.cv_upload).performClick()
        // Without a login both cards stop at the same alert; after login but before a sync, the
        // edit card asks for the sync instead.
        assertEquals("Please Login", Flows.alertMessage())
        Flows.login(home, "ktm@example.com", "ktm123")
        home.findViewById<CardView>(R.id.cv_edit_monitoring).performClick()
        assertEquals("Please Sync From Server", Flows.alertMessage())
    }
}
