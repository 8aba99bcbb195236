/*
 * Holds a visit's initial details: uuid, db_name, username, project identity and type, visit dates
 * and fiscal year, all defaulting to empty values.
 */
package np.com.softwel.mims_csm.models

class InitialDetailModel {
    var ini_id:Int=0
    var uuid: String =""
    var db_name: String =""
    var username: String =""
    var project_id: String =""
    var project_name: String =""
    var project_type: String =""
    var visit_date: String =""
    var nep_visit_date: String =""
    var fiscal_year: String =""
}
