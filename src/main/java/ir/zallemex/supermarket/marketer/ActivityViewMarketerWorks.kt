/*
 * Builds a screen that lists what other users, or one named marketer, created, edited or removed
 * across the shop's tables, and lets the user export that list or a sales report as PDF or Excel.
 * onCreate reads the optional marketer name, which sets isMarketerMode, then sets up the list and
 * calls loadData. loadData goes through G.syncManager().sync, whose callback runs
 * loadRowsFromDatabase; that scans eleven tables, appends ActivityRow items to the shared rows
 * list, sorts them newest first and notifies the adapter. RowAdapter draws each row and opens the
 * matching details screen on tap. The export popup either converts the loaded rows or rebuilds
 * sale rows from buy_sell in a background task through buildExportRows.
 */
package ir.zallemex.supermarket.marketer

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import fundacc.FundAccDao
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellDao
import ir.zallemex.supermarket.cheque.ChequeDao
import ir.zallemex.supermarket.cost.CostDao
import ir.zallemex.supermarket.fund_acc.deposit.DepositDao
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalDao
import ir.zallemex.supermarket.person.buy_sell.BuySellDao
import ir.zallemex.supermarket.person.pay_recive.PayReciveDao
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import tools.ArrayToPDF
import tools.ImageLoader
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.excel.xls.ExcelExporter
import tools.excel.xls.ExcelRow
import tools.AppUtils
import tools.BackgroundTask
import tools.CursorUtils
import tools.MoneyFormatter
import tools.Constants
import java.util.ArrayList

/**
 * Screen state lives in three fields that every part reads: rows (filled by loadRowsFromDatabase,
 * drawn by RowAdapter, copied by the activity exports), isMarketerMode and marketerName (both set
 * once in onCreate and used by every filter and export title).
 */
class ActivityViewMarketerWorks : ActivityRoot() {
    /**
     * Looked up and configured in onCreate; the !! uses there rely on the layout
     * activity_recycle_view2 holding a view with id recycler_view.
     */
    private var recyclerView: MyRecyclerView? = null

    /**
     * Created in onCreate before loadData runs; refreshData and loadRowsFromDatabase call it with
     * !!, so neither may run before onCreate has set it.
     */
    var adapter: RowAdapter? = null
    /**
     * Backing list of the RecyclerView, shared by the adapter and the export methods.
     * loadRowsFromDatabase only appends to it, so a reload must clear it first, as refreshData
     * does, or every entry would appear twice.
     */
    val rows = ArrayList<ActivityRow>()


    /**
     * True when a marketer user name was passed in the intent. Then each table keeps only records
     * whose creator or editor equals marketerName; otherwise it keeps records whose creator or
     * editor differs from the logged-in Login.userName.
     */
    var isMarketerMode = false


    /**
     * Loading dialog of the sales export in progress: set by exportSellPdf or startSellExcelExport
     * before the background work starts and hidden by writeSellPdf or writeSellExcel in the
     * completion callback. Only one reference is kept, so it belongs to the most recently started
     * sales export.
     */
    private var exportDialog: Dialog? = null

    // Fills rowAll with the sales of the selected marketer, or with the sales of all other users.
    fun buildExportRows(rowAll: ArrayList<ExcelRow>?) {
        // A null argument is replaced here by a local list; the caller's reference is not changed,
        // so callers that want the rows back pass their own list, as both sales exports do.
        var rowAll = rowAll


        if (rowAll == null) {
            rowAll = ArrayList<ExcelRow>()
        }

        // Any rows left in the list are dropped, so the list ends up holding exactly one header
        // row followed by the matching sales.
        rowAll.clear()
        // Header row with six cells. Each data row below fills the same six positions in this
        // order: buyer name, amount, pay, marketer column, sale date, creator.
        val row1 = ExcelRow()
        val rowAllTop = ArrayList<String>()
        rowAllTop.add("" + getString(R.string.person_name))
        rowAllTop.add("" + getString(R.string.sell_sum_price))
        rowAllTop.add("" + getString(R.string.customer_paye))
        rowAllTop.add("" + getString(R.string.marketer_name))
        rowAllTop.add("" + getString(R.string.sell_date))
        rowAllTop.add("" + getString(R.string.more_info))

        row1.cells = rowAllTop
        rowAll.add(row1);

        // Read once, before the loop, so every row in one export is compared with the same
        // logged-in user name.
        val userInfo = Login.userName

        run {

            // The whole buy_sell table is read and filtered row by row in Kotlin rather than in
            // SQL, so the cost grows with the number of sales.
            val cursor1 = G.database.rawQuery("SELECT * FROM  buy_sell", null)
            while (cursor1.moveToNext()) {

                val buySellId = CursorUtils.getLong(cursor1, "buy_sell_id")
                // Records whose buy_sell_id reads as 0 are skipped and never reach the export.
                if (buySellId == 0L) {
                    continue
                }

                // Sales with status 1 are left out of the sales export, while the activity list
                // further down keeps them and marks them as removed.
                val status = CursorUtils.getInt(cursor1, Person.statusColumn)
                if (status == 1) {
                    continue
                }

                // creator decides whether a sale is included; marketer is only copied into the
                // fourth cell.
                val creator = CursorUtils.getString(cursor1, BuySellDao.creatorColumn)
                val marketer = CursorUtils.getString(cursor1, BuySellDao.marketerColumn)





                // In marketer mode the test is marketerName against the creator column, not
                // against the marketer column. For example, a sale created by user A whose
                // marketer column says B appears in A's report only.
                if (isMarketerMode) {
                    if (marketerName == creator) {
                        val row = ExcelRow()
                        val rowDateInfo = ArrayList<String>()
                        // The amount and pay cells are Doubles turned into text by string
                        // concatenation, so a sale of 250000 with 100000 paid gives the cells
                        // "250000.0" and "100000.0" with no money formatting.
                        rowDateInfo.add(Person.nameById(CursorUtils.getLong(cursor1, "buyer_id")))
                        rowDateInfo.add("" + CursorUtils.getDouble(cursor1, "amount"))
                        rowDateInfo.add("" + CursorUtils.getDouble(cursor1, "pay"))
                        rowDateInfo.add(marketer)
                        rowDateInfo.add(CursorUtils.getString(cursor1, BuySellDao.dateColumn))
                        rowDateInfo.add(creator)
                        row.cells = rowDateInfo


                        rowAll.add(row)
                    }
                } else {
                    // In all-users mode the logged-in user's own sales are skipped, so the report
                    // lists only sales created by someone else.
                    if (creator == userInfo) {
                        continue
                    }
                    val row = ExcelRow()
                    val rowDateInfo = ArrayList<String>()
                    rowDateInfo.add(Person.nameById(CursorUtils.getLong(cursor1, "buyer_id")))
                    rowDateInfo.add("" + CursorUtils.getDouble(cursor1, "amount"))
                    rowDateInfo.add("" + CursorUtils.getDouble(cursor1, "pay"))
                    rowDateInfo.add(marketer)
                    rowDateInfo.add(CursorUtils.getString(cursor1, BuySellDao.dateColumn))
                    rowDateInfo.add(creator)
                    row.cells = rowDateInfo


                    rowAll.add(row)

                }
            }
            // Closed after the loop; the cursor is only released once all rows have been read.
            cursor1.close()
        }


    }


    /**
     * Pull-to-refresh entry point. The list is emptied and the adapter told at once so the old
     * entries vanish while the reload runs; this clearing is what keeps loadRowsFromDatabase,
     * which only appends, from duplicating entries.
     */
    fun refreshData() {
        rows.clear()
        adapter!!.notifyDataSetChanged()

        // loadData runs inside BackgroundTask; the lambda passed to start notifies the adapter
        // again and stops the swipe spinner, so both happen whether or not rows were added.
        BackgroundTask(Runnable { loadData() }, activity()).start {
            adapter!!.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Loading always goes through the sync manager: the rows are read in its callback, so what is
     * shown depends on the sync call completing and invoking that callback.
     */
    fun loadData() {


        // The second argument is passed as true; the lambda is the callback in which all local
        // tables are read into rows.
        G.syncManager().sync(
            activity(), true
        ) { loadRowsFromDatabase() }
    }

    // Collects what the marketers created and edited in every table, newest first.
    private fun loadRowsFromDatabase() {
        // The done message is shown at the start of the scan, before any row has been read.
        AppUtils.showMessage(R.string.done)
        // Captured once so all eleven table scans compare against the same logged-in user name.
        val userInfo = Login.userName


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Each table block below follows the same pattern: skip id 0, read editor, creator,
            // created and updated times and status, then add up to two ActivityRow items, one for
            // creation and one for the last edit.
            val cursor1 = G.database.rawQuery("SELECT * FROM  person", null)
            while (cursor1.moveToNext()) {

                val personId = CursorUtils.getLong(cursor1, "person_id")
                // A person_id of 0 is skipped, so such a row never gets an entry or a details
                // link.
                if (personId == 0L) {
                    continue
                }

                // The row's audit fields are read before the mode test because both branches use
                // them.
                editor = CursorUtils.getString(cursor1, Person.editorColumn)
                creator = CursorUtils.getString(cursor1, Person.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, Person.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, Person.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, Person.statusColumn)


                // Both modes can add two rows for the same record; the conditions are independent,
                // not else-if, so creation and edit are listed separately.
                if (isMarketerMode) {

                    // Creation entry: added when the marketer created the person, whatever the
                    // status.
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = personId
                        row.title =
                            getString(R.string.new_customer) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        // A record with status 1 keeps its creation entry and gets the localized
                        // removed text appended in brackets to its title.
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }
                        // The creation entry is dated by the created time, which is also its sort
                        // key in the final newest-first sort.
                        row.date = createTime
                        row.type = "person"
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_people
                        // In marketer mode the detail is only the formatted date, because the
                        // marketer's name is already in the toolbar title.
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    // Edit entry: needs the marketer as editor and an update later than creation.
                    // With createTime 1000 and updateTime 1000 no edit entry is made; with
                    // updateTime 1500 a second entry dated 1500 is added.
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = personId
                        row.date = updateTime
                        // For the edit entry, status 1 switches the title to the remove wording,
                        // so the last change of a removed record is shown as its removal.
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_person) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        } else {
                            row.title =
                                getString(R.string.edit_customer) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        }

                        row.type = "person"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_people
                        row.detail = updateTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }

                } else {
                    // All-users mode: records created by anyone other than the logged-in user
                    // produce a creation entry.
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = personId
                        row.title =
                            getString(R.string.new_customer) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }
                        row.date = createTime
                        row.type = "person"
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_people
                        // Here the detail names who acted, since the list mixes many users; for
                        // person, buy_sell, pay_recive, cheque and back_buy_sell the name and date
                        // are joined by a space, for the other tables by a newline.
                        row.detail =
                            getString(R.string.by) + " : " + creator + " " + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    // Edit entry for other users: the editor must differ from the logged-in user
                    // and the update must be later than the creation, exactly as in marketer mode.
                    if (editor != userInfo && updateTime > createTime) {

                        val row = ActivityRow()
                        row.id = personId
                        row.date = updateTime
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_person) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        } else {
                            row.title =
                                getString(R.string.edit_customer) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        }

                        row.type = "person"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_people
                        row.detail =
                            getString(R.string.by) + " : " + editor + " " + updateTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }

                }

            }
            cursor1.close()
        }





        run {
            var status: Int
            var editor: String
            var creator: String
            var marketer: String
            var createTime: Long
            var updateTime: Long
            // Sales block: same pattern as the person block, with the sale amount in the title
            // instead of a name.
            val cursor1 = G.database.rawQuery("SELECT * FROM  buy_sell", null)
            while (cursor1.moveToNext()) {

                val Id = CursorUtils.getLong(cursor1, "buy_sell_id")
                if (Id == 0L) {
                    continue
                }

                editor = CursorUtils.getString(cursor1, BuySellDao.editorColumn)
                creator = CursorUtils.getString(cursor1, BuySellDao.creatorColumn)
                marketer = CursorUtils.getString(cursor1, BuySellDao.marketerColumn)
                createTime = CursorUtils.getLong(cursor1, BuySellDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, BuySellDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, Person.statusColumn)


                if (isMarketerMode) {


                    // Sale creation entry, matched on the creator column, not on the marketer
                    // column.
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = Id
                        // The amount goes through MoneyFormatter, then AppUtils.toPersian, and the
                        // currency unit from G is appended after a space.
                        row.title =
                            getString(R.string.new_sell) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "amount"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "buy_sell"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_buy
                        // Sale creation detail in marketer mode carries the marketer column before
                        // the date; trimIndent removes common leading whitespace from that text.
                        row.detail = (marketer + " " + AppUtils.formatDate(createTime)).trimIndent()
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = Id
                        row.date = updateTime
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_sell) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_sell) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        }

                        row.type = "buy_sell"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_buy
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }

                } else {
                    // In all-users mode a sale appears when someone other than the logged-in user
                    // created it, regardless of who is named as marketer.
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = Id
                        row.title =
                            getString(R.string.new_sell) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "amount"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "buy_sell"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_buy
                        row.detail =
                            getString(R.string.by) + " : " + creator + " " + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {

                        val row = ActivityRow()
                        row.id = Id
                        row.date = updateTime
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_sell) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_sell) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        }

                        row.type = "buy_sell"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_buy
                        row.detail =
                            getString(R.string.by) + " : " + editor + " " + updateTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }

                }


            }
            cursor1.close()
        }



        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Payment and receipt block: titles show the formatted amount; rows get the bankcard
            // icon, which cost rows also use.
            val cursor1 = G.database.rawQuery("SELECT * FROM  pay_recive", null)
            while (cursor1.moveToNext()) {

                val payReciveId = CursorUtils.getLong(cursor1, "pay_recive_id")
                if (payReciveId == 0L) {
                    continue
                }

                editor = CursorUtils.getString(cursor1, PayReciveDao.editorColumn)
                creator = CursorUtils.getString(cursor1, PayReciveDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, PayReciveDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, PayReciveDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, PayReciveDao.statusColumn)



                if (isMarketerMode) {

                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = payReciveId
                        row.title =
                            getString(R.string.new_pay) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "amount"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "pay_recive"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = payReciveId
                        row.date = updateTime
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_pay) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_pay) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        }

                        row.type = "pay_recive"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }

                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = payReciveId
                        row.title =
                            getString(R.string.new_pay) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "amount"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "pay_recive"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail =
                            getString(R.string.by) + " : " + creator + " " + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {

                        val row = ActivityRow()
                        row.id = payReciveId
                        row.date = updateTime
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_pay) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_pay) + " : " +
                                        AppUtils.toPersian(
                                            MoneyFormatter.format(
                                                CursorUtils.getDouble(
                                                    cursor1,
                                                    "amount"
                                                )
                                            )
                                        ) +
                                        " " + G.currencyUnit()
                        }

                        row.type = "pay_recive"


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail =
                            getString(R.string.by) + " : " + editor + " " + updateTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }

                }


            }
            cursor1.close()
        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Product block: titles show the product name from the name column.
            val cursor1 = G.database.rawQuery("SELECT * FROM  product", null)
            while (cursor1.moveToNext()) {

                val productId = CursorUtils.getLong(cursor1, "product_id")
                if (productId == 0L) {
                    continue
                }

                editor = CursorUtils.getString(cursor1, Product.editorColumn)
                creator = CursorUtils.getString(cursor1, Product.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, Product.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, Product.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, Product.statusColumn)




                if (isMarketerMode) {
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = productId
                        row.title =
                            getString(R.string.new_product) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "product"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_box
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = productId
                        row.date = updateTime
                        row.type = "product"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_product) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        } else {
                            row.title =
                                getString(R.string.edit_products) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_box
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = productId
                        row.title =
                            getString(R.string.new_product) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "product"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_box
                        // Product and later blocks put a newline between user and date; the
                        // ViewHolder turns single-line off, so such details take two lines in the
                        // list.
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = productId
                        row.date = updateTime
                        row.type = "product"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_product) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        } else {
                            row.title =
                                getString(R.string.edit_products) + " : " +
                                        AppUtils.toPersian(
                                            CursorUtils.getString(
                                                cursor1,
                                                "name"
                                            )
                                        )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_box
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()
        }

        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Stock input and output block; titles show the product name looked up by product_id.
            val cursor1 = G.database.rawQuery("SELECT * FROM  in_out", null)

            while (cursor1.moveToNext()) {

                val inOutId = CursorUtils.getLong(cursor1, "in_out_id")
                if (inOutId == 0L) {
                    continue
                }
                // Records with a positive buy_sell_id are skipped, so only inputs and outputs not
                // tied to a sale are listed here.
                if (CursorUtils.getLong(cursor1, "buy_sell_id") > 0) {
                    continue

                }

                editor = CursorUtils.getString(cursor1, InOutDao.editorColumn)
                creator = CursorUtils.getString(cursor1, InOutDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, InOutDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, InOutDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, InOutDao.statusColumn)

                // Looked up once per record before the mode branches, so the creation and edit
                // entries of the same record show the same product name.
                val productName =
                    Product.nameById(CursorUtils.getLong(cursor1, "product_id"))

                if (isMarketerMode) {

                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = inOutId
                        row.title = getString(R.string.new_input) + " : " + AppUtils.toPersian(
                            productName
                        )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "in_out"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_input
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = inOutId
                        row.date = updateTime
                        row.type = "in_out"
                        if (status == 1) {
                            row.title = getString(R.string.remove_input) + " : " + AppUtils.toPersian(
                                productName
                            )
                        } else {
                            row.title = getString(R.string.edit_input) + " : " + AppUtils.toPersian(
                                productName
                            )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_input
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = inOutId
                        row.title = getString(R.string.new_input) + " : " + AppUtils.toPersian(
                            productName
                        )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "in_out"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_input
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = inOutId
                        row.date = updateTime
                        row.type = "in_out"
                        if (status == 1) {
                            row.title = getString(R.string.remove_input) + " : " + AppUtils.toPersian(
                                productName
                            )
                        } else {
                            row.title = getString(R.string.edit_input) + " : " + AppUtils.toPersian(
                                productName
                            )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_input
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Fund account block; titles use the account name and the ic_fund icon.
            val cursor1 = G.database.rawQuery("SELECT * FROM  fund_acc", null)

            while (cursor1.moveToNext()) {

                val fundAccId = CursorUtils.getLong(cursor1, "fund_acc_id")
                if (fundAccId == 0L) {
                    continue
                }

                editor = CursorUtils.getString(cursor1, FundAccDao.editorColumn)
                creator = CursorUtils.getString(cursor1, FundAccDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, FundAccDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, FundAccDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, FundAccDao.statusColumn)
                if (isMarketerMode) {


                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = fundAccId
                        row.title =
                            getString(R.string.new_fund_acc) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "fund_acc"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_fund
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = fundAccId
                        row.date = updateTime
                        row.type = "fund_acc"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_fund_acc) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1, "name"
                                    )
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_fund_acc) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1, "name"
                                    )
                                )
                        }
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_fund
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = fundAccId
                        row.title =
                            getString(R.string.new_fund_acc) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )
                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "fund_acc"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_fund
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = fundAccId
                        row.date = updateTime
                        row.type = "fund_acc"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_fund_acc) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1, "name"
                                    )
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_fund_acc) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1, "name"
                                    )
                                )
                        }
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_fund
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Deposit block; titles show the formatted price column with the currency unit.
            val cursor1 = G.database.rawQuery("SELECT * FROM  deposit", null)

            while (cursor1.moveToNext()) {

                val depositId = CursorUtils.getLong(cursor1, "deposit_id")
                if (depositId == 0L) {
                    continue
                }
                // Deposits tied to a payment or a cheque, that is with a positive pay_recive_id or
                // cheque_id, are skipped, so only stand-alone deposits are listed here.
                if (CursorUtils.getLong(cursor1, "pay_recive_id") > 0) {
                    continue

                }
                if (CursorUtils.getLong(cursor1, "cheque_id") > 0) {
                    continue

                }

                editor = CursorUtils.getString(cursor1, DepositDao.editorColumn)
                creator = CursorUtils.getString(cursor1, DepositDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, DepositDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, DepositDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, DepositDao.statusColumn)


                if (isMarketerMode) {
                    if (marketerName == creator) {

                        val row = ActivityRow()
                        row.id = depositId
                        row.title =
                            getString(R.string.new_deposit) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1, "price"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "deposit"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_deposit
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = depositId
                        row.date = updateTime
                        row.type = "deposit"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_deposit) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_deposit) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        }
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_deposit
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = depositId
                        row.title =
                            getString(R.string.new_deposit) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "price"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "deposit"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_deposit
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = depositId
                        row.date = updateTime
                        row.type = "deposit"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_deposit) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_deposit) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        }


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_deposit
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Withdrawal block; same layout as deposits with the withdrawal strings and icon.
            val cursor1 = G.database.rawQuery("SELECT * FROM  withdrawal", null)

            while (cursor1.moveToNext()) {

                val withdrawalId = CursorUtils.getLong(cursor1, "withdrawal_id")
                if (withdrawalId == 0L) {
                    continue
                }
                // A withdrawal is skipped when any of pay_recive_id, cheque_id or cost_id is
                // positive; only withdrawals with none of these links reach the list.
                if (CursorUtils.getLong(cursor1, "pay_recive_id") > 0) {
                    continue

                }
                if (CursorUtils.getLong(cursor1, "cheque_id") > 0) {
                    continue

                }
                if (CursorUtils.getLong(cursor1, "cost_id") > 0) {
                    continue

                }

                editor = CursorUtils.getString(cursor1, WithdrawalDao.editorColumn)
                creator = CursorUtils.getString(cursor1, WithdrawalDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, WithdrawalDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, WithdrawalDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, WithdrawalDao.statusColumn)


                if (isMarketerMode) {
                    if (marketerName == creator) {

                        val row = ActivityRow()
                        row.id = withdrawalId
                        row.title =
                            getString(R.string.new_withdrawal) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1, "price"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "withdrawal"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_withdrawal
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = withdrawalId
                        row.date = updateTime
                        row.type = "withdrawal"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_withdrawal) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_withdrawal) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        }
                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_withdrawal
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = withdrawalId
                        row.title =
                            getString(R.string.new_withdrawal) + " : " + AppUtils.toPersian(
                                MoneyFormatter.format(
                                    CursorUtils.getDouble(
                                        cursor1,
                                        "price"
                                    )
                                )
                            ) +
                                    " " + G.currencyUnit()

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "withdrawal"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_withdrawal
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = withdrawalId
                        row.date = updateTime
                        row.type = "withdrawal"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_withdrawal) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        } else {
                            row.title =
                                getString(R.string.edit_withdrawal) + " : " + AppUtils.toPersian(
                                    MoneyFormatter.format(
                                        CursorUtils.getDouble(
                                            cursor1,
                                            "price"
                                        )
                                    )
                                ) + " " + G.currencyUnit()
                        }


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_withdrawal
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Cost block; titles show the cost name, and the icon is the same bankcard glyph used
            // for pay_recive rows.
            val cursor1 = G.database.rawQuery("SELECT * FROM  cost", null)
            while (cursor1.moveToNext()) {

                val costId = CursorUtils.getLong(cursor1, "cost_id")
                if (costId == 0L) {
                    continue
                }


                editor = CursorUtils.getString(cursor1, CostDao.editorColumn)
                creator = CursorUtils.getString(cursor1, CostDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, CostDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, CostDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, CostDao.statusColumn)



                if (isMarketerMode) {
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = costId
                        row.title =
                            getString(R.string.new_cost) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "cost"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }


                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = costId
                        row.date = updateTime
                        row.type = "cost"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_cost) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1,
                                        "name"
                                    )
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_cost) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1,
                                        "name"
                                    )
                                )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }

                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = costId
                        row.title =
                            getString(R.string.new_cost) + " : " + AppUtils.toPersian(
                                CursorUtils.getString(
                                    cursor1,
                                    "name"
                                )
                            )

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "cost"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail =
                            getString(R.string.by) + " : " + creator + "\n" + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = costId
                        row.date = updateTime
                        row.type = "cost"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_cost) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1,
                                        "name"
                                    )
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_cost) + " : " + AppUtils.toPersian(
                                    CursorUtils.getString(
                                        cursor1,
                                        "name"
                                    )
                                )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_bankcard
                        row.detail =
                            getString(R.string.by) + " : " + editor + "\n" + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long

            // Cheque block; titles show the counterparty name worked out below rather than an
            // amount.
            var cursor1 = G.database.rawQuery("SELECT * FROM  cheque", null)

            while (cursor1.moveToNext()) {


                val chequeId = CursorUtils.getLong(cursor1, "cheque_id")
                if (chequeId == 0L) {
                    continue
                }

                editor = CursorUtils.getString(cursor1, ChequeDao.editorColumn)
                creator = CursorUtils.getString(cursor1, ChequeDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, ChequeDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, ChequeDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, ChequeDao.statusColumn)



                // The counterparty is whichever side of the cheque is not the own account.
                var personName = ""
                // The payer is tested first, so when both sides equal Constants.selfPersonId the
                // receiver's name is used; when neither does, personName stays as initialised and
                // the title carries no name.
                if (CursorUtils.getLong(cursor1, "payer_id") == Constants.selfPersonId) {
                    personName = Person.nameById(
                        CursorUtils.getLong(cursor1, "receiver_id")
                    )
                } else if (CursorUtils.getLong(cursor1, "receiver_id") == Constants.selfPersonId) {
                    personName = Person.nameById(
                        CursorUtils.getLong(cursor1, "payer_id")
                    )
                }

                if (isMarketerMode) {
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = chequeId
                        row.title = getString(R.string.new_cheque) + " : " + AppUtils.toPersian(
                            personName
                        )

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "cheque"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_cheque
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = chequeId
                        row.date = updateTime
                        row.type = "cheque"
                        if (status == 1) {
                            row.title = getString(R.string.remove_cheque) + " : " + AppUtils.toPersian(
                                personName
                            )
                        } else {
                            row.title = getString(R.string.edit_cheque) + " : " + AppUtils.toPersian(
                                personName
                            )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_cheque
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = chequeId
                        row.title = getString(R.string.new_cheque) + " : " + AppUtils.toPersian(
                            personName
                        )

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "cheque"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_cheque
                        row.detail =
                            getString(R.string.by) + " : " + creator + " " + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = chequeId
                        row.date = updateTime
                        row.type = "cheque"
                        if (status == 1) {
                            row.title = getString(R.string.remove_cheque) + " : " + AppUtils.toPersian(
                                personName
                            )
                        } else {
                            row.title = getString(R.string.edit_cheque) + " : " + AppUtils.toPersian(
                                personName
                            )
                        }


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_lin_cheque
                        row.detail =
                            getString(R.string.by) + " : " + editor + " " + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }


        run {
            var status: Int
            var editor: String
            var creator: String
            var createTime: Long
            var updateTime: Long
            // Returns-from-sale block; unlike the other blocks the titles carry no record-specific
            // text after the colon, only the action wording.
            val cursor1 = G.database.rawQuery("SELECT * FROM  back_buy_sell", null)

            while (cursor1.moveToNext()) {

                val backBuySellId = CursorUtils.getLong(cursor1, "back_buy_sell_id")
                if (backBuySellId == 0L) {
                    continue


                }

                editor = CursorUtils.getString(cursor1, BackBuySellDao.editorColumn)
                creator = CursorUtils.getString(cursor1, BackBuySellDao.creatorColumn)
                createTime = CursorUtils.getLong(cursor1, BackBuySellDao.createdAtColumn)
                updateTime = CursorUtils.getLong(cursor1, BackBuySellDao.updatedAtColumn)
                status = CursorUtils.getInt(cursor1, BackBuySellDao.statusColumn)



                if (isMarketerMode) {
                    if (marketerName == creator) {
                        val row = ActivityRow()
                        row.id = backBuySellId
                        row.title =
                            getString(R.string.new_back_from_sell) + " : " + AppUtils.toPersian(
                                ""
                            )

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "back_buy_sell"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_product_back
                        row.detail = createTime.let { AppUtils.formatDate(it) }
                        rows.add(row)
                    }
                    if (marketerName == editor && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = backBuySellId
                        row.date = updateTime
                        row.type = "back_buy_sell"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_back_from_sell) + " : " + AppUtils.toPersian(
                                    ""
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_back_from_sell) + " : " + AppUtils.toPersian(
                                    ""
                                )
                        }

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_product_back
                        row.detail = AppUtils.formatDate(updateTime)
                        rows.add(row)
                    }
                } else {
                    if (creator != userInfo) {
                        val row = ActivityRow()
                        row.id = backBuySellId
                        row.title =
                            getString(R.string.new_back_from_sell) + " : " + AppUtils.toPersian("")

                        if (status == 1) {
                            row.title =
                                row.title + " ("+AppUtils.toLocal(getString(R.string.removed))+")"
                        }

                        row.date = createTime
                        row.type = "back_buy_sell"

                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_product_back
                        row.detail =
                            getString(R.string.by) + " : " + creator + " " + createTime.let {
                                AppUtils.formatDate(
                                    it
                                )
                            }
                        rows.add(row)
                    }
                    if (editor != userInfo && updateTime > createTime) {
                        val row = ActivityRow()
                        row.id = backBuySellId
                        row.date = updateTime
                        row.type = "back_buy_sell"
                        if (status == 1) {
                            row.title =
                                getString(R.string.remove_back_from_sell) + " : " + AppUtils.toPersian(
                                    ""
                                )
                        } else {
                            row.title =
                                getString(R.string.edit_back_from_sell) + " : " + AppUtils.toPersian(
                                    ""
                                )
                        }


                        row.owner = G.currentOwner()
                        row.iconRes = R.string.ic_product_back
                        row.detail =
                            getString(R.string.by) + " : " + editor + " " + AppUtils.formatDate(
                                updateTime
                            )
                        rows.add(row)
                    }
                }
            }
            cursor1.close()

        }

        // Newest first across all tables: entries dated 1000, 1500 and 1200 end up in the order
        // 1500, 1200, 1000. A record's edit entry, being later than its creation, sorts above it.
        rows.sortWith { item1: ActivityRow, item2: ActivityRow -> item2.date.compareTo(item1.date) }

        // The adapter is notified on the UI thread, whichever thread ran the scan.
        runOnUiThread { adapter!!.notifyDataSetChanged() }
    }


    /**
     * Shows a popup with four export choices: activity list as PDF, activity list as Excel, sales
     * as PDF and sales as Excel. Each choice receives the dialog so it can dismiss it.
     */
    fun showExportPopup() {

        val popUp = layoutInflater.inflate(R.layout.popup_empty, null)
        val dialog = PopUps.showDialog(
            this, popUp
        )
        // The dialog is only shown while the activity is not finishing; the rows are still built
        // and attached to the popup view either way.
        if (!isFinishing) {
            dialog.show()
        }

        // The popup's round header shows the download glyph, taken from a string resource like the
        // other icons on this screen.
        val fab = popUp.findViewById<View>(R.id.txtFab) as TextView
        fab.text = getString(R.string.ic_lin_download)
        val layout = popUp.findViewById<LinearLayout>(R.id.lytAll)

        run {
            var popUpRow = layoutInflater.inflate(R.layout.popup_list_single, null)
            val txt = popUpRow.findViewById<TextView>(R.id.txt)
            val icon = popUpRow.findViewById<TextView>(R.id.txtIcon)

            txt.text = getString(R.string.get_marketer_activity_pdf)
            icon.text = getString(R.string.ic_pdf)
            layout.addView(popUpRow)
            // Each listener passes this activity and the popup dialog; the activity exports run
            // immediately on the UI thread, the sales exports start a background task.
            popUpRow.setOnClickListener { v ->
                exportActivityPdf(this@ActivityViewMarketerWorks, dialog, v)
            }

            popUpRow = layoutInflater.inflate(R.layout.popup_list_single, null)
            val txt2 = popUpRow.findViewById<TextView>(R.id.txt)
            val icon2 = popUpRow.findViewById<TextView>(R.id.txtIcon)
            txt2.text = getString(R.string.get_marketer_activity_excel)
            icon2.text = getString(R.string.ic_excel)
            layout.addView(popUpRow)
            popUpRow.setOnClickListener { v ->
                exportActivityExcel(this@ActivityViewMarketerWorks, dialog, v)
            }


            popUpRow = layoutInflater.inflate(R.layout.popup_list_single, null)
            val txt3 = popUpRow.findViewById<TextView>(R.id.txt)
            val icon3 = popUpRow.findViewById<TextView>(R.id.txtIcon)

            txt3.text = getString(R.string.get_marketer_sell_pdf)
            icon3.text = getString(R.string.ic_pdf)
            layout.addView(popUpRow)
            popUpRow.setOnClickListener { v ->
                exportSellPdf(this@ActivityViewMarketerWorks, dialog, v)
            }
            popUpRow = layoutInflater.inflate(R.layout.popup_list_single, null)
            val txt4 = popUpRow.findViewById<TextView>(R.id.txt)
            val icon4 = popUpRow.findViewById<TextView>(R.id.txtIcon)

            txt4.text = getString(R.string.get_marketer_sell_excel)
            icon4.text = getString(R.string.ic_excel)
            layout.addView(popUpRow)
            popUpRow.setOnClickListener { v ->
                startSellExcelExport(
                    this@ActivityViewMarketerWorks, dialog, v
                )
            }


        }
        // Applied after all four rows were added, so the typeface reaches their text views too.
        AppUtils.applyTypeface(popUp as ViewGroup)

    }

    /**
     * Sales PDF: the rows are built off the UI thread by buildExportRows, and writeSellPdf runs in
     * the BackgroundTask completion callback once they are ready.
     */
    private fun exportSellPdf(
        thisRun: ActivityViewMarketerWorks,
        alertDialog: Dialog,
        view: View
    ) {
        // Full path under G.exportPath(); AppUtils.todayStamp() makes files of the same day share
        // the name.
        val exportedFileName =
            G.exportPath() + "Marketer_sell_report_" + AppUtils.todayStamp() + ".pdf"

        // Stored on the activity so that writeSellPdf, called later from the callback, can hide
        // the same loading dialog.
        thisRun.exportDialog = AppUtils.showLoading(thisRun.activity())
        val rowAll = ArrayList<ExcelRow>()
        // The list is created here and filled in place by buildExportRows, which is why a non-null
        // list is passed.
        val runnableThread: Runnable = Runnable {
            thisRun.buildExportRows(rowAll)
        }
        val bm = BackgroundTask(runnableThread, thisRun.activity())
        // The callback receives the same rowAll the background runnable filled.
        bm.start {
            writeSellPdf(
                thisRun, rowAll, exportedFileName, alertDialog
            )
        }

    }

    /**
     * Finishes the sales PDF export once buildExportRows has filled rowAll.
     */
    private fun writeSellPdf(
        thisRun: ActivityViewMarketerWorks,
        rowAll: ArrayList<ExcelRow>,
        exportedFileName: String,
        alertDialog: Dialog
    ) {
        // The loading dialog is hidden before the empty check, so it goes away on both outcomes.
        AppUtils.hideLoading(thisRun.exportDialog)
        // rowAll always starts with the header row, so a size of 1 means no matching sale: with 0
        // sales the size is 1, the message is shown, and the popup stays open.
        if (rowAll.size <= 1) {
            AppUtils.showMessage(R.string.sell_not_found)
            return
        }
        // In marketer mode the PDF title ends with the marketer's name; otherwise the general
        // sales-report string is used.
        val titles = if (thisRun.isMarketerMode) {
            thisRun.getString(R.string.marketer_sell_report) + " " + thisRun.marketerName
        } else {
            thisRun.getString(R.string.marketers_sell_report)
        }
        // The lambda passed last calls PopUps.showFile with the same path, which opens the written
        // PDF for the user.
        ArrayToPDF.export(thisRun, rowAll, exportedFileName, titles, true) { ->
            PopUps.showFile(
                thisRun.activity(), exportedFileName
            )
        }
        // The export popup is closed only on this path; when no sale matched, the early return
        // leaves it open.
        alertDialog.dismiss()
    }

    /**
     * Sales Excel export: same background flow as exportSellPdf, with writeSellExcel as the
     * completion step.
     */
    private fun startSellExcelExport(
        thisRun: ActivityViewMarketerWorks,
        alertDialog: Dialog,
        view: View
    ) {
        // Unlike the PDF names this one has no export path and no extension; only the base name is
        // handed to ExcelExporter.exportRows.
        val exportedFileName = "Marketer_report_" + AppUtils.todayStamp()

        thisRun.exportDialog = AppUtils.showLoading(thisRun.activity())
        val rowAll = ArrayList<ExcelRow>()
        val runnableThread: Runnable = Runnable {
            thisRun.buildExportRows(rowAll)
        }
        val bm = BackgroundTask(runnableThread, thisRun.activity())
        bm.start {
            writeSellExcel(
                thisRun, rowAll, exportedFileName, alertDialog
            )
        }
    }

    /**
     * Completion step of the sales Excel export; hides the loading dialog, checks for data and
     * writes the rows.
     */
    private fun writeSellExcel(
        thisRun: ActivityViewMarketerWorks,
        rowAll: ArrayList<ExcelRow>,
        exportedFileName: String,
        alertDialog: Dialog
    ) {
        AppUtils.hideLoading(thisRun.exportDialog)
        // Same header-only test as writeSellPdf: a list holding only the header means no sale
        // matched.
        if (rowAll.size <= 1) {
            AppUtils.showMessage(R.string.sell_not_found)
            return
        }
        val titles = if (thisRun.isMarketerMode) {
            thisRun.getString(R.string.marketer_sell_report)
        } else {
            thisRun.getString(R.string.marketers_sell_report)
        }
        // The rows go to ExcelExporter.exportRows with the base file name; the header built by
        // buildExportRows becomes the first row.
        ExcelExporter.exportRows(thisRun, rowAll, exportedFileName, null)
        alertDialog.dismiss()
    }


    /**
     * Activity PDF: converts the already loaded rows into a two-column table on the calling
     * thread, so it exports whatever the list currently holds and nothing if loading has not
     * finished.
     */
    private fun exportActivityPdf(
        thisRun: ActivityViewMarketerWorks,
        alertDialog: Dialog,
        view: View
    ) {

        val rowAll = ArrayList<ExcelRow>()


        // Header row naming the two columns: the activity and the user-and-date column.
        run {
            val row = ExcelRow()
            val rowVar = ArrayList<String>()

            rowVar.add("" + thisRun.getString(R.string.activity))
            rowVar.add("" + thisRun.getString(R.string.user_and_date))

            row.cells = rowVar
            rowAll.add(row)
        }
        // Rows are copied in their displayed order, which after loadRowsFromDatabase is newest
        // first.
        for (item in thisRun.rows) {
            val row = ExcelRow()
            val rowVar = ArrayList<String>()

            // Html.fromHtml converts the title to styled text and the string concatenation keeps
            // only its plain characters, so the PDF gets text without markup.
            rowVar.add("" + Html.fromHtml(item.title))
            // Every ActivityRow built in loadRowsFromDatabase sets detail, so the !! holds for
            // these rows. Newlines become " - " so each detail fits one cell: "A\nB" becomes "A -
            // B".
            rowVar.add("" + Html.fromHtml(item.detail!!.replace("\n", " - ")))

            row.cells = rowVar
            rowAll.add(row)
        }
        // Full path under G.exportPath(); the same name pattern as the sales Excel export but with
        // a .pdf extension.
        val fileName = G.exportPath() + "Marketer_report_" + AppUtils.todayStamp() + ".pdf"
        // In marketer mode the title is just the marketer's name; otherwise the general
        // marketer-report string.
        val titles = if (thisRun.isMarketerMode) {
            thisRun.marketerName
        } else {
            thisRun.getString(R.string.marketer_report)
        }
        ArrayToPDF.export(thisRun, rowAll, fileName, titles, false) { ->
            PopUps.showFile(
                thisRun.activity(), fileName
            )
        }
        alertDialog.dismiss()
    }

    /**
     * Activity Excel: same conversion as exportActivityPdf, also on the calling thread, but with
     * no header row.
     */
    private fun exportActivityExcel(
        thisRun: ActivityViewMarketerWorks,
        alertDialog: Dialog,
        view: View
    ) {
        val fileName = "Marketer_report_" + AppUtils.todayStamp()

        val rowAll = ArrayList<ExcelRow>()
        // Only data rows are added here; the first cell of each row is the title, the second the
        // detail with newlines replaced.
        for (item in thisRun.rows) {
            val row = ExcelRow()
            val rowVar = ArrayList<String>()

            rowVar.add("" + Html.fromHtml(item.title))
            rowVar.add("" + Html.fromHtml(item.detail!!.replace("\n", " - ")))

            row.cells = rowVar
            rowAll.add(row)
        }
        // The base name without path or extension goes to ExcelExporter.exportList, then the popup
        // is closed.
        ExcelExporter.exportList(thisRun, rowAll, fileName, true, null)
        alertDialog.dismiss()

    }

    /**
     * Set once in onCreate from the intent and read by every filter and export title; an empty
     * value means all-users mode.
     */
    var marketerName: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)

        // A missing extra is turned into an empty name, which selects all-users mode below.
        marketerName = intent.getStringExtra("marketer_user_name") ?: ""
        // The mode and the toolbar title are fixed here for the lifetime of the screen; nothing
        // else in this file changes them.
        if (marketerName.isEmpty()) {
            setToolbarTitle(getString(R.string.marketers_works))
            isMarketerMode = false
        } else {
            setToolbarTitle(getString(R.string.marketer_works) + " " + marketerName)
            isMarketerMode = true
        }

        // Swipe-to-refresh reloads everything through refreshData, which first empties rows.
        swipeRefresh.setOnRefreshListener { refreshData() }


        recyclerView = findViewById(R.id.recycler_view)

        // Fixed size is set since the RecyclerView's own size does not depend on the number of
        // entries.
        recyclerView!!.setHasFixedSize(true)

        recyclerView!!.layoutManager = LinearLayoutManager(this)

        adapter = RowAdapter()

        recyclerView!!.adapter = adapter

        // The first load needs no clearing because rows is still empty; later loads go through
        // refreshData.
        loadData()


        // The floating button opens the export popup; the exports use rows as loaded at that
        // moment.
        findViewById<View>(R.id.fab).setOnClickListener { view ->
            showExportPopup()
        }


    }

    /**
     * One list entry: a single creation, edit or removal of one record in one table, built by
     * loadRowsFromDatabase and read by RowAdapter and the activity exports.
     */
    class ActivityRow {

        /**
         * Table key such as "person" or "buy_sell"; onItemClick dispatches on it and ImageLoader
         * uses it in its key, so new values must be added to both.
         */
        var type: String? = null
        /**
         * Primary key of the record in that table; a record can have two entries with the same id,
         * one for creation and one for its last edit.
         */
        var id: Long = 0

        /**
         * Set to G.currentOwner() on every entry built in this file.
         */
        var owner: String? = null
        /**
         * Shown through Html.fromHtml in the list and the activity exports; built from a localized
         * action string, " : " and a name or amount.
         */
        var title: String? = null
        /**
         * Secondary text: the formatted date, prefixed with the acting user in all-users mode; may
         * contain a newline.
         */
        var detail: String? = null
        /**
         * A string resource id, not a drawable; its text is shown in the image placeholder view as
         * an icon glyph.
         */
        var iconRes: Int = 0
        /**
         * Created or updated time of the record, depending on the entry; the sort key for newest
         * first and also passed to ImageLoader.
         */
        var date: Long = 0


    }


    /**
     * Inner adapter over the activity's rows list; it holds no data of its own, so every change
     * must be made to rows followed by a notify call.
     */
    inner class RowAdapter : RecyclerView.Adapter<RowAdapter.RowViewHolder>() {


        /**
         * Opens the details screen that matches the entry's table, passing the record id; the edit
         * and creation entries of a record open the same screen.
         */
        private fun onItemClick(item: ActivityRow, thisRun: ActivityViewMarketerWorks) {


            // Each string here must match a type set in loadRowsFromDatabase; a type with no
            // branch does nothing on tap since there is no else.
            when (item.type) {
                "person" ->
                    Person.showDetails(
                        thisRun.activity(), item.id
                    )


                "buy_sell" ->
                    BuySellDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "pay_recive" -> PayReciveDao.showDetails(thisRun.activity(), item.id)
                "product" ->
                    Product.showDetails(
                        thisRun.activity(), item.id
                    )

                "in_out" ->
                    InOutDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "fund_acc" ->
                    FundAccDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "deposit" ->
                    DepositDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "withdrawal" ->
                    WithdrawalDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "cost" ->
                    CostDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "cheque" ->
                    ChequeDao.showDetails(
                        thisRun.activity(), item.id
                    )

                "back_buy_sell" ->
                    BackBuySellDao.showDetails(
                        thisRun.activity(), item.id
                    )

            }
        }

        /**
         * Each entry reuses the person_single layout; the ViewHolder hides the parts of it not
         * used here.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RowViewHolder {
            val mainView =
                LayoutInflater.from(this@ActivityViewMarketerWorks).inflate(
                    R.layout.person_single, viewGroup, false
                )
            return RowViewHolder(
                mainView
            )
        }

        /**
         * Binds the entry at position i from the shared rows list, so rows must not change without
         * a notify call while the list is shown.
         */
        override fun onBindViewHolder(viewHolder: RowViewHolder, i: Int) {

            val row = this@ActivityViewMarketerWorks.rows[i]
            // The title is rendered as HTML, while the detail is set as plain text.
            viewHolder.nameText.text = Html.fromHtml(row.title)
            viewHolder.debitText.text = row.detail
            // The previous bitmap is cleared first so a recycled view does not show another
            // entry's image while the new one loads.
            viewHolder.image.setImageBitmap(null)

            // getText resolves the iconRes string resource into the glyph shown over the image
            // area.
            viewHolder.imageText.text = getText(row.iconRes)

            // The image key joins type and id with an underscore, for example "product_12", and
            // row.date is passed along with it.
            ImageLoader().load(
                activity(), row.type + "_" + row.id, viewHolder.image, row.date
            )



            // The listener captures this row object, so a tap opens the entry that was bound to
            // this view at bind time.
            viewHolder.rootLayout.setOnClickListener { view ->
                onItemClick(
                    row, this@ActivityViewMarketerWorks
                )
            }
        }

        /**
         * Always the current size of rows, so an emptied list in refreshData shows nothing until
         * the reload notifies again.
         */
        override fun getItemCount(): Int {
            return rows.size
        }


        /**
         * Holds the views of one person_single item; fields not used by this screen are hidden
         * once in init.
         */
        inner class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: LinearLayout
            val nameText: TextView
            val debitText: TextView
            private val payLayout: LinearLayout
            val image: CircleImageView
            val imageText: TextView
            private val menuText: TextView

            init {
                rootLayout = view.findViewById(R.id.lytRoot)
                nameText = view.findViewById(R.id.txtName)
                debitText = view.findViewById(R.id.txtDebit)
                payLayout = view.findViewById(R.id.txtPay)
                image = view.findViewById(R.id.img)
                imageText = view.findViewById(R.id.txtImg)
                menuText = view.findViewById(R.id.txtMenu)
                // Multi-line detail text lets the newline-separated user and date show on two
                // lines.
                debitText.isSingleLine = false
                // The menu and pay parts of the shared layout are hidden, since these entries are
                // not persons with balances.
                menuText.visibility = View.GONE
                payLayout.visibility = View.GONE
                nameText.tag = "l"
                debitText.isSingleLine = false
                AppUtils.applyTypeface(rootLayout)
            }
        }

    }

}
