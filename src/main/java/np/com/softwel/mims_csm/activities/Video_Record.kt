/*
 * Records a short video clip with the device camera and stores it as a byte array in the "file"
 * table through ExternalDatabase, either as a new row or by replacing the bytes of an existing
 * one. onCreate reads the preferences and intent extras, opens a preview camera and attaches the
 * preview surface. The REC button releases that camera, and prepareMediaRecorder opens a fresh one
 * and configures the recorder. STOP calls saveVideo, which reads the output file at videoName into
 * the row and deletes it, then finishes the activity. Sensor-driven orientation changes keep
 * degrees1 current, and that value rotates both the preview and the recorded clip.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.hardware.SensorManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import java.io.File
import java.io.IOException

import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.models.FileModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

/**
 * Implements OnInfoListener so onInfo hears about the recording limits, and OrientationListener so
 * onOrientationChange hears about device rotation.
 */
class Video_Record : CommonActivity(), MediaRecorder.OnInfoListener, OrientationManager.OrientationListener {

    lateinit var fm: FileModel

    // Camera Recorder
    private val pref = PreferenceDelegate
    /**
     * Rotation in degrees, always 0, 90, 180 or 270 once onOrientationChange has run. It starts at
     * 90 to match the portrait lock set in onCreate. The recorder reads it only in
     * prepareMediaRecorder, so turning the device after REC rotates the preview but not the clip's
     * orientation hint.
     */
    var degrees1 = 90

    /**
     * Non-null only between prepareMediaRecorder and releaseMediaRecorder, which sets it back to
     * null.
     */
    private var mediaRecorder: MediaRecorder? = null
    private lateinit var myCameraSurfaceView: MyCameraSurfaceView
    /**
     * Holds the preview camera from onCreate until prepareMediaRecorder replaces it with the
     * camera used for recording.
     */
    private var myCamera: Camera? = null
    var myButton: Button? = null
    var video_desc: EditText? = null
    /**
     * Chooses what the button, the cancel menu item and onPause do, so it must be set right after
     * start() and cleared after stopping.
     */
    var recording: Boolean = false
    var orientationManager : OrientationManager? = null
    lateinit var surfaceHolder:SurfaceHolder

    // parameters from external activity
    var videoName=""
    var form_id=""
    var dbName = ""
    var uuid = ""
    /**
     * Stored in the file_name column and, together with dbName, used to find the partial file to
     * delete when stop() fails.
     */
    var v_name = ""
    var vid_edit = 0       // int for video edit
    var vid_file_id = ""   // file_id (if edit mode) of saved video

    // Database Initialization
    private val sqlt: ExternalDatabase by lazy {
        ExternalDatabase(applicationContext)
    }

    // On Back Press
    var back_flag = 0

    /**
     * Toggles recording. When stop() throws, the recorder is freed, the button shows REC again and
     * the partial file is deleted, but the activity stays open so the user can retry. On success,
     * saveVideo runs before the recorder is released.
     */
    var myButtonOnClickListener = View.OnClickListener{


        if (recording) {

            Log.d("Time", "" + SystemClock.elapsedRealtime())
            try {
                mediaRecorder!!.stop()
            }catch (e : Exception){

                recording=false
                releaseMediaRecorder()
                myButton!!.text="REC"

                //delete the video file
                val delete = getFile("$dbName/",v_name)
                if (delete.exists()) {
                    delete.delete()
                }
                e.printStackTrace()
                Log.e("Exception", "Exception catched at mediaRecorder.stop(): $e")
                return@OnClickListener

            }

            saveVideo()
            recording = false
            releaseMediaRecorder()
            orientationManager!!.disable()
            finish()


        } else {
            releaseCamera()
            if (!prepareMediaRecorder()) {
                Toast.makeText(
                    this,
                    "Fail in prepareMediaRecorder()!\n - Ended -",

                    Toast.LENGTH_LONG
                ).show()
                finish()
                return@OnClickListener
            }

            // The listener is attached after start(). When either limit set in
            // prepareMediaRecorder is hit, onInfo only shows a toast.
            mediaRecorder!!.start()
            recording = true
            mediaRecorder!!.setOnInfoListener(this)
            myButton!!.text = "STOP"
        }
    }


    /**
     * Each read calls Camera.open(), so every read holds a new camera until it is released. Any
     * failure is caught and gives null. The current degrees1 is applied to the preview at open
     * time, and the display rotation is only logged.
     */
    private val cameraInstance: Camera?
        get() {
            var c: Camera? = null
            try {
                c = Camera.open() // attempt to get a Camera instance
                val wm = windowManager
                Log.i("OrientationgetInstance", "or2 : ${wm.getDefaultDisplay().getRotation()}")
                c.setDisplayOrientation(degrees1);
            } catch (e: Exception) {
                // Camera is not available (in use or does not exist)
                e.printStackTrace()
            }

            return c // returns null if camera is unavailable
        }


    /**
     * The setters below follow MediaRecorder's required order: the unlocked camera, then the
     * sources, then the profile, then the output file and limits, then the preview, then
     * prepare().
     */
    @SuppressLint("NewApi")


    private fun prepareMediaRecorder(): Boolean {

        // Each read of cameraInstance opens a new camera, so the old one has to be released first;
        // the click handler does that just before this call. No camera means no recording.
        myCamera = cameraInstance ?: return false
        mediaRecorder = MediaRecorder()

        // Unlocking hands the camera to the recorder. Without it, setCamera and start cannot use
        // the camera.
        myCamera!!.unlock()
        mediaRecorder!!.setCamera(myCamera)

        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

        Log.i("Orientation","degrees : $degrees1")
        mediaRecorder!!.setOrientationHint(degrees1)
        // The QVGA profile sets the output format, encoders and a bitrate. The
        // setVideoEncodingBitRate call that follows replaces that bitrate with 690,000 bit/s.
        mediaRecorder!!.setProfile(
            CamcorderProfile
                .get(CamcorderProfile.QUALITY_QVGA)
        )

        mediaRecorder!!.setVideoEncodingBitRate(690_000)
        mediaRecorder!!.setOutputFile(videoName)
        // The limits are 100,000 ms (100 seconds) and 2,000,000 bytes. Whichever comes first ends
        // the clip.
        mediaRecorder!!.setMaxDuration(100000)
        mediaRecorder!!.setMaxFileSize(2000000)


        mediaRecorder!!.setPreviewDisplay(myCameraSurfaceView.holder.surface)

        // If prepare() fails, the recorder is released and false is returned. myCamera keeps the
        // newly opened camera until releaseCamera runs.
        try {
            mediaRecorder!!.prepare()
        } catch (e: IllegalStateException) {
            releaseMediaRecorder()
            return false
        } catch (e: IOException) {
            releaseMediaRecorder()
            return false
        }

        return true
    }



    /**
     * Nulls the field after release, so repeated calls, such as onPause after the click handler,
     * do nothing.
     */
    private fun releaseCamera() {
        if (myCamera != null) {
            myCamera!!.release()
            myCamera = null
        }
    }

    /**
     * The recorder is reset before it is released, and the field is nulled so that later calls are
     * no-ops.
     */
    private fun releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder!!.reset()
            mediaRecorder!!.release()
            mediaRecorder = null
        }
    }


    /**
     * With vid_edit 0, inserts a new row holding form_id, name, type, note and the clip bytes.
     * With vid_edit 1, only file_b of the row matching vid_file_id is replaced, so the name and
     * note stay unchanged.
     */
    private fun saveVideo(){
        val vname = v_name
        val vdesc: String = video_desc!!.getText().toString()

        val cv = ContentValues()

        if (vid_edit==0) {

            cv.put("form_id", form_id)
            cv.put("file_name", vname)
            cv.put("file_type", "Video")
            cv.put("file_note", vdesc)

            // If the file cannot be read, nothing is written and the file is kept.
            try {
                // The whole clip is loaded into memory. The 2,000,000-byte recorder limit keeps it
                // small.
                val videoBytes = convertFileIntoByteArray(videoName)
                cv.put("file_b", videoBytes)
            } catch (e: IOException) {

                e.printStackTrace()
                Toast.makeText(this,"Could not save video",Toast.LENGTH_LONG).show()
                return
            }

            // adding Data to Database

            sqlt.insertDataInTable(cv, "file")
        }
        else if (vid_edit==1){

            try {
                val videoBytes = convertFileIntoByteArray(videoName)
                cv.put("file_b", videoBytes)
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(this,"Could not save video",Toast.LENGTH_LONG).show()
                return
            }

            // The result of the update picks which toast is shown, but the temp file below is
            // deleted in both cases.
            if (sqlt.updateDataTableWhere(cv,"file_id=${vid_file_id}","file")){
                Toast.makeText(applicationContext,"Video Edited Successfully",Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(applicationContext,"Could not edit video",Toast.LENGTH_SHORT).show()
            }

        }

        // Once the bytes are in the database, the temporary output file is no longer needed.
        val videoDelete = File(videoName)
        if (videoDelete.exists()) {
            videoDelete.delete()
        }

        Toast.makeText(this,"Video Saved Successfully!!!",Toast.LENGTH_LONG).show()


    }

    // On Back Press
    override fun onBackPressed() {
        // The first press only warns. The second press moves the task to the background instead of
        // finishing, which triggers onPause and so stops and saves any active recording.
        if (back_flag == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show()
            back_flag = 1
        } else if (back_flag==1){

            moveTaskToBack(true)
            back_flag = 0

        }
    }


    /**
     * pref.init must run before uuid and db_name are read. Missing extras default to empty strings
     * and to vid_edit 0, which means insert mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_record)



        // shared preference
        pref.init(applicationContext)
        uuid = pref.uuid
        dbName = pref.db_name

        // Intent Received


        videoName=intent.getStringExtra("videoName") ?: ""
        form_id = intent.getStringExtra("form_id") ?: ""
        v_name = intent.getStringExtra("v_name") ?: ""
        vid_edit = intent.getIntExtra("vid_edit",0) // default 0
        vid_file_id = intent.getStringExtra("vid_file_id") ?: "" // default nothing


        //recording bool
        recording = false
        // Locked to portrait to match the starting degrees1 of 90. onOrientationChange requests
        // the other orientations later.
        requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The sensor listener is enabled only when the device can detect orientation. Otherwise
        // degrees1 stays at 90.
        orientationManager=OrientationManager(applicationContext,SensorManager.SENSOR_DELAY_NORMAL,this)

        if (orientationManager!!.canDetectOrientation() == true) {
            orientationManager!!.enable()
        } else {
            orientationManager!!.disable()
        }


        myCamera = cameraInstance
        // Setup continues even without a camera. The surface callbacks then catch the resulting
        // exceptions, and REC tries to open a camera again.
        if(myCamera==null){
            Toast.makeText(this,"Fail to get Camera",Toast.LENGTH_LONG).show()
        }



        // The view keeps this camera object for its own callbacks, even after myCamera is replaced
        // or released.
        myCameraSurfaceView = MyCameraSurfaceView(this, myCamera)

        val myCameraPreview = findViewById<FrameLayout>(R.id.videoview)
        myCameraPreview.addView(myCameraSurfaceView)

        myButton = findViewById<Button>(R.id.mybutton)
        myButton!!.setOnClickListener(myButtonOnClickListener)

        video_desc = findViewById<EditText>(R.id.video_desc)

    }

    /**
     * Preview surface that binds the camera it was given to its own holder whenever the surface is
     * created or changes.
     */
    inner class MyCameraSurfaceView(context: Context?, private val mCamera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

        private val mHolder: SurfaceHolder = holder.apply {
            addCallback(this@MyCameraSurfaceView)
            setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }

        /**
         * The preview is stopped before being rebound, because the surface size or format may have
         * changed. Errors are swallowed, including the one thrown when the camera is null.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            if (mHolder.surface == null) {
                return
            }
            // Stop preview before making changes
            try {
                mCamera!!.stopPreview()
            } catch (e: Exception) {
            }

            try {
                mCamera!!.setPreviewDisplay(mHolder)
                mCamera.startPreview()
            } catch (e: Exception) {
            }

        }

        override fun surfaceCreated(holder: SurfaceHolder) {

            try {
                mCamera!!.setPreviewDisplay(holder)
                mCamera.setDisplayOrientation(degrees1);
                mCamera.startPreview()
            } catch (e: Exception) {
                // No camera, or the one released in onPause: there is nothing to preview.
            }


        }

        /**
         * Left empty because onPause releases the camera.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {

        }
    }


    @SuppressLint("NewApi", "NewApi", "NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.image_video_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both limit notices only inform the user. The clip is still saved by pressing STOP.
     */
    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Toast.makeText(applicationContext,"Maximum Duration Reached.\nPress Stop to save the video",Toast.LENGTH_LONG).show()

        }
        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Toast.makeText(applicationContext,"Maximum File Size Reached.\nPress Stop to save the video",Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Cancel still saves a recording that is in progress, through stopAndSaveRecording, before
     * finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        return if (id == R.id.action_cancel) {
            if (recording){
                stopAndSaveRecording()
                recording=false
            }

            finish()

            super.onOptionsItemSelected(item)
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Maps each reported orientation to a rotation: LANDSCAPE to 0, PORTRAIT to 90,
     * REVERSED_LANDSCAPE to 180 and REVERSED_PORTRAIT to 270. It requests the matching screen
     * orientation and rotates the current camera's preview. For example, turning the device to
     * reverse landscape before REC gives the clip an orientation hint of 180.
     */
    override fun onOrientationChange(screenOrientation: OrientationManager.ScreenOrientation?) {
        Log.i("OrientationChange",screenOrientation.toString())

        when(screenOrientation){
            OrientationManager.ScreenOrientation.LANDSCAPE -> {
                degrees1 = 0
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    myCamera?.setDisplayOrientation(degrees1)

            }
            OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE  -> {
                degrees1 = 180
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    myCamera?.setDisplayOrientation(degrees1)


            }
            OrientationManager.ScreenOrientation.PORTRAIT -> {
                degrees1= 90
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    myCamera?.setDisplayOrientation(degrees1)


            }

            OrientationManager.ScreenOrientation.REVERSED_PORTRAIT  -> {
                degrees1 = 270
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                    myCamera?.setDisplayOrientation(degrees1)


            }

            // A null orientation is ignored, so the last value of degrees1 is kept.
            null -> {
            }

        }
    }



    /**
     * Ends the recording in progress: the clip is saved, or its partial file dropped when stop()
     * throws because no valid data was recorded yet. The recorder is freed either way.
     */
    private fun stopAndSaveRecording() {
        val stopped = try { mediaRecorder!!.stop(); true } catch (e: RuntimeException) { false }
        // Deletes by videoName, the recorder's output path, whereas the click handler locates the
        // partial file through getFile with dbName and v_name.
        if (stopped) saveVideo() else File(videoName).delete()
        releaseMediaRecorder()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen while recording saves the clip (or drops it when stop finds no valid
        // data) and finishes. Either way the recorder and camera are freed so that other apps can
        // open the camera.
        if (recording){

            stopAndSaveRecording()
            releaseCamera()
            finish()
        }
        else{
            // When not recording, both resources are freed but the activity stays open. Nothing in
            // this class reopens the preview camera afterwards, so the next REC press opens one
            // through prepareMediaRecorder.
            releaseMediaRecorder()
            releaseCamera()
        }

    }

    override fun onDestroy() {
        // Stops the sensor listener before the activity is torn down, because the STOP path is not
        // the only way this screen can end.
        orientationManager?.disable()
        super.onDestroy()
    }
}
