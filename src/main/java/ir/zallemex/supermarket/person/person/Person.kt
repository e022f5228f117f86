/*
 * Keeps each person row's stored totals in line with the buy_sell, pay_recive and back_buy_sell
 * rows, and also serves person lookups, cascading deletes and two small UI helpers. updateTotals
 * is the hub: getBalance, recalculateMarked, recalculateDirty, selectPerson and markPersonDeleted
 * all call it, and it rewrites the six amount columns and clears the must-update flag. Every query
 * reads the shared SupermarketApp.database. The listing and totals queries add
 * SupermarketApp.yearFilter, so their results depend on the selected year. The cash person id is
 * handled apart: its name comes from a string resource, its balance is 0 and it has no card.
 */
package ir.zallemex.supermarket.person.person

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.view.ViewGroup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.input_output.InOutDao
import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.PopUps
import tools.custom_views.ViewFactory
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records

/**
 * Singleton table helper; the column names it uses (idColumn, removeColumn, infoColumn and others)
 * and readString come from DbTableHelper.
 */
object Person : DbTableHelper() {
    val personIdColumn = "person_id"

    fun getAddress(person_id : Long) : String {
        return readString("person", "address", person_id)
    }

    /**
     * Returns 0 for the cash person. Otherwise it first recomputes the stored totals and then
     * reads them back, so the result never uses stale columns.
     */
    fun getBalance(person_id: Long): Double {
        if (person_id == Constants.CASH_PERSON_ID) return 0.0
        updateTotals(person_id)
        val p = Records.getPerson2(person_id)
        // Signs follow the columns updateTotals writes. Rows where the person is buyer count plus
        // and rows where they are payer count minus, and the cheque balance is added on top.
        // Example: buyer on a 100 invoice who paid 40 gives sell 100 and receive 40, so the
        // balance is 100 - 40 = 60.
        return AppUtils.sumValues(-p.buy, p.pay, p.sell, -p.receive, p.backFromBuy, -p.backFromSell , ChequeTable.getBalance(person_id) )
    }

    fun getPhone(person_id: Long): String {
        return readString("person", "phone", person_id)
    }

    fun getPersonGroup(person_id: Long) : String {
        return readString("person" , "person_group" ,person_id)
    }

    fun countPersons() : Long {
        return DatabaseManager.getLastId("person")
    }

    fun getName(person_id: Long): String {
        if (person_id == Constants.CASH_PERSON_ID) return SupermarketApp.context.getString(R.string.cash)
        return readString("person", "name", person_id)
    }

    /**
     * With person_id 0 it returns every non-removed buy_sell row of the year but leaves id unset,
     * because that query does not select buy_sell_id. The date-time text goes into note and its
     * parsed digits go into productId.
     */
    fun getBuySells(person_id: Long = 0): ArrayList<Records.BuySell> {
        val buySells = ArrayList<Records.BuySell>()
        // Both branches only keep non-removed rows; the person branch also matches rows where the
        // person is either buyer or seller.
        val query = if (person_id > 0) {
            "SELECT buy_sell_id,${BuySellRepo.dateTimeColumn},buyer_id,seller_id FROM buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter} and (buyer_id = ${person_id} OR seller_id = ${person_id})"
        } else {
            "SELECT ${BuySellRepo.dateTimeColumn},buyer_id,seller_id FROM buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter}"
        }
        val buySellCursor = SupermarketApp.database.rawQuery(query, null)
        while (buySellCursor.moveToNext()) {
            val buySell = Records.BuySell()
            if (person_id > 0) buySell.id = buySellCursor.getLongColumn("buy_sell_id")
            buySell.note = buySellCursor.getStringColumn(BuySellRepo.dateTimeColumn)
            buySell.buyerId = buySellCursor.getLongColumn("buyer_id")
            buySell.sellerId = buySellCursor.getLongColumn("seller_id")
            buySell.productId = AppUtils.parseDateDigits(buySell.note)
            buySells.add(buySell)
        }
        buySellCursor.close()
        return buySells
    }

    /**
     * Mirrors getBuySells for pay_recive rows. extraInfo holds the date-time text and productId
     * holds its parsed digits; id is filled only when person_id > 0.
     */
    fun getPayReceives(person_id: Long = 0): ArrayList<Records.PayReceive> {
        val payReceives = ArrayList<Records.PayReceive>()
        val query = if (person_id > 0) {
            "SELECT pay_recive_id,${PayReciveTable.dateTimeColumn},payer_id,receiver_id FROM pay_recive WHERE remove = 0 ${SupermarketApp.yearFilter} and (receiver_id = ${person_id} OR payer_id = ${person_id})"
        } else {
            "SELECT ${PayReciveTable.dateTimeColumn},payer_id,receiver_id FROM pay_recive WHERE remove = 0 ${SupermarketApp.yearFilter}"
        }
        val payReceiveCursor = SupermarketApp.database.rawQuery(query, null)
        while (payReceiveCursor.moveToNext()) {
            val payReceive = Records.PayReceive()
            if (person_id > 0) payReceive.id = payReceiveCursor.getLongColumn("pay_recive_id")
            payReceive.extraInfo = payReceiveCursor.getStringColumn(PayReciveTable.dateTimeColumn)
            payReceive.payerId = payReceiveCursor.getLongColumn("payer_id")
            payReceive.receiverId = payReceiveCursor.getLongColumn("receiver_id")
            payReceive.productId = AppUtils.parseDateDigits(payReceive.extraInfo)
            payReceives.add(payReceive)
        }
        payReceiveCursor.close()
        return payReceives
    }

    /**
     * Counts a person only if their row is not marked removed; a soft-deleted id returns false.
     */
    fun existsPerson(person_id: Long): Boolean {
        val cursor = SupermarketApp.database.rawQuery("SELECT name FROM person WHERE person_id = $person_id AND remove = 0 LIMIT 1", null)
        val result = cursor.count > 0
        cursor.close()
        return result
    }

    /**
     * Runs off the UI thread. It compares the number, with '+' and spaces removed, against each
     * non-removed person's phone normalised the same way. A popup naming the match is posted for
     * every phone that contains the number, so several matches give several popups.
     */
    fun checkPhoneExists(activity: Activity, number: String) {
        BackgroundTask2(activity, {
            val compactNumber = number.replace("+", "").replace(" ", "").trim { it <= ' ' }
            val c = SupermarketApp.database.rawQuery("SELECT phone , name FROM person WHERE remove = 0", null)
            while (c.moveToNext()) {
                val phone = c.getStringColumn("phone").replace(" ", "").replace("+", "").trim { it <= ' ' }
                // A match is a substring test, so a short or partial number can match many phones.
                // An empty number matches every non-empty phone.
                if (phone.isNotEmpty() && phone.contains(compactNumber)) {
                    val name = c.getStringColumn("name")
                    activity.runOnUiThread {
                        PopUps.showDefaultPopUp(activity, activity.getString(R.string.phone_number), """
     ${activity.getString(R.string.phone_used_before)}
     ${activity.getString(R.string.name)}: $name     
                        """.trimIndent())
                    }
                }
            }
            // The cursor is closed inside the background block after the scan; the second block
            // passed to BackgroundTask2 is empty.
            c.close() },{})
    }

    /**
     * Recomputes only persons whose must-update flag is 1. updateTotals resets the flag to 0, so a
     * second call with no new marks does nothing.
     */
    fun recalculateMarked() {
        val cursor = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE ${DbTableHelper.mustUpdateColumn} = 1 and remove = 0", null)
        while (cursor.moveToNext()) {
            updateTotals(cursor.getLongColumn("person_id"))
        }
        cursor.close()
    }

    /**
     * The schema has the helper's id column as primary key, with person_id as a separate integer
     * column that every query here filters on. The amount columns are declared as text although
     * updateTotals writes numbers into them.
     */
    fun getTableColumns(): List<ColumnDef> {
        val columns : MutableList<ColumnDef> = ArrayList()
        columns.add(ColumnDef(idColumn, primaryKeyType))
        columns.add(ColumnDef("person_id", integerType))
        columns.add(ColumnDef("name", textType))
        columns.add(ColumnDef("sell", textType))
        columns.add(ColumnDef("buy", textType))
        columns.add(ColumnDef("pay", textType))
        columns.add(ColumnDef("receive", textType))
        columns.add(ColumnDef("back_from_sell", textType))
        columns.add(ColumnDef("back_from_buy", textType))
        columns.add(ColumnDef("phone", textType))
        columns.add(ColumnDef("address", textType))
        columns.add(ColumnDef("postal_code", textType))
        columns.add(ColumnDef(infoColumn, textType))
        columns.add(ColumnDef("person_group", textType))
        columns.add(ColumnDef("birthday", textType))
        columns.add(ColumnDef("code_shenase_meli", textType))
        columns.add(ColumnDef("code_eghtesadi", textType))
        columns.add(ColumnDef("location", textType))
        columns.add(ColumnDef(sendToServerColumn, integerDefaultZeroType))
        columns.add(ColumnDef(updateTimeColumn, textType))
        columns.add(ColumnDef(insertTimeColumn, textType))
        columns.add(ColumnDef(updateByUserColumn, textType))
        columns.add(ColumnDef(insertByUserColumn, textType))
        columns.add(ColumnDef(removeColumn, integerDefaultZeroType))
        columns.add(ColumnDef(DbTableHelper.mustUpdateColumn, integerDefaultZeroType))
        return columns
    }

    fun getNames(): ArrayList<String> {
        val result: MutableList<String> = ArrayList()
        val cursor = SupermarketApp.database.rawQuery("SELECT name FROM person WHERE remove = 0", null)
        while (cursor.moveToNext()) result.add(cursor.getStringColumn("name"))
        cursor.close()
        return ArrayList(result)
    }

    /**
     * Soft-deletes the person and then each non-removed back_buy_sell, buy_sell, pay_recive and
     * cheque row naming them as either party, across all years since no year filter is used. Only
     * the back_buy_sell and cheque deletes receive the caller's sync flag; buy_sell deletes always
     * pass false and pay_recive deletes always pass true.
     */
    fun removePerson(id: Long, sync: Boolean) {
        DB.markDeletedOne("person", KeyValue("person_id", id.toString()), sync)
        var cursor = SupermarketApp.database.rawQuery("SELECT back_buy_sell_id FROM back_buy_sell WHERE (buyer_id = $id OR seller_id = $id) AND remove = 0", null)
        while (cursor.moveToNext()) BackBuySellTable.deleteRecord(cursor.getLongColumn("back_buy_sell_id"), sync)
        cursor.close()

        cursor = SupermarketApp.database.rawQuery("SELECT buy_sell_id FROM buy_sell WHERE (buyer_id = $id OR seller_id = $id) AND remove = 0", null)
        while (cursor.moveToNext()) BuySellRepo.deleteBuySell(cursor.getLongColumn("buy_sell_id"), false)
        cursor.close()

        cursor = SupermarketApp.database.rawQuery("SELECT pay_recive_id FROM pay_recive WHERE (payer_id = $id OR receiver_id = $id) AND remove = 0", null)
        while (cursor.moveToNext()) PayReciveTable.delete(cursor.getLongColumn("pay_recive_id"), true)
        cursor.close()

        cursor = SupermarketApp.database.rawQuery("SELECT cheque_id FROM cheque where (payer_id = $id or receiver_id = $id) AND  remove = 0 ", null)
        while (cursor.moveToNext()) ChequeTable.deleteCheque(cursor.getLongColumn("cheque_id"), sync)
        cursor.close()
    }

    /**
     * Marks only the person row; linked transactions and totals are left as they are.
     */
    fun removePersonRow(id: Long, sync: Boolean) {
        DB.markDeletedOne("person", KeyValue("person_id", id.toString()), sync)
    }

    /**
     * Soft-deletes the person's transactions for the current year only, matching on the person id
     * plus the year column. The person row itself is not touched, and totals are recomputed at the
     * end.
     */
    fun markPersonDeleted(id: Long) {
        DB.markDeleted("buy_sell", arrayListOf(KeyValue("buyer_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        DB.markDeleted("buy_sell", arrayListOf(KeyValue("seller_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        DB.markDeleted("pay_recive", arrayListOf(KeyValue("payer_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        DB.markDeleted("pay_recive", arrayListOf(KeyValue("receiver_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        DB.markDeleted("back_buy_sell", arrayListOf(KeyValue("buyer_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        DB.markDeleted("back_buy_sell", arrayListOf(KeyValue("seller_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)
        // For cheques, only rows where the person is receiver are dropped outright; rows where
        // they are payer are handled one by one below.
        DB.markDeleted("cheque", arrayListOf(KeyValue("receiver_id", id.toString()), KeyValue(InOutDao.yearColumn, SupermarketApp.year.toString())), true)

        // Selects only the current year's non-removed cheques paid by this person.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM cheque WHERE ${removeColumn} = 0 AND payer_id = $id ${SupermarketApp.yearFilter}", null)
        while (cursor.moveToNext()) {
            // A cheque with a transfer target is kept. It is detached from the person by setting
            // payer_id 0, its send flag is reset so it is sent again, and the person's name is
            // stored on the row. Cheques with no target are soft-deleted.
            if (cursor.getLongColumn("transfer_to_id") > 0) {
                val values = ArrayList<KeyValue>().also {
                    it.add(KeyValue("payer_id", "0"))
                    it.add(KeyValue(ChequeTable.sendToServerColumn, "0"))
                    // getName reads the person row, which this method never marks removed, so the
                    // name is still there.
                    it.add(KeyValue("name", getName(id)))
                }
                DB.updateOneWhere("cheque", values , KeyValue("cheque_id",cursor.getLongColumn("cheque_id").toString()), true)
            } else {
                DB.markDeletedOne("cheque", KeyValue("cheque_id", cursor.getLongColumn("cheque_id").toString()), true)
            }
        }
        cursor.close()
        updateTotals(id)
    }

    /**
     * Returns false without writing for the cash person and for id 0. Otherwise it returns true
     * only when at least one of the six recomputed totals differs from what was stored. With
     * checkInvoices set, each of the person's invoices is recalculated first, so the amounts
     * summed below are current.
     */
    fun updateTotals(person_id: Long, checkInvoices: Boolean = false): Boolean {
        if (person_id == Constants.CASH_PERSON_ID) return false
        if(person_id == 0L) return false
        var cursor: Cursor
        /** update out of date buy_sell in buy_sells */
        if (checkInvoices) {
            cursor = SupermarketApp.database.rawQuery("SELECT buy_sell_id , buyer_id , seller_id FROM buy_sell WHERE " +
                    "${BuySellRepo.removeColumn} = 0 ${SupermarketApp.yearFilter} AND (buyer_id = $person_id OR seller_id = $person_id)", null)
            while (cursor.moveToNext()) {
                // An invoice where the person is both buyer and seller is recalculated twice.
                if (cursor.getLongColumn("buyer_id") == person_id) {
                    BuySellRepo.recalculate(cursor.getLongColumn("buy_sell_id"))
                }
                if (cursor.getLongColumn("seller_id") == person_id) {
                    BuySellRepo.recalculate(cursor.getLongColumn("buy_sell_id"))
                }
            }
            cursor.close()
        }
        /** update person balances */
        var totalSells = 0.0
        var totalPayments = 0.0
        var totalBuys = 0.0
        var backFromSell = 0.0
        var backFromBuy = 0.0
        var totalReceives : Double

        // Each amount lands in exactly one bucket: buyer rows add to totalSells and seller rows
        // add to totalBuys. Because of the else-if, a row with the person on both sides counts
        // only as a sell.
        cursor = SupermarketApp.database.rawQuery("SELECT amount ,buyer_id ,seller_id FROM buy_sell WHERE " +
                "${BuySellRepo.removeColumn} = 0 ${SupermarketApp.yearFilter} AND (buyer_id = $person_id OR seller_id = $person_id)", null)
        while (cursor.moveToNext()) {
            val amount = cursor.getDoubleColumn("amount")
            if (cursor.getLongColumn("buyer_id") == person_id) {
                totalSells = AppUtils.sumValues(totalSells, amount)
            } else if (cursor.getLongColumn("seller_id") == person_id) {
                totalBuys = AppUtils.sumValues(totalBuys, amount)
            }
        }
        cursor.close()

        // payer rows add to totalReceives and receiver rows add to totalPayments. The buy_sell and
        // back_buy_sell sums follow the same one-bucket rule.
        cursor = SupermarketApp.database.rawQuery("SELECT amount ,payer_id ,receiver_id FROM pay_recive WHERE "
                + "${PayReciveTable.removeColumn} = 0 ${SupermarketApp.yearFilter} AND ( payer_id = $person_id OR receiver_id = $person_id )", null)
        totalReceives = 0.0
        while (cursor.moveToNext()) {
            val amount = cursor.getDoubleColumn("amount")
            if (cursor.getLongColumn("payer_id") == person_id) {
                totalReceives = AppUtils.sumValues(totalReceives, amount)
            } else if (cursor.getLongColumn("receiver_id") == person_id) {
                totalPayments = AppUtils.sumValues(totalPayments, amount)
            }
        }
        cursor.close()

        cursor = SupermarketApp.database.rawQuery("SELECT  amount ,buyer_id ,seller_id FROM back_buy_sell WHERE "
                + "${BackBuySellTable.removeColumn} = 0 ${SupermarketApp.yearFilter} AND ( buyer_id = $person_id OR seller_id = $person_id )", null)
        while (cursor.moveToNext()) {
            val amount = cursor.getDoubleColumn("amount")
            if (cursor.getLongColumn("buyer_id") == person_id) {
                // On returns, buyer rows go to backFromSell and seller rows go to backFromBuy;
                // getBalance subtracts the first and adds the second.
                backFromSell = AppUtils.sumValues(backFromSell, amount)
            } else if (cursor.getLongColumn("seller_id") == person_id) {
                backFromBuy = AppUtils.sumValues(backFromBuy, amount)
            }
        }
        cursor.close()

        // The old values must be read before the UPDATE below, otherwise the change check in the
        // return statement would compare the new totals with themselves.
        val record = Records.getPerson2(person_id)

        // Writing the totals also clears the must-update flag, which takes the person out of
        // recalculateMarked's set.
        SupermarketApp.database.execSQL("UPDATE person SET pay = $totalPayments, receive = $totalReceives, buy = $totalBuys, " +
                    "sell = $totalSells, back_from_buy = $backFromBuy, back_from_sell = $backFromSell , ${DbTableHelper.mustUpdateColumn} = 0 WHERE person_id = $person_id")
        return record.buy != totalBuys || record.pay != totalPayments || record.sell != totalSells || record.receive != totalReceives || record.backFromBuy != backFromBuy || record.backFromSell != backFromSell
    }

    /**
     * Recomputes every non-removed person, whatever their must-update flag, and ignores the
     * changed/unchanged result.
     */
    fun recalculateDirty() {
        val cursor = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE ${removeColumn} = 0", null)
        while (cursor.moveToNext()) {
            updateTotals(cursor.getLongColumn("person_id"))
        }
        cursor.close()
    }

    /**
     * Recomputes the person's invoices and totals before the person is used, e.g. for a debt SMS.
     */
    fun selectPerson(person_id: Long) {
        updateTotals(person_id, true)
    }

    /**
     * Lists the persons whose rows of tableName (e.g. the in_out rows of a product) name them,
     * each once; a tap opens the person's card.
     */
    fun showPersonList(activity: Activity, wraper: ViewGroup, tableName: String, id: Long) {
        // tableName is inserted into the column name, so the in_out table must have a column named
        // tableName_id. The id is passed as a bound argument. The header is added only when at
        // least one row matches, even if every matched person turns out to be removed.
        val cursor = SupermarketApp.database.rawQuery("SELECT DISTINCT person_id FROM in_out WHERE ${tableName}_id = ? AND remove = 0 AND person_id > 0", arrayOf("$id"))
        if (cursor.count > 0) ViewFactory.createTextView(activity, wraper, activity.getString(R.string.persons_list))
        while (cursor.moveToNext()) {
            val personId = cursor.getLongColumn("person_id")
            // Persons whose row is soft-deleted are skipped, so no entry opens the card of a
            // removed person.
            if (!existsPerson(personId)) continue
            ViewFactory.createTextView(activity, wraper, getName(personId), listener = { openPersonView(activity, personId) })
        }
        cursor.close()
    }

    /**
     * Does nothing for the cash person. For anyone else it opens ActivityViewPerson with the id in
     * the "person_id" extra.
     */
    fun openPersonView(activity : Activity , person_id : Long) {
        if (person_id == Constants.CASH_PERSON_ID) return
        activity.startActivity(Intent(activity, ActivityViewPerson::class.java).putExtra("person_id", person_id))
    }
}
