/*
 * Builds report figures from the in_out, buy_sell and inventory tables and routes them by the type
 * of the calling activity. For ActivityReportRoot the results are summed into its companion totals
 * (benefit, personTotal, buyTotal, sellTotal). For ActivityReportDetails each record becomes
 * either a spreadsheet row in the shared excel array or a ReportItem in the shared report item
 * list, chosen by exportExcel. Filters come from ActivityReportRoot's companion: the persons,
 * products and services checkboxes, the selected-id collections and the optional date range.
 * Products and SKUs are keyed by strings of the form "product"+id or "sku"+id, and the row and
 * entry builders parse the same format back. In export mode the data rows are added first and the
 * header is inserted at index 0 afterwards, then the activity is finished.
 */
package ir.zallemex.supermarket.report.report_all.helper

import android.app.Activity
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import kotlin.math.abs
import tools.AppUtils
import tools.Benefit
import tools.DB.Records
import tools.Extensions
import tools.PriceFormatter
import tools.excel.xls.XlsRow

/**
 * Holds no state of its own; every result is either written into the companion objects of the two
 * report activities or returned to the caller.
 */
object ReportHelper {

    /**
     * Works in two phases: it first gathers the ids of matching in_out rows into list, then totals
     * or renders them according to the activity type. A row is gathered only when its output is
     * non-zero, its item passes the kind check and the checkbox or selection filters, and, when a
     * date range is set, its parsed time falls inside that range.
     */
    fun fillReport(activity: Activity) {
        // One Benefit instance serves every per-row benefit lookup in both phases.
        val benefit = Benefit()
        val list = ArrayList<Long>()
        // With all three checkboxes ticked no per-id selection applies, so this branch does not
        // read person_id and runs only the kind checks.
        if (ActivityReportRoot.Companion.getChkPersons().isChecked()
            && ActivityReportRoot.Companion.getChkProducts().isChecked()
            && ActivityReportRoot.Companion.getChkServices().isChecked()
        ) {
            // The year filter is appended directly after remove = 0, so any non-empty value it
            // returns has to continue the WHERE clause.
            val query = ("SELECT in_out_id , product_id , sku_id , service_id , output, "
                    + InOutDao.getDateTimeColumn() + " FROM in_out"
                    + " where remove = 0 " + SupermarketApp.Companion.getYearFilter()
                    + " order by product_id")
            val cursor = SupermarketApp.Companion.getDatabase().rawQuery(query, null)
            while (cursor.moveToNext()) {
                // Zero-output rows are skipped before any lookup is made.
                if (Extensions.getDoubleColumn(cursor, "output") == 0.0) continue
                val pId = Extensions.getLongColumn(cursor, "product_id")
                val skuId = Extensions.getLongColumn(cursor, "sku_id")
                val serviceId = Extensions.getLongColumn(cursor, "service_id")
                // The kind is picked by the first positive id, in the order sku, product, service.
                // A row with both sku_id and product_id is therefore handled as a SKU, and a row
                // with none of the three is dropped.
                val pro = (if (skuId > 0) { //sku
                    SkuQueries.isSkuPresent(skuId)
                } else if (pId > 0) { //product
                    Product.isSimpleProduct(pId)
                } else if (serviceId > 0) { //service
                    ServiceRepository.isServiceAbsent(serviceId)
                } else
                    false)
                if (pro) {
                    val time = AppUtils.parseTimeToLong(Extensions.getStringColumn(cursor, InOutDao.getDateTimeColumn()))
                    if (ActivityReportRoot.Companion.isDateRangeSet()) {
                        // Both bounds are inclusive, so a row stamped exactly at fromDate or
                        // toDate is kept.
                        if (ActivityReportRoot.Companion.getToDate() >= time && ActivityReportRoot.Companion.getFromDate() <= time) list.add(
                            Extensions.getLongColumn(
                                cursor,
                                "in_out_id"
                            )
                        )
                    } else list.add(
                        Extensions.getLongColumn(
                            cursor,
                            "in_out_id"
                        )
                    )
                }
            }
            cursor.close()
        } else {
            // Here each unticked checkbox switches on its selected-id collection instead.
            val selectPersons = ActivityReportRoot.Companion.getChkPersons().isChecked()
            val selectProducts = ActivityReportRoot.Companion.getChkProducts().isChecked()
            val selectServices = ActivityReportRoot.Companion.getChkServices().isChecked()
            val query = ("SELECT in_out_id , product_id , sku_id , service_id , output, "
                    + InOutDao.getDateTimeColumn() + ", person_id FROM in_out"
                    + " where remove = 0 " + SupermarketApp.Companion.getYearFilter()
                    + " order by product_id")
            val cursor = SupermarketApp.Companion.getDatabase().rawQuery(query, null)
            while (cursor.moveToNext()) {
                if (Extensions.getDoubleColumn(cursor, "output") == 0.0) continue
                val pId = Extensions.getLongColumn(cursor, "product_id")
                val skuId = Extensions.getLongColumn(cursor, "sku_id")
                val serviceId = Extensions.getLongColumn(cursor, "service_id")
                val personId = Extensions.getLongColumn(cursor, "person_id")

                // The person filter is applied first, so a row for an unselected person is skipped
                // without any product or service lookup.
                if (selectPersons || ActivityReportRoot.Companion.getSelectedPersons()
                        .contains(personId)
                ) {
                    // Products and SKUs share one selection collection keyed as "product"+id or
                    // "sku"+id, while services are matched by numeric id in a separate collection.
                    // Because && stops early, the kind check runs only after the selection test
                    // passes.
                    val pro = (if (skuId > 0) {
                        (selectProducts || ActivityReportRoot.Companion.getSelectedProducts()
                            .contains("sku" + skuId)) && SkuQueries.isSkuPresent(skuId)
                    } else if (pId > 0) {
                        (selectProducts || ActivityReportRoot.Companion.getSelectedProducts()
                            .contains("product" + pId)) && Product.isSimpleProduct(pId)
                    } else if (serviceId > 0) {
                        (selectServices || ActivityReportRoot.Companion.getSelectedServices()
                            .contains(serviceId)) && ServiceRepository.isServiceAbsent(serviceId)
                    } else {
                        false
                    })

                    if (pro) {
                        val time = AppUtils.parseTimeToLong(
                            Extensions.getStringColumn(
                                cursor,
                                InOutDao.getDateTimeColumn()
                            )
                        )
                        if (ActivityReportRoot.Companion.isDateRangeSet()) {
                            if (ActivityReportRoot.Companion.getToDate() >= time && ActivityReportRoot.Companion.getFromDate() <= time) list.add(
                                Extensions.getLongColumn(
                                    cursor,
                                    "in_out_id"
                                )
                            )
                        } else list.add(
                            Extensions.getLongColumn(
                                cursor,
                                "in_out_id"
                            )
                        )
                    }
                }
            }
            cursor.close()
        }

        // Holds the buy_sell ids already processed during this call.
        val sellList = ArrayList<Long?>()
        // personTotal is reset on every call, whereas benefit below is added onto whatever value
        // it already holds.
        ActivityReportRoot.Companion.setPersonTotal(0.0)
        for (inOutId in list) {
            if (activity is ActivityReportRoot) {
                // Each row's benefit is added to the root total through AppUtils.sumDoubles.
                ActivityReportRoot.Companion.setBenefit(
                    AppUtils.sumDoubles(ActivityReportRoot.Companion.getBenefit(), benefit.getInOutBenefit(inOutId))
                )

                //off
                val buySellId = InOutDao.readLong(
                    "in_out", "buy_sell_id",
                    inOutId
                )
                // each buy/sell is counted only once
                if (!sellList.contains(buySellId)) {
                    sellList.add(buySellId)
                    val offPercent = BuySellRepo.readDouble(
                        "buy_sell", "off_percent",
                        buySellId
                    )
                    // The formula treats amount as the value left after the percentage was taken
                    // off. It rebuilds the original as 100*amount/(100-offPercent) and keeps the
                    // difference: amount 90 with offPercent 10 gives 100*90/90 - 90 = 10. When no
                    // percentage is stored, the fixed off column is added instead.
                    if (offPercent > 0.0) {
                        val amount = BuySellRepo.readDouble("buy_sell", "amount", buySellId)
                        var off = AppUtils.divide(100 * amount, AppUtils.sumDoubles(100.0, -offPercent)) - amount
                        ActivityReportRoot.Companion.setPersonTotal(AppUtils.sumDoubles(ActivityReportRoot.Companion
                            .getPersonTotal(), off))
                    } else ActivityReportRoot.Companion.setPersonTotal(
                        AppUtils.sumDoubles(ActivityReportRoot.Companion.getPersonTotal(), BuySellRepo.readDouble(
                            "buy_sell", "off",
                            buySellId
                        ))
                    )
                }
            } else if (activity is ActivityReportDetails) {
                // On the details screen each gathered row becomes one spreadsheet row or one list
                // item, in the order of list, and its benefit is computed here.
                if (activity.exportExcel) addInOutRow(
                    inOutId,
                    benefit.getInOutBenefit(inOutId)
                )
                else createInOutEntry(inOutId, benefit.getInOutBenefit(inOutId))
            }
        }
        sellList.clear()

        // The header is added after all data rows but inserted at index 0, so it ends up first.
        // The activity is then finished.
        if (activity is ActivityReportDetails) {
            if (activity.exportExcel) {
                addInOutRow(0, 0.0)//header
                activity.finish()
            }
        }
    }

    /**
     * An inOutId of 0 is the header sentinel; any other id is looked up in in_out and appended as
     * a single row. Header and data rows have the same nine columns in the same order, so a change
     * to one must be mirrored in the other.
     */
    fun addInOutRow(
        inOutId: Long,
        benefit: Double
    ) {
        if (inOutId == 0L) {//header
            val row = XlsRow()
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.id))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.product))
            // Some labels are fetched by numeric resource id rather than R.string names; their
            // position must still line up with the data cells below.
            row.addCell(SupermarketApp.Companion.getContext().getString(2131953363))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.unit))
            row.addCell(SupermarketApp.Companion.getContext().getString(2131953872))
            row.addCell(SupermarketApp.Companion.getContext().getString(2131951954))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.buyer))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.time))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.note))
            // Inserting at position 0 puts the header ahead of the rows that were appended
            // earlier.
            ActivityReportRoot.Companion.getExcelArray().add(0, row)
        } else {
// Id, Product/Sku/Service, Count, Unit, Price, Benefit, Person, Time, Note
            val row = XlsRow()
            val cursor = SupermarketApp.Companion.getDatabase().rawQuery(
                "SELECT * FROM in_out WHERE in_out_id = " + inOutId,
                null
            )
            if (cursor.moveToFirst()) {
                val personId = Extensions.getLongColumn(cursor, "person_id")
                val productId = Extensions.getLongColumn(cursor, "product_id")
                val skuId = Extensions.getLongColumn(cursor, "sku_id")
                val serviceId = Extensions.getLongColumn(cursor, "service_id")
                // An is_sub value of 1 marks an output counted in the product's sub-unit; any
                // other value means the main unit.
                val isSub = Extensions.getIntColumn(cursor, "is_sub")
                val isSubOutput = isSub == 1


                // Name and unit follow the same sku, product, service precedence as fillReport. A
                // SKU takes the main unit of the row's product_id and never the sub-unit.
                var title: String?
                var un: String?
                if (skuId > 0) {
                    title = SkuQueries.getName(skuId)
                    un = Product.getUnitOrDefault(productId)
                } else if (productId > 0) {
                    title = Product.getName(productId)
                    un =
                        if (isSubOutput) Product.getUnitSubOrDefault(
                            productId
                        ) else Product.getUnitOrDefault(productId)
                } else  //service
                {
                    title = ServiceRepository.getServiceName(serviceId)
                    un = ServiceRepository.getServiceUnit(serviceId)
                }

                row.addCell("" + Extensions.getLongColumn(cursor, "in_out_id"))
                row.addCell(title)
                // Quantity, price and benefit are written as raw Double text, not through
                // PriceFormatter.
                row.addCell("" + Extensions.getDoubleColumn(cursor, "output"))
                row.addCell(un)
                row.addCell("" + Extensions.getDoubleColumn(cursor, "price"))
                row.addCell("" + benefit)//benefit
                row.addCell(Person.getName(personId))
                row.addCell(Extensions.getStringColumn(cursor, InOutDao.getDateTimeColumn()))
                row.addCell(Extensions.getStringColumn(cursor, InOutDao.getInfoColumn()))
            }
            cursor.close()
            // The row is appended after the cursor is closed. If no in_out row matched, it goes in
            // with no cells.
            ActivityReportRoot.Companion.getExcelArray().add(row)
        }
    }

    /**
     * Builds one list item for an in_out row, adds it to the shared report item list and returns
     * that same item. If no row has the id, the item is still added with its fields left at their
     * defaults.
     */
    fun createInOutEntry(inOutId: Long, benefit: Double): ActivityReportDetails.ReportItem {
        val ri = ActivityReportDetails.ReportItem()
        val cursor = SupermarketApp.Companion.getDatabase().rawQuery(
            "SELECT * FROM in_out WHERE in_out_id = " + inOutId,
            null
        )
        if (cursor.moveToFirst()) {
            val productId = Extensions.getLongColumn(cursor, "product_id")
            val skuId = Extensions.getLongColumn(cursor, "sku_id")
            val serviceId = Extensions.getLongColumn(cursor, "service_id")
            val isSubOutput = (Extensions.getIntColumn(cursor, "is_sub") == 1)

            var u: String
            var title: String?
            if (skuId > 0) {
                u = Product.getUnitOrDefault(productId)
                title = SkuQueries.getName(skuId)
            } else if (productId > 0) {
                u =
                    if (isSubOutput) Product.getUnitSubOrDefault(productId) else Product.getUnitOrDefault(productId)
                title = Product.getName(productId)
            } else { //service
                u = ServiceRepository.getServiceUnit(serviceId)
                title = ServiceRepository.getServiceName(serviceId)
            }

            ri.extraValue = Extensions.getLongColumn(cursor, "in_out_id") //in_out_id
            ri.title = AppUtils.wrapBold(title)
            // The subtitle joins the price with the currency and the output quantity with the unit
            // chosen above, separated by a bar.
            ri.subtitle =
                SupermarketApp.Companion.getContext()
                    .getString(2131953379) + " : " + PriceFormatter.formatNumber(
                    Extensions.getDoubleColumn(
                        cursor,
                        "price"
                    )
                ) + " " + SupermarketApp.Companion.getCurrency() + "  |  " + SupermarketApp.Companion
                    .getContext()
                    .getString(2131953313) + " : " + PriceFormatter.formatPlain(
                    Extensions.getDoubleColumn(
                        cursor,
                        "output"
                    )
                ) + " " + u
            // A non-negative benefit is shown as it is. A negative one appears under the debt
            // label as its absolute value, so -250 shows as debt 250.
            if (benefit >= 0) {
                ri.detail =
                    SupermarketApp.Companion.getContext()
                        .getString(2131953365) + " : " + PriceFormatter.formatPlain(benefit) + " " + SupermarketApp.Companion.getCurrency()
            } else {
                ri.detail =
                    SupermarketApp.Companion.getContext()
                        .getString(R.string.debt) + " : " + PriceFormatter.formatLocalized(abs(benefit)) + " " + SupermarketApp.Companion.getCurrency()
            }
            ri.imageUrl = "fund_acc_"
            // activityClass and extraKey pair the item with ActivityViewInOut and the in_out_id
            // held in extraValue.
            ri.activityClass = ActivityViewInOut::class.java
            ri.extraKey = "in_out_id"
            ri.footer = SupermarketApp.Companion.getContext().getString(R.string.invoice)
            // quantity holds the row's person id, read through Person.personIdColumn, rather than
            // an amount.
            ri.quantity = AppUtils.readCursorLong(cursor, Person.personIdColumn)
        }
        cursor.close()
        ActivityReportDetails.Companion.getReportItems().add(ri)
        return ri
    }

    /**
     * An empty key is the header sentinel. Otherwise the "product"+id or "sku"+id key is parsed,
     * and the record's id, its name and the given value form one row. calculateInventoryValue
     * passes stock value through the same value column that fillReport's sibling reports use for
     * benefit.
     */
    fun addProductSkuRow(
        product_sku_id: String,
        benefit: Double
    ) {
        if (product_sku_id.isEmpty()) {// header
            val row = XlsRow()
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.number_sign))
            row.addCell(SupermarketApp.Companion.getContext().getString(R.string.product))
            row.addCell(
                SupermarketApp.Companion.getContext()
                    .getString(R.string.total_benefit) + " (" + SupermarketApp.Companion.getCurrency() + ")"
            )
            ActivityReportRoot.Companion.getExcelArray().add(0, row)
        } else {
            val row = XlsRow()
            // The prefix decides which id is parsed while the other stays 0: "sku45" yields
            // productId 0 and skuId 45.
            val productId =
                if (product_sku_id.startsWith("product")) Extensions.parseLongNormalized(
                    product_sku_id.replace("product", "")
                ) else 0
            val skuId =
                if (product_sku_id.startsWith("sku")) Extensions.parseLongNormalized(product_sku_id.replace("sku", "")) else 0
            // The SKU is checked first. A key that yields no positive id still appends a row, with
            // no cells in it.
            if (skuId > 0) {
                val sku = Records.findSku(skuId)
                row.addCell("" + sku.id)
                row.addCell(sku.name)
                row.addCell("" + benefit)
            } else if (productId > 0) {
                val p = Records.findProduct(productId)
                row.addCell("" + p.id)
                row.addCell(p.name)
                row.addCell("" + benefit)
            }
            ActivityReportRoot.Companion.getExcelArray().add(row)
        }
    }

    /**
     * Unlike createInOutEntry, this adds the item to the report list only when the key parses to a
     * positive sku or product id, but it returns the item in every case.
     */
    fun createProductSkuEntry(
        product_sku_id: String,
        benefit: Double
    ): ActivityReportDetails.ReportItem {
        val ri = ActivityReportDetails.ReportItem()
        val pid = if (product_sku_id.startsWith("product")) Extensions.parseLongNormalized(
            product_sku_id.replace(
                "product", ""
            )
        ) else 0
        val skuId = if (product_sku_id.startsWith("sku")) Extensions.parseLongNormalized(
            product_sku_id.replace(
                "sku", ""
            )
        ) else 0
        if (skuId > 0) {
            val sku = Records.findSku(skuId)
            ri.extraValue = skuId
            ri.title = AppUtils.wrapBold(sku.name)
            // Both signs use the total benefit label. A negative value loses its sign and is
            // formatted with formatLocalized instead of formatPlain.
            if (benefit >= 0) {
                ri.subtitle =
                    SupermarketApp.Companion.getContext()
                        .getString(R.string.total_benefit) + " : " + PriceFormatter.formatPlain(benefit) + " " + SupermarketApp.Companion.getCurrency()
            } else {
                ri.subtitle =
                    SupermarketApp.Companion.getContext()
                        .getString(R.string.total_benefit) + " : " + PriceFormatter.formatLocalized(abs(benefit)) + " " + SupermarketApp.Companion.getCurrency()
            }
            ri.imageUrl = "sku_"
            ri.activityClass = ActivityViewSKU::class.java
            ri.extraKey = "sku_id"
            ri.footer = SupermarketApp.Companion.getContext().getString(R.string.purchase)
            // quantity carries the SKU's ownerId.
            ri.quantity = sku.ownerId
            ActivityReportDetails.Companion.getReportItems().add(ri)
        } else if (pid > 0) {
            val product = Records.findProduct(pid)
            ri.extraValue = pid
            ri.title = AppUtils.wrapBold(product.name)
            if (benefit >= 0) {
                ri.subtitle =
                    SupermarketApp.Companion.getContext()
                        .getString(R.string.total_benefit) + " : " + PriceFormatter.formatPlain(benefit) + " " + SupermarketApp.Companion.getCurrency()
            } else {
                ri.subtitle =
                    SupermarketApp.Companion.getContext()
                        .getString(R.string.total_benefit) + " : " + PriceFormatter.formatLocalized(abs(benefit)) + " " + SupermarketApp.Companion.getCurrency()
            }
            // The product branch mirrors the SKU branch, pairing the item with ActivityViewProduct
            // under product_id.
            ri.imageUrl = "product_"
            ri.activityClass = ActivityViewProduct::class.java
            ri.extraKey = "product_id"
            ri.footer = SupermarketApp.Companion.getContext().getString(R.string.purchase)
            ri.quantity = product.ownerId
            ActivityReportDetails.Companion.getReportItems().add(ri)
        }

        return ri
    }

    /**
     * Chooses product and SKU keys from Product.allIdentifiers. For each key it then either adds
     * the key's benefit to buyTotal on the root screen, or, on the details screen, emits a row or
     * entry for every key whose benefit is non-zero.
     */
    fun processProductSkus(activity: Activity, sellerId: Long = 0) {
        val benefit = Benefit()
        var i = 0
        val pro = ArrayList<String>()
        val list = Product.allIdentifiers
        val allProductsSelected = ActivityReportRoot.Companion.getChkProducts().isChecked()
        while (i < list.size) {
            val productId = list[i]
            // Both ids are parsed up front from the "product" or "sku" prefix, but they are used
            // only when individual selection applies.
            val pId =
                if (productId.startsWith("product")) Extensions.parseLongNormalized(
                    productId.replace(
                        "product", ""
                    )
                ) else 0
            val skuId = if (productId.startsWith("sku")) Extensions.parseLongNormalized(
                productId.replace(
                    "sku", ""
                )
            ) else 0

            // With all products ticked, every identifier is taken unchanged and the
            // advanced-product check below is skipped.
            if (allProductsSelected) {
                pro.add(productId)
            } else {
                if (pId > 0) {
                    if (ActivityReportRoot.Companion.getSelectedProducts().contains(productId)) {
                        // Products chosen one by one are dropped if Product.isAdvancedProduct
                        // reports them; SKUs have no such check.
                        if (!Product.isAdvancedProduct(pId)) {
                            pro.add("product" + pId)
                        }
                    }
                } else if (skuId > 0) {
                    if (ActivityReportRoot.Companion.getSelectedProducts().contains(productId)) {
                        pro.add("sku" + skuId)
                    }
                }
            }
            i++
        }

        for (`val` in pro) {
            if (activity is ActivityReportRoot) {
                // buyTotal is not reset here. Each call adds onto the current value with plain
                // addition rather than AppUtils.sumDoubles.
                ActivityReportRoot.Companion.setBuyTotal(
                    ActivityReportRoot.Companion.getBuyTotal() + benefit.getKeyBenefit(`val`)
                )
            } else if (activity is ActivityReportDetails) {
                val profit = benefit.getKeyBenefit(`val`)
                // Keys with zero benefit are left out of both the list and the export.
                if (profit != 0.0) {
                    if (activity.exportExcel) addProductSkuRow(`val`, profit)
                    else createProductSkuEntry(`val`, profit)
                }
            }
        }

        // Same header-last, insert-at-0 order as fillReport, followed by finishing the activity.
        if (activity is ActivityReportDetails) {
            if (activity.exportExcel) {
                addProductSkuRow("", 0.0)//header
                activity.finish()
            }
        }
    }

    /**
     * Values stock on hand at sell price from the inventory table, for one store when storeId is
     * positive and for all stores otherwise. The store mode returns the total and leaves shared
     * totals untouched. The all-stores mode writes sellTotal to ActivityReportRoot and returns
     * 0.0.
     */
    fun calculateInventoryValue(activity: Activity, storeId: Long = 0): Double {

        val productsSelected = ActivityReportRoot.Companion.getChkProducts().isChecked()

        var q = "SELECT * FROM inventory"
        if (storeId > 0) {
            q += " WHERE store_id = $storeId"
        }

        val cursor = SupermarketApp.Companion.getDatabase().rawQuery(q, null)
        var sellTotal = 0.0
        while (cursor.moveToNext()) {
            val productId = Extensions.getLongColumn(cursor, "product_id")

            // Selection is matched on "product"+product_id for every inventory row, SKU rows
            // included, so a SKU is valued whenever its product is selected.
            if (productsSelected ||
                ActivityReportRoot.Companion.getSelectedProducts()
                    .contains("product" + productId)
            ) {
                val skuId = Extensions.getLongColumn(cursor, "sku_id")
                val input = Extensions.getDoubleColumn(cursor, "input")
                val output = Extensions.getDoubleColumn(cursor, "output")
                val subInput = Extensions.getDoubleColumn(cursor, "sub_input")
                val subOutput = Extensions.getDoubleColumn(cursor, "sub_output")
                // Net stock is input minus output, kept separately for the main unit and the
                // sub-unit.
                var mainValue = AppUtils.sumDoubles(input, -output)
                val subValue = AppUtils.sumDoubles(subInput, -subOutput)
                var price = 0.0
                if (skuId > 0) {
                    val sku = Records.findSku(skuId)
                    // Items with kind 1 are never valued. SKUs use only main-unit stock and skip
                    // balances that are zero or negative.
                    if (sku.kind != 1 && mainValue > 0) {
                        // From here on, mainValue holds money rather than a quantity.
                        mainValue = sku.sellPrice * mainValue
                        price = mainValue
                        if (activity is ActivityReportRoot) {
                            sellTotal = AppUtils.sumDoubles(sellTotal, price)
                        } else if (activity is ActivityReportDetails) {
                            // On the details screen each valued item becomes a row or entry, with
                            // its stock value taking the place of a benefit.
                            if (activity.exportExcel) addProductSkuRow(
                                "sku" + sku.id,
                                mainValue
                            )
                            else createProductSkuEntry("sku" + sku.id, mainValue)
                        }
                    }
                } else if (productId > 0) {
                    val product = Records.findProduct(productId)
                    // Products with kind 1 are skipped. A zarib of 0 skips the sub-unit
                    // conversion, so no division by zero occurs.
                    if (product.kind != 1) {
                        // sub-unit stock is converted to main units
                        if (product.zarib != 0.0) {
                            // For example, a main balance of 6, a sub balance of 24 and a zarib of
                            // 12 give 6 + 2 = 8 units, which at sellPrice 5 are worth 40.
                            mainValue += subValue / product.zarib
                        }

                        // A total that is zero or negative after conversion adds nothing.
                        if (mainValue > 0) {
                            mainValue = product.sellPrice * mainValue
                            price = mainValue
                            if (activity is ActivityReportRoot) {
                                sellTotal = AppUtils.sumDoubles(sellTotal, price)
                            } else if (activity is ActivityReportDetails) {
                                if (activity.exportExcel) addProductSkuRow(
                                    "product" + product.id,
                                    mainValue
                                )
                                else createProductSkuEntry("product" + product.id, mainValue)
                            }
                        }
                    }
                }
            }
        }
        cursor.close()

        // Only the all-stores call publishes sellTotal and completes the export. With a store id,
        // the details screen still receives rows or entries, but no header is added and the
        // activity stays open.
        if (storeId == 0L) {
            ActivityReportRoot.Companion.setSellTotal(sellTotal)
            if (activity is ActivityReportDetails) {
                if (activity.exportExcel) {
                    addProductSkuRow("", 0.0)//header
                    activity.finish()
                }
            }

            return 0.0

        } else {
            return sellTotal
        }
    }
}
