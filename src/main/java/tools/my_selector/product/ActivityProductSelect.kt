/*
 * Lets a user pick products and SKUs, or, for a return, the invoice lines of one person, and
 * returns string ids to the caller's stored listener. The companion stores the listeners and a
 * preselection in static fields and starts the activity. onCreate reads multiSelect and store_id,
 * and loadItems runs in BackgroundTask2, building one ProductItem for each product, SKU or invoice
 * line with its stock or quantity and price, and marking the preselected ones. applySearch ranks
 * allItems against the search text into visibleItems, the list the adapter shows. Each item's
 * selected flag holds its check, and onConfirm collects the checked items from allItems.
 */
package tools.my_selector.product

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rey.material.widget.CheckBox
import de.hdodenhof.circleimageview.CircleImageView
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import tools.BackgroundTask2
import tools.ImageLoader
import tools.activity.ActivityRoot

/**
 * The product picker. It lists the simple products and the SKUs of advanced products, and hands
 * back ids in the form "product<id>" or "sku<id>": one id through [start], or the checked ids
 * through [startSelection]. For a return it lists the product lines of the person's invoices and
 * hands back their in_out ids.
 */
class ActivityProductSelect : ActivityRoot() {

    private lateinit var searchField: EditText
    private lateinit var okButton: TextView
    private var mAdapter: ProductAdapter? = null
    /**
     * All loaded items; the selection is kept in each item's selected flag, so it survives search
     * changes.
     */
    private val allItems = ArrayList<ProductItem>()
    /**
     * The search result the adapter shows, rebuilt from allItems on every search edit.
     */
    private val visibleItems = ArrayList<ProductItem>()
    /**
     * Set only by startSelection: taps toggle and OK returns the checked ids; when false, one tap
     * returns.
     */
    private var multiSelect = false
    /**
     * Passed to every stock sum in loadItems.
     */
    private var storeId = 0L
    // The caller's listeners as this screen was opened; a picker opened after it has its own.
    private val openedWith = listOf(singleListener, multiListener, multiCallback)

    /**
     * id is product<id>, sku<id>, or a plain in_out id for return lines; count is stock, or the
     * line quantity for returns; imageName is filled only for return lines.
     */
    class ProductItem {
        @JvmField var id: String = ""
        @JvmField var name: String = ""
        @JvmField var code: String = ""
        @JvmField var barCode: String = ""
        @JvmField var count: Double = 0.0
        @JvmField var price: Double = 0.0
        // Set by applySearch: 3 for a name prefix, 2 for a name match, 1 for a code or barcode
        // match, 0 when there is no search text, and -1 to hide the item.
        @JvmField var rank: Int = 0
        @JvmField var selected: Boolean = false
        @JvmField var imageId: Long = 0L
        @JvmField var imageName: String = ""

        fun getCode(): String = code
        fun getCount(): Double = count
        fun getPrice(): Double = price
        fun getRank(): Int = rank
        fun isSelected(): Boolean = selected
        // Count times price, for example 4 at 2.5 gives 10.
        fun getTotal(): Double = count * price
    }

    interface ProductMultiSelectCallback {
        /**
         * Receives the same list instance as multiListener.
         */
        fun onSelected(selectedIds: ArrayList<String>?)
    }

    /**
     * The result goes back through stored listeners, so the launch state is static; each launcher
     * overwrites all three listeners and clears preselected.
     */
    companion object launcher {
        private var singleListener: ((String) -> Unit)? = null
        private var multiListener: ((ArrayList<String>) -> Unit)? = null
        private var multiCallback: ProductMultiSelectCallback? = null
        /**
         * Ids in the same string form as ProductItem.id; loadItems sets selected from them.
         */
        private val preselected = ArrayList<String>()

        /** Opens the picker for one product or SKU. */
        fun start(activity: Activity, onSelected: (String) -> Unit) {
            // Single mode: no multiSelect extra is sent, so onCreate reads false and a tap returns
            // at once.
            singleListener = onSelected
            multiListener = null
            multiCallback = null
            preselected.clear()
            activity.startActivity(Intent(activity, ActivityProductSelect::class.java))
        }

        /**
         * Opens the picker with checkboxes. [storeId] (0 = all stores) is the store whose stock is
         * shown; [selectedIds] are checked at the start; the extras of [customIntent] are passed
         * on ("person_id" with "isBackFromSell" lists the lines sold to or bought from that
         * person).
         */
        fun startSelection(
            activity: Activity,
            storeId: Long = 0L,
            selectedIds: ArrayList<String>? = null,
            customIntent: Intent? = null,
            callback: ProductMultiSelectCallback? = null,
            notifyWithString: ((ArrayList<String>) -> Unit)? = null
        ) {
            singleListener = null
            multiListener = notifyWithString
            multiCallback = callback
            preselected.clear()
            // The caller's ids are copied; the caller's list is not kept.
            if (selectedIds != null) preselected.addAll(selectedIds)
            val intent = Intent(activity, ActivityProductSelect::class.java)
                .putExtra("multiSelect", true)
                .putExtra("store_id", storeId)
            // customIntent's extras are merged last, so a multiSelect or store_id it carries
            // replaces the values set above.
            if (customIntent?.extras != null) intent.putExtras(customIntent.extras!!)
            activity.startActivity(intent)
        }
        // The other names the callers use for the checked-ids picker.
        fun open(
            activity: Activity,
            storeId: Long = 0L,
            selectedIds: ArrayList<String>? = null,
            customIntent: Intent? = null,
            notifyWithString: (ArrayList<String>) -> Unit
        ) = startSelection(activity, storeId, selectedIds, customIntent, null, notifyWithString)

        /**
         * These wrappers differ only in the parameters they pass, and none of them sets a
         * ProductMultiSelectCallback.
         */
        fun openSelection(activity: Activity, notifyWithString: (ArrayList<String>) -> Unit) =
            startSelection(activity, notifyWithString = notifyWithString)

        fun openProductSelector(activity: Activity, selected: ArrayList<String>? = null, resultListener: (ArrayList<String>) -> Unit) =
            startSelection(activity, selectedIds = selected, notifyWithString = resultListener)

        fun startProductSelection(activity: Activity, selectedProducts: ArrayList<String>? = null, notifyWithString: (ArrayList<String>) -> Unit) =
            startSelection(activity, selectedIds = selectedProducts, notifyWithString = notifyWithString)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)
        multiSelect = intent.getBooleanExtra("multiSelect", false)
        storeId = intent.getLongExtra("store_id", 0L)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        searchField = findViewById(R.id.edtSearch)
        okButton = findViewById(R.id.txtOk)
        val clearButton = findViewById<TextView>(R.id.txtSearchBoxClear)
        val selectAll = findViewById<CheckBox>(R.id.select_all)
        // The person-group filter is never shown here.
        findViewById<View>(R.id.txtFilter).visibility = View.GONE
        findViewById<View>(R.id.txtSort).setOnClickListener { showSortDialog() }
        clearButton.setOnClickListener { searchField.setText("") }
        selectAll.visibility = if (multiSelect) View.VISIBLE else View.GONE
        // Select-all flips only the items the current search shows; hidden items keep their flags.
        selectAll.setOnCheckedChangeListener { _, checked ->
            for (item in visibleItems) item.selected = checked
            mAdapter?.notifyDataSetChanged()
        }
        // OK is shown whenever multiSelect is on; ActivitySelectList instead waits for checkbox
        // mode.
        okButton.visibility = if (multiSelect) View.VISIBLE else View.GONE
        okButton.setOnClickListener { onConfirm() }

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = ProductAdapter()
        recyclerView.adapter = mAdapter

        searchField.setHint(R.string.search_in_products)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                clearButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                applySearch()
            }
        })

        // Items load in the first block and are swapped into allItems on the UI thread; nothing
        // runs after the task.
        BackgroundTask2(this, {
            val items = loadItems()
            runOnUiThread {
                allItems.clear()
                allItems.addAll(items)
                // Checked items come first.
                allItems.sortWith(SelectedFirstComparator)
                applySearch()
            }
        }, {})
    }

    /**
     * The person_id extra chooses the mode: return lines of that person, or all simple products
     * followed by all SKUs.
     */
    private fun loadItems(): ArrayList<ProductItem> {
        val items = ArrayList<ProductItem>()
        val personId = intent.getLongExtra("person_id", 0L)
        val db = SupermarketApp.database
        if (personId > 0) {
            // Returns: the product lines of what this person bought (back from a sale) or sold to
            // us (back from a buy); the return is limited to a line's quantity.
            val personColumn = if (intent.getBooleanExtra("isBackFromSell", false)) "buyer_id" else "seller_id"
            // Lists in_out lines that have a product and belong to live buy_sell rows of that
            // person; the columns are read by their position in this SELECT.
            val cursor = db.rawQuery(
                "SELECT in_out_id, product_id, sku_id, input, output, price, date_time FROM in_out" +
                        " WHERE remove = 0 AND product_id > 0 AND buy_sell_id IN" +
                        " (SELECT buy_sell_id FROM buy_sell WHERE remove = 0 AND $personColumn = ?)", arrayOf("" + personId)
            )
            while (cursor.moveToNext()) {
                val item = ProductItem()
                val productId = cursor.getLong(1)
                val skuId = cursor.getLong(2)
                item.id = "" + cursor.getLong(0)
                // The name is the product name, followed by the SKU name when the line has one.
                item.name = Product.getName(productId) + if (skuId > 0) " " + SkuQueries.getName(skuId) else ""
                // For return lines, code holds date_time, so code search and code sort work on the
                // line's date.
                item.code = cursor.getString(6) ?: ""
                // The larger of input and output is the count, so input 0 and output 3 give 3.
                item.count = Math.max(cursor.getDouble(3), cursor.getDouble(4))
                item.price = cursor.getDouble(5)
                // imageName is set here because an in_out id names no image.
                item.imageName = if (skuId > 0) "sku_$skuId" else "product_$productId"
                items.add(item)
            }
            cursor.close()
            for (item in items) item.selected = preselected.contains(item.id)
            return items
        }

        var cursor = db.rawQuery(
            "SELECT * FROM product WHERE remove = 0 AND is_advanced_product = 0", null
        )
        while (cursor.moveToNext()) {
            val item = ProductItem()
            val productId = cursor.getLong(cursor.getColumnIndexOrThrow("product_id"))
            item.id = "product$productId"
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: ""
            item.code = cursor.getString(cursor.getColumnIndexOrThrow("product_code")) ?: ""
            item.barCode = cursor.getString(cursor.getColumnIndexOrThrow("bar_code")) ?: ""
            // sell_price is read as text and parsed, so an empty or non-numeric value gives 0.0.
            item.price = cursor.getString(cursor.getColumnIndexOrThrow("sell_price"))?.toDoubleOrNull() ?: 0.0
            item.imageId = cursor.getLong(cursor.getColumnIndexOrThrow("update_time_milli"))
            // Only the first value of the product stock pair is used.
            item.count = InventoryRepository.sumProductStock(productId, storeId).first
            items.add(item)
        }
        cursor.close()

        // Every live SKU is listed, whatever its product.
        cursor = db.rawQuery(
            "SELECT * FROM sku WHERE remove = 0", null
        )
        while (cursor.moveToNext()) {
            val item = ProductItem()
            val skuId = cursor.getLong(cursor.getColumnIndexOrThrow("sku_id"))
            item.id = "sku$skuId"
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: ""
            item.code = cursor.getString(cursor.getColumnIndexOrThrow("sku_code")) ?: ""
            item.barCode = cursor.getString(cursor.getColumnIndexOrThrow("bar_code")) ?: ""
            item.price = cursor.getString(cursor.getColumnIndexOrThrow("sell_price"))?.toDoubleOrNull() ?: 0.0
            item.imageId = cursor.getLong(cursor.getColumnIndexOrThrow("update_time_milli"))
            item.count = InventoryRepository.sumSkuStock(skuId, storeId)
            items.add(item)
        }
        cursor.close()

        // Preselection uses an exact string match, so product12 does not mark sku12.
        for (item in items) item.selected = preselected.contains(item.id)
        return items
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun applySearch() {
        // The search text is trimmed and lowercased, and each field is lowercased before
        // comparing.
        val text = searchField.text.toString().trim().lowercase()
        visibleItems.clear()
        for (item in allItems) {
            // A name hit ranks above a code or barcode hit.
            item.rank = when {
                text.isEmpty() -> 0
                item.name.lowercase().startsWith(text) -> 3
                item.name.lowercase().contains(text) -> 2
                item.code.lowercase().contains(text) || item.barCode.lowercase().contains(text) -> 1
                else -> -1
            }
            if (item.rank >= 0) visibleItems.add(item)
        }
        // With search text the hits are ordered by RankComparator; with none they keep allItems
        // order, in which checked items came first at load.
        if (text.isNotEmpty()) visibleItems.sortWith(RankComparator)
        mAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // The caller's listeners are dropped once this screen is gone for good, unless a later
        // picker has set its own.
        if (isFinishing && openedWith == listOf(singleListener, multiListener, multiCallback)) {
            singleListener = null
            multiListener = null
            multiCallback = null
        }
        super.onDestroy()
    }

    /**
     * Collects the checked items from allItems, not visibleItems, so items hidden by the search
     * are still returned, in allItems order.
     */
    private fun onConfirm() {
        val ids = ArrayList<String>()
        for (item in allItems) if (item.selected) ids.add(item.id)
        if (ids.isEmpty()) {
            Toast.makeText(this, R.string.nothing_selected, Toast.LENGTH_SHORT).show()
            return
        }
        // Both receivers get the same list.
        multiListener?.invoke(ids)
        multiCallback?.onSelected(ids)
        finish()
    }

    private fun onItemClick(item: ProductItem, position: Int) {
        if (multiSelect) {
            item.selected = !item.selected
            mAdapter?.notifyItemChanged(position)
            return
        }
        // Returns product<id> or sku<id>, or an in_out id for return lines, and closes the screen.
        singleListener?.invoke(item.id)
        finish()
    }

    /**
     * Sorts only visibleItems, so the chosen order lasts until the next search edit rebuilds the
     * list.
     */
    private fun showSortDialog() {
        val dialog = Dialog(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val orders = arrayOf(
            Pair(R.string.most_inventory, CountComparator as Comparator<ProductItem>),
            Pair(R.string.price, PriceComparator),
            Pair(R.string.total, TotalComparator),
            Pair(R.string.code, CodeComparator)
        )
        for ((title, comparator) in orders) {
            val row = TextView(this)
            row.setText(title)
            row.setPadding(40, 30, 40, 30)
            row.setOnClickListener {
                visibleItems.sortWith(comparator)
                mAdapter?.notifyDataSetChanged()
                dialog.dismiss()
            }
            layout.addView(row)
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    inner class ProductAdapter : RecyclerView.Adapter<ProductAdapter.ItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(this@ActivityProductSelect).inflate(R.layout.list_select_single, parent, false)
            return ItemHolder(view)
        }

        override fun getItemCount(): Int = visibleItems.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = visibleItems[position]
            holder.title.text = Html.fromHtml(item.name)
            // Shows the code (the date for return lines), the count and the price with the app
            // currency.
            holder.desc.text = "${item.code}  ${item.count}  ${item.price} ${SupermarketApp.currency}"
            holder.imageLabel.text = if (item.name.isNotEmpty()) item.name.substring(0, 1) else ""
            holder.image.setImageBitmap(null)
            // Return lines use imageName; other items turn sku12 into sku_12 and product7 into
            // product_7.
            val imageName = if (item.imageName.isNotEmpty()) item.imageName
            else if (item.id.startsWith("sku")) item.id.replace("sku", "sku_")
            else item.id.replace("product", "product_")
            ImageLoader().displayImage(this@ActivityProductSelect, imageName, holder.image, item.imageId)
            // The checkbox listener is cleared first, so setting the state fires no old listener.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.visibility = if (multiSelect) View.VISIBLE else View.GONE
            holder.checkBox.setCheckedImmediately(item.selected)
            // adapterPosition is read when the row is clicked, so it matches the row's current
            // place.
            holder.root.setOnClickListener { onItemClick(item, holder.adapterPosition) }
        }

        inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
            val root: LinearLayout = view.findViewById(R.id.lytRoot)
            val title: TextView = view.findViewById(R.id.txt)
            val desc: TextView = view.findViewById(R.id.txtDesc)
            val image: CircleImageView = view.findViewById(R.id.img)
            val imageLabel: TextView = view.findViewById(R.id.txtImg)
            val checkBox: CheckBox = view.findViewById(R.id.chk)
        }
    }
}
