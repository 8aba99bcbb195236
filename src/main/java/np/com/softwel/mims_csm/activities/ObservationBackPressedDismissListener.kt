/*
 * Dismisses the clicked dialog; the button index i is not used.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

object ObservationBackPressedDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
