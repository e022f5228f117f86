/*
 * Reads and updates rows of the in_out table, where each row records a quantity going in or out
 * together with its price, product or sku, and linked buy_sell and person ids. Queries go straight
 * to the app database as raw SQL, and single-column reads and update flags go through the
 * DbTableHelper helpers. The value methods add up price times quantity over rows not marked
 * removed, limited by the app's year filter. setRemoved and fixBuySellLinks change stored rows;
 * every cursor is opened and closed inside one call, so no state is kept between calls.
 */
package ir.zallemex.supermarket.product.input_output

import android.app.Activity
import android.content.Intent

import ir.zallemex.supermarket.SupermarketApp as AppContext
import tools.AppUtils
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import kotlin.math.max

object InOutDao : DbTableHelper() {
    /**
     * Returns the object itself, so callers that expect an instance property can use the
     * singleton.
     */
    val instance get() = this
    /** The date column the expiry and date lists read. */
    val selectColumns get() = dateTimeColumn

    /**
     * A row normally fills only one side, so the larger value is that row's quantity; input 5 and
     * output 0 give 5.
     */
    fun getMaxAmount(inOutId: Long): Double {

        val input = readDouble("in_out", "input", inOutId)
        val output = readDouble("in_out", "output", inOutId)
        return max(input, output)
    }

    /**
     * Any source other than "sku" filters by product_id, and the id is placed into the SQL
     * unquoted.
     */
    fun getOutputValue(source: String = "product", id: Long): Double {
        val query =
            "SELECT * FROM in_out WHERE product_id = $id AND remove = 0 ${AppContext.yearFilter}"
        var totalOutputValue = 0.0

        val queryFromSku =
            "SELECT * FROM in_out WHERE sku_id = $id AND remove = 0 ${AppContext.yearFilter}"

        // Any source other than "sku" filters by product_id. The year filter is appended right after
        // the remove filter, so it has to read as a continuation of the WHERE clause.
        val cursor = AppContext.database.rawQuery(
            if (source == "sku") queryFromSku else query,
            null
        )
        // Each row adds output times price through AppUtils; rows (output 2, price 3.5) and
        // (output 1, price 10) give 7 + 10 = 17. Rows with output 0 add nothing, so input rows do
        // not change the total.
        while (cursor.moveToNext()) {
            val price = cursor.getDoubleColumn("price")
            val value = AppUtils.multiplyDoubles(cursor.getDoubleColumn("output"), price)
            totalOutputValue = AppUtils.addAmounts(totalOutputValue, value)
        }
        cursor.close()
        return totalOutputValue
    }

    fun getInputValue(source: String = "product", id: Long): Double {
        // Unlike the output query, the id is quoted here, and the year filter again continues the
        // WHERE clause.
        val query =
            "SELECT * FROM in_out WHERE product_id = '$id' AND remove" +
                    " = 0 ${AppContext.yearFilter} "

        val queryFromSku =
            "SELECT * FROM in_out WHERE sku_id = '$id' AND remove = 0 ${AppContext.yearFilter}"

        var totalValue = 0.0
        val cursor = AppContext.database.rawQuery(
            if (source == "sku") queryFromSku else query,
            null
        )
        // Mirrors getOutputValue with input in place of output; rows (input 4, price 2.5) and
        // (input 0, price 9) total 10.
        while (cursor.moveToNext()) {
            val price = cursor.getDoubleColumn("price")
            val newPrice = AppUtils.multiplyDoubles(price, cursor.getDoubleColumn("input"))
            totalValue = AppUtils.addAmounts(totalValue, newPrice)
        }
        cursor.close()
        return totalValue
    }

    /**
     * Both shortcuts always query by product_id.
     */
    fun getTotalOutput(productId: Long) = getOutputValue("product", productId)
    fun getTotalInput(productId: Long) = getInputValue("product", productId)

    fun getTax(inOutId: Long): Double {
        return readDouble("in_out", "tax", inOutId)
    }

    fun hasInput(inOutId: Long): Boolean {
        val query = "SELECT * FROM in_out WHERE in_out_id = '$inOutId' AND remove = 0"
        val cursor = AppContext.database.rawQuery(query, null)
        var hasIn = false
        // Only the first matching row is checked, and the result is true only when its input is
        // above zero; no row, or input of zero, gives false.
        if (cursor.moveToFirst()) {
            if (cursor.getDoubleColumn("input") > 0) {
                hasIn = true
            } else if (cursor.getDoubleColumn("output") > 0) {
                hasIn = false
            }
        }
        cursor.close()
        return hasIn
    }

    fun isSub(inOutId: Long): Boolean {
        // Any nonzero is_sub value counts as a sub row.
        return readInt("in_out", "is_sub", inOutId) > 0
    }

    fun setRemoved(inOutId: Long, isRemoved: Boolean) {
        // The flag is written first; the following SELECT has no remove filter, so it still finds
        // the row whichever way isRemoved is set.
        DB.markDeletedOne(
            "in_out",
            KeyValue("in_out_id", "$inOutId"),
            isRemoved
        )
        val cursor =
            AppContext.database.rawQuery(
                "SELECT * FROM in_out WHERE " +
                        "in_out_id = '$inOutId'", null
            )
        if (cursor.moveToFirst()) {
            val productId = cursor.getLongColumn("product_id")
            val backBuySellId = cursor.getLongColumn("back_buy_sell_id")
            // Product and back_buy_sell rows are flagged only for positive ids, while the buy_sell
            // and person ids below are passed to markRowForUpdate whatever they hold, including
            // zero.
            if (productId > 0) {
                markRowForUpdate("product", productId)
            }

            if (backBuySellId > 0) {
                markRowForUpdate(
                    "back_buy_sell",
                    backBuySellId
                )
            }
            markRowForUpdate(
                "buy_sell",
                cursor.getLongColumn("buy_sell_id")
            )
            markRowForUpdate("person", cursor.getLongColumn("person_id"))

        }
        cursor.close()
    }

    // Rows that have both input and output get one side cleared, depending on the linked buy_sell row.
    fun fixBuySellLinks() {
        val cursor = AppContext.database.rawQuery(
            "SELECT in_out_id , buy_sell_id , input , output" +
                    " FROM in_out WHERE remove = 0", null
        )
        while (cursor.moveToNext()) {
            // Rows with only one side filled are left untouched.
            if (cursor.getDoubleColumn("input") > 0 &&
                cursor.getDoubleColumn("output") > 0
            ) {
                val buySellId = cursor.getLongColumn("buy_sell_id")
                // Rows without a positive buy_sell id cannot be resolved and are left as they are.
                if (buySellId > 0) {
                    val buySellCursor = AppContext.database
                        .rawQuery(
                            "SELECT buyer_id , seller_id" +
                                    " FROM buy_sell WHERE buy_sell_id = $buySellId",
                            null
                        )
                    if (buySellCursor.moveToFirst()) {
                        val buyerId = buySellCursor.getLongColumn("buyer_id")
                        val sellerId= buySellCursor.getLongColumn("seller_id")
                        // A buyer id of -1 clears output and keeps input; otherwise a seller id of
                        // -1 clears input. A row with input 4 and output 4 and buyer -1 ends with
                        // output 0. If neither id is -1, both sides stay.
                        if (buyerId == -1L) {
                            DB.updateSingleKeyValue(
                                "in_out",
                                KeyValue("output", "0"),
                                KeyValue(
                                    "in_out_id",
                                    "${cursor.getLongColumn(
                                        "in_out_id"
                                    )}"
                                ),
                                true
                            )
                        } else if (sellerId== -1L) {
                            DB.updateSingleKeyValue(
                                "in_out",
                                KeyValue("input", "0"),
                                KeyValue(
                                    "in_out_id",
                                    "${cursor.getLongColumn(
                                        "in_out_id"
                                    )}"
                                ),
                                true
                            )
                        }
                    }
                    // The inner cursor is closed on each pass, whether or not the buy_sell row was
                    // found.
                    buySellCursor.close()
                }
            }
        }
        cursor.close()
    }

    /**
     * The integer is stored as given, with no check that it is 0 or 1.
     */
    fun setFinish(inOutId: Long, isFinish: Int) {
        DB.updateSingleKeyValue(
            "in_out",
            KeyValue("is_finish", "$isFinish"),
            KeyValue("in_out_id", "$inOutId"), true
        )
    }

    /**
     * The row is passed to ActivityViewInOut only by its in_out_id extra, so that screen loads the
     * row itself.
     */
    fun openDetails(activity: Activity, inOut_id: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewInOut::class.java)
                .putExtra("in_out_id", inOut_id)
        )
    }


    @JvmStatic
    fun getColumns(): List<ColumnDef> {

        // Quantities and money fields (input, output, price, tax, fee, off) are declared as text
        // and read back with getDoubleColumn, while flag columns default to zero so new rows start
        // not removed, not finished and not sub.
        return mutableListOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("in_out_id", integerType),
            ColumnDef("product_id", integerType),
            ColumnDef("sku_id", integerType),
            ColumnDef("service_id", integerType),
            ColumnDef("invoice_cost_id", integerType),
            ColumnDef("store_id", integerType),
            ColumnDef("service_fix_price", textType),
            ColumnDef("invoice_row_id", integerType),
            ColumnDef("back_buy_sell_id", integerType),
            ColumnDef("back_attach_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("person_id", integerType),
            ColumnDef("input", textType),
            ColumnDef("output", textType),
            ColumnDef("is_sub", integerDefaultZeroType),
            ColumnDef("is_finish", integerDefaultZeroType),
            ColumnDef("no_benefit", integerDefaultZeroType),
            ColumnDef("fee", textType),
            ColumnDef("price", textType),
            ColumnDef("off", textType),
            ColumnDef("off_percent", textType),
            ColumnDef("tax", textType),
            ColumnDef("unit", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef("invoice_info", textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef("expiry_date", textType),
            ColumnDef("expiry_date_type", integerDefaultZeroType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByColumn, textType),
            ColumnDef(insertByColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateFlag, integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType),
        )
    }
}
