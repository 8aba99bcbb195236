/*
 * Dismisses the clicked dialog and ignores which button triggered the click.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

object ObservationCancelButtonDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
