/*
 * Describes the cost table and the small operations the cost screens run on it. getColumns lists
 * the schema: cost fields plus DbTableHelper's columns for sync, timestamps, users, removal,
 * status and year. setRemoved changes the removal flag of one cost instead of deleting the row.
 * openView starts ActivityViewCost with the id under the same "cost_id" key that screen reads.
 */
package ir.zallemex.supermarket.cost

import android.app.Activity
import android.content.Intent
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object CostRepository : DbTableHelper() {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cost_id", integerType),
            ColumnDef("cost_group_id", textType),
            ColumnDef("name", textType),
            ColumnDef("price", textType),
            ColumnDef("from_date", textType),
            ColumnDef("to_date", textType),
            ColumnDef("pay_from_id", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(DbTableHelper.statusColumn, integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType)
        )
    }

    fun nextId(): Long {
        return DatabaseManager.getLastId("cost")
    }

    fun setRemoved(costId: Long, removed: Boolean) {
        // Matches the row by cost_id rather than by idColumn.
        DB.markDeletedOne("cost", KeyValue("cost_id", "$costId"), removed)
    }

    fun openView(activity: Activity, costId: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewCost::class.java).putExtra("cost_id", costId)
        )
    }
}
