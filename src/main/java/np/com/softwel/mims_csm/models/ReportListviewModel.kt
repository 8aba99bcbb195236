/*
 * Holds only a report name, which starts as an empty string.
 */
package np.com.softwel.mims_csm.models

class ReportListviewModel {
    var report_name: String = ""
}
