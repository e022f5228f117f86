/*
 * Maintains the back_buy_sell table: it declares the columns, reads single fields of a record
 * through the inherited readLong and readString helpers, and keeps each record's amount in step
 * with its in_out rows. recalcAmount does the arithmetic. clearPendingFlags and recalcPending both
 * walk back_buy_sell ids and pass each one to it, and it writes the total back. deleteRecord first
 * marks the linked in_out rows removed, then marks the record deleted, then flags the related
 * person as updated. All access goes through the shared SupermarketApp.database, with SQL built by
 * string concatenation.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.input_output.InOutDao
import tools.AppUtils
import tools.Constants
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn

object BackBuySellTable: DbTableHelper() {
    val instance get() = this
	
	fun getColumns(): List<ColumnDef> {
		return listOf(
			ColumnDef(idColumn ,primaryKeyType),
			ColumnDef("back_buy_sell_id", integerType),
			ColumnDef("buyer_id", integerType),
			ColumnDef("seller_id", integerType),
			ColumnDef("amount", textType),
			ColumnDef(infoColumn ,textType),
			ColumnDef(dateTimeColumn ,textType),
			ColumnDef(sendToServerColumn ,integerDefaultZeroType),
			ColumnDef(updateTimeColumn ,textType),
			ColumnDef(insertTimeColumn ,textType),
			ColumnDef(updateByUserColumn ,textType),
			ColumnDef(insertByUserColumn ,textType),
			ColumnDef(removeColumn ,integerDefaultZeroType),
			ColumnDef(PENDING_RECALC_COLUMN, integerDefaultZeroType),
			ColumnDef(yearColumn, integerDefaultZeroType),
		)
	}
	
	/**
	 * Works in three passes. It collects the ids of in_out rows whose buy_sell_id equals the given
	 * id, and collects every nonzero back_attach_id in in_out. It keeps, once each, the attach ids
	 * that appear in both lists. It then returns every in_out_id whose back_attach_id is one of
	 * those, including removed rows. Example: rows 5 and 7 under the id with attach ids [7, 7, 9]
	 * keep [7], and the result is all rows attached to 7.
	 */
	fun getInOutIds(backBuySellId: Long): ArrayList<Long> {
		var result = ArrayList<Long>()
		
		val resultIdSell = ArrayList<Long>()
		
		var cursor = SupermarketApp.database.rawQuery(
				"SELECT in_out_id" +
						" FROM in_out" +
						" WHERE buy_sell_id = " + backBuySellId  + " AND remove = 0 ",
				null)
		while (cursor.moveToNext()) {
			resultIdSell.add(cursor.getLongColumn("in_out_id"))
		}
		cursor.close()
		
		val resultAttachedId = ArrayList<Long>()
		
		cursor = SupermarketApp.database.rawQuery(
				"SELECT back_attach_id" +
						" FROM in_out" +
						" WHERE back_attach_id > 0" +
						" AND remove = 0 ",
				null)
		while (cursor.moveToNext()) {
			resultAttachedId.add(cursor.getLongColumn("back_attach_id"))
		}
		cursor.close()
		
		for (i in resultAttachedId) {
			if (resultIdSell.contains(i) && i != 0.toLong()) {
				// Several rows can share one back_attach_id, so this check keeps each id once and
				// stops the later query from repeating per duplicate.
				if (!result.contains(i))
					result.add(i)
			}
		}
		
		val resultAll = ArrayList<Long>()
		
		for (i in result) {
			cursor = SupermarketApp.database.rawQuery(
					"SELECT in_out_id" +
							" FROM in_out" +
							" WHERE back_attach_id = " + i +
							" ",
					null)
			while (cursor.moveToNext()) {
				resultAll.add(cursor.getLongColumn("in_out_id"))
			}
			cursor.close()
		}
		
		return resultAll
	}
	
	fun getBuyerId(backBuySellId: Long): Long {
		return readLong("back_buy_sell", "buyer_id", backBuySellId)
	}
	
	fun getText(backBuySellId: Long): String {
		return readString("back_buy_sell", dateTimeColumn, backBuySellId)
	}
	
	fun getSellerId(backBuySellId: Long): Long {
		return readLong("back_buy_sell", "seller_id", backBuySellId)
	}
	
	/**
	 * Returns true only when the stored seller_id equals Constants.selfId.
	 */
	fun hasSeller(backBuySellId: Long): Boolean {
		val sellerId = getSellerId(backBuySellId)
		return sellerId == Constants.selfId
	}
	
	/**
	 * Recalculates the amount of every record flagged for recalculation, then clears the flag on all records.
	 */
	fun clearPendingFlags() {
		val cursor = SupermarketApp.database.rawQuery(
				"SELECT back_buy_sell_id FROM back_buy_sell WHERE " + PENDING_RECALC_COLUMN + " = 1 and remove = 0",
				null)
		while (cursor.moveToNext()) {
			recalcAmount(cursor.getLongColumn("back_buy_sell_id"))
		}
		cursor.close()
		// This must come after the loop, because resetting first would leave the SELECT above with
		// no flagged rows to recalculate.
		SupermarketApp.database.execSQL("UPDATE back_buy_sell SET " + PENDING_RECALC_COLUMN + " = 0")
	}
	
	fun deleteRecord(backBuySellId: Long, send: Boolean) {
		
		val cursor =
				SupermarketApp.database.rawQuery(
						"SELECT product_id , in_out_id" +
								" FROM in_out" +
								" WHERE back_buy_sell_id = " + backBuySellId + " AND remove = 0 " +
								"",
						null)
		
		while (cursor.moveToNext()) {
			InOutDao.setRemoved(cursor.getLongColumn("in_out_id"), true)
		}
		cursor.close()
		DB.markDeletedOne("back_buy_sell", KeyValue("back_buy_sell_id", "" + backBuySellId), send)
		
		// Math.max picks whichever of buyer or seller is set when the other is 0. When both are
		// set, the larger id is the one marked.
		DbTableHelper.markUpdated("person", Math.max(getBuyerId(backBuySellId), getSellerId(backBuySellId)))
	}
	
	/**
	 * Sums max(input, output) * fee over the record's non-removed in_out rows inside the current
	 * year filter, matching on back_buy_sell_id, and overwrites amount. Id 0 returns without
	 * writing, and a record with no rows gets 0.0. Example: rows (input 3, output 0, fee 10) and
	 * (input 0, output 2, fee 5) give 30 + 10 = 40.
	 */
	fun recalcAmount(id: Long) {
		if (id == 0.toLong()) {
			return
		}
		val inOutDao = InOutDao
		val cursor = SupermarketApp.database
			.rawQuery(
				"SELECT * " +
						"FROM in_out " +
						"WHERE back_buy_sell_id = " + id + " " +
						"and " + inOutDao.removeColumn + " = 0 " +
						SupermarketApp.getYearFilter() +
						"", null
			)
		var sum = 0.0
		while (cursor.moveToNext()) {
			val input = cursor.getDoubleColumn("input")
			val output = cursor.getDoubleColumn("output")
			val fee = cursor.getDoubleColumn("fee")
			sum = AppUtils.sum(sum, Math.max(input, output) * fee)
		}
		cursor.close()
		SupermarketApp.database.execSQL("UPDATE back_buy_sell SET amount = $sum  WHERE back_buy_sell_id = $id")
	}
	
	/**
	 * Recomputes amount for every non-removed record whether or not its PENDING_RECALC_COLUMN flag
	 * is set, and leaves that flag untouched.
	 */
	fun recalcPending() {
		val cursor = SupermarketApp.database.rawQuery("SELECT back_buy_sell_id FROM back_buy_sell WHERE " + removeColumn + " = 0", null)
		while (cursor.moveToNext()) {
			recalcAmount(cursor.getLongColumn("back_buy_sell_id"))
		}
		cursor.close()
	}
	
	/**
	 * The id travels under the extra key back_buy_sell_id.
	 */
	fun openView(activity: Activity, id: Long) {
		activity.startActivity(Intent(activity, ActivityViewBackFromBuySell::class.java)
			.putExtra("back_buy_sell_id", id)
		)
	}
	
}
