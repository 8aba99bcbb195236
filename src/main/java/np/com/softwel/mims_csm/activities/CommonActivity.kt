/*
 * Provides shared helpers that activities extending CommonActivity use for image resizing and
 * rotation, view slide animations, reading and setting form widgets, dialogs, a date picker, and
 * copying the app database to and from an export folder. Photo handling is meant to run
 * setImageOrientation first (which rewrites the EXIF tag through writeFile) and then scalePhoto,
 * which feeds getScaledBitmap and one of its two private scalers. All export and import paths are
 * built through getFileFolder, which picks app-specific or shared external storage by SDK level.
 * The date picker keeps its selected year, month and day count in captured one-element arrays that
 * its spinner listeners update and its OK button reads.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.MessageFormat
import java.util.Arrays

import kotlin.math.min

import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.YearData

open class CommonActivity : AppCompatActivity() {
    /**
     * Name of the export root folder; getFileFolder uses it under both storage layouts.
     */
    private val export_folder = "MIMS"
    /**
     * Root of the export tree on shared external storage, resolved once when the activity object
     * is constructed and used only on SDK levels up to Q.
     */
    private val export_path = Environment.getExternalStorageDirectory().toString() + "/" + export_folder + "/"
    /**
     * Database folder relative to the data directory, joined with ex_db_name in exportDB.
     */
    private val db_path = "/data/np.com.softwel.mims_csm/databases/"
    /**
     * Full path of the live database, overwritten by importDBFromSdCard; kept as a public var so
     * subclasses can point imports at another file.
     */
    var CURRENT_DB_PATH: String = Environment.getDataDirectory().toString() + "/np.com.softwel.mims_csm/databases/mims_ex.db"

    private val ex_db_name = "mims_ex.db"

    /**
     * Returns bm itself when both sides are within the limits; otherwise the longer side picks the
     * scaler, and a square image goes to the height branch. Example: 800x600 with 1024 limits is
     * returned unchanged, while 4000x3000 goes to scaleDimensFromWidth.
     */
    open fun getScaledBitmap(bm: Bitmap, bmOriginalWidth: Int, bmOriginalHeight: Int, originalWidthToHeightRatio: Double,
                             originalHeightToWidthRatio: Double, maxHeight: Int, maxWidth: Int): Bitmap {
        var bmDownsampled = bm
        if (bmOriginalWidth > maxWidth || bmOriginalHeight > maxHeight) {
            Log.v("Response", MessageFormat.format("RESIZING bitmap FROM {0}x{1} ", bmOriginalWidth, bmOriginalHeight))
            bmDownsampled =
                    if (bmOriginalWidth > bmOriginalHeight) {
                        scaleDimensFromWidth(bm, maxWidth, bmOriginalWidth, originalHeightToWidthRatio)
                    } else {
                        scaleDimensFromHeight(bm, maxHeight, bmOriginalHeight, originalWidthToHeightRatio)
                    }
            Log.v("Response", MessageFormat.format("RESIZED bitmap TO {0}x{1} ", bmDownsampled.width, bmDownsampled.height))
        }

        return bmDownsampled
    }

    /**
     * Width becomes the smaller of maxWidth and 75% of the original, and height follows the ratio.
     * Example: 4000x3000 gives min(1024, 3000) = 1024 wide and 768 high, but 1200x1000 gives
     * min(1024, 900) = 900 wide and 750 high, so the result can be smaller than the limit.
     */
    private fun scaleDimensFromWidth(bm: Bitmap, maxWidth: Int, bmOriginalWidth: Int, originalHeightToWidthRatio: Double): Bitmap {
        // Scale by the height/width ratio to maintain the image's aspect ratio
        val newWidth = min(maxWidth.toDouble(), bmOriginalWidth * 0.75).toInt()
        val newHeight = (newWidth * originalHeightToWidthRatio).toInt()
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true)
    }

    /**
     * Same as the width version but with a 55% factor. Example: 3000x4000 gives min(1024, 2200) =
     * 1024 high and 768 wide, while 1100x1100 gives 605x605.
     */
    private fun scaleDimensFromHeight(bm: Bitmap, maxHeight: Int, bmOriginalHeight: Int, originalWidthToHeightRatio: Double): Bitmap {
        // Scale by the height/width ratio to maintain the image's aspect ratio
        val newHeight = min(maxHeight.toDouble(), bmOriginalHeight * 0.55).toInt()
        val newWidth = (newHeight * originalWidthToHeightRatio).toInt()
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true)
    }

    /**
     * Waits for the first layout so the view's height is known, then places the view one height
     * above its slot and slides it down into place over 500 ms after a 200 ms delay.
     */
    open fun animateViewFromBottomToTop(view: View) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            override fun onGlobalLayout() {
                // Removing the listener makes the animation run once rather than on every later
                // layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this)

                val value = view.height
                view.translationY = -value.toFloat()
                // The view stays hidden at its offset position until the delayed animation
                // actually starts, which avoids a flash in the wrong place.
                view.visibility = View.GONE
                view.animate().translationYBy(value.toFloat()).setDuration(500).setStartDelay(200).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        view.visibility = View.VISIBLE
                    }
                }).start()

            }

        })
    }

    /**
     * Lists the export root's subfolders by name, newest first. Sorting ascending by lastModified
     * and then inserting each name at index 0 reverses the order. Returns an empty list when there
     * are no folders or listing fails.
     */
    open fun listOfFolders(): ArrayList<String> {
        val folders = ArrayList<String>()
        val files = getFileFolder("").listFiles(FileFilter { it.isDirectory })
        if (files != null && files.size > 0) {
            Arrays.sort(files) { o1, o2 ->
                if (o1.lastModified() < o2.lastModified()) -1 else if (o1.lastModified() == o2.lastModified()) 0 else 1
            }

            for (file in files) {
                folders.add(0, file.getName()) // newest folder ends up first
            }
        }
        return folders
    }


    /**
     * Returns the selected item's string form with surrounding whitespace trimmed.
     */
    fun getSpinnerValue(spinner: Spinner): String {
        var value = spinner.selectedItem.toString().trim()
        if (value.isNullOrEmpty()) value = ""
        return value
    }

    /**
     * Selects the first item whose string form equals value. If nothing matches, the current
     * selection is left as is.
     */
    fun setSpinnerValue(spinner: Spinner, value: String) {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i).toString() == value) {
                spinner.setSelection(i)
                break
            }
        }
        // This condition reduces to value == "0", which forces the first item even when another
        // item already matched.
        if (value.isNotEmpty() && !value.isBlank() && value == "0") {
            spinner.setSelection(0)
        }
    }

    fun getEditTextValue(editText: EditText): String {
        var value = editText.text.toString().trim()
        if (value.isBlank())
            value = ""
        return value
    }

    /**
     * Like the single-argument version, but blank input becomes "0" when isNumeric is 1, so
     * numeric fields never come back empty.
     */
    fun getEditTextValue(editText: EditText, isNumeric: Int): String {
        var value = editText.text.toString().trim()
        if (value.isBlank())
            value =
                if (isNumeric == 1) {
                    "0"
                } else
                    ""
        return value
    }

    fun setTextView(textView: TextView, value: String) {
        if (!value.isBlank())
            textView.text = value
        else
            textView.text = ""
    }

    fun setEditTextValue(editText: EditText, value: String) {
        if (!value.isBlank())
            editText.setText(value)
        else
            editText.setText("")
    }

    fun setEditTextErrorNull(editText: EditText) {
        editText.setText("")
        editText.error = null
    }

    /**
     * Unlike setSpinnerValue, this compares the raw item to value with equals rather than its
     * string form, so only items that are equal Strings match. The first match is also selected as
     * a side effect.
     */
    fun checkSpinnerIfContainsValue(spinner: Spinner, value: String): Boolean {
        var contains = false
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i) == value) {
                spinner.setSelection(i)
                contains = true
                break
            }
        }
        return contains
    }

    /**
     * Runs one ping to a fixed public address as a child process and blocks the calling thread
     * until it exits. Exit code 0 means online, and any other exit code or an IO or interrupt
     * failure gives false.
     */
    fun isOnline(): Boolean {
        val runtime = Runtime.getRuntime()
        try {
            val ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8")
            val exitValue = ipProcess.waitFor()
            return exitValue == 0
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * On API 18 and later this asks the location itself. Older devices fall back to the global
     * allow-mock setting, where any value other than "0", including a missing one, counts as mock.
     */
    open fun checkMockLocation(context: Context, location: Location): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return location.isFromMockProvider
        else {
            val mockLocation = Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)
            return !(mockLocation == "0")
        }
    }

    /**
     * Shows a non-cancelable message with a single OK button that only dismisses it.
     */
    open fun alertMessage(title: String?, context: Context?, message: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(false)

        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

        builder.show()
    }

    /**
     * Shows a non-cancelable confirmation where OK runs the caller's listener and Cancel cancels
     * the dialog.
     */
    open fun alertDialog(context: Context?, message: String?, dialogInterface: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Alert!!")
        builder.setMessage(message)
        builder.setCancelable(false)

        builder.setPositiveButton("OK", dialogInterface)

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        builder.show()
    }

    @SuppressLint("InflateParams")
    open fun showDatePicker(textView: TextView, title: String?, context: Context?, defaultVal: List<String>) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.date_picker_layout, null)
        val alert_dial = AlertDialog.Builder(context)
        alert_dial.setView(view)
        val title_txt = view.findViewById<TextView>(R.id.tv_title_txt)
        val sp_year = view.findViewById<Spinner>(R.id.sp_year)
        val sp_month = view.findViewById<Spinner>(R.id.sp_month)
        val sp_day = view.findViewById<Spinner>(R.id.sp_day)
        title_txt.text = title

        var yrs = YearData()
        val bsYear = yrs.bsYear

        val year_adapter = ArrayAdapter(context!!,
                android.R.layout.simple_spinner_item, bsYear)

        // Drop down layout style - list view with radio button
        year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // attaching data adapter to spinner
        sp_year.adapter = year_adapter

        // Single-element arrays let the listener objects and the OK lambda update shared values.
        // These literals are only initial values until the spinners report selections.
        val year = arrayOf("2077")
        val month = intArrayOf(1)
        // Holds the two-digit year (year % 100), which is the form nepYearData takes.
        val year1 = intArrayOf(2076)
        val day = intArrayOf(30)

        val default_year = defaultVal[0]
        val default_month = defaultVal[1].toInt()
        // last month for which the day list was loaded
        var m1 = default_month
        val default_day = defaultVal[2].toInt()

        setSpinnerValue(sp_year, default_year)
        setSpinnerValue(sp_month, default_month.toString())

        var yearDat = YearData()
        // The day count for the default month, for example year 2077 becomes 77 before lookup. The
        // days are loaded before the default day is selected because loading replaces the day
        // adapter.
        day[0] = yearDat.nepYearData((default_year.toInt() % 100), default_month)

        loadDaysList(context, sp_day, day)
        setSpinnerValue(sp_day, default_day.toString())

        // Records the chosen year and its two-digit form. The day list is not reloaded here, so
        // the new year takes effect the next time the month changes.
        sp_year.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view1: View, position: Int, id: Long) {

                year[0] = getSpinnerValue(sp_year)
                year1[0] = year[0].toInt() % 100

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        sp_month.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The day list is reloaded only when the month differs from m1, so repeated selection
            // events for the same month keep the current day choice.
            override fun onItemSelected(parent: AdapterView<*>?, view1: View, position: Int, id: Long) {

                month[0] = getSpinnerValue(sp_month).toInt()

                if (month[0] != m1) {
                    m1 = month[0]
                    val data = YearData()
                    day[0] = data.nepYearData(year1[0], month[0])
                    loadDaysList(context, sp_day, day)
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Pads month and day to two digits. Example: year "2077", month 3 and day "7" produce
        // "2077-03-07".
        alert_dial.setPositiveButton("OK") { dialog, _ ->
            var monthStr = month[0].toString()
            var day = getSpinnerValue(sp_day)
            if (month[0] < 10) {
                monthStr = "0$monthStr"
            }
            if (day.toInt() < 10) {
                day = "0$day"
            }
            val dateVal = year[0] + "-" + monthStr + "-" + day
            textView.text = dateVal
            dialog.dismiss()
        }
        alert_dial.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        alert_dial.setCancelable(false)
        alert_dial.create().show()
    }

    /**
     * days_list[0] is the day count passed to getDayList. Installing a new adapter replaces
     * whatever day was selected before.
     */
    fun loadDaysList(context: Context?, spinner: Spinner, days_list: IntArray) {
        var yrs = YearData()
        val day_list = yrs.getDayList(days_list[0])

        val day_adapter = ArrayAdapter(context!!,
                android.R.layout.simple_spinner_item, day_list)

        // Drop down layout style - list view with radio button
        day_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // attaching data adapter to spinner
        spinner.adapter = day_adapter
    }

    @Throws(IOException::class)
    open fun convertFileIntoByteArray(path: String?): ByteArray? {
        val fis = FileInputStream(path)
        val bos = ByteArrayOutputStream()
        var k: Int
        val b = ByteArray(1024)
        // Reads 1 KB chunks until read returns -1, then closes the file. A missing path throws
        // FileNotFoundException.
        fis.use {
            do {
                k = fis.read(b)
                if (k == -1) {
                    break
                }

                bos.write(b, 0, k)
            } while (true)
        }
        return bos.toByteArray()
    }

    /**
     * Reads the EXIF orientation and rotates the bitmap by 90, 180 or 270 degrees to match. Any
     * other tag value, including flips, leaves it unrotated. If reading EXIF throws IOException,
     * the input bitmap is returned unchanged.
     */
    open fun setImageOrientation(file_path: File, bitmap_file: Bitmap): Bitmap {
        var bm = bitmap_file
        try {

            val orientation = ExifInterface(file_path.canonicalPath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            val rotationAngle =
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                            90
                        }

                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                            180
                        }

                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                            270
                        }
                        else -> {
                            0
                        }
                    }
            if (rotationAngle != 0) {

                val width = bm.width
                val height = bm.height

                val matrix = Matrix()
                matrix.preRotate(rotationAngle.toFloat())
                // Builds the rotated bitmap over the full source area. The copy then makes it a
                // mutable ARGB_8888 bitmap.
                bm = Bitmap.createBitmap(bitmap_file, 0, 0, width, height, matrix, false)
                bm = bm.copy(Bitmap.Config.ARGB_8888, true)
            }
            // Writes the orientation value that was just read back into the file's EXIF.
            writeFile(file_path, orientation)

        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return bm
    }

    /**
     * Sets the orientation tag, saves it to the file, and re-reads it for the log. IO errors are
     * printed and swallowed.
     */
    open fun writeFile(photo: File, orientation: Int) {
        try {
            var ei = ExifInterface(photo.canonicalPath)
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            ei.saveAttributes()

            val orientationStr = ei.getAttribute(ExifInterface.TAG_ORIENTATION)
            Log.v("Orientation:", "" + orientationStr)

        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Slides the view down by its own height while fading it out. When t is 1, it also returns
     * c_view to translationY 0 over 30 ms.
     */
    open fun slideDown(view: View, t: Int, c_view: View) {
        view.animate()
                .translationY(view.height.toFloat())
                .alpha(0.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (t == 1) c_view.animate().translationY(0F).setDuration(30)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                    }
                                })
                        // Restores alpha and position before hiding the view, so a later show
                        // starts from its normal place.
                        view.alpha = 1.0f
                        view.translationY = 0f
                        view.visibility = View.GONE
                    }
                })
    }

    /**
     * Applies the 1024x1024 limits with the image's own aspect ratios. See getScaledBitmap and its
     * scalers for how the final size can fall below 1024.
     */
    open fun scalePhoto(bm: Bitmap): Bitmap {
        val bmOriginalWidth = bm.width
        val bmOriginalHeight = bm.height
        val originalWidthToHeightRatio = 1.0 * bmOriginalWidth / bmOriginalHeight
        val originalHeightToWidthRatio = 1.0 * bmOriginalHeight / bmOriginalWidth
        val maxHeight = 1024
        val maxWidth = 1024
        return getScaledBitmap(bm, bmOriginalWidth, bmOriginalHeight, originalWidthToHeightRatio, originalHeightToWidthRatio, maxHeight, maxWidth)
    }

    /**
     * Slides the view up by its height while fading it, then hides and resets it. When i is 1,
     * c_view returns to translationY 0 over 100 ms. After that, every view in views slides in from
     * the left, but only if isUtilityClicked is true.
     */
    open fun slidedup(view: View, i: Int, c_view: View, views: Array<View>, isUtilityClicked: Boolean = false) {
        view.animate()
                .translationY(-view.height.toFloat())
                .alpha(0.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = View.GONE
                        view.alpha = 1f
                        view.translationY = 0f
                        if (i == 1) {
                            c_view.animate().translationY(0f).setDuration(100)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            for (v in views) {
                                                if (isUtilityClicked) {
                                                    slideRight(v)
                                                }
                                            }

                                        }
                                    })
                        }

                    }
                })
    }

    private fun slideRightNow(view: View) {
        // Starts one full width to the left and fades in while moving to 0 over 500 ms.
        view.translationX = -view.width.toFloat()
        view.animate()
                .translationX(0f)
                .setDuration(500)
                .alpha(1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                    }
                })
    }

    /**
     * Makes the view visible but transparent. If it has no height yet, the slide is posted so it
     * runs after layout, when width is known.
     */
    open fun slideRight(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        if (view.height > 0) {
            slideRightNow(view)
        } else {
            view.post {
                slideRightNow(view)
            }
        }
    }

    /**
     * Above Q it returns the app-specific external folder, which may be null (the !! then throws).
     * Otherwise it uses the shared export path and creates the folder if needed. An empty
     * folder_name gives the export root. Example: "b1" maps to MIMS/b1 under either root.
     */
    open fun getFileFolder(folder_name: String): File {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (folder_name == "") {
                getExternalFilesDir("$export_folder/")!!
            } else {
                getExternalFilesDir("$export_folder/$folder_name/")!!
            }
        } else {
            if (folder_name == "") {
                val folder = File(export_path + "/")
                if (!folder.exists())
                    folder.mkdirs()
                folder
            } else {
                val folder = File(export_path + "/" + folder_name + "/")
                if (!folder.exists())
                    folder.mkdirs()
                folder
            }
        }
    }

    open fun getFile(folder_name: String, file_name: String): File {
        val fileFolderPath = getFileFolder(folder_name)
        return File(fileFolderPath, file_name)
    }

    /**
     * Copies the app database into a folder named db_name as db_name.db. For example, "b1" is
     * written to MIMS/b1/b1.db, and an existing file there is overwritten. Returns false on IO
     * failure.
     */
    open fun exportDB(db_name: String): Boolean {
        val sd = Environment.getExternalStorageDirectory()
        val data = Environment.getDataDirectory()
        var source: FileChannel
        var destination: FileChannel
        val createdClsBatch = getFileFolder(db_name)
        if (!createdClsBatch.exists())
            createdClsBatch.mkdirs()
        val currentDBPath = "$db_path$ex_db_name"
        val backupDBPath = "$db_name.db"
        val currentDB = File(data, currentDBPath)
        val backupDB = getFile("$db_name/", backupDBPath)
        try {
            source = FileInputStream(currentDB).channel
            source.use {
                destination = FileOutputStream(backupDB).channel
                // One transferFrom call copying source.size() bytes from position 0; an IOException
                // makes the method return false, and both channels are closed either way.
                destination.use { destination.transferFrom(source, 0, source.size()) }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Copies report's .db file from the export folder over the database at CURRENT_DB_PATH.
     * Returns false if the export root is not writable or on any exception. An empty report throws
     * inside substring and is caught the same way.
     */
    open fun importDBFromSdCard(report: String): Boolean {
        try {
            val sd = getFileFolder("");
            val data = Environment.getDataDirectory()

            if (sd.canWrite()) {
                // A name starting with "_" first tries "<report>.db" and otherwise falls back to
                // the name without the underscore. Example: "_b1" looks for _b1/_b1.db, then
                // _b1/b1.db.
                val file: String = if (report.substring(0, 1) == "_") {
                    if (File(getFileFolder(report), "$report.db").exists()) {
                        "$report.db"
                    } else {
                        "${report.substring(1)}.db"
                    }
                } else {
                    "$report.db"
                }


                val semp = File(data, CURRENT_DB_PATH)
                val sde = File("$sd/$report", file)

                // Both channels are closed by use whether or not the transfer succeeds, and a
                // failure leaves the method returning false.
                FileInputStream(sde).channel.use { src ->
                    FileOutputStream(semp).channel.use { dst -> dst.transferFrom(src, 0, src.size()) }
                }

                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
