/*
 * Reads and writes product rows and their related sku, in_out, service and invoice_cost rows in
 * the app's shared SQLite database (SupermarketApp.database), and opens the product screens. Most
 * readers send one raw query, walk the cursor, fold each row into a list, a sum or a Summary
 * record, and close the cursor before returning. The in_out aggregates append
 * SupermarketApp.yearFilter, so their results depend on the year selected at the time of the call.
 * getBuyTotal builds on getInputSum, and the add dialog, openEdit and the open helpers send the
 * user to the two editor activities.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.InOutDao
import org.json.JSONObject
import tools.AppUtils
import tools.AppUtils.add
import tools.AppUtils.divideDoubles
import tools.AppUtils.getColumnText
import tools.AppUtils.multiplyDoubles
import tools.Extensions.Companion.cleanText
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.Extensions.Companion.parseLongOrZero
import tools.PopUps
import tools.ProductListItem
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.activity.buy.PremiumManager
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import kotlin.math.max
import kotlin.math.min

/**
 * Singleton table helper for the product table; the read/insert helpers and column-name constants
 * it uses come from DbTableHelper.
 */
object Product : DbTableHelper() {

    /**
     * Holder for the buy and sell price bounds built by getPriceRange; each minimum starts at 0.0
     * and each maximum at Double.MAX_VALUE until rows are folded in.
     */
    class PriceRange {

        private var minBuyPrice = 0.0
        private var maxBuyPrice = Double.MAX_VALUE
        private var minSellPrice = 0.0
        private var maxSellPrice = Double.MAX_VALUE

        fun getMinBuyPrice(): Double {
            return minBuyPrice
        }

        fun getMaxBuyPrice(): Double {
            return maxBuyPrice
        }

        fun getMinSellPrice(): Double {
            return minSellPrice
        }

        fun getMaxSellPrice(): Double {
            return maxSellPrice
        }

        fun setMaxBuyPrice( v: Double) {
            this.minBuyPrice = v
        }

        fun setMinBuyPrice( v: Double) {
            this.maxBuyPrice = v
        }

        fun setMaxSellPrice( v: Double) {
            this.minSellPrice = v
        }

        fun setMinSellPrice( v: Double) {
            this.maxSellPrice = v
        }

    }

    fun getBuyPrice( id: Long): Double {
        return getDoubleByColumn("buy_price",id)
    }

    fun getBuyPriceSub( id: Long): Double {
        return getDoubleByColumn("buy_price_sub", id)
    }

    fun getProductCode( id: Long): String {
        return readString("product", "product_code", id)
    }

    /**
     * Joins the names of the main and sub categories with the names of every tag id found in the
     * '#'-separated tags column; an unknown id returns an empty string.
     */
    fun getProductDescription( id: Long): String {

        // The id is concatenated into the SQL, so it must be a real numeric product id.
        val query = "SELECT * FROM product WHERE product_id = " + id+" LIMIT 1"
        val database = SupermarketApp.database
        val cursor = database.rawQuery(query, null)
        var description = ""
        if (cursor.moveToFirst()) {
            // Starts the text as "main - sub" followed by a line break, so the check near the end
            // of this method always finds a newline when a row exists.
            description =
                ProductCategory.getCategoryName(cursor.getLongColumn( "main_group")) + " - " +
                        ProductCategory.getCategoryName(cursor.getLongColumn( "sub_group")) + "\n"

            // Splitting a value such as "#4#9" on '#' gives an empty first piece; parseLongOrZero
            // turns it into 0, and the tagId > 0 check skips it.
            val tagIds: List<String> = cursor.getStringColumn( "tags").split("#")
            for (tagIdStr in tagIds) {
                val tagId: Long = tagIdStr.parseLongOrZero()
                if (tagId > 0) {
                    description += "#" + ProductCategory.getCategoryName(tagId) + " "
                }
            }
        }
        cursor.close()

        // The line break added above goes through AppUtils.replaceText with an empty replacement,
        // so the category part and the tags end up on one line; if there was no row, the result
        // stays empty.
        if (description.contains("\n")) {
            description = AppUtils.replaceText(description, "\n", "")
        }
        return description
    }

    val nextProductId: Long
        get() = DatabaseManager.getLastId("product")

    fun getMinExpire( id: Long): Long {
        return readLong("product", "min_expire", id)
    }

    /**
     * Scans only the non-removed SKUs of this product, so a product with no SKUs gets the
     * PriceRange with its default values.
     */
    fun getPriceRange( id: Long): PriceRange {
        val priceRange: PriceRange = PriceRange()

        val database = SupermarketApp.database
        val cursor = database.rawQuery(
            "SELECT buy_price,sell_price FROM sku WHERE remove = 0 AND product_id = " + id, null

        )
        var buyPrice: Double
        var sellPrice: Double
        // Each SKU is compared against the current bounds; only positive prices take part in the
        // lower-bound updates, so unpriced SKUs with a value of 0 cannot pull a bound down to
        // zero.
        while (cursor.moveToNext()) {
            buyPrice = cursor.getDoubleColumn( "buy_price")
            sellPrice = cursor.getDoubleColumn( "sell_price")
            priceRange.setMaxBuyPrice(max(priceRange.getMinBuyPrice(), buyPrice))
            priceRange.setMaxSellPrice(max(priceRange.getMinSellPrice(), sellPrice))
            if (sellPrice > 0) priceRange.setMinSellPrice(min(priceRange.getMaxSellPrice(), sellPrice))
            if (buyPrice > 0) priceRange.setMinBuyPrice(min(priceRange.getMaxBuyPrice(), buyPrice))
        }

        // If no SKU had a positive buy (or sell) price, the value read by getMaxBuyPrice (or
        // getMaxSellPrice) is still the Double.MAX_VALUE sentinel, and it is reset to 0.0 here.
        if (priceRange.getMaxBuyPrice() == Double.MAX_VALUE) priceRange.setMinBuyPrice(0.0)
        if (priceRange.getMaxSellPrice() == Double.MAX_VALUE) priceRange.setMinSellPrice(0.0)
        cursor.close()

        return priceRange
    }

    fun getName( id: Long): String {
        return readString("product", "name", id)
    }

    //region Get value by column
    fun getDoubleByColumn( columeName: String,  key: Long): Double {
        return readDouble("product", columeName, key)
    }

    /**
     * Weighted average price of incoming stock in the selected year, keyed by product_id or, when
     * table_name is "sku", by sku_id; e.g. inputs of 2 at 10 and 3 at 20 give (20 + 60) / 5 = 16.
     */
    fun getInputSum( table_name: String = "product",  key: Long): Double {
        var sumInputs = 0.0
        var sumPrices = 0.0
        var query = "SELECT price , input ,back_buy_sell_id " +
                " FROM in_out WHERE product_id = $key AND remove = 0 ${SupermarketApp.yearFilter}"
        // Any table_name other than "sku" keeps the product_id query.
        if (table_name == "sku")
            query =
                "SELECT price , input ,back_buy_sell_id " +
                        " FROM in_out WHERE sku_id = $key AND remove = 0 ${SupermarketApp.yearFilter}"
        val database = SupermarketApp.database
        val cursor = database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            // Rows with back_buy_sell_id set (returns) are left out of both the quantity and the
            // price sums.
            if (cursor.getLongColumn( "back_buy_sell_id") > 0) continue
            val price = cursor.getDoubleColumn( "price")
            val input = cursor.getDoubleColumn( "input")
            sumInputs = sumInputs.add(input)
            sumPrices = sumPrices.add( price .multiplyDoubles(input))
        }
        cursor.close()
        // With no counted input, the method returns 0.0 rather than dividing by zero.
        return if (sumInputs == 0.0)
            0.0
        else
            sumPrices.divideDoubles( sumInputs)
    }

    /**
     * Mirror of getInputSum over the output column: the output-weighted average price of
     * non-return rows; e.g. 1 sold at 30 and 1 at 50 gives 40, and no counted output gives 0.0.
     */
    fun getOutputSum( table_name: String = "product",  key: Long): Double {
        var sumOutputs = 0.0
        var sumPrices = 0.0
        var query = "SELECT price , output , back_buy_sell_id  " +
                " FROM in_out WHERE product_id = $key AND remove = 0 ${SupermarketApp.yearFilter}"
        if (table_name == "sku") query =
            "SELECT price , output , back_buy_sell_id" +
                    " FROM in_out WHERE sku_id = $key AND remove = 0 ${SupermarketApp.yearFilter}"
        val database = SupermarketApp.database
        val cursor = database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (cursor.getLongColumn( "back_buy_sell_id") > 0) continue
            val price = cursor.getDoubleColumn( "price")
            val output = cursor.getDoubleColumn( "output")
            sumOutputs = sumOutputs.add(output)
            sumPrices= sumPrices.add( price .multiplyDoubles(output))
        }
        cursor.close()
        return if (sumOutputs == 0.0) 0.0 else
            sumPrices.divideDoubles(sumOutputs)
    }

    /**
     * Sales of the product in the selected year: output times price over its in_out rows that
     * belong to an invoice (buy_sell_id set).
     */
    fun getSellTotal(productId: Long): Double {
        var total = 0.0
        // The product id is bound as a query argument; rows without an invoice (buy_sell_id 0) or
        // with no output are excluded.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT price, output FROM in_out WHERE product_id = ? AND buy_sell_id > 0 AND output > 0 AND remove = 0 ${SupermarketApp.yearFilter}",
            arrayOf("" + productId)
        )
        while (cursor.moveToNext()) total = total.add(cursor.getDoubleColumn("price").multiplyDoubles(cursor.getDoubleColumn("output")))
        cursor.close()
        return total
    }

    /** What the quantity sold in the selected year cost at the average buy price (getInputSum). */
    fun getBuyTotal(productId: Long): Double {
        // Sums the same invoice output rows as getSellTotal; e.g. 4 units sold with an average
        // input price of 16 gives 64.
        var sold = 0.0
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT output FROM in_out WHERE product_id = ? AND buy_sell_id > 0 AND output > 0 AND remove = 0 ${SupermarketApp.yearFilter}",
            arrayOf("" + productId)
        )
        while (cursor.moveToNext()) sold = sold.add(cursor.getDoubleColumn("output"))
        cursor.close()
        return sold.multiplyDoubles(getInputSum("product", productId))
    }

    /**
     * Open in_out lots (is_finish = 0) in the selected year whose expiry_date is filled in, one
     * Records.InOut per row.
     */
    val expiringItems: ArrayList<Records.InOut>
        get() {
            val result: ArrayList<Records.InOut> = ArrayList()
            val query =
                "SELECT " + InOutDao.dateTimeColumn +",product_id,expiry_date,expiry_date_type" +
                        " FROM in_out WHERE remove = 0 and is_finish = 0 " +
                        SupermarketApp.yearFilter
            val database = SupermarketApp.database
            val cursor = database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val expireDate = cursor.getStringColumn( "expiry_date")
                // Rows with an empty expiry_date have no expiry to report and are skipped.
                if (expireDate.length == 0) continue
                val record = Records.InOut()
                record.expiryDateType = cursor.getIntColumn( "expiry_date_type")
                // Only expiry dates stored in MyDateView.modeDate are reformatted with slashes;
                // other date types are kept as stored.
                if (record.expiryDateType == MyDateView.modeDate)
                    record.expiryDate = AppUtils.formatDateSlashes(expireDate)
                else
                    record.expiryDate = expireDate
                record.productId = cursor.getLongColumn( "product_id")
                // lotInfo receives the row's date-time column and lotNumber the raw expiry_date,
                // so callers can still see the unformatted value.
                record.lotInfo = cursor.getStringColumn( InOutDao.dateTimeColumn)
                record.lotNumber = cursor.getStringColumn( "expiry_date")
                result.add(record)
            }
            cursor.close()
            return result
        }

    /**
     * Totals a product's in_out rows for the selected year into one Records.Summary; start and end
     * are compared with AppUtils.parseTimeToLong of each row's date-time.
     */
    fun getInOutRows(id: Long, start: Long, end: Long): Records.Summary {
        val record = Records.Summary()
        val database = SupermarketApp.database

        val cursor = database.rawQuery(
            "SELECT " + InOutDao.dateTimeColumn + " ,output,is_sub , input FROM in_out WHERE product_id = " + id +
                    " AND remove = 0 " +
                    SupermarketApp.yearFilter,
            null
        )

        while (cursor.moveToNext()) {
            val dateTime = AppUtils.parseTimeToLong(cursor.getColumnText( InOutDao.dateTimeColumn))
            val input = cursor.getDoubleColumn( "input")
            val output = cursor.getDoubleColumn( "output")
            val isSub = cursor.getIntColumn("is_sub") == 1

            // start and end both 0 means no date range, so every row counts.
            if (start == 0L && end == 0L) {
                addInOutToSummary( isSub , record, input, output)
                continue
            }

            // Bounds are inclusive: a row whose time equals start or end is counted.
            if (end >= dateTime && start <= dateTime) {
                addInOutToSummary( isSub , record, input, output)
            }
        }

        cursor.close()
        return record
    }

    /**
     * Sub-unit rows (is_sub = 1) put input into subtotal and output into paid; other rows use
     * quantity and total, so these Summary fields hold quantities here, not money.
     */
    private fun addInOutToSummary(isSub: Boolean, record: Records.Summary, input: Double, output: Double) {
        if (isSub) {
            record.subtotal = record.subtotal.add(input)
            record.paid = record.paid.add(output)
        } else {
            record.quantity = record.quantity.add(input)
            record.total = record.total.add(output)
        }
    }

    fun getSellPrice(id: Long): Double {
        return getDoubleByColumn("sell_price", id)
    }

    fun getSellPrice2(id: Long): Double {
        return getDoubleByColumn("sell_price2", id)
    }

    fun getSellPriceSub(id: Long): Double {
        return getDoubleByColumn("sell_price_sub", id)
    }

    fun getSellPriceSub2(id: Long): Double {
        return getDoubleByColumn("sell_price_sub2", id)
    }

    /**
     * Names of the product's non-removed SKUs in cursor order; the list is empty when there are
     * none.
     */
    fun getSkuNames(id: Long): ArrayList<String> {
        val skuNames: ArrayList<String> = ArrayList()

        val database = SupermarketApp.database
        val cursor = database.rawQuery(
            "SELECT name FROM sku WHERE remove = 0 and product_id = " + id, null

        )
        while (cursor.moveToNext()) {
            skuNames.add(cursor.getStringColumn( "name"))
        }
        cursor.close()

        return skuNames
    }

    /**
     * Falls back to def_value when the product has no sub unit or the row is not found.
     */
    fun getUnitSubOrDefault( id: Long, def_value: String =""): String {
        val unit_sub2: String = readString("product", "unit_sub", id)

        return if (unit_sub2.length > 0) unit_sub2 else def_value
    }

    fun getTax( id: Long): Double {
        return getDoubleByColumn("tax", id)
    }

    /**
     * Same fallback rule as getUnitSubOrDefault, applied to the main unit column.
     */
    fun getUnitOrDefault( id: Long, defult: String =""): String {
        val unit: String = readString("product", "unit", id)

        return if (unit.length > 0) unit else defult
    }

    /**
     * Distinct non-empty units of all non-removed products, in first-seen order; the contains
     * check makes this quadratic in the number of products.
     */
    val units: ArrayList<String>
        get() {

            val units: ArrayList<String> = ArrayList()
            val database = SupermarketApp.database
            val cursor = database.rawQuery(
                "SELECT unit FROM product WHERE remove = 0", null
            )

            while (cursor.moveToNext()) {
                val unit = cursor.getStringColumn( "unit")
                if (unit.length > 0)
                    if (!units.contains(unit)) units.add(unit)
            }
            cursor.close()

            return units
        }

    /**
     * Parses the '#'-separated variables column, e.g. "#3#7#" gives [3, 7]; empty pieces are
     * skipped, and any non-numeric piece makes toLong throw NumberFormatException.
     */
    fun getVariableIds(id: Long): ArrayList<Long> {

        val result: ArrayList<Long> = ArrayList()
        val s_variable_ids: String = readString("product", "variables", id)
        for (_id_str in s_variable_ids.split("#"))
            if(_id_str.isNotEmpty())
                result.add(_id_str.toLong())
        return result
    }

    fun getZarib(id: Long): Double {
        return getDoubleByColumn("zarib", id)
    }
    //endregion

    //region Check
    fun hasZarib(id: Long): Boolean {
        return getDoubleByColumn("zarib", id) != 0.0
    }

    fun isAdvancedProduct(id: Long): Boolean {
        return 1 == readInt("product", "is_advanced_product", id)
    }

    fun isSimpleProduct(id: Long): Boolean {
        return readInt("product", removeColumn, id) == 0
    }
    //endregion

    //region Check taken
    fun isBarcodeTaken(barcode: String, productId: Long, skuId: Long): Boolean {
        if(productId > 0 && skuId > 0) Throwable(java.lang.IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))
        var taken = false

        var barcode = barcode
        // Single quotes are doubled because the barcode is placed inside a SQL string literal.
        barcode = barcode.replace("'", "''")
        val database = SupermarketApp.database
        var cursor = database.rawQuery(
            "SELECT product_id FROM product WHERE bar_code = '" + barcode + "' AND remove = 0",
            null
        )

        while (cursor.moveToNext()) {
            // When productId is 0 (a new record), any product with this barcode makes it taken.
            if (cursor.getLongColumn( "product_id") != productId)
                taken = true
        }
        cursor.close()
        // A clash in the product table is enough, so the sku query is skipped.
        if (taken) return true

        cursor = database.rawQuery(
            "SELECT sku_id FROM sku WHERE bar_code = '" + barcode + "' AND remove = 0", null
        )
        while (cursor.moveToNext()) {
            // With skuId 0, as when checking a product, any SKU using the barcode counts as taken.
            if (cursor.getLongColumn( "sku_id") != skuId)
                taken = true
        }
        cursor.close()

        return taken
    }

    /**
     * Same rule as isBarcodeTaken, limited to product_code on the product table.
     */
    fun isProductCodeTaken(product_code: String, productId: Long): Boolean {
        var taken = false

        var productCode = product_code
        productCode = productCode.replace("'", "''")
        val database = SupermarketApp.database
        val cursor = database.rawQuery(
            "SELECT product_id FROM product WHERE product_code = '" + productCode + "' AND remove = 0",
            null
        )

        while (cursor.moveToNext()) {
            if (cursor.getLongColumn( "product_id") != productId)
                taken = true
        }
        cursor.close()

        return taken
    }

    /**
     * Same rule as isProductCodeTaken, applied to the exact product name.
     */
    fun isProductNameTaken(product_name: String, productId: Long): Boolean {
        var taken = false

        var productName = product_name
        productName = productName.replace("'", "''")
        val database = SupermarketApp.database

        val cursor = database.rawQuery(
            "SELECT product_id FROM product WHERE name = '" + productName + "' AND remove = 0",
            null
        )

        while (cursor.moveToNext()) {
            if (cursor.getLongColumn( "product_id") != productId)
                taken = true
        }
        cursor.close()

        return taken
    }
    //endregion

    //region Get
    val allIdentifiers: ArrayList<String>
        get() {

            var productKey = "product"
            val keys: ArrayList<String> = ArrayList()

            var database = SupermarketApp.database
            var cursor = database.rawQuery(
                "SELECT product_id FROM product WHERE remove = 0  AND is_advanced_product = 0", null
            )
            while (cursor.moveToNext()) {
                keys.add(
                    productKey + cursor.getLongColumn( "product_id"))
            }
            cursor.close()

            productKey = "sku"
            database = SupermarketApp.database

            cursor = database.rawQuery(
                "SELECT sku_id FROM sku WHERE remove = 0", null
            )
            while (cursor.moveToNext()) {
                keys.add(
                    productKey + cursor.getLongColumn( "sku_id"))
            }
            cursor.close()

            return keys
        }

    /**
     * Ids of every non-removed product, advanced ones included, unlike allIdentifiers and
     * allItems.
     */
    val allProductIds: ArrayList<Long>
        get() {
            val keys: ArrayList<Long> = ArrayList()
            val database = SupermarketApp.database
            val cursor = database.rawQuery(
                "SELECT product_id FROM product WHERE remove = 0", null
            )

            while (cursor.moveToNext())
                keys.add(cursor.getLongColumn( "product_id"))
            cursor.close()

            return keys
        }

    /** The entries of the invoice editor's product search: allItems. */
    fun getSearchItems(): ArrayList<ProductListItem> = allItems

    /**
     * Builds the list in four blocks: simple products, then SKUs, then services, then invoice
     * costs. Each item sets only the id field for its source, so callers can tell the kind by
     * which id is set.
     */
    val allItems: ArrayList<ProductListItem>
        get() {
            val records: ArrayList<ProductListItem> = ArrayList()

            var database = SupermarketApp.database
            var cursor = database.rawQuery(
                "SELECT product_id,name,bar_code,product_code FROM product WHERE remove = 0 and is_advanced_product = 0",
                null
            )

            while (cursor.moveToNext()) {
                val item = ProductListItem()
                item.productId = cursor.getLongColumn( "product_id")
                item.name = cursor.getStringColumn( "name")
                item.barCode = cursor.getStringColumn( "bar_code")
                item.productCode =
                    cursor.getStringColumn( "product_code")
                records.add(item)
            }
            cursor.close()

            database = SupermarketApp.database
            cursor = database.rawQuery(
                "SELECT sku_id,name,bar_code,sku_code FROM sku WHERE remove = 0",
                null
            )

            while (cursor.moveToNext()) {
                val item = ProductListItem()
                item.skuId =
                    cursor.getLongColumn( "sku_id")
                item.name = cursor.getStringColumn( "name")
                item.barCode =
                    cursor.getStringColumn( "bar_code")
                // A SKU's sku_code is stored in productCode, so search code can match SKUs and
                // products on one field.
                item.productCode = cursor.getStringColumn( "sku_code")
                records.add(item)
            }
            cursor.close()

            database = SupermarketApp.database
            cursor = database.rawQuery(
                "SELECT service_id , name FROM service WHERE remove = 0", null
            )

            // Services and invoice costs carry only an id and a name; their barcode and code
            // fields are not set here.
            while (cursor.moveToNext()) {
                val item = ProductListItem()
                item.serviceId = cursor.getLongColumn( "service_id")
                item.name = cursor.getStringColumn( "name")
                records.add(item)
            }
            cursor.close()

            database = SupermarketApp.database
            cursor = database.rawQuery(
                "SELECT invoice_cost_id , name FROM invoice_cost WHERE remove = 0", null
            )

            while (cursor.moveToNext()) {
                val item = ProductListItem()
                item.invoiceCostId =
                    cursor.getLongColumn( "invoice_cost_id")
                item.name = cursor.getStringColumn( "name")
                records.add(item)
            }
            cursor.close()

            return records
        }
    //endregion

    // Columns the product list reads: the owner (compared with the user name) and the image stamp.
    val image_column get() = insertByUserColumn
    val store_id_column get() = updateTimeColumn

    /**
     * Schema of the product table; prices, groups and tax are declared as text, so numeric reads
     * depend on readDouble and getDoubleColumn converting them.
     */
    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("product_id", integerType),
            ColumnDef("product_code", textType),
            ColumnDef("is_advanced_product", integerDefaultZeroType),
            ColumnDef("name", textType),
            ColumnDef("main_group", textType),
            ColumnDef("sub_group", textType),
            ColumnDef("tags", textType),
            ColumnDef("unit", textType),
            ColumnDef("buy_price", textType),
            ColumnDef("sell_price", textType),
            ColumnDef("sell_price2", textType),
            ColumnDef("unit_sub", textType),
            ColumnDef("weight", textType),
            ColumnDef("height", textType),
            ColumnDef("width", textType),
            ColumnDef("length", textType),
            ColumnDef("is_online", textType),
            ColumnDef("online_off", textType),
            ColumnDef("online_info", textType),
            ColumnDef("online_key_value", textType),
            ColumnDef("buy_price_sub", textType),
            ColumnDef("sell_price_sub", textType),
            ColumnDef("sell_price_sub2", textType),
            ColumnDef("zarib", integerType),
            ColumnDef("bar_code", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef("invoice_info", textType),
            ColumnDef("tax", textType),
            ColumnDef("variables", textType),
            ColumnDef("min_expire", integerType),
            ColumnDef("min_inventory", integerType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateFlag, integerDefaultZeroType)
        )
    }

    /**
     * Applies the same isDelete flag to the product row and to every SKU with this product_id, so
     * both tables stay in step.
     */
    fun deleteProduct( id: Long,  isDelete: Boolean) {
        DB.markDeletedOne("product", KeyValue("product_id", "" + id), isDelete)
        DB.markDeletedOne("sku", KeyValue("product_id", "" + id), isDelete)
    }

    /**
     * price_colume_name is the column to write, such as "sell_price"; the value is stored as its
     * string form, e.g. 12.5 becomes "12.5".
     */
    fun updatePrice( id: Long, price_colume_name: String, price: Double) {
        val values = ArrayList<KeyValue>()
        values.add(KeyValue(price_colume_name, "" + price))
        DB.updateOneWhere("product", values, KeyValue("product_id", "" + id), true)
    }

    fun openViewProduct( activity: Activity,  id: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewProduct::class.java)
                .putExtra("product_id", id)
        )
    }

    /**
     * Opens the edit screen that fits the product: the advanced editor for SKU products, the
     * simple one otherwise.
     */
    fun openEdit( activity: Activity,  id: Long) {
        val screen = if (isAdvancedProduct(id)) ActivityAddOrEditProductAdvanced::class.java else ActivityAddOrEditProductNormal::class.java
        activity.startActivity(Intent(activity, screen).putExtra("product_id", id))
    }

    /**
     * Both add screens are started with this one code, so onActivityResult cannot tell them apart
     * by request code alone.
     */
    val requestCode = 123

    fun openAddAdvancedProduct( activity: Activity) {

        val intent = Intent(activity, ActivityAddOrEditProductAdvanced::class.java)
        activity.startActivityForResult(intent, requestCode)
    }

    fun openAddNormalProduct( activity: Activity) {
        val intent = Intent(activity, ActivityAddOrEditProductNormal::class.java)
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Non-premium users go straight to the simple editor; premium users get a dialog with one
     * button for each editor type.
     */
    fun showAddProductDialog( activity: Activity) {
        if (!PremiumManager.isPremium()) openAddNormalProduct(activity)
        else {
            val dialog_view: View =
                activity.getLayoutInflater().inflate(R.layout.dialog, null)
            val dialog = PopUps.createDialog(activity, dialog_view)

            val tv_title: TextView = dialog_view.findViewById(R.id.dialog_title)
            tv_title.setText(activity.getString(R.string.add_product))
            // The show call is skipped once the activity is finishing, because showing a dialog on
            // a closing activity can fail.
            if (!activity.isFinishing()) dialog.show()

            val positive: TextView = dialog_view.findViewById(R.id.dialog_positive)
            val negative: TextView = dialog_view.findViewById(R.id.dialog_negative)
            positive.setText(activity.getText(R.string.add_simple))
            negative.setText(activity.getText(R.string.add_advanced))
            positive.setVisibility(View.VISIBLE)
            negative.setVisibility(View.VISIBLE)
            val choices: LinearLayout = dialog_view.findViewById(R.id.choices)
            choices.setOrientation(LinearLayout.HORIZONTAL)
            choices.setGravity(Gravity.CENTER)
            // Each button opens its editor and then closes the dialog, so at most one editor is
            // opened from one dialog.
            MyBtn(activity, choices, mString = activity.getString(R.string.add_normal_product)){
                openAddNormalProduct(activity)
                dialog.dismiss()
            }

            MyBtn(activity, choices, mString = activity.getString(R.string.add_advanced_product)) {
                openAddAdvancedProduct(activity)
                dialog.dismiss()
            }
            AppUtils.showViewGroup(dialog_view as ViewGroup)
        }
    }

    // Converts a quantity plus sub units into whole units and the remaining sub units
    fun splitQuantity(
        quantity: Double,
        subQuantity: Double,
        zarib: Double
    ): Records.Summary {
        val summary = Records.Summary()
        // A zarib of 0 has no sub units, so the quantity is returned unchanged and balance is not
        // set.
        if (zarib == 0.0) summary.rest = quantity
        else {
            val totalSub = quantity * zarib + subQuantity

            // toInt truncates toward zero, so rest is the whole units and the % below gives the
            // remaining sub units.
            summary.rest = (totalSub / zarib).toInt().toDouble()
            summary.balance =
                totalSub % zarib
        }
        return summary
    }

    /**
     * Expects a JSON array of single-entry objects, e.g. [{"color":"red"}]; only the first key of
     * each object is read.
     */
    fun parseKeyValues(string: String): ArrayList<KeyValue> {
        val result = ArrayList<KeyValue>()

        val jsonArray = AppUtils.parseJsonArray(string)
        for (index in 0 until jsonArray.length()) {
            // A non-object element throws ClassCastException, and an empty object makes
            // keys().next() throw NoSuchElementException.
            val jsonObject = jsonArray.get(index) as JSONObject

            val _key = jsonObject.keys().next().toString()
            var _value: String = jsonObject.getString(_key)

            result.add(KeyValue(_key, _value))
        }

        return result
    }

    /**
     * Renders the same array shape as parseKeyValues as "key : value" lines, each ending with a
     * newline; values go through cleanText first.
     */
    fun formatJsonLines(string: String): String {
        var result = ""
        val jsonArray = AppUtils.parseJsonArray(string)
        for (index in 0 until jsonArray.length()) {
            val jsonObject: JSONObject = jsonArray.get(index) as JSONObject

            val _key = jsonObject.keys().next().toString()
            var _value: String = jsonObject.get(_key).toString()
            _value = _value.cleanText()

            val row = "$_key : $_value"
            result += row + "\n"
        }

        return result
    }
}
