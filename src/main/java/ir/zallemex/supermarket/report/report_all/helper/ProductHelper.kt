/*
 * Builds the product parts of the report screens from the in_out, product and sku tables. Results
 * go to one of three places: ActivityReportRoot's shared totals and counters, the static
 * ActivityReportDetails.reportItems list, or ActivityReportRoot.excelArray for spreadsheet export.
 * Each loader checks the activity type. For ActivityReportRoot it only adds to counters; for
 * ActivityReportDetails it adds one entry per record, choosing a ReportItem or an XlsRow by
 * activity.exportExcel. Which records are picked depends on ActivityReportRoot state (chkProducts,
 * selectedProducts with keys like "product12" or "sku7", the date range), so that state must be
 * set first. Nothing here resets the shared counters or lists; values are added onto what is
 * already there.
 */
package ir.zallemex.supermarket.report.report_all.helper

import android.app.Activity
import android.database.Cursor
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ReportQueries
import tools.AppUtils
import tools.DB.Records
import tools.Extensions
import tools.PriceFormatter
import tools.custom_views.MyDateView
import tools.excel.xls.XlsRow
import java.util.Collections

/**
 * Stateless object; every result is written into static fields of ActivityReportRoot and
 * ActivityReportDetails rather than returned, except the ReportItem that the create functions also
 * return.
 */
object ProductHelper {

    /**
     * Reads every non-removed in_out row within SupermarketApp.yearFilter. On the root screen it
     * adds each row to the sales and return totals. On the details screen it adds one list item or
     * spreadsheet row per row.
     */
    fun loadInOutReport(activity: Activity){

        val sql = "SELECT * FROM in_out where remove = 0 ${SupermarketApp.yearFilter}"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()){
            val product_id = Extensions.getLongColumn(cursor,"product_id")
            val sku_id = Extensions.getLongColumn(cursor, "sku_id")
            // Rows with neither a product nor an sku, or whose product Product.isSimpleProduct
            // rejects, are left out of every total and list.
            if ((sku_id == 0L && product_id == 0L) || !Product.isSimpleProduct(product_id))
                continue
            // With chkProducts unchecked, only selected items count. A row with an sku is matched
            // by its "sku<id>" key only, so selecting its parent product alone does not include
            // it.
            if (sku_id > 0) {
                if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains("sku$sku_id"))
                    continue
            } else if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains("product$product_id"))
                continue
            // The row time is parsed to a long so it can be compared numerically with fromDate and
            // toDate below; both bounds are inclusive.
            val longDateTime = AppUtils.parseTimeToLong(Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn))
            val input = Extensions.getDoubleColumn(cursor, "input")
            val output = Extensions.getDoubleColumn(cursor, "output")
            val price = Extensions.getDoubleColumn(cursor, "price")

            // With a date range, rows outside it are dropped entirely. Rows inside it go to the
            // details list on the details screen, or to the totals on the root screen.
            if (ActivityReportRoot.isDateRangeSet && ActivityReportRoot.toDate >= longDateTime && ActivityReportRoot.fromDate <= longDateTime) {
                if (activity is ActivityReportDetails) {
                    addDetailRow(input, output, cursor, activity)
                } else {
                    accumulateTotals(cursor, product_id, input, price, output)
                }
            } else if (!ActivityReportRoot.isDateRangeSet) {
                accumulateTotals(cursor, product_id, input, price, output)
                if (activity is ActivityReportDetails) {
                    addDetailRow(input, output, cursor, activity)
                }
            }
        }
        cursor.close()
        // Data rows were appended during the loop; the header is inserted at index 0 only now so
        // that it ends up first. The activity then finishes.
        if(activity is ActivityReportDetails && activity.exportExcel){
            addInOutReportRow(0)
            activity.finish()
        }
    }

    /**
     * An input-key report keeps only rows with non-zero input, and an output-key report keeps only
     * rows with non-zero output. Any other reportTitle keeps every row.
     */
    private fun addDetailRow(input: Double, output: Double, cursor: Cursor, activity: ActivityReportDetails) {
        if (input != 0.0 || activity.reportTitle != ReportQueries.inputKey) {
            if (output != 0.0 || activity.reportTitle != ReportQueries.outputKey) {
                if (activity.exportExcel) {
                    // addInOutReportRow treats id 0 as the request for the header row, so only a
                    // real in_out_id is passed here.
                    val inOutId = Extensions.getLongColumn(cursor,"in_out_id")
                    addInOutReportRow(inOutId)
                } else {
                    createInOutItem(cursor)
                }
            }
        }
    }

    /**
     * Adds one in_out row to the shared totals. Rows with both input and output at zero add
     * nothing.
     */
    private fun accumulateTotals(cursor: Cursor, product_id: Long, input: Double, price: Double, output: Double){
        // The row quantity is the larger of input and output. For a sub-unit row with zarib above
        // 0 it is divided by zarib: for example, input 24 with zarib 12 gives 2.
        var value = Math.max(Extensions.getDoubleColumn(cursor, "input"), Extensions.getDoubleColumn(cursor, "output"))
        if (Extensions.getIntColumn(cursor, "is_sub") == 1) {
            if (Product.getZarib(product_id) > 0)
                value /= Product.getZarib(product_id)
        }

        // Input rows add the converted quantity to totalSales and the raw input times price to
        // netProfit. For example, input 24 at price 5 adds 120, not 2 × 5. Output rows fill
        // totalReturn and totalTax the same way.
        if(input > 0) {
            ActivityReportRoot.totalSales += value
            ActivityReportRoot.netProfit += input * (price)
        } else if(output > 0) {
            ActivityReportRoot.totalReturn += value
            ActivityReportRoot.totalTax += output * (price)
        }
    }

    /**
     * Sends a product either to the spreadsheet or to the on-screen list, depending on the details
     * screen's export flag.
     */
    private fun addProductRow(activity: ActivityReportDetails, productId: Long) {
        if (activity.exportExcel) {
            addProductReportRow(productId)
        } else {
            createProductItem(productId)
        }
    }

    /**
     * Turns the current in_out cursor row into a ReportItem, adds it to the shared
     * ActivityReportDetails.reportItems list and returns it. The cursor must already be positioned
     * on a row.
     */
    fun createInOutItem(cursor: Cursor): ActivityReportDetails.ReportItem{
        val product_id = Extensions.getLongColumn(cursor, "product_id")
        val sku_id = Extensions.getLongColumn(cursor, "sku_id")
        val value = Math.max(Extensions.getDoubleColumn(cursor, "input"), Extensions.getDoubleColumn(cursor, "output"))
        var unit: String
        // is_sub == 1 means the quantity is shown in the product's sub unit; otherwise the main
        // unit is used.
        if (Extensions.getIntColumn(cursor, "is_sub") == 1) {
            unit = Product.getUnitSubOrDefault(product_id)
        } else {
            unit = Product.getUnitOrDefault(product_id)
        }
        val ri = ActivityReportDetails.ReportItem()
        // extraValue and extraKey together carry the in_out_id to ActivityViewInOut when the item
        // is opened.
        ri.extraValue = Extensions.getLongColumn(cursor,"in_out_id")
        // An sku row is labelled "product name - sku name"; a plain product row uses the product
        // name alone.
        var unit2 = if (sku_id > 0)
            Product.getName(product_id) + " - " + SkuQueries.getName(sku_id)
        else
            Product.getName(product_id)
        ri.title = AppUtils.wrapBold(unit2) + " ${SupermarketApp.context.getString(R.string.and_item_quantity)} : ${PriceFormatter.formatNumber(value)} $unit"
        ri.subtitle = "${SupermarketApp.context.getString(R.string.buy_sell_price)} : ${PriceFormatter.formatPlain(Extensions.getDoubleColumn(cursor, "price"))} ${SupermarketApp.currency}"
        ri.detail = "${SupermarketApp.context.getString(R.string.date)} : ${Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn)}"
        ri.imageUrl = "in_out_"
        ri.activityClass = ActivityViewInOut::class.java
        ri.extraKey = "in_out_id"
        val input = Extensions.getDoubleColumn(cursor, "input")
        // The footer reads as input whenever input is positive; every other row, including one
        // with zero input and zero output, is labelled output.
        val unit3 = if (input > 0)
            SupermarketApp.context.getString(R.string.input)
        else
            SupermarketApp.context.getString(R.string.output)
        ri.footer = unit3
        // count gets the row date as a long and quantity gets the Person.updateTimeColumn value
        // from this cursor row.
        ri.count = AppUtils.parseDateToLong(Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn))
        ri.quantity = AppUtils.getLongColumn(cursor, Person.updateTimeColumn)
        ActivityReportDetails.reportItems.add(ri)
        return ri
    }

    /**
     * Adds one in_out record to excelArray. An id of 0 instead builds the ten-cell header and puts
     * it at index 0.
     */
    fun addInOutReportRow(inOutId: Long){
        if(inOutId == 0L){
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.number))
            row.addCell(SupermarketApp.context.getString(R.string.item))
            row.addCell(SupermarketApp.context.getString(R.string.buy_sell_price)+" ("+SupermarketApp.currency+ ")")
            row.addCell(SupermarketApp.context.getString(R.string.and_item_quantity))
            row.addCell(SupermarketApp.context.getString(R.string.type))
            row.addCell(SupermarketApp.context.getString(R.string.date))
            row.addCell(SupermarketApp.context.getString(R.string.info))
            row.addCell(SupermarketApp.context.getString(R.string.invoice_number))
            row.addCell(SupermarketApp.context.getString(R.string.expiry_date))
            row.addCell(SupermarketApp.context.getString(R.string.person))
            ActivityReportRoot.excelArray.add(0,row)
            return
        }
        // The data row also has ten cells, matched to the header by position. Its fifth cell holds
        // the main or sub unit name, chosen by the record's sub flag.
        val inout = Records.inOut(inOutId)
        val row = XlsRow()
        val product_id = inout.productId
        val sku_id = inout.skuId
        val isSub = inout.sub == 1
        row.addCell("" + inout.id)
        row.addCell("" + if (sku_id > 0)
            Product.getName(product_id) + " - " + SkuQueries.getName(sku_id)
        else
            Product.getName(product_id))
        row.addCell("" + inout.price)
        // Only the larger of input and output is written, so the sheet does not say which of the
        // two the number came from.
        row.addCell("" + Math.max(inout.input, inout.output))
        if (isSub) {
            row.addCell("" + Product.getUnitSubOrDefault(product_id))
        } else {
            row.addCell("" + Product.getUnitOrDefault(product_id))
        }
        row.addCell("" + inout.dateTime)
        row.addCell("" + inout.lotNumber)
        row.addCell("" + inout.invoiceInfo)
        row.addCell("" + inout.expiryDate)
        row.addCell(Person.getName(inout.personId))
        ActivityReportRoot.excelArray.add(row)
    }

    /**
     * Computes each product's stock from InventoryRepository.loadStockRows. On the root screen it
     * counts products with and without stock; on the details screen it lists the in-stock or
     * out-of-stock group named by reportTitle.
     */
    fun loadProductTotals(activity: Activity) {

        val productIds = Product.allProductIds
        val stockRows = InventoryRepository.loadStockRows()
        for (id in productIds) {
            if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains("product$id"))
                continue
            // A product with no matching summary keeps an empty Records.Summary. If several
            // summaries match, the last one wins, because the loop does not stop at the first.
            var productR = Records.Summary()
            for (inRow in stockRows) {
                if (inRow.startId == id) {
                    productR = inRow
                }
            }
            // Stock is rest plus balance divided by zarib, added only when zarib is non-zero and
            // balance and the quotient are both positive. For example, rest 3, balance 6 and zarib
            // 12 give 3.5.
            var total = productR.rest
            val zarib = Product.getZarib(id)
            if (zarib != 0.0) {
                if (productR.balance > 0) {
                    if (AppUtils.divideDoubles(productR.balance, zarib) > 0) {
                        total = AppUtils.addDecimal(total, AppUtils.divideDoubles(productR.balance, zarib))
                    }
                }
            }
            if (activity is ActivityReportRoot) {
                // Products with positive stock raise itemCount and add their stock to
                // totalPurchase. Products at zero or below raise itemQuantity instead.
                if (total > 0) {
                    ActivityReportRoot.itemCount++
                    ActivityReportRoot.totalPurchase = AppUtils.addDecimal(ActivityReportRoot.totalPurchase, total)
                } else {
                    ActivityReportRoot.itemQuantity++
                }
            }
            if (activity is ActivityReportDetails) {
                val reportTitle = activity.reportTitle
                // goodsByInventoryKey lists products with stock above 0, and goodsByNoInventoryKey
                // lists those at 0 or below. Any other title lists nothing here.
                if (reportTitle == ReportQueries.goodsByInventoryKey) {
                    if (total > 0) {
                        addProductRow(activity, id)
                    }
                } else if (reportTitle == ReportQueries.goodsByNoInventoryKey && total <= 0) {
                    addProductRow(activity, id)
                }
            }
        }
        // As in the other loaders, the header goes in after the data rows so that it lands at the
        // top, and the activity finishes.
        if (activity is ActivityReportDetails) {
            if (activity.exportExcel) {
                addProductReportRow(0)
                activity.finish()
            }
        }
    }

    /**
     * Adds one product to excelArray, or the thirteen-cell header at index 0 when productId is 0.
     */
    fun addProductReportRow(productId: Long){
        if (productId == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.number))
            row.addCell(SupermarketApp.context.getString(R.string.product_name))
            row.addCell(SupermarketApp.context.getString(R.string.code))
            row.addCell(SupermarketApp.context.getString(R.string.category))
            row.addCell(SupermarketApp.context.getString(R.string.purchase_invoice))
            row.addCell(SupermarketApp.context.getString(R.string.sales_invoice))
            row.addCell(SupermarketApp.context.getString(R.string.inventory))
            row.addCell(SupermarketApp.context.getString(R.string.unit))
            row.addCell(SupermarketApp.context.getString(R.string.buy_price) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.sell_price) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.sell_price_two) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.barcode))
            row.addCell(SupermarketApp.context.getString(R.string.info))
            ActivityReportRoot.excelArray.add(0,row)
        } else {
            val product = Records.product2(productId)
            val row = XlsRow()
            row.addCell(product.id.toString())
            row.addCell(product.name)
            row.addCell(product.productCode)
            row.addCell(ProductCategory.getCategoryPath(productId))
            val stockRow = InventoryRepository.findProductStock(productId)
            // Three stock pairs from findProductStock fill the purchase, sales and inventory
            // columns: quantity/subtotal, total/paid and rest/balance. Each pair is shown in main
            // and sub units through formatQuantity.
            row.addCell(formatQuantity(stockRow.quantity, stockRow.subtotal, product.unit, product.unitSub, product.zarib))
            row.addCell(formatQuantity(stockRow.total, stockRow.paid, product.unit, product.unitSub, product.zarib))
            row.addCell(formatQuantity(stockRow.rest, stockRow.balance, product.unit, product.unitSub, product.zarib))
            row.addCell(product.unit)
            row.addCell("" + product.buyPrice)
            row.addCell("" + product.sellPrice)
            row.addCell("" + product.sellPrice2)
            row.addCell(product.barCode)
            // The product alias is written under the info header.
            row.addCell(product.alias)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    // Shows a quantity split into main and sub units when the product has a sub-unit ratio
    fun formatQuantity(quantity: Double, subQuantity: Double, unit: String, sub_unit: String, zarib: Double): String {
        // With zarib 0 there is no sub unit to show, so quantity is printed alone and subQuantity
        // is ignored.
        if (zarib == 0.0) {
            return PriceFormatter.formatNumber(quantity) + " " + unit
        }
        // Only the split values from Product.splitQuantity are printed. If both are zero the
        // result is "0 <unit>". If only one is non-zero, only that one is printed. If both are
        // non-zero, the result is "rest <unit> <and_now> balance <sub_unit>".
        val split = Product.splitQuantity(quantity, subQuantity, zarib)
        return if (split.rest == 0.0 || split.balance == 0.0) {
            if (split.rest == 0.0) {
                if (split.balance == 0.0) "0 $unit" else PriceFormatter.formatNumber(split.balance) + " " + sub_unit
            } else {
                PriceFormatter.formatNumber(split.rest) + " " + unit
            }
        } else {
            PriceFormatter.formatNumber(split.rest) + " " + unit + " " + SupermarketApp.context.getString(R.string.and_now) + " " + PriceFormatter.formatNumber(split.balance) + " " + sub_unit
        }
    }

    /**
     * Finds stock-in rows whose expiry date falls within the product's or sku's min-expire window.
     * On the root screen it counts them; on the details screen it lists them or exports them.
     */
    fun loadExpireSoonReport(activity: Activity){

        val cursorIn = SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 ${SupermarketApp.yearFilter}", null)
        val tempProducts = mutableListOf<String>()
        while (cursorIn.moveToNext()){
            // Only unfinished input rows from an existing product that have a non-empty
            // expiry_date can expire; all other rows are skipped.
            if (Extensions.getDoubleColumn(cursorIn, "input") == 0.0) continue
            if (Extensions.getIntColumn(cursorIn, "is_finish") == 1) continue
            if (Extensions.getLongColumn(cursorIn, "product_id") == 0L || Extensions.getStringColumn(cursorIn, "expiry_date").length == 0) continue

            val id = Extensions.getLongColumn(cursorIn, "product_id")
            if (!Product.isSimpleProduct(id))  continue
            val skuId = Extensions.getLongColumn(cursorIn, "sku_id")
            val typeExpire = Extensions.getIntColumn(cursorIn, "expiry_date_type")
            val expireDate =  Extensions.getStringColumn(cursorIn, "expiry_date")
            var minExpire = 0L
            // An sku's own min-expire applies when the row has an sku, and the row is dropped if
            // that sku no longer exists. Otherwise the product's min-expire is used.
            if(skuId > 0){
                if(!SkuQueries.skuExists(skuId))
                    continue
                minExpire = SkuQueries.getMinExpire(skuId)
            }
            else if(id > 0){
                minExpire = Product.getMinExpire(id)
            }
            // The threshold is minExpire days after today. Today comes from getPersianToday when
            // expiry_date_type equals MyDateView.modeNone, otherwise from getCurrentDate.
            val expireInt = if (typeExpire == MyDateView.modeNone) {
                AppUtils.addDaysAsInt(AppUtils.getPersianToday(), minExpire.toInt())
            } else {
                AppUtils.addDaysAsInt(AppUtils.getCurrentDate(), minExpire.toInt())
            }
            val expireDateTotalRemain = AppUtils.parseDateToLong(expireDate)

            // The two dates are compared as plain numbers, so addDaysAsInt and parseDateToLong
            // must encode dates the same way. With minExpire 30, a row is flagged when it expires
            // on or before the date 30 days ahead, including dates already past.
            if (expireInt >= expireDateTotalRemain){

                if(activity is ActivityReportDetails) {
                    try {
                        // Unless optionTwoChecked is set, the product key must be selected, and
                        // for an sku row the sku key too. An exception thrown by these checks is
                        // swallowed, and the row is then kept.
                        if (!activity.optionTwoChecked && !ActivityReportRoot.selectedProducts.contains("product$id"))
                            continue
                        if (skuId > 0) {
                            if (!activity.optionTwoChecked && !ActivityReportRoot.selectedProducts.contains("sku$skuId"))
                                continue
                        }
                    } catch (e: Exception) {
                    }
                    if(activity.exportExcel){
                        val row = XlsRow()
                        // An sku row exports the sku's name, total rest, barcode and code. A
                        // product row exports the product's name, stock rest, barcode and alias.
                        if(skuId > 0){
                            val sku = Records.sku(skuId)
                            row.addCell(sku.name)
                            val count = InventoryRepository.loadSkuTotal(skuId)
                            row.addCell(PriceFormatter.formatNumber(count.rest))
                            row.addCell(sku.barCode)
                            row.addCell(sku.code)
                        } else {
                            val product = Records.product2(id)
                            row.addCell(product.name)
                            val stockRow = InventoryRepository.findProductStock(id)
                            row.addCell(PriceFormatter.formatNumber(stockRow.rest))
                            row.addCell(product.barCode)
                            row.addCell(product.alias)
                        }
                        ActivityReportRoot.excelArray.add(row)
                    }else {
                        // The list item always shows the product name and product stock, even for
                        // an sku row. It opens ActivityViewInOut with this in_out_id.
                        val product = Records.product2(id)
                        val ri = ActivityReportDetails.ReportItem()
                        ri.extraValue = Extensions.getLongColumn(cursorIn, "in_out_id")
                        ri.title = "${product.name} (" + AppUtils.wrapSmall(activity.getString(R.string.expiry_date) + " " + Extensions.getStringColumn(cursorIn, "expiry_date")) + ")"
                        ri.subtitle = "${activity.getString(R.string.remain_sub)} : ${PriceFormatter.formatPlain(InventoryRepository.findProductStock(id).rest)} ${product.unit}"
                        ri.imageUrl = "product_"
                        ri.activityClass = ActivityViewInOut::class.java
                        ri.extraKey = "in_out_id"
                        ri.footer = SupermarketApp.context.getString(R.string.and_product)
                        ri.quantity = product.ownerId
                        // count holds the expiry date so that the sort further down puts the
                        // soonest expiry first.
                        ri.count = AppUtils.parseDateToLong(Extensions.getStringColumn(cursorIn, "expiry_date"))
                        ActivityReportDetails.reportItems.add(ri)
                    }
                } else {
                    // tempProducts holds each key only once, so several in_out rows of the same
                    // product or sku count as one expiring item.
                    if (skuId > 0) {
                        if (!tempProducts.contains("sku$skuId")) {
                            tempProducts.add("sku$skuId")
                        }
                    }
                    if (skuId == 0L && id > 0) {
                        if (!tempProducts.contains("product$id")) {
                            tempProducts.add("product$id")
                        }
                    }
                }
            }
        }
        cursorIn.close()
        ActivityReportRoot.expiringSoonCount = tempProducts.size
        // The shared reportItems list is sorted by count in ascending order. This sorts whatever
        // the list already holds, not only the entries added by this call.
        Collections.sort<ActivityReportDetails.ReportItem>(ActivityReportDetails.reportItems) { o1, o2 -> o1.count.compareTo(o2.count) }
        if(activity is ActivityReportDetails) {
            if (activity.exportExcel) {
                val row = XlsRow()
                row.addCell(SupermarketApp.context.getString(R.string.product_name))
                row.addCell(SupermarketApp.context.getString(R.string.quantity))
                row.addCell(SupermarketApp.context.getString(R.string.barcode))
                row.addCell(SupermarketApp.context.getString(R.string.info))
                ActivityReportRoot.excelArray.add(0,row)
                activity.finish()
            }
        }
    }

    /**
     * Runs two passes, first over non-removed products and then over non-removed skus. It picks
     * those whose stock is at or below their min_inventory, and counts them on the root screen or
     * lists or exports them on the details screen.
     */
    fun loadLowInventoryReport(activity: Activity){
        val stockRows = InventoryRepository.loadStockRows()
        var cursor = SupermarketApp.database.rawQuery("SELECT * FROM product WHERE ${Product.removeColumn} =0", null)
        while(cursor.moveToNext()){
            // Rows with is_advanced_product set to 1 are skipped, and a min_inventory of 0 means
            // the product has no threshold.
            if (Extensions.getIntColumn(cursor, "is_advanced_product") != 1) {
                val productId = Extensions.getLongColumn(cursor, "product_id")
                val minInventory = Extensions.getDoubleColumn(cursor, "min_inventory")
                val zarib = Extensions.getDoubleColumn(cursor, "zarib")
                if (minInventory == 0.0) continue
                var totalRow = Records.Summary()
                for(stockRow in stockRows){
                    if(stockRow.startId == productId)
                        totalRow = stockRow
                }
                // When zarib is non-zero, balance / zarib is added with no positivity check. For
                // example, rest 1, balance 6 and zarib 12 give 1.5, which is listed if
                // min_inventory is 2.
                var total = totalRow.rest
                if (zarib != 0.0) {
                    total = totalRow.rest + totalRow.balance / zarib
                }
                // Equal to the minimum still counts as low, because only stock strictly above
                // min_inventory is skipped.
                if (total > minInventory) continue
                if(activity is ActivityReportDetails) {
                    try {
                        // A failure while checking the selection is swallowed, and the product is
                        // then kept.
                        if (!activity.optionTwoChecked && !ActivityReportRoot.selectedProducts.contains("product$productId"))
                            continue
                    } catch (e: Exception) {
                    }
                    if(activity.exportExcel){
                        val row = XlsRow()
                        row.addCell(Extensions.getStringColumn(cursor, "name"))
                        row.addCell(PriceFormatter.formatNumber(total))
                        row.addCell(Extensions.getStringColumn(cursor, "bar_code"))
                        row.addCell(Extensions.getStringColumn(cursor, Product.infoColumn))
                        ActivityReportRoot.excelArray.add(row)
                    } else {
                        val ri = ActivityReportDetails.ReportItem()
                        ri.extraValue = productId
                        ri.title = Extensions.getStringColumn(cursor, "name")
                        ri.subtitle = "${activity.getString(R.string.quantity)} : ${PriceFormatter.formatPlain(total)} ${Extensions.getStringColumn(cursor, "unit")}"
                        ri.imageUrl = "product_"
                        ri.activityClass = ActivityViewProduct::class.java
                        ri.extraKey = "product_id"
                        ri.footer = SupermarketApp.context.getString(R.string.and_product)
                        ri.quantity = Extensions.getLongColumn(cursor, Product.updateTimeColumn)
                        ri.value = total
                        ActivityReportDetails.reportItems.add(ri)
                    }
                } else {
                    ActivityReportRoot.lowInventoryCount++
                }
            }
        }
        cursor.close()
        // The sku pass uses the sku's own rest from loadSkuTotal with no zarib conversion. Its
        // unit label comes from the parent product.
        cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE ${SkuQueries.removeColumn} =0", null)
        while(cursor.moveToNext()){

            val skuId = Extensions.getLongColumn(cursor, "sku_id")
            val productId = Extensions.getLongColumn(cursor, "product_id")

            val minInventory = Extensions.getDoubleColumn(cursor, "min_inventory")
            if (minInventory == 0.0) continue
            val skuTotal = InventoryRepository.loadSkuTotal(skuId)
            val rest = skuTotal.rest
            if (rest > minInventory) continue

            if(activity is ActivityReportDetails) {
                try {
                    if (!activity.optionTwoChecked && !ActivityReportRoot.selectedProducts.contains("sku$skuId"))
                        continue
                } catch (e: Exception) {
                }
                if(activity.exportExcel){
                    val row = XlsRow()
                    row.addCell(Extensions.getStringColumn(cursor, "name"))
                    row.addCell(PriceFormatter.formatNumber(rest))
                    row.addCell(Extensions.getStringColumn(cursor, "bar_code"))
                    row.addCell(Extensions.getStringColumn(cursor, SkuQueries.infoColumn))
                    ActivityReportRoot.excelArray.add(row)
                } else {
                    val ri = ActivityReportDetails.ReportItem()
                    ri.extraValue = skuId
                    ri.title = Extensions.getStringColumn(cursor, "name")
                    ri.subtitle = "${activity.getString(R.string.quantity)} : ${PriceFormatter.formatPlain(rest)} ${Product.getUnitOrDefault(productId)}"
                    ri.imageUrl = "product_"
                    ri.activityClass = ActivityViewSKU::class.java
                    ri.extraKey = "sku_id"
                    ri.footer = SupermarketApp.context.getString(R.string.and_product)
                    ri.quantity = Extensions.getLongColumn(cursor, SkuQueries.updateTimeColumn)
                    ri.value = rest
                    ActivityReportDetails.reportItems.add(ri)
                }
            } else {
                // Both products and skus add to the same lowInventoryCount.
                ActivityReportRoot.lowInventoryCount++
            }
        }
        cursor.close()
        // value holds the remaining stock, so sorting in ascending order puts the lowest stock
        // first.
        Collections.sort<ActivityReportDetails.ReportItem>(ActivityReportDetails.reportItems) { o1, o2 -> o1.value.compareTo(o2.value) }
        if(activity is ActivityReportDetails){
            if(activity.exportExcel){
                val row = XlsRow()
                row.addCell(SupermarketApp.context.getString(R.string.product_name))
                row.addCell(SupermarketApp.context.getString(R.string.quantity))
                row.addCell(SupermarketApp.context.getString(R.string.barcode))
                row.addCell(SupermarketApp.context.getString(R.string.info))
                ActivityReportRoot.excelArray.add(0,row)
                activity.finish()
            }
        }
    }

    /**
     * Scans every product's in/out rows between fromDate and toDate. It keeps the product with the
     * highest first amount in topBoughtAmount and topBoughtId, and the one with the highest second
     * amount in topSoldAmount and topSoldId.
     */
    fun findMaxProducts(activity: Activity){
        val allIds = Product.allProductIds
        for (productId in allIds) {
            val productRow = Product.getInOutRows(productId, ActivityReportRoot.fromDate, ActivityReportRoot.toDate)
            val zarib = Product.getZarib(productId)
            var productMaxSales = productRow.quantity
            var productMaxReturns = productRow.total
            // Sub-unit amounts are converted with zarib only when zarib is positive. For example,
            // quantity 4, subtotal 6 and zarib 12 give 4.5.
            if (zarib > 0)
                productMaxSales += productRow.subtotal / zarib
            if (zarib > 0)
                productMaxReturns += productRow.paid / zarib
            // The comparison is strict, so on a tie the product met first keeps its place. A
            // product only wins if it beats the value already stored.
            if(productMaxSales > ActivityReportRoot.topBoughtAmount){
                ActivityReportRoot.topBoughtAmount = productMaxSales
                ActivityReportRoot.topBoughtId = productId
            }
            if(productMaxReturns > ActivityReportRoot.topSoldAmount){
                ActivityReportRoot.topSoldAmount = productMaxReturns
                ActivityReportRoot.topSoldId = productId
            }
        }
    }

    /**
     * Lists non-removed products. With a date range set, only products whose insert time lies
     * between fromMillis and toMillis (inclusive) are included.
     */
    fun loadProductList(activity: Activity) {
        val sql: String
        if (!ActivityReportRoot.isDateRangeSet)
            sql = "SELECT * FROM product where remove = 0"
        else
            sql = "SELECT * FROM product where remove = 0 AND " + Product.insertTimeColumn + " between " + ActivityReportRoot.fromMillis + " AND " + ActivityReportRoot.toMillis

        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val product_id = Extensions.getLongColumn(cursor, "product_id")
            // The root screen filters by chkProducts and only counts products into totalSaleCount.
            // The details screen filters by optionTwoChecked and lists or exports each product.
            if(activity is ActivityReportRoot) {
                if (!ActivityReportRoot.chkProducts.isChecked && !ActivityReportRoot.selectedProducts.contains("product$product_id"))
                    continue
                ActivityReportRoot.totalSaleCount += 1
            } else if(activity is ActivityReportDetails) {
                if (!activity.optionTwoChecked && !ActivityReportRoot.selectedProducts.contains("product$product_id"))
                    continue
                if(activity.exportExcel){
                    addProductReportRow(product_id)
                } else{
                    createProductItem(product_id)
                }}
        }
        cursor.close()
        // The header row is inserted at index 0 only after all product rows have been added.
        if(activity is ActivityReportDetails){
            if(activity.exportExcel){
                addProductReportRow(0)
                activity.finish()
            }
        }
    }

    /**
     * Builds a ReportItem for one product, adds it to the shared list and returns it. The title
     * shows the category path. The subtitle shows the name and, on a second line, the stock split
     * by formatQuantity from rest and balance.
     */
    fun createProductItem(productId: Long): ActivityReportDetails.ReportItem{
        val product = Records.product2(productId)
        val ri = ActivityReportDetails.ReportItem()
        ri.extraValue = productId
        ri.title = ProductCategory.getCategoryPath(productId)
        val stockRow = InventoryRepository.findProductStock(productId)
        val formatted = formatQuantity(stockRow.rest, stockRow.balance, product.unit, product.unitSub, product.zarib)
        ri.subtitle = product.name + "<br>" + AppUtils.wrapSmall("(" + SupermarketApp.context.getString(R.string.quantity) + " : " + formatted + ")")
        ri.imageUrl = "product_"
        ri.activityClass = ActivityViewProduct::class.java
        ri.extraKey = "product_id"
        ri.footer = SupermarketApp.context.getString(R.string.and_product)
        // quantity carries the product's ownerId, and extraValue/extraKey carry the product id to
        // ActivityViewProduct.
        ri.quantity = product.ownerId
        ActivityReportDetails.reportItems.add(ri)
        return ri
    }

}
