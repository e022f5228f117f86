/*
 * Draws a line chart of one person's buy, sell, pay, receive and return amounts plus a running
 * balance, with a check box per series and selectors for time range and zoom. onCreate checks
 * permissions, sets the series colours, builds the check boxes and fills the selectors. Any check
 * box change, time filter choice or valid date pair then calls loadRecords, which rereads four
 * tables, merges same-day rows of one kind, adds balance entries and rebuilds the chart data and
 * viewport. fromMillis and toMillis are shared between the filter methods and loadRecords. The
 * check boxes must exist before loadRecords runs because it reads their state, and the colour
 * fields double as the key the tap listener uses to name a series.
 */
package ir.zallemex.supermarket

import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat


import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import java.util.ArrayList
import java.util.Collections

import lecho.lib.hellocharts.gesture.ZoomType
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView

import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.ViewFactory
import tools.custom_views.flexbox.FlexboxLayout
import tools.custom_views.my_selector.MySelector

/**
 * onCreate sets the inherited autoLoad flag to false, so loading here comes only from the
 * selector, check box and date callbacks wired below.
 */
class ActivityCharts : ActivityRoot() {
    /**
     * Read from the "person_id" intent extra with a default of -1. onCreate finishes unless it is
     * above zero, and it is spliced into every query in loadRecords.
     */
    private var personId: Long = 0

    private var extraText = ""

    /**
     * Created in onCreate and filled by addCheckBox, so it must be assigned before initCheckBoxes
     * runs.
     */
    lateinit var lytCheckBoxes: FlexboxLayout

    /**
     * Each time filter method cancels this when it is non-null before it changes the bounds.
     */
    private var loader: BackgroundTask2? = null
    lateinit var chart: LineChartView
    lateinit var chkDebt: CheckBox
    lateinit var chkSell: CheckBox
    lateinit var chkBuy: CheckBox
    lateinit var chkRecive: CheckBox
    lateinit var chkPay: CheckBox
    lateinit var chkBackFromBuy: CheckBox
    lateinit var chkBackFromSell: CheckBox

    /**
     * The colour fields are set once in onCreate from colour resources. They tint the check boxes
     * and lines, and the tap listener compares a line's colour against them in a fixed order, so
     * two equal colours would make the first matching branch win.
     */
    var debtColor = 0
        private set
    var buyColor = 0
        private set
    var payColor = 0
        private set
    var sellColor = 0
        private set
    var receiveColor = 0
        private set
    var backFromSellColor = 0
        private set
    var backFromBuyColor = 0
        private set

    /**
     * Type codes stored in TransactionItem.type. Merging only combines items of the same code, and
     * kindBalance marks the derived running-balance entries added after the raw rows.
     */
    private val kindSell = 1
    private val kindBuy = 2
    private val kindReceive = 3
    private val kindPay = 4
    private val kindBackFromBuy = 5
    private val kindBackFromSell = 6
    private val kindBalance = 7

    /**
     * Parsed by Color.parseColor as #AARRGGBB for the grid lines of both axes, so the first pair
     * is the alpha.
     */
    private var gridColor = "#55888888"

    lateinit var time_selector: MySelector

    /**
     * Set by the filter methods and by isDateRangeValid together with fromMillis and toMillis.
     * Where the end bound is set, it adds 24*60*60*1000 = 86,400,000 ms so the last chosen day is
     * covered.
     */
    private var fromTime: Long = 0
    private var toTime: Long = 0

    /**
     * loadRecords filters on TransactionItem.date only when both of these are above zero, so
     * setting either one to 0 shows every record.
     */
    private var fromMillis: Long = 0
    private var toMillis: Long = 0

    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView

    lateinit var lytDate: LinearLayout

    /**
     * Created in code and inserted at index 2 of lytParent. It shows the chosen range for the week
     * and month filters and is hidden for the other choices.
     */
    lateinit var txtDateView: TextView
    /**
     * Holds the currency text from SupermarketApp.getCurrency(). It is appended to every tooltip
     * and used as the Y axis name.
     */
    var labelText = ""
        private set

    /**
     * Creates seven check boxes in a fixed order, each using the text and colour of one series.
     * The colour fields must be set first, because the tint is read from them here.
     */
    fun initCheckBoxes() {
        // default is show
        chkDebt = CheckBox(this)
        chkDebt.setText(getString(R.string.debt))
        chkDebt.setTextColor(debtColor)
        CompoundButtonCompat.setButtonTintList(chkDebt, ColorStateList.valueOf(debtColor))
        addCheckBox(chkDebt)

        // default is show
        chkSell = CheckBox(this)
        chkSell.setText(getString(R.string.buy_sell_accounts))
        chkSell.setTextColor(sellColor)
        CompoundButtonCompat.setButtonTintList(chkSell, ColorStateList.valueOf(sellColor))
        addCheckBox(chkSell)

        // default is show
        chkBuy = CheckBox(this)
        chkBuy.setText(getString(R.string.buy_accounts))
        chkBuy.setTextColor(buyColor)
        CompoundButtonCompat.setButtonTintList(chkBuy, ColorStateList.valueOf(buyColor))
        addCheckBox(chkBuy)

        // default is show
        chkRecive = CheckBox(this)
        chkRecive.setText(getString(R.string.recive_accounts))
        chkRecive.setTextColor(receiveColor)
        CompoundButtonCompat.setButtonTintList(chkRecive, ColorStateList.valueOf(receiveColor))
        addCheckBox(chkRecive)

        // default is show
        chkPay = CheckBox(this)
        chkPay.setText(getString(R.string.pay_accounts))
        chkPay.setTextColor(payColor)
        CompoundButtonCompat.setButtonTintList(chkPay, ColorStateList.valueOf(payColor))
        addCheckBox(chkPay)

        // default is show
        chkBackFromSell = CheckBox(this)
        chkBackFromSell.setText(getString(R.string.back_from_sell_accounts))
        chkBackFromSell.setTextColor(backFromSellColor)
        CompoundButtonCompat
                .setButtonTintList(chkBackFromSell, ColorStateList.valueOf(backFromSellColor))
        addCheckBox(chkBackFromSell)

        // default is show
        chkBackFromBuy = CheckBox(this)
        chkBackFromBuy.setText(getString(R.string.back_from_buy_accounts))
        chkBackFromBuy.setTextColor(backFromBuyColor)
        CompoundButtonCompat
                .setButtonTintList(chkBackFromBuy, ColorStateList.valueOf(backFromBuyColor))
        addCheckBox(chkBackFromBuy)
    }

    /**
     * One point of one series. personId is assigned the parseDateToLong day key and serves as the
     * merge and sort key. date holds the parseTimeToLong value used for range filtering, and
     * description keeps the raw date text used for X labels and tooltips.
     */
    class TransactionItem {
        var id: Long = 0
        var description: String = ""
        var type: Int = 0
        var personId: Long = 0
        var date: Long = 0
        var amount: Double = 0.0
    }

    /**
     * Rebuilds the chart on the calling thread from buy_sell, pay_recive, cheque and back_buy_sell
     * rows for personId. Each row becomes a TransactionItem, or is merged into one of the same
     * kind and day. The list is sorted by day key and walked once to append running-balance items.
     * After the optional date filter and a second sort, each item becomes a PointValue on the
     * series whose check box is ticked, using its list index as X. The collected min and max
     * values then set the viewport.
     */
    fun loadRecords() {
        updateTitle(getString(R.string.report_of) + " " + Person.getName(personId))
        val sellRecords = ArrayList<PointValue>()
        val buyRecords = ArrayList<PointValue>()
        val reciveRecords = ArrayList<PointValue>()
        val payRecords = ArrayList<PointValue>()
        val backFromBuyRecords = ArrayList<PointValue>()
        val backFromSellRecords = ArrayList<PointValue>()
        val balanceRecords = ArrayList<PointValue>()

        // axisValues gets one Y label per plotted amount. axisValues2 gets the date text at each
        // plotted X, and the tap listener searches it to find a point's date.
        val axisValues = ArrayList<AxisValue>()
        val axisValues2 = ArrayList<AxisValue>()

        var c: Cursor? = null
        val transactions = ArrayList<TransactionItem>()

        // SupermarketApp.yearFilter is appended right after the removed-flag test, so it has to be
        // empty or continue the WHERE clause.
        c = SupermarketApp.getDatabase()!!.rawQuery(
                "SELECT * FROM buy_sell WHERE (buyer_id = " + personId + " OR seller_id = " + personId + " ) and " + BuySellRepo.removeColumn + " = 0 " + SupermarketApp.yearFilter,
                null
        )

        while (c!!.moveToNext()) {
            val id = AppUtils.getLongColumn(c, BuySellRepo.idColumn)
            var amount = AppUtils.getDoubleColumn(c, "amount")
            val strDate = AppUtils.getColumnText(c, BuySellRepo.dateTimeColumn)

            // Rows whose buyer_id equals Constants.ownerId become kindSell; all other rows become
            // kindBuy.
            val isSell = Extensions.getLongColumn(c, "buyer_id") == Constants.ownerId
            // The !! throws if the date column is null, which aborts the whole load.
            val date = AppUtils.parseDateToLong(strDate!!)

            // Adds this row's amount into an existing item of the same kind and day key with a
            // different id, then zeroes amount so no new item is made. Later matches in the loop
            // then add 0. Example: sells of 100 and 50 on one day give a single kindSell item of
            // 150.
            for (transaction in transactions) {
                if (isSell) {
                    if (transaction.type == kindSell && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = AppUtils.sumDoubles(amount, transaction.amount)
                            amount = 0.0
                        }
                    }
                } else {
                    if (transaction.type == kindBuy && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = AppUtils.sumDoubles(amount, transaction.amount)
                            amount = 0.0
                        }
                    }
                }
            }

            // Rows that were merged, or that carry a zero or negative amount, are not added as
            // items.
            if (amount > 0) {
                val item = TransactionItem()
                item.id = id
                item.amount = amount
                item.description = strDate
                item.personId = date
                item.date = AppUtils.parseTimeToLong(strDate)
                item.type = if (isSell) kindSell else kindBuy
                transactions.add(item)
            }
        }
        c.close()

        // When the owner is payer_id the row becomes kindReceive, otherwise kindPay. The merge
        // works as for buy_sell but uses plain addition.
        c = SupermarketApp.getDatabase()!!.rawQuery(
                "SELECT * FROM pay_recive WHERE (payer_id = " + personId + " OR receiver_id = " + personId + " ) and " + PayReciveTable.removeColumn + " = 0 " + SupermarketApp.yearFilter,
                null
        )

        while (c!!.moveToNext()) {
            val id = AppUtils.getLongColumn(c, "pay_recive_id")
            var amount = AppUtils.getDoubleColumn(c, "amount")
            val strDate = AppUtils.getColumnText(c, PayReciveTable.dateTimeColumn)
            val isPayer = Extensions.getLongColumn(c, "payer_id") == Constants.ownerId
            val date = AppUtils.parseDateToLong(strDate!!)
            for (transaction in transactions) {
                if (isPayer) {
                    if (transaction.type == kindReceive && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                } else {
                    if (transaction.type == kindPay && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                }
            }
            if (amount > 0) {
                val item = TransactionItem()
                item.id = id
                item.amount = amount
                item.description = strDate
                item.personId = date
                item.date = AppUtils.parseTimeToLong(strDate)
                item.type = if (isPayer) kindReceive else kindPay
                transactions.add(item)
            }
        }
        c.close()

        // Cheques feed the same kindReceive and kindPay series as pay_recive rows, so a cash
        // payment and a cheque in the same direction on the same day merge into one point.
        c = SupermarketApp.getDatabase()!!.rawQuery(
                "SELECT * FROM cheque WHERE (payer_id = " + personId + " OR receiver_id = " + personId + " ) and " + ChequeTable.removeColumn + " = 0 " + SupermarketApp.yearFilter,
                null
        )

        while (c!!.moveToNext()) {
            // Cheque rows whose is_passed column equals 3 are left out of every series and of the
            // balance.
            if (Extensions.getIntColumn(c, "is_passed") == 3)
                continue

            val id = AppUtils.getLongColumn(c, "cheque_id")
            var amount = AppUtils.getDoubleColumn(c, "amount")
            val strDate = AppUtils.getColumnText(c, ChequeTable.dateTimeColumn)
            val isPayer = Extensions.getLongColumn(c, "payer_id") == Constants.ownerId
            val date = AppUtils.parseDateToLong(strDate!!)
            for (transaction in transactions) {
                if (isPayer) {
                    if (transaction.type == kindReceive && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                } else {
                    if (transaction.type == kindPay && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                }
            }
            if (amount > 0) {
                val item = TransactionItem()
                item.id = id
                item.amount = amount
                item.description = strDate
                item.personId = date
                item.date = AppUtils.parseTimeToLong(strDate)
                item.type = if (isPayer) kindReceive else kindPay
                transactions.add(item)
            }
        }
        c.close()

        // When the owner is buyer_id the row becomes kindBackFromBuy, otherwise kindBackFromSell.
        c = SupermarketApp.getDatabase()!!.rawQuery(
                "SELECT * FROM back_buy_sell WHERE (seller_id = " + personId + " OR buyer_id = " + personId + " ) and " + BackBuySellTable.removeColumn + " = 0 " + SupermarketApp.yearFilter,
                null
        )

        while (c!!.moveToNext()) {
            val id = AppUtils.getLongColumn(c, "back_buy_sell_id")
            var amount = AppUtils.getDoubleColumn(c, "amount")
            val strDate = AppUtils.getColumnText(c, BackBuySellTable.dateTimeColumn)
            val isPayer = Extensions.getLongColumn(c, "buyer_id") == Constants.ownerId
            val date = AppUtils.parseDateToLong(strDate!!)
            for (transaction in transactions) {
                if (isPayer) {
                    if (transaction.type == kindBackFromBuy && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                } else {
                    if (transaction.type == kindBackFromSell && transaction.personId == date) {
                        if (transaction.id != id) {
                            transaction.amount = amount + transaction.amount
                            amount = 0.0
                        }
                    }
                }
            }
            if (amount > 0) {
                val item = TransactionItem()
                item.id = id
                item.amount = amount
                item.description = strDate
                item.personId = date
                item.date = AppUtils.parseTimeToLong(strDate)
                item.type = if (isPayer) kindBackFromBuy else kindBackFromSell
                transactions.add(item)
            }
        }
        c.close()

        // Sorting by day key makes the running balance below accumulate day by day.
        // Collections.sort is stable, so items with the same key keep their table order.
        Collections.sort(transactions) { t, t1 -> t.personId.compareTo(t1.personId) }

        // The loop walks a copy because it appends to transactions. Adding to the list being
        // iterated would throw ConcurrentModificationException.
        val cloneTransactions = ArrayList<TransactionItem>()
        cloneTransactions.addAll(transactions)
        var balance = 0.0
        // Sell, pay and back-from-buy subtract from the balance, while buy, receive and
        // back-from-sell add to it. Example: buy 200 then sell 50 gives balance items of 200 and
        // then 150.
        for (transaction in cloneTransactions) {
            if (transaction.type == kindSell) {
                balance = AppUtils.sumDoubles(balance, -transaction.amount)
            } else if (transaction.type == kindBuy) {
                balance = AppUtils.sumDoubles(balance, transaction.amount)
            } else if (transaction.type == kindReceive) {
                balance = AppUtils.sumDoubles(balance, transaction.amount)
            } else if (transaction.type == kindPay) {
                balance = AppUtils.sumDoubles(balance, -transaction.amount)
            } else if (transaction.type == kindBackFromSell) {
                balance = AppUtils.sumDoubles(balance, transaction.amount)
            } else if (transaction.type == kindBackFromBuy) {
                balance = AppUtils.sumDoubles(balance, -transaction.amount)
            }

            // The balance item copies the day key and date of its source, so it sorts onto the
            // same day and passes the same date filter.
            val newItem = TransactionItem()
            newItem.id = transaction.id
            newItem.amount = balance
            newItem.description = transaction.description
            newItem.date = transaction.date
            newItem.personId = transaction.personId
            newItem.type = kindBalance
            transactions.add(newItem)
        }

        cloneTransactions.clear()

        // Keeps items with fromMillis <= date <= toMillis. Balances were computed before this
        // step, so the first visible balance still includes earlier records.
        if (fromMillis > 0 && toMillis > 0) {
            val tempTransaction = ArrayList<TransactionItem>()
            tempTransaction.addAll(transactions)
            transactions.clear()
            for (transaction in tempTransaction) {
                if (fromMillis <= transaction.date && transaction.date <= toMillis) {
                    transactions.add(transaction)
                }
            }
        }

        // The balance items sit at the end of the list before this sort. The stable sort moves
        // each one next to its day, after that day's raw items.
        Collections.sort(transactions) { t, t1 -> t.personId.compareTo(t1.personId) }

        // minX and minY start at 1,000,000, so they only move if some index or amount is lower
        // than that.
        var maxX = 0.0
        var maxY = 0.0
        var minX = 1000000.0
        var minY = 1000000.0

        var maxStringLength = 0
        for (transaction in transactions) {
            // indexOf matches by identity here because TransactionItem does not override equals,
            // so index is the loop position, found by a linear scan.
            val index = transactions.indexOf(transaction)
            // Balance points are plotted at index - 1, the X of the item just before them.
            // Example: sorted [buy day1, balance day1] puts both points at x = 0.
            if (transaction.type == kindBalance) {
                if (chkDebt.isChecked) {

                    balanceRecords.add(
                            PointValue(
                                    (index - 1).toFloat(),
                                    transaction.amount.toFloat()
                            )
                    )
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue((index - 1).toFloat()).setLabel(transaction.description))
                }
            }

            // kindSell points are gathered only when chkBuy is ticked, and chkBuy also adds
            // sellLine below. In the same way chkPay drives kindReceive, chkRecive drives kindPay
            // and chkSell drives kindBuy.
            if (transaction.type == kindSell) {
                if (chkBuy.isChecked) {
                    sellRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            if (transaction.type == kindReceive) {
                if (chkPay.isChecked) {
                    reciveRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            if (transaction.type == kindPay) {
                if (chkRecive.isChecked) {
                    payRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            if (transaction.type == kindBuy) {
                if (chkSell.isChecked) {
                    buyRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            if (transaction.type == kindBackFromSell) {
                if (chkBackFromSell.isChecked) {
                    backFromSellRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            if (transaction.type == kindBackFromBuy) {
                if (chkBackFromBuy.isChecked) {
                    backFromBuyRecords.add(PointValue(index.toFloat(), transaction.amount.toFloat()))
                    axisValues.add(
                            AxisValue(transaction.amount.toFloat())
                                    .setLabel(PriceFormatter.formatNumber(transaction.amount))
                    )
                    axisValues2.add(AxisValue(index.toFloat()).setLabel(transaction.description))
                }
            }

            // Bounds use every item, including those in hidden series, so unticking a check box
            // does not shrink the viewport.
            if (maxStringLength < PriceFormatter.formatNumber(transaction.amount).length)
                maxStringLength = PriceFormatter.formatNumber(transaction.amount).length

            if (maxX < index)
                maxX = index.toDouble()

            if (maxY < transaction.amount)
                maxY = transaction.amount

            if (minX > index)
                minX = index.toDouble()

            if (minY > transaction.amount)
                minY = transaction.amount

            // balance here is the final running total from the earlier loop, the same value on
            // every pass. It widens the Y range to include that total even when the date filter
            // removed the items it came from.
            if (maxStringLength < PriceFormatter.formatNumber(balance).length)
                maxStringLength = PriceFormatter.formatNumber(balance).length
            if (maxX < index)
                maxX = index.toDouble()

            if (maxY < balance)
                maxY = balance

            if (minX > index)
                minX = index.toDouble()

            if (minY > balance)
                minY = balance

        }

        // sellLine is coloured buyColor, buyLine sellColor, payLine (receive points) payColor and
        // reciveLine (pay points) receiveColor. The tap listener picks its label from these
        // colours.
        val sellLine = Line(sellRecords)
        sellLine.setFilled(true)
        sellLine.setColor(buyColor).setCubic(false)

        val payLine = Line(reciveRecords)
        payLine.setFilled(true)
        payLine.setColor(payColor).setCubic(false)

        val buyLine = Line(buyRecords)
        buyLine.setFilled(true)
        buyLine.setColor(sellColor).setCubic(false)

        val reciveLine = Line(payRecords)
        reciveLine.setFilled(true)
        reciveLine.setColor(receiveColor).setCubic(false)

        val backFromBuyline = Line(backFromBuyRecords)
        backFromBuyline.setFilled(true)
        backFromBuyline.setColor(backFromBuyColor).setCubic(false)

        val backFromSellline = Line(backFromSellRecords)
        backFromSellline.setFilled(true)
        backFromSellline.setColor(backFromSellColor).setCubic(false)


        val debtLine = Line(balanceRecords)
        debtLine.setFilled(true)
        debtLine.setColor(debtColor).setCubic(false)

        // A new listener is set on every load, and it captures this call's axisValues2.
        chart.setOnValueTouchListener(object : LineChartOnValueSelectListener {
            override fun onValueDeselected() {

            }

            // Collects the X labels sharing the tapped point's x and uses the first one. Every
            // plotted point added a label at its own x, so the list has at least one entry.
            override fun onValueSelected(lineIndex: Int, pointIndex: Int, value: PointValue) {
                val filteredAxis = ArrayList<AxisValue>()
                for (tempAxis in axisValues2) {
                    if (tempAxis.value == value.x)
                        filteredAxis.add(tempAxis)
                }
                val des = filteredAxis[0].labelAsChars
                val tooltipText = String(des)
                // The series is identified by its line colour, tested against the colour fields in
                // the order below.
                val color = chart.getLineChartData().lines[lineIndex].color

                var toolTip = ""
                if (color == buyColor)
                    toolTip = getString(R.string.buy_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == sellColor)
                    toolTip = getString(R.string.buy_sell_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == payColor)
                    toolTip = getString(R.string.pay_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == receiveColor)
                    toolTip = getString(R.string.recive_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == backFromSellColor)
                    toolTip = getString(R.string.back_from_sell_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == backFromBuyColor)
                    toolTip = getString(R.string.back_from_buy_accounts) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                else if (color == debtColor) {
                    // A balance of zero or more is labelled debt. A negative balance is labelled
                    // receivable with its absolute value, so -150 shows as receivable 150.
                    toolTip = if (value.y >= 0)
                        " " + getString(R.string.debt) + " " + PriceFormatter.formatPlain(value.y) + " " + labelText
                    else
                        " " + getString(R.string.receivable) + " " + PriceFormatter.formatPlain(Math.abs(value.y)) + " " + labelText
                }

                // The series text and the date text are joined with <br> into a single popup
                // string.
                AppUtils.showPopup(self, "$toolTip<br>$tooltipText", chart)
            }
        })

        // A line is added only when its check box is ticked, so lineIndex in the tap listener
        // counts only visible lines.
        val lines = ArrayList<Line>()
        if (chkBuy.isChecked)
            lines.add(sellLine)

        if (chkSell.isChecked)
            lines.add(buyLine)

        if (chkPay.isChecked)
            lines.add(payLine)

        if (chkRecive.isChecked)
            lines.add(reciveLine)

        if (chkBackFromSell.isChecked)
            lines.add(backFromSellline)

        if (chkBackFromBuy.isChecked)
            lines.add(backFromBuyline)

        if (chkDebt.isChecked)
            lines.add(debtLine)

        // Both axes use explicit value lists, so ticks appear only at plotted indexes and amounts.
        val axisX = Axis(axisValues2)
        axisX.setName(getString(2131952200))
        axisX.setTextColor(getColorCompat(R.color.colorChartsText))
        axisX.setLineColor(Color.parseColor(gridColor))
        axisX.setHasLines(true)
        axisX.setTypeface(SupermarketApp.thinFont)

        val axisY = Axis(axisValues)
        axisY.setName(labelText)
        axisY.setTextColor(getColorCompat(R.color.colorChartsText))
        axisY.setLineColor(Color.parseColor(gridColor))
        axisY.setHasLines(true)
        // The longest formatted amount sets the Y label width.
        axisY.setMaxLabelChars(maxStringLength)
        axisY.setTypeface(SupermarketApp.thinFont)

        val data = LineChartData(lines)
        data.axisXBottom = axisX
        data.axisYLeft = axisY

        chart.setLineChartData(data)
        chart.setValueSelectionEnabled(true)

        // X is padded by one on each side, the top gets maxY/10 extra and the bottom gets
        // |minY|/10. Example: x 0..5, y -100..400 gives a viewport of -1, 440, 6, -110.
        val offsetY = 10
        val viewport = Viewport(
                (minX - 1).toFloat(),
                (maxY + maxY / offsetY.toDouble()).toFloat(),
                (maxX + 1).toFloat(),
                (minY - Math.abs(minY) / offsetY.toDouble()).toFloat()
        )

        // Setting both the maximum and the current viewport shows the full range and limits
        // panning and zoom-out to it.
        chart.setMaximumViewport(viewport)
        chart.setCurrentViewport(viewport)
    }

    /**
     * Each call resets the top padding of lytCheckBoxes to 20. Every check box added here is
     * checked and reloads the chart when toggled.
     */
    fun addCheckBox(checkBox: CheckBox) {
        lytCheckBoxes.setPadding(0, 20, 0, 0)
        val mOnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isCheck -> loadRecords() }
        checkBox.setPadding(15, 0, 15, 0)
        lytCheckBoxes.addView(checkBox)

        checkBox.tag = "m"
        checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
        // The box is checked before the listener is attached, so creating the check boxes does not
        // trigger a load.
        checkBox.isChecked = true
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    /**
     * Shows the date pickers and clears every bound without reloading. The chart keeps its old
     * data until both date views give a valid range.
     */
    fun showDateRangePicker() {
        if (loader != null)
            loader!!.cancel()

        lytDate.visibility = View.VISIBLE

        fromTime = 0
        toTime = 0

        fromMillis = 0
        toMillis = 0

        txtDateView.visibility = View.GONE
    }

    fun filterLastMonth() {
        if (loader != null)
            loader!!.cancel()

        lytDate.visibility = View.GONE
        // The day length is computed in Int; 86,400,000 fits within the Int maximum of
        // 2,147,483,647.
        toTime = AppUtils.persianDateToMillis(AppUtils.getPersianToday()) + 24 * 60 * 60 * 1000
        // The 30L keeps this product in Long, because 30*86,400,000 = 2,592,000,000 would overflow
        // Int.
        fromTime = ActivityReportRoot.nowMillis() - 30L * 24 * 60 * 60 * 1000

        // The range runs from 30 days before today up to today, and the label below shows both
        // dates.
        toMillis = AppUtils.getPersianTodayNumber()
        fromMillis = AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -30))
        txtDateView.text = getString(R.string.during_of) + " " + AppUtils
                .addDaysToPersianDate(AppUtils.getPersianToday(), -30) + "     " + getString(
                        R.string.to_date
                ) + "     " + AppUtils.getPersianToday()
        txtDateView.visibility = View.VISIBLE

        loadRecords()
    }

    fun filterLastWeek() {
        if (loader != null)
            loader!!.cancel()

        lytDate.visibility = View.GONE
        toTime = AppUtils.persianDateToMillis(AppUtils.getPersianToday()) + 24 * 60 * 60 * 1000
        // 7*86,400,000 = 604,800,000 fits in Int, so no Long literal is needed here.
        fromTime = ActivityReportRoot.nowMillis() - 7 * 24 * 60 * 60 * 1000

        toMillis = AppUtils.getPersianTodayNumber()
        fromMillis = AppUtils.parseTimeToLong(AppUtils.addDaysToPersianDate(AppUtils.getPersianToday(), -7))

        txtDateView.text = getString(R.string.during_of) + " " + AppUtils
                .addDaysToPersianDate(AppUtils.getPersianToday(), -7) + "     " + getString(
                        R.string.to_date
                ) + "     " + AppUtils.getPersianToday()

        txtDateView.visibility = View.VISIBLE

        loadRecords()
    }

    /**
     * Both bounds are set to the same value, so the filter keeps only items whose date equals it.
     * This method is attached to the "today" selector item.
     */
    fun filterAllTime() {
        if (loader != null)
            loader!!.cancel()

        lytDate.visibility = View.GONE
        fromTime = AppUtils.persianDateToMillis(AppUtils.getPersianToday())
        toTime = ActivityReportRoot.todayMillis() + 24 * 60 * 60 * 1000

        fromMillis = AppUtils.getPersianTodayNumber()
        toMillis = AppUtils.getPersianTodayNumber()

        txtDateView.visibility = View.GONE

        loadRecords()
    }

    /**
     * Zero bounds turn off the date filter, so every merged record and balance is shown.
     */
    fun showAllRecords() {
        if (loader != null)
            loader!!.cancel()

        lytDate.visibility = View.GONE
        fromTime = 0
        toTime = 0

        fromMillis = 0
        toMillis = 0

        txtDateView.visibility = View.GONE

        loadRecords()
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charts)

        // Missing extras give -1, which fails the personId > 0 check further down.
        personId = intent.getLongExtra("person_id", -1)

        val chkBoxParent = findViewById<LinearLayout>(R.id.chkLayoutParent)
        time_selector = findViewById<MySelector>(R.id.timeSelector)

        chart = findViewById<LineChartView>(R.id.chart)
        lytDate = findViewById<LinearLayout>(R.id.lytDate)

        this.autoLoad = false

        // The chart is built when the user is admin or when canAccess(viewReportPart, 0) returns
        // false. In any other case a toast is shown and the activity finishes.
        if (MarketerPermissions.isAdmin() || !MarketerPermissions.canAccess(MarketerPermissions.viewReportPart, 0)) {
            labelText = SupermarketApp.getCurrency()

            val lytParent = findViewById<LinearLayout>(R.id.lytParent)

            txtDateView = ViewFactory.createTextView(self, text = "", gravity = Gravity.CENTER)
            lytParent.addView(txtDateView, 2)
            txtDateView.visibility = View.GONE

            fromDateView = findViewById<MyDateView>(R.id.fromDateView)
            val descText = getString(R.string.date_from2)
            fromDateView.setHintAndDescText(descText)
            fromDateView.setDataOrTime1(MyDateView.modeDate)

            toDateView = findViewById<MyDateView>(R.id.toDateView)
            val descText2 = getString(R.string.date_to)
            toDateView.setHintAndDescText(descText2)
            toDateView.setDataOrTime1(MyDateView.modeDate)

            // Either date view reloads only after isDateRangeValid accepts both dates and has
            // stored the new bounds.
            fromDateView.setWork { _, _, _ -> if (isDateRangeValid) loadRecords() }

            toDateView.setWork { _, _, _ -> if (isDateRangeValid) loadRecords() }

            // The order of these addItem calls fixes the indexes used by selectItem further down.
            time_selector.addItem(
                    getString(R.string.time_range)
            ) { showDateRangePicker() }
            time_selector.addItem(
                    getString(R.string.last_month)
            ) { filterLastMonth() }
            time_selector.addItem(
                    getString(R.string.last_week)
            ) { filterLastWeek() }
            time_selector.addItem(getString(R.string.today)) { filterAllTime() }
            time_selector.addItem(getString(R.string.all)) { showAllRecords() }
            time_selector.setDescText(getString(R.string.time_interval))

            val zoomSelector = findViewById<MySelector>(R.id.zoomSelector)
            zoomSelector.setDescText(getString(R.string.zoom))
            zoomSelector.addItem(
                    getString(R.string.vertical)
            ) { chart.setZoomType(ZoomType.VERTICAL) }
            zoomSelector.addItem(
                    getString(R.string.horizontal)
            ) { chart.setZoomType(ZoomType.HORIZONTAL) }
            zoomSelector.addItem(
                    getString(R.string.all)
            ) { chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL) }
            zoomSelector.setSelectionLast(true)

            // The colours must be set before initCheckBoxes, which reads them for the tints.
            debtColor = ContextCompat.getColor(this, R.color.colorAccent2)
            buyColor = ContextCompat.getColor(this, R.color.blue600)
            payColor = ContextCompat.getColor(this, R.color.green500)
            sellColor = ContextCompat.getColor(this, R.color.red500)
            receiveColor = ContextCompat.getColor(this, R.color.colorAccent1)
            backFromSellColor = ContextCompat.getColor(this, R.color.indigo500)
            backFromBuyColor = ContextCompat.getColor(this, R.color.indigo300)

            lytCheckBoxes = FlexboxLayout(self)
            lytCheckBoxes.setAlignContent(2)
            lytCheckBoxes.setAlignItems(2)
            lytCheckBoxes.setFlexDirection(1)
            lytCheckBoxes.setFlexWrap(1)
            lytCheckBoxes.setJustifyContent(2)
            lytCheckBoxes.setPadding(0, 0, 0, 20)
            chkBoxParent.addView(lytCheckBoxes)
            if (personId > 0) {
                // Clearing first means initCheckBoxes adds the only seven children.
                lytCheckBoxes.removeAllViews()
                initCheckBoxes()
                // Index 4 is the fifth item added above, "all", which maps to showAllRecords. This
                // call comes after initCheckBoxes, so the check boxes exist when the chart loads.
                time_selector.selectItem(4, true)
            } else {
                finish()
            }


        } else {
            AppUtils.showToastRes(this, R.string.access_denied)
            finish()
        }

    }

    /**
     * A getter with side effects. It returns false when either date text is shorter than 5
     * characters. Otherwise it writes all four bound fields, then returns false with a toast if
     * toMillis < fromMillis, leaving the reversed bounds stored; equal dates pass.
     */
    private val isDateRangeValid: Boolean
        get() {
            if (fromDateView.getString().length < 5)
                return false
            if (toDateView.getString().length < 5)
                return false

            fromTime = AppUtils.persianDateToMillis(fromDateView.getString())
            toTime = AppUtils.persianDateToMillis(toDateView.getString()) + 24 * 60 * 60 * 1000

            fromMillis = AppUtils.parseTimeToLong(fromDateView.getString())
            toMillis = AppUtils.parseTimeToLong(toDateView.getString())

            if (toMillis < fromMillis) {
                AppUtils.showToastRes(this, R.string.wrong_date_range)
                return false
            }

            return true
        }
}
