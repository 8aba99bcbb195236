/*
 * Mutable holder for one observation record. Every text field starts null, while latitude,
 * longitude and altitude start at 0.0, so a reader cannot tell an unset position from a real 0.0
 * by these fields alone. Quantity, rating and completion values are all kept as strings.
 */
package np.com.softwel.mims_csm.models

class ObservationsModel {
    var cons_id: Int? = null
    var uuid: String? = null
    var form_id: String? = null
    var project_id: String? = null
    var component: String? = null
    var main_category: String? = null
    var items: String? = null
    var sub_items: String? = null
    var other_sub_items: String? = null
    var implementation: String? = null
    var location: String? = null
    var type: String? = null
    var quantity: String? = null
    var unit: String? = null
    var observation_rating: String? = null
    var observation_notes: String? = null
    var completion: String? = null
    var completion_target: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var altitude: Double = 0.0
    var cons_date: String? = null
    var nep_cons_date: String? = null
}
