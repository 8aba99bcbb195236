package np.com.softwel.mims_csm.activities

import android.content.Intent
import android.os.Bundle

import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.databases.InternalDatabase

/**
 * Shows one marker for each synced general observation that has a location, titled with its
 * project, and fits the view to them. Without network the tiles stay empty but the markers show.
 */
class MapsActivity : CommonActivity() {

    private val sqlt_in by lazy { InternalDatabase(applicationContext) }
    private lateinit var map: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid's tile servers refuse requests without a user agent
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_maps)

        map = findViewById(R.id.map)
        map.setMultiTouchControls(true)
        map.controller.setZoom(15.0)

        val points = ArrayList<GeoPoint>()
        for (project_id in sqlt_in.getProjectsOnly("")) {
            for (general in sqlt_in.getGeneralDetails(project_id)) {
                if (general.latitude != 0.0 && general.longitude != 0.0) {
                    val point = GeoPoint(general.latitude, general.longitude)
                    val marker = Marker(map)
                    marker.position = point
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    marker.title = "${general.project_name} (${general.project_id})"
                    map.overlays.add(marker)
                    points.add(point)
                }
            }
        }
        if (points.size == 1) {
            map.controller.setCenter(points[0])
        } else if (points.size > 1) {
            // The bounding box can be fitted only once the map knows its size.
            map.addOnFirstLayoutListener { _, _, _, _, _ ->
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 50)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onBackPressed() {
        startActivity(Intent(this@MapsActivity, HomeActivity::class.java))
        finish()
    }
}
