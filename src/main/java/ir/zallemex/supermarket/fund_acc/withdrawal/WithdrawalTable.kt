/*
 * Table helper for withdrawal rows: column schema, single-field lookups, reverse lookups from a
 * linked pay/receive, cheque or cost record, a readable description, soft deletion and navigation
 * to the view screen. Queries that filter on the remove column skip soft-deleted rows, and when
 * several rows match they keep the last one the cursor returns. delete reads the row's links
 * before marking it removed, cascades to a linked deposit and flags the related fund account and
 * person rows through markRowForUpdate.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import fund.FundAccountRepository
import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.person.person.Person
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions.Companion.getLongColumn

object WithdrawalTable : DbTableHelper() {
    /**
     * Returns the object itself, so callers can reach it through instance.
     */
    val instance get() = this

    /**
     * This business id is separate from the idColumn primary key, and every lookup and delete here
     * filters on it.
     */
    const val withdrawalIdColumn = "withdrawal_id"
    const val priceColumn = "price"
    const val fundAccColumn = "fund_acc_id"
    const val personColumn = "person_id"
    const val payReciveColumn = "pay_recive_id"
    const val costColumn = "cost_id"
    const val chequeColumn = "cheque_id"
    const val depositColumn = "deposit_id"

    fun getColumns(): List<ColumnDef> {
        val columns = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef(withdrawalIdColumn, integerType),
            ColumnDef(fundAccColumn, integerType),
            ColumnDef(priceColumn, textType),
            ColumnDef(personColumn, integerType),
            ColumnDef(payReciveColumn, integerType),
            ColumnDef(costColumn, integerType),
            ColumnDef(chequeColumn, integerType),
            ColumnDef(depositColumn, integerType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateFlag, integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType),
        )
        return columns
    }

    fun findFundAccId(id: Long): Long {
        return readLong(
            "withdrawal",
            fundAccColumn, id
        )
    }

    fun findDepositId(id: Long): Long {
        return readLong(
            "withdrawal",
            depositColumn, id
        )
    }

    fun findPrice(id: Long): Double {
        return readDouble(
            "withdrawal",
            priceColumn, id
        )
    }

    /**
     * Picks a label from the first link above 0 in the order pay/receive, cheque, cost, deposit.
     * If the row has no link, or there is no live row, it returns the empty string. For example,
     * payReciveId 0 and chequeId 12 give the cheque label followed by "by" and the person's name.
     */
    fun getDescription(id: Long): String {
        var title = ""
        var payReciveId = 0L
        var chequeId = 0L
        var costId = 0L
        var depositId = 0L
        var personId = 0L
        val rs = SupermarketApp.database.rawQuery(
            "SELECT * FROM withdrawal WHERE $withdrawalIdColumn = $id AND $removeColumn = 0",
            null
        )
        // If several live rows share this id, the last one in cursor order supplies the links.
        if (rs.moveToLast()) {
            personId = rs.getLongColumn(personColumn)
            payReciveId = rs.getLongColumn(payReciveColumn)
            chequeId = rs.getLongColumn(chequeColumn)
            depositId = rs.getLongColumn(depositColumn)
            costId = rs.getLongColumn(costColumn)
        }
        rs.close()
        if (payReciveId > 0L) {
            title =
                SupermarketApp.context.getString(R.string.pay_and_recive) +
                        " " + SupermarketApp.context.getString(R.string.by) +
                        " " + Person.getName(personId)
        } else if (chequeId > 0L) {
            title =
                SupermarketApp.context.getString(R.string.cheque_by_person_factor) +
                        " " + SupermarketApp.context.getString(R.string.by) +
                        " " + Person.getName(personId)
        } else if (costId > 0L) {
            title =
                SupermarketApp.context.getString(R.string.type_cost)
        } else if (depositId > 0L) {
            title =
                SupermarketApp.context.getString(R.string.type_deposit) +
                        " " + SupermarketApp.context.getString(R.string.by) +
                        " " + FundAccountRepository.fundAccountTitle(
                    DepositTable.sumByFundAccId(depositId)
                )
        }
        return title
    }

    /**
     * Returns 0 when no live withdrawal points to the given pay/receive id; findIdByCheque and
     * findIdByCost follow the same pattern.
     */
    fun findIdByPayRecive(id: Long): Long {
        var withdrawalId = 0L
        val rs = SupermarketApp.database.rawQuery(
            "SELECT $withdrawalIdColumn FROM withdrawal WHERE $payReciveColumn = $id AND $removeColumn = 0",
            null
        )
        if (rs.moveToLast()) {
            withdrawalId = rs.getLongColumn(withdrawalIdColumn)
        }
        rs.close()
        return withdrawalId
    }

    fun findIdByCheque(id: Long): Long {
        var withdrawalId = 0L
        val rs = SupermarketApp.database.rawQuery(
            "SELECT $withdrawalIdColumn FROM withdrawal WHERE $chequeColumn = $id AND $removeColumn = 0",
            null
        )
        if (rs.moveToLast()) {
            withdrawalId = rs.getLongColumn(withdrawalIdColumn)
        }
        rs.close()
        return withdrawalId
    }

    fun findIdByCost(id: Long): Long {
        var withdrawalId = 0L
        val rs = SupermarketApp.database.rawQuery(
            "SELECT * FROM withdrawal WHERE $costColumn = $id AND $removeColumn = 0",
            null
        )
        if (rs.moveToLast()) {
            withdrawalId = rs.getLongColumn(withdrawalIdColumn)
        }
        rs.close()
        return withdrawalId
    }

    fun delete(id: Long, sendToServer: Boolean) {
        var fundAccId = 0L
        var depositId = 0L
        var personId = 0L
        // The row must be read before markDeletedOne, because afterward the remove = 0 filter
        // would no longer match it.
        val rs = SupermarketApp.database.rawQuery(
            "SELECT * FROM withdrawal WHERE $withdrawalIdColumn = $id AND $removeColumn = 0",
            null
        )
        if (rs.moveToLast()) {
            fundAccId = rs.getLongColumn(fundAccColumn)
            depositId = rs.getLongColumn(depositColumn)
            personId = rs.getLongColumn(personColumn)
        }
        rs.close()
        DB.instance.markDeletedOne(
            "withdrawal",
            KeyValue(withdrawalIdColumn, "$id"),
            sendToServer
        )
        // The deposit linked to this withdrawal is deleted with it, and that deletion is also
        // flagged for the server.
        if (depositId > 0L) {
            DepositTable.deleteById(depositId, true)
        }
        // The fund account and person rows this withdrawal pointed to are flagged through the
        // inherited markRowForUpdate.
        markRowForUpdate("fund_acc", fundAccId)
        markRowForUpdate("person", personId)
    }

    /**
     * Uses the same "withdrawal_id" extra key that ActivityViewWithdrawal.onCreate reads.
     */
    fun openWithdrawal(activity: Activity, withdrawalId: Long) {
        val intent = Intent(activity, ActivityViewWithdrawal::class.java)
            .putExtra("withdrawal_id", withdrawalId)
        activity.startActivity(intent)
    }

}
