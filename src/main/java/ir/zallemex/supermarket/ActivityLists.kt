/*
 * Shows one list of records, chosen by the table_name intent extra: sales, purchases, payments,
 * receipts, returns, cheques, pre-invoices or catalogs. onCreate builds the time selector, the
 * date pickers, the search box and, for sales with shipping control, the send-status checkboxes.
 * loadItems runs readItems to fill allItems from SQLite, sorted newest first, then copies it into
 * shownItems, which the adapter renders. Search text rebuilds shownItems from allItems in
 * filterItems, and the checkboxes insert or remove rows of shownItems in place through
 * updateCheckState. isBottomShown is a busy flag shared by loading, searching and checkbox
 * filtering, and reloadPending queues one reload for a date change that arrives during a load.
 */
package ir.zallemex.supermarket

import android.app.Dialog
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.order.catalog.CatalogTable
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import tools.DB.Records
import tools.Constants
import tools.ImageLoader
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.BackgroundTask2

/**
 * The intent supplies table_name and, optionally, buy_sell_id. A table_name that matches no branch
 * in readItems leaves the list empty, because no branch adds rows.
 */
class ActivityLists : ActivityRoot() {
    
    //**********************************************************************************************
    // Companion object for list types and keys
    //**********************************************************************************************
    
    companion object ListTypes {
        /**
         * These strings are the table_name values for the six list types that support time
         * filtering. The other values handled here (catalog, back_buy_sell, cheque and
         * pre_invoice) are compared as literals in onCreate, readItems and openItem.
         */
        private val sellsKey = "sells"
        private val buyKey = "buyes"
        private val payKey = "payes"
        private val receiveKey = "recives"
        private val backSellKey = "back_sell"
        private val backBuyKey = "back_buy"
        
        /**
         * The key fields are private, so other classes must use these getters to build a matching
         * table_name extra.
         */
        fun getSellType() = sellsKey
        fun getBuyType() = buyKey
        fun getPayType() = payKey
        fun getReceiveType() = receiveKey
        fun getBackSellType() = backSellKey
        fun getBackBuyType() = backBuyKey
    }
    
    //**********************************************************************************************
    // Data Item Class
    //**********************************************************************************************
    
    /**
     * Represents a single item in the list
     */
    class ListItem {
        /**
         * id is the primary key of the source row. It is used to open the row, to build the image
         * name (preImageName + id) and in search matching.
         */
        var id: Long = 0
        var title: String = ""
        var date: String = ""
        /**
         * timestamp is parsed from date with AppUtils.parseDateToLong and only drives the
         * newest-first sort in DateDescComparator. The date filter in readItems parses the raw
         * column again with parseTimeToLong.
         */
        var timestamp: Long = 0
        /**
         * refId holds the row's update-time column and is passed to ImageLoader.displayImage
         * together with the image name.
         */
        var refId: Long = 0
        /**
         * subtitle is shown in descriptionText and is searched case-sensitively. Sale rows put the
         * date label here, purchase rows the edit label, and cheques a status label.
         */
        var subtitle: String = ""
        /**
         * note is searched but not displayed. Several branches append the invoice number, and for
         * sales the status title, so that those values can be found by search.
         */
        var note: String = ""
        /**
         * Only sale and purchase rows set this. The adapter attaches it to the subtitle view,
         * where it opens the invoice dialog.
         */
        var clickListener: View.OnClickListener? = null
        /**
         * Filled only for sale rows, from send_status. The values 7, 3 and 0 are tied to chkSent,
         * chkPreparing and chkNotSend. Rows with any other value are never removed by the
         * checkboxes.
         */
        var sendStatus: Int = 0
    }
    
    //**********************************************************************************************
    // Member Variables - Backing Fields
    //**********************************************************************************************
    
    // UI Components
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: ListAdapter
    lateinit var searchEdit: EditText
    /**
     * Created in onCreate only when showCheckBoxes is true and the list is sales. addCheckBox and
     * initCheckBoxes touch it, so they must not run in any other case.
     */
    lateinit var checkBoxLayout: LinearLayout
    
    // Date Range Components
    lateinit var dateLayout: ViewGroup
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    /**
     * Inserted at index 0 of mainLayout. Its options either apply a preset time range or reveal
     * the custom date pickers.
     */
    lateinit var timeSelector: MySelector
    
    // Status Checkboxes
    lateinit var chkSent: CheckBox
    /**
     * Assigned only by initCheckBoxes. applyCheckedFilter reads these checkboxes only under the
     * same condition that created them (showCheckBoxes and the sales list).
     */
    lateinit var chkNotSend: CheckBox
    lateinit var chkPreparing: CheckBox
    
    // Colors for status indicators
    private var colorSent: Int = 0
    /**
     * Set in initCheckBoxes and 0 before then. The adapter reads them only when the list is sales
     * and isShowCheckBoxes() is true, which is the same case in which they are set.
     */
    private var colorNotSend: Int = 0
    private var colorPreparing: Int = 0
    
    // Date Filter Values
    private var fromTime: Long = 0
    /**
     * A range is applied in readItems only when both fromTime and toTime are above 0.
     * clearDateFilter and resetDateRange zero them, and the preset options set both.
     */
    private var toTime: Long = 0
    private var fromDateText: String = ""
    private var toDateText: String = ""
    /**
     * Set when a date change arrives while a load is running. The completion block in loadItems
     * clears it and loads once more, so the most recent range is the one that ends up shown.
     */
    private var reloadPending: Boolean = false
    
    // Data Lists
    var allItems = ArrayList<ListItem>()        // All items from database
    /**
     * shownItems is a subset of allItems kept in the same order. The adapter indexes into it by
     * position, so every change must be followed by the matching notify call.
     */
    var shownItems = ArrayList<ListItem>()      // Currently displayed items
    
    // Type and Configuration
    var title2: String = ""                             // Label describing the item type
    /**
     * Never null, because onCreate prefixes an empty string. A missing extra becomes the text
     * "null", which matches no branch.
     */
    lateinit var tableName: String                      // Type of list being displayed
    /**
     * Set per branch in readItems. The adapter requests the image named preImageName + id.
     * pre_invoice sets it to the empty string, so its images are looked up by the bare id.
     */
    lateinit var preImageName: String                   // Prefix of image names
    lateinit var imagePrefix: String                    // Image directory plus prefix
    var currencyUnit: String = ""                       // Currency symbol
    
    // Filter Settings
    private var buySellId: Long = 0                     // Optional filter by transaction ID
    /**
     * Read once in onCreate from PremiumManager's shipping-control setting. It gates the checkbox
     * row, the status colour strip and the status text added to sale titles.
     */
    private var showCheckBoxes: Boolean = false         // Whether to show status checkboxes
    
    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    /**
     * Activity lifecycle - create the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set content view
        setContentView(R.layout.activity_list)
        setTitle("")
        
        // Get extras from intent
        tableName = ""+intent.getStringExtra("table_name")
        buySellId = intent.getLongExtra("buy_sell_id",0)

        // Initialize Date Range Layout
        val mainLayout: LinearLayout = findViewById<View>(R.id.mainLayout) as LinearLayout

        // Read before any view is built, so the checkbox row, readItems and the adapter all see
        // the same value for the life of the activity.
        showCheckBoxes= PremiumManager.instance.isShippingControl()
        // ---- create TimeSelector ----

        timeSelector = MySelector(this)
         mainLayout.addView(timeSelector, 0)
        // ---- add selector options ----

        timeSelector.addOption( getString(R.string.month_filter), { resetDateRange() })
        timeSelector.addOption( getString(R.string.last_month), { filterLastMonth() })
        timeSelector.addOption( getString(R.string.last_week), { filterLastWeek() })
        timeSelector.addOption( getString(R.string.month_filter_all), { filterToday() })
        timeSelector.addOption( getString(R.string.cancel), {  clearDateFilter()})


        timeSelector.setDescText(getString(R.string.select_time))
        // main layout
        fromDateView =
            MyDateView(
                this@ActivityLists,
                title = getString(R.string.from_date),
                dateType = MyDateView.modeNone,
                work = { _, _, _ -> onDateChanged() }
            )

        toDateView =
            MyDateView(
                this@ActivityLists,
                title = getString(R.string.to_date),
                dateType = MyDateView.modeNone,
                work = { _, _, _ -> onDateChanged() }
            )

        // Starting with empty text keeps onDateChanged inactive until the user picks both dates.
        fromDateView.setText("") // Start with unset dates
        toDateView.setText("")

        // Holds both pickers and stays hidden until the custom-range option calls resetDateRange.
        dateLayout = ViewFactory.createDateLayout(this, mainLayout, toDateView, fromDateView)

        dateLayout.visibility = View.GONE

        // Configure time selector visibility
        if (tableName != ListTypes.getSellType() && tableName != ListTypes.getBuyType() && 
            tableName != ListTypes.getPayType() && tableName != ListTypes.getReceiveType() && 
            tableName != ListTypes.getBackSellType() && tableName != ListTypes.getBackBuyType()) {
            timeSelector.visibility = View.GONE
        }

        // The layout is detached and reinserted at index 1, so it sits directly under the selector
        // at index 0, whatever position createDateLayout gave it.
        mainLayout.removeView(dateLayout)

        mainLayout.addView(dateLayout, 1)

        // ---- attach picker callback once ----
        toDateView.setWork  { _, _, _ ->
            onDateChanged()
        }

        fromDateView.setWork   { _, _, _ ->
            onDateChanged()
        }
        timeSelector.setSelectionLast(false)

        //-----
        searchEdit = findViewById<View>(R.id.searchEdit) as EditText

            
        // Set currency unit
        currencyUnit = SupermarketApp.getCurrency()
        
        // Configure search hint based on list type
        when (tableName) {
            "back_buy_sell" -> searchEdit.hint=getString(R.string.buy_sell_search_hint).toString()
            ListTypes.getSellType() -> searchEdit.hint=getString(R.string.sell_search_hint).toString()
            ListTypes.getBuyType() -> searchEdit.hint=getString(R.string.services_search_hint).toString()
            "cheque" -> searchEdit.hint=getString(R.string.cheque_search_hint).toString()
            ListTypes.getPayType() -> searchEdit.hint=getString(R.string.payments_search_hint).toString()
            ListTypes.getReceiveType() -> searchEdit.hint=getString(R.string.receipts_search_hint).toString()
            "pre_invoice" -> searchEdit.hint=getString(R.string.pre_invoice_search_hint).toString()
            ListTypes.getBackSellType() -> searchEdit.hint=getString(R.string.back_sell_search_hint).toString()
            ListTypes.getBackBuyType() -> searchEdit.hint=getString(R.string.back_buy_search_hint).toString()
            "catalog" -> searchEdit.hint=getString(R.string.catalog_search_hint).toString()


        }
            


        // The checkbox row goes in at index 2, below the selector and the date layout. It exists
        // only for sales when shipping control is on, and the same check guards every later use of
        // the checkboxes.
        if(showCheckBoxes && tableName == ListTypes.getSellType()) {
            checkBoxLayout = LinearLayout(self)
            checkBoxLayout.orientation = LinearLayout.HORIZONTAL
            mainLayout.addView(checkBoxLayout, 2)
            checkBoxLayout.gravity = Gravity.CENTER
            initCheckBoxes()
        }

            
        // Setup RecyclerView
        this.recyclerView = (findViewById<View>(R.id.recyclerView)) as MyRecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = ListAdapter()
        recyclerView.setAdapter(adapter)

        
        // Setup Swipe Refresh
        swipeRefresh.setEnabled(true)
        // A pull-to-refresh syncs first and reloads only after the sync reports back, through
        // refresh().
        swipeRefresh.setOnRefreshListener { refresh() }
        
        // Setup search text watcher
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterItems()
            }
        })
    }
    
    // Helper Functions
    
    /**
     * Syncs and reloads the list when swipe refresh is triggered
     */
    private fun refresh() {
        // The spinner stops whatever the sync result. The list reloads only when the callback
        // reports success.
        SupermarketApp.getSync().start(this) { ok ->
            swipeRefresh.isRefreshing=false
            if (ok){
                loadItems()
            }

        }
    }


    
    /**
     * Handles date range selection change
     */
    private fun onDateChanged(){
        // A picker with fewer than five characters counts as unset, so a half-filled range changes
        // nothing.
        if (fromDateView.getString().length < 5) return
        if (toDateView.getString().length < 5) return
        fromTime = AppUtils.parseTimeToLong(fromDateView.getString())
        toTime = AppUtils.parseTimeToLong(toDateView.getString())
        fromDateText = fromDateView.getString()
        toDateText = toDateView.getString()

        // A reversed range shows a toast and does not reload.
        if (toTime < fromTime) {
            AppUtils.showToastRes(this, R.string.from_date_gt_to_date)
            return
        }

        // During a load, loadItems would drop this call at its guard. The reload is therefore
        // deferred through reloadPending and runs when the current load completes.
        if (isBottomShown) {
            reloadPending = true
            return
        }
        // Both lists are cleared and notified so the screen empties before the new load. loadItems
        // also clears allItems itself.
        allItems.clear()
        shownItems.clear()
        adapter.notifyDataSetChanged()
        loadItems()
    }
    
    /**
     * Reloads items when activity resumes and no search text is entered
     */
    override fun onResume() {
        super.onResume()
        // Activity lifecycle puts onResume after onCreate, so this is also the first load.
        // Reloading is skipped while search text is present, which keeps a filtered view when the
        // user returns from a detail screen.
        if (searchEdit.text.toString().length == 0) loadItems()
    }
    
    /**
     * Adds a status checkbox to the checkbox layout
     */
    fun addCheckBox(checkBox1: CheckBox) {
        checkBoxLayout.orientation = LinearLayout.HORIZONTAL
        checkBoxLayout.gravity = Gravity.CENTER
        checkBoxLayout.setPadding(0, 20, 0, 0)
        
        // Toggling any checkbox runs applyCheckedFilter over every candidate item, not only the
        // items with the toggled status.
        val changeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            applyCheckedFilter()
        }
        
        checkBox1.setPadding(15, 0, 15, 0)
        checkBoxLayout.addView(checkBox1)
        checkBox1.tag = "m"
        checkBox1.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        // The checked state is set before the listener is attached, so this initial setting does
        // not start a filter pass.
        checkBox1.isChecked = true
        checkBox1.setOnCheckedChangeListener(changeListener)
    }
    
    /**
     * Applies status checkbox filters to displayed items
     */
    fun applyCheckedFilter() {
        // Only the sales list with shipping control has checkboxes. For any other list this method
        // does nothing, which also keeps it away from the uninitialised lateinit checkboxes.
        if(showCheckBoxes && tableName == ListTypes.getSellType()){
            // Skipped during a load. The completion block in loadItems calls this method again
            // after it clears isBottomShown.
            if(isBottomShown) return
            val dialog: Dialog = AppUtils.showWaitDialog(this,false)
            
            // With no search text, every loaded item is a candidate, so unchecking and then
            // rechecking a box brings its rows back. With search text, only the rows currently
            // shown are considered. For example, an item with sendStatus 3 is handled by
            // chkPreparing: unchecked removes it, checked puts it back.
            if (searchEdit.text.length == 0) {
                for (item in allItems) {
                    when (item.sendStatus) {
                        0 -> {
                            updateCheckState(this, chkNotSend, item)
                        }
                        3 -> {
                            updateCheckState(this, chkPreparing, item)
                        }
                        7 -> {
                            updateCheckState(this, chkSent, item)
                        }
                    }
                }
            } else {
                // A copy is iterated because updateCheckState adds to and removes from shownItems
                // during the loop, which would break iteration over the live list.
                val list = ArrayList<ListItem>()
                list.addAll(shownItems)
                
                for (item in list) {
                    when (item.sendStatus) {
                        0 -> {
                            updateCheckState(this, chkNotSend, item)
                        }
                        3 -> {
                            updateCheckState(this, chkPreparing, item)
                        }
                        7 -> {
                            updateCheckState(this, chkSent, item)
                        }
                    }
                }
                list.clear()
            }
            
            AppUtils.dismissDialog(dialog)
        }
    }
    
    /**
     * Clears all date filters and reloads data
     */
    fun clearDateFilter() {
        dateLayout.visibility = View.GONE
        toDateView.setText("")
        fromDateView.setText("")
        // Zeroing both times turns off the date filter, because readItems requires both to be
        // positive.
        fromTime = 0
        toTime = 0
        loadItems()
    }

    /**
     * Filters items to show only last week
     */
    fun filterLastWeek() {
        dateLayout.visibility=View.GONE
        toDateView.setText("")
        fromDateView.setText("")
        toTime=AppUtils.getCurrentTime()
        // The start is today's Persian date moved by -(7-1) = -6 days and parsed back with
        // parseTimeToLong, so the range covers today and the six days before it. The end is the
        // current time.
        fromTime=AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -(7-1)))
        loadItems()
    }
    
    /**
     * Filters items to show only last month
     */
    fun filterLastMonth() {
        dateLayout.visibility=View.GONE
        toDateView.setText("")
        fromDateView.setText("")
        toTime=AppUtils.getCurrentTime()
        // The start is today moved by -(30-1) = -29 days, giving a 30-day range that includes
        // today and ends at the current time.
        fromTime=AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -(30-1)))
        loadItems()
    }
    
    /**
     * Shows the custom date range inputs and clears the current range
     */
    fun resetDateRange() {
        // Unlike the other options, this one does not reload. With the times zeroed and the
        // pickers empty, the list keeps its previous rows until onDateChanged starts a load once
        // both dates are chosen.
        dateLayout.visibility=View.VISIBLE
        toDateView.setText("")
        fromDateView.setText("")
        fromTime = 0
        toTime = 0
    }
    
    /**
     * Filters items to show only items from today
     */
    fun filterToday() {
        dateLayout.visibility=View.GONE
        toDateView.setText("")
        fromDateView.setText("")
        fromTime=AppUtils.getCurrentTime()
        toTime=AppUtils.getCurrentTime()
        loadItems()
    }
    
    /**
     * Loads items from database based on tableName and current filters
     */
    fun loadItems() {
        // The shown flag serves as a load lock. A second call while a load is in progress is
        // dropped, and isBottomShown = false in the completion block releases it.
        if(isBottomShown) return
        isBottomShown = true


        // allItems is emptied before readItems refills it. The adapter still binds from
        // shownItems, which stays unchanged until the completion block replaces it.
        allItems.clear()


        swipeRefresh.setRefreshing(true);
        val wait = AppUtils.showWaitDialog(this,false)

        // The session user, the image path and the date flag are read here and passed to readItems
        // as arguments.
        val currentUserId = SessionManager.getUserName()
        val imagePath = SupermarketApp.getImageDirectory()
        // For example, after filterLastWeek both times are positive and filtering is on. After
        // clearDateFilter or resetDateRange both are 0 and filtering is off.
        val dateFilterEnabled = this.fromTime > 0 && this.toTime > 0
        
        // The first block fills allItems through readItems. The second block publishes the result
        // to shownItems and updates the UI.
        BackgroundTask2(this, {
            readItems(imagePath, currentUserId, dateFilterEnabled)
        }, {
            // shownItems is replaced as a whole, so search text is not applied here. Only the
            // status checkboxes are applied again, through applyCheckedFilter below.
            shownItems.clear()
            shownItems.addAll(allItems)
            // The flag must be cleared before applyCheckedFilter runs, because that method returns
            // early while isBottomShown is true.
            isBottomShown = false
            
            if (tableName == ListTypes.getSellType()) {
                applyCheckedFilter()
            }
            
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false;
            AppUtils.dismissDialog(wait)
            // A date change that arrived during the load starts exactly one follow-up load, which
            // uses the newest range.
            if (reloadPending) {
                reloadPending = false
                loadItems()
            }
        })
    }
    
    /**
     * Loads and filters items to display
     */
    private fun readItems(imagePath: String, currentUserId: String, applyDateFilter: Boolean) {
        // Scan database based on tableName
        when (tableName) {
            "catalog" -> {
                imagePrefix = imagePath + "catalog_"
                preImageName = "catalog_"
                title2 = getString(R.string.catalog)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                // Catalog rows have no permission, date or year filter. Their refId carries the
                // update time used by the image loader.
                val cursor = db.rawQuery(
                    "SELECT * FROM catalog WHERE " + CatalogTable.removeColumn + " = 0", null
                )
                
                while (cursor.moveToNext()) {
                    val item = ListItem()
                    item.id = Extensions.getLongColumn(cursor, "catalog_id")
                    item.title = Extensions.getStringColumn(cursor, "title")
                    item.date = Extensions.getStringColumn(cursor, CatalogTable.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    item.note = Extensions.getStringColumn(cursor, CatalogTable.infoColumn)
                    item.refId = Extensions.getLongColumn(cursor, CatalogTable.updateTimeColumn)
                    allItems.add(item)
                }
                
                cursor.close()
            }
            "back_buy_sell" -> {
                imagePrefix = imagePath + "back_buy_sell_"
                preImageName = "back_buy_sell_"
                title2 = getString(R.string.back_buy_sell_list)

                // getDefaultBuyer's result picks the permission to check (back-buy or back-sell
                // view) and the title prefix used for every row.
                val isB = BuySellRepo.getDefaultBuyer(buySellId)
                // Determine permission level based on buyer type
                val permissionLevel = if (isB) {
                    MarketerPermissions.getPermissionLevel(
                        MarketerPermissions.getViewBackBuy()
                    )
                } else {
                    MarketerPermissions.getPermissionLevel(
                        MarketerPermissions.getViewBackSell()
                    )
                }
                
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                // The ids come from BackBuySellTable.getInOutIds for this record. Each id is
                // loaded fully with Records.loadBuySell, one lookup per id.
                val relatedIds: List<Long> = BackBuySellTable.getInOutIds(buySellId)
                
                for (id in relatedIds) {
                    val sale = Records.loadBuySell(id)
                    
                    // Check permissions
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        if (sale.personId != currentUserId) continue
                    }

                    val item = ListItem()
                    item.id = sale.id
                    // Because of operator precedence, the + "" applies only to the else branch, so
                    // the title is just the prefix in both cases. The product name is appended on
                    // the next line.
                    item.title = if (isB) getString(R.string.seller_title_prefix) else getString(
                        R.string.buyer_title_prefix
                    ) + ""
                    item.title = item.title + " - " + Product.getName(sale.serviceId)
                    item.date = sale.invoiceInfo
                    item.timestamp = AppUtils.parseDateToLong(sale.invoiceInfo)
                    item.note = sale.lotNote

                    allItems.add(item)
                }
            }
            ListTypes.getSellType() -> {
                // Check sell permissions
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewSell()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "buy_sell_"
                preImageName = "buy_sell_"
                title2 = getString(R.string.sell_invoices)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                // This branch takes buy_sell rows whose seller_id is '-1' (the purchase branch
                // uses buyer_id = '-1'). SupermarketApp.getYearFilter() is appended as more SQL
                // after the remove check.
                val cursor = db.rawQuery(
                    "SELECT * FROM buy_sell WHERE  seller_id = '-1' and " + BuySellRepo.removeColumn + " = 0 " +
                            SupermarketApp.getYearFilter(), null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, BuySellRepo.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, BuySellRepo.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }
                    
                    val item = ListItem()
                    val buyerId = Extensions.getLongColumn(cursor, "buyer_id")
                    item.id = Extensions.getLongColumn(cursor, "buy_sell_id")
                    item.sendStatus = Extensions.getIntColumn(cursor, "send_status")
                    // The title reads "name  |  amount unit". It may later gain <br> lines,
                    // because the adapter renders titles as HTML.
                    item.title = Person.getName(buyerId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " + currencyUnit
                    item.date = Extensions.getStringColumn(cursor, BuySellRepo.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    item.refId = Extensions.getLongColumn(cursor, BuySellRepo.updateTimeColumn)

                    val item2 = item
                    // The click opens the invoice dialog. The adapter attaches it to the subtitle,
                    // which on sale rows shows the date label.
                    item.clickListener = View.OnClickListener {  openInvoiceClick(this, item2) }
                    item.subtitle = getString(R.string.date)
                    // info and invoice_number are joined with no separator, so a search for either
                    // one finds the row.
                    item.note = Extensions.getStringColumn(cursor, BuySellRepo.infoColumn) +
                            Extensions.getStringColumn(cursor, "invoice_number")

                    val invNum: String =
                        Extensions.getStringColumn(cursor,"invoice_number")
                    // With shipping control, the status title is appended to note and shown on a
                    // second HTML line, followed by the invoice number when present. A status
                    // other than 7, 0 or 3 leaves the status text empty.
                    if(isShowCheckBoxes()){
                        val statu: Int =
                            Extensions.getIntColumn(cursor, "send_status")
                        var status = ""

                        if (statu == 7) status =
                            BuySellRepo.getBuyTitle()
                        if (statu == 0) status =
                            BuySellRepo.getReturnTitle()

                        if (statu == 3) status =
                            BuySellRepo.getSellTitle()
                        item.note = item.note + (status)

                        item.title = item.title + "<br>"+Extensions.stripSeparators("(" + status + ")")

                        // The invoice number is appended only when it is non-empty, in both the
                        // status and the non-status layout.
                        if(invNum.length>0)
                            item.title = item.title +" - "+
                                    Extensions.stripSeparators(getString(R.string.invoice_number) +
                                    "(" + invNum + ")")
                    }else if(invNum.length>0){
                        item.title = item.title+"<br>"+
                                Extensions.stripSeparators(
                                    getString(R.string.invoice_number) +
                                    "(" + invNum + ")")
                    }
                    allItems.add(item)
                }
                
                cursor.close()
            }
            ListTypes.getBuyType() -> {
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewBuy()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }

                imagePrefix = imagePath + "buy_sell_"
                preImageName = "buy_sell_"
                title2 = getString(R.string.sell_invoices)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                // Mirrors the sale branch but matches buyer_id = '-1' and names the seller. These
                // rows have no sendStatus, so the checkboxes and status colours never apply to
                // them.
                val cursor = db.rawQuery(
                    "SELECT * FROM buy_sell WHERE  buyer_id = '-1' and " + BuySellRepo.removeColumn + " = 0 " +
                            SupermarketApp.getYearFilter(), null
                )

                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, BuySellRepo.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }

                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, BuySellRepo.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }

                    val item = ListItem()
                    val sellerId = Extensions.getLongColumn(cursor, "seller_id")
                    item.id = Extensions.getLongColumn(cursor, "buy_sell_id")
                    item.title = Person.getName(sellerId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " + currencyUnit
                    item.date = Extensions.getStringColumn(cursor, BuySellRepo.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    item.note = Extensions.getStringColumn(cursor, BuySellRepo.infoColumn) +
                            Extensions.getStringColumn(cursor, "invoice_number")
                    // The lambda captures this iteration's item val, so each row's subtitle opens
                    // the invoice with its own id.
                    item.clickListener = View.OnClickListener {
                        openBuySellClick(this, item)
                    }
                    item.subtitle = getString(R.string.edit)
                    item.refId = Extensions.getLongColumn(cursor, BuySellRepo.updateTimeColumn)
                    allItems.add(item)
                }

                cursor.close()
            }
            ListTypes.getPayType() -> {
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewPay()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "pay_recive_"
                preImageName = "pay_recive_"
                title2 = getString(R.string.payment_list)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                // Payments are rows where the own person (Constants.selfPersonId) is the payer. The
                // receive list below uses receiver_id instead.
                val cursor = db.rawQuery(
                    "SELECT * FROM pay_recive WHERE  payer_id = '" + Constants.selfPersonId + "' and " + PayReciveTable.removeColumn + " = 0 " +
                            SupermarketApp.getYearFilter(), null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, PayReciveTable.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, PayReciveTable.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }
                    
                    // Apply transaction ID filter
                    if (buySellId > 0) {
                        val relatedBuySellId = Extensions.getLongColumn(cursor, "buy_sell_id")
                        if (relatedBuySellId != buySellId) continue
                    }
                    
                    val item = ListItem()
                    // The title names the other party: the receiver here, and the payer in the
                    // receipt branch below.
                    val receiverId = Extensions.getLongColumn(cursor, "receiver_id")
                    item.id = Extensions.getLongColumn(cursor, "pay_recive_id")
                    item.title = Person.getName(receiverId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " + currencyUnit
                    item.date = Extensions.getStringColumn(cursor, PayReciveTable.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    item.note = Extensions.getStringColumn(cursor, PayReciveTable.infoColumn)
                    item.refId = Extensions.getLongColumn(cursor, PayReciveTable.updateTimeColumn)
                    allItems.add(item)
                }
                
                cursor.close()
            }
            ListTypes.getReceiveType() -> {
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewReceive()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "pay_recive_"
                preImageName = "pay_recive_"
                title2 = getString(R.string.payment_list)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                val cursor = db.rawQuery(
                    "SELECT * FROM pay_recive WHERE  receiver_id = '" + Constants.selfPersonId + "' and " +
                            PayReciveTable.removeColumn + " = 0 " + SupermarketApp.getYearFilter(),
                    null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, PayReciveTable.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, PayReciveTable.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }
                    
                    // Apply transaction ID filter
                    if (buySellId > 0) {
                        val relatedBuySellId = Extensions.getLongColumn(cursor, "buy_sell_id")
                        if (relatedBuySellId != buySellId) continue
                    }
                    
                    val item = ListItem()
                    val payerId = Extensions.getLongColumn(cursor, "payer_id")
                    item.id = Extensions.getLongColumn(cursor, "pay_recive_id")
                    item.title = Person.getName(payerId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " + currencyUnit
                    item.date = Extensions.getStringColumn(cursor, PayReciveTable.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    item.note = Extensions.getStringColumn(cursor, PayReciveTable.infoColumn)
                    item.refId = Extensions.getLongColumn(cursor, PayReciveTable.updateTimeColumn)
                    allItems.add(item)
                }
                
                cursor.close()
            }
            "cheque" -> {
                // Cheques are never filtered by the date range, even when one is set. Only
                // permission, the year filter and buySellId apply.
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewCheque()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "cheque_"
                preImageName = "cheque_"
                title2 = getString(R.string.cheques)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                val cursor = db.rawQuery(
                    "SELECT * FROM cheque WHERE " + ChequeTable.removeColumn + " = 0 " + SupermarketApp.getYearFilter(),
                    null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, PayReciveTable.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply transaction ID filter
                    if (buySellId > 0) {
                        val relatedBuySellId = Extensions.getLongColumn(cursor, "buy_sell_id")
                        if (relatedBuySellId != buySellId) continue
                    }
                    
                    val item = ListItem()
                    item.id = Extensions.getLongColumn(cursor, "cheque_id")
                    item.title = getString(R.string.cheque) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " + currencyUnit
                    item.date = Extensions.getStringColumn(cursor, ChequeTable.dateTimeColumn)
                    item.timestamp = AppUtils.parseDateToLong(item.date)
                    // The subtitle shows a status prefix followed by ChequeTable.getStatusLabel
                    // applied to the is_passed column.
                    item.subtitle = getString(R.string.cheque_status_prefix) + " " +
                            ChequeTable.getStatusLabel(Extensions.getIntColumn(cursor, "is_passed"))
                    item.note = Extensions.getStringColumn(cursor, ChequeTable.infoColumn)
                    item.refId = Extensions.getLongColumn(cursor, ChequeTable.updateTimeColumn)
                    allItems.add(item)
                }
                
                cursor.close()
            }
            "pre_invoice" -> {
                // Pre-invoices have no permission, date or year filter. imagePrefix is left
                // untouched here.
                preImageName = ""
                title2 = getString(R.string.pre_invoices)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                val cursor = db.rawQuery(
                    "SELECT * FROM pre_invoice WHERE " + PreInvoiceDao.removeColumn + " = 0",
                    null
                )
                
                while (cursor.moveToNext()) {
                    val item2 = ListItem()
                    item2.id = Extensions.getLongColumn(cursor, "pre_invoice_id")
                    
                    val personId = Extensions.getLongColumn(cursor, "person_id")
                    // A row linked to a person (person_id > 0) shows that person's name. Any other
                    // row shows its free-text name column.
                    if (personId > 0) {
                        item2.title = Person.getName(Extensions.getLongColumn(cursor, "person_id")) +
                                "  |  " +
                                PriceFormatter.format(Extensions.getDoubleColumn(cursor, "sum")) +
                                " " + currencyUnit
                    } else {
                        item2.title = Extensions.getStringColumn(cursor, "name") + "  |  " +
                                PriceFormatter.format(Extensions.getDoubleColumn(cursor, "sum")) +
                                " " + currencyUnit
                    }
                    
                    item2.date = Extensions.getStringColumn(cursor, PreInvoiceDao.dateTimeColumn)
                    item2.timestamp = AppUtils.parseDateToLong(item2.date)
                    item2.note = Extensions.getStringColumn(cursor, PreInvoiceDao.infoColumn)
                    item2.refId = Extensions.getLongColumn(cursor, PreInvoiceDao.updateTimeColumn)
                    allItems.add(item2)
                }
                
                cursor.close()
            }
            ListTypes.getBackSellType() -> {
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewBackSell()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "back_buy_sell_"
                preImageName = "back_buy_sell_"
                title2 = getString(R.string.back_buy_sell_list)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                // Return rows are split the same way as buy_sell: seller_id '-1' here and buyer_id
                // '-1' in the back-buy branch. This branch titles each row with the person in
                // buyer_id.
                val cursor = db.rawQuery(
                    "SELECT * FROM back_buy_sell WHERE  seller_id = '-1' and " + BackBuySellTable.removeColumn +
                            " = 0 " + SupermarketApp.getYearFilter(), null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, BackBuySellTable.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, BackBuySellTable.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }
                    
                    val item2 = ListItem()
                    val buyerId = Extensions.getLongColumn(cursor, "buyer_id")
                    item2.id = Extensions.getLongColumn(cursor, "back_buy_sell_id")
                    item2.title = Person.getName(buyerId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " +
                            currencyUnit
                    item2.date = Extensions.getStringColumn(cursor, BackBuySellTable.dateTimeColumn)
                    item2.timestamp = AppUtils.parseDateToLong(item2.date)
                    item2.refId = Extensions.getLongColumn(cursor, BackBuySellTable.updateTimeColumn)
                    item2.note = Extensions.getStringColumn(cursor, BackBuySellTable.infoColumn)
                    allItems.add(item2)
                }
                
                cursor.close()
            }
            ListTypes.getBackBuyType() -> {
                val permissionLevel = MarketerPermissions.getPermissionLevel(
                    MarketerPermissions.getViewBackBuy()
                )
                if (permissionLevel == MarketerPermissions.getViewLevel()) {
                    showErrorAndFinish()
                }
                
                imagePrefix = imagePath + "back_buy_sell_"
                preImageName = "back_buy_sell_"
                title2 = getString(R.string.back_buy_sell_list)

                val db: SQLiteDatabase = SupermarketApp.getDatabase()
                val cursor = db.rawQuery(
                    "SELECT * FROM back_buy_sell WHERE  buyer_id = '-1' and " + BackBuySellTable.removeColumn +
                            " = 0 " + SupermarketApp.getYearFilter(), null
                )
                
                while (cursor.moveToNext()) {
                    // Apply permission filter
                    if (permissionLevel == MarketerPermissions.getPartialLevel()) {
                        val insertUser = Extensions.getStringColumn(cursor, BackBuySellTable.insertByUserColumn)
                        if (insertUser != currentUserId) continue
                    }
                    
                    // Apply date filter
                    if (applyDateFilter) {
                        val dateTime = Extensions.getStringColumn(cursor, BackBuySellTable.dateTimeColumn)
                        val dateTimestamp = AppUtils.parseTimeToLong(dateTime)
                        if (dateTimestamp > toTime || fromTime > dateTimestamp) continue
                    }
                    
                    val item2 = ListItem()
                    val sellerId = Extensions.getLongColumn(cursor, "seller_id")
                    item2.id = Extensions.getLongColumn(cursor, "back_buy_sell_id")
                    item2.title = Person.getName(sellerId) + "  |  " +
                            PriceFormatter.format(Extensions.getDoubleColumn(cursor, "amount")) + " " +
                            currencyUnit
                    item2.date = Extensions.getStringColumn(cursor, BackBuySellTable.dateTimeColumn)
                    item2.timestamp = AppUtils.parseDateToLong(item2.date)
                    item2.refId = Extensions.getLongColumn(cursor, BackBuySellTable.updateTimeColumn)
                    item2.note = Extensions.getStringColumn(cursor, BackBuySellTable.infoColumn)
                    allItems.add(item2)
                }
                
                cursor.close()
            }
        }
        // Sort items by date (newest first)
        try {
            Collections.sort(allItems, DateDescComparator)
        } catch (e: Exception) {
        }
    }

    /**
     * Filters items based on search text, applies checkbox filters
     */
    fun filterItems() {
        try {
            // Returns early during a load. The load's completion block publishes allItems, and the
            // next edit applies the search.
            if(isBottomShown) return
            val searchText: String = searchEdit.text.toString()
            
            // An empty query restores every loaded item and then applies the status checkboxes
            // again, which removes rows whose box is unchecked.
            if (searchText.length == 0) {
                shownItems.clear()
                shownItems.addAll(allItems)
                applyCheckedFilter()
                adapter.notifyDataSetChanged()
                return
            }
            
            // Clearing and notifying before the refill keeps the recycler from binding positions
            // that no longer exist.
            shownItems.clear()
            adapter.notifyDataSetChanged()
            
            // The id matches on digits of the query after AppUtils.normalizeDigits. The title
            // matches case-insensitively in the default locale, while subtitle and note match
            // case-sensitively. For example, the query 12 matches id 312 and any title containing
            // 12.
            for (item in allItems) {
                // Search in ID or text fields
                if (item.id.toString().contains(AppUtils.normalizeDigits(searchText)) ||
                    item.title.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault())) ||
                    item.subtitle.contains(searchText) ||
                    item.note.contains(searchText)
                ) {
                    shownItems.add(item)
                }
            }
            
            applyCheckedFilter()
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            // Ignore errors
        }
    }
    
    /**
     * Shows invoice details for a purchase
     */
    private fun openBuySellClick(activity: ActivityLists, item: ListItem) {
        // Used as the subtitle click handler for purchase rows.
        BuySellRepo.showInvoiceDialog(activity, item.id)
    }
    
    /**
     * Shows invoice details for a transaction
     */
    private fun openInvoiceClick(activity: ActivityLists, item: ListItem) {
        // Used as the subtitle click handler for sale rows.
        BuySellRepo.showInvoiceDialog(activity, item.id)
    }

    /**
     * Inner adapter class for RecyclerView
     */
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        
        /**
         * ViewHolder for list items
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // UI Components
            val rowContainer: LinearLayout = itemView.findViewById<View>(R.id.rowContainer) as LinearLayout
            val titleText: TextView = itemView.findViewById<View>(R.id.titleText) as TextView
            val descriptionText: TextView = itemView.findViewById<View>(R.id.descriptionText) as TextView
            val typeText: TextView = itemView.findViewById<View>(R.id.typeText) as TextView
            val dateText: TextView = itemView.findViewById<View>(R.id.dateText) as TextView
            val statusView: TextView = itemView.findViewById<View>(R.id.statusView) as TextView
            val imageView: RoundedImageView = itemView.findViewById<View>(R.id.imageView) as RoundedImageView
            /**
             * Each holder owns its own ImageLoader instance, which it reuses each time the holder
             * is rebound.
             */
            val imageLoader = ImageLoader() // Component for loading images
            val actionView: TextView = itemView.findViewById<View>(R.id.actionView) as TextView

            
            /**
             * Fonts are applied once, when the holder is created, not on every bind.
             */
            init {
                titleText.tag = "m"
                AppUtils.applyFonts(
                    rowContainer, false
                )
            }
        }
        
        /**
         * Creates ViewHolder for list rows
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(this@ActivityLists)
                .inflate(R.layout.item_version_row, parent, false)
            return ItemViewHolder(view)
        }
        
        /**
         * Binds data to ViewHolder for each position
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = shownItems.get(position)
            // Titles are parsed as HTML so that the <br> breaks added in readItems render as new
            // lines.
            holder.titleText.text = Html.fromHtml(item.title)
            
            // The description is made visible only when the item has a subtitle.
            if (item.subtitle.length > 0) {
                holder.descriptionText.visibility = View.VISIBLE
            }
            holder.descriptionText.text = (item.subtitle)
            
            if (item.clickListener != null) {
                holder.descriptionText.setOnClickListener(item.clickListener)
            }
            
            holder.dateText.text = item.date
            // Replaces the plain date set just above with the date followed by a small bracketed
            // count from AppUtils.getDaysFromNow.
            holder.dateText.text = Html.fromHtml(item.date + " " +
                AppUtils.wrapSmall(
                    "(" + AppUtils.getDaysFromNow(item.date).toString() + ")"
                )
            )
            
            // Handle status indicators
            if(tableName == ListTypes.getSellType() && isShowCheckBoxes()) {
                holder.statusView.visibility = View.VISIBLE

                if (item.sendStatus == 7) {
                    holder.statusView.setBackgroundColor(getColorSent())
                }
                if (item.sendStatus == 0) {
                    holder.statusView.setBackgroundColor(getColorNotSend())
                }
                if (item.sendStatus == 3) {
                    holder.statusView.setBackgroundColor(getColorPreparing())
                }
                holder.actionView.visibility = View.VISIBLE
                // The action button opens the sale bottom sheet with the item id and its position
                // in shownItems.
                holder.actionView.setOnClickListener { openBuySell(this@ActivityLists,item) }
            }

            // Receipts, payments and purchases also show the action button. Each opens its bottom
            // sheet with the item id and its index in shownItems.
            if(tableName == ListTypes.getReceiveType()){
                holder.actionView.visibility = View.VISIBLE
                holder.actionView.setOnClickListener { openPayReceive(this@ActivityLists,item) }
            }else if(tableName== ListTypes.getPayType()){
                holder.actionView.visibility = View.VISIBLE
                holder.actionView.setOnClickListener { openPayReceive2(this@ActivityLists,item) }
            }  else if(tableName== ListTypes.getBuyType()){
                holder.actionView.visibility = View.VISIBLE
                holder.actionView.setOnClickListener { openBuySell2(this@ActivityLists,item) }
            }
            
            holder.typeText.text = title2
             // The image name is preImageName + id; for example, buy_sell_ with id 42 gives
             // buy_sell_42. refId is passed along as the row's update time.
             holder.imageLoader.displayImage(this@ActivityLists, preImageName + item.id,
                holder.imageView, item.refId);

            // Tapping the row opens the full view or editor for this list type through openItem.
            holder.rowContainer.setOnClickListener { view ->
                openItem(this@ActivityLists,item)
            }
        }

        private fun openBuySell(activity: ActivityLists, item: ListItem) {
            val buy_id: Long = item.id
            // ListItem does not override equals, so indexOf finds this exact object's position in
            // shownItems.
            ActivityViewBuySell.showBottomSheet(activity, buy_id, shownItems.indexOf(item))
        }

        private fun openPayReceive(activity: ActivityLists, item: ListItem){
            ActivityViewPayResive.showBottomSheet(activity,item.id,shownItems.indexOf(item))

        }

        private fun openPayReceive2(activity: ActivityLists, item: ListItem){
            ActivityViewPayResive.showBottomSheet(activity,item.id,shownItems.indexOf(item))
        }

        private fun openBuySell2(activity: ActivityLists, item: ListItem) {
            val buySellId: Long = item.id
            ActivityViewBuySell.showBottomSheet(activity, buySellId, shownItems.indexOf(item))
        }

        /**
         * Opens the appropriate activity to view/edit the item
         */
        private fun openItem(activity: ActivityLists, item: ListItem) {
            // Every tableName that readItems handles has a target here. back_buy_sell and both
            // return types open the same BackBuySellTable view.
            when (activity.tableName) {
                "back_buy_sell" -> BackBuySellTable.openView(activity.self!!, item.id)
                ListTypes.getBuyType() ,ListTypes.getSellType()-> BuySellRepo.openBuySell(activity.self!!, item.id)
                ListTypes.getPayType() ,ListTypes.getReceiveType()-> PayReciveTable.openViewActivity(activity.self!!, item.id)
                "cheque"-> ChequeTable.openView(activity.self!!, item.id)
                "pre_invoice"-> PreInvoiceDao.openEditor(activity.self!!, item.id)
                ListTypes.getBackSellType() ,ListTypes.getBackBuyType()-> BackBuySellTable.openView(activity.self!!, item.id)
            }
        }
        
        override fun getItemCount(): Int {
            return shownItems.size
        }

    }
    
    /**
     * Creates the send status checkboxes
     */
    fun initCheckBoxes() {
        // The colours are set before the checkboxes are built. The adapter also reads them for the
        // status strip, so each checkbox and the strips of its rows share a colour.
        colorPreparing = getColorCompat(R.color.btn_green)
        colorNotSend = getColorCompat(R.color.btn_edit)
        colorSent = getColorCompat(R.color.blue_1)

        chkSent = CheckBox(this@ActivityLists)
        chkSent.text= BuySellRepo.getBuyTitle()
        chkSent.setTextColor(colorSent)
        CompoundButtonCompat.setButtonTintList(chkSent, ColorStateList.valueOf(colorSent))
        // The order of the addCheckBox calls sets the on-screen order: sent, preparing, then
        // not-send. Each checkbox starts checked, so no row is hidden at first.
        addCheckBox(chkSent)

        chkPreparing = CheckBox(this@ActivityLists)
        chkPreparing.text= BuySellRepo.getSellTitle()
        chkPreparing.setTextColor(colorPreparing)
        CompoundButtonCompat.setButtonTintList(chkPreparing, ColorStateList.valueOf(colorPreparing))
        addCheckBox(chkPreparing)

        chkNotSend = CheckBox(this@ActivityLists)
        chkNotSend.text= BuySellRepo.getReturnTitle()
        chkNotSend.setTextColor(colorNotSend)
        CompoundButtonCompat.setButtonTintList(chkNotSend, ColorStateList.valueOf(colorNotSend))
        addCheckBox(chkNotSend)
    }
    
    // Getter functions
    
    @JvmName("allItemsList")
    fun getAllItems(): ArrayList<ListItem> {
        // Returns the live list, not a copy. The @JvmName renaming avoids a JVM signature clash
        // with the getter Kotlin generates for the public allItems property.
        return allItems
    }
    
    fun getBuySellId(): Long {
        return buySellId
    }
    
    /**
     * Renamed for the same reason as allItemsList, because shownItems is a public var with its own
     * generated getter.
     */
    @JvmName("shownItemsList")
    fun getShownItems(): ArrayList<ListItem> {
        return shownItems
    }
    
    /**
     * Read by the adapter for the status strip. These return 0 until initCheckBoxes runs.
     */
    fun getColorPreparing(): Int {
        return colorPreparing
    }
    
    fun getColorNotSend(): Int {
        return colorNotSend
    }
    
    fun getColorSent(): Int {
        return colorSent
    }

    /**
     * Returns 0 when no range is active, the same test readItems uses through loadItems'
     * dateFilterEnabled.
     */
    fun getFromTime(): Long {
        return fromTime
    }

    fun getToTime(): Long {
        return toTime
    }

    fun isShowCheckBoxes(): Boolean {
        return showCheckBoxes
    }
    
    //**********************************************************************************************
    // Private Helper Methods
    //**********************************************************************************************
    
    /**
     * Shows or hides an item depending on the state of its status checkbox
     */
    private fun updateCheckState(activity: ActivityLists, checkBox: CheckBox, item: ListItem) {
        if (checkBox.isChecked) {
            // The contains check prevents the same item from being added twice when a checkbox is
            // re-applied.
            if (!activity.shownItems.contains(item)) {
                // Find appropriate position based on sort order
                val itemIndex = activity.allItems.indexOf(item)
                var insertPos = activity.shownItems.count { activity.allItems.indexOf(it) < itemIndex }
                // The position is clamped to the end of shownItems, so add() can
                // never throw IndexOutOfBoundsException.
                if (insertPos > activity.shownItems.size) {
                    insertPos = activity.shownItems.size
                }
                
                activity.shownItems.add(insertPos, item)
                // The notify call uses the index after insertion, so the recycler animates the row
                // at its new position.
                activity.adapter.notifyItemInserted(activity.shownItems.indexOf(item))
            }
        } else {
            if (activity.shownItems.contains(item)) {
                // The notify call uses the index from before removal, because the item can no
                // longer be located once remove() has run.
                activity.adapter.notifyItemRemoved(activity.shownItems.indexOf(item))
                activity.shownItems.remove(item)
            }
        }
    }
}
