/*
 * Defines the invoice_cost table's columns and wraps single-field reads, soft removal and price
 * updates for one record, plus intents that open its edit and view screens. Reads use the
 * inherited readString and readDouble by table, column and id, and writes go through DB helpers
 * keyed on the "invoice_cost_id" column.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.app.Activity
import android.content.Intent
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object InvoiceCostTable : DbTableHelper() {
    val instance get() = this

    /**
     * The local primary key in idColumn is a separate column from invoice_cost_id, which the
     * removal and update helpers match on; the remove and sendToServer flags default to 0.
     */
    fun columns(): MutableList<ColumnDef> {
        val list = mutableListOf<ColumnDef>()

        list.add(ColumnDef(idColumn, primaryKeyType))
        list.add(ColumnDef("invoice_cost_id", integerType))
        list.add(ColumnDef("name", textType))
        list.add(ColumnDef("price", textType))
        list.add(ColumnDef("unit", textType))
        list.add(ColumnDef(infoColumn, textType))
        list.add(ColumnDef("invoice_info", textType))
        list.add(ColumnDef(sendToServerColumn, integerDefaultZeroType))
        list.add(ColumnDef(updateTimeColumn, textType))
        list.add(ColumnDef(insertTimeColumn, textType))
        list.add(ColumnDef(updateByUserColumn, textType))
        list.add(ColumnDef(insertByUserColumn, textType))
        list.add(ColumnDef(removeColumn, integerDefaultZeroType))

        return list
    }

    fun nameOf(id: Long): String {
        return readString("invoice_cost", "name", id)
    }
    fun priceOf(id: Long): Double {
        return readDouble("invoice_cost", "price", id)
    }
    /**
     * Returns the default when the stored unit is empty, so an empty unit with a default of "pcs"
     * gives "pcs".
     */
    fun unitOf(id: Long, defult: String = ""): String {
        val s = readString("invoice_cost", "unit", id)
        return if (s.isNotEmpty()) s else defult
    }
    /**
     * Sets the remove flag rather than deleting the row; the view screen's query filters on remove
     * = 0, so a marked record is no longer shown.
     */
    fun markRemoved(id: Long, removed: Boolean) {
        DB.markDeletedOne("invoice_cost", KeyValue("invoice_cost_id", "$id"), removed)
    }
    /**
     * The price is written as its string form, so 1500.0 is stored as "1500.0".
     */
    fun updatePrice(id: Long, price: Double) {
        val values = ArrayList<KeyValue>()
        values.add(KeyValue("price", "$price"))
        DB.updateOneWhere("invoice_cost", values, KeyValue("invoice_cost_id", "$id"), true)
    }
    /**
     * Both are aliases that return exactly what priceOf and unitOf return.
     */
    fun getPrice(id: Long) = priceOf(id)
    fun getUnitOrDefault(id: Long, defult: String = "") = unitOf(id, defult)

    fun openEdit(activity: Activity, id: Long) {
        activity.startActivity(Intent(activity, ActivityAddOrEditInvoiceCost::class.java).putExtra("invoice_cost_id", id))
    }

    /**
     * The view screen closes at once when the id is 0.
     */
    fun openView(activity: Activity, id: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewInvoiceCost::class.java)
                .putExtra("invoice_cost_id", id)
        )
    }
}
