/*
 * Builds a ranked horizontal bar chart of products or people from local database totals, for the
 * report named by the "reportName" intent extra. onCreate reads the extras and hands two callbacks
 * to MyAsynTaskNew: the first runs loadData, the second sizes the bars and attaches the adapter.
 * loadData drops deleted rows, rows outside an optional date range and rows whose product or
 * person no longer exists. The add*Amount helpers then merge rows with the same id into one
 * ChartItem, and the merged list is sorted largest first and copied into itemsToShow. Each bar is
 * drawn as scale times amount, and tapping a row opens a popup that either opens the product or
 * person or hides the row.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.BuySell
import ir.zallemex.supermarket.person.pay_recive.PayRecive
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOut
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.Sku

import java.util.Collections

import tools.Constants
import tools.CursorUtils
import tools.DisplayUtils
import tools.MoneyFormatter
import tools.MyAsynTaskNew
import tools.activity.ActivityRoot

class ActivityChart : ActivityRoot() {
    /**
     * Loading dialog shown before the work starts and dismissed in the completion callback once
     * the adapter is attached.
     */
    var dialog: Dialog? = null
        private set
    /**
     * Merged totals, one entry per product, person or sku; these are built by loadData and never
     * shrink when a row is hidden.
     */
    private val items = ArrayList<ChartItem>()
    /**
     * Rows the adapter binds; hiding a row removes it from here only, so items keeps every total.
     */
    val itemsToShow = ArrayList<ChartItem>()
    lateinit var recyclerView: RecyclerView
    lateinit var txtX: TextView
    lateinit var txtY: TextView
    /**
     * Compared against the ReportType values in loadData and showPopup to pick the query, the page
     * title and what "view" opens.
     */
    var reportName: String? = null
        private set
    /**
     * Zero means the extra was missing; the bounds are inclusive and compared with
     * DisplayUtils.dateToLong of each row's date text.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0
    /**
     * True only when both bounds are positive; if only one is given, no date filtering happens at
     * all.
     */
    private var hasDateRange = false
    /**
     * List width in pixels, read when the data is ready and again after a row is hidden.
     */
    var chartWidth = 0
    /**
     * Pixels per unit of amount; it stays 0 when the list is empty or the top amount is not
     * positive, and then every bar gets zero width.
     */
    var scale = 0f
    var adapter: ChartAdapter? = null
        private set

    /**
     * One chart row: id holds a product id or a person id depending on the report, skuId is set
     * only by the input report, and amountText is the formatted running total with its unit.
     */
    class ChartItem {
        var id: Long = 0
        var title: String? = null
        var amountText: String? = null
        var amount = 0.0
        var skuId: Long = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_chart)
        // A missing reportName shows an error toast and closes the screen before any view is
        // looked up.
        reportName = intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        val information = intent.getStringExtra("info")
        // For example, startDate 0 with a real endDate leaves hasDateRange false, so every
        // non-deleted row is counted.
        hasDateRange = startDate > 0 && endDate > 0
        if (reportName == null) {
            DisplayUtils.showToast(R.string.error_try_again)
            finish()
            return
        }
        recyclerView = findViewById(R.id.recycler_view)
        txtX = findViewById(R.id.txtX)
        txtY = findViewById(R.id.txtY)
        if (information != null) {
            // The "info" extra is rendered as HTML into the x-axis label.
            txtX.text = Html.fromHtml(information)
        }
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ChartAdapter()
        // The dialog must exist before the task starts, because the completion callback dismisses
        // it.
        dialog = DisplayUtils.showLoadingDialog(this)
        MyAsynTaskNew({
            loadData()
        }, {
            // Example: a width of 1000 px and a top amount of 250 give a scale of 4.0, so an
            // amount of 100 draws a 400 px bar. The Int width is divided by a Double, so the
            // result is not truncated.
            chartWidth = recyclerView.width
            // The largest amount fills the whole width of the list
            if (itemsToShow.size > 0 && itemsToShow[0].amount > 0) {
                scale = (chartWidth / itemsToShow[0].amount).toFloat()
            }
            recyclerView.adapter = adapter
            adapter!!.notifyDataSetChanged()
            DisplayUtils.dismissDialog(dialog)
        })
    }

    /**
     * Clears both lists first so that a second run does not add totals on top of old ones; an
     * unmatched reportName leaves the chart empty.
     */
    fun loadData() {
        items.clear()
        itemsToShow.clear()
        if (reportName == ReportType.outputProduct()) {
            setPageTitle(getString(R.string.most_output_product))
            // Output report: rows with zero output and products that no longer exist are skipped,
            // and totals are per product.
            val columns = "in_out_id,product_id,output," + InOut.dateColumn()
            val sql = "SELECT " + columns + " FROM in_out  WHERE " + InOut.deletedColumn() + " = 0 "
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val productId = CursorUtils.getLong(cursor, "product_id")
                val output = CursorUtils.getDouble(cursor, "output")
                if (output == 0.0 || !Product.exists(productId)) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, InOut.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addOutputAmount(productId, cursor, this)
                    }
                } else {
                    addOutputAmount(productId, cursor, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportType.inputProduct()) {
            setPageTitle(getString(R.string.most_input_product))
            // Input report: every column is read so sku_id is available; rows with zero input are
            // skipped, and there is no check that the product still exists.
            val sql = "SELECT * FROM in_out WHERE " + InOut.deletedColumn() + " = 0 "
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val productId = CursorUtils.getLong(cursor, "product_id")
                val skuId = CursorUtils.getLong(cursor, "sku_id")
                val input = CursorUtils.getDouble(cursor, "input")
                if (input == 0.0) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, InOut.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addInputAmount(productId, cursor, skuId, this)
                    }
                } else {
                    addInputAmount(productId, cursor, skuId, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportType.pay()) {
            setPageTitle(getString(R.string.most_pay))
            val columns = "pay_recive_id,payer_id,receiver_id,amount," + PayRecive.dateColumn()
            // Pay report: only rows whose payer_id equals Constants.NO_ID are read, totalled per
            // receiver, and rows with no receiver or a missing person are skipped.
            val sql = "SELECT " + columns + " FROM pay_recive  WHERE " + PayRecive.deletedColumn() + " = 0 AND payer_id = " + Constants.NO_ID
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val receiverId = CursorUtils.getLong(cursor, "receiver_id")
                if (Constants.NO_ID == receiverId || !Person.exists(receiverId)) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, PayRecive.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addReceiverAmount(receiverId, cursor, this)
                    }
                } else {
                    addReceiverAmount(receiverId, cursor, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportType.buy()) {
            setPageTitle(getString(R.string.most_buy))
            val columns = "buy_sell_id,seller_id,amount," + BuySell.dateColumn()
            // Buy report: only rows whose buyer_id equals Constants.NO_ID are read and totalled
            // per seller.
            val sql = "SELECT " + columns + " FROM buy_sell WHERE " + BuySell.deletedColumn() + " = 0 AND buyer_id = " + Constants.NO_ID + " "
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val sellerId = CursorUtils.getLong(cursor, "seller_id")
                if (Constants.NO_ID == sellerId || !Person.exists(sellerId)) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, BuySell.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addSellerAmount(sellerId, cursor, this)
                    }
                } else {
                    addSellerAmount(sellerId, cursor, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportType.receive()) {
            setPageTitle(getString(R.string.most_recive))
            val columns = "pay_recive_id,payer_id,amount," + PayRecive.dateColumn()
            // Receive report: only rows whose receiver_id equals Constants.NO_ID are read and
            // totalled per payer.
            val sql = "SELECT " + columns + " FROM pay_recive " +
                    " WHERE " + PayRecive.deletedColumn() + " = 0 " +
                    " AND receiver_id = " + Constants.NO_ID + " "
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val payerId = CursorUtils.getLong(cursor, "payer_id")
                if (Constants.NO_ID == payerId || !Person.exists(payerId)) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, PayRecive.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addPayerAmount(payerId, cursor, this)
                    }
                } else {
                    addPayerAmount(payerId, cursor, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportType.sell()) {
            setPageTitle(getString(R.string.most_sell))
            val columns = "buy_sell_id,buyer_id,amount," + BuySell.dateColumn()
            // Sell report: only rows whose seller_id equals Constants.NO_ID are read and totalled
            // per buyer.
            val sql = "SELECT " + columns + " FROM buy_sell " +
                    " WHERE " + BuySell.deletedColumn() + " = 0 " +
                    " AND seller_id = " + Constants.NO_ID + " "
            val cursor = G.database().rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val buyerId = CursorUtils.getLong(cursor, "buyer_id")
                if (Constants.NO_ID == buyerId || !Person.exists(buyerId)) {
                    continue
                }
                if (hasDateRange) {
                    val dateValue = DisplayUtils.dateToLong(CursorUtils.getString(cursor, BuySell.dateColumn()))
                    if (dateValue >= startDate && dateValue <= endDate) {
                        addBuyerAmount(buyerId, cursor, this)
                    }
                } else {
                    addBuyerAmount(buyerId, cursor, this)
                }
            }
            cursor.close()
        }
        // Sorting descending puts the largest total at index 0, which the scale step relies on.
        // For example, totals 30, 120 and 75 become 120, 75, 30.
        Collections.sort(items) { b1, b2 -> b2.amount.compareTo(b1.amount) }
        itemsToShow.addAll(items)
    }

    /**
     * The first row for a product adds a new item with its name; later rows add to that item's
     * amount and rebuild its text. Example: outputs 5 and 3 for one product give a single item of
     * 8. A fresh ChartItem is built on every call but is kept only when the id is new.
     */
    private fun addOutputAmount(productId: Long, cursor: Cursor, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = productId
        val amount = CursorUtils.getDouble(cursor, "output")
        val indexOf = chart.indexOfItem(productId)
        if (indexOf == -1) {
            chartItem.title = Product.nameOf(productId)
            chartItem.amount = amount
            chartItem.amountText = MoneyFormatter.format(amount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
            chart.items.add(chartItem)
        } else {
            chart.items[indexOf].amount += amount
            chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
        }
    }

    /**
     * Same merge as addOutputAmount, keyed by the buyer's person id, with the total shown in
     * G.currency().
     */
    private fun addBuyerAmount(id: Long, cursor: Cursor, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = id
        val amount = CursorUtils.getDouble(cursor, "amount")
        val indexOf = chart.indexOfItem(id)
        if (indexOf == -1) {
            chartItem.title = Person.nameOf(id)
            chartItem.amount = amount
            chartItem.amountText = MoneyFormatter.format(amount) + " " + G.currency()
            chart.items.add(chartItem)
        } else {
            chart.items[indexOf].amount += amount
            chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + G.currency()
        }
    }

    /**
     * Same merge keyed by the payer's person id, used by the receive report.
     */
    private fun addPayerAmount(id: Long, cursor: Cursor, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = id
        val amount = CursorUtils.getDouble(cursor, "amount")
        val indexOf = chart.indexOfItem(id)
        if (indexOf == -1) {
            chartItem.title = Person.nameOf(id)
            chartItem.amount = amount
            chartItem.amountText = MoneyFormatter.format(amount) + " " + G.currency()
            chart.items.add(chartItem)
        } else {
            chart.items[indexOf].amount += amount
            chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + G.currency()
        }
    }

    /**
     * Same merge keyed by the seller's person id, used by the buy report.
     */
    private fun addSellerAmount(id: Long, cursor: Cursor, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = id
        val amount = CursorUtils.getDouble(cursor, "amount")
        val indexOf = chart.indexOfItem(id)
        if (indexOf == -1) {
            chartItem.title = Person.nameOf(id)
            chartItem.amount = amount
            chartItem.amountText = MoneyFormatter.format(amount) + " " + G.currency()
            chart.items.add(chartItem)
        } else {
            chart.items[indexOf].amount += amount
            chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + G.currency()
        }
    }

    /**
     * Same merge keyed by the receiver's person id, used by the pay report.
     */
    private fun addReceiverAmount(id: Long, cursor: Cursor, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = id
        val amount = CursorUtils.getDouble(cursor, "amount")
        val indexOf = chart.indexOfItem(id)
        if (indexOf == -1) {
            chartItem.title = Person.nameOf(id)
            chartItem.amount = amount
            chartItem.amountText = MoneyFormatter.format(amount) + " " + G.currency()
            chart.items.add(chartItem)
        } else {
            chart.items[indexOf].amount += amount
            chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + G.currency()
        }
    }

    // Rows with a sku are grouped by the sku, the others by the product
    private fun addInputAmount(productId: Long, cursor: Cursor, skuId: Long, chart: ActivityChart) {
        val chartItem = ChartItem()
        chartItem.id = productId
        chartItem.skuId = skuId
        val inputAmount = CursorUtils.getDouble(cursor, "input")
        // Sku rows are matched through indexOfSku and titled with the sku name, while the quantity
        // text still uses the product's unit.
        if (skuId > 0) {
            val indexOf = chart.indexOfSku(skuId)
            if (indexOf == -1) {
                chartItem.title = Sku.nameOf(skuId)
                chartItem.amount = inputAmount
                chartItem.amountText = MoneyFormatter.format(inputAmount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
                chart.items.add(chartItem)
            } else {
                chart.items[indexOf].amount += inputAmount
                chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
            }
        } else if (productId > 0) {
            // Product rows are matched on id through indexOfItem, the same lookup the other
            // reports use.
            val indexOf = chart.indexOfItem(productId)
            if (indexOf == -1) {
                chartItem.title = Product.nameOf(productId)
                chartItem.amount = inputAmount
                chartItem.amountText = MoneyFormatter.format(inputAmount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
                chart.items.add(chartItem)
            } else {
                chart.items[indexOf].amount += inputAmount
                chart.items[indexOf].amountText = MoneyFormatter.format(chart.items[indexOf].amount) + " " + Product.formatQuantity(productId, chart.getString(R.string.number))
            }
        }
    }

    /**
     * Linear scan that returns the position of the first item whose id matches, or -1 when none
     * does; a -1 tells the add helpers to append a new item.
     */
    fun indexOfItem(id: Long): Int {
        for (item in items) {
            if (id == item.id) {
                return items.indexOf(item)
            }
        }
        return -1
    }

    /**
     * Returns the first item with this skuId, or -1. It is only called with a positive skuId, so
     * items whose skuId was left at 0 never match.
     */
    private fun indexOfSku(skuId: Long): Int {
        return items.indexOfFirst { it.skuId == skuId }
    }

    inner class ChartAdapter : RecyclerView.Adapter<ChartAdapter.ChartViewHolder>() {

        inner class ChartViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val rootLayout: LinearLayout = view.findViewById(R.id.lytRoot)
            val titleView: TextView = view.findViewById(R.id.txtTitle)
            val valueView: TextView = view.findViewById(R.id.txtValue)
            val barView: TextView = view.findViewById(R.id.txtChart)

            init {
                DisplayUtils.applyStyle(rootLayout)
            }
        }

        /**
         * Title and amount text are parsed as HTML, and the bar width is scale times amount
         * truncated to Int; for example, amount 37.5 at scale 4.0 gives 150 px.
         */
        override fun onBindViewHolder(holder: ChartViewHolder, position: Int) {
            val item = itemsToShow[position]
            holder.titleView.text = Html.fromHtml(item.title)
            holder.valueView.text = Html.fromHtml(item.amountText)
            val layoutParams = holder.barView.layoutParams
            layoutParams.width = (scale * item.amount).toInt()
            holder.barView.layoutParams = layoutParams
            // The listener is set again on every bind, so a recycled row always points at the item
            // it currently shows.
            holder.rootLayout.setOnClickListener { v ->
                onRowClick(this@ActivityChart, holder, item, v)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartViewHolder {
            val itemView = LayoutInflater.from(this@ActivityChart)
                    .inflate(R.layout.list_chart_single, parent, false)
            return ChartViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return itemsToShow.size
        }

        /**
         * Passes the row's root layout on, so the fade-out in showPopup runs on the whole row.
         */
        private fun onRowClick(chart: ActivityChart, holder: ChartViewHolder, item: ChartItem, view: View) {
            chart.showPopup(holder.rootLayout, item)
        }
    }

    /**
     * Shows a title-less dialog with a transparent background and two actions; show is skipped
     * while the activity is finishing.
     */
    fun showPopup(view: View, selectedStruct: ChartItem) {
        val inflater = layoutInflater
        val alertDialog = Dialog(this)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layout = inflater.inflate(R.layout.popup_empty, null)
        alertDialog.setContentView(layout)
        alertDialog.setCanceledOnTouchOutside(true)
        if (!activity().isFinishing) {
            alertDialog.show()
        }
        val btnFab = layout.findViewById<TextView>(R.id.txtFab)
        btnFab.text = activity().getString(R.string.ic_lin_chart)
        val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
        val txtTitle = layout.findViewById<View>(R.id.txtTitle)
        txtTitle.visibility = View.GONE
        val txtDesc = layout.findViewById<View>(R.id.txtDesc)
        txtDesc.visibility = View.GONE
        // Product reports open the product editor and person reports open the person editor. An
        // sku row still opens its product, because addInputAmount stores the product id in id.
        DisplayUtils.addPopupItem(activity(), lytAll, getString(R.string.view), getString(R.string.ic_lin_view_page)) {
            alertDialog.dismiss()
            if (reportName == ReportType.outputProduct() || reportName == ReportType.inputProduct()) {
                Product.openEdit(activity(), selectedStruct.id)
            } else if (reportName == ReportType.buy() || reportName == ReportType.sell() || reportName == ReportType.pay() || reportName == ReportType.receive()) {
                Person.openEdit(activity(), selectedStruct.id)
            }
        }
        DisplayUtils.addPopupItem(activity(), lytAll, getString(R.string.hide_from_chart), getString(R.string.ic_lin_recycle)) {
            // The position is taken before removal, because after remove the item can no longer be
            // found and notifyItemRemoved needs its old index.
            val index = itemsToShow.indexOf(selectedStruct)
            alertDialog.dismiss()
            itemsToShow.remove(selectedStruct)
            // The scale is recomputed from the new first row, so hiding the largest item lets the
            // next largest fill the width on later binds.
            chartWidth = recyclerView.width
            if (itemsToShow.size > 0 && itemsToShow[0].amount > 0) {
                scale = (chartWidth / itemsToShow[0].amount).toFloat()
            }
            val animation = AnimationUtils.loadAnimation(activity(), R.anim.fade_out)
            // fillAfter keeps the row faded until onAnimationEnd tells the adapter the item is
            // gone.
            animation.fillAfter = true
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    adapter!!.notifyItemRemoved(index)
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            view.startAnimation(animation)
            alertDialog.dismiss()
        }
        // Styling is applied last so it also reaches the popup items added above.
        DisplayUtils.applyStyle(layout as ViewGroup)
    }
}
