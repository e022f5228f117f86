/*
 * Builds the person-related reports, both the summary totals on the report root screen and the
 * detail lists or spreadsheet rows on the details screen, from the buy_sell, pay_recive and person
 * tables. Each load method runs one query and walks the cursor. It branches on whether the given
 * activity is an ActivityReportRoot, where it adds into that class's static totals, or an
 * ActivityReportDetails, where it fills ActivityReportDetails.reportItems or
 * ActivityReportRoot.excelArray. In export mode each data row is appended by id, and then calling
 * the matching add...ById(0) puts the header row at index 0 before the details screen is finished.
 * All results live in static fields, so callers must reset them between runs, or the totals and
 * lists grow.
 */
package ir.zallemex.supermarket.report.report_all.helper

import android.app.Activity
import android.database.Cursor
import ir.zallemex.supermarket.SupermarketApp as AppContext
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ReportQueries
import tools.AppUtils
import tools.Constants
import tools.DB.Records
import tools.Extensions
import tools.PriceFormatter
import tools.excel.xls.XlsRow
import java.util.Collections

object PersonHelper {

    /**
     * Splits a buy/sell amount by the buyer alone: when the buyer is the self person it goes to
     * personSales, and otherwise to personDebt. For example, a 500 purchase whose buyer is someone
     * else raises personDebt by 500.
     */
    private fun addSummaryAmount(personId: Long, amount: Double) {
        if (personId == Constants.selfPersonId) {
            ActivityReportRoot.personSales = AppUtils.addNumbers(ActivityReportRoot.personSales, amount)
        } else {
            ActivityReportRoot.personDebt = AppUtils.addNumbers(ActivityReportRoot.personDebt, amount)
        }
    }

    /**
     * Keeps a row whose time falls inside the inclusive [startDate, endDate] window, or any row
     * when no range is set. With a window of 100..200, a time of 150 is added, while a time of 250
     * is added only if hasDateRange is false. In export mode it queues the row by id for the
     * spreadsheet; otherwise it builds a list item from the current cursor row.
     */
    private fun addBuySellRow(details: ActivityReportDetails, time: Long, cur: Cursor) {
        if (details.startDate <= time && details.endDate >= time) {
            if (details.exportExcel) {
                addBuySellById(Extensions.getLongColumn(cur, "buy_sell_id"))
            } else {
                buildBuySellRow(cur)
            }
        } else if (!details.hasDateRange) {
            if (details.exportExcel) {
                addBuySellById(Extensions.getLongColumn(cur, "buy_sell_id"))
            } else {
                buildBuySellRow(cur)
            }
        }
    }

    /**
     * Picks the spreadsheet path or the on-screen list path for one person row, with no date
     * check, because loadPersons already filters by date in SQL.
     */
    private fun addPersonRow(details: ActivityReportDetails, cur: Cursor) {
        if (details.exportExcel) {
            addPersonById(Extensions.getLongColumn(cur, "person_id"))
        } else {
            buildPersonRow(cur)
        }
    }

    /**
     * The payer is checked first, so a record whose payer and receiver are both the self person
     * counts only toward personDebit. A record that involves neither of them adds nothing.
     */
    private fun addPayReciveTotal(payer_id: Long, amount: Double, receiver_id: Long) {
        if (payer_id == Constants.selfPersonId) {
            ActivityReportRoot.personDebit = AppUtils.addNumbers(ActivityReportRoot.personDebit, amount)
        } else if (receiver_id == Constants.selfPersonId) {
            ActivityReportRoot.personPaid = AppUtils.addNumbers(ActivityReportRoot.personPaid, amount)
        }
    }

    /**
     * Uses the same inclusive window rule as addBuySellRow. Every call passes this object as
     * helper.
     */
    private fun addPayReciveRow(details: ActivityReportDetails, time: Long, helper: PersonHelper, cur: Cursor) {
        if (details.startDate <= time && details.endDate >= time) {
            if (details.exportExcel) {
                helper.addPayReciveById(Extensions.getLongColumn(cur, "pay_recive_id"))
            } else {
                helper.buildPayReciveRow(cur)
            }
        } else if (!details.hasDateRange) {
            if (details.exportExcel) {
                helper.addPayReciveById(Extensions.getLongColumn(cur, "pay_recive_id"))
            } else {
                helper.buildPayReciveRow(cur)
            }
        }
    }

    /**
     * Walks every non-removed buy_sell row that passes the year filter. On the root screen it adds
     * each amount to the summary totals. On the details screen it lists only the purchases (buyer
     * is self) or only the sales (seller is self), depending on the report title.
     */
    fun loadBuySell(activity: Activity) {
        val sql = "SELECT * FROM buy_sell WHERE remove = 0 " + AppContext.yearFilter
        val cur = AppContext.database.rawQuery(sql, null)
        while (cur.moveToNext()) {
            val buyer_id = Extensions.getLongColumn(cur, "buyer_id")
            val seller_id = Extensions.getLongColumn(cur, "seller_id")
            // A row is skipped when the counterpart is not among the selected persons while "all
            // persons" is unchecked, or when that person no longer exists. The larger of the two
            // ids is used as the counterpart.
            if ((!ActivityReportRoot.chkPersons.isChecked && !ActivityReportRoot.selectedPersons.contains(Math.max(buyer_id, seller_id))) || !Person.existsPerson(Math.max(buyer_id, seller_id))) {
                continue
            }
            val time = AppUtils.parseTimeToLong(Extensions.getStringColumn(cur, BuySellRepo.getDateTimeColumn()))
            val amount = Extensions.getDoubleColumn(cur, "amount")
            if (activity is ActivityReportRoot) {
                // The root screen's range check is inclusive at both ends, against fromDate and
                // toDate. With no range set, every row counts.
                if (ActivityReportRoot.isDateRangeSet && ActivityReportRoot.toDate >= time && ActivityReportRoot.fromDate <= time) {
                    addSummaryAmount(buyer_id, amount)
                } else if (!ActivityReportRoot.isDateRangeSet) {
                    addSummaryAmount(buyer_id, amount)
                }
            } else if (activity is ActivityReportDetails) {
                val details: ActivityReportDetails = activity
                // The two titles are exclusive. Any other report title adds no rows here, although
                // the spreadsheet header is still added below when exporting.
                if (details.reportTitle == ReportQueries.buyKey) {
                    if (buyer_id == Constants.selfPersonId) {
                        addBuySellRow(details, time, cur)
                    }
                } else if (details.reportTitle == ReportQueries.sellKey) {
                    if (seller_id == Constants.selfPersonId) {
                        addBuySellRow(details, time, cur)
                    }
                }
            }
        }
        cur.close()
        if (activity is ActivityReportDetails) {
            val details: ActivityReportDetails = activity
            // newest first
            Collections.sort(ActivityReportDetails.reportItems) { f2, f1 -> f1.count.compareTo(f2.count) }
            // The header must be inserted after all data rows because it goes to index 0.
            // Finishing the details screen hands the filled excelArray back.
            if (details.exportExcel) {
                addBuySellById(0)
                details.finish()
            }
        }
    }

    /**
     * Turns the current buy_sell cursor row into a list item. The item records the row id under
     * the key "buy_sell_id" with ActivityViewBuySell as its target class, and the item is appended
     * to the shared reportItems list.
     */
    fun buildBuySellRow(cur: Cursor) {
        val id = Extensions.getLongColumn(cur, "buy_sell_id")
        val buyer_id = Extensions.getLongColumn(cur, "buyer_id")
        val seller_id = Extensions.getLongColumn(cur, "seller_id")
        // If the self person is the buyer, the title shows the sales label with the seller's name.
        // Otherwise it shows the buy label with the buyer's name.
        val str = if (buyer_id == Constants.selfPersonId) AppContext.context.getString(R.string.sales) + " : " + AppUtils.wrapBold(Person.getName(seller_id)) else AppContext.context.getString(R.string.buy) + " : " + AppUtils.wrapBold(Person.getName(buyer_id))
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = id
        item.title = str
        val app = AppContext
        item.subtitle = app.context.getString(R.string.sum) + " : " + PriceFormatter.formatPlain(Extensions.getDoubleColumn(cur, "amount")) + " " + app.currency
        item.detail = app.context.getString(R.string.buy_sell_datetime) + " : " + AppUtils.wrapBold(Extensions.getStringColumn(cur, BuySellRepo.getDateTimeColumn()))
        item.imageUrl = "person_"
        item.activityClass = ActivityViewBuySell::class.java
        item.extraKey = "buy_sell_id"
        item.footer = app.context.getString(R.string.footer_details)
        // count holds the parsed date, which is the key the descending sort in loadBuySell uses.
        // quantity holds the person update-time column.
        item.count = AppUtils.parseDateToLong(Extensions.getStringColumn(cur, BuySellRepo.getDateTimeColumn()))
        item.quantity = Extensions.getLongColumn(cur, Person.getUpdateTimeColumn())
        ActivityReportDetails.reportItems.add(item)
    }

    /**
     * An id of 0 means "add the header row"; any other id appends one data row. The 11 header
     * cells and the 11 row cells line up by position, so adding or moving a column needs the same
     * change in both branches.
     */
    fun addBuySellById(defId: Long) {
        if (defId == 0L) {
            val first_row = XlsRow()
            val app = AppContext
            first_row.addCell(app.context.getString(R.string.id))
            first_row.addCell(app.context.getString(R.string.invoice_number))
            first_row.addCell(app.context.getString(R.string.product_holding_person_name))
            first_row.addCell(app.context.getString(R.string.sum) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.credit) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.cheques_sum) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.items), 2.0)
            first_row.addCell(app.context.getString(R.string.note_message))
            first_row.addCell(app.context.getString(R.string.buy_sell_telephone))
            first_row.addCell(app.context.getString(R.string.buy_sell_address))
            first_row.addCell(app.context.getString(R.string.date_time))
            ActivityReportRoot.excelArray.add(0, first_row)
        } else {
            val item = Records.getBuySell(defId)
            // The larger of the seller and buyer ids is taken as the person whose name, phone and
            // address fill the row.
            val seller_id = Math.max(item.sellerId, item.buyerId)
            val row = XlsRow()
            row.addCell("" + defId)
            row.addCell(item.invoiceNumber.toString())
            row.addCell(Person.getName(seller_id))
            row.addCell("" + item.amount)
            row.addCell("" + item.pay)
            row.addCell("" + ChequeTable.getBuySellAmount(defId))
            // The invoice text is given the same 2.0 value that the items header cell uses.
            row.addCell("" + BuySellRepo.getInvoiceText(defId), 2.0)
            row.addCell(item.note)
            row.addCell(Person.getPhone(seller_id))
            row.addCell(Person.getAddress(seller_id))
            row.addCell(item.dateTime)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Builds a list item from the current pay_recive cursor row, in the same way as
     * buildBuySellRow, but it targets ActivityViewPayResive under the key "pay_recive_id".
     */
    fun buildPayReciveRow(cur: Cursor) {
        val id = Extensions.getLongColumn(cur, "pay_recive_id")
        val payer_id = Extensions.getLongColumn(cur, "payer_id")
        val receiver_id = Extensions.getLongColumn(cur, "receiver_id")
        // A payment made by the self person shows the pay label and the receiver's name. Anything
        // else shows the receive label and the payer's name.
        val str = if (payer_id == Constants.selfPersonId) AppContext.context.getString(R.string.pay) + " : " + AppUtils.wrapBold(Person.getName(receiver_id)) else AppContext.context.getString(R.string.recive) + " : " + AppUtils.wrapBold(Person.getName(payer_id))
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = id
        item.title = str
        val app = AppContext
        item.subtitle = app.context.getString(R.string.pay_recive_amount) + " : " + PriceFormatter.formatPlain(Extensions.getDoubleColumn(cur, "amount")) + " " + app.currency
        item.detail = app.context.getString(R.string.pay_recive_date_time) + " : " + AppUtils.wrapBold(Extensions.getStringColumn(cur, PayReciveTable.getDateTimeColumn()))
        item.imageUrl = "pay_recive_"
        item.activityClass = ActivityViewPayResive::class.java
        item.extraKey = "pay_recive_id"
        item.footer = app.context.getString(R.string.view_pay_recive_details)
        item.count = AppUtils.parseDateToLong(Extensions.getStringColumn(cur, PayReciveTable.getDateTimeColumn()))
        item.quantity = Extensions.getLongColumn(cur, Person.getUpdateTimeColumn())
        ActivityReportDetails.reportItems.add(item)
    }

    /**
     * The header has 6 cells, matching the 6 data cells in position. The extraInfo value sits in
     * the column headed by the date-time label.
     */
    fun addPayReciveById(defId: Long) {
        if (defId == 0L) {
            val first_row = XlsRow()
            val app = AppContext
            first_row.addCell(app.context.getString(R.string.id))
            first_row.addCell(app.context.getString(R.string.product_holding_person_name))
            first_row.addCell(app.context.getString(R.string.amount) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.pay_recive_method))
            first_row.addCell(app.context.getString(R.string.buy_sell_datetime))
            first_row.addCell(app.context.getString(R.string.pay_recive_note_message))
            ActivityReportRoot.excelArray.add(0, first_row)
        } else {
            val item = Records.getPayReceive(defId)
            val row = XlsRow()
            row.addCell("" + item.id)
            row.addCell(Person.getName(Math.max(item.receiverId, item.payerId)))
            row.addCell("" + item.amount)
            row.addCell(item.method)
            row.addCell(item.extraInfo)
            row.addCell(item.note)
            // Data rows are also inserted at index 0, so they end up in reverse cursor order. The
            // header, added last, still lands first.
            ActivityReportRoot.excelArray.add(0, row)
        }
    }

    /**
     * On the root screen this only stores the number of matching person rows. On the details
     * screen it lists the persons, or queues them for export, for the person-list report.
     */
    fun loadPersons(activity: Activity) {
        // When a range is set, SQL BETWEEN filters the person insert-time column against
        // fromMillis and toMillis, inclusive at both ends.
        val sql = if (ActivityReportRoot.isDateRangeSet)
            "SELECT * FROM person WHERE remove = 0 AND " + Person.getInsertTimeColumn() + " between " + ActivityReportRoot.fromMillis + " AND " + ActivityReportRoot.toMillis
        else
            "SELECT * FROM person WHERE remove = 0"
        val cur = AppContext.database.rawQuery(sql, null)
        // The root path reads only cur.count and never moves the cursor, so it closes the cursor
        // right away.
        if (activity is ActivityReportRoot) {
            ActivityReportRoot.personCount = cur.count
            cur.close()
        } else if (activity is ActivityReportDetails) {
            val details: ActivityReportDetails = activity
            while (cur.moveToNext()) {
                val person_id = Extensions.getLongColumn(cur, "person_id")
                // A row is taken when it is not marked removed, when either option one is checked
                // or the person is selected, and when the report is the person list.
                if (Extensions.getIntColumn(cur, Person.getRemoveColumn()) != 1 &&
                        (details.optionOneChecked || ActivityReportRoot.selectedPersons.contains(person_id)) &&
                        details.reportTitle == ReportQueries.personList) {
                    addPersonRow(details, cur)
                }
            }
            cur.close()
            if (details.exportExcel) {
                addPersonById(0)
                details.finish()
            }
        }
    }

    /**
     * Mirrors loadBuySell for pay_recive rows. On the root screen it adds into personDebit or
     * personPaid. On the details screen it lists payments made by the self person or receipts to
     * the self person.
     */
    fun loadPayRecive(activity: Activity) {
        val sql = "SELECT * FROM pay_recive WHERE remove = 0 " + AppContext.yearFilter
        val cur = AppContext.database.rawQuery(sql, null)
        while (cur.moveToNext()) {
            val payer_id = Extensions.getLongColumn(cur, "payer_id")
            val receiver_id = Extensions.getLongColumn(cur, "receiver_id")
            // The filter uses the same selection and existence rule as loadBuySell, with the
            // larger of payer_id and receiver_id as the counterpart.
            if ((!ActivityReportRoot.chkPersons.isChecked && !ActivityReportRoot.selectedPersons.contains(Math.max(payer_id, receiver_id))) || !Person.existsPerson(Math.max(payer_id, receiver_id))) {
                continue
            }
            val time = AppUtils.parseTimeToLong(Extensions.getStringColumn(cur, PayReciveTable.getDateTimeColumn()))
            val amount = Extensions.getDoubleColumn(cur, "amount")
            if (activity is ActivityReportRoot) {
                if (ActivityReportRoot.isDateRangeSet && ActivityReportRoot.toDate >= time && ActivityReportRoot.fromDate <= time) {
                    addPayReciveTotal(payer_id, amount, receiver_id)
                } else if (!ActivityReportRoot.isDateRangeSet) {
                    addPayReciveTotal(payer_id, amount, receiver_id)
                }
            } else if (activity is ActivityReportDetails) {
                val details: ActivityReportDetails = activity
                if (details.reportTitle == ReportQueries.payKey) {
                    if (payer_id == Constants.selfPersonId) {
                        addPayReciveRow(details, time, this, cur)
                    }
                }
                // Two separate ifs are used, but a title equals at most one key, so a row is added
                // at most once.
                if (details.reportTitle == ReportQueries.receiveKey) {
                    if (receiver_id == Constants.selfPersonId) {
                        addPayReciveRow(details, time, this, cur)
                    }
                }
            }
        }
        cur.close()
        // Unlike loadBuySell, these items are not sorted, so they keep the cursor's order.
        if (activity is ActivityReportDetails) {
            val details: ActivityReportDetails = activity
            if (details.exportExcel) {
                addPayReciveById(0)
                details.finish()
            }
        }
    }

    /**
     * For each selected non-removed person it reads the balance and updates the counters. On the
     * root screen it also tracks the person with the highest value of each of four report figures.
     * On the details screen it lists the persons with a positive or negative balance, depending on
     * the report title.
     */
    fun loadPersonBalances(activity: Activity) {
        val sql = "SELECT * FROM person WHERE remove = 0"
        val cur = AppContext.database.rawQuery(sql, null)
        while (cur.moveToNext()) {
            val person_id = Extensions.getLongColumn(cur, "person_id")
            if (!ActivityReportRoot.chkPersons.isChecked && !ActivityReportRoot.selectedPersons.contains(person_id)) {
                continue
            }
            val balance = Person.getBalance(person_id)
            // These counters change for every activity type. For balances of 50, -20 and 0:
            // saleCount rises by 1, totalDiscount rises by 50, returnCount rises by 1 and
            // totalCost falls by 20. A balance of 0 changes nothing.
            if (balance > 0) {
                ActivityReportRoot.saleCount++
                ActivityReportRoot.totalDiscount = ActivityReportRoot.totalDiscount + balance
            } else if (balance < 0) {
                ActivityReportRoot.totalCost = ActivityReportRoot.totalCost + balance
                ActivityReportRoot.returnCount++
            }
            if (activity is ActivityReportRoot) {
                val report = ReportQueries.buildPersonReport(person_id, ActivityReportRoot.fromDate, ActivityReportRoot.toDate)
                val buy = report.buy
                val pay = report.pay
                val sell = report.sell
                val receive = report.receive
                // The strict > keeps the first person seen when two are tied. Each figure starts
                // from the current top...Amount value, so those fields must be reset before the
                // loop for a fresh maximum.
                if (buy > ActivityReportRoot.topPersonAmount) {
                    ActivityReportRoot.topPersonAmount = buy
                    ActivityReportRoot.topPersonName = Person.getName(person_id)
                    ActivityReportRoot.topPersonId = person_id
                }
                if (pay > ActivityReportRoot.topProductAmount) {
                    ActivityReportRoot.topProductAmount = pay
                    ActivityReportRoot.topProductName = Person.getName(person_id)
                    ActivityReportRoot.topProductId = person_id
                }
                if (sell > ActivityReportRoot.topServiceAmount) {
                    ActivityReportRoot.topServiceAmount = sell
                    ActivityReportRoot.topServiceName = Person.getName(person_id)
                    ActivityReportRoot.topServiceId = person_id
                }
                if (receive > ActivityReportRoot.topSkuAmount) {
                    ActivityReportRoot.topSkuAmount = receive
                    ActivityReportRoot.topSkuName = Person.getName(person_id)
                    ActivityReportRoot.topSkuId = person_id
                }
            } else if (activity is ActivityReportDetails) {
                val details: ActivityReportDetails = activity
                // The debt list takes only balances above zero, and only when no date range is
                // set. With a range set, this report adds no rows.
                if (details.reportTitle == ReportQueries.personByDebtKey) {
                    if (Person.existsPerson(person_id)) {
                        if (balance > 0) {
                            if (!details.hasDateRange) {
                                if (details.exportExcel) {
                                    addPersonById(person_id)
                                } else {
                                    val item = buildPersonRow(cur)
                                    // buildPersonRow has already added the item to reportItems.
                                    // Setting subtitle afterwards changes that same object in the
                                    // list.
                                    item.subtitle = details.getString(R.string.debt_sub_title) + " : " + PriceFormatter.formatUnsigned(balance) + " " + AppContext.currency
                                }
                            }
                        }
                    }
                }
                // The request list is the mirror of the debt list: it takes balances below zero,
                // also only without a date range.
                if (details.reportTitle == ReportQueries.personByRequestKey) {
                    if (Person.existsPerson(person_id)) {
                        if (balance < 0) {
                            if (!details.hasDateRange) {
                                if (details.exportExcel) {
                                    addPersonById(person_id)
                                } else {
                                    val item = buildPersonRow(cur)
                                    item.subtitle = details.getString(R.string.person_reques_sub_title) + " : " + PriceFormatter.formatUnsigned(balance) + " " + AppContext.currency
                                }
                            }
                        }
                    }
                }
            }
        }
        cur.close()
        if (activity is ActivityReportDetails) {
            val details: ActivityReportDetails = activity
            if (details.exportExcel) {
                addPersonById(0)
                details.finish()
            }
        }
    }

    /**
     * Builds and appends a person list item with no subtitle. It returns the item so that callers
     * can add a balance line to it.
     */
    fun buildPersonRow(cur: Cursor): ActivityReportDetails.ReportItem {
        val name = Extensions.getStringColumn(cur, "name")
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = Extensions.getLongColumn(cur, "person_id")
        val app = AppContext
        item.title = app.context.getString(R.string.product_holding_person_name) + " : " + AppUtils.wrapBold(name)
        item.imageUrl = "person_"
        item.activityClass = ActivityViewPerson::class.java
        item.extraKey = "person_id"
        item.footer = app.context.getString(R.string.view_details)
        item.quantity = Extensions.getLongColumn(cur, Person.getUpdateTimeColumn())
        ActivityReportDetails.reportItems.add(item)
        // Returning the item matters only to loadPersonBalances. addPersonRow ignores the result.
        return item
    }

    /**
     * Uses the same 0-as-header convention as the other export helpers. There are 15 header cells
     * and 15 row cells, matched by position.
     */
    fun addPersonById(defId: Long) {
        if (defId == 0L) {
            val first_row = XlsRow()
            val app = AppContext
            first_row.addCell(app.context.getString(R.string.id))
            first_row.addCell(app.context.getString(R.string.product_holding_person_name))
            first_row.addCell(app.context.getString(R.string.select_person_person_title))
            first_row.addCell(app.context.getString(R.string.total_buy_sell_amount) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.total_buy_sell_receive) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.total_buy_sell_buy) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.total_buy_sell_pay) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.person_balance) + " (" + app.currency + ")")
            first_row.addCell(app.context.getString(R.string.telephone))
            first_row.addCell(app.context.getString(R.string.address))
            first_row.addCell(app.context.getString(R.string.buy_sell_address))
            first_row.addCell(app.context.getString(R.string.product_name_birthday))
            first_row.addCell(app.context.getString(R.string.pro_name_national_id))
            first_row.addCell(app.context.getString(R.string.pro_name_commercial_code))
            first_row.addCell(app.context.getString(R.string.pay_recive_note_message))
            ActivityReportRoot.excelArray.add(0, first_row)
        } else {
            val record = Records.getPerson(defId)
            // The type label depends on which digits appear in the group text. "1" gives the first
            // fixed label, "2" appends the second, and a group that contains both gets both
            // labels. With neither digit, the cell is empty.
            val roll = record.personGroup
            var person_type = ""
            if (roll.contains("1")) {
                person_type = "مشتری"
            }
            if (roll.contains("2")) {
                person_type = person_type + " فروشنده "
            }
            val row = XlsRow()
            row.addCell("" + record.id)
            row.addCell(record.name)
            row.addCell(person_type)
            row.addCell("" + record.sell)
            row.addCell("" + record.receive)
            row.addCell("" + record.buy)
            row.addCell("" + record.pay)
            // The balance is computed fresh through Person.getBalance and formatted. The other
            // amounts are written raw from the record.
            row.addCell("" + PriceFormatter.formatNumber(Person.getBalance(defId)))
            row.addCell(record.phone)
            row.addCell(record.postalCode)
            row.addCell(record.address)
            row.addCell(record.birthday)
            row.addCell(record.nationalId)
            row.addCell(record.economicCode)
            row.addCell(record.personCode)
            ActivityReportRoot.excelArray.add(row)
        }
    }
}
