package np.com.softwel.mims_csm

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks the given permissions and asks for the missing ones with request code 124; the answer
 * arrives in the activity's onRequestPermissionsResult.
 */
class PermissionUtils {

    companion object {
        var all_permission_allowed = false
    }

    fun hasSelfPermission(activity: Activity, permissions: Array<String>): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        all_permission_allowed = missing.isEmpty()
        if (!all_permission_allowed) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 124)
        }
        return all_permission_allowed
    }
}
