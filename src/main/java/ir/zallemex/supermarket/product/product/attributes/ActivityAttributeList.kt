/*
 * Shows every SKU attribute whose remove flag is 0 as a list, each row giving the attribute name
 * in bold and its values joined with " - ". loadAttributes refills the shared items list in place
 * from the database and then notifies mAdapter, which reads items directly. It runs on every
 * onResume and on pull-to-refresh, so the list is rebuilt each time the screen comes back from
 * ActivityAddOrEditAttrValue. Tapping a row opens that editor for the attribute, the add text
 * opens a bottom sheet for it, and the add icon asks which kind of attribute to create.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivityAttributeList : ActivityRoot() {
    inner class AttributeAdapter : RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder>() {
        /**
         * Hides the txt_sp and img_new views of the shared item_main_modules layout and applies
         * the item style once, when the holder is created, not on every bind.
         */
        inner class AttributeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val nameView = v.findViewById<TextView>(R.id.txt_title)
            private val icon = v.findViewById<RoundedImageView>(R.id.img)
            val container = v.findViewById<LinearLayout>(R.id.container)
            val labelView = v.findViewById<TextView>(R.id.txt_field)
            val addButton = v.findViewById<TextView>(R.id.txt_new)
            val valuesView = v.findViewById<TextView>(R.id.txt_desc)

            init {
                v.findViewById<View>(R.id.txt_sp).visibility = View.GONE
                v.findViewById<View>(R.id.img_new).visibility = View.GONE
                AppUtils.applyItemStyle(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): AttributeViewHolder {
            val v = layoutInflater.inflate(R.layout.item_main_modules, parent, false)
            return AttributeViewHolder(v)
        }

        /**
         * Counts the activity's items list directly, so every change to items needs a notify call
         * on mAdapter before the next layout.
         */
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            // valuesText keeps a trailing separator, so values A and B show as "A - B - ", and an
            // attribute with no values shows an empty line.
            holder.valuesView.text = Html.fromHtml(item.valuesText)
            holder.labelView.text = getText(R.string.property)

            holder.container.setOnClickListener {
                startActivity(
                    Intent(self, ActivityAddOrEditAttrValue::class.java)
                        .putExtra("sku_attribute_id", item.id)
                )
            }

            // The index is looked up when the click happens, not taken from the bound position;
            // SkuAttribute does not override equals, so indexOf matches this exact object.
            holder.addButton.setOnClickListener {
                ActivityAddOrEditAttrValue.showBottomSheet(
                    self,
                    item.id,
                    items.indexOf(item)
                )
            }
        }
    }

    lateinit var recyclerView: MyRecyclerView

    val items = arrayListOf<SkuAttribute>()
    lateinit var mAdapter: AttributeAdapter

    companion object {
        /**
         * The yes answer opens the editor with no extras, while the no answer adds the extra
         * "type" = 1; the two button captions come from the color and selective_color strings.
         */
        fun showAddOptions(
            activity: Activity
        ) {
            PopUps.showDefaultPopUp(
                activity = activity,
                title = activity.getString(R.string.version),
                desc = activity.getString(R.string.whats_type_of_attribute),
                yesText = activity.getString(R.string.color),
                noText = activity.getString(R.string.selective_color),
                onNo = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditAttrValue::class.java)
                            .putExtra("type", 1)
                    )
                },
                onYes = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditAttrValue::class.java)
                    )
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_list_with_title)

        recyclerView = findViewById(R.id.recyclerView)
        val txtTitle = getString(R.string.property_list)
        setTitle(txtTitle)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = AttributeAdapter()
        recyclerView.adapter = mAdapter

        // The spinner is turned off before the reload because loadAttributes runs synchronously
        // and has finished by the time it returns.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            loadAttributes()
        }
        findViewById<View>(R.id.img_add).setOnClickListener {
            showAddOptions(self)
        }
    }

    override fun onResume() {
        super.onResume()
        loadAttributes()
        // The flag defaults to true and is cleared right after the popup is shown, so the help
        // appears only on the first resume, however the popup is then closed.
        if (SupermarketApp.getPreferences().getBoolean("sku_attribute_help", true)) {
            PopUps.showDefaultPopUp(self, getString(R.string.variations), getString(R.string.help_on_sku_attribute), noText = "")
            SupermarketApp.getPreferences().edit().putBoolean("sku_attribute_help", false).apply()
        }
    }

    /**
     * Clearing items first keeps repeated calls from duplicating rows. It then reads attributes
     * with remove = 0 and runs one extra query per attribute to build valuesText from that
     * attribute's sku_value names whose remove is 0, in the order the query returns them.
     */
    fun loadAttributes() {
        items.clear()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM sku_attribute WHERE remove = 0", null)
        while (c.moveToNext()) {
            items.add(
                SkuAttribute().apply {
                    id = Extensions.getLongColumn(c, "sku_attribute_id")
                    name = Extensions.getStringColumn(c, "name")
                    type = Extensions.getLongColumn(c, "type")
                }
            )
        }
        c.close()
        // The attribute cursor is already closed here, and each value cursor is closed inside the
        // loop, so only one cursor is open at a time.
        for (it in items) {
            val res = SupermarketApp.database.rawQuery("SELECT * FROM sku_value WHERE sku_attribute_id = ${it.id} AND remove = 0", null)
            val sb = StringBuilder()
            while (res.moveToNext()) {
                sb.append(Extensions.getStringColumn(res, "name")).append(" - ")
            }
            it.valuesText = sb.toString()
            res.close()
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Plain row holder filled by loadAttributes. valuesText is built from sku_value rows and has
     * no column of its own in sku_attribute.
     */
    class SkuAttribute {
        var id = 0L
        var name = ""
        var valuesText = ""
        var type = 0L
    }
}
