/*
 * Records the general details of a monitoring visit for the project whose uuid, id and name come
 * from PreferenceDelegate. A GPS fix fills the coordinates and visit dates, spinners enable or
 * disable their reason fields, and one hoarding-board photo is taken with the camera and kept as
 * bytes in the file table. onCreate wires the listeners and, if a general_details row exists for
 * the uuid, fills the form from it and sets edit to 1, which blocks new fixes. Save runs
 * checkValidation, then saveDetails, then exportDB, and opens ObservationListActivity. The photo
 * ImageView's contentDescription is the shared marker: empty means no photo is stored for this
 * form.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_general.*

import np.com.softwel.asmfieldmonitoring.GPS
import np.com.softwel.asmfieldmonitoring.IGPSActivity
import np.com.softwel.mims_csm.DateConversion
import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.Validation
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.models.FileModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

class GeneralActivity : CommonActivity(), IGPSActivity {
    /**
     * 0 until the first back press and 1 after it; a second press moves the task to the back and
     * resets it to 0.
     */
    private var back_flag = 0
    /**
     * Set to 1 by the location button. locationChanged fills the form only while it is 1 and then
     * resets it, so only the first real fix after a press is used.
     */
    private var locationFlag = 0
    /**
     * Set on every fix that is not a mock, including fixes that arrive while locationFlag is 0.
     */
    private lateinit var gpsTime: Date
    private lateinit var imagesFolder: File
    /**
     * Camera output URI built in open(). onActivityResult reads the captured bitmap back through
     * it.
     */
    var uriSavedImage: Uri? = null
    /**
     * Assigned in setItemValues, updateImage and onActivityResult before any photo is shown.
     * showImage reads it, and it is reached only once contentDescription is non-empty.
     */
    private lateinit var fm: FileModel

    private val pref = PreferenceDelegate
    private var gps: GPS? = null
    /**
     * Keys the general_details row, and is stored as form_id on the photo row in the file table.
     */
    private var uuid = ""
    private var projectId = ""
    private var projectName = ""
    /**
     * Name of the stored photo, saved in the general_file column. It is cleared when the photo is
     * deleted, so the next save stores an empty name.
     */
    private var general_file = ""
    /**
     * Fix time as "yyyy-MM-dd HH:mm" in GMT+5:45. nep_dateTime holds the same value with the date
     * part converted.
     */
    private var dateTime=""
    private var nep_dateTime=""
    /**
     * Comes from the "edit" intent extra (default 0), and is forced to 1 when a saved row is
     * loaded. While it is 1 the location button only warns.
     */
    var edit=0

    /**
     * 1 after a capture returns RESULT_OK, and 0 after any other camera or activity result.
     */
    var cameraDone = 0
    /**
     * Created on first use with the application context, so the database helper lives no longer
     * than the app.
     */
    private val sqlt by lazy {
        ExternalDatabase(applicationContext)
    }
    /**
     * Timestamped "yyyyMMdd_HHmmss.jpg" name set by open(). onActivityResult uses it to find the
     * capture on disk, and updateImage stores it as file_name when it inserts a row.
     */
    private var fileName = ""
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    var CAMERA_RESULT = 1

    /**
     * Checks run in a fixed order and return false at the first failure. Reason and count fields
     * are required only when their spinner holds the value that onCreate's listeners use to enable
     * that field. For example, sp_social_test_status set to "नभएको" requires
     * et_no_social_test_reason to have text.
     */
    private fun checkValidation(): Boolean {
        // Latitude is filled only by locationChanged or from a saved row, so a form without a fix
        // stops here.
        if (!Validation.hasTextAndNonZero(et_latitude, "GPS आवश्यक छ")) {
            return false
        }
        if (!Validation.checkValidSelectedItem(sp_monitoring_committee, resources.getString(R.string.select), "कृपया अनुगमन गर्ने निकय छान्नुहोस्")) {
            return false
        }
        if (!Validation.checkValidSelectedItem(sp_hoarding_board_in_public_place, resources.getString(R.string.select), "कृपया होर्डिङ् बोर्ड/सूचना पाटि सार्वजनिक स्थलमा राखे/नराखेको छान्नुहोस्")) {
            return false
        }
        // With "छ" selected, a photo must exist. Its presence is read from contentDescription,
        // which only setImages sets to a non-empty value.
        if (getSpinnerValue(sp_hoarding_board_in_public_place) == "छ") {
            if (iv_hoarding_board_photo.contentDescription == "") {
                alertMessage("Warning!", this, "कृपया होर्डिङ् बोर्ड/सूचना पाटिको फोटो लिनुहोस्")
                return false
            }
        }
        if (getSpinnerValue(sp_public_hearing_status) == "नगरेको") {
            if (!Validation.hasText(et_no_public_hearing_reason, "कृपया सार्वजनिक सुनवाई नगरेको कारण लेख्नुहोस्")) {
                return false
            }
        }
        if (getSpinnerValue(sp_social_test_status) == "नभएको") {
            if (!Validation.hasText(et_no_social_test_reason, "कृपया सामाजिक परीक्षण नभएको कारण लेख्नुहोस्")) {
                return false
            }
        }
        if (getSpinnerValue(sp_committee_formed_status) == "नगरेको") {
            if (!Validation.hasText(
                    et_no_committee_formed_reason,
                    "कृपया स्थानीय अनुगमन समिति गठन नगरेको कारण लेख्नुहोस्"
                )
            ) {
                return false
            }
        }
        if (getSpinnerValue(sp_regular_local_monitoring_status) == "नभएको") {
            if (!Validation.hasText(
                    et_no_regular_local_monitoring_reason,
                    "कृपया स्थानीय अनुगमन समितिबाट नियमित रुपमा अनुगमन नभएको कारण लेख्नुहोस्"
                )
            ) {
                return false
            }
        }
        if (!Validation.hasText(et_benefited_population, "कृपया योजनाबाट लाभान्भित मोटामोटी जनसंख्या लेख्नुहोस्")) {
            return false
        }
        // "छ" requires the household count and "छैन" requires the reason; any other value requires
        // neither.
        if (getSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status) == "छ") {
            if (!Validation.hasText(
                    et_benefited_household,
                    "कृपया बन्चितीकरण परेका समुहको घरधुरी सङ्ख्या लेख्नुहोस्"
                )
            ) {
                return false
            }
        }
        if (getSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status) == "छैन") {
            if (!Validation.hasText(
                    et_no_benefited_women_n_disadvantaged_hh_reason,
                    "कृपया लाभ नपएको कारण लेख्नुहोस्"
                )
            ) {
                return false
            }
        }
        if (!Validation.checkValidSelectedItem(sp_payment_recommendation, resources.getString(R.string.select), "कृपया भुक्तानी दिन सिफारिस छान्नुहोस्")) {
            return false
        }

        return true
    }

    private fun setItemValues() {
        // Every row returned for the uuid overwrites the same fields, so with several rows the
        // last one wins.
        val generalDetails = sqlt.getGeneralDetails(uuid)
        for (i in generalDetails.indices) {
            setEditTextValue(et_latitude, generalDetails[i].latitude.toString())
            setEditTextValue(et_longitude, generalDetails[i].longitude.toString())
            setEditTextValue(et_elevation, generalDetails[i].altitude.toString())
            // an existing record locks location and date
            edit=1
            tv_visit_date.text = generalDetails[i].visit_date
            tv_nep_visit_date.text = generalDetails[i].nep_visit_date
            setSpinnerValue(sp_monitoring_committee, generalDetails[i].monitoring_committee)
            tv_extended_date.text = generalDetails[i].extended_date
            setEditTextValue(et_contact_person_name, generalDetails[i].contact_person_name)
            setEditTextValue(et_contact_person_number, generalDetails[i].contact_person_number)
            setSpinnerValue(sp_hoarding_board_in_public_place, generalDetails[i].hoarding_board_in_public_place)
            setSpinnerValue(sp_public_hearing_status, generalDetails[i].public_hearing_status)
            setEditTextValue(et_no_public_hearing_reason, generalDetails[i].no_public_hearing_reason)
            setSpinnerValue(sp_social_test_status, generalDetails[i].social_test_status)
            setEditTextValue(et_no_social_test_reason, generalDetails[i].no_social_test_reason)
            setSpinnerValue(sp_committee_formed_status, generalDetails[i].committee_formed_status)
            setEditTextValue(et_no_committee_formed_reason, generalDetails[i].no_committee_formed_reason)
            setSpinnerValue(sp_regular_local_monitoring_status, generalDetails[i].regular_local_monitoring_status)
            setEditTextValue(et_no_regular_local_monitoring_reason, generalDetails[i].no_regular_local_monitoring_reason)
            setEditTextValue(et_benefited_population, generalDetails[i].benefited_population)
            setSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status, generalDetails[i].benefited_women_n_disadvantaged_hh_status)
            setEditTextValue(et_benefited_household, generalDetails[i].benefited_household)
            setEditTextValue(et_no_benefited_women_n_disadvantaged_hh_reason,
                generalDetails[i].no_benefited_women_n_disadvantaged_hh_reason)
            setSpinnerValue(sp_payment_recommendation, generalDetails[i].payment_recommendation)

            // setImages uses file_note as the contentDescription, so a loaded photo counts as
            // present for validation and for the photo click handler. general_file is set only
            // when bytes exist.
            fm = sqlt.getGeneralFile(uuid)
            if (fm.file_b != null) {
                setImages(fm.file_note.toString(), fm.file_b)
                general_file = fm.file_name.toString()
            }
        }
    }

    /**
     * Shows the stored photo for desc "hoarding board", and a JPEG of the gallery icon for any
     * other desc. While PreferenceDelegate.uploaded is 0 the dialog offers deletion; otherwise it
     * offers a retake through open().
     */
    private fun showImage(desc: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.view_full_image, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val iv_frame_image = view.findViewById<ImageView>(R.id.iv_view_image)
        val getImage: ByteArray?
        if (desc == "hoarding board") {
            getImage = fm.file_b
        } else {
            // placeholder image when no stored photo applies
            val image = ContextCompat.getDrawable(
                this,
                android.R.drawable.ic_menu_gallery
            ) as BitmapDrawable
            val bitmap: Bitmap = image.bitmap
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)
            getImage = stream.toByteArray()
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = 2
        val bmp = BitmapFactory.decodeByteArray(getImage!!, 0, getImage.size)
        // The image view is filled only when the bytes decode to a bitmap; otherwise the dialog
        // shows with an empty frame.
        if (bmp != null) {
            val bitmap = BitmapFactory.decodeByteArray(getImage, 0, getImage.size)
            val drawablePhoto = BitmapDrawable(resources, bitmap)
            Log.i("TakeImage", "SizeInImageVideo: " + bmp.byteCount)
            iv_frame_image.setImageDrawable(drawablePhoto)
        }

        builder.setCancelable(true)
        builder.setPositiveButton(
            "Cancel"
        ) { dialog, id ->
            dialog.dismiss()
        }

        if (PreferenceDelegate.uploaded == 0) {
            builder.setTitle("Delete Record")
            builder.setMessage("Are you sure you want to Delete Record?")
            // Deleting removes the file row by file_id and the JPEG on disk, then clears
            // contentDescription. That makes the next capture insert a new row instead of updating
            // the deleted one.
            builder.setNegativeButton("Delete Photo") { dialog, id ->
                val key_id: String = fm.file_id.toString()
                val image_name = fm.file_name.toString()
                sqlt.deleteData("file_id", key_id, "file")
                val myFile = this.getFile(pref.db_name,image_name)
                if (myFile.exists()) {
                    myFile.delete()
                }
                this.iv_hoarding_board_photo.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_gallery))
                iv_hoarding_board_photo.contentDescription = ""
                general_file = ""
                Toast.makeText(applicationContext, "Image Deleted", Toast.LENGTH_SHORT).show()
                iv_hoarding_board_photo.contentDescription = ""
            }
        } else {
            builder.setTitle("Edit Photo")
            builder.setMessage("Are you sure you want to Edit Record?")
            builder.setNegativeButton("Edit") { dialog, id ->
                open()
            }
        }
        builder.show()
    }

    override fun locationChanged(location: Location) {
        // A mock fix returns before locationFlag is touched, so the request stays pending and a
        // later real fix still fills the form.
        if (checkMockLocation(applicationContext, location)) {
            Toast.makeText(applicationContext, "Mock location is not allowed", Toast.LENGTH_SHORT).show()
            return
        }
        val dF = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // The visit time is written in the fixed GMT+5:45 offset whatever the device zone: a fix
        // at 00:00 UTC prints as 05:45.
        dF.timeZone = TimeZone.getTimeZone("GMT+5:45")
        gpsTime = Date(location.time)
        if (locationFlag == 1) {
            // Up to eight decimals are kept, so 27.123456789 becomes 27.12345679. The ## integer
            // part does not limit the number of digits. The digits and point are Latin whatever the
            // device's language, since toDouble reads no others.
            val latinDigits = DecimalFormatSymbols(Locale.US)
            val du = DecimalFormat("##.########", latinDigits).format(location.latitude).toDouble()
            et_latitude.setText(du.toString())

            val dv = DecimalFormat("##.########", latinDigits).format(location.longitude).toDouble()
            et_longitude.setText(dv.toString())

            // Altitude and accuracy keep three decimals: 1350.12345 becomes 1350.123, and an
            // accuracy of 4.56789 shows as "4.568 m".
            val dw = DecimalFormat("##.###", latinDigits).format(location.altitude).toDouble()
            et_elevation.setText(dw.toString())

            val dx = DecimalFormat("##.###", latinDigits).format(location.accuracy).toFloat()
            et_accuracy.setText(dx.toString() + " m")

            dateTime=dF.format(gpsTime)
            // The date part splits into year, month and day, each parsed to Int for toBS. The time
            // part is split off the same string again below.
            val getDate = (dateTime.split(" ")[0]).split("-")

            // visit date converted to Bikram Sambat, time kept as is
            nep_dateTime=DateConversion().toBS(getDate[0].toInt(),getDate[1].toInt(),getDate[2].toInt())+" "+dateTime.split(" ")[1]
            tv_visit_date.text = dateTime
            tv_nep_visit_date.text = nep_dateTime

            // Later fixes from the same GPS object no longer overwrite the form until the button
            // is pressed again.
            locationFlag = 0
            gps_progress_bar.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the camera request stores a photo. A cancelled capture leaves the
        // form and database untouched, and read errors are only logged.
        if (resultCode == RESULT_OK && requestCode == CAMERA_RESULT) {
            try {
                val imageBitmap = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, uriSavedImage)
                val bitmap = scalePhoto(imageBitmap)
                val stream = ByteArrayOutputStream()
                val myFile = getFile(pref.db_name,fileName)
                // Orientation is read from the capture file, so the file must still exist here; it
                // is deleted only after the bytes are stored.
                val bmp = setImageOrientation(myFile, bitmap)
                // The scaled, rotated bitmap is compressed at quality 78, and these bytes are both
                // saved and shown.
                bmp.compress(Bitmap.CompressFormat.JPEG, 78, stream)

                cameraDone = 1
                // updateImage must run before setImages. It picks insert or update from the empty
                // or filled contentDescription, which setImages then sets to "hoarding board".
                updateImage(stream.toByteArray())

                // the photo is kept in the database, so the camera file is removed
                if (myFile.exists()) {
                    myFile.delete()
                }
                setImages("hoarding board", stream.toByteArray())
                // fm is re-read so general_file takes the stored file_name. On an update that is
                // the row's original name, because updateImage changes only file_b.
                fm = sqlt.getGeneralFile(uuid)
                general_file = fm.file_name.toString()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            cameraDone = 0
        }
    }

    override fun onBackPressed() {
        // There is no timeout between presses, so any later second press sends the task to the
        // back without finishing the activity.
        if (back_flag == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show()
            back_flag = 1
        } else if (back_flag == 1) {
            moveTaskToBack(true)
            back_flag = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)
        uuid = pref.uuid
        projectId = pref.project_id
        projectName = pref.project_name
        // A saved row for the uuid overrides this to 1 in setItemValues, at the end of onCreate.
        edit=intent.getIntExtra("edit",0)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        scheme_id.text = projectId
        scheme_name.text = projectName
        // Each listener enables its reason field only for the value that checkValidation requires
        // it for, and clears the field's error when disabling it.
        sp_public_hearing_status.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if (getSpinnerValue(sp_public_hearing_status) == "नगरेको") {
                    et_no_public_hearing_reason.isEnabled = true
                } else {
                    et_no_public_hearing_reason.isEnabled = false
                    setEditTextErrorNull(et_no_public_hearing_reason)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        sp_social_test_status.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if (getSpinnerValue(sp_social_test_status) == "नभएको") {
                    et_no_social_test_reason.isEnabled = true
                } else {
                    et_no_social_test_reason.isEnabled = false
                    setEditTextErrorNull(et_no_social_test_reason)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        sp_committee_formed_status.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    if (getSpinnerValue(sp_committee_formed_status) == "नगरेको") {
                        et_no_committee_formed_reason.isEnabled = true
                    } else {
                        et_no_committee_formed_reason.isEnabled = false
                        setEditTextErrorNull(et_no_committee_formed_reason)
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        sp_regular_local_monitoring_status.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    if (getSpinnerValue(sp_regular_local_monitoring_status) == "नभएको") {
                        et_no_regular_local_monitoring_reason.isEnabled = true
                    } else {
                        et_no_regular_local_monitoring_reason.isEnabled = false
                        setEditTextErrorNull(et_no_regular_local_monitoring_reason)
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        sp_benefited_women_n_disadvantaged_hh_status.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    // Three-way switch: "छैन" enables only the reason, "छ" enables only the
                    // household count, and any other value disables both.
                    if (getSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status) == "छैन") {
                        et_no_benefited_women_n_disadvantaged_hh_reason.isEnabled = true
                        et_benefited_household.isEnabled = false
                        setEditTextErrorNull(et_benefited_household)
                    }else if(getSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status)=="छ"){
                        et_benefited_household.isEnabled=true
                        et_no_benefited_women_n_disadvantaged_hh_reason.isEnabled=false
                        setEditTextErrorNull(et_no_benefited_women_n_disadvantaged_hh_reason)
                    }
                    else {
                        et_benefited_household.isEnabled = false
                        setEditTextErrorNull(et_benefited_household)
                        et_no_benefited_women_n_disadvantaged_hh_reason.isEnabled = false
                        setEditTextErrorNull(et_no_benefited_women_n_disadvantaged_hh_reason)
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }

        this.tv_extended_date.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no extended date yet, the picker opens on today's device date converted to
                // Bikram Sambat. Either way the hyphen-separated parts are passed to
                // showDatePicker.
                var dateString = tv_extended_date.text.toString()
                // default to today's date in Bikram Sambat
                if(dateString==""){
                    val simpleDateFormat=SimpleDateFormat("yyyy-MM-dd").format(Date())
                    val tempDate=simpleDateFormat.split("-")
                    dateString = DateConversion().toBS(tempDate[0].toInt(), tempDate[1].toInt(), tempDate[2].toInt())
                }
                showDatePicker(tv_extended_date, "Extended Date", this@GeneralActivity, dateString.split("-"))
            }
        })

        iv_hoarding_board_photo.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // No photo yet opens the camera; an existing photo opens the view and delete
                    // dialog instead.
                    if (iv_hoarding_board_photo.contentDescription.toString() == "") {
                        open()
                    } else {
                        showImage("hoarding board")
                    }
                }
            })

        findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A loaded record keeps its saved location and visit date, so no GPS is started.
                if(edit==1){
                    alertMessage("Warning!", this@GeneralActivity, "Location and Date cannot be edited")
                }else {
                    // A new GPS is created on each press, after the previous one is stopped; onResume
                    // and onStop act on whichever one is current.
                    gps?.stopGPS()
                    gps = GPS(this@GeneralActivity, this@GeneralActivity)
                    gps_progress_bar.visibility = View.VISIBLE
                    locationFlag = 1
                }
            }
        }
        )

        btn_general_save.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Nothing is saved or exported when validation fails, and the user stays on
                    // the form.
                    if (!checkValidation()) {
                        return
                    }
                    if (!saveDetails()) {
                        Toast.makeText(applicationContext, "Not Saved", Toast.LENGTH_SHORT).show()
                    }
                    // exportDB and importDBFromSdCard both take pref.db_name; the home button's
                    // discard path imports by that name.
                    exportDB(pref.db_name)
                    startActivity(Intent(this@GeneralActivity, ObservationListActivity::class.java))
                    finish()
                }
            })

        // Prefill runs last, after all listeners are attached.
        if (sqlt.getRowCountWhere("general_details", " WHERE uuid='$uuid'")) {
            setItemValues()
        }

    }

    /**
     * Only the home button is handled here, with a confirm dialog. Every item, home included, is
     * still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert!!")
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setMessage("Are you sure you want to leave this page? Note: Any changes done will be discarded. Press Cancel and Save to continue and save changes.")
            builder.setPositiveButton(
                "OK"
            ) { dialog, id ->
                // restore the saved copy to discard unsaved changes; with no saved record the
                // photo row already inserted for it is deleted
                if (sqlt.getRowCountWhere("general_details", " WHERE uuid='$uuid'")) {
                    importDBFromSdCard(pref.db_name)
                } else {
                    sqlt.deleteData("form_id", uuid, "file")
                }
                startActivity(Intent(this, ObservationListActivity::class.java))
                finish()
            }
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, id ->
                dialog.dismiss()
            }
            builder.show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resumes only a GPS created by the location button, and only if it has stopped. onStop stops
     * it, so location updates pause while the screen is hidden.
     */
    public override fun onResume() {
        super.onResume()
        if (gps != null) {
            if (!gps!!.isRunning) {
                gps?.resumeGPS()
            }
        }
    }

    public override fun onStop() {
        super.onStop()
        gps?.stopGPS()
    }

    /**
     * Starts the camera with the output file name taken from the current time to the second. No
     * camera app means the intent is not resolved and nothing happens.
     */
    @SuppressLint("SimpleDateFormat")
    fun open() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The folder from getFileFolder("") is created if missing before the capture path is
        // built.
        imagesFolder = this.getFileFolder("")
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs()
        }

        fileName = "$timeStamp.jpg"
        val myFile = this.getFile(pref.db_name,fileName)

        // Up to API 21 a plain file URI is passed. Newer versions pass a FileProvider URI with the
        // ".provider" authority plus read and write grants for the camera app.
        if(android.os.Build.VERSION.SDK_INT<=21) {
            uriSavedImage = Uri.fromFile(myFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
        }else {
            uriSavedImage = FileProvider.getUriForFile(
                applicationContext,
                this.applicationContext.packageName + ".provider",
                myFile
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT,uriSavedImage)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, CAMERA_RESULT)
        }
    }

    /**
     * Writes every form field and general_file into one ContentValues. It updates the row matching
     * the uuid if one exists, else inserts, and returns the helper's result.
     */
    fun saveDetails(): Boolean {
        val cv = ContentValues()
        cv.put("uuid", uuid)
        cv.put("project_id", projectId)
        cv.put("project_name", projectName)
        cv.put("latitude", getEditTextValue(et_latitude))
        cv.put("longitude", getEditTextValue(et_longitude))
        cv.put("altitude", getEditTextValue(et_elevation))
        cv.put("visit_date",tv_visit_date.text.toString())
        cv.put("nep_visit_date",tv_nep_visit_date.text.toString())
        cv.put("monitoring_committee", getSpinnerValue(sp_monitoring_committee))
        cv.put("extended_date",tv_extended_date.text.toString())
        cv.put("contact_person_name", et_contact_person_name.text.toString())
        cv.put("contact_person_number", et_contact_person_number.text.toString())
        cv.put("hoarding_board_in_public_place", getSpinnerValue(sp_hoarding_board_in_public_place))
        cv.put("public_hearing_status", getSpinnerValue(sp_public_hearing_status))
        cv.put("no_public_hearing_reason", getEditTextValue(et_no_public_hearing_reason))
        cv.put("social_test_status", getSpinnerValue(sp_social_test_status))
        cv.put("no_social_test_reason", getEditTextValue(et_no_social_test_reason))
        cv.put("committee_formed_status", getSpinnerValue(sp_committee_formed_status))
        cv.put("no_committee_formed_reason", getEditTextValue(et_no_committee_formed_reason))
        cv.put("regular_local_monitoring_status", getSpinnerValue(sp_regular_local_monitoring_status))
        cv.put("no_regular_local_monitoring_reason", getEditTextValue(et_no_regular_local_monitoring_reason))
        cv.put("benefited_population", getEditTextValue(et_benefited_population))
        cv.put("benefited_women_n_disadvantaged_hh_status", getSpinnerValue(sp_benefited_women_n_disadvantaged_hh_status))
        cv.put("benefited_household", getEditTextValue(et_benefited_household))
        cv.put("no_benefited_women_n_disadvantaged_hh_reason", getEditTextValue(et_no_benefited_women_n_disadvantaged_hh_reason))
        cv.put("payment_recommendation", getSpinnerValue(sp_payment_recommendation))
        // Empty when no photo was stored or it was deleted in showImage.
        cv.put("general_file",general_file)
        return if (sqlt.getRowCountWhere("general_details", " WHERE uuid='$uuid'")) {
            sqlt.updateDataTableWhere(cv, "uuid='" + uuid + "'", "general_details")
        } else {
            sqlt.insertDataInTable(cv, "general_details")
        }
    }

    /**
     * An empty description is ignored, and bytes that fail to decode leave the view unchanged.
     * Otherwise the photo is shown, its description becomes the presence marker, and focus moves
     * to it.
     */
    fun setImages(img_desc: String, imgByte: ByteArray?) {
        if (img_desc != "") {
            val bitmap = BitmapFactory.decodeByteArray(imgByte!!, 0, imgByte.size)
            if (bitmap != null) {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream)
                val drawablePhoto = BitmapDrawable(resources, bitmap)
                findViewById<ImageView>(R.id.iv_hoarding_board_photo).setImageDrawable(drawablePhoto)
                findViewById<ImageView>(R.id.iv_hoarding_board_photo).contentDescription = img_desc
                findViewById<ImageView>(R.id.iv_hoarding_board_photo).requestFocus()
                // Asking the parent to focus the photo view scrolls the form to the photo.
                findViewById<ImageView>(R.id.iv_hoarding_board_photo).parent.requestChildFocus(
                    findViewById<ImageView>(R.id.iv_hoarding_board_photo),
                    findViewById<ImageView>(R.id.iv_hoarding_board_photo)
                )
            }
        }
    }

    fun updateImage(imgByte: ByteArray?) {
        // A fresh FileModel replaces fm until onActivityResult reads the stored row back.
        fm = FileModel()
        val cv = ContentValues()
        // an empty description means no photo is stored yet
        if (iv_hoarding_board_photo.contentDescription == "") {
            cv.put("form_id", uuid)
            cv.put("file_name", fileName)
            cv.put("file_note", "hoarding board")
            cv.put("file_type", "Image")
            cv.put("file_b", imgByte)
            sqlt.insertDataInTable(cv, "file")
        } else {
            // A retake replaces only file_b on the row matched by form_id and the "hoarding board"
            // note. file_name keeps the name from the first capture.
            cv.put("file_b", imgByte)
            sqlt.updateDataTableWhere(cv, "form_id='" + uuid + "' AND file_note='" + "hoarding board" + "'", "file")
        }
    }
}
