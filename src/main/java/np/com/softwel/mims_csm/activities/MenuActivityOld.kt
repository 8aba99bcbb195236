/*
 * Shows a grid with one button for each component label read from the internal database. Tapping a
 * grid button opens ObservationActivity with that label as the "component" extra, while the road
 * button opens it with no extra. onCreate fills the labels, builds ImageAdapter over them,
 * attaches the adapter, and only then sizes the grid so every row is visible. The adapter reuses
 * row views through a ViewHolder kept in each view's tag.
 */
package np.com.softwel.mims_csm.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_menu_old.*

import np.com.softwel.mims_csm.R
import np.com.softwel.mims_csm.databases.InternalDatabase

class MenuActivityOld : AppCompatActivity() {

    /**
     * Built lazily on first access, which happens in onCreate, when applicationContext is already
     * available.
     */
    private val sqlt_in: InternalDatabase by lazy {
        InternalDatabase(applicationContext)
    }

    private fun resizeGridView(gv_components: GridView, no_of_rows: Int){
        var item_height = gv_components.measuredHeight

        val params = gv_components.layoutParams
        params.height = no_of_rows * item_height

        gv_components.layoutParams = params

        gv_components.requestLayout()
    }

    /**
     * Sets the grid's layout height to fit every row of a two-per-row layout, using the first
     * item's measured height as the row height.
     */
    private fun setDynamicHeight(gv_components: GridView) {
        // Without an adapter or items there is nothing to measure, so the height is left unchanged.
        val gridViewAdapter = gv_components.adapter?.takeIf { it.count > 0 } ?: // pre-condition
                return

        var totalHeight: Int
        val items = gridViewAdapter.count

        // Position 0 is inflated to measure a row.
        val item = gridViewAdapter.getView(0, null, gv_components)

        // Zero specs mean UNSPECIFIED, so the item reports its natural height without any
        // constraint from the grid.
        item.measure(0, 0)

        // With one or two items, this single row height is used as it is, and no spacing is added.
        totalHeight = item.measuredHeight

        if(items > 2){
            // One row per two items plus the spacing between rows: 4 or 3 items at 100px with 8px
            // spacing give 208px, 5 items 316px.
            totalHeight = totalHeight * ((items + 1) / 2) + gv_components.verticalSpacing * ((items - 1) / 2)
        }

        // Assigning the params back is what applies the new height to the grid.
        val params = gv_components.layoutParams
        params.height = totalHeight
        gv_components.layoutParams = params
    }

    /**
     * Labels shown in the grid, replaced by the database's component list in onCreate.
     */
    var labels: ArrayList<String> = ArrayList()

     var compAdapter: ImageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_old)

        Toast.makeText(applicationContext, sqlt_in.databaseName.toString(), Toast.LENGTH_SHORT).show()

        // The adapter is given this list instance, so a later reassignment of labels would not
        // change what the grid shows.
        labels = sqlt_in.component

        compAdapter = ImageAdapter(this, labels)

        gv_components!!.adapter = compAdapter
        // Must come after the adapter is set, since setDynamicHeight returns early when there is
        // no adapter or no items.
        setDynamicHeight(gv_components)

        // Opens ObservationActivity without a "component" extra.
        btn_road.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val i = Intent(this@MenuActivityOld, ObservationActivity::class.java)
                    startActivity(i)
                }
            }
        )
    }

    /**
     * Inner class, so its click handlers can use the activity to start ObservationActivity and
     * show toasts.
     */
    inner class ImageAdapter(context: Context?, var comp_list: ArrayList<String>) : BaseAdapter() {

        var inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Holds the holder of the view most recently handled by getView; because it is shared
         * across calls, it is meaningful only within a single call.
         */
        var viewHolder: ViewHolder? = null

        override fun getCount(): Int {
            return comp_list.size
        }

        /**
         * Returns the position itself rather than the label at that position.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ViewHolder {
            var btn_component: Button? = null

        }

        /**
         * When convertView is given, it is reused and its holder is read back from the tag;
         * otherwise a new button layout is inflated and tagged with a fresh holder. The text and
         * click listener are set again on every call, because a reused view still carries those of
         * the item it showed before.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

            var view = convertView

            if (convertView == null) {
                view = inflater.inflate(R.layout.component_button_layout, null)
                viewHolder = ViewHolder().apply {
                    btn_component = view!!.findViewById<Button>(R.id.btn_component)
                }
                view!!.tag = viewHolder
            } else {
                viewHolder = view!!.tag as ViewHolder
            }

            // The safe calls skip both text and listener if the layout has no btn_component.
            viewHolder!!.btn_component?.text = comp_list.get(position)

            viewHolder!!.btn_component?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        Toast.makeText(applicationContext, comp_list.get(position), Toast.LENGTH_SHORT).show()

                        val i = Intent(this@MenuActivityOld, ObservationActivity::class.java)
                        // ObservationActivity receives the tapped label under the "component" key.
                        i.putExtra("component", comp_list.get(position))
                        startActivity(i)
                    }
                }
            )
            return view
        }

    }

}
