/*
 * Holds one district row: its numeric id, name, district code and province code.
 */
package np.com.softwel.mims_csm.models

class DistrictsModel {
    var id: Int = 0
    var district_name: String = ""
    var district_code: String = ""
    var province_code: String = ""

}
