package np.com.softwel.mims_csm

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.Locale
import np.com.softwel.mims_csm.activities.SplashScreenActivity
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part that a device would play: the web stand-in of stubs/ running, the device's
 * database paths leading to the app's database, permissions granted, screens written as PNGs.
 */
object Host {
    private var stub: Process? = null

    /** The address stubs/hosts gives the service's host names. */
    private val address = File("stubs/hosts").readText().trim().split(Regex("\\s+"))[0]

    /** Starts stubs/MimsStub.java on port 80 of that address unless something answers there. */
    fun startStub() {
        if (answers()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        stub = ProcessBuilder(java, "stubs/MimsStub.java", "stubs/seed.tsv", "target/stub-store", "80", address)
                .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub?.destroy() })
        val until = System.currentTimeMillis() + 60_000
        while (!answers()) {
            check(System.currentTimeMillis() < until) { "the stand-in did not start: see target/stub.log" }
            Thread.sleep(200)
        }
    }

    private fun answers() = try { Socket(address, 80).close(); true } catch (e: Exception) { false }

    /**
     * On a device <data>/data/<package> and <data>/<data>/<package> (the paths CommonActivity's
     * exportDB and importDBFromSdCard name) are both the app's folder; here both are linked to it.
     */
    fun linkDatabasePaths() {
        val app = RuntimeEnvironment.getApplication()
        val appDir = app.getDatabasePath("mims_ex.db").parentFile!!.apply { mkdirs() }.parentFile!!
        val data = Environment.getDataDirectory()
        for (parent in listOf(File(data, "data"), File(data, data.path))) {
            val link = File(parent, app.packageName).toPath()
            parent.mkdirs()
            Files.deleteIfExists(link)
            Files.createSymbolicLink(link, appDir.toPath())
        }
    }

    /**
     * What a freshly installed app on a device has, with the stand-in running: the database paths
     * linked, the preferences empty (PreferenceDelegate keeps its file open across Robolectric's
     * tests), Wi-Fi connected, a camera app; the permissions granted unless the user is still to
     * [grant] them.
     */
    fun setUp(grant: Boolean = true) {
        startStub()
        linkDatabasePaths()
        val pref = PreferenceDelegate
        pref.init(RuntimeEnvironment.getApplication())
        pref.edited = 0; pref.uploaded = 0; pref.user_flag = 0; pref.synced_from_server_flag = 0
        pref.username = ""; pref.password = ""; pref.uuid = ""; pref.db_name = ""; pref.substringed_db_name = ""
        pref.project_type = ""; pref.project_id = ""; pref.project_name = ""; pref.municipality_code = ""; pref.group = "0"
        if (grant) grantAll(*SplashScreenActivity().PERMISSIONS_ARRAY)
        connectWifi()
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // Material's SnackbarManager is a process-wide singleton: drop the last test's snackbar.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
        // FileProvider keeps the roots it read in a static map, which outlives a test's folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** A connected Wi-Fi network named as a device names it (Robolectric's have no type name). */
    fun connectWifi() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        shadowOf(manager).setActiveNetworkInfo(wifi)
    }

    fun grantAll(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    /**
     * Answers the permission prompt the activity raised, as a user would: each permission is
     * granted unless [deny] names it.
     */
    fun answerPermissionPrompt(activity: Activity, vararg deny: String) {
        val shadow = shadowOf(activity)
        val asked = shadow.lastRequestedPermission
        shadow.nextStartedActivity // the prompt itself
        val granted = asked.requestedPermissions.filter { it !in deny }.toTypedArray()
        grantAll(*granted)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) {
                    if (asked.requestedPermissions[it] in deny) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
                })
    }

    /** Runs [block] on a device set to Nepali, whose numbers have Devanagari digits. */
    fun inNepali(block: () -> Unit) {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("ne", "NP"))
        try { block() } finally { Locale.setDefault(locale) }
    }

    /**
     * The device's camera app answering the image-capture intent the activity just started: it
     * writes a blue 640x480 JPEG to the uri it was handed and returns OK. Returns that uri.
     */
    fun answerCamera(activity: Activity): Uri {
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        check(asked.action == MediaStore.ACTION_IMAGE_CAPTURE) { asked }
        val uri = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
        idle()
        return uri
    }

    /** Runs the main looper for the given time, as the device's clock would. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets background work (AsyncTasks) finish, running the main looper meanwhile. */
    fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * The snackbar text on the activity's screen once [expected] shows (a new snackbar first waits
     * for the one before it to slide away), else the last one seen.
     */
    fun snackbar(activity: Activity, expected: String): String? {
        var last: String? = null
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) last = (v as TextView).text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        repeat(50) {
            idle(100)
            walk(activity.window.decorView)
            if (last == expected) return last
            Thread.sleep(10)
        }
        return last
    }

    /** Draws the activity's window into target/screens/<name>.png and returns the file. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
