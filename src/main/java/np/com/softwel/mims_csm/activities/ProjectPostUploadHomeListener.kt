/*
 * Opens HomeActivity and finishes the project activity, so pressing back does not return to the
 * project screen.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface
import android.content.Intent

class ProjectPostUploadHomeListener(private val activity: ProjectActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val homeActivity = Intent(activity, HomeActivity::class.java)
        activity.startActivity(homeActivity)
        activity.finish()
    }
}
