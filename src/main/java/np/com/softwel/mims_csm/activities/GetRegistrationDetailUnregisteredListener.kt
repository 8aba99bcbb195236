/*
 * Dismisses the clicked dialog and raises a warning alert through the home activity. If the
 * activity's message is empty, it first writes an unregistered-device default into that message,
 * so the default stays after the alert.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

class GetRegistrationDetailUnregisteredListener(private val activity: HomeActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        if (activity.message == "")
            activity.message = "Unregistered Device"

        activity.alertMessage("Warning!", activity, activity.message)
    }
}
