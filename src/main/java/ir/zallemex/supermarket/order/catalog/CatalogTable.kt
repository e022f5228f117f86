/*
 * Reads and writes rows of the catalog table and opens a catalog's viewing screen. getColumns
 * declares the table schema. The getters and setters each match a single row by its catalog_id
 * value, not by the primary key column. openCatalog passes only the id to the next screen, so that
 * screen has to look up the rest itself.
 */
package ir.zallemex.supermarket.order.catalog

import android.app.Activity
import android.content.Intent
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object CatalogTable : DbTableHelper() {
    val instance get() = this
    /**
     * The is_online, sync and removal columns default to zero. The block after the blank line
     * holds the bookkeeping columns, whose names come from the helper's constants.
     */
    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("catalog_id", integerType),
            ColumnDef("title", textType),
            ColumnDef("is_online", integerDefaultZeroType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef("content", textType),
            ColumnDef(infoColumn, textType),

            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )
    }

    fun getContent(catalog_id: Long): String? {
        return readString("catalog", "content", catalog_id)
    }

    fun getIsOnline(catalog_id: Long): Int{
        return readInt("catalog", "is_online", catalog_id)
    }

    /**
     * The online flag goes straight into markDeletedOne as its boolean argument, and the row is
     * matched by catalog_id.
     */
    fun setOnline(catalog_id:Long, online: Boolean){
        DB.instance.markDeletedOne("catalog", KeyValue("catalog_id", "" + catalog_id), online)
    }

    fun updateOnlineStatus(catalog_id: Long, status: Int){
        // Values travel as text, so the status is turned into a string; for example, 1 is stored
        // as "1".
        val kvs = ArrayList<KeyValue>()
        kvs.add(KeyValue("is_online", "" + status))
        DB.instance.updateOneWhere("catalog", kvs, KeyValue("catalog_id", "" + catalog_id), true)
    }

    fun openCatalog(activity: Activity, catalog_id: Long){
        // Only the id crosses to the next screen, in the catalog_id extra.
        val intent = Intent (activity, ActivityViewCatalog::class.java)
            .putExtra("catalog_id", catalog_id)
        activity.startActivity(intent)
    }
}
