/*
 * Holds one general monitoring visit record, keyed by uuid and project, with visit dates,
 * committee and contact details, several status fields each paired with a matching reason field,
 * benefit figures, a payment recommendation, a general_file string and the recorded latitude,
 * longitude and altitude. Every field starts as an empty string or zero, so none of them is ever
 * null.
 */
package np.com.softwel.mims_csm.models

class GeneralModel {
    var g_id:Int=0
    var uuid:String=""
    var project_id:String=""
    var project_name: String =""
    var visit_date: String =""
    var nep_visit_date: String =""
    var monitoring_committee: String =""
    var extended_date: String =""
    var contact_person_name: String =""
    var contact_person_number: String =""
    var hoarding_board_in_public_place: String =""
    var public_hearing_status: String =""
    var no_public_hearing_reason: String =""
    var social_test_status: String =""
    var no_social_test_reason: String =""
    var committee_formed_status: String =""
    var no_committee_formed_reason: String =""
    var regular_local_monitoring_status: String =""
    var no_regular_local_monitoring_reason: String =""
    var benefited_population: String =""
    var benefited_women_n_disadvantaged_hh_status: String =""
    var no_benefited_women_n_disadvantaged_hh_reason: String =""
    var benefited_household: String =""
    var payment_recommendation: String =""
    var general_file: String =""
    var latitude: Double = 0.0

    var longitude: Double = 0.0

    var altitude: Double = 0.0

}
