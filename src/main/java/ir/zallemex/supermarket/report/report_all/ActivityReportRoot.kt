/*
 * Builds an on-screen summary report with persons, profit, cash/stock and product sections. The
 * user picks a time window and a part, and can narrow the persons, products or services. onCreate
 * wires the views and both selectors. loadUI then sets the click handlers and which filters are
 * visible for the chosen part. The calculate button runs the four build*Report methods in a
 * BackgroundTask2 and adds the resulting sections to lytAll. Each builder zeroes companion-object
 * totals, lets the helper objects fill them, and turns them into rows through addReportRow. Rows
 * with a key open ActivityReportDetails, ActivityTops or an export flow, and onResume picks up
 * rows left in excelArray.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_all.helper.PersonHelper
import ir.zallemex.supermarket.report.report_all.helper.ProductHelper
import ir.zallemex.supermarket.report.report_all.helper.ReportHelper
import ir.zallemex.supermarket.report.report_all.helper.ReportLoader

import tools.ActivityPdf
import ir.zallemex.supermarket.product.product.ResetReportCountsAction
import tools.AppUtils
import tools.BackgroundTask2
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityCounter
import tools.activity.ActivityNavigationParent
import tools.activity.buy.PremiumManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyDateView
import tools.custom_views.MyFlexView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.excel.xls.ExcelExporter
import tools.excel.xls.XlsRow
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

/**
 * Only view references and per-screen settings live on the instance. The date bounds, the filter
 * selections, the checkboxes and every report total are in the companion object, so the helper
 * objects that receive this activity can read and write them.
 */
class ActivityReportRoot : ActivityNavigationParent() {
    lateinit var lytDate: LinearLayout
    lateinit var lytAll: LinearLayout
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    lateinit var time_selector: MySelector
    lateinit var part_selector: MySelector
    lateinit var flexPersons: MyFlexView
    lateinit var flexProducts: MyFlexView
    lateinit var flexServices: MyFlexView
    lateinit var btnCalculate: TextView
    /**
     * Both colours are read from resources again on every addReportRow call and used to alternate
     * row backgrounds.
     */
    private var rowColorA = 0
    private var rowColorB = 0
    /**
     * Set by the export chooser and read in onResume to decide whether the returned rows go to a
     * PDF or an Excel export.
     */
    private var exportPdf = false
    /**
     * Holds the most recent calculation task so that changing the time window, the dates or the
     * calculate button can cancel a run still in progress.
     */
    private var reportLoader: BackgroundTask2? = null
    private var currency = ""
    private var reportTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing 0,0 before super.onCreate turns off the enter transition animation for this
        // screen.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        currency = SupermarketApp.currency
        lytAll = findViewById(R.id.lytAll)
        lytDate = findViewById(R.id.lytDate)
        time_selector = findViewById(R.id.timeSelector)
        part_selector = findViewById(R.id.partSelector)
        setToolbarTitle(getString(R.string.rptGroupTitle))
        // A new list for each screen instance, so rows left over from an earlier export on another
        // instance are not picked up by onResume.
        excelArray = ArrayList<XlsRow>()
        // The custom date row stays hidden until the "arbitrary time" item is chosen in
        // showDateRangeRow.
        lytDate.setVisibility(View.GONE)
        findViewById<View?>(R.id.llH).setVisibility(View.GONE)
        findViewById<View?>(R.id.lytSize).setVisibility(View.VISIBLE)
        disableSwipeRefresh()

        btnCalculate = findViewById(R.id.btnCalculate)
        flexPersons = findViewById(R.id.flexPersons)
        flexProducts = findViewById(R.id.flexProducts)
        flexServices = findViewById(R.id.flexServices)
        chkPersons = findViewById(R.id.chkPersons)
        chkProducts = findViewById(R.id.chkProducts)
        chkServices = findViewById(R.id.chkServices)

        // Only the services checkbox starts visible; loadUI decides which checkboxes each report
        // part shows.
        chkPersons.setVisibility(View.GONE)
        chkProducts.setVisibility(View.GONE)


        // A checked box means "all persons", so the tag box for picking individual persons is
        // hidden. Any change clears the shown results so stale figures do not stay on screen.
        chkPersons.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            flexPersons.setVisibility(if (isChecked) View.GONE else View.VISIBLE)
            btnCalculate.setVisibility(View.VISIBLE)
            lytAll.removeAllViews()
        }

        chkProducts.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            flexProducts.setVisibility(if (isChecked) View.GONE else View.VISIBLE)
            btnCalculate.setVisibility(View.VISIBLE)
            lytAll.removeAllViews()
        }
        chkServices.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            flexServices.setVisibility(if (isChecked) View.GONE else View.VISIBLE)
            btnCalculate.setVisibility(View.VISIBLE)
            lytAll.removeAllViews()
        }

        btnCalculate.setVisibility(View.VISIBLE)
        // New empty selection lists per screen. The selection callbacks and the tag remove buttons
        // in createTagAddToFlex change these lists in place.
        selectedPersons = ArrayList<Long>()
        selectedProducts = ArrayList<String>()
        selectedServices = ArrayList<Long>()


        // The switch in addReportRow's "details" handler uses indices 0 to 4 in this same order:
        // arbitrary, last month, last week, today, all. Each item resets the shared date bounds
        // through its handler.
        time_selector.addItem(getString(R.string.arbitraryTime)) {
            this.showDateRangeRow()
        }
        time_selector.addItem(getString(R.string.lastMonth)) {
            this.setLastMonthRange()
        }
        time_selector.addItem(getString(R.string.lastWeek)) {
            this.setLastWeekRange()
        }
        time_selector.addItem(getString(R.string.today)) {
            this.setTodayRange()
        }
        time_selector.addItem(getString(R.string.all)) {
            this.resetDateRange()
        }

        time_selector.setDescText(getString(R.string.chooseTime))
        // Both date views run in date mode. validateDateRange reads their strings only when the
        // calculate button is pressed.
        fromDateView = findViewById(R.id.fromDateView)
        fromDateView.setHintAndDescText(getString(R.string.fromDate))
        fromDateView.setDataOrTime1(MyDateView.modeDate)
        toDateView = findViewById(R.id.toDateView)
        toDateView.setHintAndDescText(getString(R.string.toDate))
        toDateView.setDataOrTime1(MyDateView.modeDate)

        // Every part item only re-runs loadUI. The chosen index, from 0 (all) to 4, is read in
        // loadUI's when-block to show or hide filters, and in the calculate handler through the
        // checkboxes.
        part_selector.addItem(getString(R.string.all)) {
            this.loadUI()
        }
        part_selector.addItem(getString(R.string.products)) {
            this.loadUI()
        }
        part_selector.addItem(getString(R.string.inventory)) {
            this.loadUI()
        }
        part_selector.addItem(getString(R.string.buySellServices)) {
            this.loadUI()
        }
        part_selector.addItem(getString(R.string.tafsili)) {
            this.loadUI()
        }
        part_selector.setDescText(getString(R.string.reportParts))

        // Both selectors start on their last item, "all" for time and the last report part, before
        // the first loadUI call.
        time_selector.setSelectionLast(true)
        part_selector.setSelectionLast(true)
        part_selector.applyFullWidth()
        time_selector.applyFullWidth()
        // Applies the initial part's visibility and registers the click handlers; no report is
        // built until the calculate button is pressed.
        loadUI()
    }

    fun loadUI() {
        // When "arbitrary time" is chosen and no dates have been validated yet (both zero),
        // nothing is cleared or re-wired. The user must first fill the date row that
        // showDateRangeRow shows.
        if (time_selector.currentSelectedItem == 0 && fromDate == 0L && toDate == 0L) return
        lytAll.removeAllViews()
        btnCalculate.setVisibility(View.VISIBLE)
        // Cancels any build still running so its results are not added after the filters change.
        if (reportLoader != null) reportLoader?.cancel()

        // Tapping the products tag box opens the multi-select screen, seeded with the current
        // selection. Ids are strings with a "product" or "sku" prefix, which createTagAddToFlex
        // parses.
        flexProducts.setOnClickListener { v: View? ->
            ActivityProductSelect.launcher.startSelection(
                this,
                0,
                selectedProducts,
                null,
                object : ActivityProductSelect.ProductMultiSelectCallback {
                    override fun onSelected(selectedIds: ArrayList<String>?) {
                        // A null result leaves flat empty, so the selection is cleared and every
                        // product tag is removed below.
                        val flat = ArrayList<String>()
                        selectedIds?.forEach { flat.add(it) }
                        selectedProducts.clear()
                        selectedProducts.addAll(flat)

                        // Adds a tag only for ids not already shown, so ids that stay selected do
                        // not get duplicate tags.
                        for (prod in flat) {
                            if (!flexProducts.hasItem(prod)) createTagAddToFlex(
                                flexProducts,
                                0,
                                prod
                            )
                        }
                        // drop tags whose product or sku is no longer selected
                        for (item in ArrayList(flexProducts.flexBoxItems)) {
                            // Tags on product items are the prefixed id strings set in
                            // createTagAddToFlex, so they compare directly with the selected
                            // strings.
                            val productSelected = item.getTag() as String?
                            if (!flat.contains(productSelected)) {
                                flexProducts.removeItem(item)
                            }
                        }
                        // Clears the shown report because it no longer matches the selection.
                        lytAll.removeAllViews()
                    }
                })
        }
        flexServices.setOnClickListener { v: View? ->
            ActivitySelectList.launcher.startSelection(
                this,
                "service",
                0,
                selectedServices,
                object : ActivitySelectList.SelectCallback {
                    // Null entries in the returned list are skipped, so selectedServices holds
                    // only real ids.
                    override fun onSelected(selectedIds: ArrayList<Long?>?) {
                        selectedServices.clear()
                        selectedIds?.forEach { if (it != null) selectedServices.add(it) }

                        // Service tags carry the Long id and an empty product string, which sends
                        // createTagAddToFlex into its services branch.
                        for (service in selectedServices) {
                            if (!flexServices.hasItem(service)) createTagAddToFlex(flexServices, service, "")
                        }
                        // Walks a copy of the items so that removing a tag does not change the
                        // list being iterated; tags whose id is no longer selected are removed.
                        for (item in ArrayList(flexServices.flexBoxItems)) {
                            val serviceSelected = item.getTag() as Long?
                            if (!selectedServices.contains(serviceSelected)) {
                                flexServices.removeItem(item)
                            }
                        }
                        lytAll.removeAllViews()
                    }
                }
            )
        }
        flexPersons.setOnClickListener { v: View? ->
            ActivitySelectList.launcher.startSelection(
                this,
                "person",
                0,
                selectedPersons,
                object : ActivitySelectList.SelectCallback {
                    // Same rebuild as for services: replace the id list, add tags for new ids,
                    // then remove tags whose Long tag is not in the list.
                    override fun onSelected(selectedIds: ArrayList<Long?>?) {
                        selectedPersons.clear()
                        selectedIds?.forEach { if (it != null) selectedPersons.add(it) }

                        for (id in selectedPersons) {
                            if (!flexPersons.hasItem(id)) createTagAddToFlex(flexPersons, id, "")
                        }
                        for (item in ArrayList(flexPersons.flexBoxItems)) {
                            val personSelected = item.getTag() as Long?
                            if (!selectedPersons.contains(personSelected)) {
                                flexPersons.removeItem(item)
                            }
                        }
                        lytAll.removeAllViews()
                    }
                })
        }

        // Chooses which filters the selected report part offers. A filter box is shown only when
        // its checkbox is visible and unchecked.
        when (part_selector.currentSelectedItem) {
            // Part "all": checking all three boxes means no filtering. Their listeners hide the
            // tag boxes and clear the results before everything is hidden here.
            0 -> {
                chkPersons.setChecked(true)
                chkProducts.setChecked(true)
                chkServices.setChecked(true)
                flexPersons.setVisibility(View.GONE)
                flexServices.setVisibility(View.GONE)
                flexProducts.setVisibility(View.GONE)
                chkPersons.setVisibility(View.GONE)
                chkProducts.setVisibility(View.GONE)
                chkServices.setVisibility(View.GONE)
            }

            // Products part: all three checkboxes are offered, and each unchecked one reopens its
            // tag box for picking.
            1 -> {
                chkPersons.setVisibility(View.VISIBLE)
                chkProducts.setVisibility(View.VISIBLE)
                chkServices.setVisibility(View.VISIBLE)
                if (!chkPersons.isChecked()) flexPersons.setVisibility(View.VISIBLE)
                if (!chkProducts.isChecked()) flexProducts.setVisibility(View.VISIBLE)
                if (!chkServices.isChecked()) flexServices.setVisibility(View.VISIBLE)
            }

            // Inventory part: no filters at all, so every checkbox and tag box is hidden whatever
            // its checked state.
            2 -> {
                flexPersons.setVisibility(View.GONE)
                flexProducts.setVisibility(View.GONE)
                chkPersons.setVisibility(View.GONE)
                chkProducts.setVisibility(View.GONE)
                flexServices.setVisibility(View.GONE)
                chkServices.setVisibility(View.GONE)
            }

            // Buy/sell services part: only the products filter is offered.
            3 -> {
                flexPersons.setVisibility(View.GONE)
                chkPersons.setVisibility(View.GONE)
                chkProducts.setVisibility(View.VISIBLE)
                if (!chkProducts.isChecked()) flexProducts.setVisibility(View.VISIBLE)
                flexServices.setVisibility(View.GONE)
                chkServices.setVisibility(View.GONE)
            }

            // The last part offers only the persons filter.
            4 -> {
                chkProducts.setVisibility(View.GONE)
                chkPersons.setVisibility(View.VISIBLE)
                if (!chkPersons.isChecked()) flexPersons.setVisibility(View.VISIBLE)
                flexProducts.setVisibility(View.GONE)
                flexServices.setVisibility(View.GONE)
                chkServices.setVisibility(View.GONE)
            }
        }
        // Each press cancels the previous task, validates the custom dates and starts a new build
        // of all four sections.
        btnCalculate.setOnClickListener { view: View? ->
            if (reportLoader != null) reportLoader?.cancel()
            // Created before the task starts and cancelled in the task's second lambda once the
            // sections are placed.
            var loadingDialog: Dialog? = AppUtils.createLoadingDialog(this, false)
            // Runs before the new task is assigned. The loadUI call it can make therefore cancels
            // only an earlier task and not this one. It also re-registers this same click handler.
            validateDateRange()
            isDateRangeSet = toMillis > 0 && fromMillis > 0
            lytAll.removeAllViews()

            // Locals captured by both lambdas: the first assigns the sections, the second adds
            // them to the screen.
            var benefitsLyt: ViewGroup? = null
            var stockLyt: ViewGroup? = null
            var productsLyt: ViewGroup? = null
            var personsLyt: ViewGroup? = null

            // The four builders run in this order and share companion totals such as costTotal and
            // isDateRangeSet. Each one resets the totals it uses, so earlier builders do not leak
            // values into later ones.
            reportLoader = BackgroundTask2(
                this,
                {
                    benefitsLyt = buildBenefitsReport()
                    stockLyt = buildStockReport()
                    productsLyt = buildProductsReport()
                    personsLyt = buildPersonsReport()
                },
                {
                    lytAll.removeAllViews()
                    // With all persons checked, the persons section is shown and the benefits
                    // section is added but hidden. With a person selection, only the benefits
                    // section shows.
                    if (chkPersons.isChecked) {
                        lytAll.addView(personsLyt)
                        benefitsLyt?.visibility = View.GONE
                    }
                    lytAll.addView(benefitsLyt)
                    // The products section appears only when all products are checked. The stock
                    // section is always added last.
                    if (chkProducts.isChecked) {
                        lytAll.addView(productsLyt)
                    }
                    lytAll.addView(stockLyt)
                    // Cancels the loading dialog once and drops the reference so it is not
                    // cancelled twice.
                    if (loadingDialog != null) {
                        loadingDialog?.cancel()
                        loadingDialog = null
                    }
                },
            )
        }
    }


    /**
     * Zero bounds make isDateRangeSet false, so every builder produces its all-time figures.
     */
    fun resetDateRange() {
        if (reportLoader != null) reportLoader?.cancel()
        lytAll.removeAllViews()
        lytDate.setVisibility(View.GONE)
        fromMillis = 0
        toMillis = 0
        fromDate = 0
        toDate = 0
        // Unlike showDateRangeRow, this re-runs loadUI right away, because an all-time report
        // needs no date input.
        loadUI()
    }

    /**
     * Zeroes the bounds and shows the date row without calling loadUI. loadUI then returns early
     * until validateDateRange has stored dates.
     */
    fun showDateRangeRow() {
        if (reportLoader != null) reportLoader?.cancel()
        lytAll.removeAllViews()
        lytDate.setVisibility(View.VISIBLE)
        fromMillis = 0
        toMillis = 0
        fromDate = 0
        toDate = 0
    }

    fun setLastMonthRange() {
        if (reportLoader != null) reportLoader?.cancel()
        lytAll.removeAllViews()
        lytDate.setVisibility(View.GONE)
        // toMillis is today's value plus 86,400,000 ms (one day), so the window's upper bound is
        // one day after today's date value.
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianToday()) + (1000 * 60 * 60 * 24)
        // The 1000L makes the product Long: 29 days is 2,505,600,000 ms, which is larger than
        // Int.MAX_VALUE (2,147,483,647). fromMillis is therefore 29 days before toMillis.
        fromMillis = toMillis - (1000L * 60 * 60 * 24 * 29)
        toDate = AppUtils.getPersianTodayNumber()
        fromDate =
            AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -29))
        loadUI()
    }

    fun setLastWeekRange() {
        if (reportLoader != null) reportLoader?.cancel()
        lytAll.removeAllViews()
        lytDate.setVisibility(View.GONE)
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianToday()) + (1000 * 60 * 60 * 24)
        // Six days is 518,400,000 ms, which fits in Int before being subtracted from the Long
        // toMillis.
        fromMillis = toMillis - (1000 * 60 * 60 * 24 * 6)
        toDate = AppUtils.getPersianTodayNumber()
        fromDate =
            AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -6))
        loadUI()
    }

    fun setTodayRange() {
        if (reportLoader != null) reportLoader?.cancel()
        lytAll.removeAllViews()
        lytDate.setVisibility(View.GONE)
        // Today's window runs from today's millisecond value to one day later; both date numbers
        // are today.
        fromMillis = AppUtils.persianDateToMillis(AppUtils.getPersianToday())
        toMillis = fromMillis + (1000 * 60 * 60 * 24)
        fromDate = AppUtils.getPersianTodayNumber()
        toDate = AppUtils.getPersianTodayNumber()
        loadUI()
    }

    /**
     * Does nothing when AppUtils.isExportAllowed refuses. Otherwise it asks for PDF or Excel and
     * opens ActivityReportDetails with exportExcel set, the report key and the current bounds.
     */
    fun showExportChoice(key: String) {
        if (!AppUtils.isExportAllowed(self)) return
        PopUps.showDefaultPopUp(self, getString(R.string.export), getString(R.string.selectFileType),
            getString(R.string.pdfFile), getString(R.string.excelFile),
            Runnable {
                // The two actions differ only in exportPdf. onResume reads that flag when rows are
                // waiting in excelArray.
                exportPdf = false
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("exportExcel", true)
                        .putExtra("reportName", key)
                        .putExtra("startDate", fromDate)
                        .putExtra("endDate", toDate)
                        .putExtra("fromMillis", fromMillis)
                        .putExtra("toMillis", toMillis)
                )
            }, null,
            Runnable {
                exportPdf = true
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("exportExcel", true)
                        .putExtra("reportName", key)
                        .putExtra("startDate", fromDate)
                        .putExtra("endDate", toDate)
                        .putExtra("fromMillis", fromMillis)
                        .putExtra("toMillis", toMillis)
                )
            }
        )
    }

    /**
     * Copies the custom date row into the shared bounds. For presets the row is empty and the
     * bounds set by the selector are kept.
     */
    fun validateDateRange() {
        lytAll.removeAllViews()
        // Date strings shorter than five characters count as not entered and leave the bounds as
        // they are.
        if (fromDateView.string.length < 5) return
        if (toDateView.string.length < 5) return
        val newFromDate = AppUtils.parseTimeToLong(fromDateView.string)
        val newToDate = AppUtils.parseTimeToLong(toDateView.string)
        // A reversed range shows a toast and keeps the previous bounds; the report is then built
        // with those.
        if (newToDate < newFromDate) {
            AppUtils.showToastRes(this, R.string.invalidDateRange)
            return
        }
        fromMillis = AppUtils.persianDateToMillis(fromDateView.string)
        // One day is added so the end date is included. For example, a range from the 1st to the
        // 3rd ends at the millisecond value of the 3rd plus 86,400,000.
        toMillis = AppUtils.persianDateToMillis(toDateView.string) + (1000 * 60 * 60 * 24)
        fromDate = newFromDate
        toDate = newToDate
        // Re-wires filters and visibility for the stored range before the report is built.
        loadUI()
    }

    /**
     * Builds the persons section. Totals are zeroed, PersonHelper fills them, and rows follow.
     * Count and top-person rows appear only with all persons checked, and balance rows only
     * without a date range.
     */
    fun buildPersonsReport(): ViewGroup {
        val lytPerson = CollapsibleLayout(self, title = getString(R.string.rptPersonTitle))
        val tblPersons = TableLayout(self)
        lytPerson.lytBody.addView(tblPersons)

        // Every total and top-entry field this section shows is zeroed first, so a calculation
        // never starts from the previous run's numbers.
        topPersonAmount = 0.0
        topProductAmount = 0.0
        topServiceAmount = 0.0
        topSkuAmount = 0.0

        topPersonName = ""
        topPersonId = 0

        topProductName = ""
        topProductId = 0

        topServiceName = ""
        topServiceId = 0

        topSkuName = ""
        topSkuId = 0

        saleCount = 0
        returnCount = 0
        totalCost = 0.0
        totalDiscount = 0.0

        personCount = 0
        personSales = 0.0
        personDebt = 0.0
        personBalance = 0.0
        personDebit = 0.0
        personPaid = 0.0

        // Set here again because this builder may be called on its own; zero on either bound means
        // an all-time report.
        isDateRangeSet = toMillis > 0 && fromMillis > 0

        // The checkbox is read once so that the count and the top rows use the same state.
        val personsChecked = chkPersons.isChecked
        if (personsChecked) {
            PersonHelper.loadPersons(this)
            // With a range, the row label says persons created in that time; without one, it is
            // the total person count. Both open ReportQueries.personList.
            if (isDateRangeSet) addReportRow(
                tblPersons, getString(R.string.personCreateInTime),
                PriceFormatter.formatPlain(
                    personCount
                ) + " " + getString(R.string.person) + " ",
                ReportQueries.personList
            )
            else addReportRow(
                tblPersons, getString(R.string.personCount),
                PriceFormatter.formatPlain(
                    personCount
                ) + " " + getString(R.string.person) + " ",
                ReportQueries.personList
            )
        }
        // These two helper passes fill personSales, personDebt, personDebit and personPaid, which
        // the four money rows below display.
        PersonHelper.loadBuySell(this)
        PersonHelper.loadPayRecive(this)
        addReportRow(
            tblPersons, getString(R.string.reportBuyGoods),
            PriceFormatter.formatAmount(
                personSales
            ) + " " + currency, ReportQueries.buyKey
        )
        addReportRow(
            tblPersons, getString(R.string.reportSellGoods),
            PriceFormatter.formatAmount(
                personDebt
            ) + " " + currency, ReportQueries.sellKey
        )
        addReportRow(
            tblPersons, getString(R.string.reportPayOtherPersons),
            PriceFormatter.formatAmount(
                personDebit
            ) + " " + currency, ReportQueries.payKey
        )
        addReportRow(
            tblPersons, getString(R.string.reportRecivePersonMoneyTadies),
            PriceFormatter.formatAmount(
                personPaid
            ) + " " + currency, ReportQueries.receiveKey
        )

        PersonHelper.loadPersonBalances(this)
        if (!isDateRangeSet) {
            // The overall balance is the sum of totalDiscount and totalCost. For example, 500 and
            // 300 give 800, and only the all-time view shows it.
            personBalance = AppUtils.sumDoubles(
                totalDiscount, totalCost
            )
            addReportRow(
                tblPersons, getString(R.string.amountAllBalanceValue),
                PriceFormatter.formatAmount(
                    personBalance
                ) + " " + currency, ""
            )
        }

        if (personsChecked) {
            // The two count rows show a number of persons, with an amount after it in small text:
            // saleCount with totalDiscount, and returnCount with totalCost.
            if (!isDateRangeSet) {
                addReportRow(
                    tblPersons, getString(R.string.persons_to_buy_count),
                    PriceFormatter.formatAmount(
                        saleCount.toDouble()
                    ) + " " + getString(R.string.person) + " (" +
                            AppUtils.wrapSmall(
                                PriceFormatter.formatAmount(
                                    totalDiscount
                                ) + " " + currency + ")"
                            ),
                    ReportQueries.personByDebtKey
                )
                addReportRow(
                    tblPersons,
                    getString(R.string.persons_to_sell_count),
                    PriceFormatter.formatAmount(
                        returnCount.toDouble()
                    ) + " " + getString(R.string.person) + " (" +
                            AppUtils.wrapSmall(
                                PriceFormatter.formatAmount(
                                    totalCost
                                ) + " " + currency + ")"
                            ),
                    ReportQueries.personByRequestKey
                )
            }

            // Top rows appear only when the amount is above zero. The key is a base key plus "@"
            // plus the id; addReportRow splits off the base key for ActivityTops.
            if (topPersonAmount > 0) addReportRow(
                tblPersons, getString(R.string.rptMaxBuyPerson),
                PriceFormatter.formatAmount(
                    topPersonAmount
                ) + " " + currency + "<br>" + getString(R.string.personName) + " : " + topPersonName,
                ReportQueries.mostBuyKey + "@" + topPersonId
            )
            if (topProductAmount > 0) addReportRow(
                tblPersons, getString(R.string.rptMaxPayPerson),
                PriceFormatter.formatAmount(
                    topProductAmount
                ) + " " + currency + "<br>" + getString(R.string.personName) + " : " + topProductName,
                ReportQueries.mostPayKey + "@" + topProductId
            )
            if (topServiceAmount > 0) addReportRow(
                tblPersons, getString(R.string.rptMaxSellPerson),
                PriceFormatter.formatAmount(
                    topServiceAmount
                ) + " " + currency + "<br>" + getString(R.string.personName) + " : " + topServiceName,
                ReportQueries.mostSellKey + "@" + topServiceId
            )
            if (topSkuAmount > 0) addReportRow(
                tblPersons, getString(R.string.rptMaxReceivePerson),
                PriceFormatter.formatAmount(
                    topSkuAmount
                ) + " " + currency + "<br>" + getString(R.string.personName) + " : " + topSkuName,
                ReportQueries.mostReceiveKey + "@" + topSkuId
            )
        }
        return lytPerson
    }

    /**
     * This zeroes its fields and sets isDateRangeSet again, so it gives the same result whether or
     * not it runs first.
     */
    fun buildBenefitsReport(): ViewGroup {
        // Builds the profit section. ReportHelper and ReportLoader fill the totals, and the last
        // row subtracts the costs from benefit.
        val lytBenefit = CollapsibleLayout(self, title = getString(R.string.benefitsTitle))
        val tblBenefit = TableLayout(self)
        lytBenefit.lytBody.addView(tblBenefit)

        isDateRangeSet = toMillis > 0 && fromMillis > 0
        benefit = 0.0
        personTotal = 0.0
        costTotal = 0.0
        netBalance = 0.0
        serviceCost = 0.0
        sellTotal = 0.0
        buyTotal = 0.0

        // These passes fill benefit, serviceCost, personTotal, costTotal and netBalance before any
        // row reads them.
        ReportHelper.fillReport(this)
        ReportLoader.loadCosts(this)
        ReportLoader.sumInputOutputValues()
        ReportLoader.sumServiceFixPrices()

        // The title gets a small second line that shows serviceCost in the currency.
        addReportRow(
            tblBenefit,
            getString(R.string.reportBenefits) +
                    "<br>" + AppUtils.wrapSmall(
                "با احتساب " + PriceFormatter.formatAmount(
                    serviceCost
                ) + " " + currency + " هزینه تمام شده خدمات"
            ),
            PriceFormatter.formatAmount(
                benefit
            ) + " " + currency,
            "Benefit"
        )
        addReportRow(
            tblBenefit, getString(R.string.reportBenefitsPersons),
            PriceFormatter.formatAmount(
                personTotal
            ) + " " + currency, ""
        )
        addReportRow(
            tblBenefit, getString(R.string.reportBenefitsAuction),
            PriceFormatter.formatAmount(
                costTotal
            ) + " " + currency, ""
        )
        addReportRow(
            tblBenefit, getString(R.string.reportBenefitsInventory),
            PriceFormatter.formatAmount(
                netBalance
            ) + " " + currency, ""
        )
        // Net row: benefit minus costTotal, personTotal and netBalance. For example, 1000 − 200 −
        // 100 − 50 gives 650.
        addReportRow(
            tblBenefit, getString(R.string.rptBenefitNet),
            PriceFormatter.formatAmount(
                AppUtils.sumDoubles(
                    benefit,
                    -costTotal,
                    -personTotal,
                    -netBalance
                )
            ) + " " + currency, ""
        )

        ReportHelper.processProductSkus(this)
        ReportHelper.calculateInventoryValue(this)
        // The rows about the inventory's value appear only for all-time reports, since they
        // describe the current state rather than a period.
        if (!isDateRangeSet) {
            if (PremiumManager.hasMultipleStores()) {
                // One row per active store, each with its own inventory value, and only when the
                // premium multi-store feature is on and more than one store is active.
                if (StoreTable.getActiveStoreIds().size > 1) {
                    for (it in StoreTable.getActiveStoreIds().iterator()) {
                        addReportRow(
                            tblBenefit, getString(R.string.dataBaseValue)
                                    + " | " + StoreTable.getStoreName(it),
                            PriceFormatter.formatAmount(
                                ReportHelper.calculateInventoryValue(this, it)
                            ) + " " + currency, ""
                        )
                    }
                }
            }
            // processProductSkus and calculateInventoryValue run before these rows read buyTotal
            // and sellTotal.
            addReportRow(
                tblBenefit, getString(R.string.reportInventoryPurchase),
                PriceFormatter.formatAmount(
                    buyTotal
                ) + " " + currency, "sarmayeBuy"
            )
            addReportRow(
                tblBenefit, getString(R.string.dataBaseValue),
                PriceFormatter.formatAmount(
                    sellTotal
                ) + " " + currency, "sarmayeSell"
            )
        }
        return lytBenefit
    }

    /**
     * Builds the cash and stock section from six ReportLoader passes. The rows show the counts of
     * funds, accounts and cheques, plus the deposit, withdrawal, cost and stock amounts.
     */
    fun buildStockReport(): ViewGroup {
        val stockLyt = CollapsibleLayout(self, title = getString(R.string.rptStockTitle))
        val tblStock = TableLayout(self)
        stockLyt.lytBody.addView(tblStock)
        // Zeroes every field this section reads. costTotal is also used by the benefits section,
        // so it is reset here and loaded again by loadCosts below.
        purchaseCount = 0
        purchaseAmount = 0
        inventoryIn = 0.0
        inventoryOut = 0.0
        stockValue = 0.0
        stockCost = 0.0
        costTotal = 0.0
        stockTotal = 0.0
        serviceCount = 0
        serviceQuantity = 0
        stockRemaining = 0.0

        isDateRangeSet = toMillis > 0 && fromMillis > 0
        // The six loader passes must finish before the rows below read the fields they fill.
        ReportLoader.loadFundAccountsOfOtherType(this)
        ReportLoader.loadFundAccounts(this)
        ReportLoader.loadDeposits(this)
        ReportLoader.loadWithdrawals(this)
        ReportLoader.loadCosts(this)
        ReportLoader.loadCheques(this)
        addReportRow(
            tblStock, getString(R.string.rptFundListTitle),
            PriceFormatter.formatAmount(
                purchaseCount.toDouble()
            ) + " " + getString(R.string.count) + " ", ReportQueries.fundList
        )
        addReportRow(
            tblStock, getString(R.string.rptAccListTitle),
            PriceFormatter.formatAmount(
                purchaseAmount.toDouble()
            ) + " " + getString(R.string.count) + " ", ReportQueries.accList
        )
        addReportRow(
            tblStock, getString(R.string.rptDepositToFundTitle),
            PriceFormatter.formatAmount(
                inventoryIn
            ) + " " + currency, ReportQueries.depositToFundKey
        )
        addReportRow(
            tblStock, getString(R.string.rptDepositToAccTitle),
            PriceFormatter.formatAmount(
                inventoryOut
            ) + " " + currency, ReportQueries.depositToAccKey
        )
        addReportRow(
            tblStock, getString(R.string.rptWithdrawalFromFundTitle),
            PriceFormatter.formatAmount(
                stockValue
            ) + " " + currency, ReportQueries.withdrawalFromFundKey
        )
        addReportRow(
            tblStock, getString(R.string.rptWithdrawalFromAccTitle),
            PriceFormatter.formatAmount(
                stockCost
            ) + " " + currency, ReportQueries.withdrawalFromAccKey
        )
        // This row uses the plain key "cost", so it gets the details and export buttons.
        addReportRow(
            tblStock, getString(R.string.reportBenefitsAuction),
            PriceFormatter.formatAmount(costTotal) + " " + currency, "cost"
        )
        addReportRow(
            tblStock, getString(R.string.rptreceivedChequeTitle),
            PriceFormatter.formatAmount(
                serviceCount.toDouble()
            ) + " " + getString(R.string.item) + " ", ReportQueries.receivedChequeKey
        )
        addReportRow(
            tblStock, getString(R.string.rpt_payedChequeTitle),
            PriceFormatter.formatAmount(
                serviceQuantity.toDouble()
            ) + " " + getString(R.string.item) + " ", ReportQueries.payedChequeKey
        )
        addReportRow(
            tblStock, getString(R.string.goodsMostSoledTitle),
            PriceFormatter.formatAmount(
                stockTotal
            ) + " " + currency, ""
        )
        addReportRow(
            tblStock, getString(R.string.reportStockRemind),
            PriceFormatter.formatAmount(
                stockRemaining
            ) + " " + currency, ""
        )
        return stockLyt
    }

    /**
     * Builds the products section. isSetted decides whether the top-product rows and the expiry
     * and low-stock rows are added.
     */
    fun buildProductsReport(): ViewGroup {
        val lytProducts = CollapsibleLayout(self, title = getString(R.string.rptProductTitle))
        val tblProducts = TableLayout(self)
        lytProducts.lytBody.addView(tblProducts)
        isDateRangeSet = toMillis > 0 && fromMillis > 0
        // True only when all products are selected. With a product selection, the top and warning
        // rows are left out.
        val isSetted = chkProducts.isChecked
        topBoughtAmount = 0.0
        topBoughtId = 0
        topSoldAmount = 0.0
        topSoldId = 0
        totalPurchase = 0.0
        totalTax = 0.0
        itemCount = 0
        totalSaleCount = 0
        totalSales = 0.0
        netProfit = 0.0
        totalReturn = 0.0
        itemQuantity = 0
        expiringSoonCount = 0
        lowInventoryCount = 0
        // The four ProductHelper passes fill the totals and the top-product ids shown below.
        ProductHelper.loadProductList(this)
        ProductHelper.loadInOutReport(this)
        ProductHelper.loadProductTotals(this)
        ProductHelper.findMaxProducts(this)
        // The same count row, labelled as a total for all-time reports and as "in this period"
        // when a range is set.
        if (!isDateRangeSet) addReportRow(
            tblProducts, getString(R.string.totalCountOfProducts),
            PriceFormatter.formatAmount(
                totalSaleCount.toDouble()
            ) + " " + getString(R.string.type) + " ", ReportQueries.productList
        )
        else addReportRow(
            tblProducts, getString(R.string.countProductInTime),
            PriceFormatter.formatAmount(
                totalSaleCount.toDouble()
            ) + " " + getString(R.string.type) + " ", ReportQueries.productList
        )
        addReportRow(
            tblProducts, getString(R.string.reportProductsInput),
            PriceFormatter.formatAmount(
                totalSales
            ) + " " + getString(R.string.type) + " ", ReportQueries.inputKey
        )
        addReportRow(
            tblProducts, getString(R.string.reportProductsOutput),
            PriceFormatter.formatAmount(
                totalReturn
            ) + " " + getString(R.string.type) + " ", ReportQueries.outputKey
        )
        // Inventory-state rows are shown only for all-time reports.
        if (!isDateRangeSet) {
            addReportRow(
                tblProducts, getString(R.string.priceWithSaleFactors),
                PriceFormatter.formatAmount(
                    totalPurchase
                ) + " " + getString(R.string.type) + " ", ""
            )
            addReportRow(
                tblProducts, getString(R.string.rptProductInventoryCountTitle),
                PriceFormatter.formatAmount(
                    itemCount.toDouble()
                ) + " " + getString(R.string.type) + " ", ReportQueries.goodsByInventoryKey
            )
            addReportRow(
                tblProducts, getString(R.string.rptProductNoInventoryCount),
                PriceFormatter.formatAmount(
                    itemQuantity.toDouble()
                ) + " " + getString(R.string.type) + " ", ReportQueries.goodsByNoInventoryKey
            )
        }
        addReportRow(
            tblProducts, getString(R.string.reportProductsInventoryInput),
            PriceFormatter.formatAmount(netProfit) + " " + currency, ""
        )
        addReportRow(
            tblProducts, getString(R.string.reportProductsInventoryOutput),
            PriceFormatter.formatAmount(totalTax) + " " + currency, ""
        )
        // The unit and name are looked up from topBoughtId, and the row appears only if some
        // amount above zero was found.
        if (isSetted && topBoughtAmount > 0) addReportRow(
            tblProducts, getString(R.string.rptMaxInputProduct),
            PriceFormatter.formatAmount(
                topBoughtAmount
            ) + " " + Product.getUnitOrDefault(topBoughtId) + "<br> " + getString(R.string.product) + " : " + Product.getName(
                topBoughtId
            ), ReportQueries.mostInputKey
        )
        if (isSetted && topSoldAmount > 0) addReportRow(
            tblProducts, getString(R.string.rptMaxOutputProduct),
            PriceFormatter.formatAmount(
                topSoldAmount
            ) + " " + Product.getUnitOrDefault(topSoldId) + "<br> " + getString(R.string.product) + " : " + Product.getName(
                topSoldId
            ), ReportQueries.mostOutputKey
        )
        // The expiry and low-inventory counts are loaded only here, and only when all products are
        // selected and no range is set.
        if (isSetted && !isDateRangeSet) {
            ProductHelper.loadExpireSoonReport(this)
            ProductHelper.loadLowInventoryReport(this)
            addReportRow(
                tblProducts, getString(R.string.productExpiringSoon),
                PriceFormatter.formatAmount(
                    expiringSoonCount.toDouble()
                ) + " " + getString(R.string.productName), "product_by_expire_soon"
            )
            addReportRow(
                tblProducts, getString(R.string.numberOfLowInventoryProducts),
                PriceFormatter.formatAmount(
                    lowInventoryCount.toDouble()
                ) + " " + getString(R.string.productName), "product_by_low_inventory"
            )
        }
        return lytProducts
    }

    /**
     * Inflates one table row for a report table. The label and value may hold HTML. A non-empty
     * key adds the details and export buttons, and "most…" keys get a details button that opens
     * ActivityTops.
     */
    fun addReportRow(
        tb: TableLayout,
        title: String,
        desc: String,
        key: String?
    ) {
        val row = layoutInflater.inflate(R.layout.ra_report_line, null) as TableRow
        val tvTitle = row.findViewById<TextView>(R.id.tvTitle)
        val btn1 = row.findViewById<TextView>(R.id.btn1)
        val btn2 = row.findViewById<TextView>(R.id.btn2)
        val tvDesc = row.findViewById<TextView>(R.id.tvDesc)
        // fromHtml is needed because titles and values contain "<br>" and the output of wrapSmall
        // and wrapBold.
        tvTitle.text = Html.fromHtml(title)
        tvDesc.text = Html.fromHtml(desc)

        // The colours are re-read on every call from the current theme resources.
        rowColorA = ContextCompat.getColor(this, R.color.colorBgButtonA)
        rowColorB = ContextCompat.getColor(this, R.color.colorBgButtonB)
        val `object`: Any?
        var lastBgColor = 0
        // The new row's colour depends on the previous row. If the last row has colour B the new
        // one gets A, otherwise B. An empty table gives B, A, B, A from the first row on.
        `object` = if (tb.getChildCount() > 0) {
            val lastRow = tb.getChildAt(tb.getChildCount() - 1)
            lastRow.getBackground()
        } else {
            null
        }
        if (`object` is ColorDrawable) {
            lastBgColor = `object`.color
        }
        // alternate row colors
        if (lastBgColor == rowColorB) {
            row.setBackgroundColor(rowColorA)
        } else {
            row.setBackgroundColor(rowColorB)
        }

        // A long press copies the raw title and value strings, HTML included. Returning false
        // leaves the event unconsumed.
        row.setOnLongClickListener { v: View? ->
            AppUtils.copyToClipboard(
                this,
                title + " : " + desc
            )
            AppUtils.showToastRes(this, R.string.copied)
            false
        }
        // The details button opens ActivityReportDetails with the key and the bounds that are
        // current when it is tapped. The export button keeps the title and opens the export
        // chooser.
        if (key != null && key.length >= 1) {
            btn2.visibility = View.VISIBLE
            btn1.visibility = View.VISIBLE
            btn1.setOnClickListener { v: View? ->
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("reportName", key)
                        .putExtra("startDate", fromDate)
                        .putExtra("endDate", toDate)
                        .putExtra("toMillis", toMillis)
                        .putExtra("fromMillis", fromMillis)
                )
            }
            btn2.setOnClickListener { v: View? ->
                reportTitle = title
                showExportChoice(key)
            }
        } else {
            // INVISIBLE rather than GONE keeps the empty button space, so rows with and without
            // buttons stay aligned.
            btn1.visibility = View.INVISIBLE
            btn2.visibility = View.INVISIBLE
        }

        // contains is used because top keys have the "@id" suffix added in buildPersonsReport.
        // These rows swap the export button for a details button and drop the first button.
        if (key!!.contains(ReportQueries.mostBuyKey) ||
            key.contains(ReportQueries.mostPayKey) ||
            key.contains(ReportQueries.mostSellKey) ||
            key.contains(ReportQueries.mostReceiveKey) ||
            key.contains(ReportQueries.mostInputKey) ||
            key.contains(ReportQueries.mostOutputKey)
        ) {
            btn1.visibility = View.GONE
            btn2.text = getString(R.string.details)
            btn2.setOnClickListener { v: View? ->
                val info: String
                // Builds the period text from the selector index rather than the stored bounds.
                // Presets compute their start date again from today's date.
                when (time_selector.currentSelectedItem) {
                    0 -> info = getString(R.string.time_slice) +
                            "  " + AppUtils.wrapBold(fromDateView.string) + "  " +
                            getString(R.string.until) + "  " + AppUtils.wrapBold(toDateView.string)

                    1 -> {
                        val last_month_date =
                            "" + AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -29)
                        info = getString(R.string.time_slice) + "  " + AppUtils.wrapBold(last_month_date) +
                                "  " + getString(R.string.until) + "  " + AppUtils.wrapBold(
                            AppUtils.getPersianToday()
                        )
                    }

                    2 -> {
                        val last_week_date =
                            "" + AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -6)
                        info = getString(R.string.time_slice) + "  " + AppUtils.wrapBold(last_week_date) +
                                "  " + getString(R.string.until) + "  " + AppUtils.wrapBold(
                            AppUtils.getPersianToday()
                        )
                    }

                    3 -> info = getString(R.string.time_slice) + "   " +
                            AppUtils.wrapBold(AppUtils.getPersianToday()) + "   " +
                            getString(R.string.until) + "   " +
                            AppUtils.wrapBold(AppUtils.getPersianToday())

                    4 -> info = getString(R.string.all)
                    else -> info = ""
                }

                // Only the part of the key before "@" is sent, so ActivityTops gets the base
                // report key and the date numbers.
                startActivity(
                    Intent(this, ActivityTops::class.java)
                        .putExtra("reportName", key.split("@").toTypedArray()[0])
                        .putExtra("startDate", fromDate)
                        .putExtra("endDate", toDate)
                        .putExtra("info", info)
                )
            }
        }

        // The row is added last, so the colour check on the next call sees this row's background.
        tb.addView(row)
    }

    /**
     * On every resume this checks access, then handles any rows left in excelArray by an export
     * started from this screen.
     */
    override fun onResume() {
        super.onResume()
        // When canAccess returns true for viewReportPart, a no-access toast is shown,
        // ActivityCounter is opened and this screen finishes without further work.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewReportPart, 0)) {
            AppUtils.showToastRes(this, R.string.no_access)
            startActivity(Intent(this, ActivityCounter::class.java))
            finish()
            return
        }
        // Nothing happens unless export rows are waiting in excelArray.
        if (excelArray.size > 0) {
            if (exportPdf) {
                // The file name is a timestamp inside the app's document folder, so each export
                // gets its own path.
                val path = SupermarketApp.docDirectory + AppUtils.getFileSafeTimestamp() + ".pdf"
                ActivityPdf.title = ActivityReportDetails.lastTitle
                ActivityPdf.savePath = path
                // Rows are copied into ActivityPdf's static list and excelArray is emptied, so the
                // next resume does not export them again.
                ActivityPdf.arrayList = ArrayList<XlsRow>()
                ActivityPdf.arrayList.clear()
                ActivityPdf.arrayList.addAll(excelArray)
                excelArray.clear()
                ActivityPdf.showColumnSelect = true
                val i = Intent(this, ActivityPdf::class.java)
                startActivity(i)
            } else ExcelExporter.showExportDialog(this, excelArray, "excel_" + AppUtils.getFileSafeTimestamp(), null)
        }
    }


    /**
     * Adds one removable tag to the given box, chosen by which box was passed. Product tags parse
     * a "product<id>" or "sku<id>" string. Person and service tags use doc_id. Each remove button
     * also drops the id from its selection and clears results.
     */
    fun createTagAddToFlex(flexbox: MyFlexView, doc_id: Long, product_sdk_id: String) {
        if (flexbox == flexProducts) {
            var productId = 0L
            var skuId = 0L
            // "product42" gives productId 42 and a product tag, and "sku7" gives skuId 7 and a sku
            // tag. A string with neither prefix leaves both at zero and takes the sku branch.
            if (product_sdk_id.contains("product")) productId =
                product_sdk_id.replace("product", "").toLong()
            if (product_sdk_id.contains("sku")) skuId = product_sdk_id.replace("sku", "").toLong()
            // The tag text is the product name, and tapping it opens that product.
            if (productId > 0) {
                val flexView = ViewFactory.inflateItemView(
                    this,
                    Product.getName(productId)) {
                    Product.openViewProduct(self, productId)
                }
                // The prefixed string is stored as the tag so the selection callback can compare
                // tags with selected ids.
                flexView.tag = product_sdk_id
                flexbox.addFlexItem(flexView)
                val btnRemove = flexView.findViewById<View>(R.id.btnRemove)
                // Removing the tag also removes the id from selectedProducts, so the next
                // calculation and the next picker launch no longer include it.
                btnRemove.setOnClickListener { v: View? ->
                    flexbox.removeItem(flexView)
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            } else {
                // The sku branch works the same way, with the sku name and sku screen.
                val flexView = ViewFactory.inflateItemView(
                    this, SkuQueries.getName(skuId)
                ) { SkuQueries.openSku(self, skuId) }
                flexView.tag = product_sdk_id
                flexbox.addFlexItem(flexView)
                val btnRemove = flexView.findViewById<View>(R.id.btnRemove)
                btnRemove.setOnClickListener { v: View? ->
                    flexbox.removeItem(flexView)
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            }
        } else if (flexbox == flexPersons) {
            val flexView = ViewFactory.inflateItemView(
                this, Person.getName(doc_id)
            ) { Person.openPersonView(self, doc_id) }
            // Person and service tags store the Long id, matching the casts in the selection
            // callbacks.
            flexView.tag = doc_id
            flexbox.addFlexItem(flexView)
            val removeBtn = flexView.findViewById<View>(R.id.btnRemove)
            removeBtn.setOnClickListener { v: View? ->
                flexbox.removeItem(flexView)
                selectedPersons.remove(doc_id)
                lytAll.removeAllViews()
            }
        } else if (flexbox == flexServices) {
            val flexView = ViewFactory.inflateItemView(
                this,
                ServiceRepository.getServiceName(doc_id)
            ) { ServiceRepository.startViewService(self, doc_id) }
            flexView.tag = doc_id
            flexbox.addFlexItem(flexView)
            val removeBtnS = flexView.findViewById<View>(R.id.btnRemove)
            removeBtnS.setOnClickListener { v: View? ->
                flexbox.removeItem(flexView)
                selectedServices.remove(doc_id)
                lytAll.removeAllViews()
            }
        }
    }

    /** Zeroes and recounts the expiring-soon and low-inventory warnings. */
    fun calculateAlertCounts() = ResetReportCountsAction(this)()

    /**
     * Shared state for the report screen and its helpers. Every builder first resets the totals it
     * displays, so values stay only until the next calculation.
     */
    companion object {
        fun nowMillis() = System.currentTimeMillis()

        /** Midnight at the start of today. */
        fun todayMillis() = AppUtils.persianDateToMillis(AppUtils.getPersianToday())

        // Rows waiting to be exported; onResume turns them into a PDF or Excel file.
        lateinit var excelArray: ArrayList<XlsRow>
        lateinit var chkPersons: CheckBox
        lateinit var chkProducts: CheckBox
        lateinit var chkServices: CheckBox
        lateinit var selectedPersons: ArrayList<Long>
        lateinit var selectedProducts: ArrayList<String>
        lateinit var selectedServices: ArrayList<Long>

        // True only when both millisecond bounds are above zero. Builders recompute it before
        // using it.
        var isDateRangeSet = false
        // Millisecond bounds; toMillis is one day after the end date's value, so the last day is
        // included.
        var fromMillis: Long = 0
        var toMillis: Long = 0
        // Date numbers passed to the details, tops and export screens as "startDate" and
        // "endDate".
        var fromDate: Long = 0
        var toDate: Long = 0

        // products report
        var topBoughtAmount = 0.0
        var topBoughtId: Long = 0
        var topSoldAmount = 0.0
        var topSoldId: Long = 0
        var saleFactorsPrice = 0.0
        var totalTax = 0.0
        var noInventoryCount = 0
        var totalSaleCount: Long = 0
        var expiringSoonCount = 0
        var lowInventoryCount: Long = 0
        var totalSales = 0.0
        var productsInventoryIn = 0.0
        var totalReturn = 0.0
        var productsInventoryOut = 0.0

        // persons report
        var topPersonAmount = 0.0
        var topProductAmount = 0.0
        var topServiceAmount = 0.0
        var topSkuAmount = 0.0
        var topPersonName = ""
        var topPersonId: Long = 0
        var topProductName = ""
        var topProductId: Long = 0
        var topServiceName = ""
        var topServiceId: Long = 0
        var topSkuName = ""
        var topSkuId: Long = 0
        // saleCount and returnCount are the person counts in the two all-time balance rows, each
        // paired with totalDiscount or totalCost.
        var saleCount = 0
        var returnCount = 0
        var totalDiscount = 0.0
        var totalCost = 0.0
        var personCount = 0
        var personSales = 0.0
        var personDebt = 0.0
        var personBalance = 0.0
        var personDebit = 0.0
        var personPaid = 0.0

        // stock report
        var purchaseCount = 0
        var purchaseAmount = 0
        var depositToFund = 0.0
        var depositToAcc = 0.0
        var withdrawalFromFund = 0.0
        var stockTotal = 0.0
        var costTotal = 0.0
        var stockValue = 0.0
        var itemCount = 0
        var itemQuantity = 0
        var mostSoldGoodsValue = 0.0
        var stockRemaining = 0.0

        // benefits report
        var serviceCost = 0.0
        var benefit = 0.0
        var personTotal = 0.0
        var inventoryOut = 0.0
        var inventoryIn = 0.0
        var netProfit = 0.0
        var totalPurchase = 0.0
        var netBalance = 0.0
        var buyTotal = 0.0
        var sellTotal = 0.0
        var stockCost = 0.0
        var serviceCount = 0
        var serviceQuantity = 0

        // The helpers read and write these fields through Java-style accessors.
        @JvmName("chkPersonsBox") fun getChkPersons() = chkPersons
        // The explicit JvmName gives each function a JVM name apart from the property's own
        // generated getter, which would otherwise have the same signature.
        @JvmName("chkProductsBox") fun getChkProducts() = chkProducts
        @JvmName("chkServicesBox") fun getChkServices() = chkServices
        @JvmName("selectedPersonIds") fun getSelectedPersons() = selectedPersons
        @JvmName("selectedProductIds") fun getSelectedProducts() = selectedProducts
        @JvmName("selectedServiceIds") fun getSelectedServices() = selectedServices
        @JvmName("excelRows") fun getExcelArray() = excelArray
        @JvmName("fromDateValue") fun getFromDate() = fromDate
        @JvmName("toDateValue") fun getToDate() = toDate
        @JvmName("dateRangeSet") fun isDateRangeSet() = isDateRangeSet
        @JvmName("personTotalValue") fun getPersonTotal() = personTotal
        // The getter and setter share one JVM name but differ in parameters, so they are overloads
        // for the helper code.
        @JvmName("personTotalValue") fun setPersonTotal(value: Double) { personTotal = value }
        @JvmName("benefitValue") fun getBenefit() = benefit
        @JvmName("benefitValue") fun setBenefit(value: Double) { benefit = value }
        @JvmName("buyTotalValue") fun getBuyTotal() = buyTotal
        @JvmName("buyTotalValue") fun setBuyTotal(value: Double) { buyTotal = value }
        // Only a setter is declared for sellTotal; the all-time benefits row reads the field
        // directly.
        @JvmName("sellTotalValue") fun setSellTotal(value: Double) { sellTotal = value }
    }

}
