/*
 * Drives the form for one construction observation, identified by form_id. Category, item and
 * sub-item spinners cascade from the internal database. A GPS fix fills the coordinates, the
 * construction date and its toBS-converted form. Photos, one audio clip and one video are kept as
 * blobs in the external database's "file" table under the same form_id. Save validates the form,
 * then inserts or updates the construction_observation_detail row and calls exportDB. Leaving
 * without saving calls importDBFromSdCard for a form that already has a saved row, or deletes the
 * new form's files. Camera results come back through onActivityResult, recorder limits through
 * onInfo, and GPS fixes through locationChanged.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_observation.*

import np.com.softwel.asmfieldmonitoring.GPS
import np.com.softwel.asmfieldmonitoring.IGPSActivity
import np.com.softwel.mims_csm.DateConversion
import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.Validation
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.mims_csm.models.FileModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

class ObservationActivity : CommonActivity(), IGPSActivity, MediaRecorder.OnInfoListener {
    var fm: FileModel? = null
    /**
     * Its own instance is built and attached by every run of getImageData, so this field always
     * points at the adapter the image grid currently uses.
     */
    var imageAdapter: ImageAdapter? = null
    var videoAdapter: VideoAdapter? = null
    /**
     * Backing lists for the three cascading spinners. Each is rebuilt from scratch with "Select"
     * at position 0; the sub-item list also ends with "Other".
     */
    private val list_cat = ArrayList<String>()
    private val list_item = ArrayList<String>()
    private val list_sub_item = ArrayList<String>()
    private val sqlt_in by lazy { InternalDatabase(applicationContext) }
    private val sqlt by lazy { ExternalDatabase(applicationContext) }
    private val pref = PreferenceDelegate
    private var flag = 0
    private var audio_stopped = 0
    /**
     * Scopes every category, item and sub-item query. It comes from the "component" intent extra,
     * else from the preference project_type, and setItemValues replaces it with the stored row's
     * value.
     */
    private var component = ""
    private var mainCategory = ""
    /**
     * mc and iv hold the category and item that the next spinner was last loaded for. The
     * selection listeners compare against them to skip needless reloads.
     */
    private var mc = ""
    private var itemsVal = ""
    private var iv = ""
    private var subItemsVal = ""
    private var siv = ""
    /**
     * File rows replaced when img_edit or vid_edit is 1. They are set from the tapped grid entry
     * in the adapters' Edit buttons.
     */
    private var img_file_id = ""
    private var vid_file_id = ""
    var dateTime: String = ""
    var nep_dateTime: String = ""
    /**
     * Name of the photo being taken. It is set by open() and read again in onActivityResult, so
     * the result must belong to the latest open() call.
     */
    private var fileName = "no_image.jpg"
    private var project_id = ""
    private var subProjectId = ""
    private var uuid = ""
    /**
     * For a new form this is uuid + "_" + (last id + 1): with a uuid of abc and a last id of 4 it
     * becomes abc_5. In edit mode it comes from the intent.
     */
    private var form_id = ""
    private var dbName = ""
    private var subCatId = ""
    /**
     * 1 when the screen is opened for an existing form. Location and date then cannot be
     * refetched, saveDetails leaves them out, and setItemValues restores the fields.
     */
    private var edit = 0
    private var edited = 0
    private var back_flag = 0
    /**
     * Read from preferences. When it is 1, the delete dialogs for the image grid, the video grid
     * and the audio name turn into edit (replace) dialogs.
     */
    private var uploaded = 0
    /**
     * 0 means the next camera or video result adds a new file row, and 1 means it replaces the row
     * in img_file_id or vid_file_id.
     */
    private var img_edit = 0
    private var vid_edit = 0
    private var gps: GPS? = null
    /**
     * Set to 1 by the location button and cleared by the first accepted fix, so later fixes from
     * the same GPS do not overwrite the fields.
     */
    private var locationFlag = 0
    /**
     * videoName is the full path handed to Video_Record, and v_name is the bare timestamped file
     * name.
     */
    private var videoName = ""
    private var v_name = ""

    //location
    lateinit var gpsTime: Date
    /**
     * Image rows shown by ImageAdapter. getImageData only appends, so img_run clears the list
     * first.
     */
    var list_model: ArrayList<FileModel> = ArrayList<FileModel>()
    /**
     * Video rows shown by VideoAdapter; the video button refuses a new one once it holds one
     * entry.
     */
    var list_model2: ArrayList<FileModel> = ArrayList<FileModel>()
    /**
     * Audio rows for this form, refilled by getAudioData.
     */
    var image_list: ArrayList<FileModel> = ArrayList<FileModel>()
    /**
     * Row count of the image grid, for example 4 photos in 3 columns gives ceil(4 / 3.0) = 2. The
     * grid's touch listener reads it.
     */
    var num_of_rows = 0.0

    /**
     * Request code that pairs startActivityForResult in open() with the check in onActivityResult.
     */
    var CAMERA_RESULT = 1

    //audioRecord
    private var myAudioRecorder: MediaRecorder? = null
    private var m: MediaPlayer? = null
    var prev_au: String = ""


    /**
     * Path of the audio file being recorded or last loaded. saveAudio reads it into a blob and
     * then deletes the file.
     */
    private var outputFile: String? = null

    var audio_name: String = "no_audio.mp3"

    var au_file_id = 0
    /**
     * Bytes of the stored clip that the play button writes to a temporary file. It starts empty
     * and is filled by getAudioData.
     */
    var audio_blob: ByteArray = "".toByteArray()
    var cameraDone = 0
    /**
     * Reload runnables built in onCreate. img_run runs after a camera result or an image delete,
     * and vid_run runs in onResume and after a video delete.
     */
    var img_run: Runnable? = null
    var vid_run: Runnable? = null
    /**
     * Target the camera writes the full-size photo to. onActivityResult reads the bitmap back from
     * it.
     */
    var uriSavedImage: Uri? = null
    private lateinit var imagesFolder: File

    /**
     * Fills the category spinner for the current component. If the query returns two categories,
     * the list becomes Select plus those two, so position 0 is the "Select" that checkValidation
     * rejects.
     */
    private fun loadCategory() {
        list_cat.clear()

        val list = sqlt_in.getMainCategory(component)
        list_cat.add("Select")
        if (list.isNotEmpty()) {
            list_cat.addAll(list)
        }
        val adapter = ArrayAdapter(
            this,
            R.layout.custom_spinner,
            list_cat
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        main_category.adapter = adapter

    }

    /**
     * Needs component and mainCategory set first. Giving the spinner a new adapter shows its first
     * entry, "Select", until a restored or chosen item is set.
     */
    private fun loadItems() {
        list_item.clear()

        val list = sqlt_in.getItemsFromCategory(component,mainCategory)
        list_item.add("Select")
        if (list.isNotEmpty()) {
            list_item.addAll(list)
        }
        val adapter = ArrayAdapter(
            this,
            R.layout.custom_spinner,
            list_item
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        items.adapter = adapter

    }

    /**
     * Keyed by component, category and item together. "Other" is always appended last, and
     * choosing it reveals the free-text other_sub_items field.
     */
    private fun loadSubItems() {
        list_sub_item.clear()

        val list = sqlt_in.getSubItemsFromCategory(component,mainCategory,itemsVal)
        list_sub_item.add("Select")
        if (list.isNotEmpty()) {
            list_sub_item.addAll(list)
        }
        list_sub_item.add("Other")
        val adapter = ArrayAdapter(
            this,
            R.layout.custom_spinner,
            list_sub_item
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        sub_items.adapter = adapter

    }

    /**
     * Builds one ContentValues from the form and returns the result of the update or insert. uuid,
     * ids, coordinates and both dates go in only for a new form, so editing keeps the first
     * recorded fix.
     */
    private fun saveDetails(): Boolean {
        val values = ContentValues()

        if (edit == 0) {
            values.put("uuid", uuid)
            values.put("form_id",form_id)
            values.put("project_id",project_id)
            values.put("latitude", getEditTextValue(et_latitude))
            values.put("longitude", getEditTextValue(et_longitude))
            values.put("altitude", getEditTextValue(et_elevation))
            values.put("cons_date", getEditTextValue(et_cons_date))
            values.put("nep_cons_date", tv_nep_cons_date.text.toString())

        }

        values.put("component",component)
        values.put("main_category",getSpinnerValue(main_category))
        values.put("items",getSpinnerValue(items))
        values.put("sub_items",getSpinnerValue(sub_items))
        values.put("other_sub_items",getEditTextValue(other_sub_items))
        values.put("implementation",getSpinnerValue(implementation))
        values.put("location",getEditTextValue(location))
        values.put("type",getEditTextValue(type))
        values.put("quantity",getEditTextValue(quantity))
        values.put("unit",getEditTextValue(unit))
        values.put("observation_notes",getEditTextValue(observation_notes))
        values.put("observation_rating",getSpinnerValue(observation_rating))
        values.put("completion",getSpinnerValue(completion))
        values.put("completion_target",getEditTextValue(completion_target))


        // An existing row for this form_id is updated in place; otherwise a new row is inserted.
        return if (sqlt.getRowCountWhere("construction_observation_detail", " WHERE form_id='$form_id'")) {
            sqlt.updateDataTableWhere(values, "form_id='$form_id'", "construction_observation_detail")

        } else {
            sqlt.insertDataInTable(values, "construction_observation_detail")
        }


    }

    /**
     * Restores a saved form. Each spinner's list is loaded for its parent value before the child
     * value is set, and mc and iv are set to the restored values so the selection listeners do not
     * reload and reset them afterwards. If several rows come back, the last one wins.
     */
    private fun setItemValues() {
        val list = sqlt.getAllObservationValues(form_id)
        for (i in list.indices) {
            project_id = list[i].project_id.toString()
            component = list[i].component.toString()
            mainCategory = list[i].main_category.toString()
            mc = mainCategory
            setSpinnerValue(main_category, mainCategory)
            loadItems()
            itemsVal = list[i].items.toString()
            iv = itemsVal
            setSpinnerValue(items, itemsVal)
            loadSubItems()
            subItemsVal = list[i].sub_items.toString()
            siv = subItemsVal
            setSpinnerValue(sub_items, subItemsVal)
            setEditTextValue(other_sub_items, list[i].other_sub_items.toString())
            setSpinnerValue(implementation, list[i].implementation.toString())
            setEditTextValue(location, list[i].location.toString())
            setEditTextValue(type, list[i].type.toString())
            setEditTextValue(quantity, list[i].quantity.toString())
            setEditTextValue(unit, list[i].unit.toString())
            setEditTextValue(observation_notes, list[i].observation_notes.toString())
            setSpinnerValue(observation_rating, list[i].observation_rating.toString())
            setSpinnerValue(completion, list[i].completion.toString())
            setEditTextValue(completion_target, list[i].completion_target.toString())

            setEditTextValue(et_latitude, list[i].latitude.toString())
            setEditTextValue(et_longitude, list[i].longitude.toString())
            setEditTextValue(et_elevation, list[i].altitude.toString())
            setEditTextValue(et_cons_date, list[i].cons_date.toString())
            tv_nep_cons_date.text = list[i].nep_cons_date.toString()

        }
    }

    /**
     * Checks run in order and the first failure returns false, so at most one message shows per
     * Save press. A completion target is needed only while completion is "Ongoing"; "Completed"
     * fills it with 100.
     */
    fun checkValidation(): Boolean {
        if (!Validation.checkValidSelectedItem(main_category, "Select", "Please select Observation Category")) {
            return false
        }

        if (!Validation.checkValidSelectedItem(items, "Select", "Please select Items")) {
            return false
        }

        if (!Validation.checkValidSelectedItem(sub_items, "Select", "Please select Sub Items")) {
            return false
        }
        // Latitude is filled only by a GPS fix, so this check enforces that a location was
        // captured.
        if (!Validation.hasTextAndNonZero(et_latitude, "GPS आवश्यक छ")) {
            return false
        }
        if (!Validation.checkValidSelectedItem(completion, "Select", "Please select Completion status")) {
            return false
        }
        if (getSpinnerValue(completion) == "Ongoing") {
            if (!Validation.hasText(completion_target, "Please type complete target days")) {
                return false
            }

        }

        return true

    }


    /**
     * Reloads the audio state. With no audio rows, recording is re-enabled and the list is hidden.
     * Otherwise the last matching row sets the shown name, outputFile and audio_blob.
     */
    fun getAudioData() {

        image_list = sqlt.getFile(form_id, "Audio")
        if (image_list.size <= 0) {
            record!!.isEnabled = true
            tl_audio_list!!.visibility = View.GONE
        }

        for (i in image_list.indices) {
            au_file_id = image_list[i].file_id!!
            val form_id = image_list[i].form_id.toString()
            val file_name = image_list[i].file_name.toString()
            val file_type = image_list[i].file_type.toString()
            val file_b = image_list[i].file_b!!
            // The local form_id shadows the field, so this compares the row's form_id with
            // this.form_id.
            if (form_id == this.form_id) {
                tl_audio_list!!.visibility = View.VISIBLE
                tv_audio_name!!.text = file_name
                outputFile = getFile("", file_name).toString()
                audio_blob = file_b
            }
        }

    }

    /**
     * Copies this form's image rows into the list_model field. The local list_model shadows it,
     * and rows are appended, so callers clear the field first. The method then attaches a new
     * ImageAdapter and recomputes num_of_rows from the grid's count.
     */
    fun getImageData() {

        val list_model = sqlt.getFile(form_id, "Image")
        for (i in list_model.indices) {
            val fileId = list_model[i].file_id
            val formId = list_model[i].form_id.toString()
            val fileName = list_model[i].file_name.toString()
            val fileNote = list_model[i].file_note.toString()
            val fileType = list_model[i].file_type.toString()
            val uuid = list_model[i].uuid.toString()
            val file_b = list_model[i].file_b

            if (formId == form_id) {
                val model = FileModel()
                model.file_id = fileId
                model.form_id = formId
                model.file_name = fileName
                model.file_note = fileNote
                model.file_type = fileType
                model.uuid = uuid
                model.file_b = file_b
                this.list_model.add(model)


            }
        }
        // With photos present, the grid shows and the heading gets a down arrow.
        if (this.list_model.size > 0) {
            gv_image!!.visibility = View.VISIBLE
            tv_image.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                android.R.drawable.arrow_down_float,
                0
            )
        }

        imageAdapter = ImageAdapter(this)
        gv_image!!.adapter = imageAdapter
        num_of_rows = Math.ceil(gv_image!!.count / gv_image!!.numColumns.toDouble())
    }

    /**
     * Same copy for video rows into list_model2. When onCreate calls it, videoAdapter is not built
     * yet, so the grid gets its adapter when onResume runs vid_run.
     */
    fun getVideoData() {

        val list_model = sqlt.getFile(form_id, "Video")
        for (i in list_model.indices) {
            val fileId = list_model[i].file_id
            val formId = list_model[i].form_id.toString()
            val fileName = list_model[i].file_name.toString()
            val fileNote = list_model[i].file_note.toString()
            val fileType = list_model[i].file_type.toString()
            val uuid = list_model[i].uuid.toString()
            val file_b = list_model[i].file_b

            if (formId == form_id) {
                val model = FileModel()
                model.file_id = fileId
                model.form_id = formId
                model.file_name = fileName
                model.file_note = fileNote
                model.file_type = fileType
                model.uuid = uuid
                model.file_b = file_b
                this.list_model2.add(model)


            }
        }
        if (list_model2.size > 0) {
            gv_video!!.visibility = View.VISIBLE
        }

        gv_video!!.adapter = videoAdapter

    }



    /**
     * Mock fixes are rejected before anything else. A real fix fills the fields only while
     * locationFlag is 1, that is, once per press of the location button.
     */
    override fun locationChanged(location: Location) {

        if (checkMockLocation(applicationContext, location)) {
            Toast.makeText(applicationContext,"Mock location is not allowed",Toast.LENGTH_SHORT).show()
            return
        }
        // Formats the fix's time in the fixed zone GMT+5:45 whatever the device's zone, as
        // "yyyy-MM-dd HH:mm".
        val s = SimpleDateFormat("yyyy-MM-dd HH:mm")
        s.timeZone = TimeZone.getTimeZone("GMT+5:45")
        gpsTime = Date(location.time)
        // Rounds to at most 8 decimal places before storing. For example, 27.123456789 becomes
        // 27.12345679. Altitude and accuracy keep 3 places. The digits and point are Latin whatever
        // the device's language, since toDouble reads no others.
        val latinDigits = DecimalFormatSymbols(Locale.US)
        val f = DecimalFormat("##.########", latinDigits)
        if (locationFlag == 1) {
            val latitude = f.format(location.latitude).toDouble()
            et_latitude!!.setText(latitude.toString())
            val longitude = f.format(location.longitude).toDouble()
            et_longitude!!.setText(longitude.toString())
            val ff = DecimalFormat("##.###", latinDigits)
            val altitude = ff.format(location.altitude).toDouble()
            et_elevation!!.setText(altitude.toString())
            val fff = DecimalFormat("##.###", latinDigits)
            // Shown with a unit suffix: an accuracy of 4.5678 is stored as 4.568 and displayed as
            // "4.568 m".
            val accuracy = fff.format(location.accuracy).toFloat()
            et_accuracy!!.setText(accuracy.toString() + " m")
            dateTime = s.format(gpsTime)
            et_cons_date!!.setText(dateTime)
            // "yyyy-MM-dd HH:mm" is split at the space, and the date part is split at the dashes
            // into year, month and day integers for toBS. The time part is appended to the
            // converted date.
            val dateSplits = dateTime.split(" ").toTypedArray()
            val dates = dateSplits[0].split("-").toTypedArray()
            nep_dateTime =
                DateConversion().toBS(
                    dates[0].toInt(),
                    dates[1].toInt(),
                    dates[2].toInt()
                ) + " " + dateTime.split(" ").toTypedArray()[1]
            tv_nep_cons_date.text = nep_dateTime
            // Clearing the flag ignores further fixes until the button is pressed again, and hides
            // the progress bar.
            locationFlag = 0
            gps_progress_bar.visibility = View.GONE
        }
    }


    //camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture takes the else branch and saves nothing.
        if (resultCode == RESULT_OK && requestCode == CAMERA_RESULT) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(
                    applicationContext.contentResolver, uriSavedImage
                )
                // The photo is scaled, turned by setImageOrientation using the captured file, and
                // compressed to JPEG at quality 78 in memory. Only these bytes are stored.
                val bitmap_scale = scalePhoto(bitmap)
                val bos = ByteArrayOutputStream()
                val myBitmap: Bitmap
                val destination = getFile(dbName, fileName)
                myBitmap = setImageOrientation(destination, bitmap_scale)
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 78, bos)
                cameraDone = 1

                val fileNote: String =
                    et_img_caption!!.text.toString()
                // A new photo gets a full row with its name, caption and blob. In edit mode only
                // the blob of row img_file_id is replaced, so its name and caption stay.
                if (img_edit == 0) {
                    val fileValues = ContentValues()
                    fileValues.put("form_id", form_id)
                    fileValues.put("file_name", fileName)
                    fileValues.put("file_note", fileNote)
                    fileValues.put("file_type", "Image")
                    fileValues.put("file_b", bos.toByteArray())
                    sqlt.insertDataInTable(fileValues, "file")

                } else {
                    val fileValues = ContentValues()
                    fileValues.put("file_b", bos.toByteArray())
                    sqlt.updateDataTableWhere(
                        fileValues,
                        "file_id=" + img_file_id,
                        "file"
                    )
                }
                // After the blob is stored, the camera's file is removed, so the photo lives only
                // in the database.
                if (destination.exists()) {
                    destination.delete()
                }
                // Rebuilds the grid from the database so the new or replaced photo shows.
                runOnUiThread(img_run)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The caption box is cleared whether or not the capture succeeded.
            et_img_caption!!.setText("")
        } else {
            cameraDone = 0
            et_img_caption!!.setText("")
        }
    }

    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!!")
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setMessage("Are you sure you want to leave this page? Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.")
        // For a form that already has a saved row, importDBFromSdCard(dbName) is run before
        // leaving. It is the counterpart of exportDB on Save, and the dialog text says unsaved
        // changes are discarded. A new form's photos, audio and video are deleted instead, since
        // the next new form gets the same form_id. The same step appears in btn_cancel and the
        // home button.
        builder.setPositiveButton("OK") { dialog, which ->
            if (sqlt.getRowCountWhere("construction_observation_detail", " WHERE form_id='$form_id'")) {
                importDBFromSdCard(dbName)
            } else {
                sqlt.deleteData("form_id", form_id, "file")
            }

            // The list screen is started again and this one finished, so going back never returns
            // to a discarded form.
            val intent = Intent(this@ObservationActivity, ObservationListActivity::class.java)
            startActivity(intent)
            finish()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> return@setNegativeButton }
        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Content must be set before any synthetic view property such as main_category is touched.
        setContentView(R.layout.activity_observation)


        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Preferences are initialised before dbName, uuid, project_id and uploaded are read from
        // them.
        pref.init(applicationContext)
        dbName = pref.db_name

        component = intent.getStringExtra("component") ?: pref.project_type
        uuid = pref.uuid
        project_id = pref.project_id
        uploaded = pref.uploaded
        edit = intent.getIntExtra("edit", 0)
        if (edit == 0) {
            // New forms take the next id after the last stored one for this uuid. The
            // delete-on-leave branch relies on that id being reused.
            val lastId = sqlt.fetchLastId("construction_observation_detail", uuid)
            form_id = uuid + "_" + (lastId + 1)
        } else {
            form_id = intent?.getStringExtra("form_id").toString()
        }
        // form_id must be fixed before these loads, which filter by it.
        loadCategory()
        getImageData()
        getAudioData()
        getVideoData()

        main_category.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mainCategory = getSpinnerValue(main_category)
                // Items are reloaded only when the category differs from mc, the category they were
                // last loaded for. For a new form mc is empty, so any real selection reloads. In
                // edit mode the restored category does not reload.
                if (mainCategory!=mc) {
                    mc = mainCategory
                    loadItems()

                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        items.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                itemsVal = getSpinnerValue(items)
                // Same guard as the category listener: sub-items are reloaded only when the item
                // differs from iv, the restored or last loaded item.
                if (itemsVal!=iv) {
                    iv = itemsVal
                    loadSubItems()

                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        sub_items.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                subItemsVal = getSpinnerValue(sub_items)
                // "Other" reveals the free-text sub-item field. Any other choice hides it and
                // clears its error.
                if (subItemsVal=="Other") {

                    other_sub_items!!.visibility = View.VISIBLE

                } else {
                    other_sub_items!!.visibility = View.GONE
                    setEditTextErrorNull(other_sub_items!!)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        fab_location!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Editing an existing form refuses a new fix. This matches saveDetails, which
                // leaves location and date out on update.
                if (edit == 1) {
                    Toast.makeText(this@ObservationActivity.applicationContext,"Cannot edit the location and date",Toast.LENGTH_SHORT).show()
                    return
                }
                // A GPS started by an earlier press is stopped before the new one replaces it.
                gps?.stopGPS()
                // The activity is both context and listener, so fixes arrive in locationChanged.
                gps = GPS(
                    this@ObservationActivity,
                    this@ObservationActivity
                )
                gps_progress_bar.visibility = View.VISIBLE
                locationFlag = 1
            }
        })

        completion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val completStatus: String  = getSpinnerValue(completion)
                // Ongoing makes the target editable and clears its error if the 100 from Completed
                // is still there. Completed locks it at 100, and any other status locks it and
                // clears its error.
                if (completStatus=="Ongoing") {
                    completion_target!!.isEnabled = true

                    if (getEditTextValue(completion_target) == "100") {
                        setEditTextErrorNull(completion_target)
                    }


                } else if (completStatus=="Completed") {
                    completion_target!!.isEnabled = false
                    completion_target!!.setText("100")

                } else {

                    completion_target!!.isEnabled = false
                    setEditTextErrorNull(completion_target!!)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }







        //image
        iv_image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Up to four photos per form. Below that, img_edit is reset so the result adds a
                // new row rather than replacing one.
                if (list_model.size == 4) {
                    Toast.makeText(
                        this@ObservationActivity,
                        "The maximum limit has reached.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    img_edit = 0
                    open()
                }
            }
        })

    //video
        iv_video!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // One video per form. Otherwise a timestamped mp4 path in the dbName folder is
                // built and passed to Video_Record with the current edit state. vid_run in
                // onResume reloads the grid on return.
                if (list_model2.size == 1) {
                    Toast.makeText(this@ObservationActivity, "The maximum limit has reached.", Toast.LENGTH_SHORT).show()
                } else {
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    val mediaStorageDir = getFileFolder(dbName)
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs()
                    }
                    videoName = getFile(dbName, "${timeStamp}.mp4").toString()
                    v_name = "${timeStamp}.mp4"
                    val intent = Intent(this@ObservationActivity, Video_Record::class.java)
                    intent.putExtra("videoName", videoName)
                    intent.putExtra("v_name", v_name)
                    intent.putExtra("form_id", form_id)
                    intent.putExtra("uuid", uuid)
                    intent.putExtra("vid_edit", vid_edit)
                    intent.putExtra("vid_file_id", vid_file_id)
                    startActivity(intent)
                }
            }

        })

        //audio
        record!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Locale.ENGLISH keeps the digits of the timestamp, and so of the file name,
                // Latin.
                val timeStamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.ENGLISH
                ).format(Date())
                audio_name = "$timeStamp.mp3"
                outputFile = getFile("", audio_name).toString()
                // Stop stays disabled until start succeeds, so a failed start leaves only record
                // usable.
                stop!!.isEnabled = false
                myAudioRecorder = MediaRecorder()
                myAudioRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                myAudioRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                myAudioRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                myAudioRecorder!!.setOutputFile(outputFile)
                try {
                    flag = 1
                    // Caps a take at 5 * 60 * 1000 = 300000 ms, which is five minutes. When the
                    // cap is hit, onInfo stops and saves the take.
                    myAudioRecorder!!.setMaxDuration((5 * 60 * 1000))
                    myAudioRecorder!!.prepare()
                    myAudioRecorder!!.start()
                    myAudioRecorder!!.setOnInfoListener(this@ObservationActivity)
                } catch (e: Exception) {
                    recorderFailedToStart(e)
                    return
                }
                // Record is disabled while a take runs and is re-enabled only by getAudioData when
                // no audio row remains.
                record!!.isEnabled = false
                stop!!.isEnabled = true
                audio_stopped = 1

                val duration = Toast.LENGTH_LONG
                val toast = Toast.makeText(applicationContext, "Recording started", duration)
                toast.show()



                if (tv_recording_text!!.visibility == View.GONE) {
                    tv_recording_text!!.visibility = View.VISIBLE
                }

            }
        })

        //stop

        stop!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (myAudioRecorder != null) {
                    val duration = Toast.LENGTH_LONG
                    // stop() throws when no audio has been recorded yet; nothing is kept then.
                    val stopped = try { myAudioRecorder!!.stop(); true } catch (e: RuntimeException) { false }
                    myAudioRecorder!!.release()
                    myAudioRecorder = null
                    audio_stopped = 0
                    stop!!.isEnabled = false
                    // A kept take is read into the database by saveAudio. Then getAudioData shows
                    // its name and loads its bytes for playback.
                    if (stopped) saveAudio() else File(outputFile!!).delete()
                    getAudioData()
                    val toast = Toast.makeText(applicationContext, if (stopped) "Audio recorded successfully" else "Nothing was recorded", duration)
                    toast.show()
                }
                if (tv_recording_text!!.visibility == View.VISIBLE) {
                    tv_recording_text!!.visibility = View.GONE
                }
            }
        })

        tv_audio_name!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                stopAudio()
                // trim leading and trailing whitespace from the shown file name
                prev_au = tv_audio_name!!.text.toString().trim { it <= ' ' }
                val builder = AlertDialog.Builder(this@ObservationActivity)

                // When uploaded is 1, the clip can only be re-recorded, and recording starts as
                // soon as Edit is pressed.
                if (uploaded == 1) {
                    builder.setTitle("Edit Recording!")
                    builder.setMessage("Are you sure you want to edit the audio recording? Note: When you press Edit button the recording starts instantly, press stop button as usual to stop after recording is done. ")
                    builder.setCancelable(false)
                    builder.setPositiveButton("Edit") { dialog, which ->
                        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        // The old file is removed and the new take reuses the old name. saveAudio
                        // then finds the row by form_id and file_name and updates its blob instead
                        // of inserting a second row.
                        val prev_file = getFile("", prev_au)
                        if (prev_file.exists()) {
                            prev_file.delete()
                        }

                        audio_name = prev_au
                        outputFile = getFile("", audio_name).toString()
                        myAudioRecorder = MediaRecorder()
                        myAudioRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                        myAudioRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        myAudioRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        myAudioRecorder!!.setOutputFile(outputFile)
                        try {
                            flag = 1
                            myAudioRecorder!!.setMaxDuration((5 * 60 * 1000))
                            myAudioRecorder!!.prepare()
                            myAudioRecorder!!.start()
                            myAudioRecorder!!.setOnInfoListener(this@ObservationActivity)
                        } catch (e: Exception) {
                            recorderFailedToStart(e)
                            return@setPositiveButton
                        }
                        record!!.isEnabled = false
                        stop!!.isEnabled = true
                        audio_stopped = 1
                        // The list is hidden during the take; getAudioData shows it again after
                        // stop.
                        tl_audio_list!!.visibility = View.GONE

                        val duration = Toast.LENGTH_LONG
                        val toast = Toast.makeText(applicationContext, "Recording started", duration)
                        toast.show()


                    }
                } else
                    if (uploaded == 0) {

                        audio_name = tv_audio_name!!.text.toString().trim { it <= ' ' }
                        builder.setTitle("Delete Recording!")
                        builder.setMessage("Are you sure you want to delete the audio recording?")
                        builder.setCancelable(false)
                        // Deletes by file name, then removes any file on disk with that name.
                        // getAudioData then hides the list and re-enables record, because no audio
                        // row is left.
                        builder.setPositiveButton("Delete") { dialog, which ->
                            val b = sqlt.deleteData("file_name", audio_name, "file")
                            if (b) {
                                val file = getFile("", audio_name)
                                if (file.exists()) {
                                    file.delete()
                                }
                                runOnUiThread { getAudioData() }
                                Toast.makeText(
                                    this@ObservationActivity,
                                    "Successfully Deleted",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else Toast.makeText(
                                this@ObservationActivity,
                                "Could not delete the file.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                builder.setNegativeButton(
                    "Cancel",
                    DialogInterface.OnClickListener { dialog, which -> return@OnClickListener })
                val alertDialog = builder.create()
                alertDialog.show()
            }
        })

        btn_play!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The clip lives only as a database blob, so it is written to a temporary file in
                // cacheDir and played from that file's descriptor.
                val btyeArray: ByteArray = audio_blob
                // A clip still playing from an earlier press is stopped and released first.
                stopAudio()
                m = MediaPlayer()
                try {
                    val tempMp3 = File.createTempFile("kurchina", "mp3", cacheDir)
                    tempMp3.deleteOnExit()
                    val fos = FileOutputStream(tempMp3)
                    fos.write(btyeArray)
                    fos.close()
                    m!!.reset()

                    // The player keeps its own copy of the descriptor, so the stream is closed here.
                    FileInputStream(tempMp3).use { m!!.setDataSource(it.fd) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    // An IOException from prepare is only logged; start is still called.
                    m!!.prepare()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                m!!.start()
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(applicationContext, "Playing audio", duration)
                toast.show()

            }
        })

        btn_stop!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                stopAudio()
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(applicationContext, "Audio stopped", duration)
                toast.show()
            }
        })

        gv_image!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                // With more than one row, the parent is asked not to take the touch, so the grid
                // scrolls inside the page. Returning false lets the grid handle the event as
                // usual.
                if (num_of_rows > 1) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }
        })


        // videoAdapter is built only here; imageAdapter is rebuilt on every getImageData call
        // anyway.
        imageAdapter = ImageAdapter(this)
        videoAdapter = VideoAdapter(this)


        img_run = object : Runnable {
            override fun run() {
                // Clearing comes first because getImageData appends to list_model.
                list_model.clear()
                getImageData()
                imageAdapter!!.notifyDataSetChanged()
                gv_image!!.invalidateViews()
                gv_image!!.refreshDrawableState()
            }
        }
        vid_run = object : Runnable {
            override fun run() {
                // Same clear before reload for the video list.
                list_model2.clear()
                getVideoData()
                videoAdapter!!.notifyDataSetChanged()
                gv_video!!.invalidateViews()
                gv_video!!.refreshDrawableState()

            }
        }

        save!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Nothing is written unless every check passes.
                if (!checkValidation()) {
                    return
                }
                if (saveDetails()) {
                    // exportDB runs only after the row is stored. A failed save leaves the user on
                    // the form with a toast.
                    exportDB(dbName)

                    val intent = Intent(this@ObservationActivity, ObservationListActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val duration = Toast.LENGTH_SHORT

                    val toast = Toast.makeText(applicationContext, "Not Saved", duration)
                    toast.show()
                }

            }

        })

        btn_cancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@ObservationActivity)
                builder.setTitle("Alert!!")
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setMessage("Are you sure you want to leave this page? Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.")
                builder.setPositiveButton("OK") { dialog, which ->
                    if (sqlt.getRowCountWhere("construction_observation_detail", " WHERE form_id='$form_id'")) {
                        importDBFromSdCard(dbName)
                    } else {
                        sqlt.deleteData("form_id", form_id, "file")
                    }
                    val intent = Intent(this@ObservationActivity, ObservationListActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                builder.setNegativeButton("Cancel") { dialog, which -> return@setNegativeButton }
                builder.show()

            }
        })
        // Restoring comes last, after the listeners are in place, so mc and iv already match when
        // those listeners later fire.
        if (edit==1) {
            setItemValues()
        }

    }

    /**
     * Called by the recorder when setMaxDuration's cap is hit. It ends the take the same way as
     * the stop button, minus the empty-take check.
     */
    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            val duration = Toast.LENGTH_LONG
            mr.stop()
            mr.release()
            myAudioRecorder = null
            audio_stopped = 0

            stop!!.isEnabled = false
            saveAudio()
            getAudioData()
            val toast = Toast.makeText(applicationContext, "Maximum Duration Reached.\nAudio recorded successfully", duration)
            toast.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's up arrow asks the same leave question as the back button.
        if (id == android.R.id.home) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert!!")
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setMessage("Are you sure you want to leave this page? Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.")
            builder.setPositiveButton("OK") { dialog, which ->
                if (sqlt.getRowCountWhere("construction_observation_detail", " WHERE form_id='$form_id'")) {
                    importDBFromSdCard(dbName)
                } else {
                    sqlt.deleteData("form_id", form_id, "file")
                }
                val intent = Intent(this@ObservationActivity, ObservationListActivity::class.java)
                startActivity(intent)
                finish()
            }
            builder.setNegativeButton("Cancel") { dialog, which -> return@setNegativeButton }
            builder.show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {
        super.onPause()
        // Playback does not go on after the screen loses focus.
        stopAudio()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the video grid on every resume, which picks up what Video_Record stored.
        runOnUiThread(vid_run)
        // A GPS stopped in onStop is resumed here, so a pending fix request survives a trip to
        // another screen.
        if (gps != null && !gps!!.isRunning) {
            gps!!.resumeGPS()
        }
    }

    override fun onStop() {
        super.onStop()
        // GPS updates stop while the screen is hidden; onResume restarts them.
        if (gps != null) gps!!.stopGPS()
    }

    /**
     * prepare throws an IOException, start a RuntimeException (for example when the microphone is
     * in use): the recorder is freed and stop stays disabled.
     */
    private fun recorderFailedToStart(e: Exception) {
        e.printStackTrace()
        myAudioRecorder!!.release()
        myAudioRecorder = null
        Toast.makeText(applicationContext, "Could not start recording", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // A recording still running when the screen goes away frees the microphone.
        myAudioRecorder?.release()
        myAudioRecorder = null
        super.onDestroy()
    }

    @SuppressLint("SimpleDateFormat")
    fun open() {
        // Starts the camera app with a timestamped file name. Android 5.x and older get a file
        // URI; newer versions get a FileProvider content URI under packageName + ".provider", with
        // read and write granted to the camera app.
        val picFromCamera = Intent("android.media.action.IMAGE_CAPTURE")
        val imageTimeStamp =
            SimpleDateFormat(
                "yyyyMMdd_HHmmss"
            ).format(Date())
        imagesFolder = getFileFolder("")
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs()
        }
        fileName = "$imageTimeStamp.jpg"
        val file = getFile(dbName, fileName)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            uriSavedImage = Uri.fromFile(file)
            picFromCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
        } else {
            uriSavedImage = FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".provider",
                file
            )
            picFromCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
            picFromCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            picFromCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Without an app that handles the capture intent, nothing is launched and no result
        // arrives.
        if (picFromCamera.resolveActivity(packageManager) != null) {
            startActivityForResult(picFromCamera, CAMERA_RESULT)
        }

    }

    /**
     * Reads the file at outputFile into a blob. An IOException is only logged, leaving file_b out
     * of the values.
     */
    fun saveAudio() {
        val fileValues = ContentValues()
        try {
            fileValues.put("file_b", convertFileIntoByteArray(outputFile))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A row with this form, name and type Audio only gets its blob updated; otherwise a full
        // row is inserted. The re-record path keeps the name so that it lands here.
        if (sqlt.getRowCountWhere("file", " WHERE form_id='$form_id' AND file_name='$audio_name' AND file_type='Audio'")) {


            sqlt.updateDataTableWhere(fileValues, "form_id='$form_id' AND file_name='$audio_name' AND file_type='Audio'", "file")


        } else {
            fileValues.put("file_name", audio_name)
            fileValues.put("file_type", "Audio")
            fileValues.put("form_id", form_id)
            sqlt.insertDataInTable(fileValues, "file")

        }
        // The file is deleted once stored, so audio, like photos, lives only in the database.
        val file = File(outputFile)

        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Stops and frees the player and clears m, so later calls do nothing until play builds a new
     * one.
     */
    fun stopAudio() {
        if (m != null) {
            m!!.stop()
            m!!.release()
            m = null
        }
    }


    /**
     * Grid adapter over list_model. Thumbnails are decoded straight from each row's blob, since
     * the image files are deleted after capture. Tapping a photo offers Delete, or Edit when
     * uploaded is 1; Edit reopens the camera to replace that row's blob.
     */
    inner class ImageAdapter(context: Context?) : BaseAdapter() {
        var inflater: LayoutInflater
        var viewHolder: ViewHolder? = null
        override fun getCount(): Int {
            return list_model.size
        }

        /**
         * The position itself stands in for the item; callers index list_model directly.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
            var v = view
            // A recycled view brings its ViewHolder in its tag, so findViewById runs only for
            // newly inflated cells.
            if (v == null) {
                v = inflater.inflate(R.layout.gridview_single_layout, null)

                viewHolder = ViewHolder()
                viewHolder!!.photo = v.findViewById<ImageView>(R.id.photo)
                viewHolder!!.tv_caption = v.findViewById<TextView>(R.id.tv_caption)
                v.tag = viewHolder
            } else {
                viewHolder = v.tag as ViewHolder
            }
            val caption = list_model[position].file_note.toString().trim { it <= ' ' }
            val fileName = list_model[position].file_type.toString().trim { it <= ' ' }
            val file_b = list_model[position].file_b

            if (fileName != "no_image.jpg") {
                val destination1 = getFile(dbName, fileName).toString()

                val options = BitmapFactory.Options()
                options.inSampleSize = 2
                val bm = BitmapFactory.decodeByteArray(file_b, 0, file_b?.size!!)
                if (bm != null) {
                    val baos = ByteArrayOutputStream()
                    bm.compress(Bitmap.CompressFormat.JPEG, 0, baos)
                    val d: Drawable = BitmapDrawable(resources, bm)
                    viewHolder!!.photo!!.setImageDrawable(d)
                }
            }
            // An empty caption leaves the caption text as it was set before.
            if (caption != "") {
                viewHolder!!.tv_caption!!.text = caption
            }
            viewHolder!!.photo!!.setOnClickListener {
                val builder = AlertDialog.Builder(this@ObservationActivity)
                builder.setCancelable(true)
                if (uploaded == 0) {
                    builder.setTitle("Delete Record")
                    builder.setMessage("Are you sure you want to Delete Record?")
                    // Deletes the row by file_id and any file on disk of that name, then reloads
                    // the grid through img_run.
                    builder.setNegativeButton("Delete") { dialog, which ->
                        val file_id = list_model[position].file_id.toString()
                        val img = list_model[position].file_name.toString()
                        sqlt.deleteData("file_id", file_id, "file")
                        val file = getFile(dbName, img)
                        if (file.exists()) {
                            file.delete()
                        }
                        runOnUiThread(img_run)
                        Toast.makeText(applicationContext, "Image Deleted", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    builder.setTitle("Edit Record")
                    builder.setMessage("Are you sure you want to Edit Record?")
                    builder.setNegativeButton(
                        "Edit"
                    ) { dialog, which ->
                        img_edit = 1
                        img_file_id = list_model[position].file_id.toString()
                        open()
                    }
                }
                // The positive button is Cancel; the action sits on the negative button in both
                // branches.
                builder.setPositiveButton(
                    "Cancel",
                    DialogInterface.OnClickListener { dialog, which -> return@OnClickListener })
                builder.show()

            }
            return v
        }

        inner class ViewHolder {
            var photo: ImageView? = null
            var tv_caption: TextView? = null
        }

        init {
            inflater = LayoutInflater.from(context)
        }
    }

    /**
     * Grid adapter over list_model2. Every entry shows the same video icon with its caption, with
     * no decoding. Tapping an entry offers Delete, or Edit when uploaded is 1; Edit relaunches
     * Video_Record with vid_edit set to 1 and the row's id.
     */
    inner class VideoAdapter(context: Context?) : BaseAdapter() {
        private var inflater: LayoutInflater
        private var viewHolder: ViewHolder? = null
        override fun getCount(): Int {
            return list_model2.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
            var v = view
            if (v == null) {
                v = inflater.inflate(R.layout.gridview_single_layout, null)

                viewHolder = ViewHolder()
                viewHolder!!.photo =
                    v.findViewById<ImageView>(R.id.photo)
                viewHolder!!.tv_caption =
                    v.findViewById<TextView>(R.id.tv_caption)
                v.tag = viewHolder
            } else {
                viewHolder = v.tag as ViewHolder
            }
            val caption = list_model2[position].file_note.toString().trim { it <= ' ' }
            val fileName = list_model2[position].file_name.toString().trim { it <= ' ' }

            var d = resources.getDrawable(R.drawable.video2)
                viewHolder!!.photo!!.setImageDrawable(d)
                viewHolder!!.photo!!.scaleType = ImageView.ScaleType.CENTER
            viewHolder!!.tv_caption!!.text = caption
            viewHolder!!.photo!!.setOnClickListener {
                val builder = AlertDialog.Builder(this@ObservationActivity)
                builder.setCancelable(true)
                if (uploaded == 0) {
                    builder.setTitle("Delete Record")
                    builder.setMessage("Are you sure you want to Delete Record?")
                    // Removes the row and its file on disk, then reloads the video grid through
                    // vid_run.
                    builder.setNegativeButton("Delete") { dialog, which ->
                        val file_id = list_model2[position].file_id.toString()
                        val video = list_model2[position].file_name.toString()
                        sqlt.deleteData("file_id", file_id, "file")
                        val file = getFile(dbName, video)
                        if (file.exists()) {
                            file.delete()
                        }
                        runOnUiThread(vid_run)
                        Toast.makeText(applicationContext, "Image Deleted", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    builder.setTitle("Edit Video")
                    builder.setMessage("Are you sure you want to Edit Video?")
                    builder.setNegativeButton(
                        "Edit"
                    ) { dialog, which ->
                        vid_edit = 1
                        vid_file_id = list_model2[position].file_id.toString()

                        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        val mediaStorageDir = getFileFolder(dbName)
                        if (!mediaStorageDir.exists()) {
                            mediaStorageDir.mkdirs()
                        }
                        videoName = getFile(dbName, "${timeStamp}.mp4").toString()
                        v_name = "${timeStamp}.mp4"
                        val intent = Intent(this@ObservationActivity, Video_Record::class.java)
                        intent.putExtra("videoName", videoName)
                        intent.putExtra("v_name", v_name)
                        intent.putExtra("form_id", form_id)
                        intent.putExtra("uuid", uuid)
                        intent.putExtra("vid_edit", vid_edit)
                        intent.putExtra("vid_file_id", vid_file_id)
                        startActivity(intent)
                    }
                }
                builder.setPositiveButton(
                    "Cancel",
                    DialogInterface.OnClickListener { dialog, which -> return@OnClickListener })
                builder.show()

            }
            return v
        }

        inner class ViewHolder {
            var photo: ImageView? = null
            var tv_caption: TextView? = null
        }

        init {
            inflater = LayoutInflater.from(context)
        }
    }

}
