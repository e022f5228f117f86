/*
 * Exposes the shared DbTableHelper columns under the names the return screen reads. It forwards
 * the seller check, the amount recalculation and the delete to BackBuySellTable with the same
 * arguments.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import tools.DB.DbTableHelper

/** The back_buy_sell table under the name the return screen uses. */
object DbBackBuySell : DbTableHelper() {
    val infoCd get() = infoColumn
    val backDateCd get() = dateTimeColumn
    val updateTimeCd get() = updateTimeColumn

    fun hasSeller(backBuySellId: Long) = BackBuySellTable.hasSeller(backBuySellId)
    fun recalcAmount(backBuySellId: Long) = BackBuySellTable.recalcAmount(backBuySellId)
    fun deleteRecord(backBuySellId: Long, send: Boolean) = BackBuySellTable.deleteRecord(backBuySellId, send)
}
