/*
 * Lets a user pick one or several rows of a chosen list type, such as people, stores, SKUs,
 * accounts, units or cheque states, and returns the chosen ids by calling the caller's stored
 * listener. The companion stores the listeners and the shared selectedIds in static fields, then
 * starts the activity with the list type, hidden id, filter and multiSelect flag as extras.
 * onCreate reads these extras, and reload fills allItems through loadItems. applySearch then
 * copies the rows that match the search text into visibleItems, which is the list the adapter
 * shows. In checkbox mode a tap toggles an id in selectedIds and onConfirm delivers a copy of it;
 * outside that mode a tap delivers one id and finishes, and onDestroy clears the static listeners
 * unless a later picker replaced them.
 */
package tools.my_selector.other

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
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
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import ir.zallemex.supermarket.product.product.Product
import java.text.Collator
import java.util.Locale
import tools.BackgroundTask2
import tools.ImageLoader
import tools.activity.ActivityRoot

/**
 * The current list picker. A caller opens it through the companion with a list type ("person",
 * "store", "sku", "sku_attribute", "sku_value", "service", "invoice_cost", "cost_group", "fund_acc", "account",
 * "catalog", the unit list or the cheque types) and gets back either one id
 * ([startSelectionWithIntent]) or the checked ids ([startSelection]). The chosen id of the unit
 * and cheque-type lists is the index or code of the entry in [loadUnits] / [loadChequeTypes].
 */
class ActivitySelectList : ActivityRoot() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchField: EditText
    private lateinit var okButton: TextView
    private var mAdapter: SelectAdapter? = null
    /**
     * Every loaded row of the current type, in the current sort order; applySearch rebuilds
     * visibleItems from it after each search edit, reload or sort.
     */
    private val allItems = ArrayList<ListItem>()
    private val visibleItems = ArrayList<ListItem>()
    /**
     * The list type from the TABLE_NAME extra; it chooses the query in loadItems, the search hint
     * and which buttons are shown.
     */
    private var type = ""
    /**
     * Narrows the list: a product id for sku, an attribute id for sku_value, or product<id> /
     * sku<id> for store, which storeStock parses.
     */
    private var filter = ""
    private var hiddenItemId = 0L
    /**
     * multiSelect is fixed for each opening, while checkMode decides whether checkboxes show and
     * taps toggle; checkMode can turn on later through a long press or select-all.
     */
    private var multiSelect = false
    private var checkMode = false
    private var reloadOnResume = false
    /**
     * Set by query while rows load; when it is empty no image is loaded, otherwise prefix person_
     * with id 12 loads image person_12.
     */
    private var imagePrefix = ""
    // The caller's listeners as this screen was opened; a picker opened after it has its own.
    private val openedWith = listOf(singleListener, multiListener, multiCallback)

    /**
     * One row: id is what is returned, name is the title and search text, desc is a second
     * searchable line (phone or store stock), and balance is filled only for the debt sort.
     */
    class ListItem {
        @JvmField var id: Long = 0L
        @JvmField var name: String = ""
        @JvmField var desc: String = ""
        @JvmField var balance: Double = 0.0
        @JvmField var imageId: Long = 0L

        fun getId(): Long = id
        fun getName(): String = name
        fun getBalance(): Double = balance
    }

    /**
     * Receiver for the checkbox result; deliverList calls it after multiListener with the same
     * ids, passed as a list of nullable Long.
     */
    interface SelectCallback {
        fun onSelected(selectedIds: ArrayList<Long?>?)
    }

    /**
     * The result goes back through stored listeners, not an activity result, so the launch state
     * is static; each launcher overwrites all three listeners and replaces selectedIds, so only
     * the latest picker's listeners are called.
     */
    companion object launcher {
        /**
         * typeUnits and type_chequeTypes are served from in-memory lists; the other types are read
         * from database tables.
         */
        const val typeUnits = "units"
        const val typeBuyers = "buyers"
        const val typeSellers = "sellers"
        const val typeAccount = "account"
        const val type_chequeTypes = "cheque_types"

        /** The checked ids, shared with the helper actions; filled by a caller's preselection. */
        @JvmStatic
        var selectedIds: ArrayList<Long>? = null
        /**
         * After any launcher runs, either singleListener alone is set or only the multi receivers
         * are, depending on which launcher ran last.
         */
        private var singleListener: ((Long) -> Unit)? = null
        private var multiListener: ((ArrayList<Long>) -> Unit)? = null
        private var multiCallback: SelectCallback? = null

        /**
         * Opens the list for one id. [existingId] is left out of the list (for example the account
         * money moves from), [filter] narrows it (the product id of "sku", the attribute id of
         * "sku_value", "product<id>"/"sku<id>" to show that item's stock per "store").
         */
        fun startSelectionWithIntent(
            activity: Activity,
            type: String,
            existingId: Long = 0L,
            filter: String? = null,
            extra: Any? = null,
            onResult: (Long) -> Unit
        ) {
            // Only the single listener is kept, and selectedIds is replaced with an empty list so
            // checks from an earlier picker do not carry over.
            singleListener = onResult
            multiListener = null
            multiCallback = null
            selectedIds = ArrayList()
            // The intent carries multiSelect false, so select-all, the group filter and long-press
            // checking stay off.
            activity.startActivity(buildIntent(activity, type, existingId, filter, false, extra))
        }

        /** Opens the list with checkboxes; [selected] are checked at the start. */
        fun startSelection(
            activity: Activity,
            type: String,
            existingId: Long = 0L,
            selected: ArrayList<Long>? = null,
            callback: SelectCallback? = null,
            onSelected: ((ArrayList<Long>) -> Unit)? = null
        ) {
            singleListener = null
            // Both multi receivers may be set at once; deliverList calls each one that is not
            // null.
            multiListener = onSelected
            multiCallback = callback
            selectedIds = ArrayList()
            // The caller's ids are copied into the new list, so later checks do not change the
            // caller's list.
            if (selected != null) selectedIds!!.addAll(selected)
            // This launcher passes no filter and no extra.
            activity.startActivity(buildIntent(activity, type, existingId, null, true, null))
        }

        // The other names the callers use for the same two pickers.
        fun open(activity: Activity, type: String, existingId: Long = 0L, filter: String? = null, onResult: (Long) -> Unit) =
            startSelectionWithIntent(activity, type, existingId, filter, null, onResult)

        /**
         * open, start and select are the same one-id launcher without an extra; openSelectList is
         * the checkbox launcher with only a lambda.
         */
        fun start(activity: Activity, type: String, existingId: Long = 0L, filter: String? = null, onResult: (Long) -> Unit) =
            startSelectionWithIntent(activity, type, existingId, filter, null, onResult)

        fun select(activity: Activity, type: String, existingId: Long = 0L, filter: String? = null, onResult: (Long) -> Unit) =
            startSelectionWithIntent(activity, type, existingId, filter, null, onResult)

        fun openSelectList(activity: Activity, type: String, onSelected: (ArrayList<Long>) -> Unit) =
            startSelection(activity, type, onSelected = onSelected)

        /**
         * Accessor forms of the two person-type constants.
         */
        fun typeBuyers() = typeBuyers
        fun typeSellers() = typeSellers
        fun getTypeBuyers() = typeBuyers
        fun getTypeSellers() = typeSellers

        /**
         * Puts the four extras that onCreate reads; when extra is an Intent its extras are merged
         * afterwards, so a key they share replaces the one set here, and any other kind of extra
         * is ignored.
         */
        private fun buildIntent(activity: Activity, type: String, existingId: Long, filter: String?,
                                multiSelect: Boolean, extra: Any?): Intent {
            val intent = Intent(activity, ActivitySelectList::class.java)
                .putExtra("TABLE_NAME", type)
                .putExtra("hide_item", existingId)
                .putExtra("filter", filter ?: "")
                .putExtra("multiSelect", multiSelect)
            if (extra is Intent && extra.extras != null) intent.putExtras(extra.extras!!)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)
        type = intent.getStringExtra("TABLE_NAME") ?: ""
        filter = intent.getStringExtra("filter") ?: ""
        hiddenItemId = intent.getLongExtra("hide_item", 0L)
        multiSelect = intent.getBooleanExtra("multiSelect", false)
        // Covers a start where no launcher set selectedIds, so the !! reads below always find a
        // list.
        if (selectedIds == null) selectedIds = ArrayList()
        // A preselection starts in checkbox mode.
        checkMode = multiSelect && selectedIds!!.size > 0

        recyclerView = findViewById(R.id.recycler_view)
        searchField = findViewById(R.id.edtSearch)
        okButton = findViewById(R.id.txtOk)
        val clearButton = findViewById<TextView>(R.id.txtSearchBoxClear)
        val sortButton = findViewById<TextView>(R.id.txtSort)
        val selectAll = findViewById<CheckBox>(R.id.select_all)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = SelectAdapter()
        // The adapter reads visibleItems, which stays empty until reload finishes.
        recyclerView.adapter = mAdapter

        clearButton.setOnClickListener { searchField.setText("") }
        sortButton.setOnClickListener { showSortDialog() }
        // The group filter button is shown only for a checkbox picker of people.
        findViewById<View>(R.id.txtFilter).visibility = if (multiSelect && isPersonType()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.txtFilter).setOnClickListener { showGroupDialog() }
        // The cost groups are added here as their long press edits one.
        findViewById<View>(R.id.btnAdd).visibility = if (type == "cost_group") View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnAdd).setOnClickListener {
            // Setting reloadOnResume makes onResume reload, so a cost group added on the next
            // screen appears on return.
            setReloadOnResume(true)
            startActivity(Intent(this, ActivityAddOrEditCostGroup::class.java))
        }
        selectAll.visibility = if (multiSelect) View.VISIBLE else View.GONE
        selectAll.setOnCheckedChangeListener { _, checked -> onSelectAll(checked) }
        // The OK button starts visible only when a preselection puts the screen in checkbox mode;
        // setCheckMode keeps it in step after that.
        okButton.visibility = if (checkMode) View.VISIBLE else View.GONE
        okButton.setOnClickListener { onConfirm() }
        searchField.setHint(searchHint())
        // Every edit refilters the list, and the clear button hides while the box is empty.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                clearButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                applySearch()
            }
        })
        reload()
    }

    override fun onResume() {
        super.onResume()
        if (reloadOnResume) {
            // The flag is reset before reloading, so one request gives one reload.
            reloadOnResume = false
            reload()
        }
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
     * loadItems runs in BackgroundTask2's first block; allItems is swapped only inside
     * runOnUiThread, and applySearch then applies the current search text to the new rows. The
     * dialog is handed to HideWaitDialogAction as the second block.
     */
    private fun reload() {
        val waitDialog = Dialog(this)
        BackgroundTask2(this, {
            val items = loadItems()
            runOnUiThread {
                allItems.clear()
                allItems.addAll(items)
                applySearch()
            }
        }, HideWaitDialogAction(waitDialog, this))
    }

    fun getAdapter(): SelectAdapter? = mAdapter

    /**
     * Returns the live allItems list, not a copy, so changes to it show after the next
     * applySearch.
     */
    fun getItems(): ArrayList<ListItem> = allItems

    fun setReloadOnResume(reload: Boolean) {
        reloadOnResume = reload
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setCheckMode(on: Boolean) {
        checkMode = on
        okButton.visibility = if (on) View.VISIBLE else View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * buyers and sellers load the same person rows as person; they differ in the search hint.
     */
    private fun isPersonType() = type == "person" || type == typeBuyers || type == typeSellers

    /**
     * Types without a hint of their own, such as store, get the generic search hint.
     */
    private fun searchHint(): String = getString(
        when (type) {
            "person", typeBuyers -> R.string.search_in_customers
            typeSellers -> R.string.search_in_sellers
            "fund_acc" -> R.string.search_in_fund_account
            typeAccount -> R.string.search_in_account
            "sku", "product" -> R.string.search_in_products
            else -> R.string.search
        }
    )

    /** The units known from the products, in the order of [Product.units]. */
    fun loadUnits(): ArrayList<ListItem> {
        val list = ArrayList<ListItem>()
        for ((index, unit) in Product.units.withIndex()) {
            val item = ListItem()
            item.id = index.toLong()
            item.name = unit
            list.add(item)
        }
        return list
    }

    /** Cheque states by the digit that ActivityFinancial looks for in a cheque's status key. */
    fun loadChequeTypes(): ArrayList<ListItem> {
        val list = ArrayList<ListItem>()
        val names = arrayOf(R.string.passed, R.string.due, R.string.bounced)
        for ((index, res) in names.withIndex()) {
            val item = ListItem()
            item.id = index + 1L
            item.name = SupermarketApp.getContext().getString(res)
            list.add(item)
        }
        return list
    }

    /**
     * Makes one ListItem per result row: the id from idColumn, the name from a name column,
     * imageId from update_time_milli where that column exists, then fill adds type-specific
     * fields. getColumnIndexOrThrow throws when idColumn or name is missing, which is why catalog
     * aliases title AS name. It also sets imagePrefix, so the query of the current load decides
     * how images are loaded.
     */
    private fun query(sql: String, args: Array<String>?, idColumn: String, prefix: String,
                      fill: ((ListItem, Cursor) -> Unit)? = null): ArrayList<ListItem> {
        imagePrefix = prefix
        val list = ArrayList<ListItem>()
        val cursor = SupermarketApp.database.rawQuery(sql, args)
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = cursor.getLong(cursor.getColumnIndexOrThrow(idColumn))
            // A null name becomes an empty string, so search and the label code never meet null.
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: ""
            val timeIndex = cursor.getColumnIndex("update_time_milli")
            if (timeIndex >= 0) item.imageId = cursor.getLong(timeIndex)
            fill?.invoke(item, cursor)
            list.add(item)
        }
        cursor.close()
        return list
    }

    private fun loadItems(): ArrayList<ListItem> {
        val items: ArrayList<ListItem> = when (type) {
            "person", typeBuyers, typeSellers -> query(
                "SELECT * FROM person WHERE remove = 0", null, "person_id", "person_"
            ) { item, c ->
                val phone = c.getColumnIndex("phone")
                // The phone number becomes desc, so the search also matches phone numbers.
                if (phone >= 0) item.desc = c.getString(phone) ?: ""
            }
            "store" -> query("SELECT * FROM store WHERE remove = 0", null, "store_id", "store_") { item, _ ->
                if (filter.isNotEmpty()) item.desc = storeStock(item.id)
            }
            "sku" -> if (filter.isEmpty())
                // With no filter every live SKU is listed; with a filter only the SKUs of that
                // product id.
                query("SELECT * FROM sku WHERE remove = 0", null, "sku_id", "sku_")
            else query("SELECT * FROM sku WHERE remove = 0 AND product_id = ?", arrayOf(filter), "sku_id", "sku_")
            "sku_value" -> query(
                "SELECT * FROM sku_value WHERE remove = 0 AND sku_attribute_id = ?", arrayOf(filter), "sku_value_id", ""
            )
            "sku_attribute" -> query("SELECT * FROM sku_attribute WHERE remove = 0", null, "sku_attribute_id", "")
            "product" -> query("SELECT * FROM product WHERE remove = 0", null, "product_id", "product_")
            "service" -> query("SELECT * FROM service WHERE remove = 0", null, "service_id", "service_")
            "invoice_cost" -> query("SELECT * FROM invoice_cost WHERE remove = 0", null, "invoice_cost_id", "invoice_cost_")
            "cost_group" -> query("SELECT * FROM cost_group WHERE remove = 0", null, "cost_group_id", "")
            "catalog" -> query("SELECT *, title AS name FROM catalog WHERE remove = 0", null, "catalog_id", "")
            "fund_acc" -> query("SELECT * FROM fund_acc WHERE remove = 0", null, "fund_acc_id", "fund_acc_")
            // account lists the fund_acc rows that have a non-empty account number.
            typeAccount -> query(
                "SELECT * FROM fund_acc WHERE remove = 0 AND account_number IS NOT NULL AND account_number != ''",
                null, "fund_acc_id", "fund_acc_"
            )
            // These two lists come from memory; they leave imagePrefix as it was, which is empty
            // on the first load, so no images are shown.
            typeUnits -> loadUnits()
            type_chequeTypes -> loadChequeTypes()
            else -> ArrayList()
        }
        // Only positive ids are hidden; 0 means nothing is left out.
        if (hiddenItemId > 0) items.removeAll { it.id == hiddenItemId }
        return items
    }

    /** The stock of the filtered product or SKU in one store. */
    private fun storeStock(storeId: Long): String {
        val id = filter.replace("sku", "").replace("product", "").toLongOrNull() ?: 0L
        val stock = if (filter.startsWith("sku")) InventoryRepository.sumSkuStock(id, storeId)
        else InventoryRepository.sumProductStock(id, storeId).first
        return "" + stock
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun applySearch() {
        val text = searchField.text.toString()
        visibleItems.clear()
        for (item in allItems) {
            if (text.isEmpty() || item.name.contains(text, true) || item.desc.contains(text, true))
                visibleItems.add(item)
        }
        mAdapter?.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onSelectAll(checked: Boolean) {
        setCheckMode(true)
        selectedIds!!.clear()
        // Only the items the search shows are checked.
        if (checked) for (item in visibleItems) selectedIds!!.add(item.id)
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * An empty selection shows a message and keeps the screen open; otherwise a copy is delivered,
     * so the shared selectedIds can change without touching the caller's list.
     */
    private fun onConfirm() {
        if (selectedIds!!.size == 0) {
            Toast.makeText(this, R.string.nothing_selected, Toast.LENGTH_SHORT).show()
            return
        }
        deliverList(ArrayList(selectedIds!!))
        finish()
    }

    /**
     * Both receivers are called when both are set, and multiCallback gets its own copy of the
     * list.
     */
    private fun deliverList(ids: ArrayList<Long>) {
        multiListener?.invoke(ids)
        multiCallback?.onSelected(ArrayList<Long?>(ids))
    }

    private fun onItemClick(item: ListItem) {
        if (checkMode) {
            if (selectedIds!!.contains(item.id)) selectedIds!!.remove(item.id) else selectedIds!!.add(item.id)
            // Only the tapped row is rebound; indexOf finds its place in the filtered list.
            mAdapter?.notifyItemChanged(visibleItems.indexOf(item))
            return
        }
        // Outside checkbox mode one tap ends the screen with the tapped id.
        if (multiSelect) deliverList(arrayListOf(item.id)) else singleListener?.invoke(item.id)
        // finish runs even when no listener is set.
        finish()
    }

    /**
     * Returns whether the press was consumed. A cost group opens EditCostGroupAction in any mode;
     * otherwise a long press in a checkbox picker checks the item and turns on checkbox mode, and
     * it does nothing once that mode is on.
     */
    private fun onItemLongClick(item: ListItem): Boolean {
        if (type == "cost_group") {
            val dialog = Dialog(this)
            EditCostGroupAction(this, item, dialog).invoke()
            return true
        }
        if (!multiSelect || checkMode) return false
        selectedIds!!.add(item.id)
        setCheckMode(true)
        return true
    }

    /**
     * Each row sorts allItems in place and reapplies the search, so the order holds through later
     * search edits until another sort or a reload.
     */
    private fun showSortDialog() {
        val dialog = Dialog(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        addDialogRow(layout, getString(R.string.alphabet)) {
            allItems.sortWith(PersianNameComparator)
            applySearch()
            dialog.dismiss()
        }
        addDialogRow(layout, getString(R.string.newest)) {
            allItems.sortWith(IdDescendingComparator)
            applySearch()
            dialog.dismiss()
        }
        // Debt order is offered only for person lists; the first block fills balance for every
        // item, and the second block sorts and then closes the dialog.
        if (isPersonType()) addDialogRow(layout, getString(R.string.most_debt)) {
            // Balances are read only when this order is asked for.
            BackgroundTask2(this, {
                for (item in allItems) item.balance = ir.zallemex.supermarket.person.person.Person.getBalance(item.id)
            }, {
                allItems.sortWith(BalanceComparator)
                applySearch()
                dialog.dismiss()
            })
        }
        @Suppress("UNCHECKED_CAST")
        addDialogRow(layout, getString(R.string.sort)) {
            // Sorts with the default-locale Collator, passed to ItemComparator.
            allItems.sortWith(ItemComparator(Collator.getInstance(Locale.getDefault()) as Comparator<Any?>))
            applySearch()
            dialog.dismiss()
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    /**
     * Each of the three rows hands this screen and the dialog to a helper action.
     */
    private fun showGroupDialog() {
        val dialog = Dialog(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        addDialogRow(layout, getString(R.string.customers)) { SelectPersonGroup1Action(this, dialog).invoke() }
        addDialogRow(layout, getString(R.string.sellers)) { SelectPersonGroup2Action(this, dialog).invoke() }
        addDialogRow(layout, getString(R.string.nothing_selected)) { ClearSelectionAction(this, dialog).invoke() }
        dialog.setContentView(layout)
        dialog.show()
    }

    private fun addDialogRow(layout: LinearLayout, text: String, action: () -> Unit) {
        val row = TextView(this)
        row.text = text
        // Padding values are in pixels.
        row.setPadding(40, 30, 40, 30)
        row.setOnClickListener { action() }
        layout.addView(row)
    }

    /**
     * Shows visibleItems; each bind resets the recycled row's image, label, listeners and
     * checkbox.
     */
    inner class SelectAdapter : RecyclerView.Adapter<SelectAdapter.ItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(this@ActivitySelectList).inflate(R.layout.list_select_single, parent, false)
            return ItemHolder(view)
        }

        override fun getItemCount(): Int = visibleItems.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = visibleItems[position]
            // The name is rendered through Html.fromHtml, so markup in a name is shown as
            // formatting.
            holder.title.text = Html.fromHtml(item.name)
            holder.desc.text = item.desc
            holder.desc.visibility = if (item.desc.isEmpty()) View.GONE else View.VISIBLE
            holder.image.setImageBitmap(null)
            holder.imageLabel.text = if (item.name.isNotEmpty()) item.name.substring(0, 1) else ""
            // Rows loaded with an empty prefix (sku_value, sku_attribute, cost_group, catalog)
            // load no image and keep only the letter label.
            if (imagePrefix.isNotEmpty())
                ImageLoader().displayImage(this@ActivitySelectList, imagePrefix + item.id, holder.image, item.imageId)
            // The checkbox listener is cleared first, so setting the checked state below triggers
            // no listener.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.visibility = if (checkMode) View.VISIBLE else View.GONE
            // The checked state comes from selectedIds, which holds it across rebinds and
            // searches.
            holder.checkBox.setCheckedImmediately(selectedIds!!.contains(item.id))
            holder.root.setOnClickListener { onItemClick(item) }
            holder.root.setOnLongClickListener { onItemLongClick(item) }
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
