/*
 * Runs the screen that starts or reopens a site visit. It fills linked spinners from the internal
 * database: province, district and municipality for group "1" users on a new visit, then fiscal
 * year, ward and project for everyone. On save it writes an initial_details row to the external
 * database, stores the chosen visit in preferences, exports the database and opens the observation
 * list. A new visit (edit extra 0) gets a fresh UUID and a database name built from the project id
 * and the Nepali date-time. In edit mode (edit 1) the stored row is reloaded and the spinners are
 * locked, and the prev_* fields keep listeners from reloading lists for values that have not
 * changed.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import np.com.softwel.mims_csm.DateConversion
import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.Validation
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.mims_csm.models.InitialDetailModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

class InitialDetailsActivity : CommonActivity() {
    /**
     * Assigned only on a new visit in onCreate, so it is never read in edit mode.
     */
    private lateinit var dateTime: Date
    /**
     * 0 starts a new visit and 1 reopens a saved one; it is read from the "edit" intent extra,
     * which defaults to 0.
     */
    private var edit: Int = 0

    private var province_code = ""
    private var district_code: String = ""
    /**
     * Last district code that caused a municipality reload in the district listener's non-new
     * branch.
     */
    private var prev_dc: String = ""
    private var municipality_code: String = ""
    /**
     * Set only by setItemValues; the fiscal year listener reloads wards only when the selection
     * differs from this. While it is empty, any selection, including "Select", reloads.
     */
    private var prev_fiscal_year: String = ""
    private var fiscal_year: String = ""
    /**
     * Set only by setItemValues; the ward listener reloads projects only when the selected ward
     * differs from this.
     */
    private var prev_ward: String = ""
    /**
     * Starts as "0", so the first loadProject on a new visit filters on ward "0" until a ward is
     * picked.
     */
    private var ward: String = "0"
    private val provinceModel = ArrayList<String>()
    private val districtsModel = ArrayList<String>()
    private val municipalityModel = ArrayList<String>()
    /**
     * Source of the province, district, municipality, fiscal year, ward and project lists; created
     * on first use.
     */
    private val sqlt_in: InternalDatabase by lazy { InternalDatabase(applicationContext) }
    /**
     * Receives the initial_details row on save and supplies it again when a visit is reopened.
     */
    private val sqlt: ExternalDatabase by lazy { ExternalDatabase(applicationContext) }
    private val pref = PreferenceDelegate

    private var projectId = ""
    /**
     * Holds "name--id" of the reopened project, so the project listener ignores that restored
     * selection and keeps the stored name, id and type.
     */
    private var prevProject = ""
    private var projectName = ""
    private var projectType = ""
    private var project: String = ""
    private var subProjectId: String = ""
    private var subProject: String = ""
    /**
     * Generated in onCreate for a new visit, or copied from the stored row in edit mode; saved to
     * preferences on save.
     */
    private var uuid: String = ""
    private var dbName: String = ""
    /**
     * Suffix for dbName, built in onCreate from the Nepali date-time with "/", space and ":" all
     * turned into "-".
     */
    private var dbNameDate: String = ""
    private var back_flag = 0
    private var username = ""
    private var substringed_db_name = ""
    private var nep_dateTime = ""

    private var list_fiscal_year = ArrayList<String>()
    private var list_ward = ArrayList<String>()
    private var list_project_id = ArrayList<String>()
    private var list_project_name = ArrayList<String>()
    private var list_comp = ArrayList<String>()

    private fun generateUUID(): String {
        // Gives the standard 36-character UUID form in capitals.
        return UUID.randomUUID().toString().toUpperCase()
    }

    /**
     * Rebuilds the district list for the current province_code, with a placeholder at position 0,
     * and replaces the spinner's adapter.
     */
    private fun loadDistrict() {
        districtsModel.clear()
        val districts = sqlt_in.getDistrictFromProvince(province_code)
        districtsModel.add(resources.getString(R.string.select_eng))
        if (districts.size > 0) {
            districtsModel.addAll(districts)
        }
        val adapter =
            ArrayAdapter(
                this,
                R.layout.custom_spinner,
                districtsModel
            )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_district).adapter = adapter
    }

    /**
     * On a new visit, keeps only fiscal years whose project_id starts with municipality_code; for
     * example "301" matches "301%". An empty municipality_code becomes "%" and matches every row.
     * In edit mode every fiscal year is listed without a filter.
     */
    private fun loadFiscalYear() {
        list_fiscal_year.clear()
        val fiscal_year: ArrayList<String>
        if (edit == 0)
            fiscal_year =
                    sqlt_in.getDataWhere(
                        "fiscal_year", "WHERE project_id LIKE ?",
                        arrayOf("$municipality_code%")
                    )
        else
            fiscal_year = sqlt_in.getDataWhere(
                "fiscal_year",
                "", null
            )

        list_fiscal_year.add(
            "Select"
        )
        if (fiscal_year.size > 0) {
            list_fiscal_year.addAll(fiscal_year)
        }
        val adapter =
            ArrayAdapter(
                this,
                R.layout.custom_spinner,
                list_fiscal_year
            )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_fiscal_year).adapter = adapter

    }

    /**
     * Each entry is "name--code" so the municipality listener can split on "--" and take the code.
     * A null or empty result leaves only the placeholder.
     */
    private fun loadMunicipality() {
        municipalityModel.clear()
        val municipalityFromDistrict =
                sqlt_in.getMunicipalityFromDistrictCode(district_code, province_code)
        municipalityModel.add("Select--Municipality")
        if (municipalityFromDistrict != null) {
            if (municipalityFromDistrict.size > 0) {
                for (i in municipalityFromDistrict.indices) {
                    municipalityModel.add(municipalityFromDistrict[i].mun_name + "--" + municipalityFromDistrict[i].mun_code)
                }
            }
        }
        val adapter = ArrayAdapter(
            this, R.layout.custom_spinner,
            municipalityModel
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_municipality).adapter = adapter
    }

    /**
     * Builds the WHERE text by concatenation and doubles each single quote, so a value such as a'b
     * becomes a''b inside the SQL literal. The filter is the municipality prefix, fiscal year and
     * ward. In edit mode all projects are listed. Entries are later split on "--" into name and
     * id.
     */
    private fun loadProject() {
        list_project_id.clear()
        val projects: ArrayList<String>
        if (edit == 0)
            projects =
                    sqlt_in.getProjects(
                        "WHERE project_id LIKE '" + municipality_code.replace("'", "''") + "%' AND fiscal_year = '" + fiscal_year.replace("'", "''") + "' AND ward = '" + ward.replace("'", "''") + "'"
                    )
        else
            projects = sqlt_in.getProjects("")
        list_project_id.add(
            "Select--Project"
        )
        if (projects.size > 0) {
            list_project_id.addAll(projects)
        }
        val adapter =
            ArrayAdapter(
                this,
                R.layout.custom_spinner,
                list_project_id
            )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_project_id).adapter = adapter
    }

    /**
     * Lists province names only; the province listener turns the chosen name back into a code with
     * another query.
     */
    private fun loadProvince() {
        provinceModel.clear()
        val provinces = sqlt_in.provinces
        provinceModel.add(resources.getString(R.string.select_eng))
        if (provinces != null && provinces.size > 0) {
            for (i in provinces.indices) {
                provinceModel.add(provinces[i].province_name)
            }
        }
        val adapter = ArrayAdapter(
            this, R.layout.custom_spinner,
            provinceModel
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_province).adapter = adapter
    }

    /**
     * Both modes filter on fiscal_year; edit mode passes "%" as the project_id pattern, so any
     * project id matches.
     */
    private fun loadWards() {
        list_ward.clear()
        val wards: ArrayList<String>
        if (edit == 0)
            wards =
                    sqlt_in.getDataWhere(
                        "ward", "WHERE fiscal_year = ? AND " +
                                "project_id LIKE ?", arrayOf(fiscal_year, "$municipality_code%")
                    )
        else
            wards =
                    sqlt_in.getDataWhere(
                        "ward", "WHERE fiscal_year = ? AND " +
                                "project_id LIKE ?", arrayOf(fiscal_year, "%")
                    )
        list_ward.add(
            "Select"
        )
        if (wards.size > 0) {
            list_ward.addAll(wards)
        }
        val adapter =
            ArrayAdapter(
                this,
                R.layout.custom_spinner,
                list_ward
            )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        findViewById<Spinner>(R.id.sp_ward).adapter = adapter


    }

    @SuppressLint("SimpleDateFormat")
    private fun saveDetails(): Boolean {
        var bRetVal: Boolean = false
        if (edit == 0) {
            val sdf = SimpleDateFormat("yyyy-MM-dd-HHmm")
            // For example, projectId "P 12" and dbNameDate "2080-01-15-10-30" give
            // "P12_2080-01-15-10-30".
            dbName = "" + projectId.replace(" ", "") + "_" + dbNameDate

            val values = ContentValues()
            values.put("uuid", uuid)
            values.put("db_name", dbName)
            values.put("username", username)
            values.put("project_id", projectId)
            values.put("project_name", projectName)
            values.put("project_type", projectType)
            values.put("visit_date", findViewById<TextView>(R.id.tv_visit_date).text.toString())
            values.put(
                "nep_visit_date",
                findViewById<TextView>(R.id.tv_nep_visit_date).text.toString()
            )
            values.put("fiscal_year", fiscal_year)

            bRetVal = sqlt.insertDataInTable(values, "initial_details")
        } else {
            bRetVal = true
        }
        return bRetVal
    }

    private fun setItemValues() {
        // The preference name may carry a "U_" prefix, which is removed before the lookup;
        // "U_P12_x" becomes "P12_x".
        val mydbName = if (dbName.startsWith("U_")) dbName.substring(2) else dbName
        val initial_details: ArrayList<InitialDetailModel> =
                sqlt.getInitialDetails(mydbName)
        // Each row overwrites the same fields, so if several rows match, the last one's values
        // remain.
        for (i in initial_details.indices) {
            uuid = initial_details[i].uuid
            projectId = initial_details[i].project_id
            projectName = initial_details[i].project_name
            fiscal_year = initial_details[i].fiscal_year
            // The ward is not read from initial_details; it is looked up in tbl_projects by
            // project id and name.
            ward = sqlt_in.getValueWhereCondn(
                "tbl_projects",
                "WHERE project_id = ? AND project_name = ?",
                arrayOf(projectId, projectName), "ward"
            )

            prevProject = "$projectName--$projectId"

            projectType = initial_details[i].project_type.toString()
            val visitDate = initial_details[i].visit_date.toString()
            val nepVisitDate = initial_details[i].nep_visit_date.toString()
            // Each level is selected, locked and recorded in its prev_* field before the next list
            // is loaded with the restored filter. The listeners then see unchanged values and do
            // not reload over the restored selection.
            setSpinnerValue(findViewById<Spinner>(R.id.sp_fiscal_year), fiscal_year)
            findViewById<Spinner>(R.id.sp_fiscal_year).isEnabled = false
            prev_fiscal_year = fiscal_year
            loadWards()
            setSpinnerValue(findViewById<Spinner>(R.id.sp_ward), ward)
            findViewById<Spinner>(R.id.sp_ward).isEnabled = false
            prev_ward = ward
            loadProject()
            setSpinnerValue(findViewById<Spinner>(R.id.sp_project_id), "$projectName--$projectId")
            findViewById<Spinner>(R.id.sp_project_id).isEnabled = false
            findViewById<TextView>(R.id.tv_project_type).text = projectType
            findViewById<TextView>(R.id.tv_visit_date).text = visitDate
            findViewById<TextView>(R.id.tv_nep_visit_date).text = nepVisitDate
        }
    }

    /**
     * Passes only if the project spinner is not on "Select--Project"; Validation gets the
     * placeholder and the message to check and report with.
     */
    fun checkValidation(): Boolean {
        val valid: Boolean
        valid =
                if (!Validation.checkValidSelectedItem(
                        findViewById<Spinner>(R.id.sp_project_id),
                        "Select--Project", "Please select Project Id"
                    )
                ) {
                    false
                } else {
                    true
                }
        return valid

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_details)
        // Preferences must be initialised before username, db_name and municipality_code are read.
        pref.init(applicationContext)
        username = pref.username
        dbName = pref.db_name
        municipality_code = pref.municipality_code
        edit = intent.getIntExtra("edit", 0)
        if (edit == 0) {

            try {
                uuid = generateUUID()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dateTime = Date()
            // For example, "2023-04-28 10:30" splits into toBS(2023, 4, 28), and " 10:30" is
            // appended to its result.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val visit_date = "" + dateFormatter.format(dateTime)
            nep_dateTime =
                    DateConversion().toBS(
                        visit_date.split(" ")[0].split("-")[0].toInt(),
                        visit_date.split(" ")[0].split("-")[1].toInt(),
                        visit_date.split(" ")[0].split("-")[2].toInt()
                    ) + " " + visit_date.split(
                        " "
                    )[1]

            // Database name suffix built from the Nepali visit date and time
            dbNameDate = nep_dateTime.replace("/", "-").replace(" ", "-").replace(":", "-")
            findViewById<TextView>(R.id.tv_visit_date).text = visit_date
            findViewById<TextView>(R.id.tv_nep_visit_date).text = nep_dateTime
        } else {
            // Edit mode saves nothing, so the button only moves on to the observations.
            findViewById<Button>(R.id.btn_save).text = "Continue"
        }
        // Only group "1" users on a new visit choose a municipality; everyone else keeps
        // municipality_code from preferences.
        if (pref.group == "1" && edit == 0) {
            findViewById<LinearLayout>(R.id.ll_municipality).visibility = View.VISIBLE
            loadProvince()
            findViewById<Spinner>(R.id.sp_province).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        p2: Int,
                        p3: Long
                    ) {
                        val spinnerValue = getSpinnerValue(findViewById<Spinner>(R.id.sp_province))
                        // Maps the chosen province name back to its code, which the district
                        // lookup and query need.
                        province_code = sqlt_in.getValueWhereCondn(
                            "province", "WHERE province_name=?",
                            arrayOf(spinnerValue), "province_code"
                        )
                        if (edit == 0) {
                            loadDistrict()
                        }
                    }
                }
            findViewById<Spinner>(R.id.sp_district).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        p2: Int,
                        p3: Long
                    ) {
                        val spinnerValue = getSpinnerValue(findViewById<Spinner>(R.id.sp_district))
                        // Resolves the district code using both the name and the current
                        // province_code.
                        district_code = sqlt_in.getValueWhereCondn(
                            "districts", "WHERE district_name=? AND province_code=?",
                            arrayOf(spinnerValue, province_code), "district_code"
                        )
                        if (edit == 0) {
                            loadMunicipality()
                        } else if (prev_dc != district_code) {
                            prev_dc = district_code
                            loadMunicipality()
                        }
                    }
                }
            findViewById<Spinner>(R.id.sp_municipality).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        p0: AdapterView<*>?,
                        p1: View?,
                        p2: Int,
                        p3: Long
                    ) {
                        // Takes the code after "--" and refilters fiscal years for that
                        // municipality.
                        municipality_code = getSpinnerValue(findViewById<Spinner>(R.id.sp_municipality)).split("--")[1]
                        loadFiscalYear()
                    }
                }
        } else {
            findViewById<LinearLayout>(R.id.ll_municipality).visibility = View.GONE
        }
        // First fill of the three lists, using municipality_code from preferences or whatever the
        // municipality listener has set.
        loadFiscalYear()
        loadWards()
        loadProject()
        findViewById<Spinner>(R.id.sp_fiscal_year).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    p2: Int,
                    p3: Long
                ) {
                    // The fiscal year is stored before loadWards runs, because loadWards reads the
                    // field.
                    fiscal_year = getSpinnerValue(findViewById<Spinner>(R.id.sp_fiscal_year))
                    if(prev_fiscal_year != fiscal_year)
                        loadWards()
                }
            }
        findViewById<Spinner>(R.id.sp_ward).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    p2: Int,
                    p3: Long
                ) {
                    // The ward is stored before loadProject runs, because loadProject filters on
                    // it.
                    ward = getSpinnerValue(findViewById<Spinner>(R.id.sp_ward))
                    if (prev_ward != ward) {
                        loadProject()
                    }
                }
            }
        findViewById<Spinner>(R.id.sp_project_id).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // A restored project matches prevProject and is skipped, so its stored fields
                    // stay. Any other entry is split into name and id, and its type is looked up.
                    if (getSpinnerValue(findViewById<Spinner>(R.id.sp_project_id)) != prevProject) {
                        projectId = getSpinnerValue(findViewById<Spinner>(R.id.sp_project_id)).split("--")[1]
                        projectName = getSpinnerValue(findViewById<Spinner>(R.id.sp_project_id)).split("--")[0]
                        projectType = sqlt_in.getValueWhere(
                            "tbl_projects", "project_id", projectId,
                            "project_type"
                        )
                        findViewById<TextView>(R.id.tv_project_type).text = projectType
                    }
                }
            }


        // Saves only after validation passes. The chosen values go to preferences before the
        // export and the move to the observation list, and this screen then finishes.
        findViewById<Button>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkValidation()) {
                    if (saveDetails()) {
                        pref.uuid = uuid
                        pref.db_name = dbName
                        pref.project_id = projectId
                        pref.project_name = projectName
                        pref.project_type = projectType

                        exportDB(dbName)
                        val iObservations =
                            Intent(this@InitialDetailsActivity, ObservationListActivity::class.java)
                        startActivity(iObservations)
                        finish()
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Not Saved",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        // Runs last so that the listeners and the initial lists exist before the stored values are
        // selected into them.
        if (edit == 1) {
            setItemValues()
        }
    }

    @SuppressLint("NewApi", "NewApi", "NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.homemenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The action_search item closes this screen and opens HomeActivity with a fade transition;
     * other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                val intent_home = Intent(
                    applicationContext,
                    HomeActivity::class.java
                )
                finish()
                startActivity(intent_home)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
