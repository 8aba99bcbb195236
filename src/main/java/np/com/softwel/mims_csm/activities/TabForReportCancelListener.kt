/*
 * Cancels the clicked dialog, which also triggers any cancel listener set on it.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

object TabForReportCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
