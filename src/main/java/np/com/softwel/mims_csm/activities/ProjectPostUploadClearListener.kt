/*
 * Resets the project screen for a new entry: it shows the municipality section, then has
 * clearValuesControls empty the controls inside ll_project. The dialog is not dismissed here.
 */
package np.com.softwel.mims_csm.activities

import android.content.DialogInterface
import android.widget.LinearLayout

import np.com.softwel.mims_csm.R

class ProjectPostUploadClearListener(private val activity: ProjectActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

        activity.showLlMunicipality()
        val llProject = activity.findViewById<LinearLayout>(R.id.ll_project)
        activity.clearValuesControls(llProject)
    }
}
