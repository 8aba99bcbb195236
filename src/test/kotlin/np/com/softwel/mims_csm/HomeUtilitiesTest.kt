package np.com.softwel.mims_csm

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.Spinner
import androidx.cardview.widget.CardView
import np.com.softwel.mims_csm.activities.HomeActivity
import np.com.softwel.mims_csm.activities.MapsActivity
import np.com.softwel.mims_csm.activities.MenuActivityOld
import np.com.softwel.mims_csm.activities.ObservationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeUtilitiesTest {
    @Before
    fun setUp() = Host.setUp()

    /**
     * True only for View.VISIBLE; INVISIBLE and GONE both count as hidden here.
     */
    private fun visible(home: HomeActivity, id: Int) = home.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun viewMapShowsAMarkerForEachSyncedObservationWithALocation() {
        val home = Flows.syncedHome("admin@example.com", "admin123")
        assertTrue(!visible(home, R.id.ll_utility) && visible(home, R.id.ll_forms))
        // Tapping the utility card swaps the panels; the 2000 ms idle lets any posted or delayed
        // change finish before the checks.
        home.findViewById<CardView>(R.id.cv_utility).performClick()
        Host.idle(2000)
        assertTrue(visible(home, R.id.ll_utility) && !visible(home, R.id.ll_forms))
        assertTrue(visible(home, R.id.cv_sync) && visible(home, R.id.cv_view_map))
        // Back with the utility panel open returns to the forms panel instead of finishing home,
        // as the isFinishing check shows.
        home.onBackPressed()
        Host.idle(2000)
        assertTrue(!visible(home, R.id.ll_utility) && visible(home, R.id.ll_forms))
        assertTrue(!home.isFinishing)

        home.findViewById<CardView>(R.id.cv_utility).performClick()
        Host.idle(2000)
        home.findViewById<CardView>(R.id.cv_view_map).performClick()
        // nextStartedActivity pops the intent from the shadow's queue, so each started activity
        // can be read only once.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, intent.component!!.className)
        assertTrue(home.isFinishing)

        // The map activity is built from the very intent home started, so whatever home put into
        // it reaches the map.
        val maps = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        val markers = maps.findViewById<MapView>(R.id.map).overlays.filterIsInstance<Marker>()
        // the third synced observation (30102-001) has no location
        assertEquals(setOf("सामुदायिक भवन निर्माण (30101-002)", "ग्राभेल सडक स्तरोन्नति (40101-001)"),
                markers.map { it.title }.toSet())
        // The count is checked apart from the set, which would hide two markers sharing a title.
        assertEquals(2, markers.size)
        // Positions are doubles, so 27.7172 is compared within 1e-6.
        assertEquals(27.7172, markers.single { it.title.endsWith("(30101-002)") }.position.latitude, 1e-6)
        maps.onBackPressed()
        // Back from the map starts home again as well as finishing the map.
        assertEquals(HomeActivity::class.java.name, shadowOf(maps).nextStartedActivity.component!!.className)
        assertTrue(maps.isFinishing)
    }

    @Test
    fun componentGridOpensEmptyBeforeASync() {
        val menu = Robolectric.buildActivity(MenuActivityOld::class.java).setup().get()
        // No sync has run in this test, so the grid has no child views at all.
        assertEquals(0, menu.findViewById<GridView>(R.id.gv_components).childCount)
    }

    @Test
    fun componentGridOpensTheObservationForm() {
        val home = Flows.syncedHome()
        // Unlike the test above, this menu is started from a synced home, so its grid is filled.
        val menu = Robolectric.buildActivity(MenuActivityOld::class.java, Intent(home, MenuActivityOld::class.java)).setup().get()
        val grid = menu.findViewById<GridView>(R.id.gv_components)
        assertEquals(2, grid.numColumns)
        // Each grid child must be a Button; the cast fails the test otherwise.
        val buttons = (0 until grid.childCount).map { grid.getChildAt(it) as Button }
        assertEquals(listOf("खानेपानी", "भवन", "सडक", "सिंचाइ"), buttons.map { it.text.toString() })

        // Index 1 is the second label in the list checked above.
        buttons[1].performClick()
        assertEquals("भवन", ShadowToast.getTextOfLatestToast())
        val form = shadowOf(menu).nextStartedActivity
        assertEquals(ObservationActivity::class.java.name, form.component!!.className)
        assertEquals("भवन", form.getStringExtra("component"))
        val category = Robolectric.buildActivity(ObservationActivity::class.java, form).setup().get()
                .findViewById<Spinner>(R.id.main_category)
        // The form built from that intent is expected to offer these categories for the component
        // named in its extra, with "Select" first.
        assertEquals(listOf("Select", "गारो", "जग", "सामान्य"), Flows.entries(category))

        menu.findViewById<Button>(R.id.btn_road).performClick()
        val road = shadowOf(menu).nextStartedActivity
        assertEquals(ObservationActivity::class.java.name, road.component!!.className)
        // The road button starts the same form without a component extra, so getStringExtra
        // returns null.
        assertNull(road.getStringExtra("component"))
    }
}
