/*
 * Does nothing on click, so the dialog is neither dismissed nor cancelled here.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

object GetRegistrationDetailNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
