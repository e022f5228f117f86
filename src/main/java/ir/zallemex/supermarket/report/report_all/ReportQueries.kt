/*
 * Holds the string keys for report categories and works out one person's buy, sell, pay and
 * receive totals. buildPersonReport reads that person's non-removed buy_sell rows, then their
 * pay_recive rows, both within SupermarketApp.yearFilter. It checks each row's date in memory and
 * sends each amount to addBuyEntry or addPayEntry, which add it into the matching Person2 field
 * through AppUtils.sumAmounts. The two cursors are opened, read and closed one after the other.
 */
package ir.zallemex.supermarket.report.report_all

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import tools.AppUtils
import tools.Constants
import tools.DB.Records.Person2
import tools.Extensions

object ReportQueries {

    // Amounts where the buyer is the cash person count as buys, otherwise as sells
    private fun addBuyEntry(personId: Long, person: Person2, amount: Double) {
        if (personId == Constants.cashPersonId) person.buy =
                AppUtils.sumAmounts(person.buy, amount)
        else person.sell = AppUtils.sumAmounts(person.sell, amount)
    }

    // Amounts where the payer is the cash person count as pays, otherwise as receives
    private fun addPayEntry(personId: Long, person: Person2, amount: Double) {
        if (personId == Constants.cashPersonId) person.pay =
                AppUtils.sumAmounts(person.pay, amount)
        else person.receive = AppUtils.sumAmounts(person.receive, amount)
    }

    val personList: String = "person_list"
    val customerList: String = "customer_list"
    val sellerList: String = "seller_list"
    val buyKey: String = "buy"
    val sellKey: String = "sell"
    val payKey: String = "pay"
    val receiveKey: String = "recive"
    val mostBuyKey: String = "most_buy"
    val mostPayKey: String = "most_pay"
    val mostSellKey: String = "most_sell"
    val mostReceiveKey: String = "most_recive"
    val mostInputKey: String = "most_input"
    val mostOutputKey: String = "most_output"
    val personByDebtKey: String = "person_by_debt"
    val personByRequestKey: String = "person_by_request"
    val productList: String = "product_list"
    val goodsByInventoryKey = "goods_by_inventory"
    val goodsByNoInventoryKey = "goods_by_no_inventory"
    val fundList: String = "fund_list"
    val accList: String = "acc_list"
    val depositToFundKey: String = "deposit_to_fund"
    val depositToAccKey: String = "deposit_to_acc"
    val withdrawalFromFundKey: String = "withdrawal_from_fund"
    val withdrawalFromAccKey: String = "withdrawal_from_acc"
    val chequeList: String = "cheque_list"
    val payedChequeKey: String = "payed_cheque"
    val receivedChequeKey: String = "recived_cheque"
    val inputKey: String = "input"
    val outputKey: String = "output"


    // A zero start and end time means no date filter
    fun buildPersonReport(personId: Long, startTime: Long, endTime: Long): Person2 {
        // Starts empty, so a person with no matching rows gets back a Person2 with its default
        // totals.
        val result = Person2()
        // Matches rows where the person is on either side, so one query covers both directions of
        // trade.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT amount , " + BuySellRepo.dateColumn + ", buyer_id, seller_id FROM buy_sell WHERE remove = 0 " + SupermarketApp.yearFilter + " AND (buyer_id = '" + personId + "' OR  seller_id = '" + personId + "' )",
            null
        )
        while (cursor.moveToNext()) {
            // Dates come back as text in the date column and are parsed to a long so they can be
            // compared with startTime and endTime.
            val saveDate = AppUtils.parseTimeToLong(Extensions.getStringColumn(cursor, BuySellRepo.dateColumn))
            val amount = Extensions.getDoubleColumn(cursor, "amount")
            // Only the buyer id picks the field: for person 7, a row with buyer = cash person and
            // seller = 7 adds its amount to buy, and a row with buyer = 7 adds to sell.
            val buyerId = Extensions.getLongColumn(cursor, "buyer_id")
            // Both bounds must be zero to skip filtering; otherwise the range is inclusive, so
            // with 100..200 a date of 200 counts and 201 does not, and a zero start with a nonzero
            // end keeps everything up to the end.
            if (startTime == 0L && endTime == 0L) addBuyEntry(buyerId, result, amount)
            else if (startTime <= saveDate && saveDate <= endTime) addBuyEntry(
                buyerId,
                result,
                amount
            )

        }
        // Closed before the second query so that only one cursor is open at a time.
        cursor.close()
        // Same shape as the buy_sell query, against pay_recive with payer and receiver ids.
        val cursor2 = SupermarketApp.database.rawQuery(
            "SELECT amount , " + PayReciveTable.dateColumn + ", payer_id, receiver_id FROM pay_recive WHERE remove = 0 " + SupermarketApp.yearFilter + " AND (payer_id = " + personId + " OR receiver_id = " + personId + " )",
            null
        )
        while (cursor2.moveToNext()) {
            val saveDate =
                AppUtils.parseTimeToLong(Extensions.getStringColumn(cursor2, PayReciveTable.dateColumn))
            val amount = Extensions.getDoubleColumn(cursor2, "amount")
            // The payer id alone decides between pay and receive, in the same way as buyer_id
            // above.
            val payerId = Extensions.getLongColumn(cursor2, "payer_id")
            // Uses the same date rule as the buy_sell loop, so both halves of the report cover the
            // same period.
            if (startTime == 0L && endTime == 0L) addPayEntry(payerId, result, amount)
            else if (startTime <= saveDate && saveDate <= endTime) addPayEntry(
                payerId,
                result,
                amount
            )
        }
        cursor2.close()
        return result
    }

}
