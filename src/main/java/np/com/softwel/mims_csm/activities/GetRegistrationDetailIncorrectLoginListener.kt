/*
 * Dismisses the clicked dialog and raises a warning alert through the home activity. If the
 * activity's message is empty, it first stores an incorrect-credentials text there, so that text
 * is what the alert shows.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface

class GetRegistrationDetailIncorrectLoginListener(private val activity: HomeActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        if (activity.message == "")
            activity.message = "Incorrect Username or Password"

        activity.alertMessage("Warning!", activity, activity.message)
    }
}
