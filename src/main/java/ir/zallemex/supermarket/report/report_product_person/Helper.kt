/*
 * Builds the rows of a report screen from the app's SQLite tables for a selected service, store,
 * fund account, person (or temporary name) or product. Each loader clears the activity's row list,
 * reads records that are not removed and pass the year filter, and turns them into ReportRow
 * objects; four of the five loaders then sort them by date value. When both the from and to dates
 * are above zero, rows are limited to that inclusive time range, and the fund, person and product
 * loaders put the activity's shared sum row first, holding the balance carried from earlier rows,
 * before computing running balances. Every loader ends the same way: backup rows are set, the
 * filtered list is refilled from rows, the loading flag is cleared, and then on the UI thread the
 * adapter is refreshed and the report is marked ready.
 */
package ir.zallemex.supermarket.report.report_product_person

import android.database.Cursor
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import tools.AppUtils
import tools.Constants
import tools.Extensions
import java.util.Collections

/**
 * Holds no state of its own; every loader reads and overwrites the lists and sum row of the
 * ActivityReport it is given, so two loaders running on one activity at the same time would
 * interleave writes to the same lists.
 */
object Helper {

    /**
     * Lists every in_out entry of the selected service in query order, since this loader never
     * sorts.
     */
    fun loadServiceReport(activity: ActivityReport) {

        // Date filtering applies only when both bounds are above zero; with either bound at zero,
        // every entry of the service is listed.
        val filterDate = activity.getFromDate() > 0 && activity.getToDate() > 0

        activity.getRows().clear()
        // serviceName
        val serviceName = ServiceRepository.getServiceTitle(activity.getServiceId())
        val cursor: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 ${SupermarketApp.yearFilter} AND service_id = ${activity.getServiceId()}", null)
        while (cursor.moveToNext()) {
            // data
            val entryDateTime = Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn)

            // skip entries outside the selected period
            val entryTime = AppUtils.parseTimeToLong(entryDateTime)
            // Both bounds are inclusive and compared with the parsed time value. For example, from
            // 100 and to 200 keep entries at 100, 150 or 200 and skip 99 or 201.
            if (filterDate && !(activity.getToDate() >= entryTime && activity.getFromDate() <= entryTime)) continue

            val rowObj = ActivityReport.ReportRow()
            rowObj.setId(Extensions.getLongColumn(cursor, "in_out_id"))
            rowObj.setDateTime(entryDateTime)
            rowObj.setPrice(Extensions.getDoubleColumn(cursor, "price"))
            rowObj.setInfo(Extensions.getStringColumn(cursor, InOutDao.infoColumn))
            // Each row keeps a date value, which the other loaders sort on, and a time value,
            // which every period check compares.
            rowObj.setDateValue(AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(AppUtils.parseTimeToLong(rowObj.getDateTime()))

            // row type ID
            if (Extensions.getDoubleColumn(cursor, "input") > 0) {
                // An entry whose input is not above zero is treated as output, so every entry that
                // passes the period check gets a type and is added, even one with zero in both
                // columns.
                rowObj.setType(activity.getTypeInput()) // ورود
                rowObj.setCount(Extensions.getDoubleColumn(cursor, "input"))
            } else {
                rowObj.setType(activity.getTypeOutput()) // خروج
                rowObj.setCount(Extensions.getDoubleColumn(cursor, "output"))
            }

            // Every row carries the same service title, which is looked up once before the loop.
            rowObj.setGroupName(serviceName)

            activity.getRows().add(rowObj)
        }
        cursor.close()

        // When the result is empty, the backup and filtered lists are emptied, loading ends and the
        // report is marked ready.
        if (activity.getRows().size == 0) {
            activity.setBackupRows(activity.getRows())
            activity.getFilteredRows().clear()
            activity.setLoading(false)
            activity.runOnUiThread {
                activity.getAdapter().notifyDataSetChanged()
                activity.setReportReady(true)
            }
            return
        }

        // backup
        activity.setBackupRows(activity.getRows())

        // filter
        activity.getFilteredRows().clear()
        activity.getFilteredRows().addAll(activity.getRows())

        activity.setLoading(false)

        // refresh
        activity.runOnUiThread {
            activity.getAdapter().notifyDataSetChanged()
            activity.setReportReady(true)
        }
    }

    /**
     * Lists in_out entries of the selected store that refer to a product or an sku, sorts them by
     * date and then optionally cuts them to the period.
     */
    fun loadStoreReport(activity: ActivityReport) {

        activity.getRows().clear()

        val query = "SELECT * FROM in_out WHERE remove = 0 ${SupermarketApp.yearFilter} AND store_id = '${activity.getStoreId()}'"
        val cursor: Cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {

            // productName
            val productId = Extensions.getLongColumn(cursor, "product_id")
            val skuId = Extensions.getLongColumn(cursor, "sku_id")
            // Entries with neither a product id nor an sku id are skipped before any row is built.
            if (productId == 0L && skuId == 0L) continue

            val rowObj = ActivityReport.ReportRow()

            // data
            rowObj.setId(Extensions.getLongColumn(cursor, "in_out_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn))
            rowObj.setPrice(Extensions.getDoubleColumn(cursor, "price"))
            rowObj.setInfo(Extensions.getStringColumn(cursor, InOutDao.infoColumn))
            // The count is the larger of input and output; for example, input 0 and output 4 give
            // 4. The direction comes from the type set below.
            rowObj.setCount(maxOf(Extensions.getDoubleColumn(cursor, "input"), Extensions.getDoubleColumn(cursor, "output")))
            rowObj.setDateValue(AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(AppUtils.parseTimeToLong(rowObj.getDateTime()))

            // productName
            rowObj.setProductName(Product.getName(productId))

            // append the sku name
            if (skuId > 0) rowObj.setProductName("${rowObj.getProductName()} ${SkuQueries.getName(skuId)}")

            // productGroup
            if (Extensions.getIntColumn(cursor, "is_sub") == 1) {
                // An is_sub value of exactly 1 takes the sub-unit text for the group column; any
                // other value takes the main-unit text.
                rowObj.setGroupName(Product.getUnitSubOrDefault(productId))
            } else { // product group
                rowObj.setGroupName(Product.getUnitOrDefault(productId))
            }

            // row type ID
            if (Extensions.getDoubleColumn(cursor, "input") > 0) {
                rowObj.setType(activity.getTypeInput()) // ورود
            } else if (Extensions.getDoubleColumn(cursor, "output") > 0) {
                rowObj.setType(activity.getTypeOutput()) // خروج
            }

            // Only rows with a non-zero type are added. An entry with neither input nor output
            // above zero keeps the type the new ReportRow was built with.
            if (rowObj.getType() != 0) activity.getRows().add(rowObj)
        }
        cursor.close()

        // sort by date from old to new
        Collections.sort(activity.getRows()) { o1: ActivityReport.ReportRow, o2: ActivityReport.ReportRow ->
            o1.getDateValue().compareTo(
                o2.getDateValue()
            )
        }

        // Collections.sort is stable, so entries that share a date value keep query order. The
        // period check compares time values, inclusive at both ends, and rows is then replaced by
        // only the rows inside the period.
        if (activity.getFromDate() > 0 && activity.getToDate() > 0) {

            // filter by date & time
            activity.getFilteredRows().clear()
            for (rowObj in activity.getRows()) {
                if (activity.getToDate() >= rowObj.getTimeValue() &&
                    activity.getFromDate() <= rowObj.getTimeValue()
                ) activity.getFilteredRows().add(rowObj)
            }

            // keep only the rows of the period
            activity.getRows().clear()
            activity.getRows().addAll(activity.getFilteredRows())
        }

        // backup
        activity.setBackupRows(activity.getRows())

        // filter
        activity.getFilteredRows().clear()
        activity.getFilteredRows().addAll(activity.getRows())

        activity.setLoading(false)

        // refresh
        activity.runOnUiThread {
            activity.getAdapter().notifyDataSetChanged()
            activity.setReportReady(true)
        }
    }

    /**
     * Merges the deposits and withdrawals of the selected fund account into one list sorted by
     * date, with a running balance in which deposits add and withdrawals subtract.
     */
    fun loadFundAccReport(activity: ActivityReport) {

        activity.getRows().clear()

        val query1 = "SELECT * FROM deposit WHERE remove = 0 ${SupermarketApp.yearFilter} AND fund_acc_id = ${activity.getFundAccId()}"
        val cursor1: Cursor = SupermarketApp.database.rawQuery(query1, null)
        while (cursor1.moveToNext()) {
            // data
            val rowObj = ActivityReport.ReportRow()
            rowObj.setId(Extensions.getLongColumn(cursor1, "deposit_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor1, DepositTable.dateTimeColumn))
            rowObj.setPrice(Extensions.getDoubleColumn(cursor1, "price"))
            rowObj.setInfo(Extensions.getStringColumn(cursor1, DepositTable.infoColumn))
            rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))
            rowObj.setType(activity.getTypeDeposit()) // واریز
            activity.getRows().add(rowObj)
        }
        cursor1.close()

        val query2 = "SELECT * FROM withdrawal WHERE remove = 0 ${SupermarketApp.yearFilter} AND fund_acc_id = ${activity.getFundAccId()}"
        val cursor2: Cursor = SupermarketApp.database.rawQuery(query2, null)
        while (cursor2.moveToNext()) {
            // data
            val rowObj = ActivityReport.ReportRow()
            rowObj.setId(Extensions.getLongColumn(cursor2, "withdrawal_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor2, WithdrawalTable.dateTimeColumn))
            rowObj.setPrice(Extensions.getDoubleColumn(cursor2, "price"))
            rowObj.setInfo(Extensions.getStringColumn(cursor2, WithdrawalTable.infoColumn))
            rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))
            rowObj.setType(activity.getTypeWithdrawal()) // برداشت
            try {
                activity.getRows().add(rowObj)
            } catch (e: Exception) {
            }
        }
        cursor2.close()

        // sort by date & time
        try {
            // Sorting uses the date value only. Because the sort is stable and deposits were added
            // first, a deposit stays ahead of a withdrawal on the same date.
            Collections.sort(activity.getRows()) { o1: ActivityReport.ReportRow, o2: ActivityReport.ReportRow ->
                o1.getDateValue().compareTo(o2.getDateValue())
            }
        } catch (e: Exception) {
        }

        // saldo carries across both phases. The opening balance built from rows before the period
        // becomes the start of the running balance below; without a period, it starts at 0.
        var saldo = 0.0

        if (activity.getFromDate() > 0 && activity.getToDate() > 0) {

            // data
            activity.getFilteredRows().clear()
            // Tells the adapter on the UI thread that the filtered list was cleared, before that
            // list is refilled below.
            activity.runOnUiThread {
                activity.getAdapter().notifyDataSetChanged()
            }
            // Rows outside the period are not listed. Deposits before the period add to the
            // opening balance and withdrawals before it subtract from it.
            try {
                for (rowObj in activity.getRows()) {
                    // period data
                    if (activity.getToDate() >= rowObj.getTimeValue() && activity.getFromDate() <= rowObj.getTimeValue()) {
                        // A row after the to date matches neither branch, so it is dropped and
                        // does not change the opening balance.
                        activity.getFilteredRows().add(rowObj)
                    } else if (activity.getFromDate() > rowObj.getTimeValue()) {
                        // calculate balance
                        if (rowObj.getType() == activity.getTypeDeposit()) {
                            saldo = tools.AppUtils.sumAmounts(saldo, rowObj.getPrice())
                        } else if (rowObj.getType() == activity.getTypeWithdrawal()) {
                            saldo = tools.AppUtils.sumAmounts(saldo, (-1 * rowObj.getPrice()))
                        }
                    }
                }
            } catch (e: Exception) {
            }

            // The activity's single sum row is reused. Its id, time and date values are zeroed,
            // its date text labels the balance at the from date, and inserting it at index 0
            // places it above the already sorted period rows.
            activity.getSumRow().setId(0)
            activity.getSumRow().setTimeValue(0)
            activity.getSumRow().setDateValue(0)
            activity.getSumRow().setDateTime("${activity.getString(R.string.balance)} : ${activity.getFromDateText()}")
            activity.getSumRow().setBalance(saldo)
            activity.getSumRow().setType(activity.getTypeFundBalance())
            activity.getFilteredRows().add(0, activity.getSumRow())

            // clear data
            activity.getRows().clear()
            // From here on, rows holds the sum row followed by the period rows.
            activity.getRows().addAll(activity.getFilteredRows())
        }

        // Running balance: the sum row is skipped, a deposit adds its price and any other type
        // subtracts it. For example, an opening of 300 followed by a deposit of 100 gives 400, and
        // a withdrawal of 50 then gives 350.
        for (rowObj in activity.getRows()) {
            if (rowObj.getType() != activity.getTypeFundBalance()) {
                // calculate balance
                if (rowObj.getType() == activity.getTypeDeposit()) {
                    saldo = tools.AppUtils.sumAmounts(saldo, rowObj.getPrice())
                } else {
                    saldo = tools.AppUtils.sumAmounts(saldo, (-1 * rowObj.getPrice()))
                }
                rowObj.setBalance(saldo)
            }
        }

        // backup
        activity.setBackupRows(activity.getRows())

        // filter
        activity.getFilteredRows().clear()
        activity.getFilteredRows().addAll(activity.getRows())

        activity.setLoading(false)

        // refresh
        activity.runOnUiThread {
            activity.getAdapter().notifyDataSetChanged()
            activity.setReportReady(true)
        }
    }

    /**
     * Builds a person ledger from buy_sell, pay_recive, cheque and back_buy_sell records, either
     * for a person id or for a temporary name. It then applies the period and running balance in
     * the same way as the fund report, using sell - buy + pay - receive.
     */
    fun loadPersonReport(activity: ActivityReport) {
        // settings
        val mergePayReciveToMe =
            SupermarketApp.preferences.getBoolean("merge_pay_cheque_to_own_doc", true)

        // The merge_pay_cheque_to_own_doc preference, read above, is true when never set. It
        // decides whether payments and cheques linked to a buy_sell record are folded into that
        // record's row or listed as rows of their own.
        activity.getRows().clear()

        // label
        activity.runOnUiThread {
            // The header is set on the UI thread. A non-empty temporary name takes precedence over
            // a person id, and its label uses the intent's name extra rather than getTempName.
            if (activity.getTempName().isNotEmpty()) {
                activity.setHeaderTitle(
                    "${activity.getString(R.string.temporary_menu)} '${activity.getIntent().getStringExtra("name")}'"
                )
            } else if (activity.getPersonId() > 0) {
                activity.setHeaderTitle("${activity.getString(R.string.person)} '${Person.getName(activity.getPersonId())}'")
            }
        }

        // the name is passed as a query argument
        val nameArgs: Array<String>? =
            if (activity.getTempName().length > 1) arrayOf(activity.getTempName()) else null

        // read data
        var query1 = ""
        // All four queries choose their branch the same way: a temporary name longer than one
        // character is bound to ? through nameArgs; otherwise a positive person id is written into
        // the SQL text; with neither, the query text stays empty.
        if (activity.getTempName().length > 1) {
            query1 = "SELECT * FROM buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter} AND ${BuySellRepo.nameColumn} = ?"
        } else if (activity.getPersonId() > 0) {
            query1 = "SELECT * FROM buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter} AND ( buyer_id = ${activity.getPersonId()} OR seller_id = ${activity.getPersonId()} )"
        }

        // nameArgs is passed to all four queries. It is null in the person branch, where the SQL
        // has no placeholder.
        val cursor1: Cursor = SupermarketApp.database.rawQuery(query1, nameArgs)
        while (cursor1.moveToNext()) {
            // data
            val rowObj = ActivityReport.ReportRow()

            val buyer = Extensions.getLongColumn(cursor1, "buyer_id")
            val seller = Extensions.getLongColumn(cursor1, "seller_id")
            // Only our own side decides the amount. When the self id is the buyer, the amount goes
            // to buy; when it is the seller, it goes to sell; with neither, this code sets no
            // amount and no type.
            if (buyer == Constants.selfId) {
                rowObj.setBuyAmount(Extensions.getDoubleColumn(cursor1, "amount"))
                rowObj.setType(activity.getTypeBuy())
            } else if (seller == Constants.selfId) {
                rowObj.setSellAmount(Extensions.getDoubleColumn(cursor1, "amount"))
                rowObj.setType(activity.getTypeSell())
            }
            rowObj.setId(Extensions.getLongColumn(cursor1, "buy_sell_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor1, BuySellRepo.dateTimeColumn))
            rowObj.setInfo(Extensions.getStringColumn(cursor1, BuySellRepo.infoColumn))
            if (seller == Constants.selfId) {
                if (rowObj.getInfo().isNotEmpty()) rowObj.setInfo(rowObj.getInfo()+ "<br>")
                // Sale rows get the invoice_number column appended to their info, after a <br>
                // when the info already has text.
                rowObj.setInfo(rowObj.getInfo()+ "شماره فاکتور: ${Extensions.getStringColumn(cursor1, "invoice_number")}")
            }
            rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))

            activity.getRows().add(rowObj)
        }
        cursor1.close()

        var query2 = ""
        if (activity.getTempName().length > 1) {
            query2 = "SELECT * FROM pay_recive WHERE remove = 0 ${SupermarketApp.yearFilter} AND ${PayReciveTable.nameColumn} = ?"
        } else if (activity.getPersonId() > 0) {
            query2 = "SELECT * FROM pay_recive WHERE remove = 0 ${SupermarketApp.yearFilter} AND ( payer_id = ${activity.getPersonId()} OR receiver_id = ${activity.getPersonId()} )"
        }

        val cursor2: Cursor = SupermarketApp.database.rawQuery(query2, nameArgs)
        while (cursor2.moveToNext()) {

            // merge pay&recive with buy&sell
            if (Extensions.getLongColumn(cursor2, "pay_recive_id") != 0L) {

                // Records with a zero pay_recive_id are skipped entirely. A positive buy_sell_id
                // makes the payment a candidate for merging into rows already read.
                val buySellId = Extensions.getLongColumn(cursor2, "buy_sell_id")

                // merge
                if (mergePayReciveToMe && (buySellId > 0)) {
                    var merged = false
                    // Every row with a matching id is updated, not only the first. The amount goes
                    // to pay on a buy row and to receive on a sell row, and remain is recomputed
                    // as sell - buy + pay - receive. For example, a buy of 1000 with a linked
                    // payment of 400 gives remain 0 - 1000 + 400 - 0 = -600.
                    for (item in activity.getRows()) {
                        // update item
                        if (item.getId() == buySellId) {
                            if (item.getType() == activity.getTypeBuy()) {
                                item.setPayAmount(tools.AppUtils.sumAmounts(item.getPayAmount(), Extensions.getDoubleColumn(cursor2, "amount")))
                            }
                            if (item.getType() == activity.getTypeSell()) {
                                item.setReceiveAmount(tools.AppUtils.sumAmounts(item.getReceiveAmount(), Extensions.getDoubleColumn(cursor2, "amount")))
                            }
                            item.setRemainAmount(tools.AppUtils.sumAmounts(item.getSellAmount(), -item.getBuyAmount(), item.getPayAmount(), -item.getReceiveAmount()))
                            merged = true
                        }
                    }
                    // Only a payment that matched no row falls through and gets a row of its own.
                    if (merged) continue
                }
                // data
                val rowObj = ActivityReport.ReportRow()

                val payer = Extensions.getLongColumn(cursor2, "payer_id")
                val receiver = Extensions.getLongColumn(cursor2, "receiver_id")

                // A payment made by self goes to pay and a payment received by self goes to
                // receive. With the signs in the balance, payments offset buys and receipts offset
                // sells.
                if (payer == Constants.selfId) {
                    rowObj.setPayAmount(Extensions.getDoubleColumn(cursor2, "amount"))
                    rowObj.setType(activity.getTypePay())
                } else if (receiver == Constants.selfId) {
                    rowObj.setReceiveAmount(Extensions.getDoubleColumn(cursor2, "amount"))
                    rowObj.setType(activity.getTypeReceive())
                }
                rowObj.setId(Extensions.getLongColumn(cursor2, "pay_recive_id"))
                rowObj.setDateTime(Extensions.getStringColumn(cursor2, PayReciveTable.dateTimeColumn))
                rowObj.setInfo(Extensions.getStringColumn(cursor2, PayReciveTable.infoColumn))
                rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
                rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))
                activity.getRows().add(rowObj)
            }
        }
        cursor2.close()

        var query3 = ""
        if (activity.getTempName().length > 1) {
            query3 = "SELECT * FROM cheque WHERE remove = 0 ${SupermarketApp.yearFilter} AND ${ChequeTable.nameColumn} = ?"
        } else if (activity.getPersonId() > 0) {
            query3 = "SELECT * FROM cheque WHERE remove = 0 ${SupermarketApp.yearFilter} AND (payer_id = ${activity.getPersonId()} OR receiver_id = ${activity.getPersonId()} OR transfer_to_id = ${activity.getPersonId()})"
        }

        val cursor3: Cursor = SupermarketApp.database.rawQuery(query3, nameArgs)
        while (cursor3.moveToNext()) {

            if (Extensions.getLongColumn(cursor3, "cheque_id") != 0L) {

                // skip cheques with status 3
                if (Extensions.getIntColumn(cursor3, "is_passed") == 3) continue

                val transferToId = Extensions.getLongColumn(cursor3, "transfer_to_id")
                val chamount = Extensions.getDoubleColumn(cursor3, "amount")
                val buySellId = Extensions.getLongColumn(cursor3, "buy_sell_id")

                // merge
                if (mergePayReciveToMe && (buySellId > 0)) {
                    // This is the same merge as for payments, using the cheque amount that was
                    // read once into chamount.
                    var merged = false
                    for (item in activity.getRows()) {
                        // update item
                        if (item.getId() == buySellId) {
                            if (item.getType() == activity.getTypeBuy()) {
                                item.setPayAmount(tools.AppUtils.sumAmounts(item.getPayAmount(), chamount))
                            }
                            if (item.getType() == activity.getTypeSell()) {
                                item.setReceiveAmount(tools.AppUtils.sumAmounts(item.getReceiveAmount(), chamount))
                            }
                            item.setRemainAmount(tools.AppUtils.sumAmounts(item.getSellAmount(), -item.getBuyAmount(), item.getPayAmount(), -item.getReceiveAmount()))
                            merged = true
                        }
                    }
                    if (merged) continue
                }
                // data
                val rowObj = ActivityReport.ReportRow()
                val payer = Extensions.getLongColumn(cursor3, "payer_id")
                val receiver = Extensions.getLongColumn(cursor3, "receiver_id")
                rowObj.setId(Extensions.getLongColumn(cursor3, "cheque_id"))

                rowObj.setDateTime(Extensions.getStringColumn(cursor3, ChequeTable.dateTimeColumn))

                // Info is set from the cheque; when a due date exists, it is appended after
                // " | ".
                if (Extensions.getStringColumn(cursor3, "due_date").isNotEmpty())
                    rowObj.setInfo(Extensions.getStringColumn(cursor3, ChequeTable.infoColumn) + " | ${activity.getString(
                        R.string.due_date
                    )} : ${Extensions.getStringColumn(cursor3, "due_date")}")
                else
                    rowObj.setInfo(Extensions.getStringColumn(cursor3, ChequeTable.infoColumn))

                // A cheque transferred to the reported person is checked first, before payer and
                // receiver. It is shown as a cheque payment with a transfer note added to its
                // info.
                if (transferToId == activity.getPersonId()) {
                    rowObj.setPayAmount(Extensions.getDoubleColumn(cursor3, "amount"))
                    rowObj.setType(activity.getTypeChequePay())
                    rowObj.setInfo(rowObj.getInfo() + " (${activity.getString(R.string.transfer_to_me)})")
                    // When transfer_date_time is set, it replaces the cheque date, with " -
                    // 00:00:00" appended as the time part; otherwise the cheque's own date text
                    // stays.
                    rowObj.setDateTime(if (Extensions.getStringColumn(cursor3, "transfer_date_time")
                            .isNotEmpty()
                    ) "${
                        Extensions.getStringColumn(
                            cursor3,
                            "transfer_date_time"
                        )
                    } - 00:00:00"
                    else Extensions.getStringColumn(cursor3, ChequeTable.dateTimeColumn)
                    )
                } else if (payer == Constants.selfId) {
                    rowObj.setPayAmount(chamount)
                    rowObj.setType(activity.getTypeChequePay())
                } else if (receiver == Constants.selfId) {
                    rowObj.setReceiveAmount(chamount)
                    rowObj.setType(activity.getTypeChequeReceive())
                }
                // Date and time values are parsed after the branch because the transfer branch may
                // have replaced the date text.
                rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
                rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))
                activity.getRows().add(rowObj)
            }
        }

        cursor3.close()

        var query4 = ""
        if (activity.getTempName().length > 1) {
            query4 = "SELECT * FROM back_buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter} AND ${BackBuySellTable.nameColumn} = ?"
        } else if (activity.getPersonId() > 0) {
            query4 = "SELECT * FROM back_buy_sell WHERE remove = 0 ${SupermarketApp.yearFilter} AND ( buyer_id = ${activity.getPersonId()} OR seller_id = ${activity.getPersonId()} )"
        }

        val cursor4: Cursor = SupermarketApp.database.rawQuery(query4, nameArgs)
        while (cursor4.moveToNext()) {
            // data
            val rowObj = ActivityReport.ReportRow()

            val buyer = Extensions.getLongColumn(cursor4, "buyer_id")
            val seller = Extensions.getLongColumn(cursor4, "seller_id")

            // Returns reverse the original direction. A return where self is the buyer is stored
            // as a sell amount, and a return where self is the seller as a buy amount, so in the
            // balance each cancels the effect of the matching buy_sell record.
            if (buyer == Constants.selfId) {
                rowObj.setSellAmount(Extensions.getDoubleColumn(cursor4, "amount"))
                rowObj.setType(activity.getTypeBackBuy()) // برگشت از خرید
            } else if (seller == Constants.selfId) {
                rowObj.setBuyAmount(Extensions.getDoubleColumn(cursor4, "amount"))
                rowObj.setType(activity.getTypeBackSell()) // برگشت از فروش
            }
            rowObj.setId(Extensions.getLongColumn(cursor4, "back_buy_sell_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor4, BackBuySellTable.dateTimeColumn))
            rowObj.setInfo(Extensions.getStringColumn(cursor4, BackBuySellTable.infoColumn))
            rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))
            activity.getRows().add(rowObj)
        }
        cursor4.close()

        // sort by date & time
        Collections.sort(activity.getRows()) { o1: ActivityReport.ReportRow, o2: ActivityReport.ReportRow ->
            o1.getDateValue().compareTo(o2.getDateValue())
        }

        // data
        var saldo = 0.0

        if (activity.getFromDate() > 0 && activity.getToDate() > 0) {

            // filter by date & time
            activity.getFilteredRows().clear()
            activity.runOnUiThread {
                activity.getAdapter().notifyDataSetChanged()
            }
            for (rowObj in activity.getRows()) {
                // calculate balance
                if (activity.getFromDate() > rowObj.getTimeValue()) saldo = tools.AppUtils.sumAmounts(saldo, rowObj.getSellAmount(), -rowObj.getBuyAmount(), rowObj.getPayAmount(), -rowObj.getReceiveAmount())
                if (activity.getToDate() >= rowObj.getTimeValue() && activity.getFromDate() <= rowObj.getTimeValue()) activity.getFilteredRows().add(rowObj)
            }

            // set value at first row of list
            activity.getSumRow().setId(0)
            activity.getSumRow().setTimeValue(0)
            activity.getSumRow().setDateValue(0)
            activity.getSumRow().setDateTime("${activity.getString(R.string.balance)} : ${activity.getFromDateText()}")
            activity.getSumRow().setType(activity.getTypePersonBalance())
            activity.getSumRow().setPersonBalance(saldo)
            // The filtered list was cleared above, so the sum row is inserted at index 0 unless it
            // is already present.
            if (!activity.getFilteredRows().contains(activity.getSumRow())) activity.getFilteredRows().add(0, activity.getSumRow())

            activity.getRows().clear()
            activity.getRows().addAll(activity.getFilteredRows())
        }

        // Computes a running balance per row, starting from the opening balance when a period is
        // set. For example, an opening of 0 followed by a sell of 500 gives 500, and a receive of
        // 300 then gives 200.
        for (rowObj in activity.getRows()) {
            if (rowObj.getType() != activity.getTypePersonBalance()) {
                // calculate balance
                saldo = tools.AppUtils.sumAmounts(
                    saldo,
                    rowObj.getSellAmount(),
                    -rowObj.getBuyAmount(),
                    rowObj.getPayAmount(),
                    -rowObj.getReceiveAmount()
                )
                rowObj.setPersonBalance(saldo)
            }
        }

        // backup
        activity.setBackupRows(activity.getRows())

        // filter
        activity.getFilteredRows().clear()
        activity.getFilteredRows().addAll(activity.getRows())

        activity.setLoading(false)

        // refresh
        activity.runOnUiThread {
            activity.getAdapter().notifyDataSetChanged()
            activity.setReportReady(true)
        }
    }

    /**
     * Lists the stock movements of one sku or one product in main and sub units. It then applies
     * the period, with opening counts and running counts kept separately for each unit.
     */
    fun loadProductReport(activity: ActivityReport) {

        activity.getRows().clear()

        // productName is filled from getUnitOrDefault and feeds the group column. For an sku it is
        // replaced using the sku's product id, while subGroupName always comes from the selected
        // product id.
        var productName = Product.getUnitOrDefault(activity.getProductId())
        val subGroupName = Product.getUnitSubOrDefault(activity.getProductId())

        var querySql = ""
        // A positive sku id takes precedence over the product id.
        if (activity.getSkuId() > 0) {
            querySql =
                "SELECT * FROM in_out WHERE remove = 0 ${SupermarketApp.yearFilter} AND sku_id = '${activity.getSkuId()}'"
            productName =
                Product.getUnitOrDefault(SkuQueries.getProductId(activity.getSkuId()))
        } else if (activity.getProductId() > 0) {
            querySql =
                "SELECT * FROM in_out WHERE remove = 0 ${SupermarketApp.yearFilter} AND product_id = '${activity.getProductId()}'"
        }

        var totalCountMainUnit = 0.0
        var totalCountSubUnit = 0.0
        val cursor = SupermarketApp.database.rawQuery(querySql, null)
        while (cursor.moveToNext()) {

            val rowObj = ActivityReport.ReportRow()

            rowObj.setId(Extensions.getLongColumn(cursor, "in_out_id"))
            rowObj.setPersonId(Extensions.getLongColumn(cursor, "person_id"))
            rowObj.setDateTime(Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn))
            rowObj.setPrice(Extensions.getDoubleColumn(cursor, "price"))
            rowObj.setInfo(Extensions.getStringColumn(cursor, InOutDao.infoColumn))
            rowObj.setDateValue(tools.AppUtils.parseDateToLong(rowObj.getDateTime()))
            rowObj.setTimeValue(tools.AppUtils.parseTimeToLong(rowObj.getDateTime()))

            rowObj.setGroupName(productName)
            rowObj.setSubGroupName(subGroupName)

            // An is_sub value of exactly 1 routes input and output into the sub-unit variables;
            // otherwise they fill the main-unit ones, so each row carries values in only one unit.
            rowObj.setSub(Extensions.getIntColumn(cursor, "is_sub") == 1)

            var input = 0.0
            var output = 0.0
            var inputSub = 0.0
            var outputSub = 0.0

            // column by Unit type
            if (rowObj.isSub()) {
                inputSub = Extensions.getDoubleColumn(cursor, "input")
                outputSub = Extensions.getDoubleColumn(cursor, "output")
            } else {
                input = Extensions.getDoubleColumn(cursor, "input")
                output = Extensions.getDoubleColumn(cursor, "output")
            }

            // Input takes precedence when it is positive in either unit. A row with neither input
            // nor output above zero keeps its initial type and is added only if that type is
            // non-zero.
            if (input > 0 || inputSub > 0) {

                // row type
                rowObj.setType(activity.getTypeInput()) // ورود

                // set count value
                rowObj.setCount(input)
                rowObj.setSubCount(inputSub)
            } else if (output > 0 || outputSub > 0) {

                // row type
                rowObj.setType(activity.getTypeOutput())// خروج

                // set count value
                rowObj.setCount(output)
                rowObj.setSubCount(outputSub)
            }
            // Rows linked to a back_buy_sell record get a return note.
            if (Extensions.getLongColumn(cursor, "back_buy_sell_id") > 0)
                rowObj.setNote(activity.getString(R.string.return_product))

            // add to list
            if (rowObj.getType() != 0) activity.getRows().add(rowObj)
        }
        // close cursor
        cursor.close()

        // sort by date & time
        Collections.sort(activity.getRows()) { o1: ActivityReport.ReportRow, o2: ActivityReport.ReportRow ->
            o1.getDateValue().compareTo(o2.getDateValue())
        }
        if (activity.getFromDate() > 0 && activity.getToDate() > 0) {

            // filter by date & time
            activity.getFilteredRows().clear()
            activity.runOnUiThread {
                activity.getAdapter().notifyDataSetChanged()
            }
            for (rowObj in activity.getRows()) {
                // Opening counts gather rows before the from date, with input adding and output
                // subtracting, kept separately for main and sub units. For example, an input of 10
                // in the main unit and an output of 3 in the sub unit give an opening of 10 main
                // and -3 sub.
                if (activity.getFromDate() > rowObj.getTimeValue()) {
                    // calculate balance
                    if (rowObj.getType() == activity.getTypeInput()) {
                        totalCountMainUnit =
                            tools.AppUtils.sumAmounts(totalCountMainUnit, rowObj.getCount())
                        totalCountSubUnit = tools.AppUtils.sumAmounts(totalCountSubUnit, rowObj.getSubCount())
                    } else if (rowObj.getType() == activity.getTypeOutput()) {
                        totalCountMainUnit =
                            tools.AppUtils.sumAmounts(totalCountMainUnit, (-1 * rowObj.getCount()))
                        totalCountSubUnit =
                            tools.AppUtils.sumAmounts(totalCountSubUnit, (-1 * rowObj.getSubCount()))
                    }
                }
                if (activity.getToDate() >= rowObj.getTimeValue() && activity.getFromDate() <= rowObj.getTimeValue()) activity.getFilteredRows().add(rowObj)
            }

            // row data
            activity.getSumRow().setId(0)
            activity.getSumRow().setTimeValue(0)
            activity.getSumRow().setDateValue(0)
            activity.getSumRow().setDateTime(activity.getCurrentDate().getString())
            activity.getSumRow().setType(activity.getTypeProductBalance())
            activity.getSumRow().setCountBalance(totalCountMainUnit)
            activity.getSumRow().setSubCountBalance(totalCountSubUnit)
            // This second setDateTime replaces the current-date text set above, so the sum row
            // shows the balance label with the from date.
            activity.getSumRow().setDateTime("${activity.getString(R.string.balance)} : ${activity.getFromDateText()}")
            activity.getSumRow().setGroupName(productName)
            activity.getSumRow().setSubGroupName(subGroupName)
            activity.getFilteredRows().add(0, activity.getSumRow())

            // clear data
            activity.getRows().clear()
            activity.getRows().addAll(activity.getFilteredRows())
        }

        // Running counts: any type other than input is subtracted. For example, an opening of 10
        // main followed by an output of 2 main gives 8, and an input of 5 then gives 13; rows
        // whose sub count is 0 leave the sub total unchanged.
        for (rowObj in activity.getRows()) {
            if (rowObj.getType() != activity.getTypeProductBalance()) {
                // calculate balance
                totalCountMainUnit = tools.AppUtils.sumAmounts(totalCountMainUnit, if (rowObj.getType() == activity.getTypeInput()) rowObj.getCount() else (-1 * rowObj.getCount()))
                totalCountSubUnit = tools.AppUtils.sumAmounts(totalCountSubUnit, if (rowObj.getType() == activity.getTypeInput()) rowObj.getSubCount() else (-1 * rowObj.getSubCount()))
                rowObj.setCountBalance(totalCountMainUnit)
                rowObj.setSubCountBalance(totalCountSubUnit)
            }
        }

        // backup
        activity.setBackupRows(activity.getRows())

        // filter
        activity.getFilteredRows().clear()
        activity.getFilteredRows().addAll(activity.getRows())

        activity.setLoading(false)

        // refresh
        activity.runOnUiThread {
            activity.getAdapter().notifyDataSetChanged()
            activity.setReportReady(true)
        }
    }

}
