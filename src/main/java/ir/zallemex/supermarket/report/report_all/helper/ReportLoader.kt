/*
 * Builds the figures and rows for the store's reports from the SQLite tables for fund accounts,
 * deposits, withdrawals, cheques, costs and in_out. Each load function runs one raw query and then
 * branches on the activity it is given. For ActivityReportRoot it adds totals or counts into the
 * companion fields of ActivityReportRoot. For ActivityReportDetails it either appends a ReportItem
 * to ActivityReportDetails.reportItems or, when exporting, appends an XlsRow to excelArray. In
 * export mode each loader adds the data rows first, then calls the matching add…Summary/add…Row
 * helper with id 0 to insert the header at index 0, and then finishes the activity.
 */
package ir.zallemex.supermarket.report.report_all.helper

import fund.FundAccountRepository
import android.app.Activity
import android.database.Cursor
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.SupermarketApp.Companion.currency
import ir.zallemex.supermarket.SupermarketApp.Companion.yearFilter
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.costTotal
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.excelArray
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.fromDate
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.fromMillis
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.inventoryIn
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.inventoryOut
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.isDateRangeSet
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.netBalance
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.purchaseAmount
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.purchaseCount
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.serviceCost
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.serviceCount
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.serviceQuantity
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.stockCost
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.stockRemaining
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.stockTotal
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.stockValue
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.toDate
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot.Companion.toMillis
import ir.zallemex.supermarket.report.report_all.ReportQueries
import tools.AppUtils
import tools.Constants
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.PriceFormatter
import tools.DB.Records
import tools.excel.xls.XlsRow

/**
 * Keeps no state of its own: date bounds, the year filter and every total are read from or written
 * to companion objects, so they must be set before a loader runs.
 */
object ReportLoader {
    /**
     * Adds one deposit row, but only when the details screen is showing the depositToFundKey
     * report; loadDeposits calls it for deposits into accounts of the secondary type.
     */
    private fun addDepositRowsOfFirstType(report: ActivityReportDetails, c: Cursor) {
        if (report.getReportTitle() == ReportQueries.depositToFundKey) {
            if (report.isExportExcel())
                addDepositSummary(getLongColumn(c, "deposit_id"))
            else
                createDepositRow(c)
        }
    }

    /**
     * Same as the first-type helper, but gated on depositToAccKey; loadDeposits calls it for
     * deposits into accounts of the primary type.
     */
    private fun addDepositRowsOfSecondType(report: ActivityReportDetails, c: Cursor) {
        if (report.getReportTitle() == ReportQueries.depositToAccKey) {
            if (report.isExportExcel())
                addDepositSummary(getLongColumn(c, "deposit_id"))
            else
                createDepositRow(c)
        }
    }

    /**
     * Adds one withdrawal row only for the withdrawalFromAccKey report; loadWithdrawals calls it
     * for accounts of the primary type.
     */
    private fun addWithdrawalRowsOfFirstType(report: ActivityReportDetails, c: Cursor) {
        if (report.getReportTitle() == ReportQueries.withdrawalFromAccKey) {
            if (report.isExportExcel())
                addWithdrawalSummary(getLongColumn(c, "withdrawal_id"))
            else
                createWithdrawalRow(c)
        }
    }

    /**
     * Adds one withdrawal row only for the withdrawalFromFundKey report; loadWithdrawals calls it
     * for accounts of the secondary type.
     */
    private fun addWithdrawalRowsOfSecondType(report: ActivityReportDetails, c: Cursor) {
        if (report.getReportTitle() == ReportQueries.withdrawalFromFundKey) {
            if (report.isExportExcel())
                addWithdrawalSummary(getLongColumn(c, "withdrawal_id"))
            else
                createWithdrawalRow(c)
        }
    }

    /**
     * Adds one cheque row for the details screen after dropping cheques that belong on the other
     * cheque report; any other report title lets every cheque through.
     */
    private fun addChequeRow(
        report: ActivityReportDetails,
        receiverId: Long,
        payerId: Long,
        c: Cursor
    ) {
        // In the paid-cheque report, a cheque whose receiver is Constants.selfId is skipped.
        if (report.getReportTitle() == ReportQueries.payedChequeKey &&
            receiverId == Constants.selfId
        ) return
        // In the received-cheque report, a cheque whose payer is Constants.selfId is skipped.
        if (report.getReportTitle() == ReportQueries.receivedChequeKey &&
            payerId == Constants.selfId
        ) return

        // In export mode only the cheque id is taken from the cursor, and addChequeSummary reloads
        // the full record by that id.
        if (report.isExportExcel())
            addChequeSummary(getLongColumn(c, "cheque_id"))
        else
            createChequeRow(c)
    }

    /**
     * Loads fund accounts of the primary type. The root screen gets only their number in
     * purchaseAmount; the details screen gets one row per account.
     */
    fun loadFundAccounts(report: Activity) {
        val query: String
        // Here the date range is applied inside SQL, using fromMillis and toMillis against
        // FundAccountRepository.dateColumn. The other loaders compare parsed dates with fromDate
        // and toDate in memory instead.
        if (!isDateRangeSet) {
            query = ("SELECT * FROM fund_acc where remove = 0 AND type = " +
                    FundAccountRepository.getPrimaryType() +
                    " ")
        } else {
            query = ("SELECT * FROM fund_acc where remove = 0 AND type = " +
                    FundAccountRepository.getPrimaryType()
                    + " AND " + FundAccountRepository.dateColumn + " between " + fromMillis +
                    " AND " + toMillis)
        }
        val c =
            SupermarketApp.database
                .rawQuery(query, null)
        // Cursor.count is the number of matching rows, so purchaseAmount is replaced rather than
        // added to.
        if (report is ActivityReportRoot)
            purchaseAmount = c.count
        else
            if (report is ActivityReportDetails) {
                while (c.moveToNext()) {
                    if (report.isExportExcel()) {
                        addFundAccountDetailsRow(getLongColumn(c, "fund_acc_id"))
                    } else {
                        createFundAccountRow(c)
                    }
                }
            }
        // The cursor is closed before the header is inserted, because the header needs no cursor
        // data.
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Passing 0 inserts the header row at index 0, above the data rows that were added
                // during the loop.
                addFundAccountDetailsRow(0)
                report.finish()
            }
        }
    }

    /**
     * Reads every non-removed deposit and sorts each one by the type of its fund account.
     * Secondary-type amounts go to inventoryIn and primary-type amounts go to inventoryOut, or to
     * the matching details helper.
     */
    fun loadDeposits(report: Activity) {
        // yearFilter is appended as-is to the WHERE clause, so its text must form a valid
        // continuation after "remove = 0".
        val query = "SELECT * FROM deposit where remove = 0 " +
                yearFilter
        val c =
            SupermarketApp.database
                .rawQuery(query, null)
        while (c.moveToNext()) {
            val fundAccountId: Long = getLongColumn(c, "fund_acc_id")
            // Looks up the account type with a separate call for each row; types other than the
            // primary and secondary types are ignored.
            val type: Int = FundAccountRepository.getTypeById(fundAccountId)
            // The stored date text is parsed into a Long so it can be compared with fromDate and
            // toDate; the SQL query does not filter by date here.
            val date =
                AppUtils.parseTimeToLong(
                    getStringColumn(
                        c,
                        DepositTable.dateColumn
                    )
                )
            val price: Double = getDoubleColumn(c, "price")

            if (report is ActivityReportRoot) {
                if (type == FundAccountRepository.getSecondaryType()) {
                    // Taken together, the two branches add the amount when no range is set, or
                    // when fromDate <= date <= toDate. A set range with the date outside it adds
                    // nothing.
                    if (isDateRangeSet && toDate >= date && fromDate <= date)//calc date range
                        // The totals are only added to and never reset here, so calling this twice
                        // without clearing them counts each deposit twice.
                        inventoryIn = AppUtils.addDoubles(inventoryIn, price)
                    else if (!isDateRangeSet)
                        inventoryIn = AppUtils.addDoubles(inventoryIn, price)
                } else if (type == FundAccountRepository.getPrimaryType()) {
                    if (isDateRangeSet && toDate >= date && fromDate <= date)//calc date range
                        inventoryOut = AppUtils.addDoubles(inventoryOut, price)
                    else if (!isDateRangeSet)
                        inventoryOut = AppUtils.addDoubles(inventoryOut, price)
                }
            } else {
                if (report is ActivityReportDetails) {
                    // Deposits into secondary-type accounts feed the depositToFundKey report
                    // through the first-type helper.
                    if (type == FundAccountRepository.getSecondaryType()) {
                        if (isDateRangeSet && toDate >= date && fromDate <= date)
                            addDepositRowsOfFirstType(report, c)
                        else if (!isDateRangeSet)
                            addDepositRowsOfFirstType(report, c)
                    } else if (type == FundAccountRepository.getPrimaryType()) {
                        if (isDateRangeSet && toDate >= date && fromDate <= date)
                            addDepositRowsOfSecondType(report, c)
                        else if (!isDateRangeSet)
                            addDepositRowsOfSecondType(report, c)
                    }
                }

            }
        }
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Inserts the deposit header at the top of excelArray once all data rows are in
                // place.
                addDepositSummary(0)
                report.finish()
            }
        }
    }

    /**
     * Mirrors loadDeposits for withdrawals. Secondary-type amounts go to stockValue and
     * primary-type amounts go to stockCost, with the same in-memory date check.
     */
    fun loadWithdrawals(report: Activity) {
        val query = "SELECT * FROM withdrawal where remove = 0 " +
                yearFilter
        val c =
            SupermarketApp.database
                .rawQuery(query, null)
        while (c.moveToNext()) {
            val fundAccountId: Long = getLongColumn(c, "fund_acc_id")
            val type: Int = FundAccountRepository.getTypeById(fundAccountId)
            val date =
                AppUtils.parseTimeToLong(
                    getStringColumn(
                        c,
                        WithdrawalTable.dateColumn
                    )
                )
            val price: Double = getDoubleColumn(c, "price")

            if (report is ActivityReportRoot) {
                if (type == FundAccountRepository.getSecondaryType()) {
                    if (isDateRangeSet && toDate >= date && fromDate <= date)//calc date range
                        stockValue = AppUtils.addDoubles(stockValue, price)
                    else if (!isDateRangeSet)
                        stockValue = AppUtils.addDoubles(stockValue, price)
                } else if (type == FundAccountRepository.getPrimaryType()) {
                    if (isDateRangeSet && toDate >= date && fromDate <= date)//calc date range
                        stockCost = AppUtils.addDoubles(stockCost, price)
                    else if (!isDateRangeSet)
                        stockCost = AppUtils.addDoubles(stockCost, price)
                }
            } else {
                if (report is ActivityReportDetails) {
                    // The helper pairing is crossed compared with deposits: the secondary type
                    // uses the SecondType helper (withdrawalFromFundKey) and the primary type uses
                    // the FirstType helper (withdrawalFromAccKey).
                    if (type == FundAccountRepository.getSecondaryType()) {
                        if (isDateRangeSet && toDate >= date && fromDate <= date)
                            addWithdrawalRowsOfSecondType(report, c)
                        else if (!isDateRangeSet)
                            addWithdrawalRowsOfSecondType(report, c)
                    } else if (type == FundAccountRepository.getPrimaryType()) {
                        if (isDateRangeSet && toDate >= date && fromDate <= date)
                            addWithdrawalRowsOfFirstType(report, c)
                        else if (!isDateRangeSet)
                            addWithdrawalRowsOfFirstType(report, c)
                    }
                }

            }
        }
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Inserts the withdrawal header at index 0 after the data rows.
                addWithdrawalSummary(0)
                report.finish()
            }
        }
    }

    /**
     * Loads cheques. For the root screen it counts and sums them by which side is
     * Constants.selfId; for the details screen it emits one row per cheque that passes the
     * report's date bounds and title filter.
     */
    fun loadCheques(report: Activity) {
        val query: String
        // When a range is set, SQL restricts rows to ChequeTable.dateColumn between fromMillis and
        // toMillis, and that applies to both screens.
        query = if (!isDateRangeSet) {
            ("SELECT * FROM cheque where remove = 0 " +
                    yearFilter)

        } else {
            ("SELECT * FROM cheque where remove = 0 " +
                    yearFilter + " AND " +
                    ChequeTable.dateColumn + " between " + fromMillis + " AND " + toMillis)

        }
        val c =
            SupermarketApp.database
                .rawQuery(query, null)
        while (c.moveToNext()) {
            // The date column name is taken from BuySellRepo, and the result is used only for the
            // details screen's own date check.
            val date =
                AppUtils.parseTimeToLong(getStringColumn(c, BuySellRepo.dateColumn))
            val receiverId: Long = getLongColumn(c, "receiver_id")
            val payerId: Long = getLongColumn(c, "payer_id")
            val price: Double = getDoubleColumn(c, "amount")

            if (report is ActivityReportRoot) {
                // A cheque paid by self increments serviceQuantity and adds its amount to
                // stockRemaining. The else branch means a cheque with self on both sides is
                // counted only here.
                if (payerId == Constants.selfId) {
                    serviceQuantity += 1
                    stockRemaining = AppUtils.addDoubles(stockRemaining, price)
                } else {
                    // A cheque where neither payer nor receiver is self leaves every root total
                    // unchanged.
                    if (receiverId == Constants.selfId) {
                        serviceCount += 1
                        stockTotal = AppUtils.addDoubles(stockTotal, price)
                    }
                }
            } else {
                if (report is ActivityReportDetails) {
                    // The details screen uses its own getStartDate/getEndDate bounds. A cheque
                    // outside them is still shown when hasDateRange() is false.
                    if (report.getStartDate() <= date && report.getEndDate() >= date) {
                        addChequeRow(report, receiverId, payerId, c)
                    } else if (!report.hasDateRange()) {
                        addChequeRow(report, receiverId, payerId, c)
                    }
                }
            }
        }
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Inserts the cheque header at index 0 after all data rows.
                addChequeSummary(0)
                report.finish()
            }
        }
    }

    /**
     * Sums costs into costTotal and, for the details screen, emits a row per cost carrying the
     * amount that counted. A cost with both from_date and to_date set is spread evenly over its
     * days when a date range is active.
     */
    fun loadCosts(report: Activity) {
        val query =
            "SELECT * FROM cost WHERE remove = 0 " +
                    yearFilter
        val c = SupermarketApp.database.rawQuery(query, null)
        while (c.moveToNext()) {
            val price = getDoubleColumn(c, "price")
            // Zero-priced costs are skipped before any date parsing, so they never produce a row.
            if ((price == 0.0)) continue
            val from =
                AppUtils.parseTimeToLong(getStringColumn(c, "from_date"))
            val to = AppUtils.parseTimeToLong(getStringColumn(c, "to_date"))
            val date =
                AppUtils.parseTimeToLong(getStringColumn(c, CostRepository.dateColumn))
            // Note the argument order: to_date first, then from_date. The per-day share below
            // divides by this result plus one.
            val days = AppUtils.daysBetweenDates(
                getStringColumn(c, "to_date"),
                getStringColumn(c, "from_date")
            )
            if (isDateRangeSet) {
                // The spreading branch runs only when both period dates parsed to non-zero values;
                // otherwise the cost is treated as a single-date entry.
                if (((to != 0L) && (from != 0L))) {
                    // spread the cost evenly over its days
                    val cost = price / (days + 1)
                    // costFg collects only the part of this cost that fell inside the range, and
                    // that part is what the row shows.
                    var costFg = 0.0
                    // If from is after to the loop never runs, costFg stays 0.0 and the cost adds
                    // nothing and gets no row.
                    if (from <= to) {
                        var i = from
                        // Walks every integer from `from` up to `to` inclusive, not only calendar
                        // days, so impossible values between real dates are visited and filtered
                        // out below.
                        while (true) {
                            if (i != 0L) {
                                // The month is read from characters 5–6 and the day from
                                // characters 7–8 of the number's decimal text, so `i` is expected
                                // to have at least eight digits.
                                val month = i.toString().substring(4, 6).toInt()
                                val day = i.toString().substring(6, 8).toInt()
                                // skip day numbers that do not exist in the month
                                if ((month <= 12) && (month > 6 || day < 32) && (month < 7 || day < 31) && day < 33 && month != 0 && day != 0) {
                                    // Only valid days inside fromDate..toDate add the daily share
                                    // to both the global total and this cost's share.
                                    if ((toDate >= i) && (fromDate <= i)) {
                                        costTotal = AppUtils.addDoubles(costTotal, cost)
                                        costFg = AppUtils.addDoubles(costFg, cost)
                                    }
                                }
                            }
                            // The check comes before the increment, so `to` itself is included and
                            // the loop stops there.
                            if ((i == to)) break
                            i += 1
                        }
                    }

                    // A spread cost that got no share inside the range produces no row, even
                    // though its price is non-zero.
                    if (costFg != 0.0 && report is ActivityReportDetails) {
                        if (report.isExportExcel())
                            addCostSummary(getLongColumn(c, "cost_id"), costFg)
                        else
                            createCostRow(c, costFg)
                    }
                } else if (toDate >= date && fromDate <= date) {
                    costTotal = AppUtils.addDoubles(costTotal, price)
                    if (report is ActivityReportDetails) {
                        if (report.isExportExcel())
                            addCostSummary(getLongColumn(c, "cost_id"), price)
                        else
                            createCostRow(c, price)
                    }
                }
            } else {
                // With no range set, every non-zero cost counts in full, whatever its period.
                costTotal = AppUtils.addDoubles(costTotal, price)
                if (report is ActivityReportDetails) {
                    if (report.isExportExcel())
                        addCostSummary(getLongColumn(c, "cost_id"), price)
                    else
                        createCostRow(c, price)
                }
            }
        }
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Inserts the cost header at index 0; the 0.0 amount is ignored in this case.
                addCostSummary(0, 0.0)
                report.finish()
            }
        }
    }

    /**
     * Same as loadFundAccounts but for the secondary type. The root screen stores the row count in
     * purchaseCount, and the details screen uses the balance-style row and the shorter export row.
     */
    fun loadFundAccountsOfOtherType(report: Activity) {
        val query: String
        if (!isDateRangeSet) {
            query = ("SELECT * FROM fund_acc where remove = 0 AND type = " +
                    FundAccountRepository.getSecondaryType() + " ")

        } else {
            query = ("SELECT * FROM fund_acc where remove = 0 AND type = " +
                    FundAccountRepository.getSecondaryType()
                    + " AND " + FundAccountRepository.dateColumn + " between " + fromMillis +
                    " AND " + toMillis)
        }
        val c = SupermarketApp.database.rawQuery(query, null)
        if (report is ActivityReportRoot)
            // Overwrites purchaseCount with the number of matching accounts.
            purchaseCount = c.count
        else {
            if (report is ActivityReportDetails) {
                while (c.moveToNext()) {
                    if (report.isExportExcel()) {
                        addFundAccountTotalsRow(getLongColumn(c, "fund_acc_id"))
                    } else {
                        createFundAccountBalanceRow(c)
                    }
                }
            }
        }
        c.close()
        if (report is ActivityReportDetails) {
            if (report.isExportExcel()) {
                // Inserts the shorter six-column header at index 0 after the account rows.
                addFundAccountTotalsRow(0)
                report.finish()
            }
        }
    }

    /**
     * Builds a list row for one primary-type fund account from the cursor's current position, adds
     * it to the shared reportItems list and also returns it.
     */
    fun createFundAccountRow(c: Cursor): ActivityReportDetails.ReportItem {
        val deposit: Double = getDoubleColumn(c, "deposit")
        val withdrawal: Double = getDoubleColumn(c, "withdrawal")
        // Balance is deposit minus withdrawal, for example 1500.0 deposit and 400.0 withdrawal
        // give 1100.0.
        val balance = AppUtils.addDoubles(deposit, -withdrawal)
        val item = ActivityReportDetails.ReportItem()
        // extraValue holds this row's id and extraKey names the id column; together with
        // activityClass they describe which screen and record the row points to.
        item.extraValue = getLongColumn(c, "fund_acc_id")
        item.title =
            SupermarketApp.context.getString(R.string.financial_account) + " : " + AppUtils.wrapBold(
                getStringColumn(c, "name")
            )
        item.subtitle =
            SupermarketApp.context.getString(R.string.account_balance) + " : " + AppUtils.wrapBold(
                PriceFormatter.formatNumber(balance) + " " +
                        currency
            )
        item.imageUrl = "fund_acc_"
        item.activityClass = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.footer = SupermarketApp.context.getString(R.string.click_for_details_of_fund)
        // Stores the cursor's Person.personIdColumn value through setQuantity.
        item.setQuantity(getLongColumn(c, Person.personIdColumn))
        // Appends to a shared list, so rows accumulate across calls until that list is cleared
        // elsewhere.
        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Writes one export row per account. An id of 0 writes the eleven-column header instead and
     * inserts it at the front, so the header's cell order must stay aligned with the data cells
     * below.
     */
    fun addFundAccountDetailsRow(accountId: Long) {
        if (accountId == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.uniqueIdentifier))
            row.addCell(SupermarketApp.context.getString(R.string.name))
            row.addCell(SupermarketApp.context.getString(R.string.accountOwner))
            row.addCell(SupermarketApp.context.getString(R.string.deposit))
            row.addCell(SupermarketApp.context.getString(R.string.withdrawal))
            row.addCell(SupermarketApp.context.getString(R.string.balance))
            row.addCell(SupermarketApp.context.getString(R.string.cardNumber))
            row.addCell(SupermarketApp.context.getString(R.string.accountNumber))
            row.addCell(SupermarketApp.context.getString(R.string.shabaNumber))
            row.addCell(SupermarketApp.context.getString(R.string.branchNumber))
            row.addCell(SupermarketApp.context.getString(R.string.desc))
            excelArray.add(0, row)
        } else {
            // Reloads the account by id through Records, so the exported values come from that
            // record rather than from the report cursor.
            val fundAccount = Records.fundAccountById(accountId)
            val row = XlsRow()
            row.addCell("" + fundAccount.id)
            row.addCell(fundAccount.name)
            row.addCell(fundAccount.ownerName)
            row.addCell("" + fundAccount.deposit)
            row.addCell("" + fundAccount.withdrawal)
            row.addCell("" + fundAccount.balance)
            row.addCell("" + fundAccount.cardNumber)
            row.addCell("" + fundAccount.accountNumber)
            row.addCell("" + fundAccount.shabaNumber)
            row.addCell("" + fundAccount.bankBranch)
            row.addCell("" + fundAccount.description)
            excelArray.add(row)
        }
    }

    /**
     * Builds a list row for the cheque at the cursor's current position. The label says payer when
     * self is the receiver and payee otherwise.
     */
    fun createChequeRow(c: Cursor): ActivityReportDetails.ReportItem {
        val payerId: Long = getLongColumn(c, "payer_id")
        val receiverId: Long = getLongColumn(c, "receiver_id")
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = getLongColumn(c, "cheque_id")
        // Math.max picks the larger of the two ids, so the name shown is the other party only when
        // Constants.selfId is lower than that party's id.
        if (receiverId == Constants.selfId)
            item.title =
                SupermarketApp.context.getString(R.string.payerName) + " : " + Person.getName(
                    Math.max(
                        payerId,
                        receiverId
                    )
                )
        else
            item.title =
                SupermarketApp.context.getString(R.string.payeeName) + " : " + Person.getName(
                    Math.max(
                        payerId,
                        receiverId
                    )
                )
        item.subtitle = SupermarketApp.context.getString(R.string.amount) + " : " + PriceFormatter.formatPlain(
            getDoubleColumn(c, "amount")
        ) + " " +
                currency
        item.detail =
            SupermarketApp.context.getString(R.string.date) + " : " + AppUtils.wrapBold(
                getStringColumn(c, WithdrawalTable.dateColumn)
            )
        item.imageUrl = "cheque_"
        item.activityClass = ActivityViewCheque::class.java
        item.extraKey = "cheque_id"
        item.footer = SupermarketApp.context.getString(R.string.details_of_cheque)
        item.setQuantity(getLongColumn(c, Person.personIdColumn))

        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Writes one eleven-cell cheque export row, or the matching header at index 0 when the id is
     * 0. The status column is produced from the cheque's passed value by ChequeTable.getTypeLabel.
     */
    fun addChequeSummary(chequeId: Long) {
        if (chequeId == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.uniqueIdentifier))
            row.addCell(SupermarketApp.context.getString(R.string.payerName))
            row.addCell(SupermarketApp.context.getString(R.string.payeeName))
            row.addCell(SupermarketApp.context.getString(R.string.amount))
            row.addCell(SupermarketApp.context.getString(R.string.chequeStatus))
            row.addCell(SupermarketApp.context.getString(R.string.owner_of_the_cheque))
            row.addCell(SupermarketApp.context.getString(R.string.dueDate))
            row.addCell(SupermarketApp.context.getString(R.string.bank_name))
            row.addCell(SupermarketApp.context.getString(R.string.chequeNo))
            row.addCell(SupermarketApp.context.getString(R.string.transfer_to))
            row.addCell(SupermarketApp.context.getString(R.string.memo))
            excelArray.add(0, row)
        } else {
            val cheque = Records.chequeById(chequeId)
            val row = XlsRow()
            row.addCell("" + cheque.id)
            row.addCell(Person.getName(cheque.payerId))
            row.addCell(Person.getName(cheque.receiverId))
            row.addCell("" + cheque.amount)
            row.addCell(ChequeTable.getTypeLabel(cheque.passed))
            row.addCell("" + cheque.holderName)
            row.addCell("" + cheque.dueDate)
            row.addCell(cheque.bankName)
            row.addCell(cheque.chequeNumber)
            row.addCell(Person.getName(cheque.transferToId))
            row.addCell(cheque.memo)
            excelArray.add(row)
        }
    }

    /**
     * Builds a list row for the cost at the cursor. totalPrice is the amount that counted for the
     * report, which can be only the in-range share rather than the stored price.
     */
    fun createCostRow(c: Cursor, totalPrice: Double): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()

        val from =
            getStringColumn(c, "from_date")
        val to = getStringColumn(c, "to_date")
        val date = getStringColumn(c, CostRepository.dateColumn)

        item.extraValue = getLongColumn(c, "cost_id")
        item.title = SupermarketApp.context.getString(R.string.cost) + " : " +
                AppUtils.wrapBold(getStringColumn(c, "name"))
        item.subtitle =
            SupermarketApp.context.getString(R.string.fare) + " : " + PriceFormatter.formatPlain(
                totalPrice
            ) + " " + currency
        // A cost with empty from and to texts shows its registration date; otherwise the row shows
        // the from–to period.
        if (from.length == 0 && to.length == 0)
            item.detail = SupermarketApp.context.getString(R.string.registration_date) + " : " + AppUtils.wrapBold(date)
        else
            item.detail =
                SupermarketApp.context.getString(R.string.from_date_title) + " : " + AppUtils.wrapBold(from) + "  " +
                        SupermarketApp.context.getString(R.string.to_date) + " : " + AppUtils.wrapBold(to)
        item.imageUrl = "cost_"
        item.activityClass = ActivityViewCost::class.java
        item.extraKey = "cost_id"
        item.footer = SupermarketApp.context.getString(R.string.details_of_cost)

        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Writes a six-cell cost export row, or the header at index 0 when costId is 0.
     */
    fun addCostSummary(costId: Long, fare: Double) {
        if (costId == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.cost))
            row.addCell(SupermarketApp.context.getString(R.string.cost_price) + " " + currency)
            row.addCell(SupermarketApp.context.getString(R.string.from_date))
            row.addCell(SupermarketApp.context.getString(R.string.to_date))
            row.addCell(SupermarketApp.context.getString(R.string.description))
            row.addCell(SupermarketApp.context.getString(R.string.memo))
            excelArray.add(0, row)
        } else {
            val cost = Records.costById(costId)
            val row = XlsRow()
            row.addCell(cost.name)
            // The exported price is the fare passed in by loadCosts, which can be a partial share,
            // while the dates come from the stored record.
            row.addCell("" + fare)
            row.addCell(cost.fromDate)
            row.addCell(cost.toDate)
            row.addCell(cost.note)
            row.addCell(cost.description)
            excelArray.add(row)
        }
    }

    /**
     * Writes a six-cell deposit export row from the record loaded by id, or the header at index 0
     * when the id is 0.
     */
    fun addDepositSummary(id: Long) {
        if (id == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.uniqueIdentifier))
            row.addCell(SupermarketApp.context.getString(R.string.fund_account_id))
            row.addCell(SupermarketApp.context.getString(R.string.fare))
            row.addCell(SupermarketApp.context.getString(R.string.date))
            row.addCell(SupermarketApp.context.getString(R.string.desc))
            row.addCell(SupermarketApp.context.getString(R.string.fund_title))
            excelArray.add(0, row)
        } else {
            val record = Records.depositById(id)
            val row = XlsRow()
            row.addCell("" + id)
            row.addCell(FundAccountRepository.getNameById(record.fundAccountId))
            row.addCell("" + record.price)
            row.addCell("" + record.note)
            row.addCell("" + record.description)
            // The last cell comes from DepositTable.describeById for the same deposit id.
            row.addCell("" + DepositTable.describeById(id))
            excelArray.add(row)
        }
    }

    /**
     * Builds a list row for the deposit at the cursor, showing the receiving account's name
     * (looked up by fund_acc_id), the formatted price and the date.
     */
    fun createDepositRow(c: Cursor): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = getLongColumn(c, "deposit_id")
        item.title =
            SupermarketApp.context.getString(R.string.incomingFundAccount) + " : " +
                    FundAccountRepository.getNameById(getLongColumn(c, "fund_acc_id"))
        item.subtitle =
            SupermarketApp.context.getString(R.string.innerIncomeValue) +
                    " : " + PriceFormatter.formatPlain(getDoubleColumn(c, "price")) +
                    " " + currency
        item.detail =
            SupermarketApp.context.getString(R.string.date) + " : " + AppUtils.wrapBold(
                getStringColumn(c, DepositTable.dateColumn)
            )
        item.imageUrl = "deposit_"
        item.activityClass = ActivityViewDeposit::class.java
        item.extraKey = "deposit_id"
        item.footer = SupermarketApp.context.getString(R.string.details_of_deposit)
        item.setQuantity(getLongColumn(c, Person.personIdColumn))

        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Like createFundAccountRow but with the labels and footer used for secondary-type accounts;
     * the balance is again deposit minus withdrawal.
     */
    fun createFundAccountBalanceRow(c: Cursor): ActivityReportDetails.ReportItem {
        val deposit: Double = getDoubleColumn(c, "deposit")
        val withdrawal: Double = getDoubleColumn(c, "withdrawal")
        val balance = AppUtils.addDoubles(deposit, -withdrawal)

        val item = ActivityReportDetails.ReportItem()
        item.extraValue = getLongColumn(c, "fund_acc_id")
        item.title =
            SupermarketApp.context.getString(R.string.incoming_fund) + " : " + AppUtils.wrapBold(
                getStringColumn(c, "name")
            )
        item.subtitle =
            SupermarketApp.context.getString(R.string.fund_balance) + " : " + AppUtils.wrapBold(
                PriceFormatter.formatNumber(
                    balance
                ) + " " +
                        currency
            )
        item.imageUrl = "fund_acc_"
        item.activityClass = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.footer = SupermarketApp.context.getString(R.string.details_of_deposit_INcomingFund)
        item.setQuantity(getLongColumn(c, Person.personIdColumn))

        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Shorter six-column export used by loadFundAccountsOfOtherType. Id 0 inserts the header at
     * the front; any other id appends the account loaded by Records.
     */
    fun addFundAccountTotalsRow(accountId: Long) {
        if (accountId == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.uniqueIdentifier))
            row.addCell(SupermarketApp.context.getString(R.string.name))
            row.addCell(SupermarketApp.context.getString(R.string.deposit))
            row.addCell(SupermarketApp.context.getString(R.string.withdrawal))
            row.addCell(SupermarketApp.context.getString(R.string.balance))
            row.addCell(SupermarketApp.context.getString(R.string.desc))
            excelArray.add(0, row)
        } else {
            val fundAccount = Records.fundAccountById(accountId)
            val row = XlsRow()
            row.addCell("" + fundAccount.id)
            row.addCell(fundAccount.name)
            row.addCell("" + fundAccount.deposit)
            row.addCell("" + fundAccount.withdrawal)
            row.addCell("" + fundAccount.balance)
            row.addCell("" + fundAccount.description)
            excelArray.add(row)
        }
    }

    /**
     * Writes a six-cell withdrawal export row, or the header at index 0 when the id is 0; the last
     * cell comes from WithdrawalTable.getDescription.
     */
    fun addWithdrawalSummary(id: Long) {
        if (id == 0L) {
            val row = XlsRow()
            row.addCell(SupermarketApp.context.getString(R.string.uniqueIdentifier))
            row.addCell(SupermarketApp.context.getString(R.string.fund_account_id))
            row.addCell(SupermarketApp.context.getString(R.string.fare))
            row.addCell(SupermarketApp.context.getString(R.string.date))
            row.addCell(SupermarketApp.context.getString(R.string.desc))
            row.addCell(SupermarketApp.context.getString(R.string.fund_title))
            excelArray.add(0, row)
        } else {
            val record = Records.withdrawalById(id)
            val row = XlsRow()
            row.addCell("" + id)
            row.addCell(FundAccountRepository.getNameById(record.fundAccountId))
            row.addCell("" + record.price)
            row.addCell("" + record.note)
            row.addCell("" + record.description)
            row.addCell("" + WithdrawalTable.getDescription(id))
            excelArray.add(row)
        }
    }

    /**
     * Builds a list row for the withdrawal at the cursor, showing the source account's name, the
     * formatted price and the date.
     */
    fun createWithdrawalRow(c: Cursor): ActivityReportDetails.ReportItem {
        val item = ActivityReportDetails.ReportItem()
        item.extraValue = getLongColumn(c, "withdrawal_id")
        item.title =
            SupermarketApp.context.getString(R.string.outgoingFundAccount) + " : " +
                    FundAccountRepository.getNameById(getLongColumn(c, "fund_acc_id"))
        item.subtitle =
            SupermarketApp.context.getString(R.string.outgoingValues) +
                    " : " + PriceFormatter.formatPlain(getDoubleColumn(c, "price")) +
                    " " + currency
        item.detail = SupermarketApp.context.getString(R.string.date) + " : " + AppUtils.wrapBold(
            getStringColumn(c, WithdrawalTable.dateColumn)
        )
        item.imageUrl = "withdrawal_"
        item.activityClass = ActivityViewWithdrawal::class.java
        item.extraKey = "withdrawal_id"
        item.footer = SupermarketApp.context.getString(R.string.details_of_withdrawal)
        item.setQuantity(getLongColumn(c, Person.personIdColumn))

        ActivityReportDetails.reportItems.add(item)
        return item
    }

    /**
     * Recomputes netBalance from scratch as the sum of price × input over in_out rows, within the
     * date range when one is set.
     */
    fun sumInputOutputValues() {
        // Unlike the other totals, this one is reset first, so calling the function again gives
        // the same result instead of adding twice.
        netBalance = 0.0

        val query =
            "SELECT * FROM in_out WHERE remove = 0 " +
                    yearFilter

        val c = SupermarketApp.database.rawQuery(query, null)
        while (c.moveToNext()) {
            val ioId = getLongColumn(c, "invoice_cost_id")
            // Rows with invoice_cost_id 0 are left out of the sum.
            if (ioId == 0L) continue
            val inputPrice = getDoubleColumn(c, "price")
            val inputQuantity = getDoubleColumn(c, "input")
            // A zero price or zero input quantity contributes nothing, so such rows are skipped
            // before their date is parsed.
            if (inputPrice == 0.0 || inputQuantity == 0.0) continue

            val date =
                AppUtils.parseTimeToLong(getStringColumn(c, InOutDao.dateColumn))
            if (isDateRangeSet) {
                // Example: price 2.5 and input 4.0 inside the range add 10.0 to netBalance.
                if (toDate >= date && fromDate <= date)
                    netBalance = AppUtils.addDoubles(netBalance, inputPrice * inputQuantity)
            } else
                netBalance = AppUtils.addDoubles(netBalance, inputPrice * inputQuantity)
        }
        c.close()
    }

    /**
     * Adds service_fix_price from in_out rows with service_id > 0 into serviceCost, within the
     * range when one is set.
     */
    fun sumServiceFixPrices() {
        val query =
            "SELECT * FROM in_out WHERE remove = 0 and service_id > 0 " +
                    yearFilter
        // serviceCost is not reset here, so the caller's starting value is kept and added to.
        var serviceFixPrice: Double
        var date: Long
        val c = SupermarketApp.database.rawQuery(query, null)
        while (c.moveToNext()) {
            serviceFixPrice = getDoubleColumn(c, "service_fix_price")
            // Rows with a zero fixed price are skipped before their date is parsed.
            if (serviceFixPrice == 0.0) continue
            date = AppUtils.parseTimeToLong(getStringColumn(c, InOutDao.dateColumn))
            // The same inclusive fromDate..toDate check as the other in-memory filters; with no
            // range set, every row counts.
            if (isDateRangeSet) {
                if (toDate >= date && fromDate <= date)
                    serviceCost = AppUtils.addDoubles(serviceCost, serviceFixPrice)
            } else
                serviceCost = AppUtils.addDoubles(serviceCost, serviceFixPrice)

        }
        c.close()
    }
}
