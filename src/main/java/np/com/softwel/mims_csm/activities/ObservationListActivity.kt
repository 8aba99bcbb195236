/*
 * Lists the current project's observations from the external database and lets the user open the
 * project's general details in a dialog, add a general or other observation, and edit or delete
 * listed observations. onCreate reads the preferences, sets the header and the general-observation
 * controls, creates the ListAdapter and then fills _list_model through getAllObservations.
 * ListAdapter binds rows from that shared _list_model, and its row dialogs either open
 * ObservationActivity with the row's keys or delete the row and post run to reload the list. The
 * isclicked flag stops a second tap from launching another screen and is cleared again in
 * onResume.
 */
package np.com.softwel.mims_csm.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.android.synthetic.main.activity_observation_list.*

import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.databases.ExternalDatabase
import np.com.softwel.mims_csm.databases.InternalDatabase
import np.com.softwel.mims_csm.models.ObservationsModel
import np.com.softwel.tanahuhydropowerproject.PreferenceDelegate

class ObservationListActivity: CommonActivity()
{
    /**
     * Both databases are lazy, so each is built with the application context only on its first
     * use. This class reads project and general details from the internal one and observation rows
     * from the external one.
     */
    private val sqlt_in by lazy { InternalDatabase(applicationContext) }
    private val sqlt by lazy { ExternalDatabase(applicationContext) }
    /**
     * Holds the form_id of the row last picked for editing or deleting; it is the key for both the
     * edit extras and the delete calls.
     */
    private var form_id = ""
    /**
     * Copied from preferences in onCreate. 0 lets a row be updated or deleted, 1 only updated; for
     * any other value the row dialog has neither a message nor a second button.
     */
    private var flag_uploaded = 0
    /**
     * Guard against double taps on the add buttons; it is set before a screen starts and reset in
     * onResume.
     */
    private var isclicked = false
    /**
     * Built at the end of onCreate and run after a successful delete to clear and reload the list.
     */
    var run: Runnable? = null
    private var _cons_id = 0
    /**
     * Database name from preferences; its "_"-separated parts give the label in the header, and it
     * is passed to exportDB after a delete.
     */
    private var db_name = ""
    var labels: ArrayList<String> = ArrayList()

    val pref = PreferenceDelegate
    /**
     * Must be created before getAllObservations runs, because that method assigns it to the list
     * view.
     */
    var obsAdapter: ListAdapter? = null
    /**
     * Backing list for ListAdapter. getAllObservations only appends to it, so any reload must
     * clear it first or rows would appear twice.
     */
    var _list_model: ArrayList<ObservationsModel> = ArrayList()
    private var uuid = ""

    /**
     * Copies every observation row into a fresh ObservationsModel, adds it to _list_model, binds
     * the adapter and then resizes the list to fit all rows. The toString calls turn a null field
     * into the text "null", so a row with no sub item would show "Sub Item: null".
     */
    private fun getAllObservations() {
        val observationList = sqlt.getObservationList()
        // The hint text is shown only when there are no observations.
        if (observationList.size == 0)
        {
            tv_obs_list_hint.visibility = View.VISIBLE

        }
        else {
            tv_obs_list_hint.visibility = View.GONE
        }
        for (i in 0 until observationList.size) {
            val obsModel = ObservationsModel()
            obsModel.cons_id = observationList[i].cons_id
            obsModel.uuid = observationList[i].uuid.toString()
            obsModel.form_id = observationList[i].form_id.toString()
            obsModel.component = observationList[i].component.toString()
            obsModel.main_category = observationList[i].main_category.toString()
            obsModel.items=observationList[i].items.toString()
            obsModel.sub_items=observationList[i].sub_items.toString()
            obsModel.other_sub_items=observationList[i].other_sub_items.toString()

            _list_model.add(obsModel)
        }
        lv_observation.adapter = obsAdapter
        val listView = findViewById<ListView>(R.id.lv_observation)
        setListViewHeightBasedOnChildren(listView)

    }
    /**
     * Measures every row with the adapter and sets the list height to the sum of those heights, so
     * the whole list is laid out without its own scrolling. Each row adds 20 pixels, and count - 1
     * dividers are added. For example, 3 rows of 100 px with a 2 px divider give 3 × 120 + 2 × 2 =
     * 364 px.
     */
    private fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter as ListAdapter
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.UNSPECIFIED)
        var totalHeight = 0
        var view: View? = null
        for (i in 0 until listAdapter.count) {
            // The previous row view is passed back in as convertView, so the adapter rebinds one
            // view for each position instead of inflating a new one each time.
            view = listAdapter.getView(i, view, listView)
            // Layout params are set only on the first pass; later positions reuse the same view,
            // which already has them.
            if (i == 0) view?.layoutParams =
                ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            view?.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += if (view != null) view.measuredHeight + 20 else 0
        }
        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
        listView.requestLayout()
    }

    /**
     * Builds a read-only dialog from the general details of pref.project_id. If several rows come
     * back, each one overwrites the same fields and the last one is shown; if none come back, the
     * fields keep their layout text.
     */
    private fun viewGeneral()
    {
        val view = LayoutInflater.from(this).inflate(R.layout.activity_general_view, null)
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setView(view)

        val general_details =
            sqlt_in.getGeneralDetails(pref.project_id)

        for (i  in 0 until general_details.size)
        {
            setTextView(view.findViewById<TextView>(R.id.tv_scheme_id), general_details[i].project_id.toString())
            setTextView(view.findViewById<TextView>(R.id.scheme_name), general_details[i].project_name.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_lat_lon), general_details[i].latitude.toString()+"/"+general_details[i].longitude.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_elevation), general_details[i].altitude.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_visit_date), "${general_details[i].visit_date} (${general_details[i].nep_visit_date})")
            setTextView(view.findViewById<TextView>(R.id.tv_monitoring_committee), general_details[i].monitoring_committee.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_extended_date), general_details[i].extended_date.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_contact_person_name), general_details[i].contact_person_name.toString())
            setTextView(view.findViewById<TextView>(R.id.tv_hoarding_board_in_public_place), general_details[i].hoarding_board_in_public_place.toString())

            val status = general_details[i].public_hearing_status.toString()
            setTextView(view.findViewById<TextView>(R.id.tv_public_hearing_status), status)
            // The reason line is filled only when the status equals this exact string; for any
            // other value the line is hidden.
            if (status == "नगरेको")
            {
                setTextView(view.findViewById<TextView>(R.id.tv_no_public_hearing_reason), "कारण: "+general_details[i].no_public_hearing_reason.toString())
            }
            else{
                view.findViewById<TextView>(R.id.tv_no_public_hearing_reason).visibility = View.GONE
            }

            val status_social_test = general_details[i].social_test_status.toString()
            setTextView(view.findViewById<TextView>(R.id.tv_social_test_status), status_social_test)
            if (status_social_test == "नभएको")
            {
                setTextView(view.findViewById<TextView>(R.id.tv_no_social_test_reason), "कारण: "+general_details[i].no_social_test_reason.toString())
            }
            else{
                view.findViewById<TextView>(R.id.tv_no_social_test_reason).visibility = View.GONE
            }

            val status_committee_formed = general_details[i].committee_formed_status.toString()
            setTextView(view.findViewById<TextView>(R.id.tv_committee_formed_status), status_committee_formed)
            if (status_committee_formed == "नगरेको")
            {
                setTextView(view.findViewById<TextView>(R.id.tv_no_committee_formed_reason), "कारण: "+general_details[i].no_committee_formed_reason.toString())
            }
            else{
                view.findViewById<TextView>(R.id.tv_no_committee_formed_reason).visibility = View.GONE
            }

            val status_regular_local_monitoring = general_details[i].regular_local_monitoring_status.toString()
            setTextView(view.findViewById<TextView>(R.id.tv_regular_local_monitoring_status), status_regular_local_monitoring)
            if (status_regular_local_monitoring == "नभएको")
            {
                setTextView(view.findViewById<TextView>(R.id.tv_no_regular_local_monitoring_reason), "कारण: "+general_details[i].no_regular_local_monitoring_reason.toString())
            }
            else{
                view.findViewById<TextView>(R.id.tv_no_regular_local_monitoring_reason).visibility = View.GONE
            }

            setTextView(view.findViewById<TextView>(R.id.tv_benefited_population), general_details[i].benefited_population.toString())
            val status_benefited = general_details[i].benefited_women_n_disadvantaged_hh_status.toString()
            setTextView(view.findViewById<TextView>(R.id.tv_benefited_women_n_disadvantaged_hh_status), status_benefited)

            // The first value shows the household count and hides the reason, the second shows the
            // reason and hides the count, and any other value, including an empty one, hides both.
            when (status_benefited)
            {
                "छ"-> {
                    setTextView(view.findViewById<TextView>(R.id.tv_benefited_household), "घरधूरी सङ्ख्या: "+general_details[i].benefited_household.toString())
                    view.findViewById<TextView>(R.id.tv_no_benefited_women_n_disadvantaged_hh_reason).visibility = View.GONE
                }
                "छैन"-> {
                    setTextView(view.findViewById<TextView>(R.id.tv_no_benefited_women_n_disadvantaged_hh_reason), "कारण: "+general_details[i].no_benefited_women_n_disadvantaged_hh_reason.toString())
                    view.findViewById<TextView>(R.id.tv_benefited_household).visibility = View.GONE
                }
                else -> {
                    view.findViewById<TextView>(R.id.tv_benefited_household).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_no_benefited_women_n_disadvantaged_hh_reason).visibility = View.GONE
                }
            }

            setTextView(view.findViewById<TextView>(R.id.tv_payment_recommendation), general_details[i].payment_recommendation.toString())

        }
        // Not cancelable, so the back key and outside touches do not close the dialog; only the
        // Close button does.
        mBuilder.setCancelable(false)
            .setNegativeButton("Close") { dialogInterface, _ ->
                dialogInterface.cancel()

            }

        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * Back never simply closes this screen. It asks for confirmation, and Yes opens HomeActivity
     * and finishes this one; super is not called.
     */
    override fun onBackPressed()
    {
        val abc = AlertDialog.Builder(this)
        abc.setTitle("Warning!!")
        abc.setIcon(android.R.drawable.ic_dialog_alert)
        abc.setMessage("Are you sure you want to go to Home Page?")
        abc.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
            var intent = Intent(getApplicationContext(), HomeActivity::class.java)
            startActivity(intent)
            finish()
        })

        abc.setNegativeButton("No", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        abc.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any synthetic view reference below is used, and pref.init
        // must run before any preference is read.
        setContentView(R.layout.activity_observation_list)
        pref.init(applicationContext)
        uuid = pref.uuid
        db_name = pref.db_name
        flag_uploaded = pref.uploaded

        // For a name starting with "U_" the second part is shown, otherwise the first. For
        // example, "U_ABC_1" and "ABC_1" both show "ABC"; a name with no "_" shows itself.
        val db_arr: List<String> = db_name.split("_")
        if (db_name.startsWith("U_"))
        {tv_project_details.setText(pref.project_name +" (" + db_arr[1] + ")" + "\nProject Type: " + pref.project_type)}
        else
        {tv_project_details.setText(pref.project_name +" (" + db_arr[0] + ")" + "\nProject Type: " + pref.project_type)}

        // Used as true when the external general_details table already has rows, which switches
        // the general card into edit mode.
        val general_table_has_rows = sqlt.getRowCountWhere("general_details", "")

        // The project's general_status from the internal tbl_projects table; "1" together with an
        // empty general_details table means the general observation was already taken.
        val general_status = sqlt_in.getValueWhereCondn("tbl_projects", "WHERE project_id=?",
            arrayOf(pref.project_id), "general_status")

        if (general_table_has_rows)
        {
            tv_general_title.text = "Edit General Observation"
            fab_add_general_obs.setImageResource(R.drawable.ic_edit)
        }
        else {
            // Without local general rows, status "1" hides the add section and shows the note, and
            // any other status shows the add section.
            when (general_status) {
                "1" -> {
                    ll_general_obs.visibility = View.GONE
                    ll_general_status_note.visibility = View.VISIBLE
                }
                else -> {
                    ll_general_obs.visibility = View.VISIBLE
                    ll_general_status_note.visibility = View.GONE
                }
            }
            tv_general_title.text = "Add General Observation"
            fab_add_general_obs.setImageResource(android.R.drawable.ic_input_add)
        }

        fab_view_general_obs.setOnClickListener {
            viewGeneral()
        }

        fab_add_general_obs.setOnClickListener {
            // Both values were captured once in onCreate and are not re-read when the button is
            // tapped.
            if (!general_table_has_rows && general_status == "1") {
                alertMessage("Alert!",this, "General Observation for this project has already been taken.")
            }
            else
            {
                // Returning here ignores taps while a GeneralActivity start is already under way,
                // since this activity finishes right after starting it.
                if (isclicked) return@setOnClickListener
                isclicked = true
                val intent = Intent(this@ObservationListActivity, GeneralActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

        fab_add_other_obs.setOnClickListener {
            if (isclicked) return@setOnClickListener
            isclicked = true
            val intent = Intent(this@ObservationListActivity, ObservationActivity::class.java)
            startActivity(intent)
            finish()
        }
        obsAdapter = ListAdapter(this)
        getAllObservations()
        // Clears the list before reloading because getAllObservations only appends, then tells the
        // adapter the data changed and redraws the list.
        run = Runnable {
            _list_model.clear()
            getAllObservations()
            obsAdapter!!.notifyDataSetChanged()
            lv_observation.invalidateViews()
            lv_observation.refreshDrawableState()

        }
    }
    @SuppressLint("NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.homemenu, menu)
        return super.onCreateOptionsMenu(menu)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {

            // Opens HomeActivity, exports the database named in preferences and closes this
            // screen.
            R.id.action_search -> {
                val intent = Intent(applicationContext, HomeActivity::class.java)
                startActivity(intent)
                exportDB(pref.db_name)
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Lets the add buttons work again when this screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        isclicked = false

    }


    /**
     * Binds rows straight from the activity's _list_model, so the count and the rows always follow
     * that list. getItem returns the position rather than the model.
     */
    inner class ListAdapter(context: Context?) : BaseAdapter() {
        var inflater: LayoutInflater
        private var viewHolder: ViewHolder? = null
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getCount(): Int {
            return _list_model.size
        }

        /**
         * Uses the holder kept in the row's tag so the child views are looked up only when a row
         * is first inflated. The number shown is position + 1, so the first row reads "1)".
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var pos = position
            var vi = convertView

            if (vi == null) {
                vi = inflater.inflate(R.layout.listview_row_obslist, null)
                viewHolder = ViewHolder()
                viewHolder!!.name = vi.findViewById<TextView>(R.id.txtdisplaypname)
                viewHolder!!.tv_sn = vi.findViewById<TextView>(R.id.tv_num)
                viewHolder!!.tv_other_details = vi.findViewById<TextView>(R.id.tv_other_details)
                viewHolder!!.ll_obs_row = vi.findViewById<LinearLayout>(R.id.ll_obs_row)

                vi.tag = viewHolder

            } else {
                viewHolder = vi.tag as ViewHolder
            }

            viewHolder!!.tv_sn!!.text = "${position+1})"
            // Only a sub item of exactly "Other" gets its free-text value in brackets. For
            // example, sub item "Other" with other text "Crack" shows "Sub Item: Other (Crack)".
            if (_list_model[position].sub_items.toString() == "Other")
            {
                viewHolder!!.tv_other_details?.text = "Main Category: "+_list_model[pos].main_category.toString().trim()+"\n"+
                        "Item: "+_list_model[pos].items.toString().trim()+"\n"+
                        "Sub Item: "+_list_model[pos].sub_items.toString().trim()+" ("+_list_model[pos].other_sub_items.toString().trim()+")"

            }
            else{

                viewHolder!!.tv_other_details?.text = "Main Category: "+_list_model[pos].main_category.toString().trim()+"\n"+
                        "Item: "+_list_model[pos].items.toString().trim()+"\n"+
                        "Sub Item: "+_list_model[pos].sub_items.toString().trim()
            }

            // The listener is set again on every bind, so a reused row view always acts on its
            // current position.
            viewHolder!!.ll_obs_row?.setOnClickListener {

                val abc = AlertDialog.Builder(this@ObservationListActivity)
                abc.setCancelable(true)

                if (flag_uploaded == 0) {
                    abc.setMessage("Update / Delete Record")
                } else if (flag_uploaded == 1) {
                    abc.setMessage("Update Record")
                }
                // Opens ObservationActivity in edit mode with the row's cons_id (0 when null),
                // uuid and form_id, then finishes this screen.
                abc.setPositiveButton("Edit", DialogInterface.OnClickListener { dialog, which ->
                    var component = _list_model[pos].main_category.toString()

                    form_id = _list_model[pos].form_id.toString()
                    uuid = _list_model[pos].uuid.toString()
                    _cons_id = _list_model[pos].cons_id ?: 0
                    component = _list_model[pos].main_category.toString()
                    var module: String = _list_model[pos].component.toString()
                    var intent: Intent? = Intent(
                        this@ObservationListActivity,
                        ObservationActivity::class.java
                    )
                    intent!!.putExtra("cons_id", _cons_id)
                    intent!!.putExtra("edit", 1)
                    intent!!.putExtra("uuid", uuid)
                    intent!!.putExtra("form_id", form_id)
                    startActivity(intent!!)
                    finish()
                })
                if (flag_uploaded == 0) {
                    // Deleting needs a second, non-cancelable confirmation.
                    abc.setNegativeButton("Delete", DialogInterface.OnClickListener { arg0, arg1 ->

                        val delete = AlertDialog.Builder(this@ObservationListActivity)
                        delete.setTitle("Alert!!")
                        delete.setIcon(android.R.drawable.ic_dialog_alert)
                        delete.setCancelable(false)
                        delete.setMessage("Are you sure you want to delete the Observation?")
                        delete.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()

                            form_id = _list_model[pos].form_id.toString()

                            // When the observation detail delete succeeds, the file rows with the
                            // same form_id are removed too, the database is exported and the list
                            // is reloaded. If it fails, only an error toast is shown.
                            if (sqlt.deleteData("form_id", form_id, "construction_observation_detail")) {
                                sqlt.deleteData("form_id", form_id, "construction_observation_detail")
                                sqlt.deleteData("form_id", form_id, "file")
                                exportDB(db_name)
                                // Called from a dialog click on the UI thread, so run executes at
                                // once and the deleted row leaves the list before the toast
                                // appears.
                                runOnUiThread(run)
                                Toast.makeText(applicationContext, "Observation Deleted...", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(applicationContext, "Could not delete the observation.", Toast.LENGTH_SHORT).show()
                            }
                        })
                        delete.setNegativeButton("No", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                        delete.show()
                    })
                } else if (flag_uploaded == 1) {
                    abc.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
                abc.show()
            }

            return vi
        }

        /**
         * Caches one row's child views, and each inflated row keeps its own instance in its tag.
         */
        inner class ViewHolder {
            var name: TextView? = null
            var tv_sn: TextView? = null
            var tv_other_details: TextView? = null
            var ll_obs_row: LinearLayout? = null
        }

        /**
         * Runs after the property initialisers, so the inflater is ready before the list first
         * asks for a row.
         */
        init {
            inflater = LayoutInflater.from(context)
        }
    }

}
