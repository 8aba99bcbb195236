/*
 * Runs the home screen of a monitoring app: a set of cards that are blocked until the user is
 * logged in and synced, a login dialog, a picker for editing or uploading report folders stored on
 * the device, and background tasks that call a web service. Each network task here is started by a
 * connectivity check. That check creates the shared progress dialog and, based on the connection
 * field, starts the user check (1), the lookup-data sync (2) or the report upload (3). The
 * follow-up task then changes the dialog's text and dismisses it. Login results and the sync flag
 * are kept in the preference object, and synced lookup rows go to the internal database. The
 * report chosen in the picker is held in _report, which the edit, upload and rename steps all
 * read, so a row must be tapped before those steps run.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.LocalActivityManager
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import np.com.softwel.mims_csm.JSONParser
import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.mims_csm.models.DistrictsModel
import np.com.softwel.mims_csm.models.MunicipalityModel
import np.com.softwel.mims_csm.models.ProvinceModel
import np.com.softwel.mims_csm.models.ReportListviewModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

import org.apache.http.NameValuePair
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException

/**
 * Holds all home-screen state; the inner AsyncTask classes read and write the outer fields
 * directly, so these fields carry data between UI callbacks and background results.
 */
class HomeActivity : CommonActivity() {
    /**
     * True while the utility panel is open; both the utility card and the back key flip it, and
     * while it is true the back key closes the panel instead of leaving the screen.
     */
    var isUtilityClicked: Boolean = false

    /**
     * Build number of this app, set to 6 in onCreate and compared with app_version from the
     * server; when it is smaller, the tasks show an update prompt.
     */
    private var Version = 0
    /**
     * Set to 1 once a lookup-data sync has succeeded and mirrored in preferences; the
     * new-monitoring, edit-monitoring and create-project cards refuse to open while it is 0, and
     * logging in as a different user resets it.
     */
    private var synced_from_server_flag = 0
    /**
     * Set to 1 after a successful user check; every card that opens or changes reports is blocked
     * while it is 0, while the sync, utility and map cards ignore it.
     */
    private var user_flag = 0
    /**
     * Folder name of the report last tapped in the picker, including the "U_" prefix for uploaded
     * reports; editReport, PostUploadFile and renameFolder all act on this one value.
     */
    private var _report = ""
    /**
     * Chooses which task CheckConnectivity starts after a passing check: 1 user check, 2 lookup
     * sync, 3 upload. It is read only in onPostExecute, so it must be set before each execute
     * call.
     */
    private var connection = 0
    /**
     * Stays 0 until a row is tapped in the current picker; it is reset each time the picker opens
     * so the action button cannot reuse a choice from an earlier dialog.
     */
    private var item_slected_flag = 0
    /**
     * Latest version number reported by the server; it stays 0 until a reply carries it, so the
     * update prompt cannot appear before then.
     */
    private var app_version = 0
    /**
     * Username that was stored before the login dialog's Set button was pressed; GetUserDetail
     * compares it with the new name to decide whether the old sync flag still applies.
     */
    private var prev_username = ""
    /**
     * Credentials sent by the login tasks. They are filled from preferences on create and replaced
     * by the dialog input, but written back to preferences only after the server accepts them.
     */
    private var __username = ""
    private var __password = ""
    /**
     * Municipality code and group from the last accepted user check; GetObservationList uses them
     * to build its request.
     */
    private var municipality_code = ""
    private var group = "0"

    /**
     * Preference object holding login, sync and report-edit values across launches; onCreate calls
     * init before reading any property.
     */
    private var pref = PreferenceDelegate
    /**
     * Opened lazily with the application context on first use. sqlt_in receives the synced lookup
     * tables and supplies the project list; sqlt has its report tables emptied before a new
     * monitoring report.
     */
    private val sqlt_in by lazy { InternalDatabase(applicationContext) }
    private val sqlt by lazy { ExternalDatabase(applicationContext) }

    private val url_cons = "http://mims.example/mims/service/check_type_sync"
    private val url_getRegistrationInfo = "http://mims.example/mims/service/login"
    private val url_call_api = "http://mims.example/mims/service/sync_api_file"
    private val url_project_detail = "http://mims.example/mims/service/project_detail"

    /**
     * Progress dialog shared by chained tasks. A connectivity check's onPreExecute creates it, and
     * the task started next reuses it with !!, so those tasks must run after a check has created
     * it.
     */
    var pDialog: ProgressDialog? = null
    lateinit var report_tabhost: TabHost

    var message: String = ""
    var jsonParser: JSONParser? = JSONParser()

    /**
     * Back first closes an open utility panel, restoring the up arrow and the forms layout, so a
     * second press is needed to leave the screen.
     */
    override fun onBackPressed() {
        if (isUtilityClicked) {
            findViewById<TextView>(R.id.tv_utility).setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0)

            slideDown(findViewById<LinearLayout>(R.id.ll_utility), 1, findViewById<CardView>(R.id.cv_utility))
            animateViewFromBottomToTop(findViewById<LinearLayout>(R.id.ll_forms))
            isUtilityClicked = false
        } else
            super.onBackPressed()
    }

    /**
     * Opens the selected report for editing. A leading "U_" is stripped and pref.uploaded becomes
     * 1; otherwise it becomes 0. The text before the first underscore is taken as the project id
     * and must be in projectLists. Example: "U_42_ab" gives uploaded 1, stripped name "42_ab" and
     * project id "42". Only if importDBFromSdCard succeeds are the name stored in pref.db_name and
     * the details screen started in edit mode. A missing folder or a failed import does nothing
     * further.
     */
    fun editReport() {
        val outFileName = getFileFolder(_report)
        if (outFileName.exists()) {
            var substringed_db_name = _report
            // substring(0, 2) needs at least two characters; names reaching this point come from
            // the picker, which lists only names longer than seven characters.
            if (_report.substring(0, 2) == "U_") {
                pref.uploaded = 1
                substringed_db_name = _report.substring(2)
            } else {
                pref.uploaded = 0
            }
            var split_report = substringed_db_name.split("_")
            // projectLists is reloaded after each successful sync, so a report whose project id is
            // not in the last synced list is rejected with an alert naming that id.
            if (!projectLists.contains(split_report[0])) {
                alertMessage("Alert!", this@HomeActivity, "The project id (${split_report[0]}) does not belong to the logged in user.")
                return
            }
            if (importDBFromSdCard(_report)) {
                pref.db_name = _report

                // The extras carry the name without the "U_" prefix and the edit marker, while
                // pref.db_name keeps the full folder name.
                val myIntent = Intent(this@HomeActivity, InitialDetailsActivity::class.java)
                myIntent.putExtra("substringed_db_name", substringed_db_name)
                myIntent.putExtra("edit", 1)
                startActivity(myIntent)
                finish()
            }
        }
    }

    /**
     * Copies stored login and sync state into fields, then wires each card. Cards that create or
     * change reports check user_flag first and then, except for upload, synced_from_server_flag,
     * so a user who is not logged in sees the login message before the sync message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        pref.init(applicationContext)
        __username = pref.username
        __password = pref.password
        synced_from_server_flag = pref.synced_from_server_flag
        user_flag = pref.user_flag
        municipality_code = pref.municipality_code
        group = pref.group

        Version = 6
        // The create-project card is hidden here, so its listener below runs only if the view is
        // shown again.
        findViewById<CardView>(R.id.cv_create_project).visibility = View.GONE
        // Loaded once on create so editReport can check project ids before any sync in this
        // session.
        projectLists = sqlt_in.getProjectsOnly("")
        findViewById<CardView>(R.id.cv_create_project).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (user_flag == 0) {
                    alertMessage("Alert!", this@HomeActivity, "Please Login")
                } else {
                    if (synced_from_server_flag == 0) {
                        alertMessage("Alert!", this@HomeActivity, "Please Sync From Server")
                    } else {
                        val myIntent = Intent(this@HomeActivity, ProjectActivity::class.java)
                        startActivity(myIntent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        finish()
                    }
                }
            }
        })
        findViewById<CardView>(R.id.cv_new_monitoring).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (user_flag == 0) {
                    alertMessage("Alert!", this@HomeActivity, "Please Login")
                } else {
                    if (synced_from_server_flag == 0) {
                        alertMessage("Alert!", this@HomeActivity, "Please Sync From Server")
                    } else {
                        // These four tables are emptied before the form opens, so a new report
                        // starts from empty tables instead of rows left by a previous report.
                        sqlt.emptyTable("initial_details")
                        sqlt.emptyTable("general_details")
                        sqlt.emptyTable("construction_observation_detail")
                        sqlt.emptyTable("file")
                        val myIntent = Intent(this@HomeActivity, InitialDetailsActivity::class.java)
                        startActivity(myIntent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        finish()
                    }
                }
            }
        })
        findViewById<CardView>(R.id.cv_edit_monitoring).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (user_flag == 0) {
                    alertMessage("Alert!", this@HomeActivity, "Please Login")
                } else {
                    if (synced_from_server_flag == 0) {
                        alertMessage("Alert!", this@HomeActivity, "Please Sync From Server")
                    } else {
                        // Opens the picker with EDIT as its action, which also enables the
                        // long-press delete.
                        tabForReport(1)
                    }
                }
            }
        })
        findViewById<CardView>(R.id.cv_upload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (user_flag == 0) {
                    alertMessage("Alert!", this@HomeActivity, "Please Login")
                } else {
                    // Upload needs only a login, not a sync; the picker opens with SYNC as its
                    // action.
                    tabForReport(0)
                }
            }
        })
        // Toggles the utility panel: opening flips the flag first and passes it to slidedup, while
        // closing runs the same steps as the back key.
        findViewById<CardView>(R.id.cv_utility).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isUtilityClicked) {
                    isUtilityClicked = true
                    findViewById<TextView>(R.id.tv_utility).setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_down_float, 0, 0, 0)
                    slidedup(findViewById<LinearLayout>(R.id.ll_forms), 1, findViewById<CardView>(R.id.cv_utility), arrayOf(findViewById<LinearLayout>(R.id.ll_utility)), isUtilityClicked)
                } else {
                    findViewById<TextView>(R.id.tv_utility).setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0)
                    slideDown(findViewById<LinearLayout>(R.id.ll_utility), 1, findViewById<CardView>(R.id.cv_utility))
                    animateViewFromBottomToTop(findViewById<LinearLayout>(R.id.ll_forms))
                    isUtilityClicked = false
                }
            }
        })
        findViewById<CardView>(R.id.cv_sync).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Connectivity check followed by the lookup-data sync; sync needs no login check
                // here.
                connection = 2 //For getting Observation List...
                CheckConnectivity().execute()
            }
        })
        findViewById<CardView>(R.id.cv_view_map).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val myIntent = Intent(this@HomeActivity, MapsActivity::class.java)
                startActivity(myIntent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_menu, menu)
        return true
    }

    /**
     * Only the login item is handled here. It shows a dialog filled with the stored credentials,
     * and on Set it starts a user check with the trimmed input.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_login) {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.user_detail, null)
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setView(dialogView)

            val usernametv = dialogView.findViewById<EditText>(R.id.username)
            val passwordtv = dialogView.findViewById<EditText>(R.id.password)

            val username = pref.username
            val password = pref.password

            usernametv.setText(username)
            passwordtv.setText(password)

            dialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(
                            "Set"
                    ) { dialog, id ->
                        prev_username = pref.username
                        // trim with it <= ' ' removes spaces and all control characters at both
                        // ends, so " user1\t" becomes "user1".
                        val username = usernametv.text.toString().trim { it <= ' ' }
                        val password = passwordtv.text.toString().trim { it <= ' ' }
                        // Empty input only clears the in-memory user_flag; stored preferences stay
                        // as they were until a server reply changes them.
                        if (username != "" && password != "") {
                            __username = username
                            __password = password

                            // The credentials go into fields first because GetUserDetail reads
                            // __username and __password, not the dialog. prev_username was
                            // captured above so a change of user can be detected.
                            connection = 1 //for getting UserType...
                            CheckConnectivity().execute()

                        } else {
                            user_flag = 0
                            Toast.makeText(applicationContext, "Username or Password is Empty", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

            val alertDialog = dialogBuilder.create()
            alertDialog.show()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Marks the current report as uploaded by renaming its folder from X to "U_X" and then the
     * database file inside from "X.db" to "U_X.db". For example, "42_ab" becomes folder "U_42_ab"
     * holding "U_42_ab.db", which the next picker load lists under Uploaded. Any name already
     * starting with "U" is left alone. The file rename is tried only after the folder rename
     * returned true.
     */
    fun renameFolder() {
        if (_report.substring(0, 1) != "U") {
            val outFileName1 = getFileFolder(_report)
            val outFileName2 = getFileFolder("U_$_report")
            if (outFileName1.exists())
                if (outFileName1.renameTo(outFileName2)) {
                    val file1 = getFile("U_$_report/", "$_report.db")
                    val file2 = getFile("U_$_report/", "U_$_report.db")
                    if (outFileName2.exists()) file1.renameTo(file2)
                }
        }
    }

    /**
     * Connectivity check that, when connection is 1, reloads the stored credentials and runs
     * GetRegistrationDetail, which dismisses the shared dialog.
     */
    @SuppressLint("StaticFieldLeak")
    inner class CheckConnectivity2 : AsyncTask<Any, Any, Any>() {
        /**
         * Walks every network the system reports. For each connected network of type WIFI or
         * MOBILE it opens an HTTP connection to a fixed external address and returns true on a 200
         * response, or else if isOnline() is true. It returns false only after no such network
         * passes.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val allNetworkInfo = manager.allNetworkInfo
            for (netInfo in allNetworkInfo) {
                if (netInfo.typeName.equals("WIFI", ignoreCase = true)) if (netInfo.isConnected) {
                    try {
                        val url = URL("http://www.google.com.np")
                        val urlc = url.openConnection() as HttpURLConnection
                        // A connect timeout of 0 means the connect call waits without a time
                        // limit.
                        urlc.connectTimeout = 0
                        urlc.connect()
                        if (urlc.responseCode == 200) {
                            return true
                        }
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    if (isOnline())
                        return true
                }
                if (netInfo.typeName.equals("MOBILE", ignoreCase = true))
                    if (netInfo.isConnected) {

                        try {
                            val url = URL("http://www.google.com.np")
                            val urlc = url.openConnection() as HttpURLConnection
                            urlc.connectTimeout = 0
                            urlc.connect()
                            if (urlc.responseCode == 200) {
                                return true
                            }
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (isOnline())
                            return true
                    }
            }
            return false
        }

        /**
         * On success with connection 1, the credentials are taken from preferences rather than the
         * dialog input. On failure the dialog is dismissed here before the warning.
         */
        override fun onPostExecute(o: Any) {
            val status = o as Boolean
            super.onPostExecute(status)
            if (status) {
                if (connection == 1) { //for checking UserType...
                    __username = pref.username
                    __password = pref.password
                    GetRegistrationDetail().execute()
                }
            } else {
                pDialog!!.dismiss()
                alertMessage("Warning!!", this@HomeActivity, "No Internet Connection!")
            }
        }

        /**
         * The shared pDialog is created on the UI thread before the background check, so the task
         * started afterwards can reuse it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog = ProgressDialog(this@HomeActivity)
            pDialog!!.setMessage("Checking Internet Connection.....")
            pDialog!!.isIndeterminate = false
            pDialog!!.setCancelable(false)
            pDialog!!.show()
        }
    }

    /**
     * Set each time tabForReport inflates a picker, so they always point at the lists of the most
     * recent dialog.
     */
    lateinit var tab_report_listview: ListView
    lateinit var u_tab_report_listview: ListView

    /**
     * Builds and shows the report picker with two tabs, "Not Uploaded" and "Uploaded", each
     * listing report folder names. act 1 labels the action EDIT and calls editReport; any other
     * value labels it SYNC and calls uploadReport. Tapping a row in either tab stores its name in
     * _report. With act 1 a long press also offers to delete that report's folder.
     */
    fun tabForReport(act: Int) {
        val clickButtonName: String
        if (act == 1)
            clickButtonName = "EDIT"
        else
            clickButtonName = "SYNC"

        val layoutInflater = LayoutInflater.from(this)
        val localActivityManager = LocalActivityManager(this, true)
        val v_report = layoutInflater.inflate(R.layout.tab_layout_for_sync, null)

        val builder = androidx.appcompat.app.AlertDialog.Builder(this@HomeActivity)
        builder.setView(v_report)

        // Fills tabListData and UtabListData before the adapters are built, because each adapter
        // keeps a reference to its list.
        tabLoadListViewDataForUpload() //loading listview...

        val adapter = ListviewAdapter1(this@HomeActivity, R.layout.layout_upload_report_listview_row, tabListData)
        tab_report_listview = v_report.findViewById(R.id.tab_report_listview)
        u_tab_report_listview = v_report.findViewById(R.id.u_tab_report_listview)

        tab_report_listview.setAdapter(adapter)

        val adapter1 = ListviewAdapter1(this@HomeActivity, R.layout.layout_upload_report_listview_row, UtabListData)
        u_tab_report_listview.setAdapter(adapter1)
        // Reset on each opening so the action button warns until a row of this dialog is tapped.
        item_slected_flag = 0
        report_tabhost = v_report.findViewById(R.id.report_tabhost)
        report_tabhost.setup(localActivityManager)

        // Both lists write the same _report field, so the row tapped last wins, even across tabs.
        tab_report_listview.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val rep = view.findViewById<TextView>(R.id.backup_report_name)
            _report = rep.text.toString()
            item_slected_flag = 1
        }
        u_tab_report_listview.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val rep_substr = view.findViewById<TextView>(R.id.backup_report_name)
            _report = rep_substr.text.toString()
            item_slected_flag = 1
        }
        var tab = report_tabhost.newTabSpec("Not Uploaded")
        tab.setContent(R.id.tab_report_listview)
        tab.setIndicator("Not Uploaded")
        report_tabhost.addTab(tab)

        tab = report_tabhost.newTabSpec("Uploaded")
        tab.setContent(R.id.u_tab_report_listview)
        tab.setIndicator("Uploaded")
        report_tabhost.addTab(tab)

        builder
                .setCancelable(false)
                .setPositiveButton(
                        clickButtonName
                ) { dialog, id ->
                    if (item_slected_flag == 0) {
                        // The picker has already closed by the time this runs, so after this
                        // warning the user must open the picker again to choose a report.
                        val d_builder = AlertDialog.Builder(this@HomeActivity)
                        d_builder.setTitle("Warning!!!!")
                        d_builder.setIcon(android.R.drawable.ic_dialog_alert)
                        d_builder.setMessage("No report selected. Please select a report.")
                        d_builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        d_builder.show()
                    } else {
                        // act 1 goes straight to editReport; otherwise uploadReport asks for
                        // confirmation before anything is sent.
                        if (act == 1) {
                            editReport()
                        } else {
                            uploadReport()
                        }
                    }
                }
                .setNegativeButton("CANCEL") { dialog, _ -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
        // The long-press listener is attached after show because its delete action needs alert in
        // order to close the picker.
        if (act == 1) {
                tab_report_listview.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
                    val rep = view.findViewById<TextView>(R.id.backup_report_name)
                    _report = rep.text.toString()
                    item_slected_flag = 1

                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Alert!!!!")
                    d_builder.setIcon(android.R.drawable.ic_dialog_alert)
                    d_builder.setMessage("Are you sure you want to delete the report $_report?\nNOTE: Deleting the report erases all files related to it.")
                    d_builder.setPositiveButton("Delete",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // The long press has already set _report to this row, so the
                                    // folder removed is the one named in the confirmation text.
                                    val file = getFileFolder(_report)
                                    var deleted: Boolean
                                    // Only the folder's direct children are deleted before the
                                    // folder itself; if a child is a folder with contents, it
                                    // stays, the folder delete returns false and the failure toast
                                    // appears.
                                    if (file.isDirectory()) {
                                        val children: Array<String>? = file.list()
                                        children?.forEach { element ->
                                            File(file, element).delete()
                                        }
                                    }
                                    deleted = file.delete()
                                    // closes the report list dialog
                                    alert.dismiss()
                                    if (deleted) {
                                        Toast.makeText(this@HomeActivity, "Deleted $_report report successfully.", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this@HomeActivity, "Failed to Delete $_report report.", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                    d_builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    d_builder.show()

                    return@OnItemLongClickListener false
                }
        }

    }

    /**
     * Adapter that shows each report_name in a single TextView. It stores a ViewHolder as the row
     * tag so recycled rows skip findViewById. getItem returns the position itself, not the model.
     */
    inner class ListviewAdapter1 : BaseAdapter {
        private var tabListdata = ArrayList<ReportListviewModel>()
        private val layoutInflater: LayoutInflater
        var resource = 0
        var reportname: String? = null

        constructor(context: Context?, resource: Int, listData: ArrayList<ReportListviewModel>) {
            this.tabListdata = listData
            this.resource = resource
            layoutInflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return tabListdata.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A null convertView is inflated from the row layout and given a new holder, while a
         * recycled one reuses the holder from its tag; the row layout must therefore contain
         * backup_report_name.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            val viewHolder: ViewHolder
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, null)
                viewHolder = ViewHolder()
                viewHolder.backup_report_name = convertView!!.findViewById<TextView>(R.id.backup_report_name)
                convertView.setTag(viewHolder)
            } else {
                viewHolder = convertView.getTag() as ViewHolder
            }
            // reportname is overwritten on every bind, so it holds the name of the last row drawn,
            // not of any particular selection.
            reportname = tabListdata.get(position).report_name
            val reportnm = reportname!!.split("_".toRegex()).toTypedArray()
            viewHolder.backup_report_name!!.setText(reportname)
            return convertView
        }

        inner class ViewHolder {
            var backup_report_name: TextView? = null
        }
    }

    /**
     * Rebuilt by tabLoadListViewDataForUpload each time the picker opens; the adapters display
     * them directly.
     */
    private lateinit var tabListData: ArrayList<ReportListviewModel>
    private lateinit var UtabListData: ArrayList<ReportListviewModel>
    private lateinit var list_folder: ArrayList<String>

    /**
     * Rebuilds both picker lists from listOfFolders(). Names longer than seven characters that
     * start with "U_" go to the uploaded list, other names of that length go to the other list,
     * and shorter names are skipped. Example: "U_42_abcd" (9 characters) is uploaded, "42_abcd1"
     * (8) is not uploaded, and "42_ab" (5) is not listed at all.
     */
    fun tabLoadListViewDataForUpload() {
        tabListData = ArrayList()
        UtabListData = ArrayList()
        tabListData.clear()
        UtabListData.clear()

        list_folder = listOfFolders()

        if (list_folder != null) {
            for (i in list_folder.indices) {
                val report_name_1 = list_folder.get(i)
                // This length test also guarantees that substring(0, 2) below, and later in
                // editReport, has enough characters.
                if (report_name_1.length > 7) {
                    val model = ReportListviewModel()
                    model.report_name = report_name_1
                    if ((report_name_1.substring(0, 2)) == "U_")
                        UtabListData.add(model)
                    else if ((report_name_1.substring(0, 2)) != "U_") {
                        tabListData.add(model)
                    }
                }
            }
        }
    }



    /**
     * Asks for confirmation, then runs a connectivity check followed by PostUploadFile for the
     * report in _report; Cancel leaves everything unchanged.
     */
    fun uploadReport() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Alert!!!")
        alertDialogBuilder.setMessage("Are you sure you want to Upload project to server?\nIt may take some time to Upload.")
        alertDialogBuilder.setPositiveButton("OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, wchich: Int) {
                            connection = 3
                            CheckConnectivity().execute()
                    }
                })

        alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        alertDialogBuilder.show()
    }

    /**
     * Login check sent as a GET with email and password that maps the server's success field to
     * codes: 1 gives 5, 2 inactive account, 3 wrong credentials, any other value 0. No response or
     * bad JSON gives 4. onPostExecute dismisses the shared dialog and shows a message for each
     * code; for codes 0, 2 and 3, an app older than the server's version gets a prompt whose OK
     * closes the activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetRegistrationDetail : AsyncTask<Any, Any, Any>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Any?): Any? {
            message = ""
            try {
                val args = java.util.ArrayList<NameValuePair>()
                args.add(BasicNameValuePair("email", __username))
                args.add(BasicNameValuePair("password", __password))
                val json = jsonParser?.makeHttpRequest(url_getRegistrationInfo, "GET", args)

                if (json == null) {
                    message = "No response from server"
                    return 4 //for unsuccessful
                }
                Log.d("Single Record Details", json.toString())
                // getInt throws JSONException when success or app_version is missing or not
                // numeric, which lands in the catch and returns 4 with the exception text.
                var success = json.getInt("success")
                app_version = json.getInt("app_version")

                if (success == 1) {
                    val user_type = json.getString("user_type")
                    val strSDCardPath = getFile("", _report)
                    return 5
                } else if (success == 2) {
                    return 2 //Inactive Account
                } else if (success == 3) {
                    return 3 //Wrong username or password
                } else {
                    return 0 // un Registered Device
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                message = "Exception caught: $e"
                return 4 //for unsuccessful
            }

        }

        /**
         * i is the boxed code; casting through Number accepts it whatever integer type was boxed.
         */
        override fun onPostExecute(i: Any) {
            val ret = (i as Number).toInt()
            pDialog!!.dismiss()
            when (ret) {
                0 //un Registered Device
                -> if (Version < app_version) {
                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Alert!!!")
                    d_builder.setCancelable(false)
                    d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                    d_builder.setPositiveButton("OK") { _, _ -> finish() }
                    d_builder.show()
                } else {
                    // message is set only by the failure paths in doInBackground, so an empty
                    // message here is replaced by the default text.
                    if (message == "")
                        message = "Unregistered Device"
                    alertMessage("Warning!", this@HomeActivity, message)
                }

                2 //inactive account
                -> if (Version < app_version) {
                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Alert!!!")
                    d_builder.setCancelable(false)
                    d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                    d_builder.setPositiveButton("OK") { _, _ -> finish() }
                    d_builder.show()
                } else {
                    Toast.makeText(applicationContext, "Inactive Account", Toast.LENGTH_LONG).show()
                }

                3 //Wrong Username or Password
                -> if (Version < app_version) {
                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Alert!!!")
                    d_builder.setCancelable(false)
                    d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                    d_builder.setPositiveButton("OK") { _, _ -> finish() }
                    d_builder.show()
                } else {
                    if (message == "")
                        message = "Incorrect Username or Password"
                    alertMessage("Warning!", this@HomeActivity, message)
                }

                // Code 4 always has a message, either the no-response text or the caught
                // exception.
                4 //Unsuccessful
                -> Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()

                5
                -> Toast.makeText(applicationContext, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show()

                // Unlike codes 0, 2 and 3, this prompt only closes itself instead of finishing the
                // activity, and nothing is shown when the version is current.
                110
                -> if (Version < app_version) {
                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Alert!!!")
                    d_builder.setCancelable(false)
                    d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                    d_builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    d_builder.show()
                }

                111 //zip file corrupted
                -> {
                    val d_builder = AlertDialog.Builder(this@HomeActivity)
                    d_builder.setTitle("Error!!!")
                    d_builder.setMessage("Zip file is corrupted, Please try to sync again")
                    d_builder.setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                    d_builder.show()
                }
                else -> Toast.makeText(applicationContext, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Main connectivity check. It shows the shared progress dialog, probes the networks in the
     * background and, on success, starts the task chosen by connection while leaving the dialog
     * open for that task to reuse and dismiss.
     */
    @SuppressLint("StaticFieldLeak")
    inner class CheckConnectivity : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any {
            var status = false
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val allNetworkInfo = manager.allNetworkInfo
            // break@loop stops at the first network that passes; status stays false if none
            // passes, including when the system reports no networks.
            loop@ for (netInfo in allNetworkInfo) {
                if (netInfo.typeName.equals("WIFI", ignoreCase = true)) {
                    if (netInfo.isConnected) {
                        var code = 0
                        try {
                            val url = URL("http://www.google.com.np")
                            val urlc = url.openConnection() as HttpURLConnection
                            urlc.connectTimeout = 0
                            urlc.connect()
                            // code stays 0 when connect throws, so isOnline() acts as the
                            // fallback; a response other than 200, such as 302, still passes if
                            // isOnline() returns true.
                            code = urlc.responseCode
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (code == 200 || isOnline()) {
                            status = true
                            break@loop
                        }
                    }
                }
                if (netInfo.typeName.equals("MOBILE", ignoreCase = true)) {
                    if (netInfo.isConnected) {
                        var code = 0
                        try {
                            val url = URL("http://www.google.com.np")
                            val urlc = url.openConnection() as HttpURLConnection
                            urlc.connectTimeout = 0
                            urlc.connect()
                            code = urlc.responseCode
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (code == 200 || isOnline()) {
                            status = true
                            break@loop
                        }
                    }
                }
            }
            return status
        }

        /**
         * Each branch compares connection separately, and only the values 1, 2 and 3 start a
         * follow-up task. On failure the dialog is dismissed here because no follow-up task will
         * run.
         */
        override fun onPostExecute(aBoolean: Any) {
            val status = aBoolean as Boolean
            super.onPostExecute(status)
            if (status) {
                if (connection == 1) {
                    GetUserDetail().execute()
                }
                if (connection == 2) {
                    GetObservationList().execute()
                }
                if (connection == 3) {
                    PostUploadFile().execute()
                }
            } else {
                pDialog!!.dismiss()
                alertMessage("Error", this@HomeActivity, "No Internet Connection!")
            }
        }


        override fun onPreExecute() {
            super.onPreExecute()
            pDialog = ProgressDialog(this@HomeActivity)
            pDialog!!.setMessage("Checking Connection.....")
            pDialog!!.isIndeterminate = false
            pDialog!!.setCancelable(false)
            pDialog!!.show()
        }
    }

    /**
     * Uploads the selected report's database file as multipart data along with the user's email,
     * then reads back success and message. When success is 1, renameFolder moves the report into
     * the uploaded set. Both outcomes dismiss the dialog and show the message in an alert plus a
     * short toast.
     */
    @SuppressLint("StaticFieldLeak")
    inner class PostUploadFile : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg params: Any?): Any? {
            message = ""

            // The file is expected at <_report>/<_report>.db; for "42_ab" that is
            // "42_ab/42_ab.db", and for a report uploaded before, "U_42_ab/U_42_ab.db", which
            // matches the names renameFolder produces.
            var disc_file = getFile(_report, _report + "" + ".db")

            val builder = MultipartEntityBuilder.create()

            builder.addTextBody("email", __username, ContentType.create("text/plain", Charsets.UTF_8))
            // The file is attached under the field name db_files with its own file name, alongside
            // the plain-text email field.
            builder.addBinaryBody("db_files", disc_file, ContentType.MULTIPART_FORM_DATA, disc_file.name)

            val json = jsonParser?.makePostHttpRequest(url_call_api, applicationContext, builder)

            if (json != null) {
                Log.i("get_sync_data", "Data: " + json)
                try {
                    val success = json.getInt("success")

                    if (success == 1) {
                        if (json.has("message")) {
                            message = json.get("message").toString()
                        } else
                            message = "Uploaded Successfully"
                    } else {
                        if (json.has("message")) {
                            message = json.get("message").toString()
                            // A JSON null read with get and toString becomes the text "null",
                            // which is replaced here by a readable failure message.
                            if (message == "null") {
                                message = "Upload Failed. Something went wrong."
                            }
                        } else {
                            message = "Upload Failed"
                        }
                    }
                    // The server's success value is returned unchanged; onPostExecute treats only
                    // exactly 1 as success, so for example 2 counts as a failed upload.
                    return success
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = e.message.toString()
                }
            } else {
                message = "No response from server"
            }
            // A JSONException with no message yields the text "null" rather than an empty string,
            // so this default applies only when message was never set.
            if (message.isEmpty()) {
                message = "Something went wrong"
            }
            return 0
        }

        /**
         * Reuses the dialog created by CheckConnectivity, switching it to a horizontal bar
         * starting at 0.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            pDialog!!.setMessage("Uploading file....")
            pDialog!!.progress = 0
            super.onPreExecute()
        }

        override fun onProgressUpdate(vararg values: Any?) {
            // Progress arrives as Any and is parsed from its text, so both 40 and "40" set the bar
            // to 40.
            pDialog!!.progress = Integer.parseInt(values[0].toString())
        }

        override fun onPostExecute(result: Any) {
            // Both return paths of doInBackground produce an Int, which this cast relies on.
            super.onPostExecute(result as Int)
            if (result == 1) {
                renameFolder()
                pDialog!!.dismiss()
                alertMessage("Alert!", this@HomeActivity, message)
                Toast.makeText(applicationContext, "Uploaded Successfully", Toast.LENGTH_LONG).show()
            } else {
                pDialog!!.dismiss()
                alertMessage("Alert!", this@HomeActivity, message)
                Toast.makeText(applicationContext, "Upload failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Project ids from the internal database, loaded on create and reloaded after each successful
     * sync; editReport checks report names against this list.
     */
    private var projectLists: ArrayList<String> = ArrayList()

    /**
     * Lookup-data sync. It posts a municipality code, and on success 1 replaces internal tables
     * from the reply's arrays in this order: observation items, projects, provinces, districts,
     * municipalities, general details. Each table is emptied and refilled only when its array is
     * non-empty, so an empty array keeps the old rows. A JSONException partway through leaves
     * earlier tables already replaced and reports failure.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetObservationList : AsyncTask<String, Any, Any>() {

        override fun doInBackground(vararg params: String): Boolean {
            message = ""
            val builder = MultipartEntityBuilder.create()
            // Group "1" sends an empty municipality_code; every other group sends the code stored
            // at login.
            if (group == "1") {
                builder.addTextBody("municipality_code", "")
            } else {
                builder.addTextBody("municipality_code", municipality_code)
            }
            val json = jsonParser?.makePostHttpRequest(url_cons, applicationContext, builder)

            if (json != null) {
                Log.d("Single Record Details", json.toString())
                try {
                    val success = json.getInt("success")
                    // app_version is optional here, so a reply without it keeps the value from an
                    // earlier request.
                    if (json.has("app_version"))
                        app_version = json.getInt("app_version")
                    if (success == 1) {
                        val srcArrayGround = json.getJSONArray("observation_type")
                        if (srcArrayGround.length() != 0) {

                            // Sized to the JSON array and filled at every index by the loop, so
                            // insertData receives no null entries once the loop completes.
                            val modelListGround = arrayOfNulls<ContentValues>(srcArrayGround.length())

                            for (i in 0 until srcArrayGround.length()) {
                                val jsnObj = srcArrayGround.getJSONObject(i)
                                // Values are trimmed before storage, so " Road " is stored as
                                // "Road".
                                var component_temp = jsnObj.getString("type")
                                var component = component_temp.trim().toString()

                                var category_temp = jsnObj.getString("category")
                                var category = category_temp.trim().toString()

                                var item_temp = jsnObj.getString("item")
                                var item = item_temp.trim().toString()
                                var sub_item_temp = jsnObj.getString("sub_item")
                                var sub_item = sub_item_temp.trim().toString()
                                val contentValues = ContentValues()
                                contentValues.put("component", component)
                                contentValues.put("main_category", category)
                                contentValues.put("items", item)
                                contentValues.put("sub_items", sub_item)

                                modelListGround[i] = contentValues
                            }
                            // The table is emptied only after all rows were built, so a parse
                            // failure inside the loop leaves the old rows in place.
                            sqlt_in.emptyTable("tbl_observation_items")
                            sqlt_in.insertData(modelListGround, "tbl_observation_items", arrayOf("component", "main_category", "items", "sub_items"))
                        }

                        val srcArrayProject = json.getJSONArray("projectList")

                        if (srcArrayProject.length() != 0) {

                            val modelList = arrayOfNulls<ContentValues>(srcArrayProject.length())

                            for (i in 0 until srcArrayProject.length()) {
                                val jsnObj = srcArrayProject.getJSONObject(i)
                                val project_id_temp = jsnObj.getString("project_id")
                                val project_id = project_id_temp.trim().toString()

                                val project_name_temp = jsnObj.getString("project_name")
                                val project_name = project_name_temp.trim().toString()

                                val project_type_temp = jsnObj.getString("project_type")
                                val project_type = project_type_temp.trim().toString()

                                var general_status_temp = jsnObj.getString("general_status")
                                var general_status = general_status_temp.trim().toString()

                                val fiscal_year_temp = jsnObj.getString("fiscal_year")
                                val fiscal_year = fiscal_year_temp.trim().toString()

                                // ward is read with getInt, so a ward value that is not a number
                                // makes the whole sync fail through the JSONException catch.
                                val ward = jsnObj.getInt("ward")
                                // getString on a JSON null gives the text "null"; both that and an
                                // empty string become "0".
                                if (general_status == null || general_status.isEmpty() || general_status == "null")
                                    general_status = "0"

                                val contentValues = ContentValues()
                                contentValues.put("project_id", project_id)
                                contentValues.put("project_name", project_name)
                                contentValues.put("project_type", project_type)
                                contentValues.put("general_status", general_status)
                                contentValues.put("fiscal_year", fiscal_year)
                                contentValues.put("ward", ward)
                                modelList[i] = contentValues
                            }


                            sqlt_in.emptyTable("tbl_projects")
                            sqlt_in.insertData(modelList, "tbl_projects",
                                    arrayOf("project_id", "project_name", "project_type",
                                            "general_status", "fiscal_year", "ward"))
                        }

                        val provinceList = json.getJSONArray("provinceList")
                        if (provinceList.length() > 0) {
                            val modelList = arrayOfNulls<ContentValues>(provinceList.length())
                            for (i in 0 until provinceList.length()) {
                                val jsnObj = provinceList.getJSONObject(i)
                                val province_name = jsnObj.getString("province_name")
                                val province_name_nep = jsnObj.getString("province_name_nep")
                                val province_code = jsnObj.getString("province_code")
                                val modelListObject = ProvinceModel()
                                // When the English name is the text "null", the province_name_nep
                                // value is stored as the name instead.
                                if (province_name == "null")
                                    modelListObject.province_name = province_name_nep
                                else
                                    modelListObject.province_name = province_name
                                modelListObject.province_code = province_code
                                val contentValues = ContentValues()
                                contentValues.put("province_name", modelListObject.province_name.trim().toString())
                                contentValues.put("province_code", modelListObject.province_code.trim().toString())
                                modelList[i] = contentValues
                            }
                            sqlt_in.emptyTable("province")
                            sqlt_in.insertData(modelList, "province", arrayOf("province_name", "province_code"))
                        }

                        // Same pattern as provinces: the district_name_nep value replaces a "null"
                        // district_name, and all three values are trimmed.
                        val districtList = json.getJSONArray("districtList")
                        if (districtList.length() > 0) {
                            val districtModelList = arrayOfNulls<ContentValues>(districtList.length())
                            for (i in 0 until districtList.length()) {
                                val jsnObj = districtList.getJSONObject(i)
                                val district_code = jsnObj.getString("district_code")
                                val district_name = jsnObj.getString("district_name")
                                val district_name_nep = jsnObj.getString("district_name_nep")
                                val province_code = jsnObj.getString("province_code")
                                val districtModelObject = DistrictsModel()
                                districtModelObject.district_code = district_code
                                if (district_name == "null")
                                    districtModelObject.district_name = district_name_nep
                                else
                                    districtModelObject.district_name = district_name
                                districtModelObject.province_code = province_code
                                val contentValues = ContentValues()
                                contentValues.put("district_code", districtModelObject.district_code.trim().toString())
                                contentValues.put("district_name", districtModelObject.district_name.trim().toString())
                                contentValues.put("province_code", districtModelObject.province_code.trim().toString())
                                districtModelList[i] = contentValues
                            }
                            sqlt_in.emptyTable("districts")
                            sqlt_in.insertData(districtModelList, "districts", arrayOf("district_code", "district_name", "province_code"))
                        }

                        // Municipality rows keep their district and province codes so they can be
                        // matched with the district and province tables filled above.
                        val municipalityList = json.getJSONArray("municipalityList")
                        if (municipalityList.length() > 0) {
                            val municipalityModelList = arrayOfNulls<ContentValues>(municipalityList.length())
                            for (i in 0 until municipalityList.length()) {
                                val jsnObj = municipalityList.getJSONObject(i)
                                val mun_name = jsnObj.getString("mun_name")
                                val mun_name_nep = jsnObj.getString("mun_name_nep")
                                val mun_code = jsnObj.getString("mun_code")
                                val district_code = jsnObj.getString("district_code")
                                val province_code = jsnObj.getString("province_code")
                                val municipalityModelObject = MunicipalityModel()
                                if (mun_name == "null")
                                    municipalityModelObject.mun_name = mun_name_nep
                                else
                                    municipalityModelObject.mun_name = mun_name
                                municipalityModelObject.mun_code = mun_code
                                municipalityModelObject.district_code = district_code
                                municipalityModelObject.province_code = province_code
                                val contentValues = ContentValues()
                                contentValues.put("mun_name", municipalityModelObject.mun_name.trim().toString())
                                contentValues.put("mun_code", municipalityModelObject.mun_code.trim().toString())
                                contentValues.put("district_code", municipalityModelObject.district_code.trim().toString())
                                contentValues.put("province_code", municipalityModelObject.province_code.trim().toString())
                                municipalityModelList[i] = contentValues
                            }
                            sqlt_in.emptyTable("municipality")
                            sqlt_in.insertData(municipalityModelList, "municipality", arrayOf("mun_name", "mun_code", "province_code", "district_code"))
                        }

                        // General rows are copied field by field without trimming; every listed
                        // key must be present, otherwise getString throws and the sync reports
                        // failure after the earlier tables were already replaced.
                        val srcArrayGeneral = json.getJSONArray("generalList")
                        if (srcArrayGeneral.length() > 0) {

                            val modelListGroundGeneral =
                                arrayOfNulls<ContentValues>(srcArrayGeneral.length())

                            for (i in 0 until srcArrayGeneral.length()) {
                                val jsnObj = srcArrayGeneral.getJSONObject(i)
                                var uuid = jsnObj.getString("uuid")
                                var project_id = jsnObj.getString("project_id")
                                var project_name = jsnObj.getString("project_name")
                                var visit_date = jsnObj.getString("visit_date")
                                var monitoring_committee = jsnObj.getString("monitoring_committee")
                                var extended_date = jsnObj.getString("extended_date")
                                var contact_person_name = jsnObj.getString("contact_person_name")
                                var contact_person_number = jsnObj.getString("contact_person_number")
                                var hoarding_board_in_public_place =
                                    jsnObj.getString("hoarding_board_in_public_place")
                                var public_hearing_status = jsnObj.getString("public_hearing_status")
                                var no_public_hearing_reason =
                                    jsnObj.getString("no_public_hearing_reason")
                                var social_test_status = jsnObj.getString("social_test_status")
                                var no_social_test_reason =
                                    jsnObj.getString("no_social_test_reason")
                                var committee_formed_status =
                                    jsnObj.getString("committee_formed_status")
                                var no_committee_formed_reason =
                                    jsnObj.getString("no_committee_formed_reason")
                                var regular_local_monitoring_status =
                                    jsnObj.getString("regular_local_monitoring_status")
                                var no_regular_local_monitoring_reason =
                                    jsnObj.getString("no_regular_local_monitoring_reason")
                                var benefited_population =
                                    jsnObj.getString("benefited_population")
                                var benefited_women_n_disadvantaged_hh_status =
                                    jsnObj.getString("benefited_women_n_disadvantaged_hh_status")
                                var benefited_household =
                                    jsnObj.getString("benefited_household")
                                var no_benefited_women_n_disadvantaged_hh_reason =
                                    jsnObj.getString("no_benefited_women_n_disadvantaged_hh_reason")
                                var payment_recommendation =
                                    jsnObj.getString("payment_recommendation")
                                var latitude =
                                    jsnObj.getString("latitude")
                                var longitude =
                                    jsnObj.getString("longitude")
                                var altitude =
                                    jsnObj.getString("altitude")
                                var nep_visit_date =
                                    jsnObj.getString("nep_visit_date")
                                var general_file =
                                    jsnObj.getString("general_file")

                                val contentValues = ContentValues()
                                contentValues.put("uuid", uuid)
                                contentValues.put("project_id", project_id)
                                contentValues.put("project_name", project_name)
                                contentValues.put("visit_date", visit_date)
                                contentValues.put("monitoring_committee", monitoring_committee)
                                contentValues.put("extended_date", extended_date)
                                contentValues.put("contact_person_name", contact_person_name)
                                contentValues.put("contact_person_number", contact_person_number)
                                contentValues.put("hoarding_board_in_public_place", hoarding_board_in_public_place)
                                contentValues.put("public_hearing_status", public_hearing_status)
                                contentValues.put("no_public_hearing_reason", no_public_hearing_reason)
                                contentValues.put("social_test_status", social_test_status)
                                contentValues.put("no_social_test_reason", no_social_test_reason)
                                contentValues.put("committee_formed_status", committee_formed_status)
                                contentValues.put("no_committee_formed_reason", no_committee_formed_reason)
                                contentValues.put("regular_local_monitoring_status", regular_local_monitoring_status)
                                contentValues.put("no_regular_local_monitoring_reason", no_regular_local_monitoring_reason)
                                contentValues.put("benefited_population", benefited_population)
                                contentValues.put("benefited_women_n_disadvantaged_hh_status", benefited_women_n_disadvantaged_hh_status)
                                contentValues.put("benefited_household", benefited_household)
                                contentValues.put("no_benefited_women_n_disadvantaged_hh_reason", no_benefited_women_n_disadvantaged_hh_reason)
                                contentValues.put("payment_recommendation", payment_recommendation)
                                contentValues.put("latitude", latitude)
                                contentValues.put("longitude", longitude)
                                contentValues.put("altitude", altitude)
                                contentValues.put("nep_visit_date", nep_visit_date)
                                contentValues.put("general_file", general_file)
                                modelListGroundGeneral[i] = contentValues
                            }
                            sqlt_in.emptyTable("general_details")
                            sqlt_in.insertData(modelListGroundGeneral, "general_details", arrayOf("uuid", "project_id", "project_name", "visit_date", "monitoring_committee", "extended_date", "contact_person_name", "contact_person_number", "hoarding_board_in_public_place", "public_hearing_status", "no_public_hearing_reason", "social_test_status", "no_social_test_reason", "committee_formed_status", "no_committee_formed_reason", "regular_local_monitoring_status", "no_regular_local_monitoring_reason", "benefited_population", "benefited_women_n_disadvantaged_hh_status", "benefited_household", "no_benefited_women_n_disadvantaged_hh_reason", "payment_recommendation", "latitude", "longitude", "altitude", "nep_visit_date", "general_file"))
                        }

                        // This message is set only after every section has run without error.
                        message = "Sync Complete"
                        return true
                    } else if (success == 0) {
                        if (json.has("message")) {
                            message = json.getString("message")
                        } else
                            message = "Sync not Successful"
                    }
                } catch (e: JSONException) {
                    message = "Error: " + e
                    e.printStackTrace()
                    return false
                }

            } else {
                message = "Observation Items: No response from server"
            }
            return false
        }

        // Reuses the dialog created by CheckConnectivity and only replaces its text.
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog!!.setMessage("Fetching Observation Categories and items...")

        }

        // On success the sync flag is saved so the report cards unlock, and projectLists is
        // reloaded so editReport sees the new projects. The version prompt is checked after either
        // outcome.
        override fun onPostExecute(aBoolean: Any) {
            pDialog!!.dismiss()
            if (aBoolean as Boolean) {
                synced_from_server_flag = 1
                pref.synced_from_server_flag = synced_from_server_flag
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                projectLists = sqlt_in.getProjectsOnly("")
            } else {
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            }
            if (Version < app_version) {
                val d_builder = AlertDialog.Builder(this@HomeActivity)
                d_builder.setTitle("Alert!!!")
                d_builder.setCancelable(false)
                d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                d_builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                d_builder.show()
            }
        }
    }


    /**
     * User check sent as a multipart POST of email and password. doInBackground only sets fields
     * and returns 1, 2, 3 or 0. onPostExecute stores the credentials, municipality code, group and
     * user_flag on 1, and clears all of them otherwise.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetUserDetail : AsyncTask<Any, Any, Any>() {

        override fun onPreExecute() {
            super.onPreExecute()
            pDialog!!.setMessage("Checking User ...")

        }

        override fun doInBackground(vararg params: Any?): Any? {

            message = ""
            try {
                val builder = MultipartEntityBuilder.create()
                val text = ContentType.create("text/plain", Charsets.UTF_8)
                builder.addTextBody("email", __username, text)
                builder.addTextBody("password", __password, text)
                val json = jsonParser?.makePostHttpRequest(url_getRegistrationInfo, applicationContext, builder)

                // When json is null, toString logs the text "null" before the null check below.
                Log.d("Single Record Details", json.toString())
                if (json == null) {
                    message = "No response from server"
                    return 0
                }

                // result is required: if it is missing, getInt throws and the catch returns 0 with
                // the exception text as the message.
                val result = json.getInt("result")
                if (json.has("app_version"))
                    app_version = json.getInt("app_version")
                if (result == 1) {
                    user_flag = 1
                    if (json.has("message")) {
                        message = json.getString("message")
                    } else {
                        message = "User Details set successfully"
                    }
                    // When the reply lacks these keys, the values from before are kept and later
                    // saved with the new login.
                    if (json.has("municipality_code"))
                        municipality_code = json.getString("municipality_code")
                    if (json.has("group"))
                        group = json.getString("group")
                    return 1
                } else if (result == 2) {
                    user_flag = 0
                    if (json.has("message")) {
                        message = json.getString("message")
                    } else {
                        message = "Inactive Account"
                    }
                    return 2
                } else if (result == 3) {
                    user_flag = 0
                    if (json.has("message")) {
                        message = json.getString("message")
                    } else {
                        message = "Incorrect Username or Password"
                    }
                    return 3
                } else {
                    user_flag = 0
                    if (json.has("message")) {
                        message = json.getString("message")
                    } else {
                        message = "Unregistered Device"
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                message = e.message.toString()
            }

            if (message == "") {
                message = "Something went wrong!!"
            }
            return 0
        }

        override fun onPostExecute(integer: Any) {
            // This version prompt only closes itself and runs before the result is handled, so it
            // can appear together with the login message.
            if (Version < app_version) {
                val d_builder = AlertDialog.Builder(this@HomeActivity)
                d_builder.setTitle("Alert!!!")
                d_builder.setMessage("Your app version is less than the latest version of the app. Please update the app.")
                d_builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                d_builder.show()
            }
            // Matches 1, 2 and 3; 0 and any unexpected value share the else branch.
            when (integer as Int?) {
                1 -> {
                    // A different username invalidates the previous sync; for example, switching
                    // from user1 to user2 clears synced_from_server_flag, so the report cards ask
                    // for a new sync.
                    if (prev_username != __username) {
                        synced_from_server_flag = 0
                        pref.synced_from_server_flag = 0
                    }
                    user_flag = 1
                    pref.username = __username
                    pref.password = __password
                    pref.municipality_code = municipality_code
                    pref.group = group
                    pref.user_flag = user_flag
                    pDialog!!.dismiss()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                }
                // Every failure result wipes the stored credentials and settings, so a wrong
                // password also logs out a user who was previously accepted.
                2 -> {
                    user_flag = 0
                    pref.username = ""
                    pref.password = ""
                    pref.municipality_code = ""
                    pref.group = ""
                    pref.user_flag = 0
                    pDialog!!.dismiss()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                }
                3 -> {
                    user_flag = 0
                    pref.username = ""
                    pref.password = ""
                    pref.municipality_code = ""
                    pref.group = ""
                    pref.user_flag = 0
                    pDialog!!.dismiss()
                    alertMessage("Warning!", this@HomeActivity, message)
                }
                else -> {
                    user_flag = 0
                    pref.username = ""
                    pref.password = ""
                    pref.municipality_code = ""
                    pref.group = ""
                    pref.user_flag = 0
                    pDialog!!.dismiss()
                    alertMessage("Warning!", this@HomeActivity, message)
                }
            }
        }
    }
}
