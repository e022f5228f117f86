/*
 * Describes the columns of the "orderr" table, reads single fields of an order, flags orders as
 * deleted and opens an order screen. The main routine, buildOrderView, turns a list of ListStruct
 * line items into a TableLayout and shows it in a scrolling dialog. It builds a header row, then
 * one row per item with an optional tax and invoice line, then a grand-total row. A local addRow
 * draws each row and adds to quantity and amount sums held in shared Ref holders. The calls must
 * go header, items, total, because the total row only reads the sums the item rows built.
 */
package ir.zallemex.supermarket.order

import android.app.Activity
import android.content.Intent
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import ir.zallemex.supermarket.SupermarketApp as AppContext
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import kotlin.jvm.internal.Ref
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.custom_views.CaptionBar
import tools.custom_views.ViewFactory

object OrderTable : DbTableHelper() {
    /**
     * Returns the object itself, so code that asks for an instance gets this singleton.
     */
    val instance get() = this

    /**
     * Only the idColumn entry is the primary key; orderr_id is a separate integer column, and it
     * is the key that deleteOrder matches on. sendToServer and remove default to zero.
     */
    fun columns(): List<ColumnDef> = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("orderr_id", integerType),
        ColumnDef("person_id", integerType),
        ColumnDef("title", textType),
        ColumnDef("mobile", textType),
        ColumnDef("note", textType),
        ColumnDef(dateTimeColumn, textType),
        ColumnDef("content", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType)
    )

    /**
     * Passes the table name, column and orderr_id to readString to get the stored content text of
     * that order.
     */
    fun getContent(orderr_id: Long): String = readString("orderr", "content", orderr_id)

    /**
     * Every element of arrayToShow must be a ListStruct, or the cast in the loop throws. The
     * dialog opens as a side effect; the caller only gets the table back.
     */
    fun buildOrderView(activity: Activity, arrayToShow: ArrayList<*>): View {
        val tableLayout = TableLayout(activity)
        // The Ref holders start at 0.0 and are handed to every addRow call, so item rows add to
        // them and the total row reads the final sums.
        var D2Amount = Ref.DoubleRef()
        var D2Quantity = Ref.DoubleRef()
        var color = Extensions.getColor(activity, R.color.green)
        val colorMintCream = R.color.mint_cream
        // Inflates a new row layout on each call and fills it in one of three modes: total row,
        // title row, or item row, which needs a non-null struct.
        fun addRow(
            activity: Activity, colorTextId: Int, tableLayout: TableLayout,
            D2Quantity: Ref.DoubleRef,
            D2Amount: Ref.DoubleRef, rowCounter: Ref.IntRef,
            struct: ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct?,
            isTitle: Boolean = false, isTotalRow: Boolean = false
        ) {
            val layoutInflater = activity.layoutInflater
            val layout = layoutInflater.inflate(R.layout.item_customer_order_list_row, null)
            val tv01 = layout.findViewById<TextView>(R.id.c01)
            val tv02 = layout.findViewById<TextView>(R.id.c02)
            val tv03 = layout.findViewById<TextView>(R.id.c03)
            val tv04 = layout.findViewById<TextView>(R.id.c04)
            val tv05 = layout.findViewById<TextView>(R.id.c05)
            val tv06 = layout.findViewById<TextView>(R.id.c06)
            tv01.setTextColor(Extensions.getColor(activity, colorTextId))
            tv02.setTextColor(Extensions.getColor(activity, colorTextId))
            tv03.setTextColor(Extensions.getColor(activity, colorTextId))
            tv04.setTextColor(Extensions.getColor(activity, colorTextId))
            tv05.setTextColor(Extensions.getColor(activity, colorTextId))
            tv06.setTextColor(Extensions.getColor(activity, colorTextId))
            // These two views sit side by side in layoutBottom as the detail line under an item,
            // with equal weights splitting the width.
            val tvInvoice = ViewFactory.createTextView(activity, text = "", color = colorTextId)
            val tvTax = ViewFactory.createTextView(activity, text = "", color = colorTextId)
            val layoutBottom = LinearLayout(activity).apply {
                gravity = Gravity.RIGHT
            }
            layoutBottom.addView(tvTax)
            layoutBottom.addView(tvInvoice)
            (tvTax.layoutParams as LinearLayout.LayoutParams).width = 0
            (tvInvoice.layoutParams as LinearLayout.LayoutParams).width = 0
            (tvTax.layoutParams as LinearLayout.LayoutParams).weight = 1f
            (tvInvoice.layoutParams as LinearLayout.LayoutParams).weight = 1f
            tvTax.setPadding(0, 0, 20, 0)
            tvInvoice.setPadding(20, 0, 0, 0)
            layoutBottom.setPadding(0, 5, 20, 5)
            tvTax.visibility = View.GONE
            // Gets tableLayout before this call adds its row layout, so the table is already in
            // place when the row goes in.
            val line1 = CaptionBar(
                activity, tableLayout, color = Extensions.getColor(activity, R.color.linesColor),
                defaultMarginsApplied = false
            )
            tvTax.visibility = View.GONE
            // The discount column is hidden, but its text is still filled, so making it visible
            // needs no other change.
            tv05.visibility = View.GONE // column Discount Hide
            // Reads the sums at their current values, so this branch is correct only after all
            // item rows have run.
            if (isTotalRow) {
                tv01.text = "*"
                tv03.text = Html.fromHtml(
                    PriceFormatter.formatPlain(D2Quantity.element) +
                            " ${activity.getString(R.string.db_piece)}"
                )
                tv04.text = ""
                tvTax.text = ""
                tv06.text = Html.fromHtml(
                    "${activity.getString(R.string.db_grand_total)}" +
                            "<br>${PriceFormatter.formatPlain(D2Amount.element)}" +
                            "<br>${AppUtils.wrapSmall("(${AppContext.currency})")}"
                )
                tvInvoice.text = ""
                tableLayout.addView(layout)
                // A second CaptionBar call, made after the total row has been added.
                val line2 = CaptionBar(
                    activity, tableLayout, color = Extensions.getColor(activity, R.color.linesColor),
                    defaultMarginsApplied = false
                )
            } else if (isTitle) {
                // Title mode ignores struct, so null is allowed here; headers carry the currency
                // on a small second line.
                tv01.text = activity.getString(R.string.db_no)
                tv02.text = activity.getString(R.string.db_title)
                tv03.text = activity.getString(R.string.db_count)
                tv05.text = Html.fromHtml(
                    "${activity.getString(R.string.db_discount)}" +
                            "<br>${AppUtils.wrapSmall("(${AppContext.currency})")}"
                )
                tv04.text = Html.fromHtml(
                    "${activity.getString(R.string.db_unit_price)}" +
                            "<br>${AppUtils.wrapSmall("(${AppContext.currency})")}"
                )
                tv06.text = Html.fromHtml(
                    "${activity.getString(R.string.db_total_net)}" +
                            "<br>${AppUtils.wrapSmall("(${AppContext.currency})")}"
                )
                tableLayout.addView(layout)
            } else {
                // The non-null assertion means an item row with a null struct throws here.
                val product_id = struct!!.product_id
                val sku_id = struct.sku_id
                val price = struct.fee
                val title = struct.name
                val isSub = struct.isSub
                val count = struct.count
                val tax = struct.tax
                val off = struct.off
                val off_percent = struct.off_percent
                val invoice_info = struct.invoice_info
                var unit = ""
                var subUnit = ""

                // Post-increment shows the current number and then advances it; the counter starts
                // at 1 and the header never uses it, so the first item is numbered 1.
                tv01.text = "${rowCounter.element++}"  // row number
                // A positive product_id takes the name and units from the product tables and
                // appends the SKU name when sku_id is positive. Otherwise the struct's own title
                // and unit are shown, with no sub-unit.
                if (product_id > 0) {
                    tv02.text = Html.fromHtml(
                        Product.getName(product_id) + if (sku_id > 0) " - " + SkuQueries.getName(sku_id) else ""
                    ) // product,sku title
                    unit = Product.getUnitOrDefault(product_id)
                    subUnit = Product.getUnitSubOrDefault(product_id)
                } else {
                    tv02.text = title
                    unit = struct.unit
                    subUnit = ""
                }

                // Adds the raw count whether it is in main units or sub-units.
                D2Quantity.element = D2Quantity.element + count
                // A percentage discount wins over a flat one. For example, price 1000 with
                // off_percent 10 gives off_value 100, and tax 9 gives (1000-100)*9/100 = 81. With
                // count 2, total is (1000-100+81)*2 = 1962.
                val off_value = if (off_percent > 0) off_percent * price / 100 else off
                val tax_value = if (tax > 0)
                    AppUtils.sumValues(price, -off_value) * tax / 100 else 0.0
                val total = AppUtils.sumValues(price, -off_value, tax_value) * count
                D2Amount.element = AppUtils.sumValues(D2Amount.element, total)
                // For free-text rows subUnit is empty, so isSub clears the unit and no unit line
                // is shown.
                if (isSub) {
                    unit = subUnit
                }

                var strQuantity = PriceFormatter.formatPlain(count) // quantity amount
                if (unit.isNotEmpty()) {
                    strQuantity += "<br>" + unit
                }

                tv03.text = Html.fromHtml(strQuantity)
                tv05.text = Html.fromHtml(PriceFormatter.formatPlain(off_value))
                tv04.text = Html.fromHtml(PriceFormatter.formatPlain(price))
                tv06.text = Html.fromHtml(PriceFormatter.formatPlain(total))
                tableLayout.addView(layout)

                // Created for every item but added only when a detail line follows.
                val layoutDot = ViewFactory.createTextView(
                    activity, text = "…………", color = colorTextId,
                    gravity = Gravity.CENTER
                )

                // The detail line appears only if there is invoice info or a positive tax. The tax
                // label stays hidden unless the tax is above zero.
                if (invoice_info.isNotEmpty() || tax_value > 0) {
                    tableLayout.addView(layoutDot)
                    tvInvoice.text = invoice_info
                    if (tax_value > 0)
                        tvTax.text = Html.fromHtml(
                            "${activity.getString(R.string.db_tax)}"
                                    + " : " + PriceFormatter.formatPlain(tax_value) + " " +
                                    AppUtils.wrapSmall("(${AppContext.currency})")
                        )
                    if (tax_value > 0)
                        tvTax.visibility = View.VISIBLE
                    tableLayout.addView(layoutBottom)
                }
            }
        }

        val rowCounter = Ref.IntRef()
        // Starts at 1 so the first item row is numbered 1.
        rowCounter.element = 1
        // The header must come first, and it does not touch the sums.
        addRow(
            activity, colorMintCream, tableLayout, D2Quantity,
            D2Amount, rowCounter, null, isTitle = true
        ) // Add Title
        for (elem in arrayToShow) {
            addRow(
                activity, colorMintCream, tableLayout,
                D2Quantity, D2Amount, rowCounter, elem as ListStruct
            )
        }
        // Comes after the loop so the sums hold every item.
        addRow(
            activity, colorMintCream, tableLayout, D2Quantity,
            D2Amount, rowCounter, null, isTotalRow = true
        )

        // Runs once, after all rows, so it acts on the finished table.
        AppUtils.setupTable(tableLayout)

        val layoutDialog = activity.layoutInflater
            .inflate(
                R.layout.dialog_top_title, null
            )
        // set dialog
        var dialog = PopUps.createDialog(
            activity,
            layoutDialog
        )
        // title
        val tvTitle = layoutDialog.findViewById<TextView>(R.id.dialog_top_title_textView_top)
        // The dialog title is always the add-product string.
        tvTitle.text = activity.getText(R.string.db_add_product)

        // The hierarchy is body, then ScrollView, then a centered LinearLayout, then the table.
        // The wrapper is needed because a ScrollView holds only one direct child.
        val layoutParent = layoutDialog.findViewById<LinearLayout>(R.id.layout_dialog_body)
        var scrollView = ScrollView(activity)
        layoutParent.addView(scrollView)
        val layoutCenter = LinearLayout(activity)
        layoutCenter.gravity = Gravity.CENTER
        scrollView.addView(layoutCenter)
        layoutCenter.addView(tableLayout)
        // Showing a dialog on a finishing activity can throw a window token error, so it is
        // skipped there.
        if (!activity.isFinishing)
            dialog.show()

        // The returned table already has a parent in the dialog. Adding it to another view group
        // needs removeView first, or Android throws.
        return tableLayout
    }

    /**
     * Reads person_id of the orderr row with this id through readLong.
     */
    fun getPersonId(orderr_id: Long): Long = readLong("orderr", "person_id", orderr_id)

    fun deleteOrder(orderr_id: Long, mark: Boolean) {
        // Matches rows by the orderr_id column, not the primary key, and passes the mark flag
        // through as given.
        DB.markDeletedOne("orderr", KeyValue("orderr_id", "$orderr_id"), mark)
    }

    /**
     * Aliases that just forward to getPersonId and deleteOrder.
     */
    fun getBuyerId(orderr_id: Long) = getPersonId(orderr_id)
    fun deleteRecord(orderr_id: Long, mark: Boolean) = deleteOrder(orderr_id, mark)

    /**
     * Starts ActivityViewOrder with the id as a Long extra under the key "orderr_id", which the
     * receiver must read with that same key and type.
     */
    fun openOrder(activity: Activity, orderr_id: Long) {
        activity.startActivity(
            Intent(
                activity,
                ActivityViewOrder::class.java
            ).putExtra("orderr_id", orderr_id)
        )
    }
}
