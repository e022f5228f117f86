/*
 * Keeps the buy_sell invoice table in step with its in_out item rows, pay_recive payments and
 * cheques, and turns an invoice into a table view, a dialog or an HTML text. Stored totals are
 * derived values: recalculate sums the item rows, applies the discount and writes amount and pay,
 * then clears the must-update flag. The recalculateRows and recalculateAll methods drive it over
 * many invoices. createInvoiceView builds a header row, one row per item and a footer row through
 * addRow. The running totals and the row counter live in Ref holders that every addRow call of one
 * view shares, so the footer can only be added after all item rows.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import ir.zallemex.supermarket.SupermarketApp as AppContext
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import kotlin.jvm.internal.Ref
import kotlin.math.max
import tools.AppUtils
import tools.Constants
import tools.Extensions.Companion.getColorCompat
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.PopUps
import tools.PriceFormatter
import tools.SettingTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.custom_views.CaptionBar
import tools.custom_views.ViewFactory.createTextView

object BuySellRepo : DbTableHelper() {
    /**
     * Returns the singleton object itself, for callers that use an instance-style accessor.
     */
    val instance get() = this
    /**
     * The three titles are read from string resources once, when the object is first used, so they
     * keep that moment's locale.
     */
    private val buyTitle = AppContext.context.getString(R.string.popup_buy)
    private val sellTitle = AppContext.context.getString(R.string.popup_sell)
    private val returnTitle = AppContext.context.getString(R.string.return_title)
    /**
     * Column list for the buy_sell table; amount, pay, off and off_percent are stored as text and
     * are read back as doubles by the methods below.
     */
    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("buyer_id", integerType),
            ColumnDef("seller_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef("name", textType),
            ColumnDef("pay", textType),
            ColumnDef("off", textType),
            ColumnDef("off_percent", textType),
            ColumnDef("have_tax", integerType),
            ColumnDef("invoice_number", integerDefaultZeroType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef("send_status", integerDefaultZeroType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateFlag, integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType),
        )
    }
    /**
     * Only a stored have_tax of exactly 1 counts as taxed; any other value gives false.
     */
    fun hasTax(buySellId: Long):Boolean{
        return readInt("buy_sell","have_tax",buySellId)==1
    }
    /**
     * True when the invoice's buyer_id equals Constants.SELF_ID.
     */
    fun isDefaultBuyer(buySellId: Long):Boolean{
        return readLong("buy_sell","buyer_id",buySellId)==Constants.SELF_ID
    }
    fun getBuyerId(buySellId: Long):Long{
        return readLong("buy_sell","buyer_id",buySellId)
    }
    fun getSellerIdFor(buySellId: Long):Long{
        return readLong("buy_sell", "seller_id", buySellId)
    }
    fun getDateTime(buySellId: Long):String{
        return readString("buy_sell", dateTimeColumn, buySellId)
    }
    fun getBuyerIdValue(buySellId: Long):Long{
        return readLong("buy_sell","buyer_id",buySellId)
    }
    /**
     * Writes the status to every buy_sell row whose buy_sell_id matches, through
     * DB.updateSingleKeyValue.
     */
    fun updateSendStatus(buySellId:Long,status:Int){
        DB.instance.updateSingleKeyValue(
            "buy_sell",
            KeyValue("send_status",status.toString()),
            KeyValue("buy_sell_id",buySellId.toString()),
            true
        )
    }
    /**
     * Deletes an invoice together with its dependents: its non-removed in_out rows, payments and
     * cheques in the current year filter are each removed first, and only then is the buy_sell row
     * itself marked deleted. The forever flag reaches only that last step; the dependent rows are
     * always passed true.
     */
    fun deleteBuySell(buySellId:Long,forever: Boolean){
        val buyerId=getBuyerIdValue(buySellId)
        val sellerId=getSellerId(buySellId)
        // Flags the person row with the larger of the two ids for update, so that party's stored
        // totals get refreshed after the invoice is gone.
        markRowForUpdate("person", max(buyerId, sellerId))
        // Only in_out_id is used in the loop; product_id is selected but not read.
        var cursor = AppContext.database.rawQuery(
            "SELECT product_id , in_out_id FROM in_out " +
                    "WHERE buy_sell_id = ${buySellId} AND remove = 0 " +
                    AppContext.yearFilter, null
        )
        while (cursor.moveToNext()) {
            InOutDao.setRemoved(cursor.getLongColumn("in_out_id"), true)
        }
        cursor.close()
        cursor = AppContext.database.rawQuery(
            "SELECT pay_recive_id FROM pay_recive WHERE buy_sell_id = ${buySellId} AND " +
                    "remove = 0 "+AppContext.yearFilter, null
        )
        while (cursor.moveToNext()) {
            PayReciveTable.delete(cursor.getLongColumn("pay_recive_id"), true)
        }
        cursor.close()
        cursor = AppContext.database.rawQuery(
            "SELECT * FROM cheque where buy_sell_id = ${buySellId} AND " +
                    "remove = 0 " + AppContext.yearFilter, null
        )
        while (cursor.moveToNext()) {
            ChequeTable.deleteCheque(cursor.getLongColumn("cheque_id"), true)
        }
        cursor.close()
        // Runs after the children, so the invoice row stays in place while its item, payment and
        // cheque rows are being removed.
        DB.instance.markDeletedOne("buy_sell", KeyValue("buy_sell_id",buySellId.toString()),forever)
    }
    /**
     * Recomputes the stored amount and pay of one invoice from its rows. An id of 0 is treated as
     * no invoice and nothing is written.
     */
    fun recalculate(buySellId:Long){
        if (buySellId==0L){
            return
        }
        //recalculate amount and pay, then clear the must-update flag
        //1.sellPrice row
        var sellPrice=0.0
        // Only non-removed item rows in the current year filter count toward the invoice price.
        var cursor=AppContext.database.rawQuery(
            "SELECT * FROM in_out WHERE buy_sell_id = $buySellId and ${InOutDao.removeColumn} = 0 ${
                AppContext.yearFilter}",null
        )
        while (cursor.moveToNext()) {
            val input=cursor.getDoubleColumn("input")
            val output=cursor.getDoubleColumn("output")
            val price=cursor.getDoubleColumn("price")
            // An item row normally fills either input or output, so the larger of the two is taken
            // as the quantity whatever the direction. For example, input 0 and output 3 at price
            // 50 add 150.
            val qty=max(input, output)
            sellPrice=AppUtils.sumMoney(sellPrice, qty * price)
        }
        cursor.close()
        //2.total paid
        var totalPaid=0.0
        cursor=AppContext.database.rawQuery(
            "SELECT amount FROM pay_recive WHERE buy_sell_id = ${buySellId} and " +
                    "${PayReciveTable.removeColumn} = 0 ${AppContext.yearFilter}",
            null
        )
        while (cursor.moveToNext()) {
            totalPaid=AppUtils.sumMoney(totalPaid, cursor.getDoubleColumn("amount"))
        }
        cursor.close()
        //3.off and off_percent
        var off=0.0
        var offPercent=0.0
        cursor=AppContext.database.rawQuery(
            "SELECT off , off_percent FROM buy_sell WHERE buy_sell_id = ${buySellId} and " +
                    "${BuySellRepo.removeColumn} = 0 LIMIT 1",null
        )
        // The LIMIT 1 query yields at most one row. If the invoice row is removed, none comes
        // back, off and offPercent stay 0, and the amount becomes the full sellPrice.
        while (cursor.moveToNext()){
           off=cursor.getDoubleColumn("off")
           offPercent=cursor.getDoubleColumn("off_percent")
        }
        cursor.close()
        //3-1.calculate off from percent
        if (offPercent>0){
            off=AppUtils.sumMoney(sellPrice, -(sellPrice * offPercent / 100))
        }else{
            //use the fixed off
            off=AppUtils.sumMoney(sellPrice, -off)
        }
        //4.update db
        AppContext.database.execSQL(
            "UPDATE buy_sell SET amount = $off , pay = $totalPaid , $mustUpdateFlag = 0 WHERE buy_sell_id = $buySellId"
        )
    }
    /**
     * Recalculates every non-removed invoice in the year filter, whether flagged or not; use
     * closes the cursor even if a recalculation throws.
     */
    fun recalculateRows(){
        "SELECT buy_sell_id FROM buy_sell WHERE ${removeColumn} = 0 ${AppContext.yearFilter}".apply {
        AppContext.database.rawQuery(this, null).use { cursor ->
            while (cursor.moveToNext()) {
                recalculate(cursor.getLongColumn("buy_sell_id"))
            }
        }
    }
    }
    /**
     * Recalculates only the non-removed invoices in the year filter whose must-update flag is 1.
     * Each recalculate call clears the flag, so a second run finds nothing.
     */
    fun recalculateAll(){
        "SELECT buy_sell_id FROM buy_sell WHERE ${mustUpdateFlag} = 1 and remove = 0 ${AppContext.yearFilter}".apply {
        AppContext.database.rawQuery(this, null).use { cursor ->
            while (cursor.moveToNext()) {
                recalculate(cursor.getLongColumn("buy_sell_id"))
            }
        }
    }
    }
    /**
     * @param backBuySellId if greater than 0, the rows of that return invoice are shown
     */
    fun createInvoiceView(activity: Activity,buySellId:Long,backBuySellId:Long,print:Boolean=false):View{
        // Builds the table in three stages that share state: a header row, one addRow call per
        // in_out row, then a footer that prints the totals gathered from those calls. The Ref
        // holders let addRow change the totals and the counter, which it could not do through
        // plain parameters.
        val buyerId=BuySellRepo.getBuyerId(buySellId)
        val sellerId=BuySellRepo.getSellerIdFor(buySellId)
        val rtl=Constants.FIRST_ROW
        val rowNumber=Ref.IntRef()
        // Row numbers start at 1 and addRow advances the counter after showing it.
        rowNumber.element=1
        val totalSum=Ref.DoubleRef()
        val totalInOut=Ref.DoubleRef()
        val totalOff=Ref.DoubleRef()
        val have_tax=BuySellRepo.hasTax(buySellId)
        val bkg=activity.getColorCompat(R.color.table_th_row_background)
        var textColor=R.color.text_color
        // Printing forces black text, since the theme text colour may be light.
        if (print){
            textColor=R.color.black
        }
        //layout
        val layout=TableLayout(activity)
        // The header is added before the rows are queried, so it is already in the layout even
        // when the early return below discards that layout.
        addRow(activity, textColor, have_tax, layout, backBuySellId, totalInOut, totalOff, totalSum, rowNumber, print, bkg, null, isHeader = true, isFooter = false)
        //cursor
        val cursor:Cursor
        // A positive backBuySellId selects rows by back_buy_sell_id, the rows of that return
        // invoice, instead of those of buySellId. Either query orders by invoice_row_id, so the
        // numbering follows the invoice's own order.
        if (backBuySellId>0) {
            cursor = AppContext.database.rawQuery(
                "SELECT * FROM in_out where " +
                        "remove = 0 " +
                        "AND back_buy_sell_id = ${backBuySellId} order by invoice_row_id", null
            )
        }
        else{
             cursor = AppContext.database.rawQuery(
            "SELECT * FROM in_out where " +
                    "remove = 0 " +
                    "AND buy_sell_id = ${buySellId} order by invoice_row_id", null
             )
        }
        // With no rows, a single centred placeholder text is returned instead of the table, and
        // the cursor is closed before returning.
        if (cursor.count==0){
            cursor.close()
            return createTextView(
                activity, null, activity.getString(R.string._null_),
                color = textColor, gravity = Gravity.CENTER)
        }
        while (cursor.moveToNext()) {
            addRow(activity, textColor, have_tax, layout, backBuySellId, totalInOut, totalOff, totalSum, rowNumber, print, bkg, cursor, isHeader = false, isFooter = false)
        }
        cursor.close()
        // Must come after the loop: the footer reads totalInOut, totalOff and totalSum as the item
        // rows left them.
        addRow(activity, textColor, have_tax, layout, backBuySellId, totalInOut, totalOff, totalSum, rowNumber, print, bkg, null, isHeader = false, isFooter = true)
        
        //add divided line
        if (!print){
            val tvInfo = createTextView(
                activity, layout, activity.getString(R.string.divided_note), gravity = Gravity.CENTER
            )
            tvInfo.setPadding(20, 20, 20, 20)
        }
        AppUtils.finishTable(layout)
        return layout
    }
    /**
     * Looks for other non-removed invoices in the year filter whose seller_id is -1 and that use
     * the same invoice number. The invoice being edited is skipped by its id, so saving it again
     * under its own number gives false; any other match gives true.
     */
    fun hasDuplicateInvoiceNumber(invoiceNumber:Long,buySellId:Long):Boolean{
        val sql = "SELECT * FROM buy_sell WHERE invoice_number = '${
            invoiceNumber
        }' AND remove = 0 ${
            AppContext.yearFilter
        } and seller_id = -1"
        val cursor = AppContext.database.rawQuery(
            sql,
            null
        )
        var duplicate = false
        while (cursor.moveToNext()) {
            val duplicateId = cursor.getLongColumn(
                "buy_sell_id"
            )
            //do not compare this item
            if (duplicateId != buySellId) {
                duplicate = true
            }
        }
        cursor.close()
        return duplicate
    }
    fun getPay(buySellId:Long):Double{
        return readDouble("buy_sell","pay",buySellId)
    }
    val buyTitleValue:String
    get() = buyTitle
    val sellTitleValue:String
    get() = sellTitle
    val returnTitleValue:String
    get() = returnTitle
    /**
     * Recomputes only the pay column from the non-removed payments in the year filter. Unlike
     * recalculate, it leaves amount and the must-update flag as they are. With no payments it
     * writes 0.
     */
    fun updatePay(buySellId: Long) {
        val cursor = AppContext.database.rawQuery(
            "select amount from pay_recive WHERE remove = 0 AND buy_sell_id = ${buySellId} ${AppContext.yearFilter}",
            null
        )
        var totalPay = 0.0
        while (cursor.moveToNext()) {
            val pay = cursor.getDoubleColumn("amount")
            totalPay = AppUtils.sumMoney(
                totalPay,
                pay
            )
        }
        cursor.close()
        val sql = "UPDATE buy_sell SET pay = '${
            totalPay
        }' WHERE buy_sell_id = ${
            buySellId
        }"
        AppContext.database.execSQL(sql)
    }
    fun getSellerId(buySellId: Long):Long{
        return  readLong("buy_sell","seller_id",buySellId)
    }
    /**
     * Shows the invoice table in a scrollable popup. The print mode gives black text, no divided
     * note and no striped rows.
     */
    fun showInvoiceDialog(activity: Activity, buySellId: Long) {
        val llContent = activity.layoutInflater.inflate(R.layout.popup_container, null)
        val dialog = PopUps.createDialog(activity, llContent)
        val tvTitle: TextView = llContent.findViewById(R.id.popup_container_tv_title)
        tvTitle.text = activity.getText(R.string.show_invoice_title)
        val container =llContent.findViewById<LinearLayout>(R.id.popup_container_ll)
        //create
        val scrollView=ScrollView(activity)
        container.addView(scrollView)
        val centerForItem=LinearLayout(activity)
        centerForItem.gravity=Gravity.CENTER
        scrollView.addView(centerForItem)
        val invoiceView=BuySellRepo.createInvoiceView(activity,buySellId, backBuySellId = 0,print = true)
        centerForItem.addView(invoiceView)
        // A dialog is not shown over an activity that is already finishing, so a late call after
        // the user leaves does nothing visible.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }
    /**
     * Builds an HTML string with one line per non-removed item row, each ending in a br tag; an
     * invoice without rows gives an empty string.
     */
    fun getInvoiceText(buySellId: Long):String{
        var text=""
        //check main user is buyer or seller
        var isForThisUser=false
        val buyerId=getBuyerId(buySellId)
        val sellerId=getSellerIdFor(buySellId)
        if (buyerId== Constants.SELF_ID){
            //main user is buyer
            isForThisUser=true
        }
        // Checked after the buyer test, so when both ids equal SELF_ID the seller side wins and
        // output is read.
        if (sellerId== Constants.SELF_ID){
            //main user is seller
            isForThisUser=false
        }
        //build row
        val query= (
                "SELECT * FROM in_out where remove = 0 AND "+
                "buy_sell_id = ${buySellId} order by invoice_row_id")
        val cursor = AppContext.database.rawQuery(
            query,null)
        while (cursor.moveToNext()) {
            val productId=cursor.getLongColumn("product_id")
            val skuId=cursor.getLongColumn("sku_id")
            val serviceId=cursor.getLongColumn("service_id")
            val invoiceCostId=cursor.getLongColumn("invoice_cost_id")
            val price=cursor.getDoubleColumn("price")
            val subProduct=cursor.getIntColumn("is_sub")==1
            // Reads only one direction column, input when the main user is the buyer and output
            // otherwise, unlike the table view, which takes the larger of the two.
            val inOutValue=cursor.getDoubleColumn(if (isForThisUser) "input" else "output")

            //items
            var itemName: String? = ""
            var unit=""
            var unitSub=""
            // The item name comes from the first positive reference in the order product, service,
            // invoice cost. Only when all three are zero or less are the row's own name and unit
            // columns used.
            if (productId>0) {
                itemName = Product.getName(productId) + if (skuId > 0) {
                    " - " + SkuQueries.getName(skuId)
                } else {
                    ""
                }
                unit = Product.getUnitOrDefault(productId)
                unitSub = Product.getUnitSubOrDefault(productId)
            }
            else if (serviceId>0){
                itemName=ServiceRepository.getServiceName(serviceId)
                unit=ServiceRepository.getUnitOrDefault(serviceId)
            }
            else if (invoiceCostId>0){
                itemName=InvoiceCostTable.nameOf(invoiceCostId)
                unit=InvoiceCostTable.getUnitOrDefault(invoiceCostId)
            }
            else{
                itemName=cursor.getStringColumn("name")
                unit=cursor.getStringColumn("unit")
            }

            // When the row is not a sub product, the main unit replaces unitSub, so the line
            // always shows a unit. For services, invoice costs and free rows, unitSub is still
            // empty at this point and gets the unit.
            if (subProduct==false){
                unitSub=unit
            }
            //get text
            /*1-name
             *2-inputOrOutput
             *3-unit or unitSub
             *4-price label
             *5-priceFormatted
             */
            text+=(itemName+" "+ PriceFormatter.formatNumber(inOutValue)+" "+unitSub+" "+
                    AppContext.context.getString(R.string.price)
            +" "+ PriceFormatter.formatNumber(price))
            text+="<br>"
        }
        cursor.close()
        return text
    }
    /**
     * Proposes the next invoice number for invoices whose seller_id is -1. The setting
     * invoice_number, default 1, acts as a floor. With a setting of 100 and a highest stored
     * number of 57, the result is 100. With a highest of 120, it is 121. With no rows, the setting
     * is returned.
     */
    val nextInvoiceNumber: Long
        get() {
            val defaultNumber = SettingTable.getLongOrDefault("invoice_number", 1L)
            var number = defaultNumber
            // The cast makes the ordering numeric, so 10 sorts above 9 even if the column holds
            // text.
            val sql = "SELECT invoice_number FROM buy_sell WHERE remove = 0 " + AppContext.yearFilter + " and seller_id = -1 ORDER BY cast(invoice_number as int) DESC LIMIT 1"
            val cursor = AppContext.database.rawQuery(sql, null)
            // The query returns at most one row, so moveToLast lands on the highest number.
            if (cursor.moveToLast()) {
                if (cursor.getLongColumn("invoice_number") >= defaultNumber) number =
                    cursor.getLongColumn("invoice_number") + 1
            }
            cursor.close()
            return number
        }

    fun getBuyTitle() = buyTitle
    fun getSellTitle() = sellTitle
    fun getReturnTitle() = returnTitle
    fun getDefaultBuyer(buySellId: Long) = isDefaultBuyer(buySellId)
    /** Recomputes the flagged invoices, as the lists do before they read the totals. */
    fun clearAll() = recalculateAll()
    /**
     * Same as openViewBuySell; both open the view screen.
     */
    fun openBuySell(activity: Activity, buySellId: Long) = openViewBuySell(activity, buySellId)

    fun openViewBuySell(activity: Activity, buySellId: Long) {
        // The screen receives the id in the buy_sell_id extra.
        activity.startActivity(Intent(activity, ActivityViewBuySell::class.java).putExtra("buy_sell_id", buySellId))
    }

    /**
     * Adds one line to the invoice table. isFooter takes precedence, then isHeader; otherwise the
     * cursor must point at an in_out row and must not be null. Item rows add to the shared totals
     * and advance rowNumber, so the caller has to send the header first, all item rows next and
     * the footer last.
     */
    private fun addRow(
        activity: Activity,
        textColor: Int,
        have_tax: Boolean,
        tableLayout: TableLayout,
        backBuySellId: Long,
        totalInOut: Ref.DoubleRef,
        totalOff: Ref.DoubleRef,
        totalSum: Ref.DoubleRef,
        rowNumber: Ref.IntRef,
        print: Boolean,
        bkg: Int,
        cursor: Cursor?,
        isHeader: Boolean,
        isFooter: Boolean,
    ) {
        // A fresh row_invoice view is inflated on every call, so header, item and footer rows
        // share the same column layout.
        val row: View = activity.layoutInflater.inflate(R.layout.row_invoice, null)
        val tvNumber = row.findViewById<TextView>(R.id.row_invoice_tv_row)
        val tvItem = row.findViewById<TextView>(R.id.row_invoice_tv_items)
        val tvInOut = row.findViewById<TextView>(R.id.row_invoice_tv_in_out)
        val tvPrice = row.findViewById<TextView>(R.id.row_invoice_tv_price)
        val tvOff = row.findViewById<TextView>(R.id.row_invoice_tv_off)
        val tvSum = row.findViewById<TextView>(R.id.row_invoice_tv_sum)
        tvNumber.setTextColor(activity.getColorCompat(textColor))
        tvItem.setTextColor(activity.getColorCompat(textColor))
        tvInOut.setTextColor(activity.getColorCompat(textColor))
        tvPrice.setTextColor(activity.getColorCompat(textColor))
        tvOff.setTextColor(activity.getColorCompat(textColor))
        tvSum.setTextColor(activity.getColorCompat(textColor))
        val tvInfo = createTextView(activity, null, "", color = textColor)
        val tvTax = createTextView(activity, null, "", color = textColor)
        //create footer view
        val rowFooter = LinearLayout(activity)
        rowFooter.gravity = Gravity.RIGHT
        rowFooter.addView(tvTax)
        rowFooter.addView(tvInfo)
        (tvTax.layoutParams as LinearLayout.LayoutParams).width = 0
        (tvInfo.layoutParams as LinearLayout.LayoutParams).width = 0
        (tvTax.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (tvInfo.layoutParams as LinearLayout.LayoutParams).weight = 1f
        tvTax.setPadding(0, 0, 20, 0)
        tvInfo.setPadding(20, 0, 0, 0)
        rowFooter.setPadding(0, 5, 20, 5)
        // Tax text is hidden for the whole invoice when have_tax is false, even if a row has a tax
        // value.
        if (have_tax) {
            tvTax.visibility = View.VISIBLE
        } else {
            tvTax.visibility = View.GONE
        }
        //caption line
        CaptionBar(
            activity,
            tableLayout,
            "",
            0,
            0,
            activity.getColorCompat(R.color.table_th_table_background_color),
            false
        )
        // The footer shows totals only; price, tax and info stay empty. A second caption bar after
        // it closes the table.
        if (isFooter) {
            tvNumber.text =
                "*"
            if (backBuySellId > 0) {
                tvItem.text = activity.getString(R.string.back_invoice_title)
            } else {
                tvItem.text = activity.getString(R.string.invoice_title)
            }
            tvInOut.text = Html.fromHtml(
                "${PriceFormatter.formatPlain(totalInOut.element)} ${activity.getString(R.string.in_out_item)}"
            )
            tvOff.text = Html.fromHtml(
                activity.getString(R.string.invoice_off_title) + "<br>${
                    PriceFormatter.formatPlain(
                        totalOff.element
                    )
                }<br>${AppUtils.wrapSmall("(${AppContext.currency})")}"
            )
            tvPrice.text = ""
            tvTax.text = ""
            tvSum.text = Html.fromHtml(
                "${activity.getString(R.string.sum)}<br>${
                    PriceFormatter.formatPlain(
                        totalSum.element
                    )
                }<br>" +
                        AppUtils.wrapSmall("(${AppContext.currency})")
            )
            tvInfo.text = ""
            tableLayout.addView(row)
            //caption line
            CaptionBar(
                activity,
                tableLayout,
                "",
                0,
                0,
                activity.getColorCompat(R.color.table_th_table_background_color),
                false
            )
        } else {
            // Header labels show the currency under the price, discount and sum columns.
            if (isHeader) {
                tvNumber.text = activity.getString(R.string.number_value)
                if (backBuySellId > 0) {
                    tvItem.text = activity.getString(R.string.back_item)
                } else {
                    tvItem.text = activity.getString(R.string.item)
                }
                tvInOut.setText(activity.getString(R.string._in_out_))
                tvPrice.setText(
                    Html.fromHtml(
                        activity.getString(R.string.price) + "<br>" + AppUtils.wrapSmall("(${AppContext.currency})")
                    )
                )
                tvOff.setText(
                    Html.fromHtml(
                        activity.getString(R.string.off) + "<br>${
                            AppUtils.wrapSmall(
                                "(${AppContext.currency})"
                            )
                        }"
                    )
                )
                tvSum.setText(
                    Html.fromHtml(
                        activity.getString(R.string.sum) + "<br>${
                            AppUtils.wrapSmall(
                                "(${AppContext.currency})"
                            )
                        }"
                    )
                )
                tableLayout.addView(row)
            } else {
                //values
                //product info
                val productId = cursor!!.getLongColumn("product_id")
                val skuId = cursor.getLongColumn("sku_id")
                val serviceId = cursor.getLongColumn("service_id")
                val invoiceCostId = cursor.getLongColumn("invoice_cost_id")
                // The unit price of a table row comes from the fee column, while getInvoiceText
                // reads price.
                val price = cursor.getDoubleColumn("fee")
                val subProduct = cursor.getIntColumn("is_sub") == 1
                val inOutValue = max(
                    cursor.getDoubleColumn("input"),
                    cursor.getDoubleColumn("output")
                )
                val tax = cursor.getDoubleColumn("tax")
                val off = cursor.getDoubleColumn("off")
                val offPercent =
                    cursor.getDoubleColumn("off_percent")
                val info =
                    cursor.getStringColumn("invoice_info")
                //row number
                tvNumber.text = rowNumber.element++.toString()
                //items
                var itemName: String? = ""
                var unit = ""
                var unitSub = ""
                // Same name source order as in getInvoiceText; each branch except the free-text
                // one also makes the name open its detail screen when tapped.
                if (productId > 0) {
                    itemName = Product.getName(productId) + if (skuId > 0) {
                        " - " + SkuQueries.getName(skuId)
                    } else {
                        ""
                    }
                    unit = Product.getUnitOrDefault(productId)
                    unitSub = Product.getUnitSubOrDefault(productId)
                    tvItem.text = Html.fromHtml(itemName)
                    if (skuId > 0) {
                        tvItem.setOnClickListener { SkuQueries.openSku(activity, skuId) }
                    } else {
                        tvItem.setOnClickListener { Product.openViewProduct(activity, productId) }
                    }
                } else if (serviceId > 0) {
                    itemName =
                        ServiceRepository.getServiceName(serviceId)
                    unit = ServiceRepository.getUnitOrDefault(serviceId)
                    tvItem.text = Html.fromHtml(itemName.toString())
                    tvItem.setOnClickListener {
                        ServiceRepository.startViewService(
                            activity,
                            serviceId
                        )
                    }
                } else if (invoiceCostId > 0) {
                    itemName = InvoiceCostTable.nameOf(invoiceCostId)
                    unit =
                        InvoiceCostTable.getUnitOrDefault(invoiceCostId)
                    tvItem.text = Html.fromHtml(itemName.toString())
                    tvItem.setOnClickListener {
                        InvoiceCostTable.openView(
                            activity,
                            invoiceCostId
                        )
                    }
                } else {
                    val name = cursor.getStringColumn("name")
                    itemName = name
                    unit = cursor.getStringColumn("unit")
                    tvItem.text = name
                }
                //amount
                totalInOut.element += inOutValue
                // The discount is per unit: a percent applies to the unit price, otherwise the
                // fixed off is used. For example, price 200 with offPercent 10 gives 20 per unit,
                // and 3 units add 60 to totalOff.
                val offValue = if (offPercent > 0) {
                    (offPercent * price) / 100
                } else {
                    off
                }
                totalOff.element = AppUtils.sumMoney(
                    totalOff.element,
                    offValue * inOutValue
                )
                // Tax is charged on the discounted unit price: with price 200, discount 20 and tax
                // 9, (180 * 9) / 100 = 16.2 per unit.
                val taxValue = if (tax > 0) {
                    (AppUtils.sumMoney(
                        price,
                        -offValue
                    ) * tax) / 100
                } else {
                    0.0
                }
                // The row sum is (price - discount + tax) times quantity. Continuing the example:
                // (200 - 20 + 16.2) * 3 = 588.6, added to totalSum and shown in this row.
                totalSum.element = AppUtils.sumMoney(
                    totalSum.element,
                    AppUtils.sumMoney(
                        price,
                        -offValue,
                        taxValue
                    ) * inOutValue
                )
                //check subProduct
                if (subProduct == false) {
                    unitSub = unit
                }
                // The quantity is shown with its unit on a second line only when a unit is known.
                tvInOut.text = Html.fromHtml(
                    "${PriceFormatter.formatPlain(inOutValue)}${
                        if (unitSub.length > 0) {
                            "<br>${unitSub}"
                        } else {
                            ""
                        }
                    }"
                )
                tvOff.text = Html.fromHtml("${PriceFormatter.formatPlain(offValue)}")
                tvPrice.text = Html.fromHtml("${PriceFormatter.formatPlain(price)}")
                tvSum.text = Html.fromHtml(
                    "${
                        PriceFormatter.formatPlain(
                            AppUtils.sumMoney(
                                price,
                                -offValue,
                                taxValue
                            ) * inOutValue
                        )
                    }"
                )
                tableLayout.addView(row)
                //add horizontal line (padding
                val divider = createTextView(activity, null, "\u2026\u2026\u2026\u2026", color = textColor, gravity = Gravity.CENTER)

                //invoice info
                if (info.length > 0 || taxValue > 0) {
                    tableLayout.addView(divider)
                    tvInfo.text = info
                    tvTax.text =
                        if (taxValue > 0) {
                            Html.fromHtml(
                                "${activity.getString(R.string.invoice_tax_value)} : ${
                                    PriceFormatter.formatPlain(
                                        taxValue
                                    )
                                } ${AppUtils.wrapSmall("(${AppContext.currency})")}"
                            )
                        } else {
                            ""
                        }
                    tableLayout.addView(rowFooter)
                }
                //if is even number
                if (!print && rowNumber.element % 2 == 0) {
                    divider.setBackgroundColor(bkg)
                    row.setBackgroundColor(bkg)
                    rowFooter.setBackgroundColor(bkg)
                }
            }
        }
    }
}
