/*
 * Runs a form for creating a project record, or for editing one fetched from a server, with
 * province, district and municipality pickers shown only when the preference group is "1". Spinner
 * choices come from InternalDatabase. Saving validates the form, copies every field into the
 * shared ProjectModel pm and uploads it. Each network action sets the connection code and runs
 * CheckConnectivity, whose onPreExecute creates the shared progress dialog and whose onPostExecute
 * starts GetObservationList, PostUploadFile or GetProjectDetails; those tasks reuse that dialog
 * with pDialog!!, so they must only run after it. The edit flag links the paths: GetProjectDetails
 * sets it to 1 after filling the form, which makes PostUploadFile call the update endpoint, and
 * both new-project paths set it back to 0.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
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
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import np.com.softwel.mims_csm.DateConversion
import np.com.softwel.mims_csm.JSONParser
import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.Validation
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.mims_csm.models.MunicipalityModel
import np.com.softwel.mims_csm.models.ProjectModel
import np.com.softwel.mims_csm.models.ProvinceModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

import org.apache.http.entity.mime.MultipartEntityBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All screen state lives in the fields below. The UI callbacks share it with the inner AsyncTask
 * classes, which read and write it directly from both the background thread and the UI thread.
 */
class ProjectActivity : CommonActivity() {
    /**
     * Project id picked in the edit dialog, taken as the second "--"-separated part of the spinner
     * text, and posted by GetProjectDetails.
     */
    private var projectId: String = ""
    /**
     * Display strings backing the province spinner; loadProvince puts its placeholder at index 0
     * before the names.
     */
    private val provinceModel = ArrayList<String>()
    private val municipalityModel = ArrayList<String>()
    /**
     * Municipality code sent with a save. onCreate starts it from preferences, and for group "1"
     * users the municipality spinner listener replaces it with the selected entry's code.
     */
    private var municipality_code: String=""
    /**
     * Shared model. saveDetails fills it from the form before an upload, and GetProjectDetails
     * replaces it with the fetched record before setItemValues copies it into the form.
     */
    var pm: ProjectModel = ProjectModel()
    /**
     * 0 while creating a new project and 1 after a project has been fetched for editing. It picks
     * the insert or update endpoint, decides whether the location cascades reload, and controls
     * whether the municipality is validated.
     */
    private var edit: Int = 0
    /**
     * Edit-project dialog, kept so GetProjectDetails can dismiss it after a successful fetch; it
     * is assigned only when the edit menu action runs.
     */
    lateinit var alertDialog: AlertDialog
    private var district_code: String = ""
    private val districtsModel = ArrayList<String>()
    /**
     * Last district code seen while editing, so the municipality list reloads only when the
     * district code actually changes.
     */
    private var prev_dc: String = ""
    private var province_code: String = ""
    /**
     * Created on first use with the application context rather than the activity.
     */
    private val sqlt_in: InternalDatabase by lazy {
        InternalDatabase(applicationContext)
    }
    /**
     * Two-step back handling: 0 means the next press only warns, 1 means the next press sends the
     * task to the background.
     */
    private var back_flag: Int = 0
    private val list_project_type = ArrayList<String>()
    private val list_project_id = ArrayList<String>()
    /**
     * Spinner inside the edit dialog. It is assigned when that dialog is built, and
     * GetObservationList reloads it after a sync, so it must exist before a sync completes.
     */
    lateinit var sp_project: Spinner
    /**
     * Progress dialog created by CheckConnectivity.onPreExecute, then reused and dismissed by
     * whichever follow-on task runs.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Tells CheckConnectivity what to start once online: 2 syncs the type and project lists, 3
     * uploads the form and 4 fetches one project's details.
     */
    private var connection: Int = 0
    /**
     * Endpoint that GetObservationList posts to for observation items and the project list.
     */
    private val url_cons: String = "http://app.example/mims/service/check_type_sync"
    /**
     * Endpoint that PostUploadFile uses while edit is 0.
     */
    private val url_insert_project: String = "http://app.example/mims/service/insert_project"
    /**
     * Endpoint that GetProjectDetails posts the chosen project id to.
     */
    private val url_project_detail: String = "http://app.example/mims/service/project_detail"
    /**
     * Endpoint that PostUploadFile uses while edit is 1.
     */
    private val url_update_project: String = "http://app.example/mims/service/update_project"
    var jsonParser: JSONParser? = JSONParser()
    /**
     * Set true only by a successful upload or fetch in the tasks' onPostExecute; saveDetails
     * clears it before starting.
     */
    private var response = false
    var pref: PreferenceDelegate.Companion = PreferenceDelegate.Companion
    /**
     * Text built on a background thread and shown by the matching onPostExecute; each task clears
     * it at the start of doInBackground.
     */
    private var message: String = ""

    /**
     * Rebuilds the project type spinner from the local database with a placeholder at index 0.
     * Clearing the list first keeps repeated calls from duplicating entries, so three stored types
     * give four spinner entries.
     */
    private fun loadProjectType() {
        list_project_type.clear()
        val projectType: ArrayList<String> = sqlt_in.projectType
        list_project_type.add("छान्नुहोस्")
        if (projectType.size > 0) {
            list_project_type.addAll(projectType)
        }

        val pt_adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                R.layout.custom_spinner,
                list_project_type
            )
        pt_adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        val each_municipality = findViewById<Spinner>(R.id.sp_project_type)
        each_municipality.adapter = pt_adapter
    }

    /**
     * Same pattern for provinces, with the placeholder taken from a string resource. A null or
     * empty result leaves only the placeholder, so the spinner still has one entry.
     */
    private fun loadProvince() {
        provinceModel.clear()
        val provinceModels: ArrayList<ProvinceModel>? = sqlt_in!!.provinces
        provinceModel.add(resources.getString(R.string.select_eng))
        val size: Int
        if (provinceModels != null && provinceModels.size > 0) {
            size = provinceModels.size
            for (i in 0 until size) {
                val province_name = provinceModels.get(i).province_name
                provinceModel.add(province_name)
            }
        }

        val pt_adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(this, R.layout.custom_spinner, provinceModel)
        pt_adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        val each_municipality = findViewById<Spinner>(R.id.sp_province)
        each_municipality.adapter = pt_adapter
    }

    /**
     * Lists districts for the current province_code, so the province listener must set that code
     * before calling it. The province listener calls it only while edit is 0.
     */
    private fun loadDistrict() {
        districtsModel.clear()
        val districts: ArrayList<String> = sqlt_in.getDistrictFromProvince(province_code)
        districtsModel.add(resources.getString(R.string.select_eng))
        if (districts.size > 0) {
            districtsModel.addAll(districts)
        }

        val pt_adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(this, R.layout.custom_spinner, districtsModel)
        pt_adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        val each_municipality = findViewById<Spinner>(R.id.sp_district)
        each_municipality.adapter = pt_adapter
    }

    /**
     * Lists the municipalities of the chosen district and province as "name--code" so the
     * municipality listener can split the code back out. For example, a name X with code 301
     * becomes the entry "X--301".
     */
    private fun loadMunicipality() {
        municipalityModel.clear()
        val municipalityModels: ArrayList<MunicipalityModel>? =
            sqlt_in!!.getMunicipalityFromDistrictCode(district_code, province_code)

        municipalityModel.add("Select--Municipality");
        if (municipalityModels != null && municipalityModels.size > 0) {
            val size = municipalityModels.size
            for (i in 0 until size) {
                val municipality_model: String =
                    municipalityModels[i].mun_name + "--" + municipalityModels[i].mun_code
                municipalityModel.add(municipality_model)
            }
        }
        val pt_adapter: ArrayAdapter<String> =
            ArrayAdapter(this, R.layout.custom_spinner, municipalityModel)
        pt_adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        val each_municipality = findViewById<Spinner>(R.id.sp_municipality)
        each_municipality.adapter = pt_adapter
    }


    /**
     * Fills the edit dialog's spinner from the projects stored locally, calling getProjects with
     * an empty string. The placeholder also contains "--", so the selection listener's split
     * yields two parts for it as well.
     */
    private fun loadProject(
        sp_project: Spinner
    ) {
        list_project_id.clear()
        var projects: ArrayList<String> = sqlt_in!!.getProjects("")
        list_project_id.add("योजना--छन्नुहोस्")
        if (projects.size > 0) {
            list_project_id.addAll(projects)
        }

        val pt_adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(this, R.layout.custom_spinner, list_project_id)
        pt_adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        sp_project.adapter = pt_adapter
    }

    /**
     * Resets the form for a new project. It clears both date labels and the project id, and
     * re-enables the type spinner that setItemValues locks. It then walks the view tree
     * recursively, emptying EditTexts and returning spinners to index 0, their placeholder.
     */
    fun clearValuesControls(view: ViewGroup) {
        val tv_agreement: TextView = findViewById<TextView>(R.id.tv_scheme_agreement_date)
        tv_agreement.text = ""
        val tv_completion: TextView = findViewById<TextView>(R.id.tv_scheme_completion_date)
        tv_completion.text = ""
        findViewById<TextView>(R.id.tv_project_id).text = ""
        findViewById<Spinner>(R.id.sp_project_type).isEnabled = true
        val childCount: Int = view.childCount
        for (i: Int in 0 until childCount) {
            val child: View = view.getChildAt(i)
            if (child is ViewGroup) {
                clearValuesControls(child)
                // Spinner extends ViewGroup, so spinners are reset in this branch after their own
                // children have been walked.
                if (child is Spinner) {
                    child.setSelection(0)
                }
            } else {
                if (child is EditText) {
                    child.setText("")
                }
                if (child is Spinner) {
                    child.setSelection(0)
                }
            }
        }
    }

    /**
     * Copies a fetched ProjectModel into the form through setEditTextValue and setSpinnerValue.
     * The project type spinner is locked after it is set, so an edit keeps the stored type;
     * clearValuesControls unlocks it again.
     */
    fun setItemValues(pm: ProjectModel) {
        val projectId = findViewById<TextView>(R.id.tv_project_id)
        projectId.text = pm.project_id.toString()
        val et_contract_code = findViewById<EditText>(R.id.et_contract_code)
        setEditTextValue(et_contract_code,pm.contract_code.toString());
        val et_project_name = findViewById<EditText>(R.id.et_project_name)
        setEditTextValue(et_project_name,pm.project_name.toString());

        val project_type_spinner = findViewById<Spinner>(R.id.sp_project_type)
        setSpinnerValue(project_type_spinner,pm.project_type.toString());
        project_type_spinner.setEnabled(false);
        val ward = findViewById<EditText>(R.id.et_ward)
        setEditTextValue(ward,pm.ward.toString());

        val chairperson_name = findViewById<EditText>(R.id.et_chairperson_name)
        setEditTextValue(chairperson_name,pm.chairperson_name.toString());

        val chairperson_contact = findViewById<EditText>(R.id.et_chairperson_contact)
        setEditTextValue(chairperson_contact,pm.chairperson_contact.toString());

        val women_participation_in_consumer_committee =
            findViewById<Spinner>(R.id.sp_women_participation_in_consumer_committee)
        setSpinnerValue(women_participation_in_consumer_committee,pm.women_participation_in_consumer_committee.toString());

        // The date labels are set directly. Their text is later split on "-" when the picker
        // opens, so the stored value must be dash-separated.
        val scheme_agreement_date = findViewById<TextView>(R.id.tv_scheme_agreement_date)
        scheme_agreement_date.text = pm.scheme_agreement_date.toString()
        val scheme_completion_date = findViewById<TextView>(R.id.tv_scheme_completion_date)
        scheme_completion_date.text = pm.scheme_completion_date.toString()
        val agreement_amount = findViewById<EditText>(R.id.et_agreement_amount)
        setEditTextValue(agreement_amount,pm.agreement_amount.toString());

        val cost_sharing_status = findViewById<Spinner>(R.id.sp_cost_sharing_status)
        setSpinnerValue(cost_sharing_status,pm.cost_sharing_status.toString());

        val cost_sharing_percentage = findViewById<EditText>(R.id.et_cost_sharing_percentage)
        setEditTextValue(cost_sharing_percentage,pm.cost_sharing_percentage.toString());

        val municipality_amount = findViewById<EditText>(R.id.et_municipality_amount)
        setEditTextValue(municipality_amount,pm.municipality_amount.toString());

        val consumer_committee_amount =
            findViewById<EditText>(R.id.et_consumer_committee_amount)
        setEditTextValue(consumer_committee_amount,pm.consumer_committee_amount.toString());

        val government_amount = findViewById<EditText>(R.id.et_government_amount)
        setEditTextValue(government_amount,pm.government_amount.toString());

        val other_organization_amount =
            findViewById<EditText>(R.id.et_other_organizations_amount)
        setEditTextValue(other_organization_amount,pm.other_organizations_amount.toString());
    }

    /**
     * Formats today as yyyy-MM-dd, splits it into year, month and day integers and returns
     * whatever DateConversion().toBS gives for them. toInt drops leading zeros, so a month part
     * "03" is passed as 3. The date click handlers use it only when a date label is empty.
     */
    private fun getCurrentDate(): String {
        val sdfDate = SimpleDateFormat("yyyy-MM-dd")
        val strDate = sdfDate.format(Date())
        val split: List<String> = strDate.split("-")

        return DateConversion().toBS(split.get(0).toInt(), split.get(1).toInt(), split.get(2).toInt())
    }

    /**
     * Only group "1" users choose a location. For them the section is shown and a three-level
     * cascade is wired: a province choice sets province_code and may reload districts, a district
     * choice sets district_code and may reload municipalities, and a municipality choice sets
     * municipality_code. For other groups the section is hidden and the code from preferences
     * stays in use.
     */
    fun showLlMunicipality() {
        if (pref.group == "1") {
            findViewById<LinearLayout>(
                R.id.ll_municipality
            )
                .visibility = View.VISIBLE

            loadProvince();
            val sp_province = findViewById<Spinner>(R.id.sp_province)
            sp_province.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val prov = findViewById<Spinner>(R.id.sp_province)
                    val ps = getSpinnerValue(prov)!!
                    var arg_prv = arrayOf(ps)
                    // Finds the code for the chosen name in the province table, with the name
                    // passed as a bound ? argument.
                    province_code = sqlt_in!!.getValueWhereCondn("province", "WHERE province_name=?", arg_prv, "province_code")

                    // While edit is 1 the district list is not rebuilt, so choosing a province
                    // does not replace the current district choices.
                    if (edit == 0) {
                        loadDistrict();
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
            val sp_district = findViewById<Spinner>(R.id.sp_district)
            sp_district.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    val ds_sp = findViewById<Spinner>(R.id.sp_district)
                    val ds = getSpinnerValue(ds_sp)!!

                    // District names are matched within the current province, so province_code
                    // must already be set by the province listener.
                    val arg = arrayOf(ds, province_code);
                    district_code = sqlt_in!!.getValueWhereCondn("districts", "WHERE district_name=? AND province_code=?", arg, "district_code");
                    // Create mode always reloads. Edit mode reloads only when the district code
                    // differs from prev_dc and then records the new code. For example, if prev_dc
                    // is "05" and the selection also resolves to "05", the list is left alone.
                    if (edit == 0) {
                        loadMunicipality();
                    } else if (prev_dc != district_code) {
                        prev_dc = district_code;
                        loadMunicipality();
                    }

                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
            val sp_municipality = findViewById<Spinner>(R.id.sp_municipality)
            sp_municipality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }

                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    val sp_municipality = findViewById<Spinner>(R.id.sp_municipality)
                    // Entries are "name--code", so index 1 of the split is the code; "X--301"
                    // gives "301". The placeholder "Select--Municipality" splits too and gives
                    // "Municipality".
                    val code = getSpinnerValue(sp_municipality)!!
                    municipality_code = code.split("--")[1]
                }
            }
        } else {
            findViewById<LinearLayout>(
                R.id.ll_municipality
            ).visibility = View.GONE
        }
    }

    /**
     * Checks fields in form order and returns false at the first failure, passing each Validation
     * helper the message to show; it returns true only when every check passes. The municipality
     * check runs only for group "1" users while creating, and the percentage is required only when
     * cost sharing is set to "छ".
     */
    fun checkValidation():Boolean {
        if (pref.group == "1" && edit == 0) {
            val sp_municipality = findViewById<Spinner>(R.id.sp_municipality)
            if (!Validation.checkValidSelectedItem(sp_municipality, "Select--Municipality", "कृपया नगरपालिका छान्नुहोस्")) {
                return false
            }
        }
        val et_contract_code = findViewById<EditText>(R.id.et_contract_code)
        if (!Validation.hasText(et_contract_code, "कृपया योजना कोड लेख्नुहोस्")) {
            return false
        }
        val et_project_name = findViewById<EditText>(R.id.et_project_name)
        if (!Validation.hasText(et_project_name, "कृपया योजनाको नाम लेख्नुहोस्")) {
            return false
        }
        val project_type_spinner = findViewById<Spinner>(R.id.sp_project_type)
        val select = resources.getString(R.string.select)
        if (!Validation.checkValidSelectedItem(project_type_spinner, select, "कृपया योजनाको प्रकार छान्नुहोस्")) {
            return false
        }

        val ward = findViewById<EditText>(R.id.et_ward)
        // Ward goes through hasTextAndNonZero, unlike the other text fields, which use hasText.
        if (!Validation.hasTextAndNonZero(ward, "कृपया वार्ड लेख्नुहोस्")) {
            return false
        }

        val chairperson_name = findViewById<EditText>(R.id.et_chairperson_name)
        if (!Validation.hasText(chairperson_name, "कृपया अध्यक्षको नाम लेख्नुहोस्")) {
            return false
        }
        val women_participation_in_consumer_committee =
            findViewById<Spinner>(R.id.sp_women_participation_in_consumer_committee)
        val select2 = resources.getString(R.string.select)
        if (!Validation.checkValidSelectedItem(women_participation_in_consumer_committee, select2, "कृपया उपभोक्ता समितिमा कुनै एक मुख्यपदमा ३३% महिलाको सहभागिता छान्नुहोस्")) {
            return false
        }
        val scheme_agreement_date = findViewById<TextView>(R.id.tv_scheme_agreement_date)
        if (!Validation.hasTextInTv(scheme_agreement_date, "कृपया योजना सम्झौता मिति छान्नुहोस्")) {
            return false
        }
        val scheme_completion_date = findViewById<TextView>(R.id.tv_scheme_completion_date)
        if (!Validation.hasTextInTv(scheme_completion_date, "कृपया योजना सम्पन्न मिति छान्नुहोस्")) {
            return false
        }
        val agreement_amount = findViewById<EditText>(R.id.et_agreement_amount)
        if (!Validation.hasText(agreement_amount, "कृपया सम्झौता रकम लेख्नुहोस्")) {
            return false
        }
        val cost_sharing_status = findViewById<Spinner>(R.id.sp_cost_sharing_status)
        val select3 = resources.getString(R.string.select)
        if (!Validation.checkValidSelectedItem(cost_sharing_status, select3, "कृपया लागत सहभागिता भएको नभएको छान्नुहोस्")) {
            return false
        }
        val cost_sharing_status_value = getSpinnerValue(cost_sharing_status)!!
        // Must match the literal that the cost-sharing listener in onCreate uses to enable the
        // percentage field.
        if (cost_sharing_status_value == "छ") {
            val cost_sharing_percentage =
                findViewById<EditText>(R.id.et_cost_sharing_percentage)
            if (!Validation.hasText(cost_sharing_percentage, "कृपया लागत सहभागिता भएको % लेख्नुहोस्")) {
                return false
            }
        }

        return true;
    }

    /**
     * The first press shows a toast and arms the flag. The next press, however much later, moves
     * the whole task to the background without finishing this activity, and disarms the flag.
     */
    override fun onBackPressed() {
        if (back_flag == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG)
                .show()
            back_flag = 1
        } else if (back_flag == 1) {
            moveTaskToBack(true)
            back_flag = 0
        }
    }

    /**
     * Sets up the screen in order. municipality_code is read from preferences before
     * showLlMunicipality, so users outside group "1" keep it. Then the project types, location
     * section, cost-sharing listener, date pickers and save button are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project)

        municipality_code = pref.municipality_code;
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        loadProjectType();
        showLlMunicipality();

        // Keeps the percentage field enabled only while the status is "छ". For any other value the
        // field is disabled and its error cleared, so no old validation error stays on a field the
        // user cannot edit.
        val sp_cost_sharing_status = findViewById<Spinner>(R.id.sp_cost_sharing_status)
        sp_cost_sharing_status.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val sp_cost_sharing_status = findViewById<Spinner>(R.id.sp_cost_sharing_status)
                val cost_sharing_status_value = getSpinnerValue(sp_cost_sharing_status)!!
                if (cost_sharing_status_value == "छ") {
                    val et_cost_sharing_percentage =
                        findViewById<EditText>(R.id.et_cost_sharing_percentage)
                    et_cost_sharing_percentage.isEnabled = true
                } else {
                    val et_cost_sharing_percentage =
                        findViewById<EditText>(R.id.et_cost_sharing_percentage)
                    et_cost_sharing_percentage.isEnabled = false
                    setEditTextErrorNull(et_cost_sharing_percentage)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Opens the picker at the label's current value, or at today's converted date when the
        // label is empty. The text is split on "-" into the parts showDatePicker receives.
        findViewById<TextView>(R.id.tv_scheme_agreement_date).setOnClickListener {
            var currentDate: String = findViewById<TextView>(R.id.tv_scheme_agreement_date).text.toString();
            if (currentDate == "") {
                currentDate = getCurrentDate();
            }
            showDatePicker(findViewById<TextView>(R.id.tv_scheme_agreement_date), "योजना सम्झौता मिति", this@ProjectActivity, currentDate.split("-"));
        }
        findViewById<TextView>(R.id.tv_scheme_completion_date).setOnClickListener {
            var currentDate: String = findViewById<TextView>(R.id.tv_scheme_completion_date).text.toString();
            if (currentDate == "") {
                currentDate = getCurrentDate();
            }
            showDatePicker(findViewById<TextView>(R.id.tv_scheme_completion_date), "योजना सम्पन्न गर्नुपर्ने मिति", this@ProjectActivity, currentDate.split("-"));
        }
        // Saving starts only after every validation check passes. saveDetails then runs the
        // connectivity check and the upload asynchronously.
        findViewById<Button>(R.id.btn_project_save).setOnClickListener {
            if(checkValidation()){
                saveDetails();
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.project_menu, menu)
        return true
    }

    /**
     * Handles three menu actions. Home asks before returning to HomeActivity, new asks before
     * resetting to create mode, and edit opens the project picker dialog. Only the edit branch
     * returns early; after home or new the superclass handler also runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setTitle("Alert!")
            alertDialog.setMessage("Are you sure you want to leave this page?")
            alertDialog.setCancelable(false)
            alertDialog.setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            alertDialog.setPositiveButton(
                "Yes",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Starts HomeActivity and finishes this one, so the form is not left on
                        // the back stack.
                        val intent = Intent(this@ProjectActivity, HomeActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            )
            alertDialog.show()
        }
        if (item.itemId == R.id.action_new) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setTitle("Alert!")
            alertDialog.setMessage("Are you sure you want to Create New Project?\nNote: This will reset the form")
            alertDialog.setCancelable(false)
            alertDialog.setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            alertDialog.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    // edit goes back to 0 before showLlMunicipality, so the re-attached cascade
                    // listeners rebuild the lists as in create mode; then the form is cleared.
                    edit = 0
                    showLlMunicipality();
                    val ll_project = findViewById<LinearLayout>(R.id.ll_project)
                    clearValuesControls(ll_project)
                }
            })
            alertDialog.show()
        }
        // Builds the edit dialog from its own layout. Its spinner is stored in the sp_project
        // field because GetObservationList reloads it after a sync.
        if (item.itemId == R.id.action_edit) {
            val viewInflated: View =
                LayoutInflater.from(this).inflate(R.layout.project_edit_layout, null)
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setView(viewInflated)

            val iv_fetch_project: ImageButton =
                viewInflated.findViewById<ImageButton>(R.id.iv_fetch_project)
            sp_project = viewInflated.findViewById<Spinner>(R.id.sp_project)
            val btn_edit_cancel: Button = viewInflated.findViewById<Button>(R.id.btn_edit_cancel)
            val btn_edit: Button = viewInflated.findViewById<Button>(R.id.btn_edit)
            loadProject(sp_project);
            // The edit button stays disabled while the placeholder is selected. projectId is set
            // from the second "--" part on every selection, the placeholder included.
            sp_project.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val sp_prject = getSpinnerValue(sp_project);
                    btn_edit.setEnabled(sp_prject != "योजना--छन्नुहोस्");
                    projectId = sp_prject.split("--")[1]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }

            }
            iv_fetch_project.setOnClickListener {
                var sp_prject = getSpinnerValue(sp_project);
                if (sp_prject == "योजना--छन्नुहोस्") {
                    btn_edit.setEnabled(false);
                } else {
                    btn_edit.setEnabled(true);
                    projectId = sp_prject.split("--")[1];
                }
            }
            // Replaces the listener set just above
            iv_fetch_project.setOnClickListener {
                // Code 2 makes CheckConnectivity start GetObservationList, which refreshes the
                // local project list shown in this dialog.
                connection = 2;
                CheckConnectivity().execute();
            }
            btn_edit.setOnClickListener(View.OnClickListener {
                // Code 4 makes CheckConnectivity start GetProjectDetails for the projectId set by
                // the spinner listener.
                connection = 4;
                CheckConnectivity().execute();
            })
            // Created before the cancel listener so the lambda dismisses this instance, and stored
            // in the field so GetProjectDetails can close it after a fetch.
            alertDialog = alertDialogBuilder.create()
            btn_edit_cancel.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
            alertDialog.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies every form value into pm, computes the total, then starts the connectivity check with
     * code 3 so PostUploadFile sends pm. The upload completes on another thread, and
     * PostUploadFile.onPostExecute sets response when the server replies.
     */
    fun saveDetails():Boolean {
        response = false;
        // For group "1" users this code comes from the municipality spinner; for others it comes
        // from preferences.
        pm.municipality_code = municipality_code;
        // Empty for a new project. After a fetch it holds the fetched id, which is sent along with
        // the update.
        pm.project_id = findViewById<TextView>(R.id.tv_project_id).text.toString();

        pm.contract_code = getEditTextValue(findViewById<EditText>(R.id.et_contract_code));
        pm.project_name = getEditTextValue(findViewById<EditText>(R.id.et_project_name));

        pm.project_type = getSpinnerValue(findViewById<Spinner>(R.id.sp_project_type));

        pm.ward = getEditTextValue(findViewById<EditText>(R.id.et_ward));

        pm.chairperson_name = getEditTextValue(findViewById<EditText>(R.id.et_chairperson_name));
        pm.chairperson_contact = getEditTextValue(findViewById<EditText>(R.id.et_chairperson_contact));

        pm.women_participation_in_consumer_committee = getSpinnerValue(findViewById<Spinner>(R.id.sp_women_participation_in_consumer_committee));

        pm.scheme_agreement_date = findViewById<TextView>(R.id.tv_scheme_agreement_date).text.toString()
        pm.scheme_completion_date = findViewById<TextView>(R.id.tv_scheme_completion_date).text.toString()

        // Amount fields pass 1 as the second argument to getEditTextValue, while the text fields
        // above pass none.
        pm.agreement_amount = getEditTextValue(findViewById<EditText>(R.id.et_agreement_amount),1);

        pm.cost_sharing_status = getSpinnerValue(findViewById<Spinner>(R.id.sp_cost_sharing_status));
        pm.cost_sharing_percentage = getEditTextValue(findViewById<EditText>(R.id.et_cost_sharing_percentage), 1);

        pm.municipality_amount = getEditTextValue(findViewById<EditText>(R.id.et_municipality_amount), 1)

        pm.consumer_committee_amount = getEditTextValue(findViewById<EditText>(R.id.et_consumer_committee_amount), 1);

        pm.government_amount = getEditTextValue(findViewById<EditText>(R.id.et_government_amount), 1);

        pm.other_organizations_amount = getEditTextValue(findViewById<EditText>(R.id.et_other_organizations_amount), 1);

        // Sums the four funding sources, without agreement_amount. For example, 100, 50, 0 and 25
        // give 175.0, stored as the string "175.0".
        var totalScheme: Double = pm.municipality_amount.toDouble() + pm.consumer_committee_amount.toDouble() + pm.government_amount.toDouble() + pm.other_organizations_amount.toDouble();
        pm.total_scheme_amount = totalScheme.toString()

        connection = 3;
        CheckConnectivity().execute();
        return response;
    }

    /**
     * Checks for connectivity before each network action. doInBackground goes through every
     * network the ConnectivityManager reports. For a connected Wi-Fi or mobile entry it probes a
     * fixed external host and returns true on HTTP 200, and otherwise falls back to isOnline(). If
     * no entry succeeds, it returns false.
     */
    @SuppressLint("StaticFieldLeak")
    inner class CheckConnectivity : AsyncTask<Any?, Any?, Any?>() {
        override fun doInBackground(vararg p0: Any?): Any {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            for (networkInfo in connectivityManager.allNetworkInfo) {
                if (networkInfo.getTypeName().equals("WIFI", ignoreCase = true) && networkInfo.isConnected()) {
                    try {
                        val url = URL("http://www.google.com.np")
                        val urlc: HttpURLConnection = (url.openConnection() as HttpURLConnection)
                        // A connect timeout of zero means no timeout, so connect waits until the
                        // attempt succeeds or fails on its own.
                        urlc.setConnectTimeout(0)
                        urlc.connect()
                        if (urlc.getResponseCode() == 200) {
                            return true
                        }
                    } catch (e: MalformedURLException) {
                        e.printStackTrace();
                    } catch (e: IOException) {
                        e.printStackTrace();
                    }
                    if (isOnline()) {
                        return true
                    }
                }
                if (networkInfo.getTypeName().equals("MOBILE", ignoreCase = true) && networkInfo.isConnected()) {
                    try {
                        val url = URL("http://www.google.com.np")
                        val urlc: HttpURLConnection = (url.openConnection() as HttpURLConnection)
                        urlc.setConnectTimeout(0)
                        urlc.connect()
                        if (urlc.getResponseCode() == 200) {
                            return true
                        }
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    if (isOnline()) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Dispatches on the connection code set by the caller. The follow-on task keeps the
         * progress dialog open and dismisses it itself. Without a connection the dialog is
         * dismissed here and an error is shown.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result);
            if (result as Boolean) {
                if (connection == 2) {//Fetch from online
                    GetObservationList().execute()
                }
                if (connection == 3) {//SaveDetails
                    PostUploadFile().execute();
                }
                if (connection == 4) {//Edit
                    GetProjectDetails().execute();
                }
            } else {
                pDialog!!.dismiss()
                alertMessage(
                    "Error",
                    this@ProjectActivity,
                    "No Internet Connection!"
                )
            }
        }

        /**
         * Creates a new progress dialog on each run. The later tasks use pDialog!!, so they depend
         * on this having run first.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog = ProgressDialog(this@ProjectActivity);
            pDialog!!.setMessage("Checking Connection.....");
            pDialog!!.setIndeterminate(false);
            pDialog!!.setCancelable(false);
            pDialog!!.show();
        }
    }

    /**
     * Syncs lookup data. It posts the municipality code and, when success is 1, replaces the local
     * observation item and project tables with the server's lists. doInBackground returns true
     * only in that case; message explains any other outcome.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetObservationList : AsyncTask<Any?, Any?, Any?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog!!.setMessage("Fetching Observation Categories and items...")
        }

        override fun doInBackground(vararg p0: Any?): Any {
            var result: Boolean = false
            message = ""
            try {
                val builder: MultipartEntityBuilder = MultipartEntityBuilder.create();

                // Group "1" users send an empty code; others send their own municipality code.
                if (pref.group == "1") {
                    builder.addTextBody("municipality_code", "")
                } else {
                    builder.addTextBody("municipality_code", municipality_code)
                }
                val jsonObject: JSONObject? = jsonParser?.makePostHttpRequest(url_cons, applicationContext, builder);

                if (jsonObject != null) {
                    Log.d("Single Record Details", jsonObject.toString())
                    val success = jsonObject.getInt("success")
                    if (success == 1) {
                        //Observation categories and items
                        var observation = jsonObject.getJSONArray("observation_type");
                        // An empty array leaves the existing table untouched. A non-empty one
                        // empties the table first, so rows are replaced rather than added twice.
                        if (observation.length() != 0) {
                            // Sized to the array length and filled by index, so each row's
                            // ContentValues sits at the same position as its JSON object.
                            val arraycontentvalue = Array<ContentValues?>(observation.length()) { ContentValues() }
                            for (i in 0..observation.length() - 1) {
                                val row_project_type: JSONObject = observation.getJSONObject(i)
                                val component: String = row_project_type.getString("type").trim()
                                val main_category: String = row_project_type.getString("category").trim()
                                val items: String = row_project_type.getString("item").trim()
                                val sub_items: String = row_project_type.getString("sub_item").trim()
                                val values_observation_type = ContentValues()
                                values_observation_type.put("component", component)
                                values_observation_type.put("main_category", main_category)
                                values_observation_type.put("items", items)
                                values_observation_type.put("sub_items", sub_items)
                                arraycontentvalue[i] = values_observation_type
                            }
                            sqlt_in.emptyTable("tbl_observation_items")
                            sqlt_in.insertData(
                                arraycontentvalue, "tbl_observation_items",
                                arrayOf<String>(
                                    "component",
                                    "main_category",
                                    "items",
                                    "sub_items"
                                )
                            )
                        }
                        //Project Details
                        var project_details = jsonObject.getJSONArray("projectList")
                        if (project_details.length() != 0) {
                            val arraycontentvalue = Array<ContentValues?>(project_details.length()) { ContentValues() }
                            for (i in 0..project_details.length() - 1) {
                                val row_project: JSONObject = project_details.getJSONObject(i)
                                val project_id: String = row_project.getString("project_id").trim()
                                val project_name: String = row_project.getString("project_name").trim()
                                val project_type: String = row_project.getString("project_type").trim()
                                val general_status: String = row_project.getString("general_status").trim()
                                val fiscal_year: String = row_project.getString("fiscal_year").trim()
                                // ward is read as an integer, so a non-numeric value throws
                                // JSONException and ends the sync with an error message. The
                                // observation items written above stay replaced in that case.
                                val ward: Int = row_project.getInt("ward")
                                val values_observation = ContentValues()
                                values_observation.put("project_id", project_id)
                                values_observation.put("project_name", project_name)
                                values_observation.put("project_type", project_type)
                                values_observation.put("general_status", general_status)
                                values_observation.put("fiscal_year", fiscal_year)
                                values_observation.put("ward", ward)
                                arraycontentvalue[i] = values_observation
                            }
                            sqlt_in.emptyTable("tbl_projects")
                            sqlt_in.insertData(
                                arraycontentvalue, "tbl_projects",
                                arrayOf<String>(
                                    "project_id",
                                    "project_name",
                                    "project_type",
                                    "general_status",
                                    "fiscal_year",
                                    "ward",
                                )
                            )
                        }
                        result = true;
                        message = "Sync Complete";
                    } else if (success == 0) {
                        if (jsonObject.has("message")) {
                            message = jsonObject.getString("message");
                        } else {
                            message = "Sync not Successful"
                        }
                    }
                } else {
                    message = "Observation Items: No response from server";
                }


            } catch (e: JSONException) {
                // A missing key or a wrong type anywhere in the response ends up here, with the
                // exception text as the message.
                message = "Error: $e"
                e.printStackTrace()
            }
            return result
        }

        /**
         * On success it reloads the dialog spinner from the refreshed table and records the sync
         * in preferences; both branches show the message as a toast.
         */
        override fun onPostExecute(result: Any?) {
            pDialog!!.dismiss()
            if (result as Boolean) {
                loadProject(sp_project);
                pref.synced_from_server_flag = 1
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends pm to the insert or update endpoint, depending on edit, and reports the server's
     * output value; 1 means success and anything else means failure.
     */
    @SuppressLint("StaticFieldLeak")
    inner class PostUploadFile : AsyncTask<Any?, Int?, Any?>() {

        /**
         * Reuses the dialog from CheckConnectivity, switching it to a horizontal bar at 0.
         */
        override fun onPreExecute() {
            pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog!!.setMessage("Uploading file....");
            pDialog!!.setProgress(0);
            super.onPreExecute();
        }

        override fun doInBackground(vararg p0: Any?): Any? {
            message = ""
            var jsonobject: JSONObject? = null;
            if (edit == 1) {
                // Both branches build the request the same way from pm and edit; only the endpoint
                // differs.
                val builder = ProjectModel().getBuilderData(pm, edit)
                if (jsonParser != null) {
                    jsonobject = jsonParser!!.makePostHttpRequest(url_update_project, applicationContext, builder!!);
                }
            } else {
                val builder = ProjectModel().getBuilderData(pm, edit)
                if (jsonParser != null) {
                    jsonobject = jsonParser!!.makePostHttpRequest(url_insert_project, applicationContext, builder!!);
                }
            }

            if (jsonobject != null) {
                Log.i("get_sync_data", "Data: $jsonobject");
                try {
                    // A missing "output" key falls to the JSONException handler, and the task then
                    // returns 0.
                    val output = jsonobject.getInt("output");
                    if (output == 1) {
                        message = if (jsonobject.has("message")) {
                            jsonobject.get("message").toString();
                        } else {
                            "Uploaded Successfully";
                        }
                    } else {
                        message = if (jsonobject.has("message")) {
                            jsonobject.get("message").toString();
                        } else {
                            "Upload Failed";
                        }
                    }
                    // Returns the raw output; onPostExecute treats only 1 as success.
                    return output;
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = e.message.toString();
                }
            } else {
                message = "No response from server";
            }
            // Ensures the failure dialog always has some text to show.
            if ((message == null) || (message?.length == 0)) {
                message = "Something went wrong";
            }
            return 0
        }

        override fun onProgressUpdate(vararg values: Int?) {
            pDialog!!.setProgress(values[0]!!);
        }

        override fun onPostExecute(result: Any?) {
            // On success, response becomes true and the user chooses between creating another
            // project (back to create mode with a cleared form) and going to HomeActivity. On
            // failure, the server's message appears in a dialog, with a snackbar anchored on the
            // save button.
            if (result as Int == 1) {
                response = true;
                pDialog!!.dismiss();
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this@ProjectActivity)
                alertDialogBuilder.setTitle("Saved Successfully!!");
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage("Do you want to create another project?");
                alertDialogBuilder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        edit = 0
                        showLlMunicipality();
                        val linear_layout = findViewById<LinearLayout>(R.id.ll_project)
                        clearValuesControls(linear_layout)
                    }
                })
                alertDialogBuilder.setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        startActivity(Intent(this@ProjectActivity, HomeActivity::class.java))
                        finish()
                    }
                })
                alertDialogBuilder.show();
            } else {
                response = false;
                pDialog!!.dismiss()
                alertMessage("UploadFailed!", this@ProjectActivity, message);
                Snackbar.make(
                    this@ProjectActivity.findViewById(R.id.btn_project_save),
                    "Upload Failed",
                    Snackbar.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Fetches one project by projectId and, when the reply's message is "success", loads it into
     * pm for editing.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetProjectDetails : AsyncTask<Any?, Int?, Any?>() {

        override fun onPreExecute() {
            pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog!!.setMessage("Fetching....");
            pDialog!!.setProgress(0);
            super.onPreExecute();
        }

        override fun doInBackground(vararg p0: Any?): Any? {
            message = ""
            val builder: MultipartEntityBuilder = MultipartEntityBuilder.create();
            builder.addTextBody("project_id", projectId);
            var jsonObject: JSONObject? = null
            if (jsonParser != null) {
                jsonObject = jsonParser!!.makePostHttpRequest(url_project_detail, applicationContext, builder);
            }
            if (jsonObject != null) {
                Log.i("url_project_detail", "Data: $jsonObject");
                try {
                    message = jsonObject.getString("message");
                    // The message field also serves as the status. Only the exact text "success"
                    // counts; any other text is kept as the error message, and the task returns 0.
                    if (message == "success") {
                        var jsonArray: JSONArray = jsonObject.getJSONArray("result")
                        // Each row replaces pm with a new model, so with several rows the last one
                        // wins. With an empty array the task still returns 1, and pm keeps its
                        // earlier contents.
                        for (i in 0 until jsonArray.length()) {
                            val row_project: JSONObject = jsonArray.getJSONObject(i)
                            pm = ProjectModel();
                            pm.project_id = row_project.getString("project_id")
                            pm.project_name = row_project.getString("project_name")
                            pm.contract_code = row_project.getString("contract_code")
                            pm.project_type = row_project.getString("project_type")
                            pm.ward = row_project.getString("ward")
                            pm.chairperson_name = row_project.getString("chairperson_name")
                            pm.chairperson_contact = row_project.getString("chairperson_contact")
                            pm.women_participation_in_consumer_committee =
                                row_project.getString("women_participation_in_consumer_committee")
                            pm.scheme_agreement_date = row_project.getString("scheme_agreement_date")
                            pm.scheme_completion_date =
                                row_project.getString("scheme_completion_date")
                            pm.agreement_amount = row_project.getString("agreement_amount")
                            pm.cost_sharing_status = row_project.getString("cost_sharing_status")
                            pm.cost_sharing_percentage =
                                row_project.getString("cost_sharing_percentage")
                            pm.municipality_amount = row_project.getString("municipality_amount")
                            pm.consumer_committee_amount =
                                row_project.getString("consumer_committee_amount")
                            pm.government_amount = row_project.getString("government_amount")
                            pm.other_organizations_amount =
                                row_project.getString("other_organizations_amount")
                        }
                        return 1
                    } else {
                        return 0
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = e.message.toString();
                }
            } else {
                message = "No response from server";
            }
            if ((message == null) || (message?.length == 0)) {
                message = "Something went wrong";
            }
            return 0
        }

        override fun onProgressUpdate(vararg values: Int?) {
            pDialog!!.setProgress(values[0]!!);
        }

        /**
         * On success it switches to edit mode before filling the form, closes the picker dialog
         * and hides the location section, so the location cannot be changed while editing.
         */
        override fun onPostExecute(result: Any?) {
            if (result as Int == 1) {
                pDialog!!.dismiss();
                edit = 1
                setItemValues(pm)
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                Snackbar.make(
                    this@ProjectActivity.findViewById(R.id.btn_project_save),
                    "Fetched",
                    Snackbar.LENGTH_SHORT
                ).show();
                val ll_municipality = findViewById<LinearLayout>(R.id.ll_municipality)
                ll_municipality.visibility = View.GONE;
            } else {
                pDialog!!.dismiss();
                alertMessage("UploadFailed!", this@ProjectActivity, message);
                Snackbar.make(
                    this@ProjectActivity.findViewById(R.id.btn_project_save),
                    "Upload Failed",
                    Snackbar.LENGTH_SHORT
                ).show();
            }
            // Copies the outcome into response: a result of 1 gives true and 0 gives false.
            response = result > 0;
        }
    }
}
