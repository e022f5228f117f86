package ir.zallemex.supermarket.cost

import tools.DB.DatabaseManager
import tools.DB.DbTableHelper

/** The cost table's columns as the cost form reads them. */
object CostTable : DbTableHelper() {
    /** The cost_id of the cost row inserted last. */
    fun nextId() = DatabaseManager.getLastId("cost")
}
