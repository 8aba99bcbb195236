/*
 * Holds one municipality's name and code with its district and province codes.
 */
package np.com.softwel.mims_csm.models

class MunicipalityModel {
    var mun_name: String = ""
    var mun_code: String = ""
    var district_code: String = ""
    var province_code: String = ""
}
