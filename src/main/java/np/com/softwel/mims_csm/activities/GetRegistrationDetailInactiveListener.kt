/*
 * Dismisses the clicked dialog, then shows a long toast on the home activity's application context
 * saying the account is inactive.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface
import android.widget.Toast

class GetRegistrationDetailInactiveListener(private val activity: HomeActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        Toast.makeText(activity.applicationContext, "Inactive Account", Toast.LENGTH_LONG).show()
    }
}
