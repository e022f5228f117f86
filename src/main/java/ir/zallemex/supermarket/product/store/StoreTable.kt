/*
 * Describes the local "store" table and wraps its common reads and writes. Every query here
 * filters on the store_id column, not on the primary key column. Removed rows are excluded by
 * removeColumn = 0. The default store id is kept in the settings table under "def_store_id".
 * ensureDefaultStore makes sure exactly one active store with id 1 exists.
 */
package ir.zallemex.supermarket.product.store

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions.Companion.getLongColumn
import tools.SettingTable

object StoreTable : DbTableHelper() {
    val instance get() = this

    /**
     * The primary-key column is separate from store_id, which is the id used for lookups, intents
     * and the default-store setting.
     */
    fun getColumns(): List<ColumnDef> =
        listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("store_id", integerType),
                ColumnDef("name", textType),
                ColumnDef(infoColumn, textType),
                ColumnDef("phone", textType),
                ColumnDef("address", textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType)
        )

    /**
     * The JvmName keeps this getter's JVM name from clashing with the explicit getDefaultStoreId
     * function below. If nothing is stored it returns 1, the id that ensureDefaultStore creates.
     */
    @get:JvmName("defaultStoreIdValue") val defaultStoreId: Long
        get() = SettingTable.instance.getLongOrDefault("def_store_id", 1)

    @Suppress("MemberVisibilityCanBePrivate")
    fun countActive(): Int {
        // Counts by fetching matching rows and reading the cursor size.
        val cursor = SupermarketApp.database.rawQuery("SELECT store_id FROM store WHERE $removeColumn = 0", null)
        val count = cursor.count
        cursor.close()
        return count
    }

    fun getStoreName(storeId: Long): String {
        return readString("store", "name", storeId)
    }

    fun getDefaultStoreId() = defaultStoreId
    fun getActiveStoreIds() = activeStoreIds
    fun getName(storeId: Long) = getStoreName(storeId)

    /**
     * Same filter as countActive, so its size equals that count. With no ORDER BY, the id order is
     * whatever SQLite returns.
     */
    @get:JvmName("activeStoreIdList") val activeStoreIds: ArrayList<Long>
        get() {
            val array = ArrayList<Long>()
            val cursor = SupermarketApp.database.rawQuery("SELECT store_id FROM store WHERE $removeColumn = 0", null)
            while (cursor.moveToNext()) {
                array.add(cursor.getLongColumn("store_id"))
            }
            cursor.close()
            return array
        }

    fun setDefaultStoreId(storeId: Long) {
        // Saved as text, e.g. 5 becomes "5", and read back through getLongOrDefault.
        SettingTable.instance.putString("def_store_id", "$storeId")
    }

    fun ensureDefaultStore() {
        val cursor = SupermarketApp.database.rawQuery("SELECT store_id FROM store WHERE store_id = 1 and $removeColumn = 0", null)
        val count = cursor.count
        cursor.close()
        // A store_id 1 row that is only marked removed is not counted, so a new active row is
        // inserted alongside it.
        if (count == 0) {
            val row = ArrayList<KeyValue>()
            row.add(KeyValue("store_id", "1"))
            val storeName = SupermarketApp.context.getString(R.string.default_store)
            row.add(KeyValue("name", storeName))
            row.add(KeyValue(insertByUserColumn, "SYSTEM"))
            row.add(KeyValue(updateByUserColumn, "SYSTEM"))
            DB.instance.insert("store", row, false)
            setDefaultStoreId(1)
        } else if (count > 1) {
            // Deletes every row with store_id 1, removed ones included, so the recursive call then
            // sees a count of 0 and inserts a single fresh row.
            SupermarketApp.database.execSQL("DELETE FROM store WHERE store_id = 1")
            ensureDefaultStore()
        }
    }

    fun openStore(activity: Activity, storeId: Long) {
        // Uses the same "store_id" extra key that ActivityViewStore reads.
        activity.startActivity(Intent(activity, ActivityViewStore::class.java).putExtra("store_id", storeId))
    }
}
