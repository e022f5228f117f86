/*
 * Defines the pay_recive table and the operations that finalize or remove a payment between two
 * parties. save turns a draft row into a final one. When a fund account is involved and one side
 * is the cash party, save also creates a matching withdrawal or deposit row. delete removes a
 * linked withdrawal and deposit, marks the payment deleted and flags the related buy_sell and
 * person rows. Both paths flag dependent rows through markRowForUpdate, and single values are read
 * through the DbTableHelper getters keyed by pay_recive id.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import kotlin.math.max
import tools.Constants
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions

object PayReciveTable : DbTableHelper() {
    val instance get() = this

    fun getColumns(): List<ColumnDef> = listOf(

        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("pay_recive_id", integerType),
        ColumnDef("payer_id", integerType),
        ColumnDef("fund_acc_id", integerType),
        ColumnDef("receiver_id", integerType),
        ColumnDef("buy_sell_id", integerType),
        ColumnDef("amount", textType),
        ColumnDef("off", textType),
        ColumnDef("is_marketer", integerDefaultZeroType),
        ColumnDef("method", textType),
        ColumnDef("is_draft", integerDefaultZeroType),
        ColumnDef(infoColumn, textType),
        ColumnDef(dateTimeColumn, textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(mustUpdateFlag, integerDefaultZeroType),
        ColumnDef(yearColumn, integerDefaultZeroType),
    )

    fun getMaxId(): Long {
        return DatabaseManager.getLastId("pay_recive")
    }

    fun getPayerId(payReciveId: Long): Long {
        return getLong("pay_recive", "payer_id", payReciveId)
    }

    fun getReceiverId(payReciveId: Long): Long {
        return getLong("pay_recive", "receiver_id", payReciveId)
    }

    fun isPayerCash(payReciveId: Long): Boolean {
        return getLong("pay_recive", "payer_id", payReciveId) == Constants.CASH_ID
    }

    /**
     * Finalizes a draft payment with its parties and date. When withFundAccount is true, it also
     * books the cash movement for the fund account stored on the row.
     */
    fun save(payReciveId: Long, payerId: Long, receiverId: Long, date_time: String, withFundAccount: Boolean) {
        // mark insert pay_recive =>  is_draft = 0
        val keyValues = arrayListOf(
            KeyValue("payer_id", "$payerId"),
            KeyValue("receiver_id", "$receiverId"),
            KeyValue("is_draft", "0"),
            KeyValue(dateTimeColumn, "$date_time"),
            KeyValue(removeColumn, "0"),

        )
        // The row is matched by is_draft = 1 as well as by its id, so a row that is already final
        // is not rewritten by this update.
        val paramValues = arrayListOf(
            KeyValue("is_draft", "1"),   // select with draft=1
            KeyValue("pay_recive_id", "$payReciveId")
        )

        DB.update("pay_recive", keyValues, paramValues, true)

        if (!withFundAccount) return

        // Read after the update; amount and fund account come from the stored row, not from the
        // arguments.
        val payRecive = Records.getPayReceive(payReciveId)

        // When cash pays cash, the payment row is removed. This branch, like every other one,
        // including the case where neither side is cash and no row is booked, still ends by
        // flagging the fund account for update.
        if (payerId == Constants.CASH_ID && receiverId == Constants.CASH_ID) {
            deleteRow("pay_recive", payReciveId)
        } else if (payerId == Constants.CASH_ID) {  // payer is cash: record a withdrawal
            val c = SupermarketApp.database.rawQuery("SELECT * FROM withdrawal WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null)

            // Skipping the insert when a non-removed withdrawal already exists keeps repeated
            // saves from booking the same payment twice. Example: payer CASH_ID and receiver 7
            // give one withdrawal of the payment amount with person_id 7.
            if (c.count == 0) {
                DB.insert(
                    "withdrawal", arrayListOf(
                        KeyValue("price", "${payRecive.amount}"),
                        KeyValue("pay_recive_id", "$payReciveId"),
                        KeyValue("fund_acc_id", "${payRecive.fundAccountId}"),
                        KeyValue(WithdrawalTable.dateTimeColumn, "$date_time"),
                        KeyValue("person_id", "${receiverId}")
                    ), true
                )
            }

            c.close()
        } else if (receiverId == Constants.CASH_ID) {  // receiver is cash: record a deposit
            // Mirrors the withdrawal case, except that here the payer becomes person_id on the
            // deposit.
            val c = SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE pay_recive_id = " + payReciveId + " and " + removeColumn + " = 0", null)

            if (c.count == 0) {
                DB.insert(
                    "deposit", arrayListOf(
                        KeyValue("price", "${payRecive.amount}"),
                        KeyValue("pay_recive_id", "$payReciveId"),
                        KeyValue("fund_acc_id", "${payRecive.fundAccountId}"),
                        KeyValue(DepositTable.dateTimeColumn, "$date_time"),
                        KeyValue("person_id", "$payerId")
                    ), true
                )
            }

            c.close()
        }

        // mark fund_acc must update
        markRowForUpdate("fund_acc", payRecive.fundAccountId)
    }


    /**
     * Removes the linked withdrawal and deposit within the current year filter and marks the
     * payment removed. It then flags the related buy_sell row and both persons for update.
     */
    fun delete(payReciveId: Long, sendToServer: Boolean) {
        // delete withdrawal
        var c = SupermarketApp.database.rawQuery("SELECT withdrawal_id FROM withdrawal WHERE pay_recive_id = $payReciveId ${SupermarketApp.yearFilter} ", null)

        // Only the first matching withdrawal row is passed on for deletion.
        if (c.moveToFirst()) {
            WithdrawalTable.delete(Extensions.getLongColumn(c, "withdrawal_id"), true)
        }

        c.close()

        // delete deposit
        c = SupermarketApp.database.rawQuery("SELECT deposit_id FROM deposit WHERE pay_recive_id = $payReciveId ${SupermarketApp.yearFilter}", null)

        if (c.moveToFirst()) {
            DepositTable.deleteById(Extensions.getLongColumn(c, "deposit_id"), true)
        }

        c.close()

        //  delete pay_recive
        DB.markDeletedOne("pay_recive", KeyValue("pay_recive_id", "$payReciveId"), sendToServer)

        //  must_update buy_sell && persons
        c = SupermarketApp.database.rawQuery("SELECT * FROM pay_recive WHERE pay_recive_id = $payReciveId LIMIT 1", null)

        // The lookup above has no remove or year condition, so a remove flag set by the previous
        // step does not hide the row from it.
        if (c.moveToFirst()) {
            markRowForUpdate("buy_sell", Extensions.getLongColumn(c, "buy_sell_id"))

            // Both persons are flagged: the payer and the receiver.
            markRowForUpdate("person", Extensions.getLongColumn(c, "payer_id"))
            markRowForUpdate("person", Extensions.getLongColumn(c, "receiver_id"))
        }

        c.close()
    }

    /**
     * Opens ActivityViewPayResive for the given payment, passed as the pay_recive_id extra.
     */
    fun openViewActivity(activity: Activity, payReciveId: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewPayResive::class.java)
                .putExtra("pay_recive_id", payReciveId)
        )
    }

}
