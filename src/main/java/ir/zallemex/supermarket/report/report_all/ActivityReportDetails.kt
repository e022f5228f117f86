/*
 * Shows one report, chosen by the launching intent, as a scrolling list of rows. onCreate reads
 * the intent extras and derives the report key from the report name. It then empties the shared
 * row list, shows a loading dialog and runs loadReport through BackgroundTask2. When that work
 * completes, the dialog is dismissed, the adapter is refreshed and the empty-list label is
 * toggled. loadReport picks a page title and a loader for the key and passes this activity to the
 * loader; the inner adapter draws its rows from the companion reportItems list, and tapping a row
 * opens the activity class stored on it.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.report.report_all.helper.PersonHelper
import ir.zallemex.supermarket.report.report_all.helper.ProductHelper
import ir.zallemex.supermarket.report.report_all.helper.ReportHelper
import ir.zallemex.supermarket.report.report_all.helper.ReportLoader
import tools.AppUtils
import tools.BackgroundTask2
import tools.ImageLoader
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView

class ActivityReportDetails : ActivityRoot() {
    private var separator = "  |  "
    private var orderDirection = "DESC"
    /**
     * True only when both startDate and endDate are positive; it is set once in onCreate.
     */
    var hasDateRange = false
        private set
    var startDate = 0L
        private set
    var endDate = 0L
        private set
    private var fromMillis = 0L
    private var toMillis = 0L
    private var reportName = ""
    /**
     * Created just before the background load starts and dismissed in that load's completion
     * block.
     */
    var loadingDialog: Dialog? = null
        private set
    var adapter: ReportAdapter? = null
        private set
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: MyRecyclerView
    var exportExcel = false
        private set
    var optionOneChecked = false
        private set
    var optionTwoChecked = false
        private set
    var reportTitle = ""
        private set

    // Java-style accessors, as the report loaders read these fields
    @JvmName("reportTitleValue") fun getReportTitle() = reportTitle
    fun isExportExcel() = exportExcel
    /**
     * The property already compiles to a JVM getter named getStartDate, so this function takes
     * another JVM name to avoid a signature clash; the same applies to the other renamed
     * accessors.
     */
    @JvmName("startDateValue") fun getStartDate() = startDate
    @JvmName("endDateValue") fun getEndDate() = endDate
    fun hasDateRange() = hasDateRange
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_details)
        recyclerView = findViewById(R.id.recycler_view)
        // Hidden while loading; the completion block decides whether it shows.
        findViewById<View>(R.id.report_no_items).visibility = View.GONE
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list lives in the companion object and is shared by every instance, so each load
        // must start from empty. It is emptied here, before the adapter is attached, so the
        // previous report's rows are never laid out and the worker thread only adds rows.
        reportItems.clear()
        adapter = ReportAdapter()
        recyclerView.adapter = adapter

        exportExcel = intent.getBooleanExtra("exportExcel", false)
        // Concatenating with "" turns a missing extra into the text "null", which then matches
        // none of the report keys in loadReport.
        reportName = "" + intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0L)
        endDate = intent.getLongExtra("endDate", 0L)
        fromMillis = intent.getLongExtra("fromMillis", 0L)
        toMillis = intent.getLongExtra("toMillis", 0L)
        // For example, startDate 0 with any endDate gives false.
        hasDateRange = startDate > 0 && endDate > 0

        // The report key is the part of the name before '@'
        reportTitle = if (reportName.contains("@")) {
            // The split is at the first '@', so "abc@x@y" gives "abc"; a name without '@' is used
            // whole.
            reportName.substring(0, reportName.indexOf("@"))
        } else {
            reportName
        }

        // Reads the checkbox state held statically by ActivityReportRoot. If any step throws, both
        // options stay false and excelArray is left uncleared.
        try {
            optionOneChecked = ActivityReportRoot.chkPersons.isChecked
            optionTwoChecked = ActivityReportRoot.chkProducts.isChecked
            ActivityReportRoot.excelArray.clear()
        } catch (e: Exception) {
        }

        loadingDialog = AppUtils.showLoadingDialog(this)
        // The trailing block updates views, so it must run after loadReport has finished adding
        // rows.
        BackgroundTask2(this, { loadReport() }) {
            AppUtils.dismissSafely(loadingDialog)
            // The adapter is never null here, because it is assigned earlier in onCreate.
            adapter!!.notifyDataSetChanged()
            findViewById<View>(R.id.report_no_items).visibility = if (reportItems.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Several keys share one loader, for example personList, customerList and sellerList. The
     * loader receives this activity, so it can read reportTitle and the other accessors to tell
     * those cases apart. A key that matches no case leaves pageTitle unchanged and loads nothing.
     */
    fun loadReport() {
        when (reportTitle) {
            ReportQueries.personList -> {
                pageTitle = getString(R.string.persons_list)
                PersonHelper.loadPersons(this)
            }
            ReportQueries.customerList -> {
                pageTitle = getString(R.string.customers)
                PersonHelper.loadPersons(this)
            }
            ReportQueries.sellerList -> {
                pageTitle = getString(R.string.sellers)
                PersonHelper.loadPersons(this)
            }
            ReportQueries.buyKey -> {
                pageTitle = getString(R.string.buyKey)
                PersonHelper.loadBuySell(this)
            }
            ReportQueries.sellKey -> {
                pageTitle = getString(R.string.sellKey)
                PersonHelper.loadBuySell(this)
            }
            ReportQueries.receiveKey -> {
                pageTitle = getString(R.string.receiveKey)
                PersonHelper.loadPayRecive(this)
            }
            ReportQueries.payKey -> {
                pageTitle = getString(R.string.payKey)
                PersonHelper.loadPayRecive(this)
            }
            ReportQueries.personByDebtKey -> {
                pageTitle = getString(R.string.person_Debt)
                PersonHelper.loadPersonBalances(this)
            }
            ReportQueries.personByRequestKey -> {
                pageTitle = getString(R.string.person_Request)
                PersonHelper.loadPersonBalances(this)
            }
            ReportQueries.productList -> {
                pageTitle = getString(R.string.product_List)
                ProductHelper.loadProductList(this)
            }
            ReportQueries.goodsByInventoryKey -> {
                pageTitle = getString(R.string.product_by_inventory)
                ProductHelper.loadProductTotals(this)
            }
            ReportQueries.goodsByNoInventoryKey -> {
                pageTitle = getString(R.string.product_by_no_inventory)
                ProductHelper.loadProductTotals(this)
            }
            ReportQueries.accList -> {
                pageTitle = getString(R.string.accountList)
                ReportLoader.loadFundAccounts(this)
            }
            ReportQueries.fundList -> {
                pageTitle = getString(R.string.fundList)
                ReportLoader.loadFundAccountsOfOtherType(this)
            }
            ReportQueries.depositToFundKey -> {
                pageTitle = getString(R.string.deposit_to_fund)
                ReportLoader.loadDeposits(this)
            }
            ReportQueries.depositToAccKey -> {
                pageTitle = getString(R.string.deposit_to_acc)
                ReportLoader.loadDeposits(this)
            }
            ReportQueries.withdrawalFromFundKey -> {
                pageTitle = getString(R.string.withdrawal_from_fund)
                ReportLoader.loadWithdrawals(this)
            }
            ReportQueries.withdrawalFromAccKey -> {
                pageTitle = getString(R.string.withdrawal_from_acc)
                ReportLoader.loadWithdrawals(this)
            }
            ReportQueries.chequeList -> {
                pageTitle = getString(R.string.cheque_list)
                ReportLoader.loadCheques(this)
            }
            ReportQueries.payedChequeKey -> {
                pageTitle = getString(R.string.payed_cheque)
                ReportLoader.loadCheques(this)
            }
            ReportQueries.receivedChequeKey -> {
                pageTitle = getString(R.string.received_cheque)
                ReportLoader.loadCheques(this)
            }
            ReportQueries.inputKey -> {
                pageTitle = getString(R.string.input)
                ProductHelper.loadInOutReport(this)
            }
            ReportQueries.outputKey -> {
                pageTitle = getString(R.string.output)
                ProductHelper.loadInOutReport(this)
            }
            "Benefit" -> {
                pageTitle = getString(R.string.profit)
                ReportHelper.fillReport(this)
            }
            "sarmayeBuy" -> {
                pageTitle = getString(R.string.totalBuy)
                ReportHelper.processProductSkus(this)
            }
            "sarmayeSell" -> {
                pageTitle = getString(R.string.totalSell)
                ReportHelper.calculateInventoryValue(this)
            }
            "cost" -> {
                pageTitle = getString(R.string.daily_cost)
                ReportLoader.loadCosts(this)
            }
            "product_by_expire_soon" -> {
                pageTitle = getString(R.string.expire_soon)
                ProductHelper.loadExpireSoonReport(this)
            }
            "product_by_low_inventory" -> {
                pageTitle = getString(R.string.low_inventory)
                ProductHelper.loadLowInventoryReport(this)
            }
        }
        // Kept in the companion object, so the last title shown is still readable after this
        // activity is gone.
        lastTitle = pageTitle
    }

    /**
     * The result carries the title of the report that was shown; it is set before finishing, so
     * the caller receives it.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra("title", pageTitle)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Plain mutable data for one row. The adapter reads its text fields, and a tap uses
     * activityClass, extraKey and extraValue.
     */
    class ReportItem {
        var imageUrl: String = ""
        var extraValue: Long = 0L
        var extraKey: String = ""
        var quantity: Long = 0L
        /**
         * The property already generates a JVM setter named setQuantity, so this setter needs
         * another JVM name.
         */
        @JvmName("quantityValue") fun setQuantity(value: Long) { quantity = value }
        var title: String = ""
        var subtitle: String = ""
        var detail: String = ""
        val note: String = ""
        var footer: String = ""
        var value: Double = 0.0
        var count: Long = 0L
        /**
         * The target of a tap on the row; extraValue is passed to it under extraKey as a Long
         * extra.
         */
        var activityClass: Class<*>? = null
    }

    /**
     * Declared inner so it can use the activity's self context and the companion list.
     */
    inner class ReportAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.rs_container)
            val titleText: TextView = view.findViewById(R.id.title_text)
            val firstText: TextView = view.findViewById(R.id.first_text)
            val secondText: TextView = view.findViewById(R.id.second_text)
            val extraText: TextView = view.findViewById(R.id.extra_text)
            val thirdText: TextView = view.findViewById(R.id.third_text)
            val image: ImageView = view.findViewById<MyImageView>(R.id.customer_image).img
            /**
             * Each holder keeps its own ImageLoader, reused every time the holder is bound again.
             */
            val imageLoader = ImageLoader()

            init {
                AppUtils.setupContainer(container)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ReportViewHolder {
            val inflater = LayoutInflater.from(self)
            // attachToRoot is false because RecyclerView adds the row view itself; passing the
            // parent still applies its layout params.
            val view = inflater.inflate(R.layout.rs_report_item, viewGroup, false)
            return ReportViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates ReportViewHolder
            // instances.
            bindItem(viewHolder as ReportViewHolder, position)
        }

        override fun getItemCount(): Int {
            return reportItems.size
        }

        fun bindItem(viewHolder: ReportViewHolder, position: Int) {
            val item = reportItems[position]
            // The id is appended to the base path, so imageUrl "img_" with extraValue 42 gives
            // "img_42".
            val imageUrl = item.imageUrl + item.extraValue
            viewHolder.imageLoader.displayImage(
                self, imageUrl, viewHolder.image, item.quantity
            )
            // Title, subtitle and detail are parsed as HTML, so markup in them is rendered rather
            // than shown as plain text.
            viewHolder.titleText.text = Html.fromHtml(item.title)
            viewHolder.firstText.text = Html.fromHtml(item.subtitle)
            viewHolder.secondText.text = Html.fromHtml(item.detail)
            if (item.note.isNotEmpty()) {
                viewHolder.extraText.visibility = View.VISIBLE
                viewHolder.extraText.text = item.note
            }
            viewHolder.thirdText.text = item.footer
            // The listener captures the item bound at this position, so a rebound holder gets a
            // fresh listener for its new row.
            viewHolder.container.setOnClickListener {
                openItem(this@ActivityReportDetails, item, it)
            }
        }

        /**
         * The target activity is started with the item's single extra and nothing else.
         */
        private fun openItem(activity: ActivityReportDetails, item: ReportItem, view: View) {
            activity.startActivity(
                Intent(activity.self, item.activityClass)
                    .putExtra(item.extraKey, item.extraValue)
            )
        }
    }

    companion object {
        /**
         * One list shared by every instance of the activity; onCreate clears it before each load.
         */
        val reportItems = ArrayList<ReportItem>()
        var lastTitle = ""
            private set

        /**
         * The companion property's JVM getter is already getReportItems, so this function is given
         * a distinct JVM name.
         */
        @JvmName("reportItemList") fun getReportItems() = reportItems
    }
}
