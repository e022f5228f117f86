/*
 * Describes the person_group table's columns and provides name and id lookups, plus a one-time
 * seed of two default groups. insertDefaults treats the existence of group 1 as its guard before
 * it inserts groups 1 and 2.
 */
package ir.zallemex.supermarket.person.group

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object PersonGroupTable : DbTableHelper() {
    val instance get() = this

    fun getNameById(id: Long): String {
        return getString("person_group", "name", id)
    }

    /**
     * Column list for the person_group table; the sync, removal and update-flag columns default to
     * zero.
     */
    fun getColumns(): List<ColumnDef> = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("person_group_id", integerType),
        ColumnDef("name", textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(mustUpdateFlag, integerDefaultZeroType),
    )

    fun insertDefaults() {
        // default groups are inserted only once
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM person_group WHERE person_group_id = 1 LIMIT 1;", null)
        // Only group 1 is checked, so if it exists group 2 is not inserted here even when it is
        // absent; the cursor is closed on both paths.
        if (cursor.count > 0) {
            cursor.close()
            return
        }
        cursor.close()

        val keyValues = mutableListOf<KeyValue>()

        keyValues += KeyValue("person_group_id", "1")
        // Names come from string resources, so they are stored in whatever language is active when
        // seeding runs.
        keyValues += KeyValue("name", SupermarketApp.context.getString(R.string.customer))
        DB.insert("person_group", keyValues, true)


        val keyValues2 = mutableListOf<KeyValue>()

        keyValues2 += KeyValue("person_group_id", "2")
        keyValues2 += KeyValue("name", SupermarketApp.context.getString(R.string.without_group))
        DB.insert("person_group", keyValues2, true)

    }

    fun getMaxId(): Long {
        return DatabaseManager.getLastId("person_group")
    }
}
