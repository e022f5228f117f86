/*
 * Defines the deposit table's columns and the queries other screens use on it. Lookups return the
 * last non-removed deposit linked to a cheque or a pay/receive record, and describeById builds a
 * text naming what produced a deposit. deleteById soft-deletes a row, deletes its linked
 * withdrawal and flags the related fund account and person rows for update. All queries go through
 * SupermarketApp.database.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import fund.FundAccountRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.person.Person
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions

object DepositTable : DbTableHelper() {
    /**
     * Both instance and table simply return this object.
     */
    val instance get() = this
    val table get() = this

    /**
     * The price column is stored as text, and the view reads it back with getDoubleColumn.
     */
    fun getColumns(): List<ColumnDef> =
        listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("deposit_id", integerType),
                ColumnDef("fund_acc_id", integerType),
                ColumnDef("price", textType),
                ColumnDef("person_id", integerType),
                ColumnDef("pay_recive_id", integerType),
                ColumnDef("cheque_id", integerType),
                ColumnDef("withdrawal_id", integerType),
                ColumnDef(dateTimeColumn, textType),
                ColumnDef(infoColumn, textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType),
                ColumnDef(mustUpdateFlag, integerDefaultZeroType),
                ColumnDef(yearColumn, integerDefaultZeroType)
        )

    /**
     * Only rows with removeColumn = 0 count, and the last one the cursor returns is taken. If
     * deposits 5 and 9 come back in that order, the result is 9, and when nothing matches it is 0.
     */
    fun findLastIdByChequeId(chequeId: Long): Long {
        val thisCursor: Cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM deposit WHERE cheque_id = " + chequeId + " AND " + removeColumn + " = 0", null
        )
        if (thisCursor.moveToLast()) {
            val id = Extensions.getLongColumn(thisCursor, "deposit_id")
            thisCursor.close()
            return id
        }
        thisCursor.close()
        return 0
    }

    /**
     * This works the same way as findLastIdByChequeId, but matches on pay_recive_id.
     */
    fun findLastIdByPayReciveId(payReciveId: Long): Long {
        val thisCursor: Cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM deposit WHERE pay_recive_id = " + payReciveId + " AND " + removeColumn + " = 0", null
        )
        val id: Long = if (thisCursor.moveToLast()) Extensions.getLongColumn(thisCursor, "deposit_id") else 0
        thisCursor.close()
        return id
    }

    fun sumByFundAccId(fundAccId: Long): Long {
        return readLong("deposit", "fund_acc_id", fundAccId)
    }

    fun sumPriceByFundAccId(fundAccId: Long): Double {
        return readDouble("deposit", "price", fundAccId)
    }

    /**
     * A missing or removed deposit leaves every id at 0 and returns an empty string. Pay/receive
     * and cheque deposits name the person, while withdrawal deposits name the source fund account
     * found through WithdrawalTable.
     */
    fun describeById(depositId: Long): String {
        var personId: Long = 0
        var payReciveId: Long = 0
        var chequeId: Long = 0
        var withdrawalId: Long = 0
        val thisCursor: Cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM deposit WHERE deposit_id = " + depositId + " AND " + removeColumn + " = 0", null
        )
        if (thisCursor.moveToLast()) {
            personId = Extensions.getLongColumn(thisCursor, "person_id")
            payReciveId = Extensions.getLongColumn(thisCursor, "pay_recive_id")
            chequeId = Extensions.getLongColumn(thisCursor, "cheque_id")
            withdrawalId = Extensions.getLongColumn(thisCursor, "withdrawal_id")
        }
        thisCursor.close()
        if (payReciveId > 0) {
            return SupermarketApp.context.getString(R.string.sideShort2) + " " + SupermarketApp.context.getString(R.string.from) + " " + Person.getName(personId)
        } else if (chequeId > 0) {
            return SupermarketApp.context.getString(R.string.receivedChequeCap) + " " + SupermarketApp.context.getString(R.string.from) + " " + Person.getName(personId)
        } else if (withdrawalId > 0) {
            val fundAccId = WithdrawalTable.findFundAccId(withdrawalId)
            return SupermarketApp.context.getString(R.string.getWithdrawal) + " " + SupermarketApp.context.getString(R.string.from) + " " + FundAccountRepository.fundAccName(fundAccId)
        }
        return ""
    }

    fun sumByWithdrawalId(withdrawalId: Long): Long {
        return readLong("deposit", "withdrawal_id", withdrawalId)
    }

    /**
     * The linked ids are read before the row is marked, because afterwards the removeColumn = 0
     * filter would hide it. If no row matches, the ids stay 0 and markDeletedOne still runs.
     */
    fun deleteById(depositId: Long, deleteFlag: Boolean) {
        var fundAccId: Long = 0
        var withdrawalId: Long = 0
        var personId: Long = 0
        val thisCursor: Cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM deposit WHERE deposit_id = " + depositId + " AND " + removeColumn + " = 0", null
        )
        if (thisCursor.moveToLast()) {
            fundAccId = Extensions.getLongColumn(thisCursor, "fund_acc_id")
            withdrawalId = Extensions.getLongColumn(thisCursor, "withdrawal_id")
            personId = Extensions.getLongColumn(thisCursor, "person_id")
        }
        thisCursor.close()
        DB.markDeletedOne("deposit", KeyValue("deposit_id", "" + depositId), deleteFlag)
        if (withdrawalId > 0) {
            // The linked withdrawal is deleted with true regardless of the deleteFlag passed in.
            WithdrawalTable.delete(withdrawalId, true)
        }
        // Both rows are flagged even when their ids are 0.
        DbTableHelper.markRowForUpdate("fund_acc", fundAccId)
        DbTableHelper.markRowForUpdate("person", personId)
    }

    fun openDeposit(activity: Activity, depositId: Long) {
        val intent = Intent(activity, ActivityViewDeposit::class.java)
        // This uses the same "deposit_id" key that ActivityViewDeposit reads in onCreate.
        intent.putExtra("deposit_id", depositId)
        activity.startActivity(intent)
    }

}
