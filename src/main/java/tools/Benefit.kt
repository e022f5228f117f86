package tools

import android.app.Activity
import ir.zallemex.supermarket.SupermarketApp

/**
 * Profit of the sales (in_out output rows). A product or SKU row earns what it was sold for less
 * what the sold quantity cost at the item's average buy price (the in_out input rows); a service
 * row earns its price less its fixed cost (service_fix_price); invoice costs and rows marked
 * no_benefit earn nothing. Sub-unit rows (is_sub = 1) are turned into main units by the product's
 * zarib before the average cost is applied.
 */
class Benefit {

    private val averageCosts = HashMap<String, Double>()

    /** The benefit of one in_out row. */
    fun getInOutBenefit(inOutId: Long): Double {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE in_out_id = ? AND remove = 0", arrayOf("" + inOutId)
        )
        var benefit = 0.0
        if (cursor.moveToFirst()) benefit = rowBenefit(cursor)
        cursor.close()
        return benefit
    }

    /**
     * Sums in the background the benefit of the sales of one "product", "sku", "service",
     * "buy_sell" or "person" (its sales) in the selected year, then hands it to [work] on the UI
     * thread.
     */
    fun showBenefit(activity: Activity, table: String, id: Long, work: (Double) -> Unit) {
        var total = 0.0
        BackgroundTask2(activity, { total = sumBenefit(table, id) }, { work(total) })
    }

    /** showBenefit for the sales of one invoice (buy_sell). */
    fun calculate(activity: Activity, buySellId: Long, work: (Double) -> Unit) {
        showBenefit(activity, "buy_sell", buySellId, work)
    }

    /** showBenefit for the sales to one person. */
    fun showBenefit(activity: Activity, personId: Long, work: (Double) -> Unit) {
        showBenefit(activity, "person", personId, work)
    }

    /** The benefit of one "product<id>" or "sku<id>" key, computed on the calling thread. */
    fun getKeyBenefit(key: String): Double {
        return if (key.startsWith("sku")) sumBenefit("sku", key.removePrefix("sku").toLongOrNull() ?: 0L)
        else sumBenefit("product", key.removePrefix("product").toLongOrNull() ?: 0L)
    }

    fun sumBenefit(table: String, id: Long): Double {
        val where = when (table) {
            "person" -> "buy_sell_id IN (SELECT buy_sell_id FROM buy_sell WHERE remove = 0 AND buyer_id = ?)"
            else -> table + "_id = ?"
        }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE remove = 0 AND output > 0 AND $where${SupermarketApp.yearFilter}",
            arrayOf("" + id)
        )
        var total = 0.0
        while (cursor.moveToNext()) total += rowBenefit(cursor)
        cursor.close()
        return total
    }

    private fun rowBenefit(cursor: android.database.Cursor): Double {
        val output = cursor.getDouble(cursor.getColumnIndexOrThrow("output"))
        if (output <= 0.0) return 0.0
        if (cursor.getInt(cursor.getColumnIndexOrThrow("no_benefit")) == 1) return 0.0
        val price = cursor.getDouble(cursor.getColumnIndexOrThrow("price"))
        val productId = cursor.getLong(cursor.getColumnIndexOrThrow("product_id"))
        val skuId = cursor.getLong(cursor.getColumnIndexOrThrow("sku_id"))
        val serviceId = cursor.getLong(cursor.getColumnIndexOrThrow("service_id"))
        val revenue = output * price
        return when {
            skuId > 0 -> revenue - output * averageCost("sku_id", skuId, 1.0)
            productId > 0 -> {
                val zarib = productZarib(productId)
                val isSub = cursor.getInt(cursor.getColumnIndexOrThrow("is_sub")) == 1
                val mainUnits = if (isSub && zarib > 0) output / zarib else output
                revenue - mainUnits * averageCost("product_id", productId, zarib)
            }
            serviceId > 0 -> revenue - output * cursor.getDouble(cursor.getColumnIndexOrThrow("service_fix_price"))
            else -> 0.0
        }
    }

    /** The average buy price of one main unit over the item's input rows. */
    private fun averageCost(column: String, id: Long, zarib: Double): Double {
        val key = column + id
        averageCosts[key]?.let { return it }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT input, price, is_sub FROM in_out WHERE remove = 0 AND input > 0 AND $column = ?",
            arrayOf("" + id)
        )
        var quantity = 0.0
        var value = 0.0
        while (cursor.moveToNext()) {
            val input = cursor.getDouble(0)
            val isSub = cursor.getInt(2) == 1
            quantity += if (isSub && zarib > 0) input / zarib else input
            value += input * cursor.getDouble(1)
        }
        cursor.close()
        val average = if (quantity > 0) value / quantity else 0.0
        averageCosts[key] = average
        return average
    }

    private fun productZarib(productId: Long): Double {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT zarib FROM product WHERE product_id = ?", arrayOf("" + productId)
        )
        var zarib = 0.0
        if (cursor.moveToFirst()) zarib = cursor.getDouble(0)
        cursor.close()
        return zarib
    }
}
