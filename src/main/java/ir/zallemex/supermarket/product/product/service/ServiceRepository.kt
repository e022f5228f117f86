/*
 * Manages the local `service` table: it defines the table's columns and offers single-column reads
 * and writes keyed by service_id, plus two helpers that open the edit and view screens. Reads go
 * through DbTableHelper's readString, readDouble and readInt with the table name "service". Writes
 * go through DB with a service_id KeyValue. The second group of members below setServicePrice are
 * alternate names that forward to the first group.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent

import ir.zallemex.supermarket.SupermarketApp

import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions

object ServiceRepository : DbTableHelper() {
    val instance get() = this

    /**
     * Prices and tax are stored as text columns even though callers read them back as doubles; the
     * send-to-server, remove and flag columns default to 0.
     */
    fun getColumns(): List<ColumnDef> = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("service_id", integerType),
        ColumnDef("name", textType),
        ColumnDef("unit", textType),
        ColumnDef("fix_price", textType),
        ColumnDef("price", textType),
        ColumnDef("tax", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef("invoice_info", textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(DbTableHelper.flagColumn, integerDefaultZeroType),
    )


    fun getServiceName(serviceId: Long) = readString("service", "name", serviceId)
    fun getServicePrice(serviceId: Long) = readDouble("service", "price", serviceId)
    fun getServiceTax(serviceId: Long) = readDouble("service", "tax", serviceId)

    /**
     * An empty unit falls back to defult; for example, an empty stored unit with defult "pcs"
     * returns "pcs".
     */
    fun getUnitOrDefault(serviceId: Long, defult: String = ""): String {
        val result = readString("service", "unit", serviceId)
        return result.ifEmpty { defult }
    }

    /**
     * True exactly when the remove column reads 0 for this service.
     */
    fun isServiceAbsent(serviceId: Long) = readInt("service", removeColumn, serviceId) == 0

    /**
     * Keyed by service_id converted to a string, with b passed through as the removed state.
     */
    fun setServiceRemoved(serviceId: Long, b: Boolean) = DB.markDeletedOne("service", KeyValue("service_id", "" + serviceId), b)

    /**
     * Collects only rows with remove = 0, in the order the query returns them.
     */
    fun getAllServiceIds(): ArrayList<Long> {
        val list = ArrayList<Long>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT service_id FROM service WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            list.add(Extensions.getLongColumn(cursor, "service_id"))
        }
        cursor.close()
        return list
    }

    /**
     * The price is written as the Double's text form; for example, 1500.0 is stored as "1500.0".
     */
    fun setServicePrice(serviceId: Long, newPrice: Double) {
        val cv = ArrayList<KeyValue>()
        cv.add(KeyValue("price", "" + newPrice))
        DB.updateOneWhere("service", cv, KeyValue("service_id", "" + serviceId), true)
    }

    /**
     * The JvmName keeps this property's getter from taking the JVM name getAllServiceIds, which
     * the function above already uses.
     */
    @get:JvmName("allServiceIdList") val allServiceIds get() = getAllServiceIds()
    fun getServiceTitle(serviceId: Long) = getServiceName(serviceId)
    fun getServiceUnit(serviceId: Long) = getUnitOrDefault(serviceId)
    fun getTax(serviceId: Long) = getServiceTax(serviceId)
    fun updatePrice(serviceId: Long, newPrice: Double) = setServicePrice(serviceId, newPrice)

    fun openEdit(activity: Activity, serviceId: Long) {
        activity.startActivity(Intent(activity, ActivityAddOrEditService::class.java).putExtra("service_id", serviceId))
    }

    /**
     * Uses the same "service_id" extra that ActivityViewService reads; an id of 0 makes that
     * screen close immediately.
     */
    fun startViewService(activity: Activity, itemId: Long) {
        activity.startActivity(
            Intent(
                activity,
                ActivityViewService::class.java
            ).putExtra("service_id", itemId)
        )
    }
}
