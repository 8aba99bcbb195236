/*
 * Tests the construction observation form and the video recorder screen end to end, reaching the
 * form through a synced home, a started visit and the observation list. Shadows stand in for
 * device parts: DecodingMediaStore decodes the real photo bytes, and BusyCamera, DeviceRecorder
 * and BusyMicrophone, switched on per test through @Config, make opening the camera, stopping the
 * recorder or starting it fail. Recording is simulated by writing bytes into a recorder's output
 * file, and the file table is then read back through rows() and its blobs compared byte for byte.
 * next() turns each intent an activity started into a set-up activity. Around Video_Record, the
 * form's controller is paused, stopped and later restarted, as happens to an activity that another
 * one covers.
 */
package np.com.softwel.mims_csm

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.CamcorderProfile
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import np.com.softwel.mims_csm.activities.ObservationActivity
import np.com.softwel.mims_csm.activities.ObservationListActivity
import np.com.softwel.mims_csm.activities.Video_Record
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import np.com.softwel.mims_csm.Flows.startVisit
import np.com.softwel.mims_csm.Flows.entries
import np.com.softwel.mims_csm.Flows.pick

/** The construction observation form (ObservationActivity) and Video_Record, reached from Home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ObservationTest.DecodingMediaStore::class])
class ObservationTest {
    /**
     * The device's MediaStore decodes the photo behind a uri; Robolectric's stand-in returns a blank
     * 100x100 bitmap.
     */
    @Implements(MediaStore.Images.Media::class)
    class DecodingMediaStore {
        /**
         * Reading the bytes behind the uri keeps a photo's real size and colour, which the 640x480
         * blue check of the saved blob depends on.
         */
        companion object {
            /**
             * The stream is closed by use even when decoding fails; a null from decodeStream would
             * fail the non-null return type.
             */
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /** The device's camera while another app holds it. */
    @Implements(Camera::class)
    class BusyCamera {
        companion object {
            /**
             * Every open() throws, so the recorder screen never gets a camera in tests that
             * install this shadow.
             */
            @JvmStatic @Implementation
            fun open(): Camera = throw RuntimeException("Fail to connect to camera service")
        }
    }

    /** The device's recorder: stop() before any data was written throws. */
    @Implements(MediaRecorder::class)
    class DeviceRecorder : ShadowMediaRecorder() {
        /**
         * Only an empty output file makes stop() throw; once a test has written bytes, the normal
         * shadow stop runs.
         */
        @Implementation
        override fun stop() = if (File(outputPath).length() == 0L) throw RuntimeException("stop failed.") else super.stop()
    }

    /** The device's recorder while another app holds the microphone. */
    @Implements(MediaRecorder::class)
    class BusyMicrophone : ShadowMediaRecorder() {
        /**
         * start() always throws, so the form's record button meets a recorder that never starts.
         */
        @Implementation
        override fun start(): Unit = throw RuntimeException("start failed.")
    }

    /**
     * One application is shared by the helpers below: the database, the export folder and the
     * system services all come from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs first so that preferences, permissions, Wi-Fi and the camera app are in place
        // before the camera and profile are added.
        Host.setUp()
        // The device's back camera with a QVGA camcorder profile.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The profile's 320x240 frame is the size the video test expects the recorder to be set
        // to; the other numbers are passed as given.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_QVGA, 2, 2, 384000, 15, 320, 240, 3, 96000, 44100, 1))
    }

    /**
     * Pops one started intent, fails unless it targets type, and builds that activity from the
     * intent through the full setup lifecycle.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        // Each call consumes one intent, so two calls in a row need two started activities.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Every view named here is a TextView or subclass, such as EditText, so its text can be read
     * the same way.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idling after the click runs any work the click posted to the main looper before the test
     * checks the result.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); Host.idle() }

    /** Home → New Monitoring → initial details (fiscal year, ward, project) → list → Add Other Observation. */
    private fun newForm(ward: String = "5", project: String = "वडा ५ सडक कालोपत्रे--30101-001"): ActivityController<ObservationActivity> {
        // The project label is "name--code"; the observation row later stores only the code, for
        // example 30101-001.
        val initial = startVisit(Flows.syncedHome(), "2080/81", ward, project)
        // Saving the initial details starts the observation list, which next() then picks up.
        initial.click(R.id.btn_save)
        val list = next(initial, ObservationListActivity::class.java).get()
        // The fab_add_other_obs button is what opens an empty observation form from the list.
        list.click(R.id.fab_add_other_obs)
        return next(list, ObservationActivity::class.java)
    }

    /** A photo with its caption through the device's camera app. */
    private fun takePhoto(form: ObservationActivity, caption: String) {
        // The caption is set before the shot so that it is stored with this photo.
        form.findViewById<EditText>(R.id.et_img_caption).setText(caption)
        form.click(R.id.iv_image)
        // Host.answerCamera writes a blue 640x480 JPEG to the uri the form passed and returns
        // RESULT_OK to it.
        Host.answerCamera(form)
    }

    private fun gpsFix(form: ObservationActivity) {
        // The fix is sent only after the tap, since the tap is what makes the form listen for
        // locations.
        form.click(R.id.fab_location)
        shadowOf(form.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The time 1700000000000 ms is 2023-11-14 22:13:20 UTC, or 03:58 on 15 November at
            // +05:45, which is the form's expected date.
            latitude = 27.717245312; longitude = 85.32396; altitude = 1337.25; accuracy = 4.5f; time = 1700000000000L })
        Host.idle()
    }

    /** The recorder [field] of [activity] names its file; the device's microphone/camera fills it. */
    private fun record(activity: Activity, field: String, bytes: ByteArray): File {
        // Reads the recorder from the named private field, so it must already have been created
        // and given its output path by a start.
        val file = File(shadowOf(ReflectionHelpers.getField<MediaRecorder>(activity, field)).outputPath)
        // Stands in for the device's microphone or camera filling the file while recording.
        file.writeBytes(bytes)
        return file
    }

    /**
     * Returns one list per row. BLOB columns come back as ByteArray and all others as strings,
     * with SQL NULL as null.
     */
    private fun rows(db: SQLiteDatabase, sql: String): List<List<Any?>> = db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { if (c.getType(it) == Cursor.FIELD_TYPE_BLOB) c.getBlob(it) else c.getString(it) } else null }.toList()
    }

    /**
     * Each call opens the app's database anew, so a test sees rows the form has just written.
     */
    private fun db() = ExternalDatabase(app).readableDatabase

    /**
     * Fails with a ClassCastException if the latest dialog is not an android.app.AlertDialog.
     */
    private fun lastDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun observationWithPhotosAudioAndVideoIsSavedExportedAndRestoredOnEdit() {
        val formController = newForm()
        val form = formController.get()
        // The uuid and database name are read after the visit has set them; they key the stored
        // rows and name the export file.
        val uuid = PreferenceDelegate.uuid
        val dbName = PreferenceDelegate.db_name
        pick(form, R.id.main_category, "सामान्य")
        pick(form, R.id.items, "सुरक्षा व्यवस्था")
        pick(form, R.id.sub_items, "Other")
        form.findViewById<EditText>(R.id.other_sub_items).setText("पन्जा")
        pick(form, R.id.implementation, "Implemented")
        form.findViewById<EditText>(R.id.location).setText("चोक")
        pick(form, R.id.completion, "Ongoing")
        form.findViewById<EditText>(R.id.completion_target).setText("30")
        gpsFix(form)
        // Latitude 27.717245312 is shown as 27.71724531 with eight decimals, and accuracy 4.5 as
        // "4.5 m".
        assertEquals(listOf("27.71724531", "85.32396", "1337.25", "4.5 m"), listOf(R.id.et_latitude, R.id.et_longitude, R.id.et_elevation, R.id.et_accuracy).map { form.text(it) })
        assertEquals("2023-11-15 03:58", form.text(R.id.et_cons_date)) // +05:45
        assertEquals("2080-07-29 03:58", form.text(R.id.tv_nep_cons_date))
        takePhoto(form, "पहिलो")
        takePhoto(form, "दोस्रो")
        // Two answered camera intents give two grid cells.
        assertEquals(2, form.findViewById<GridView>(R.id.gv_image).count)

        form.click(R.id.record)
        val audio = ByteArray(3000) { it.toByte() }
        val audioFile = record(form, "myAudioRecorder", audio)
        // After stop, the recording's file is gone while its name stays on screen; its bytes are
        // checked in the file table below.
        form.click(R.id.stop)
        assertFalse(audioFile.exists())
        assertEquals(audioFile.name, form.text(R.id.tv_audio_name))

        form.click(R.id.iv_video)
        // Pausing and stopping the form as Video_Record covers it is what lets the restart below
        // bring the form back to the foreground.
        formController.pause().stop()
        val recorder = next(form, Video_Record::class.java)
        val video = recorder.get()
        video.findViewById<EditText>(R.id.video_desc).setText("सडक भिडियो")
        video.click(R.id.mybutton)
        // The same button toggles: its label reads STOP while recording.
        assertEquals("STOP", video.text(R.id.mybutton))
        val clip = ByteArray(5000) { (it * 7).toByte() }
        val clipFile = record(video, "mediaRecorder", clip)
        // The second tap stops recording and finishes the screen, and the clip file is deleted
        // once its bytes are stored.
        video.click(R.id.mybutton)
        assertTrue(video.isFinishing)
        assertFalse(clipFile.exists())
        recorder.pause().stop().destroy()
        // The video grid is checked only after this return to the foreground.
        formController.restart().start().resume()
        Host.idle()
        assertEquals(1, form.findViewById<GridView>(R.id.gv_video).count)

        form.click(R.id.save)
        assertTrue(form.isFinishing)
        // The suffix _1 marks the first observation saved under this visit's uuid.
        val formId = uuid + "_1"
        // The export sits in the app's external files under MIMS/<db name>/<db name>.db.
        val export = File(app.getExternalFilesDir("MIMS/$dbName"), "$dbName.db")
        // The same checks run on the app's database and on the exported copy, and each is closed
        // at the end of its pass.
        for (db in listOf(db(),
                SQLiteDatabase.openDatabase(export.path, null, SQLiteDatabase.OPEN_READONLY))) {
            assertEquals(listOf(listOf(formId, "30101-001", "सडक", "सामान्य", "सुरक्षा व्यवस्था", "Other", "पन्जा", "Implemented", "चोक", "Ongoing", "30", "27.71724531", "85.32396", "1337.25", "2023-11-15 03:58")),
                    rows(db, "SELECT form_id, project_id, component, main_category, items, sub_items, other_sub_items, implementation, location, completion, completion_target, CAST(latitude AS TEXT), CAST(longitude AS TEXT), CAST(altitude AS TEXT), cons_date FROM construction_observation_detail WHERE uuid='$uuid'"))
            // Ordering by file_id gives the insert order: two images, then the audio, then the
            // video.
            val files = rows(db, "SELECT file_type, file_note, file_b FROM file WHERE form_id='$formId' ORDER BY file_id")
            assertEquals(listOf("Image", "Image", "Audio", "Video"), files.map { it[0] })
            // The audio row has no note, so its file_note comes back null.
            assertEquals(listOf("पहिलो", "दोस्रो", null, "सडक भिडियो"), files.map { it[1] })
            for (photo in files.take(2)) BitmapFactory.decodeByteArray(photo[2] as ByteArray, 0, (photo[2] as ByteArray).size).let {
                // JPEG is lossy, so the centre pixel (320, 240) only has to have a blue channel
                // above 250.
                assertEquals("640x480 blue", "${it.width}x${it.height} " + if (Color.blue(it.getPixel(320, 240)) > 250) "blue" else "not blue")
            }
            assertArrayEquals(audio, files[2][2] as ByteArray)
            assertArrayEquals(clip, files[3][2] as ByteArray)
            db.close()
        }

        // Edit from the list's row restores every field, the photos, the audio and the video.
        val list = next(form, ObservationListActivity::class.java).get()
        // The row view is built straight from the adapter rather than taken from the ListView's
        // laid-out children.
        list.findViewById<ListView>(R.id.lv_observation).adapter.getView(0, null, list.findViewById(R.id.lv_observation))
                .findViewById<View>(R.id.ll_obs_row).performClick()
        // The positive button of the row's dialog is what opens the form for editing.
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        val edit = next(list, ObservationActivity::class.java).get()
        Host.idle()
        assertEquals(listOf("सामान्य", "सुरक्षा व्यवस्था", "Other", "Implemented", "Ongoing"),
                listOf(R.id.main_category, R.id.items, R.id.sub_items, R.id.implementation, R.id.completion).map { edit.findViewById<Spinner>(it).selectedItem.toString() })
        assertEquals(listOf("पन्जा", "चोक", "30", "27.71724531", "2023-11-15 03:58", "2080-07-29 03:58"),
                listOf(R.id.other_sub_items, R.id.location, R.id.completion_target, R.id.et_latitude, R.id.et_cons_date, R.id.tv_nep_cons_date).map { edit.text(it) })
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.other_sub_items).visibility)
        assertEquals(2, edit.findViewById<GridView>(R.id.gv_image).count)
        assertEquals(1, edit.findViewById<GridView>(R.id.gv_video).count)
        assertEquals(audioFile.name, edit.text(R.id.tv_audio_name))
        // Another category and back: its items and their sub-items are offered again.
        pick(edit, R.id.main_category, "नाली")
        pick(edit, R.id.main_category, "सामान्य")
        pick(edit, R.id.items, "सुरक्षा व्यवस्था")
        assertEquals(listOf("Select", "प्राथमिक उपचार सामग्री", "हेलमेट र बुट", "Other"), entries(edit.findViewById(R.id.sub_items)))
        edit.click(R.id.fab_location)
        // In edit mode the location button only shows this toast, so the stored fix and date stay
        // as they were.
        assertEquals("Cannot edit the location and date", ShadowToast.getTextOfLatestToast())
        // A photo taken in the edit is dropped when the user leaves without saving: the export comes back.
        takePhoto(edit, "तेस्रो")
        edit.onBackPressed()
        // Confirming the back dialog leaves without saving, and the photo just taken must not stay
        // in the file table.
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(edit.isFinishing)
        val db = db()
        // Only the four rows saved earlier remain.
        assertEquals(listOf("Image", "Image", "Audio", "Video"), rows(db, "SELECT file_type FROM file ORDER BY file_id").map { it[0] })
    }

    @Test
    fun categoryItemAndSubItemListsComeFromTheProjectTypeAndAllRows() {
        // Ward 12 and project 30101-002 give a project type whose categories differ from those of
        // the road project.
        val form = newForm("12", "सामुदायिक भवन निर्माण--30101-002").get()
        val (category, item, sub) = listOf(R.id.main_category, R.id.items, R.id.sub_items).map { form.findViewById<Spinner>(it) }
        assertEquals(listOf("Select", "गारो", "जग", "सामान्य"), entries(category))
        pick(form, R.id.main_category, "जग")
        // Each list starts with "Select".
        assertEquals(listOf("Select", "ढलान"), entries(item))
        pick(form, R.id.items, "ढलान")
        // Sub-item lists end with "Other", and choosing it shows the free-text field.
        assertEquals(listOf("Select", "छड बाँध्ने", "सिमेन्ट मिश्रण", "Other"), entries(sub))
        assertEquals(View.GONE, form.findViewById<View>(R.id.other_sub_items).visibility)
        pick(form, R.id.sub_items, "Other")
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.other_sub_items).visibility)
        pick(form, R.id.main_category, "सामान्य")
        // Changing category refills items and cuts sub-items back to "Select" and "Other", and
        // hides the free-text field again.
        assertEquals(listOf("Select", "सुरक्षा व्यवस्था", "सूचना पाटी"), entries(item))
        assertEquals(listOf("Select", "Other"), entries(sub))
        assertEquals(View.GONE, form.findViewById<View>(R.id.other_sub_items).visibility)
        pick(form, R.id.items, "सूचना पाटी") // its only row has no sub-item
        // With no sub-item rows, only "Select" and "Other" remain.
        assertEquals(listOf("Select", "Other"), entries(sub))
    }

    @Test
    fun completionRulesAndGpsDecideWhetherSaveLeaves() {
        val form = newForm().get()
        val target = form.findViewById<EditText>(R.id.completion_target)
        pick(form, R.id.main_category, "नाली")
        pick(form, R.id.items, "ढुङ्गे नाली")
        pick(form, R.id.sub_items, "Other")
        pick(form, R.id.completion, "Completed")
        // Choosing Completed fixes the target at 100 and disables the field.
        assertEquals("100", target.text.toString())
        assertFalse(target.isEnabled)
        form.click(R.id.save)
        assertFalse(form.isFinishing) // no GPS fix
        // With no GPS fix, save stays on the form and marks latitude as required.
        assertEquals("Required", form.findViewById<EditText>(R.id.et_latitude).error)
        // Even under the Nepali locale the latitude is written with Latin digits.
        Host.inNepali { gpsFix(form) }
        assertEquals("27.71724531", form.findViewById<EditText>(R.id.et_latitude).text.toString())
        pick(form, R.id.completion, "Ongoing")
        assertTrue(target.isEnabled)
        // Going back to Ongoing clears the 100 and enables the field again.
        assertEquals("", target.text.toString())
        form.click(R.id.save)
        assertFalse(form.isFinishing)
        assertEquals("Required", target.error)
        val db = db()
        // A rejected save writes no observation row.
        assertEquals(emptyList<Any>(), rows(db, "SELECT * FROM construction_observation_detail"))
        target.setText("45")
        form.click(R.id.save)
        assertTrue(form.isFinishing)
        // Exactly one row is saved, carrying the target typed last.
        assertEquals(listOf(listOf("Ongoing", "45")), rows(db, "SELECT completion, completion_target FROM construction_observation_detail"))
    }

    @Test
    fun aFifthPhotoIsRefusedAndATapDeletesOne() {
        val form = newForm().get()
        // Four photos is the cap checked below.
        repeat(4) { takePhoto(form, "photo $it") }
        val grid = form.findViewById<GridView>(R.id.gv_image)
        assertEquals(4, grid.count)
        // Drains every started intent still queued, so the null check after the fifth tap shows
        // the tap started nothing.
        while (shadowOf(form).nextStartedActivity != null) Unit
        form.click(R.id.iv_image)
        assertEquals("The maximum limit has reached.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(form).nextStartedActivity)
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.photo).performClick()
        // The negative button of the photo's dialog deletes it, and its row leaves the file table
        // too.
        lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // Delete
        Host.idle()
        assertEquals(3, grid.count)
        val db = db()
        assertEquals(listOf("photo 0", "photo 1", "photo 2"), rows(db, "SELECT file_note FROM file ORDER BY file_note").map { it[0] })
        // With a photo deleted, one more is accepted again.
        takePhoto(form, "again")
        assertEquals(4, grid.count)
    }

    @Test
    fun videoRecordTurnsWithTheDeviceAndSavesTheClipAsTheFormsOnlyVideo() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // The accelerometer is added before the form is opened, so Video_Record can find a default
        // sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val formController = newForm()
        val form = formController.get()
        form.click(R.id.iv_video)
        formController.pause().stop()
        val recorder = next(form, Video_Record::class.java)
        val video = recorder.get()
        // The device is turned a quarter to the left: gravity along its x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(9.81f, 0f, 0f)).build())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.requestedOrientation)
        video.findViewById<EditText>(R.id.video_desc).setText("landscape")
        video.click(R.id.mybutton)
        val media = shadowOf(ReflectionHelpers.getField<MediaRecorder>(video, "mediaRecorder"))
        // Expected: display orientation 0, a 320x240 frame, a 100000 ms duration cap and a 2000000
        // byte size cap.
        assertEquals("0 320x240 100000 2000000", "${shadowOf(media.camera).displayOrientation} ${media.videoWidth}x${media.videoHeight} ${media.maxDuration} ${media.maxFileSize}")
        val clip = ByteArray(4000) { 3 }
        record(video, "mediaRecorder", clip)
        shadowOf(video).clickMenuItem(R.id.action_cancel) // cancel keeps a running recording
        assertTrue(video.isFinishing)
        recorder.pause().stop().destroy()
        formController.restart().start().resume()
        Host.idle()
        val db = db()
        val rows = rows(db, "SELECT form_id, file_type, file_note, file_b FROM file")
        // The clip becomes the form's one file row, carrying the description typed before
        // recording.
        assertEquals(listOf(PreferenceDelegate.uuid + "_1", "Video", "landscape"), rows.single().take(3))
        assertArrayEquals(clip, rows.single()[3] as ByteArray)
        assertEquals(1, form.findViewById<GridView>(R.id.gv_video).count)
        form.click(R.id.iv_video)
        // With one video stored, a second tap on the video button is refused and starts nothing.
        assertEquals("The maximum limit has reached.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(form).nextStartedActivity)
    }

    @Test
    fun audioStopsAtItsCapPlaysFromTheStoredBytesAndATapDeletesIt() {
        // Every media file opened by a player reports a 1000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) } // the device's decoder
        val form = newForm().get()
        form.click(R.id.record)
        val recorder = ReflectionHelpers.getField<MediaRecorder>(form, "myAudioRecorder")
        // 300000 ms caps a recording at five minutes.
        assertEquals(300000, shadowOf(recorder).maxDuration)
        val bytes = ByteArray(2000) { 5 }
        val file = record(form, "myAudioRecorder", bytes)
        // Calling the info listener with MAX_DURATION_REACHED imitates the cap running out, and
        // the form then stores the bytes and deletes the file.
        shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertFalse(file.exists())
        val db = db()
        assertArrayEquals(bytes, rows(db, "SELECT file_b FROM file WHERE file_type='Audio'").single()[0] as ByteArray)
        form.click(R.id.btn_play)
        val first = ReflectionHelpers.getField<MediaPlayer>(form, "m")
        form.click(R.id.btn_play) // again while it plays
        // Playing again releases the first player before a new one starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(ReflectionHelpers.getField<MediaPlayer>(form, "m").isPlaying)
        form.click(R.id.btn_stop)
        // Stop releases the player and clears the field, so a later play starts a new one.
        assertEquals(null, ReflectionHelpers.getField<MediaPlayer>(form, "m"))
        form.click(R.id.tv_audio_name)
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Delete
        Host.idle()
        assertEquals(emptyList<Any>(), rows(db, "SELECT * FROM file"))
        // Deleting the only recording hides the audio row and lets the user record again.
        assertEquals(View.GONE, form.findViewById<View>(R.id.tl_audio_list).visibility)
        assertTrue(form.findViewById<View>(R.id.record).isEnabled)
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun aCameraHeldElsewhereIsReportedAndRecordEndsTheScreen() {
        val form = newForm().get()
        form.click(R.id.iv_video)
        val video = next(form, Video_Record::class.java).get()
        // The toast appears as soon as the recorder screen opens, before any tap.
        assertEquals("Fail to get Camera", ShadowToast.getTextOfLatestToast())
        video.click(R.id.mybutton)
        // Tapping record without a camera reports the failed preparation and finishes the screen.
        assertEquals("Fail in prepareMediaRecorder()!\n - Ended -", ShadowToast.getTextOfLatestToast())
        assertTrue(video.isFinishing)
    }

    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun aMicrophoneThatWillNotStartLeavesRecordOnAndStopOff() {
        val form = newForm().get()
        form.click(R.id.record)
        assertEquals("Could not start recording", ShadowToast.getTextOfLatestToast())
        // The buttons stay as they were before the failed start, so the user can try again.
        assertEquals(listOf(true, false), listOf(R.id.record, R.id.stop).map { form.findViewById<View>(it).isEnabled })
        assertEquals(emptyList<Any>(), rows(db(), "SELECT * FROM file"))
    }

    /** Stop, cancel or leaving right after start: nothing is stored, and the camera is freed. */
    @Test
    @Config(shadows = [DeviceRecorder::class])
    fun stoppingBeforeAnyDataKeepsNothingAndFreesTheCamera() {
        val formController = newForm()
        val form = formController.get()
        form.click(R.id.record)
        form.click(R.id.stop)
        // The recorder stop throws on the empty file, and the form reports that nothing was
        // recorded.
        assertEquals("Nothing was recorded", ShadowToast.getTextOfLatestToast())
        assertTrue(form.findViewById<View>(R.id.record).isEnabled)
        // The first pass cancels through the menu; the second leaves the screen only by pausing
        // it.
        for (cancel in listOf(true, false)) {
            form.click(R.id.iv_video)
            formController.pause().stop()
            val recorder = next(form, Video_Record::class.java)
            recorder.get().click(R.id.mybutton)
            val camera = ReflectionHelpers.getField<Camera>(recorder.get(), "myCamera")
            if (cancel) shadowOf(recorder.get()).clickMenuItem(R.id.action_cancel)
            recorder.pause()
            assertTrue(recorder.get().isFinishing)
            // Either way, the camera is released by the time the screen pauses.
            assertTrue(shadowOf(camera).isReleased)
            recorder.stop().destroy()
            formController.restart().start().resume()
        }
        assertEquals(emptyList<Any>(), rows(db(), "SELECT * FROM file"))
    }

    @Test
    fun aDiscardedNewFormLeavesNoPhotoForTheNextOne() {
        val form = newForm().get()
        takePhoto(form, "dropped")
        form.onBackPressed()
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The back dialog's positive button discards the form and starts the list again.
        Host.idle()
        val list = next(form, ObservationListActivity::class.java).get()
        list.click(R.id.fab_add_other_obs)
        // The next new form starts with no photos, so the discarded photo was not carried over.
        assertEquals(0, next(list, ObservationActivity::class.java).get().findViewById<GridView>(R.id.gv_image).count)
        assertEquals(emptyList<Any>(), rows(db(), "SELECT * FROM file"))
    }
}
