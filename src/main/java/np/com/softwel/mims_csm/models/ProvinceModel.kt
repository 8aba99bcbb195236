/*
 * Holds one province: a numeric id beside its name and code.
 */
package np.com.softwel.mims_csm.models

class ProvinceModel {
    var id: Int = 0
    var province_name: String = ""
    var province_code: String = ""
}
