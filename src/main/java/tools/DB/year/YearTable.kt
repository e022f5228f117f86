/*
 * Describes the year table and answers questions about fiscal periods: its column schema, which
 * period is newest, and the fixed list of selectable field names. getCurrentYearId and
 * ensureRootYear work together. When no non-removed row exists, the lookup calls ensureRootYear to
 * insert the root row with year_id 0 and then queries again. The currentYearId and
 * selectableFields properties are getters, so each access re-runs the query or builds a new list.
 */
package tools.DB.year

import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object YearTable : DbTableHelper() {
    val instance get() = this
    @get:JvmName("selectableFieldList") val selectableFields get() = getSelectableFields()
    /**
     * JvmName is required because the default getter names would clash on the JVM with the
     * getCurrentYearId and getSelectableFields functions.
     */
    @get:JvmName("currentYearIdValue") val currentYearId get() = getCurrentYearId()

    // Makes sure exactly one default year row with year_id 0 exists
    fun ensureRootYear() {
        val exists = SupermarketApp.database.rawQuery("SELECT year_id FROM year WHERE year_id = 0 and remove = 0", null)
        // The root row is written with SYSTEM as both insert and update user and with the current
        // year as its name.
        if (exists.count == 0) {
            DB.insert("year", arrayListOf<KeyValue>().apply {
                add(KeyValue("year_id", "0"))
                add(KeyValue("name", AppUtils.getCurrentYear()))
                add(KeyValue(dateTime, AppUtils.getDateTimeLabel()))
                add(KeyValue(updateByUser, "SYSTEM"))
                add(KeyValue(insertByUser, "SYSTEM"))
            }, false)
        }else if (exists.count > 1){
            // This deletes every year_id 0 row, including removed ones, and the recursive call
            // then inserts one fresh root row, so any earlier name or info on those rows is lost.
            SupermarketApp.database.execSQL("DELETE FROM year WHERE year_id = 0")
            ensureRootYear()
        }
        // Reached after either branch, including after the recursive call, so the first cursor is
        // always closed.
        exists.close()
    }

    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(id, primaryKeyType),
            ColumnDef("year_id", integerTypeType),
            ColumnDef("name", textType),
            ColumnDef(info, textType),
            ColumnDef(dateTime, textType),
            ColumnDef(sentToServer, integerTypeDefaultZero),
            ColumnDef(updateTime, textType),
            ColumnDef(insertTime, textType),
            ColumnDef(updateByUser, textType),
            ColumnDef(insertByUser, textType),
            ColumnDef(remove, integerTypeDefaultZero)
        )
    }

    // Returns the id of the newest year, creating the default year if none exists
    fun getCurrentYearId(): Int {
        // Newest is decided by the id column, not year_id: for rows (id 1, year_id 0) and (id 2,
        // year_id 3) the result is 3.
        val cursor = SupermarketApp.database.rawQuery("SELECT year_id FROM year WHERE remove = 0 order by $id desc limit 1", null)
        if(cursor.count == 0){
            cursor.close()
            ensureRootYear()
            return getCurrentYearId()
        }else{
            val yearId = if (cursor.moveToFirst()) {
                Extensions.getIntColumn(cursor, "year_id")
            } else {
                // Fallback used only if the cursor reports rows but cannot move to the first one.
                0
            }
            cursor.close()
            return yearId
        }
    }

    fun getYearName(id: Int): String? = getStringColumnWithWhere("year", "name", id)

    /**
     * A new list is built on every call, so callers may modify it without affecting later calls.
     */
    fun getSelectableFields() = arrayListOf(
        "in_out",
        "buy_sell",
        "pay_recive",
        "cheque",
        "back_buy_sell",
        "cost",
        "deposit",
        "withdrawal"
    )

}
