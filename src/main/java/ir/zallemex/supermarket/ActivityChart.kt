/*
 * Draws a line chart of one person's buys, sells, payments, receipts, returns and running debt,
 * and reads them from the database again on every redraw. onCreate checks access, reads the person
 * id, wires the period and zoom selectors and builds one colored checkbox per series.
 * addCheckBoxes has to run before refreshChart, because refreshChart reads every checkbox.
 * refreshChart queries four tables, merges rows of the same kind and date, appends running-balance
 * entries, keeps those inside start_date_stamp..end_date_stamp and passes the checked series to
 * the chart. The show* period methods and the from/to date pickers only set those two stamps and
 * then redraw.
 */
package ir.zallemex.supermarket

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import ir.zallemex.supermarket.back_from_buy_sale.BackFromBuySaleDao
import ir.zallemex.supermarket.cheque.ChequeDao
import ir.zallemex.supermarket.marketer.MarketerManager
import ir.zallemex.supermarket.person.buy_sell.BuySellDao
import ir.zallemex.supermarket.person.pay_recive.PayReciveDao
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import lecho.lib.hellocharts.gesture.ZoomType
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView
import tools.Constants
import tools.CursorUtils
import tools.DisplayUtils
import tools.MoneyFormatter
import tools.MyAsynTaskNew
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.ViewFactory
import tools.custom_views.flexbox.FlexboxLayout
import tools.custom_views.my_selector.MySelector

class ActivityChart : ActivityRoot() {
    /**
     * Person whose records are charted. It comes from the "person_id" extra and is -1 when the
     * extra is missing; any value not above 0 closes the screen.
     */
    private var personId: Long = 0
    /**
     * Series colors are loaded in onCreate. Each one tints and colors its checkbox and the
     * matching chart line.
     */
    private var buyColor = 0
    private var sellColor = 0
    private var payColor = 0
    private var receiveColor = 0
    private var backFromSellColor = 0
    private var backFromBuyColor = 0
    private var debtColor = 0
    lateinit var lytDate: LinearLayout
    lateinit var txtDateView: TextView
    lateinit var chart: LineChartView
    lateinit var lytCheckBoxes: FlexboxLayout
    lateinit var chkBuy: CheckBox
    lateinit var chkSell: CheckBox
    lateinit var chkPay: CheckBox
    lateinit var chkRecive: CheckBox
    lateinit var chkBackFromBuy: CheckBox
    lateinit var chkBackFromSell: CheckBox
    lateinit var chkDebt: CheckBox
    lateinit var timeSelector: MySelector
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    private var startTimeMillis: Long = 0
    private var endTimeMillis: Long = 0
    /**
     * Inclusive date-stamp bounds for the range filter in refreshChart. The filter applies only
     * when both are above 0, so 0 means no limit.
     */
    private var start_date_stamp: Long = 0
    private var end_date_stamp: Long = 0
    private var task: MyAsynTaskNew? = null
    /**
     * Kind codes stored in ChartEntry.type. Each one selects one series, one checkbox and one sign
     * in the running balance.
     */
    private var buyType = 1
    private var sellType = 2
    private var payType = 3
    private var receiveType = 4
    private var backFromBuyType = 5
    private var backFromSellType = 6
    private var debtType = 7
    private var axisColor: String = "#55888888"
    private var lastText: String = ""
    /*Overrides*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)
        personId = intent.getLongExtra("person_id", -1)
        val lytAll = findViewById<LinearLayout>(R.id.lytAll)
        timeSelector = findViewById(R.id.time_selector)
        chart = findViewById(R.id.chart_top)
        lytDate = findViewById(R.id.lytDate)
        setupToolbar(false)
        // Without access, or when the current role is blocked, a toast is shown and the screen
        // closes before anything else is built.
        if (MarketerManager.hasAccess() && !MarketerManager.isBlocked(MarketerManager.currentRole(), 0)) {
            val lytRoot: LinearLayout = findViewById(R.id.lytRoot)
            // Range text for the last-month and last-week choices. It is inserted as the third
            // child of lytRoot and stays hidden until one of those choices is picked.
            val txtDate = ViewFactory.createTextView(getActivity(), text = "", gravity = Gravity.CENTER)
            lytRoot.addView(txtDate, 2)
            txtDate.visibility = View.GONE
            txtDateView = txtDate
            fromDateView = findViewById(R.id.from)
            fromDateView.setHintAndDescText(getString(R.string.from_date))
            fromDateView.setDataOrTime1(MyDateView.dateMode())
            toDateView = findViewById(R.id.to)
            toDateView.setHintAndDescText(getString(R.string.toDate))
            toDateView.setDataOrTime1(MyDateView.dateMode())
            // Either picker redraws only once both dates are filled in and in order, as checked by
            // validateDateRange.
            fromDateView.setWork{_,_,_->
                if (validateDateRange(this))
                    refreshChart()
            }
            toDateView.setWork{_,_,_->
                if (validateDateRange(this))
                    refreshChart()
            }

            // Item order matters, because selectItem below picks by index: period is 0 and all is
            // 4.
            timeSelector.addItem(getString(R.string.period)) { showCustomPeriod() }
            timeSelector.addItem(getString(R.string.last_mouth)) { showLastMonth() }
            timeSelector.addItem(getString(R.string.last_week)) { showLastWeek() }
            timeSelector.addItem(getString(R.string.today)) { showToday() }
            timeSelector.addItem(getString(R.string.all)) { showAllRecords() }
            timeSelector.setDescText(getString(R.string.time))

            val mySelector = findViewById<MySelector>(R.id.mySelector)
            mySelector.setDescText(getString(R.string.zoom_type))
            // Zoom choices only change how the chart reacts to gestures; the data is not rebuilt.
            mySelector.addItem(getString(R.string.vertical)) { chart.setZoomType(ZoomType.VERTICAL) }
            mySelector.addItem(getString(R.string.horizontal)) { chart.setZoomType(ZoomType.HORIZONTAL) }
            mySelector.addItem(getString(R.string.all)) { chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL) }
            mySelector.setSelectionLast(true)
            debtColor = ContextCompat.getColor(this, R.color.textAlwaysBlack)
            buyColor = ContextCompat.getColor(this, R.color.buy_color)
            payColor = ContextCompat.getColor(this, R.color.pay_color)
            sellColor = ContextCompat.getColor(this, R.color.sell_color)
            receiveColor = ContextCompat.getColor(this, R.color.recive_color)
            backFromSellColor = ContextCompat.getColor(this, R.color.back_from_sell_color)
            backFromBuyColor = ContextCompat.getColor(this, R.color.back_from_buy_color)
            // Flex container for the series checkboxes, appended as the last child of lytAll.
            lytCheckBoxes = FlexboxLayout(getActivity())
            lytCheckBoxes.setAlignContent(2)
            lytCheckBoxes.setAlignItems(2)
            lytCheckBoxes.setFlexDirection(1)
            lytCheckBoxes.setFlexWrap(1)
            lytCheckBoxes.setJustifyContent(2)
            lytCheckBoxes.setPadding(0, 0, 0, 20)
            lytAll.addView(lytCheckBoxes)
            // The checkboxes must exist before refreshChart reads them. The first draw runs with
            // both stamps at 0, so it shows every record; then the third item added, last week, is
            // selected.
            if (personId > 0) {
                lytCheckBoxes.removeAllViews()
                addCheckBoxes()
                refreshChart()
                timeSelector.selectItem(2, true)
            } else
                finish()
        } else {
            DisplayUtils.showToast(R.string.no_permission)
            finish()
        }
    }
    /*Sets*/
    fun addCheckBoxes() {
        chkDebt = CheckBox(this)
        chkDebt.text = getString(R.string.debt)
        chkDebt.setTextColor(debtColor)
        CompoundButtonCompat.setButtonTintList(chkDebt, ColorStateList.valueOf(debtColor))
        addCheckBoxToLayout(chkDebt)
        chkSell = CheckBox(this)
        chkSell.text = getString(R.string.sell)
        chkSell.setTextColor(sellColor)
        CompoundButtonCompat.setButtonTintList(chkSell, ColorStateList.valueOf(sellColor))
        addCheckBoxToLayout(chkSell)
        chkBuy = CheckBox(this)
        chkBuy.text = getString(R.string.buy)
        chkBuy.setTextColor(buyColor)
        CompoundButtonCompat.setButtonTintList(chkBuy, ColorStateList.valueOf(buyColor))
        addCheckBoxToLayout(chkBuy)
        chkRecive = CheckBox(this)
        chkRecive.text = getString(R.string.recive)
        chkRecive.setTextColor(receiveColor)
        CompoundButtonCompat.setButtonTintList(chkRecive, ColorStateList.valueOf(receiveColor))
        addCheckBoxToLayout(chkRecive)
        chkPay = CheckBox(this)
        chkPay.text = getString(R.string.pay)
        chkPay.setTextColor(payColor)
        CompoundButtonCompat.setButtonTintList(chkPay, ColorStateList.valueOf(payColor))
        addCheckBoxToLayout(chkPay)
        chkBackFromSell = CheckBox(this)
        chkBackFromSell.text = getString(R.string.back_from_sell)
        chkBackFromSell.setTextColor(backFromSellColor)
        CompoundButtonCompat.setButtonTintList(chkBackFromSell, ColorStateList.valueOf(backFromSellColor))
        addCheckBoxToLayout(chkBackFromSell)
        chkBackFromBuy = CheckBox(this)
        chkBackFromBuy.text = getString(R.string.back_from_buy)
        chkBackFromBuy.setTextColor(backFromBuyColor)
        CompoundButtonCompat.setButtonTintList(chkBackFromBuy, ColorStateList.valueOf(backFromBuyColor))
        addCheckBoxToLayout(chkBackFromBuy)
    }
    /**
     * Every box starts checked. isChecked is set before the listener is attached, so building the
     * boxes triggers no redraw; each later toggle reruns refreshChart, which queries all tables
     * again.
     */
    fun addCheckBoxToLayout(itemView: CheckBox) {
        // Set on every call, this top padding replaces the bottom padding given in onCreate.
        lytCheckBoxes.setPadding(0, 20, 0, 0)
        itemView.setPadding(15, 0, 15, 0)
        lytCheckBoxes.addView(itemView)
        itemView.tag = "m"
        itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        itemView.isChecked = true
        itemView.setOnCheckedChangeListener { _, _ ->
            refreshChart()
        }
    }
    /**
     * Rebuilds the chart from scratch on every call: it runs the four queries again, recomputes
     * the balances and replaces the chart data and both viewports.
     */
    fun refreshChart() {
        setToolbarTitle(getString(R.string.person_chart) + ' ' + Person.getNameById(personId))
        val buyValues = ArrayList<PointValue>()
        val payValues = ArrayList<PointValue>()
        val sellValues = ArrayList<PointValue>()
        val reciveValues = ArrayList<PointValue>()
        val backFromBuylValues = ArrayList<PointValue>()
        val backFromSellValues = ArrayList<PointValue>()
        val debtValues = ArrayList<PointValue>()
        val axisValues = ArrayList<AxisValue>()
        val axisValuesLeft = ArrayList<AxisValue>()
        // Holds the per-kind entries first, then the debt entries, then only those in range. Its
        // final order defines each point's x.
        val uniquList = ArrayList<ChartEntry>()
        // Selects rows where the person is buyer or seller and the deleted column is 0. The three
        // queries that follow have the same shape for their own tables.
        var query = "SELECT * FROM buy_sell WHERE (buyer_id = " + personId + " OR seller_id = " + personId +
                " ) and " + BuySellDao.getDeletedColumn() + " = 0"
        var cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            val item = BuySellDao
            val itemId = DisplayUtils.readLong(cursor, item.getIdColumn())
            val amount = DisplayUtils.readDouble(cursor, "amount")
            val date = DisplayUtils.readString(cursor, item.getDateColumn())
            // The row counts as a buy when the owner is the buyer, otherwise as a sell.
            val isMyPurchase = CursorUtils.getLong(cursor, "buyer_id") == Constants.ownerPersonId
            var tempAmount = amount
            // The partnerId of every entry holds this dateTimeToLong value of the row's date. It
            // is the key for merging here and for sorting later.
            val personId_ = DisplayUtils.dateTimeToLong(date)
            // an entry of the same type and date takes over the amount
            for (chartEntry in uniquList) {
                if (isMyPurchase) {
                    if (chartEntry.type == buyType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = DisplayUtils.sumAmounts(tempAmount, chartEntry.amount)
                        tempAmount = 0.0
                    }
                } else {
                    if (chartEntry.type == sellType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = DisplayUtils.sumAmounts(tempAmount, chartEntry.amount)
                        tempAmount = 0.0
                    }
                }
            }
            // Only rows whose positive amount was not merged become new entries, so rows with zero
            // or negative amounts never reach the chart.
            if (tempAmount > 0) {
                val newEntry = ChartEntry()
                newEntry.recordId = itemId
                newEntry.amount = amount
                newEntry.label = date
                newEntry.partnerId = personId_
                newEntry.date = DisplayUtils.dateToStamp(date)
                newEntry.type = if (isMyPurchase) buyType else sellType
                uniquList.add(newEntry)
            }
        }
        cursor.close()
        // Payments go to payType or receiveType depending on whether the owner is the payer. The
        // cheque loop below uses the same types, so a cheque and a cash payment with the same
        // dateTimeToLong value join one entry.
        query = "SELECT * FROM pay_recive WHERE (payer_id = " + personId + " OR receiver_id = " + personId +
                " ) and " + PayReciveDao.getDeletedColumn() + " = 0"
        cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            val itemId = DisplayUtils.readLong(cursor, "pay_recive_id")
            val amount = DisplayUtils.readDouble(cursor, "amount")
            val date = DisplayUtils.readString(cursor, PayReciveDao.getDateColumn())
            val isMyPayment = CursorUtils.getLong(cursor, "payer_id") == Constants.ownerPersonId
            var newAmount = amount
            val personId_ = DisplayUtils.dateTimeToLong(date)
            for (chartEntry in uniquList) {
                if (isMyPayment) {
                    if (chartEntry.type == payType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                } else {
                    if (chartEntry.type == receiveType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                }
            }
            if (newAmount > 0) {
                val newEntry = ChartEntry()
                newEntry.recordId = itemId
                newEntry.amount = amount
                newEntry.label = date
                newEntry.partnerId = personId_
                newEntry.date = DisplayUtils.dateToStamp(date)
                newEntry.type = if (isMyPayment) payType else receiveType
                uniquList.add(newEntry)
            }
        }
        cursor.close()
        query = "SELECT * FROM cheque WHERE (payer_id = " + personId + " OR receiver_id = " + personId +
                " ) and " + ChequeDao.getDeletedColumn() + " = 0"
        cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            // Cheques whose is_passed is 3 are skipped entirely, before any merging or balance.
            if (CursorUtils.getInt(cursor, "is_passed") == 3) continue
            val itemId = DisplayUtils.readLong(cursor, "cheque_id")
            val amount = DisplayUtils.readDouble(cursor, "amount")
            val date = DisplayUtils.readString(cursor, ChequeDao.getDateColumn())
            val isMyPayment = CursorUtils.getLong(cursor, "payer_id") == Constants.ownerPersonId
            var newAmount = amount
            val personId_ = DisplayUtils.dateTimeToLong(date)
            for (chartEntry in uniquList) {
                if (isMyPayment) {
                    if (chartEntry.type == payType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                } else {
                    if (chartEntry.type == receiveType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                }
            }
            if (newAmount > 0) {
                val newEntry = ChartEntry()
                newEntry.recordId = itemId
                newEntry.amount = amount
                newEntry.label = date
                newEntry.partnerId = personId_
                newEntry.date = DisplayUtils.dateToStamp(date)
                newEntry.type = if (isMyPayment) payType else receiveType
                uniquList.add(newEntry)
            }
        }
        cursor.close()
        // For returns, the owner as buyer makes a back-from-buy entry; otherwise the row becomes
        // back-from-sell.
        query = "SELECT * FROM back_buy_sell WHERE (seller_id = " + personId + " OR buyer_id = " + personId +
                " ) and " + BackFromBuySaleDao.getDeletedColumn() + " = 0"
        cursor = G.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            val itemId = DisplayUtils.readLong(cursor, "back_buy_sell_id")
            val amount = DisplayUtils.readDouble(cursor, "amount")
            val date = DisplayUtils.readString(cursor, BackFromBuySaleDao.getDateColumn())
            val isMyPurchase = CursorUtils.getLong(cursor, "buyer_id") == Constants.ownerPersonId
            var newAmount = amount
            val personId_ = DisplayUtils.dateTimeToLong(date)
            for (chartEntry in uniquList) {
                if (isMyPurchase) {
                    if (chartEntry.type == backFromBuyType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                } else {
                    if (chartEntry.type == backFromSellType && chartEntry.partnerId == personId_ && chartEntry.recordId != itemId) {
                        chartEntry.amount = newAmount + chartEntry.amount
                        newAmount = 0.0
                    }
                }
            }
            if (newAmount > 0) {
                val newEntry = ChartEntry()
                newEntry.recordId = itemId
                newEntry.amount = amount
                newEntry.label = date
                newEntry.partnerId = personId_
                newEntry.date = DisplayUtils.dateToStamp(date)
                newEntry.type = if (isMyPurchase) backFromBuyType else backFromSellType
                uniquList.add(newEntry)
            }
        }
        cursor.close()
        // Sorting by partnerId, the dateTimeToLong value, puts entries in time order, so the
        // running balance below accumulates in date order.
        uniquList.sortWith(Comparator { o1, o2 -> o1.partnerId.compareTo(o2.partnerId) })
        // running balance after each entry, added as debt entries
        var balance = 0.0
        val personList = ArrayList<ChartEntry>()
        personList.addAll(uniquList)
        // Iterates a copy because debt entries are appended to uniquList inside the loop. Sells,
        // payments and back-from-sell raise the balance, while buys, receipts and back-from-buy
        // lower it. For example, a sell of 1000 then a receipt of 400 give debt entries of 1000
        // and 600.
        for (chartEntry in personList) {
            if (chartEntry.type == buyType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount * -1)
            } else if (chartEntry.type == sellType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount)
            } else if (chartEntry.type == payType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount)
            } else if (chartEntry.type == receiveType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount * -1)
            } else if (chartEntry.type == backFromSellType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount)
            } else if (chartEntry.type == backFromBuyType) {
                balance = DisplayUtils.sumAmounts(balance, chartEntry.amount * -1)
            }
            // Each debt entry copies its source entry's date fields, so it sorts and filters
            // together with that entry.
            val newEntry = ChartEntry()
            newEntry.recordId = chartEntry.recordId
            newEntry.amount = balance
            newEntry.label = chartEntry.label
            newEntry.date = chartEntry.date
            newEntry.partnerId = chartEntry.partnerId
            newEntry.type = debtType
            uniquList.add(newEntry)
        }
        personList.clear()
        // Balances were computed over all records first, so a narrower range still starts from the
        // balance carried in from earlier dates. Bounds are inclusive, and with either stamp at 0
        // nothing is removed.
        if (start_date_stamp > 0 && end_date_stamp > 0) {
            val tempList = ArrayList<ChartEntry>()
            tempList.addAll(uniquList)
            uniquList.clear()
            for (chartEntry in tempList) {
                if (start_date_stamp <= chartEntry.date && chartEntry.date <= end_date_stamp)
                    uniquList.add(chartEntry)
            }
        }
        // The re-sort is stable, so at equal partnerId the original entries stay ahead of the debt
        // entries appended after them.
        uniquList.sortWith(Comparator { o1, o2 -> o1.partnerId.compareTo(o2.partnerId) })

        // countAmount becomes the length of the longest formatted amount and is passed to
        // leftAxis.p. The four extremes set the viewport.
        var countAmount = 0
        var x = 0
        var maxXPoint = 0.0
        var maxYPoint = 0.0
        // With no entries left, the loop never runs, and these starting values (min 1,000,000, max
        // 0) go straight into the viewport.
        var minXPoint = 1_000_000.0
        var minYPoint = 1_000_000.0

        for (chartEntry in uniquList) {
            // indexOf finds this same object, since ChartEntry does not override equals, so x is
            // the entry's position in the sorted list.
            x = uniquList.indexOf(chartEntry)
            // Debt points sit one step left of their index, at x - 1. Each checked point also adds
            // a left-axis value at its amount and a bottom-axis value with its date label;
            // ChartTouchListener later looks that label up by x.
            if (chartEntry.type == debtType && chkDebt.isChecked) {
                debtValues.add(PointValue(x.toFloat() - 1, chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat() - 1)).setLabel(chartEntry.label))
            }
            if (chartEntry.type == buyType && chkBuy.isChecked) {
                buyValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }
            if (chartEntry.type == payType && chkPay.isChecked) {
                payValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }
            if (chartEntry.type == receiveType && chkRecive.isChecked) {
                reciveValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }
            if (chartEntry.type == sellType && chkSell.isChecked) {
                sellValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }
            if (chartEntry.type == backFromSellType && chkBackFromSell.isChecked) {
                backFromSellValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }

            if (chartEntry.type == backFromBuyType && chkBackFromBuy.isChecked) {
                backFromBuylValues.add(PointValue(x.toFloat(), chartEntry.amount.toFloat()))
                axisValuesLeft.add(AxisValue(chartEntry.amount.toFloat()).setLabel(MoneyFormatter.formatAmount(chartEntry.amount)))
                axisValues.add(AxisValue((x.toFloat())).setLabel(chartEntry.label))
            }
            // Extremes and label width are taken over every entry in range, checked or not, so
            // hiding a series does not change the viewport.
            if (countAmount < MoneyFormatter.formatAmount(chartEntry.amount).length)
                countAmount = MoneyFormatter.formatAmount(chartEntry.amount).length
            if (maxXPoint < x)
                maxXPoint = x.toDouble()
            if (maxYPoint < chartEntry.amount)
                maxYPoint = chartEntry.amount
            if (minXPoint > x)
                minXPoint = x.toDouble()
            if (minYPoint > chartEntry.amount)
                minYPoint = chartEntry.amount
            // balance here is the final running balance from the loop above, so it is the same on
            // every pass.
            if (countAmount < MoneyFormatter.formatAmount(balance).length)
                countAmount = MoneyFormatter.formatAmount(balance).length
            if (maxXPoint < x)
                maxXPoint = x.toDouble()
            if (maxYPoint < balance)
                maxYPoint = balance
            if (minXPoint > x)
                minXPoint = x.toDouble()
            if (minYPoint > balance)
                minYPoint = balance
        }

        val buyLine = Line(buyValues)
        buyLine.u(true)
        buyLine.s(buyColor).t(false)
        val payLine = Line(payValues)
        payLine.u(true)
        payLine.s(payColor).t(false)
        val sellLine = Line(sellValues)
        sellLine.u(true)
        sellLine.s(sellColor).t(false)
        val reciveLine = Line(reciveValues)
        reciveLine.u(true)
        reciveLine.s(receiveColor).t(false)
        val backFromBuyLine = Line(backFromBuylValues)
        backFromBuyLine.u(true)
        backFromBuyLine.s(backFromBuyColor).t(false)
        val backFromSellLine = Line(backFromSellValues)
        backFromSellLine.u(true)
        backFromSellLine.s(backFromSellColor).t(false)
        val debtLine = Line(debtValues)
        debtLine.u(true)
        debtLine.s(debtColor).t(false)
        // The listener gets the same axisValues list used for the bottom axis, so a tapped point's
        // x can be matched to its date label.
        chart.setOnValueTouchListener(ChartTouchListener(axisValues, this))
        // Lines are added in a fixed order (buy, sell, pay, receive, back from sell, back from
        // buy, debt), skipping unchecked ones. ChartTouchListener names a tapped line by its index
        // in this list.
        val lines = ArrayList<Line>()
        if (chkBuy.isChecked)
            lines.add(buyLine)
        if (chkSell.isChecked)
            lines.add(sellLine)
        if (chkPay.isChecked)
            lines.add(payLine)
        if (chkRecive.isChecked)
            lines.add(reciveLine)
        if (chkBackFromSell.isChecked)
            lines.add(backFromSellLine)
        if (chkBackFromBuy.isChecked)
            lines.add(backFromBuyLine)
        if (chkDebt.isChecked)
            lines.add(debtLine)
        val bottomAxis = Axis(axisValues)
        bottomAxis.setName(getString(R.string.date))
        bottomAxis.r(getColorCompat(R.color.textBlack))
        bottomAxis.o(Color.parseColor(axisColor))
        bottomAxis.n(true)
        bottomAxis.setTypeface(G.getTypeface())
        val leftAxis = Axis(axisValuesLeft)
        leftAxis.setName(G.getCurrency())
        leftAxis.r(getColorCompat(R.color.textBlack))
        leftAxis.o(Color.parseColor(axisColor))
        leftAxis.n(true)
        leftAxis.p(countAmount)
        leftAxis.setTypeface(G.getTypeface())
        val data = LineChartData(lines)
        data.m(bottomAxis)
        data.n(leftAxis)
        chart.setLineChartData(data)
        chart.setValueSelectionEnabled(true)
        // Viewport takes left, top, right, bottom: one index of margin on each side and ten
        // percent of the extreme above and below. For example, x from 0 to 9 and amounts from
        // -2000 to 5000 give left -1, right 10, top 5500 and bottom -2200.
        val margin = 1.0
        val marginPercent = 10.0
        val resetZoom = Viewport((minXPoint - margin).toFloat(), (maxYPoint + maxYPoint / marginPercent).toFloat(), (maxXPoint + margin).toFloat(), (minYPoint - Math.abs(minYPoint) / marginPercent).toFloat())
        // Setting the maximum and the current viewport to the same box opens the chart fully
        // zoomed out after every redraw.
        chart.setMaximumViewport(resetZoom)
        chart.setCurrentViewport(resetZoom)
    }
    /**
     * Clears both stamps so refreshChart applies no date filter, and hides the custom date row and
     * the range text.
     */
    fun showAllRecords() {
        task?.stop()
        lytDate.visibility = View.GONE
        startTimeMillis = 0
        endTimeMillis = 0
        start_date_stamp = 0
        end_date_stamp = 0
        txtDateView.visibility = View.GONE
        refreshChart()
    }
    /**
     * Only shows the date pickers and clears the stamps. It does not redraw, so the chart stays as
     * it was until both pickers pass validateDateRange.
     */
    fun showCustomPeriod() {
        task?.stop()
        lytDate.visibility = View.VISIBLE
        startTimeMillis = 0
        endTimeMillis = 0
        start_date_stamp = 0
        end_date_stamp = 0
        txtDateView.visibility = View.GONE
    }
    /**
     * The range runs from today minus 30 days through today, inclusive. The millis fields are set
     * too (86400000 ms is one day, 2592000000 ms is 30 days), but refreshChart reads only the
     * stamps.
     */
    fun showLastMonth() {
        task?.stop()
        lytDate.visibility = View.GONE
        endTimeMillis = DisplayUtils.dateToMillis(DisplayUtils.todayDate()) + 86400000
        startTimeMillis = ActivityReportRoot.currentMillis() - 2592000000L
        end_date_stamp = DisplayUtils.todayStamp()
        start_date_stamp = DisplayUtils.dateToStamp(DisplayUtils.minusDays(DisplayUtils.todayDate(), 30))
        val txt = getString(R.string.from) + " " + DisplayUtils.minusDays(DisplayUtils.todayDate(), 30) + "     " + getString(R.string.to) + "     " + DisplayUtils.todayDate()
        txtDateView.text = txt
        txtDateView.visibility = View.VISIBLE
        refreshChart()
    }
    /**
     * Works like showLastMonth with 7 days; 604800000 ms is 7 days.
     */
    fun showLastWeek() {
        task?.stop()
        lytDate.visibility = View.GONE
        endTimeMillis = DisplayUtils.dateToMillis(DisplayUtils.todayDate()) + 86400000
        startTimeMillis = ActivityReportRoot.currentMillis() - 604800000
        end_date_stamp = DisplayUtils.todayStamp()
        start_date_stamp = DisplayUtils.dateToStamp(DisplayUtils.minusDays(DisplayUtils.todayDate(), 7))
        val txt = getString(R.string.from) + " " + DisplayUtils.minusDays(DisplayUtils.todayDate(), 7) + "     " + getString(R.string.to) + "     " + DisplayUtils.todayDate()
        txtDateView.text = txt
        txtDateView.visibility = View.VISIBLE
        refreshChart()
    }
    /**
     * The start and end stamps are both todayStamp(), so only entries whose date stamp equals it
     * remain. No range text is shown.
     */
    fun showToday() {
        task?.stop()
        lytDate.visibility = View.GONE
        startTimeMillis = DisplayUtils.dateToMillis(DisplayUtils.todayDate())
        endTimeMillis = ActivityReportRoot.startOfTodayMillis() + 86400000
        start_date_stamp = DisplayUtils.todayStamp()
        end_date_stamp = DisplayUtils.todayStamp()
        txtDateView.visibility = View.GONE
        refreshChart()
    }
    /**
     * Shows the text as HTML in a non-focusable popup over the chart. Tapping the text or touching
     * outside the popup dismisses it.
     */
    fun showHtmlToast(text: String) {
        val layout = layoutInflater.inflate(R.layout.toast, null)
        val toastTextView = layout.findViewById<TextView>(R.id.text)
        toastTextView.text = Html.fromHtml(text)
        toastTextView.typeface = G.getTypeface()
        toastTextView.gravity = Gravity.CENTER
        val popupWindow = PopupWindow(layout, WRAP_CONTENT, WRAP_CONTENT)
        popupWindow.isFocusable = false
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.setOutsideTouchable(true)
        toastTextView.measure(WRAP_CONTENT, WRAP_CONTENT)
        val windowWidth = this.window.decorView.width
        val windowHeight = this.window.decorView.height
        // Centers the popup horizontally and places its top just below the middle. With a 1080 x
        // 1920 window and text 400 x 100, the offsets are 340 and 1010.
        val offsetX = windowWidth / 2 - (toastTextView.measuredWidth / 2)
        val offsetY = windowHeight / 2 + (toastTextView.measuredHeight / 2)
        popupWindow.showAtLocation(chart, Gravity.NO_GRAVITY, offsetX, offsetY)
        toastTextView.setOnClickListener { popupWindow.dismiss() }
    }
    /**
     * One chart point. recordId is the source row id, which keeps a row from merging with itself.
     * amount is the summed or running value, and label is the raw date text for the bottom axis.
     * date is the dateToStamp value for range filtering, and partnerId is the dateTimeToLong value
     * used for merging and sorting.
     */
    class ChartEntry {
        var label: String = ""
        var recordId: Long = 0
        var amount: Double = 0.0
        var date: Long = 0
        var partnerId: Long = 0
        var type = 0
    }
    companion object {
        /**
         * Text shorter than 5 characters counts as not entered yet and returns false with no
         * message. The stamps are stored before the order check, so a rejected range still leaves
         * them set for the next redraw. An end equal to the start is accepted, and endTimeMillis
         * gets one extra day, 86400000 ms.
         */
        private fun validateDateRange(chartPage: ActivityChart): Boolean {
            if (chartPage.fromDateView.getString().length < 5) {
                return false
            }
            if (chartPage.toDateView.getString().length < 5) {
                return false
            }
            chartPage.startTimeMillis = DisplayUtils.dateToMillis(chartPage.fromDateView.getString())
            chartPage.endTimeMillis = DisplayUtils.dateToMillis(chartPage.toDateView.getString()) + 86400000
            chartPage.start_date_stamp = DisplayUtils.dateToStamp(chartPage.fromDateView.getString())
            chartPage.end_date_stamp = DisplayUtils.dateToStamp(chartPage.toDateView.getString())
            if (chartPage.end_date_stamp < chartPage.start_date_stamp) {
                DisplayUtils.showToast(R.string.start_date_befor_end_date_alert)
                return false
            }
            return true
        }
    }
}
