/*
 * Keeps a per-store stock table (`inventory`) in step with the stock movements in `in_out`, and
 * reads totals back from it. The recalc methods read live movements for one product or SKU, sum
 * them for each active store and upsert one inventory row per store. The load and sum methods then
 * read those stored rows: grouped by product, by store or as a single total. Plain products keep
 * two pairs of amounts, main input/output and sub input/output, while SKU rows carry only
 * input/output. Reads return whatever the last recalculation wrote, so a recalc must run after
 * movements change.
 */
package inventory

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import tools.AppUtils.addDecimal
import tools.DB.ColumnDef
import tools.DB.DbTableHelper
import tools.DB.Records
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn

object InventoryRepository : DbTableHelper() {
    /**
     * Returns the object itself, so callers can write `InventoryRepository.instance` as well as
     * use the object directly.
     */
    val instance get() = this

    /**
     * Holds one movement, or one store's summed amounts, during a recalculation. Main and sub
     * amounts are kept apart so they can be written to separate inventory columns.
     */
    private class StockRow(
        val storeId: Long,
        val input: Double,
        val output: Double,
        val subInput: Double,
        val subOutput: Double
    )

    /**
     * Builds one Summary per product from the inventory rows, optionally for a single store when
     * storeId > 0. The fields are used as follows: startId holds the product id, quantity/total
     * hold summed input/output, subtotal/paid hold summed sub amounts, and rest/balance hold the
     * net values.
     */
    fun loadStockRows(storeId: Long = 0): ArrayList<Records.Summary> {
        val list = ArrayList<Records.Summary>()

        val sql = if (storeId > 0) {
            "SELECT * FROM inventory WHERE store_id = $storeId ORDER BY product_id"
        } else {
            "SELECT * FROM inventory ORDER BY product_id"
        }

        /**
         * Rows arrive ordered by product_id, so each product's rows are consecutive and grouping
         * needs only the current Summary.
         */
        val cursor = SupermarketApp.database.rawQuery(sql, null)

        var summary = Records.Summary()
        while (cursor.moveToNext()) {
            val productId = cursor.getLongColumn("product_id")
            // Rows with product_id 0 are skipped and belong to no group.
            if (productId == 0L) continue
            if (summary.startId == 0L) summary.startId = productId
            // When a new product id appears, the finished group is stored and a fresh Summary is
            // started. For example, product ids 3, 3, 5 give two summaries: one for 3, whose
            // values are the sums of its two rows, and one for 5.
            if (summary.startId == productId) {
                summary.startId = productId
            } else {
                list.add(summary)
                summary = Records.Summary()
                summary.startId = productId
            }

            // Each row overwrites endId, so it ends up holding the store id of the group's last
            // row.
            summary.endId = cursor.getLongColumn("store_id")
            summary.quantity = addDecimal(summary.quantity, cursor.getDoubleColumn("input"))
            summary.total = addDecimal(summary.total, cursor.getDoubleColumn("output"))
            summary.subtotal = addDecimal(summary.subtotal, cursor.getDoubleColumn("sub_input"))
            summary.paid = addDecimal(summary.paid, cursor.getDoubleColumn("sub_output"))
            // rest adds input minus output row by row. Rows (in 10, out 4) and (in 2, out 1) give
            // rest 7.
            summary.rest = addDecimal(summary.rest, cursor.getDoubleColumn("input"), -cursor.getDoubleColumn("output"))
            summary.balance = addDecimal(summary.balance, cursor.getDoubleColumn("sub_input"), -cursor.getDoubleColumn(
                "sub_output"))
        }
        cursor.close()

        /**
         * The last group is never added inside the loop, so it is added here. With no rows, this
         * adds a single empty Summary.
         */
        if (!list.contains(summary)) list.add(summary)

        return list
    }

    /**
     * Concatenates the per-store lists for every active store. A product stocked in two stores
     * therefore appears twice, once for each store.
     */
    fun loadAllStockRows(): ArrayList<Records.Summary> {
        val list = ArrayList<Records.Summary>()
        for (storeId in StoreTable.activeStoreIds) {
            list.addAll(loadStockRows(storeId))
        }
        return list
    }

    /**
     * Sums every inventory row of the product across all stores and any SKU rows stored under it.
     * The net values are derived after the loop: quantity 12 and total 5 give rest 7.
     */
    fun loadProductTotal(productId: Long): Records.Summary {
        val summary = Records.Summary()

        val productCursor = SupermarketApp.database.rawQuery(
            "select input , output , sub_input , sub_output from inventory where product_id = $productId",
            null
        )

        while (productCursor.moveToNext()) {
            summary.quantity = addDecimal(summary.quantity, productCursor.getDoubleColumn("input"))
            summary.total = addDecimal(summary.total, productCursor.getDoubleColumn("output"))
            summary.subtotal = addDecimal(summary.subtotal, productCursor.getDoubleColumn("sub_input"))
            summary.paid = addDecimal(summary.paid, productCursor.getDoubleColumn("sub_output"))
        }

        summary.rest = addDecimal(summary.quantity, -summary.total)
        summary.balance = addDecimal(summary.subtotal, -summary.paid)

        productCursor.close()
        return summary
    }

    /**
     * Loads every product group, optionally for one store, and returns the one whose startId
     * matches. When none matches, it returns a zeroed Summary with only startId set, so callers
     * always get a record back.
     */
    fun findProductStock(productId: Long, storeId: Long = 0): Records.Summary {
        val stockRows = loadStockRows(storeId)

        for (row in stockRows) {
            if (row.startId == productId) {
                return row
            }
        }

        val summary = Records.Summary()
        summary.startId = productId
        return summary
    }

    /**
     * Returns one Summary per store for a product, or for a SKU when skuId > 0, which takes
     * precedence. endId holds the store id, and rest/balance hold the store's net main and sub
     * stock.
     */
    fun loadStoreBreakdown(productId: Long, skuId: Long): ArrayList<Records.Summary> {
        if (productId > 0 && skuId > 0) {
            Throwable(IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))
        }
        val summaryStockList = ArrayList<Records.Summary>()

        val strSql = "SELECT * FROM inventory where product_id = $productId ORDER BY store_id"
        val sql = if (skuId > 0) {
            "SELECT * FROM inventory where sku_id = $skuId ORDER BY store_id"
        } else {
            strSql
        }

        val inventoryCursor = SupermarketApp.database.rawQuery(sql, null)

        // Starts at 0, so the first row always opens a new store entry. Rows come ordered by
        // store_id, so repeats of a store are consecutive.
        var currentStockId: Long = 0
        while (inventoryCursor.moveToNext()) {
            // A row from the same store as the previous one is added into the last entry rather
            // than opening another. For example, store 1 (in 5, out 2), store 1 (in 3, out 0) and
            // store 2 (in 4, out 1) give entries with rest 6 and rest 3.
            if (currentStockId == inventoryCursor.getLongColumn("store_id")) {
                val pre = summaryStockList[summaryStockList.size - 1]
                if (pre.endId == currentStockId) {
                    pre.rest = addDecimal(pre.rest, inventoryCursor.getDoubleColumn("input"), -inventoryCursor.getDoubleColumn(
                        "output"))
                    pre.balance = addDecimal(pre.balance, inventoryCursor.getDoubleColumn("sub_input"), -inventoryCursor.getDoubleColumn(
                        "sub_output"))
                }
            } else {
                val summary = Records.Summary()
                summary.endId = inventoryCursor.getLongColumn("store_id")
                summary.balance = addDecimal(inventoryCursor.getDoubleColumn("sub_input"), -inventoryCursor.getDoubleColumn("sub_output"))
                summary.rest = addDecimal(inventoryCursor.getDoubleColumn("input"), -inventoryCursor.getDoubleColumn("output"))
                summaryStockList.add(summary)
            }
            currentStockId = inventoryCursor.getLongColumn("store_id")
        }
        inventoryCursor.close()

        return summaryStockList
    }

    /** The product's stock over all stores in one record: rest and balance as sumProductStock sums them. */
    fun loadStoreBreakdown(productId: Long): Records.Summary = Records.Summary().apply {
        this.productId = productId
        val stock = sumProductStock(productId)
        rest = stock.first
        balance = stock.second
    }

    /**
     * Returns the pair (net main stock, net sub stock) for a product. The sum covers all stores
     * when storeId is 0, or one store when it is positive. For example, rows (in 8, out 3, sub_in
     * 2, sub_out 0) and (in 1, out 1, sub_in 0, sub_out 1) give (5.0, 1.0).
     */
    fun sumProductStock(productId: Long, storeId: Long = 0): Pair<Double, Double> {
        val strCursor = "SELECT * FROM inventory where product_id = $productId"
        var rest = 0.0
        var balance = 0.0
        val sql = if (storeId > 0) "$strCursor AND store_id = $storeId" else strCursor

        val inventoryCursor = SupermarketApp.database.rawQuery(sql, null)

        while (inventoryCursor.moveToNext()) {
            rest = addDecimal(rest, addDecimal(inventoryCursor.getDoubleColumn("input"), -inventoryCursor.getDoubleColumn(
                "output")))
            balance = addDecimal(balance, addDecimal(inventoryCursor.getDoubleColumn("sub_input"), -inventoryCursor.getDoubleColumn(
                "sub_output")))
        }

        inventoryCursor.close()

        return Pair(rest, balance)
    }

    /**
     * Same as sumProductStock but for one SKU, and it returns only the net input minus output,
     * since SKU rows carry no sub amounts.
     */
    fun sumSkuStock(skuId: Long, storeId: Long = 0): Double {
        val strCursor = "SELECT * FROM inventory where sku_id = $skuId"
        var rest = 0.0
        val sql = if (storeId > 0) "$strCursor AND store_id = $storeId" else strCursor

        val inventoryCursor = SupermarketApp.database.rawQuery(sql, null)

        while (inventoryCursor.moveToNext()) {
            rest = addDecimal(rest, addDecimal(inventoryCursor.getDoubleColumn("input"), -inventoryCursor.getDoubleColumn(
                "output")))
        }

        inventoryCursor.close()

        return rest
    }

    /**
     * Totals a SKU's inventory rows across all stores: quantity is the summed input, total is the
     * summed output, and rest is quantity minus total.
     */
    fun loadSkuTotal(skuId: Long): Records.Summary {
        val summary = Records.Summary()

        val productCursor = SupermarketApp.database.rawQuery(
            "select input , output from inventory where sku_id = $skuId",
            null
        )

        while (productCursor.moveToNext()) {
            summary.quantity = addDecimal(summary.quantity, productCursor.getDoubleColumn("input"))
            summary.total = addDecimal(summary.total, productCursor.getDoubleColumn("output"))
        }

        summary.rest = addDecimal(summary.quantity, -summary.total)

        productCursor.close()
        return summary
    }

    /**
     * Recalculates every product whose update flag is set, choosing per-SKU or per-product
     * recalculation from is_advanced_product. Afterwards the flag is reset to 0 on every product
     * row, not only on those processed.
     */
    fun recalcFlaggedProducts() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT product_id , is_advanced_product FROM product WHERE $mustUpdateColumn = 1",
            null
        )
        while (cursor.moveToNext()) {
            if (cursor.getIntColumn("is_advanced_product") == 1) {
                recalcProductSkus(cursor.getLongColumn("product_id"))
            } else {
                recalcProductStock(cursor.getLongColumn("product_id"))
            }
        }
        cursor.close()
        SupermarketApp.database.execSQL("UPDATE product SET $mustUpdateColumn = 0")
    }

    /**
     * Chooses per-SKU recalculation for advanced products and plain stock recalculation for the
     * rest.
     */
    fun recalcProduct(productId: Long) {
        if (Product.isAdvancedProduct(productId)) {
            recalcProductSkus(productId)
        } else {
            recalcProductStock(productId)
        }
    }

    /**
     * Collects the product's SKUs that are not marked removed and recalculates each one. The
     * cursor is closed before the recalculations run their own queries.
     */
    fun recalcProductSkus(productId: Long) {
        val skuIds = ArrayList<Long>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM sku where product_id = $productId AND ${SkuQueries.removeColumn} = 0",
            null
        )
        while (cursor.moveToNext()) {
            skuIds.add(cursor.getLongColumn("sku_id"))
        }
        cursor.close()
        for (sku in skuIds) {
            recalcSkuInventory(productId, sku)
        }
    }

    /**
     * Runs the same advanced/plain choice as recalcProduct for every id in Product.allProductIds.
     */
    fun recalcAllProducts() {
        for (productId in Product.allProductIds) {
            if (Product.isAdvancedProduct(productId)) {
                recalcProductSkus(productId)
            } else {
                recalcProductStock(productId)
            }
        }
    }

    /**
     * Rebuilds the product's inventory rows from its live movements. Product id 0 is ignored.
     */
    fun recalcProductStock(productId: Long) {
        if (productId == 0L) return

        val ioRows = ArrayList<StockRow>()
        // Only movements not marked removed, and narrowed by the app's year filter, count toward
        // stock.
        val ioCursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out where product_id = $productId and $removeColumn = 0 ${SupermarketApp.yearFilter}",
            null
        )
        while (ioCursor.moveToNext()) {
            val storeId = ioCursor.getLongColumn("store_id")
            var inputVal = 0.0
            var outputVal = 0.0
            var subInputVal = 0.0
            var subOutputVal = 0.0
            // A movement flagged is_sub puts its input/output into the sub columns and leaves the
            // main amounts at 0. Other movements do the reverse.
            val isSub = ioCursor.getIntColumn("is_sub") == 1
            if (isSub) {
                subInputVal = ioCursor.getDoubleColumn("input")
                subOutputVal = ioCursor.getDoubleColumn("output")
            } else {
                inputVal = ioCursor.getDoubleColumn("input")
                outputVal = ioCursor.getDoubleColumn("output")
            }
            ioRows.add(StockRow(storeId, inputVal, outputVal, subInputVal, subOutputVal))
        }
        ioCursor.close()

        val stockRows = ArrayList<StockRow>()
        // Produces a row for every active store, even one with no movements, so such stores are
        // written with zeros. Stores that are not active are left as they are in inventory.
        for (storeId in StoreTable.activeStoreIds) {
            val storeItems = ArrayList<StockRow>()
            for (row in ioRows) if (row.storeId == storeId) storeItems.add(row)

            var stockInput = 0.0
            var stockOutput = 0.0
            var stockSubInput = 0.0
            var stockSubOutput = 0.0
            for (row in storeItems) {
                stockInput = addDecimal(stockInput, row.input)
                stockOutput = addDecimal(stockOutput, row.output)
                stockSubInput = addDecimal(stockSubInput, row.subInput)
                stockSubOutput = addDecimal(stockSubOutput, row.subOutput)
            }
            stockRows.add(StockRow(storeId, stockInput, stockOutput, stockSubInput, stockSubOutput))
        }

        for (stock in stockRows) {
            val checkCursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM inventory WHERE product_id = $productId and store_id = ${stock.storeId}",
                null
            )
            // Acts as an upsert: if no inventory row exists for this product and store, one is
            // inserted with sku_id 0; otherwise the existing row's four amounts are overwritten.
            if (checkCursor.count == 0) {
                SupermarketApp.database.execSQL(
                    "INSERT INTO inventory" +
                            " (product_id,sku_id,store_id,input,output,sub_input,sub_output)" +
                            " VALUES ( $productId, 0 , ${stock.storeId}, ${stock.input}, ${stock.output}, ${stock.subInput}, ${stock.subOutput})"
                )
            } else {
                SupermarketApp.database.execSQL(
                    "UPDATE inventory SET input = ${stock.input}, output = ${stock.output}," +
                            "sub_input = ${stock.subInput}, sub_output = ${stock.subOutput}" +
                            "  WHERE product_id = $productId and store_id = ${stock.storeId}"
                )
            }
            checkCursor.close()
        }
    }

    /**
     * Rebuilds a SKU's per-store inventory rows from its live movements in the same way as
     * recalcProductStock. It keeps only input/output and skips the call when either id is 0.
     */
    fun recalcSkuInventory(productId: Long, skuId: Long) {
        if (skuId == 0L) return
        if (productId == 0L) return

        val ioRows = ArrayList<StockRow>()
        val ioCursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out where sku_id = $skuId and $removeColumn = 0 ${SupermarketApp.yearFilter}",
            null
        )
        while (ioCursor.moveToNext()) {
            val storeId = ioCursor.getLongColumn("store_id")
            val inputVal = ioCursor.getDoubleColumn("input")
            val outputVal = ioCursor.getDoubleColumn("output")
            ioRows.add(StockRow(storeId, inputVal, outputVal, 0.0, 0.0))
        }
        ioCursor.close()

        val stockRows = ArrayList<StockRow>()
        for (storeId in StoreTable.activeStoreIds) {
            val storeItems = ArrayList<StockRow>()
            for (row in ioRows) if (row.storeId == storeId) storeItems.add(row)

            var stockInput = 0.0
            var stockOutput = 0.0
            for (row in storeItems) {
                stockInput = addDecimal(stockInput, row.input)
                stockOutput = addDecimal(stockOutput, row.output)
            }
            stockRows.add(StockRow(storeId, stockInput, stockOutput, 0.0, 0.0))
        }

        for (stock in stockRows) {
            val checkCursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM inventory WHERE sku_id = $skuId and store_id = ${stock.storeId}",
                null
            )
            // The insert stores the product id next to the SKU id, which is why product-wide reads
            // such as loadProductTotal also include SKU rows. Sub columns are not written here.
            if (checkCursor.count == 0) {
                SupermarketApp.database.execSQL(
                    "INSERT INTO inventory (product_id,sku_id , store_id , input ," +
                            " output) VALUES ( $productId, $skuId , ${stock.storeId}, ${stock.input}, ${stock.output})"
                )
            } else {
                SupermarketApp.database.execSQL(
                    "UPDATE inventory SET input = ${stock.input}, output = ${stock.output} WHERE" +
                            " sku_id = $skuId and store_id = ${stock.storeId}"
                )
            }
            checkCursor.close()
        }
    }

    // The same reads and recalculations under the names the screens use.
    fun getStock(productId: Long) = sumProductStock(productId)
    /**
     * Returns only the net main stock from sumProductStock, summed over all stores.
     */
    fun getInventoryOnly(productId: Long) = sumProductStock(productId).first
    fun getProductInventory(productId: Long) = loadProductTotal(productId)
    fun loadProductStock(productId: Long) = loadProductTotal(productId)
    /**
     * These three aliases return the same all-store net SKU stock.
     */
    fun getInventory(skuId: Long) = sumSkuStock(skuId)
    fun getSkuInventory(skuId: Long) = sumSkuStock(skuId)
    fun loadSkuStock(skuId: Long) = sumSkuStock(skuId)
    fun refreshProductStock(productId: Long) = recalcProduct(productId)
    fun recalcProductInventory(productId: Long) = recalcProduct(productId)

    /**
     * Lists the inventory table's columns, including the update flag column that
     * recalcFlaggedProducts filters on and resets.
     */
    fun getColumns(): List<ColumnDef> {
        val list = mutableListOf<ColumnDef>()
        list.add(ColumnDef(idColumn, primaryKeyType))
        list.add(ColumnDef("inventory_id", integerType))
        list.add(ColumnDef("product_id", integerType))
        list.add(ColumnDef("sku_id", integerType))
        list.add(ColumnDef("store_id", integerType))
        list.add(ColumnDef("input", integerType))
        list.add(ColumnDef("output", integerType))
        list.add(ColumnDef("sub_input", integerType))
        list.add(ColumnDef("sub_output", integerType))
        list.add(ColumnDef(mustUpdateColumn, integerType))
        return list
    }
}
