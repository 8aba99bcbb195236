/*
 * Shows a splash screen whose title fades in, checks a fixed list of permissions and, once all are
 * granted, opens HomeActivity after a two-second delay. onCreate calls
 * PermissionUtils().hasSelfPermission and then reads the shared
 * PermissionUtils.all_permission_allowed flag; if the flag is false, only a toast appears and
 * nothing navigates. onRequestPermissionsResult handles request code 124, rebuilds each
 * permission's state, writes the flag back, and then either navigates or finishes. Navigation runs
 * in a delayed Handler callback that opens the cr_pref preferences, starts HomeActivity with a
 * fade transition and finishes the splash.
 */
package np.com.softwel.mims_csm.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.HashMap
import np.com.softwel.mims_csm.PermissionUtils
import np.com.softwel.mims_csm.R

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds before the navigation callback runs; 2000 is two seconds, a little
     * longer than the 1500 ms title fade.
     */
    private val SPLASH_DISPLAY_LENGTH: Long = 2000
    var pref: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null

    private val CRS_PREF = "cr_pref"
    /**
     * The grant check in onRequestPermissionsResult names each of these nine permissions
     * explicitly, so a new entry here is not required there unless it is added to that condition
     * too.
     */
    var PERMISSIONS_ARRAY = arrayOf(
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.INTERNET,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO)

    @SuppressLint("CommitPrefEdits")
    fun navigateTonextActivity() {
        // Handler() with no argument binds to the calling thread's looper, so the callback runs on
        // the thread that called this method once SPLASH_DISPLAY_LENGTH has passed.
        Handler().postDelayed({
            pref = getSharedPreferences(CRS_PREF, MODE_PRIVATE)
            editor = pref!!.edit()
            editor!!.apply()

            val i = Intent(this, HomeActivity::class.java)
            startActivity(i)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the splash from the back stack, so going back from HomeActivity
            // does not show it again.
            finish()
        }, SPLASH_DISPLAY_LENGTH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        val tv_title = findViewById<TextView>(R.id.tv_title)
        // Starts fully transparent so the animation below fades the title in over 1500 ms.
        tv_title.setAlpha(0f)

        tv_title.animate().setDuration(1500).alpha(1f)
        PermissionUtils().hasSelfPermission(this, PERMISSIONS_ARRAY)
        // The flag is read right after hasSelfPermission; when it is false, nothing here
        // navigates, and the only other path to HomeActivity is onRequestPermissionsResult.
        if (PermissionUtils.all_permission_allowed) {
            navigateTonextActivity()
            Toast.makeText(this, "All permissions granted successfully.", Toast.LENGTH_SHORT).show()

        } else {
            Toast.makeText(this, "All permissions has not been granted.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 124 is handled here; any other result goes to the default handling.
        if (requestCode != 124) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }


        // Every key starts at the permission's current state, so a permission missing from the
        // result arrays (granted earlier, or an interrupted prompt's empty arrays) counts as it stands.
        val permissionMap: MutableMap<String, Int> = HashMap()
        for (permission in PERMISSIONS_ARRAY) {
            permissionMap[permission] = ContextCompat.checkSelfPermission(this, permission)
        }

        // Results overwrite the initial states: if CAMERA was already granted and RECORD_AUDIO is
        // now denied, CAMERA stays granted, RECORD_AUDIO becomes denied and the check below fails.
        permissions.indices.forEach {
            permissionMap.put(permissions[it], grantResults[it])
        }
        // Check that every requested permission was granted
        val isNetworkStatePermission = permissionMap[Manifest.permission.ACCESS_NETWORK_STATE]
        val isAccessCoarseLocation = permissionMap[Manifest.permission.ACCESS_COARSE_LOCATION]
        val isAccessFineLocation = permissionMap[Manifest.permission.ACCESS_FINE_LOCATION]
        val isInternetPermission = permissionMap[Manifest.permission.INTERNET]
        val isReadStoragePermission = permissionMap[Manifest.permission.READ_EXTERNAL_STORAGE]
        val isWriteStoragePermission = permissionMap[Manifest.permission.WRITE_EXTERNAL_STORAGE]
        val isPhoneState = permissionMap[Manifest.permission.READ_PHONE_STATE]
        val isCameraPermission = permissionMap[Manifest.permission.CAMERA]
        val isAudioPermission = permissionMap[Manifest.permission.RECORD_AUDIO]
        // A missing key would give null, which never equals PERMISSION_GRANTED, but the loop above
        // fills every listed key.
        if (isNetworkStatePermission == PackageManager.PERMISSION_GRANTED
            && isAccessCoarseLocation == PackageManager.PERMISSION_GRANTED
            && isAccessFineLocation == PackageManager.PERMISSION_GRANTED
            && isInternetPermission == PackageManager.PERMISSION_GRANTED
            && isWriteStoragePermission == PackageManager.PERMISSION_GRANTED
            && isReadStoragePermission == PackageManager.PERMISSION_GRANTED
            && isPhoneState == PackageManager.PERMISSION_GRANTED
            && isCameraPermission == PackageManager.PERMISSION_GRANTED
            && isAudioPermission == PackageManager.PERMISSION_GRANTED
        ) {
            // Stored in the shared flag that onCreate reads after hasSelfPermission.
            PermissionUtils.all_permission_allowed = true
            navigateTonextActivity()
            Toast.makeText(this, "All permission accepted", Toast.LENGTH_SHORT).show()

        } else {
            PermissionUtils.all_permission_allowed = false
            // On any denial the splash closes instead of navigating.
            finish()
            Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show()
        }

    }
}
