/*
 * Manages the cheque table: its column layout, status and type labels, per-person and per-sale
 * totals, and deletion that cascades to linked deposit and withdrawal entries. The balance and
 * sale totals read only non-removed cheques and skip those with is_passed 3, which getStatusLabel
 * labels as returned. updateStatus writes a new status, stamps the update time and sets the
 * send-to-server column back to 0. Reads and writes go through SupermarketApp.database, with SQL
 * built from interpolated values.
 */
package ir.zallemex.supermarket.cheque

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import tools.AppUtils
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn

object ChequeTable: DbTableHelper() {
    val instance get() = this
    val lastInsertedId get() = DatabaseManager.getLastId("cheque")
	
	fun getColumns(): List<ColumnDef> {
		return listOf(
			ColumnDef(idColumn ,primaryKeyType),
			ColumnDef("cheque_id", integerType),
			ColumnDef("fund_acc_id", integerType),
			ColumnDef("receiver_id", integerType),
			ColumnDef("payer_id", integerType),
			ColumnDef("buy_sell_id", integerType),
			ColumnDef("amount", textType),
			ColumnDef("name", textType),
			ColumnDef("cheque_number", textType),
			ColumnDef("bank_name", textType),
			ColumnDef("pay_for", textType),
			ColumnDef("transfer_to_id", integerType),
			ColumnDef("transfer_date_time", textType),
			ColumnDef("due_date", textType),
			ColumnDef("is_passed", integerType),
			ColumnDef("is_draft", integerDefaultZeroType),
			ColumnDef(dateTimeColumn ,textType),
			ColumnDef(infoColumn ,textType),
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
	 * Returns the same value as lastInsertedId. It adds nothing to getLastId, so whether that
	 * value is a free id depends on getLastId itself.
	 */
	fun nextId(): Long {
		return DatabaseManager.getLastId("cheque")
	}
	
	
	/**
	 * Maps is_passed 1, 2 and 3 to the awaiting, passed and returned labels from resources. Any
	 * other value, including 0, yields an empty string.
	 */
	fun getStatusLabel(isPassed: Int): String = when (isPassed) {
		1 -> SupermarketApp.getContext().getString(R.string.label_cheque_awaiting)
		2 -> SupermarketApp.getContext().getString(R.string.label_cheque_passed)
		3 -> SupermarketApp.getContext().getString(R.string.label_cheque_returned)
		else -> ""
	}
	
	/**
	 * Gives the net cheque amount for a person within the current year filter. A cheque
	 * transferred to the person adds its amount. Otherwise a set payer subtracts and a set
	 * receiver adds, regardless of which party the person is, so a cheque with both set nets 0.
	 * Example: payer 4, receiver 0, amount 100 gives -100 for person 4.
	 */
	fun getBalance(personId: Long): Double {
		var d = 0.0
		val cursor = SupermarketApp.database.rawQuery(
				"SELECT * "+
						"FROM cheque "+
						"WHERE (payer_id = '${personId}' or receiver_id = '${personId}' or transfer_to_id = '${personId}') "+
						"AND remove = 0 "+ SupermarketApp.getYearFilter(),
				null)
		
		while (cursor.moveToNext()) {
			val status = cursor.getIntColumn("is_passed")
			// status 3: returned cheque, not counted
			if (status != 3) {
				val payerId = cursor.getLongColumn("payer_id")
				val receiverId = cursor.getLongColumn("receiver_id")
				val transferToId = cursor.getLongColumn("transfer_to_id")
				
				if (transferToId == personId) d = AppUtils.sum(d, cursor.getDoubleColumn("amount"))
				else {
					if (payerId > 0) d = AppUtils.sum(d, -cursor.getDoubleColumn("amount"))
					if (receiverId > 0) d = AppUtils.sum(d, cursor.getDoubleColumn("amount"))
				}
			}
		}
		cursor.close()
		return d
	}
	
	/**
	 * Sums the amounts of non-removed cheques tied to the sale and skips returned ones (status 3).
	 * Unlike getBalance, it applies no year filter.
	 */
	fun getBuySellAmount(buySellId: Long): Double {
		var d = 0.0
		val cursor = SupermarketApp.database.rawQuery(
				"SELECT * "+
						"FROM cheque "+
						"WHERE  buy_sell_id = '${buySellId}' "+
						"AND remove = 0",
				null)
		
		while (cursor.moveToNext()) {
			val status = cursor.getIntColumn("is_passed")
			if (status != 3) {
				d = AppUtils.sum(d, cursor.getDoubleColumn("amount"))
			}
		}
		cursor.close()
		return d
	}
	
	/**
	 * Type codes 1, 2 and 3 map to the installment, one-time and draft cheque labels. Any other
	 * code gives an empty string.
	 */
	fun getTypeLabel(type: Int): String {
		return if (type == 2) {
			SupermarketApp.getContext().getString(R.string.one_time)
		} else  if (type == 1) {
			SupermarketApp.getContext().getString(R.string.installment)
		} else if  (type == 3) {
			SupermarketApp.getContext().getString(R.string.title_draft_cheque)
		}
		else ""
	}
	
	/**
	 * Adds one id per cheque, the larger of payer and receiver, which is whichever one is nonzero
	 * when only one is set. It also adds the transfer target when one is present. Ids can repeat,
	 * and a cheque with neither party set adds 0.
	 */
	fun getPartyIds(): ArrayList<Long> {
		val ids = ArrayList<Long>()
		val cursor = SupermarketApp.database.rawQuery("SELECT payer_id , receiver_id, transfer_to_id FROM cheque WHERE remove = 0", null)
		while (cursor.moveToNext()) {
			val transferTo = cursor.getLongColumn("transfer_to_id")
			ids.add(Math.max(cursor.getLongColumn("payer_id"), cursor.getLongColumn("receiver_id")))
			if (transferTo > 0) ids.add(transferTo)
		}
		cursor.close()
		return ids
	}
	
	/**
	 * Marks the cheque deleted first. It then looks up the cheque's latest deposit and its
	 * withdrawal, deletes each one only when it is found (id > 0), and passes the same send flag
	 * along.
	 */
	fun deleteCheque(chequeId: Long, send: Boolean) {
		DB.markDeletedOne("cheque", KeyValue("cheque_id", "" + chequeId), send)
		
		val depositId = DepositTable.findLastIdByChequeId(chequeId)
		val withdrawalId = WithdrawalTable.findIdByCheque(chequeId)
		if (depositId > 0) DepositTable.deleteById(depositId, send)
		if (withdrawalId > 0) WithdrawalTable.delete(withdrawalId, send)
	}
	
	/**
	 * Only is_passed, the update time and the send column change. The send column returns to 0,
	 * the default that new rows receive.
	 */
	fun updateStatus(chequeId: Long, status: Int) {
		SupermarketApp.database.execSQL(
				"UPDATE cheque SET is_passed = $status , ${updateTimeColumn} = ${System.currentTimeMillis()} ,${sendToServerColumn} = 0 " +
						"WHERE cheque_id = $chequeId"
		)
	}

	/**
	 * The id travels under the extra key cheque_id.
	 */
	fun openView(activity: Activity, id: Long) {
		activity.startActivity(Intent(activity, ActivityViewCheque::class.java)
				.putExtra("cheque_id", id)
		)
	}
	
}
