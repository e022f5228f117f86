/*
 * Robolectric UI tests that cover the report screens. Each test signs up a fresh account under its
 * own user name, opens a screen, and seeds rows straight into the database through DB.insert. It
 * then reads the result back from the views, from an activity's list, from a raw query or from a
 * written xls file. Screens are reached with AppRobot.next, and anything loaded is read only after
 * AppRobot.waitUntil sees it. For the overall report the call order is open, seed, calculate, then
 * read a row's value or export its detail list. AppRobot.server() runs before each test and
 * AppRobot.reset() after it.
 */
package ir.zallemex.supermarket

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.Manifest
import android.widget.CheckBox
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityTops
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Sheet
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import tools.ActivityPdf
import java.io.File
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.ActivitySelectStore
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.service.ActivityViewService
import tools.my_selector.other.ActivitySelectList
import java.time.Duration

/** Reports: the overall report, its detail lists and exports, tops, ledgers and the change log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ReportsTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Signs up a new user, taps the dashboard's report tile and returns the report screen that
     * opened. Every report test therefore starts from a fresh account under a user name of its
     * own.
     */
    private fun openReport(user: String): ActivityReportRoot {
        val dashboard = AppRobot.signUpToDashboard(user)
        dashboard.lytReport.performClick()
        return AppRobot.next(ActivityReportRoot::class.java)
    }

    /** The value shown beside a report row's title, with Latin digits. */
    private fun valueOf(report: ActivityReportRoot, title: String): String? {
        // Null means no view in lytAll holds the title. Otherwise the value is the tvDesc of the
        // title's parent, so a title and its value must sit in one row layout.
        val titleView = AppRobot.findByText(report.lytAll, title) ?: return null
        val row = titleView.parent as ViewGroup
        return AppUtils.normalizeDigits(row.findViewById<TextView>(R.id.tvDesc).text.toString())
    }

    private fun calculate(report: ActivityReportRoot) {
        // The calculation fills lytAll, so waiting for a first child means the results are on
        // screen before valueOf or rowButton look for a title.
        report.btnCalculate.performClick()
        AppRobot.waitUntil { report.lytAll.childCount > 0 }
    }

    /**
     * The fund and the 750 deposit are inserted after the report is open, so only the calculate
     * pass can pick them up. The fund count expected is 2: the inserted Drawer and the fund id 1
     * that the deposit already points at. The trailing space in "2 " keeps a count such as 25 from
     * passing.
     */
    @Test
    fun theOverallReportOfAllTimeShowsTheFundsAndDepositsMadeInTheTest() {
        val report = openReport("rep_user1")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        DB.insert("deposit", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "750")), true)
        calculate(report)
        assertTrue(valueOf(report, report.getString(R.string.rptFundListTitle))!!.startsWith("2 "))
        assertTrue(valueOf(report, report.getString(R.string.rptDepositToFundTitle))!!.startsWith("750 "))
    }

    /**
     * Runs a raw query on the app database and maps each column name of the first result row to
     * its string value. An empty result gives an empty map, so a lookup such as ["remove"] reads
     * null instead of throwing. `use` closes the cursor on both returns.
     */
    private fun row(sql: String, vararg args: String): Map<String, String?> {
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    /**
     * A 700 deposit and a 200 withdrawal on fund id 1 give a ledger balance of 700 − 200 = 500.
     * Deleting the deposit from the ledger must then flag it as removed and drop its line.
     */
    @Test
    fun theLedgerOfAFundRunsItsBalanceAndADepositIsDeletedFromIt() {
        val dashboard = AppRobot.signUpToDashboard("rep_user2")
        DB.insert("deposit", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "700"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        DB.insert("withdrawal", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "200"), KeyValue("date_time", "1403/01/12 - 10:00")), true)
        dashboard.lytFinancial.performClick()
        val hub = AppRobot.next(ActivityFinancial::class.java)
        AppRobot.click(hub.mySelector, hub.getString(R.string.funds))
        // findViewById on the recycler only sees bound children, so the wait covers both the
        // filtered count of one and a laid-out card.
        AppRobot.waitUntil { hub.filteredItems.size == 1 && hub.recyclerView.findViewById<View>(R.id.cardView) != null }
        hub.recyclerView.findViewById<View>(R.id.cardView).performClick()
        val fund = AppRobot.next(ActivityViewFund::class.java)
        // The bottom bar's right action opens a dialog, and its report entry leads to the fund's
        // ledger.
        fund.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, fund.getString(R.string.report))
        val ledger = AppRobot.next(ActivityReport::class.java)
        // The summary must read exactly "<balance> : 500", which is 700 − 200.
        AppRobot.waitUntil { AppRobot.findByText(ledger.window.decorView, ledger.getString(R.string.balance) + " : 500") != null }

        // Tapping the deposit line opens its action dialog, and delete then asks for confirmation
        // with the yes button.
        AppRobot.click(ledger, ledger.getString(R.string.deposit))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, ledger.getString(R.string.delete_txt))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        // The delete is soft: the 700 row stays in deposit with remove set to 1, while the ledger
        // stops showing any deposit line.
        AppRobot.waitUntil { row("SELECT remove FROM deposit WHERE price = ?", "700")["remove"] == "1" }
        AppRobot.waitUntil { AppRobot.findByText(ledger.window.decorView, ledger.getString(R.string.deposit)) == null }
    }

    /**
     * Depth-first search that prunes any view that is not VISIBLE, together with its subtree. It
     * returns the first TextView, in child order, whose text contains the given text, so "Drawer"
     * is found inside a longer title.
     */
    private fun findContaining(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findContaining(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Chooses the file type (its button's label) for the export of a report row and waits for its rows. */
    private fun export(report: ActivityReportRoot, title: String, fileType: Int) {
        // btn2 of the row opens the file type dialog. Idling the main looper lets that dialog show
        // before its label is tapped.
        rowButton(report, title, R.id.btn2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, report.getString(fileType))
        // The details screen finishes itself once the type is chosen. The report is then brought
        // back to resumed so it can take more clicks and another calculate.
        val details = AppRobot.next(ActivityReportDetails::class.java)
        AppRobot.waitUntil { details.isFinishing }
        AppRobot.resume(report)
    }

    /** One of the two buttons beside a report row. */
    /** The export dialog's xls button, then the first sheet of the written file, which is removed once read. */
    private fun savedSheet(): Sheet {
        // The xls button writes into SupermarketApp.docDirectory. The wait polls until some .xls
        // file there is non-empty, so a file that has only just been created is not read.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSaveXls).performClick()
        val dir = File(SupermarketApp.docDirectory)
        AppRobot.waitUntil { dir.listFiles { f -> f.name.endsWith(".xls") }?.any { it.length() > 0 } == true }
        // Takes the first .xls listed and reads its sheet 0 with HSSF. The file is deleted at
        // once, so a second export in the same test finds only its own file.
        val file = dir.listFiles { f -> f.name.endsWith(".xls") }!![0]
        return HSSFWorkbook(file.inputStream()).getSheetAt(0).also { file.delete() }
    }

    private fun rowButton(report: ActivityReportRoot, title: String, button: Int): View {
        // Uses the same row layout as valueOf, with btn1 and btn2 beside the title. The !! fails
        // at once when the title is not on screen.
        val row = AppRobot.findByText(report.lytAll, title)!!.parent as ViewGroup
        return row.findViewById(button)
    }

    @Test
    fun aDetailListOfTheReportOpensTheRecordBehindARow() {
        val report = openReport("rep_user3")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        calculate(report)
        // btn1 of the funds row opens that row's detail list.
        rowButton(report, report.getString(R.string.rptFundListTitle), R.id.btn1).performClick()
        val details = AppRobot.next(ActivityReportDetails::class.java)
        AppRobot.waitUntil { findContaining(details.recyclerView, "Drawer") != null }
        // Once a row is listed, the empty-list view must be gone.
        assertEquals(View.GONE, details.findViewById<View>(R.id.report_no_items).visibility)
        val title = findContaining(details.recyclerView, "Drawer")!!
        // Tapping the row's title by its full text should open the view screen of the fund behind
        // it, showing the same name.
        AppRobot.click(title, title.text.toString())
        val fund = AppRobot.next(ActivityViewFund::class.java)
        AppRobot.waitUntil { AppRobot.findByText(fund.window.decorView, "Drawer") != null }
    }

    @Test
    fun aDetailListIsExportedToAnXlsFileThatReadsBack() {
        val report = openReport("rep_user4")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        calculate(report)
        export(report, report.getString(R.string.rptFundListTitle), R.string.excelFile)
        // Every cell of every row is flattened to text, so the check does not depend on which
        // column holds the fund name.
        val cells = savedSheet().flatMap { row -> row.map { it.toString() } }
        assertTrue(cells.contains("Drawer"))

        // The person list's received total stands under the receive header.
        DB.insert("person", arrayListOf(KeyValue("name", "Reza")), true)
        val rezaId = row("SELECT person_id FROM person WHERE name = ?", "Reza")["person_id"]!!
        // Reza pays 300 to receiver -1, the shop's side, so his received total in the person list
        // is 300.
        DB.insert("pay_recive", arrayListOf(KeyValue("payer_id", rezaId), KeyValue("receiver_id", "-1"), KeyValue("amount", "300")), true)
        calculate(report)
        export(report, report.getString(R.string.personCount), R.string.excelFile)
        val persons = savedSheet()
        // Row 0 is the header. The receive column is found by the label it starts with, since the
        // header can carry more text after it.
        val header = persons.getRow(0).map { it.toString() }
        val reza = persons.first { row -> row.any { it.toString() == "Reza" } }
        // A numeric cell prints as "300.0", so the ".0" is stripped before comparing with "300".
        assertEquals("300", reza.getCell(header.indexOfFirst { it.startsWith(report.getString(R.string.total_buy_sell_receive)) }).toString().removeSuffix(".0"))
    }

    @Test
    fun theInOutListExportedToAnXlsFileWritesEachCellUnderItsHeader() {
        val report = openReport("rep_user17")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        // Tea gets one input of 2 with a name, an info, an invoice info and a date. Each must land
        // in row 1 under its own header, matched by header index rather than by a fixed column.
        DB.insert("product", arrayListOf(KeyValue("name", "Tea")), true)
        val tea = row("SELECT product_id FROM product WHERE name = ?", "Tea")["product_id"]!!
        DB.insert("in_out", arrayListOf(KeyValue("product_id", tea), KeyValue("input", "2"), KeyValue("name", "Lot A"),
            KeyValue("info", "Dry"), KeyValue("invoice_info", "INV-7"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        // The part selector is switched to products so the product input row appears in the
        // report.
        AppRobot.click(report.part_selector, report.getString(R.string.products))
        calculate(report)
        export(report, report.getString(R.string.reportProductsInput), R.string.excelFile)
        val sheet = savedSheet()
        val header = sheet.getRow(0).map { it.toString() }
        val cells = sheet.getRow(1).map { it.toString() }
        assertEquals("1403/01/10 - 10:00", cells[header.indexOf(report.getString(R.string.date))])
        assertEquals("Dry", cells[header.indexOf(report.getString(R.string.info))])
        assertEquals("INV-7", cells[header.indexOf(report.getString(R.string.invoice_number))])
    }

    @Test
    fun aKindCheckedAgainInTheChangeLogGoesBackInNewestFirstOrder() {
        val dashboard = AppRobot.signUpToDashboard("rep_user18")
        // Ordered by last change, newest first: Edited (updated at now+3000), then New (added at
        // now+2000), then Gone (removed, at now+1000).
        val now = System.currentTimeMillis()
        // Newest first: an edited person, an added one, a removed one.
        for ((name, insert, update) in listOf(Triple("Edited", now, now + 3000), Triple("New", now + 2000, now + 2000), Triple("Gone", now + 1000, now + 1000))) {
            DB.insert("person", arrayListOf(KeyValue("name", name), KeyValue("remove", if (name == "Gone") "1" else "0"),
                KeyValue("insert_time_milli", "$insert"), KeyValue("update_time_milli", "$update")), true)
        }
        dashboard.findViewById<View>(R.id.actionListShare).performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.last_changes_row))
        val changes = AppRobot.next(ActivityLastChanges::class.java)
        // The removed person's entry shows with a ": Gone" ending. Waiting for it means every
        // seeded entry is listed.
        AppRobot.waitUntil { changes.items.any { it.title.endsWith(": Gone") } }
        // Unchecks the update kind, then unchecks and checks adding again. The shown items must
        // equal changeList without its updates, in the same newest-first order, so a re-checked
        // kind must not be appended at the end.
        for (box in listOf(R.string.update, R.string.adding, R.string.adding)) AppRobot.click(changes, changes.getString(box))
        assertEquals(changes.changeList.filter { it.kind != changes.updateType }.map { it.title }, changes.items.map { it.title })
    }

    @Test
    fun theAdminsChangeLogListsTheRowsMadeAndItsFiltersHideAKind() {
        val dashboard = AppRobot.signUpToDashboard("rep_user5")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        // A cheque of 900 paid by -1, the shop.
        DB.insert("cheque", arrayListOf(KeyValue("payer_id", "-1"), KeyValue("amount", "900")), true)
        dashboard.findViewById<View>(R.id.actionListShare).performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.last_changes_row))
        val changes = AppRobot.next(ActivityLastChanges::class.java)
        AppRobot.waitUntil { changes.items.isNotEmpty() }
        // The cheque the shop (the cash person) pays reads as paid.
        assertTrue(changes.items.any { it.title.contains(changes.getString(R.string.pay_cheque) + " : 900") })
        // The count with every kind checked. Tapping adding unchecks it, so the list must shrink
        // and the checkbox read unchecked.
        val added = changes.items.size
        AppRobot.click(changes, changes.getString(R.string.adding))
        AppRobot.waitUntil { changes.items.size < added }
        assertFalse((AppRobot.findByText(changes.window.decorView, changes.getString(R.string.adding)) as CheckBox).isChecked)
    }

    @Test
    fun theTopBuyersListRanksThePersonsByWhatTheyBought() {
        val report = openReport("rep_user6")
        // Reza buys 300 and Sara 800 from the shop (seller -1). The report's top buyer is Sara,
        // and the tops list shows both, largest first.
        for ((name, amount) in listOf("Reza" to "300", "Sara" to "800")) {
            DB.insert("person", arrayListOf(KeyValue("name", name)), true)
            val id = row("SELECT person_id FROM person WHERE name = ?", name)["person_id"]!!
            DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", id), KeyValue("seller_id", "-1"), KeyValue("amount", amount)), true)
        }
        calculate(report)
        assertTrue(valueOf(report, report.getString(R.string.rptMaxSellPerson))!!.contains("Sara"))
        rowButton(report, report.getString(R.string.rptMaxSellPerson), R.id.btn2).performClick()
        val tops = AppRobot.next(ActivityTops::class.java)
        AppRobot.waitUntil { tops.shownItems.size == 2 }
        assertEquals(listOf("Sara", "Reza"), tops.shownItems.map { it.name })
    }

    @Test
    fun theTopInputListSumsTheStockInOfOneSku() {
        val report = openReport("rep_user13")
        // Tea gets no stock movement. Shirt's Red sku gets two inputs, 2 and 3, so exactly one
        // ranked entry is listed, totalling 2 + 3 = 5.0.
        DB.insert("product", arrayListOf(KeyValue("name", "Tea")), true)
        DB.insert("product", arrayListOf(KeyValue("name", "Shirt")), true)
        val shirt = row("SELECT product_id FROM product WHERE name = ?", "Shirt")["product_id"]!!
        DB.insert("sku", arrayListOf(KeyValue("product_id", shirt), KeyValue("name", "Red")), true)
        val red = row("SELECT sku_id FROM sku WHERE name = ?", "Red")["sku_id"]!!
        for (input in listOf("2", "3")) {
            DB.insert("in_out", arrayListOf(KeyValue("product_id", shirt), KeyValue("sku_id", red), KeyValue("input", input)), true)
        }
        AppRobot.click(report.part_selector, report.getString(R.string.products))
        calculate(report)
        rowButton(report, report.getString(R.string.rptMaxInputProduct), R.id.btn2).performClick()
        val tops = AppRobot.next(ActivityTops::class.java)
        AppRobot.waitUntil { tops.shownItems.isNotEmpty() }
        assertEquals(listOf(5.0), tops.shownItems.map { it.total })
    }

    @Test
    fun eachPeriodPresetSumsOnlyTheDepositsMadeInIt() {
        val report = openReport("rep_user7")
        val today = AppUtils.getPersianToday()
        // Deposits of 1, 2, 4 and 8 made 0, 3, 15 and 60 days ago. Each amount is a distinct power
        // of two, so any sum shows exactly which days were counted.
        for ((days, price) in listOf(0 to "1", -3 to "2", -15 to "4", -60 to "8")) {
            DB.insert("deposit", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", price), KeyValue("date_time", AppUtils.addDaysToPersianDate(today, days) + " - 10:00")), true)
        }
        val deposits = report.getString(R.string.rptDepositToFundTitle)
        // Today takes 1. Last week adds the 3-day-old 2, giving 3. Last month adds the 15-day-old
        // 4, giving 7. The 60-day-old 8 stays outside all three.
        for ((preset, sum) in listOf(R.string.today to "1 ", R.string.lastWeek to "3 ", R.string.lastMonth to "7 ")) {
            AppRobot.click(report.time_selector, report.getString(preset))
            calculate(report)
            assertTrue(valueOf(report, deposits)!!.startsWith(sum))
        }
        // A range from 70 to 10 days back takes 4 + 8 = 12 and leaves out the two newest deposits.
        AppRobot.click(report.time_selector, report.getString(R.string.arbitraryTime))
        report.fromDateView.setText(AppUtils.addDaysToPersianDate(today, -70))
        report.toDateView.setText(AppUtils.addDaysToPersianDate(today, -10))
        calculate(report)
        assertTrue(valueOf(report, deposits)!!.startsWith("12 "))
    }

    /** Taps the text view whose text contains the given text, or the nearest clickable view around it. */
    private fun tapContaining(root: View, text: String) {
        // Climbs from the matching text to its first clickable ancestor, since the label itself
        // may not take the tap. Idling the looper then runs the tap's effects before the caller
        // continues.
        var view: View = findContaining(root, text)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A ledger counts as showing only once loading has stopped and the summary is present, so
     * getFilteredRows read afterwards holds the finished rows.
     */
    private fun ledgerShows(ledger: ActivityReport, summary: String): Boolean =
        !ledger.isLoading() && AppRobot.findByText(ledger.window.decorView, summary) != null

    @Test
    fun aPersonsLedgerMergesAnInvoicesPaymentAndRunsTheBalance() {
        val dashboard = AppRobot.signUpToDashboard("rep_user8")
        // The sale and the payments are made on the invoice screens (InvoicesTest); here they are written as those would.
        DB.insert("person", arrayListOf(KeyValue("name", "Reza")), true)
        val person = row("SELECT person_id FROM person WHERE name = ?", "Reza")["person_id"]!!
        // Reza buys 1000 from the shop. Its invoice line of 2 at 500, a 400 payment tied to that
        // invoice, and a later 100 payment with no invoice follow.
        DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", person), KeyValue("seller_id", "-1"), KeyValue("amount", "1000"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        val sale = row("SELECT buy_sell_id FROM buy_sell WHERE buyer_id = ?", person)["buy_sell_id"]!!
        DB.insert("in_out", arrayListOf(KeyValue("buy_sell_id", sale), KeyValue("person_id", person), KeyValue("output", "2"), KeyValue("price", "500"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        DB.insert("pay_recive", arrayListOf(KeyValue("payer_id", person), KeyValue("receiver_id", "-1"), KeyValue("amount", "400"), KeyValue("buy_sell_id", sale), KeyValue("date_time", "1403/01/10 - 10:05")), true)
        DB.insert("pay_recive", arrayListOf(KeyValue("payer_id", person), KeyValue("receiver_id", "-1"), KeyValue("amount", "100"), KeyValue("date_time", "1403/01/12 - 10:00")), true)

        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { !list.isLoading() && list.items.any { it.name == "Reza" } }
        AppRobot.settle(list)
        AppRobot.click(list.recyclerView, "Reza")
        val card = AppRobot.next(ActivityViewPerson::class.java)
        tapContaining(card.window.decorView, card.getString(R.string.show_report))
        val ledger = AppRobot.next(ActivityReport::class.java)
        // The running balance ends at 1000 − 400 − 100 = 500.
        AppRobot.waitUntil { ledgerShows(ledger, ledger.getString(R.string.balance) + " : 500") }
        // There are two rows. The first is the invoice with its own 400 payment merged in, balance
        // 600. The second is the later 100 payment, balance 500. The invoice's remaining amount is
        // 1000 − 400 = 600.
        assertEquals(listOf(600.0, 500.0), ledger.getFilteredRows().map { it.personBalance })
        assertEquals(600.0, ledger.getFilteredRows()[0].remainAmount, 0.0)
    }

    private fun openProductList(user: String): ActivityListProduct {
        AppRobot.signUpToDashboard(user).lytInventory.performClick()
        return AppRobot.next(ActivityListProduct::class.java)
    }

    /** Adds a product through the list's editor; the editor is returned before it saves. */
    private fun productEditor(list: ActivityListProduct, name: String, stock: String): ActivityAddOrEditProductNormal {
        // Fills the name, a buy price of 1000, a sell price of 1500 and the opening stock. The
        // caller can set more fields before saveProduct.
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        val editor = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        editor.edtName.setText(name)
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        editor.edt_input.setText(stock)
        return editor
    }

    private fun saveProduct(list: ActivityListProduct, editor: ActivityAddOrEditProductNormal) {
        // Confirms the editor's exit, waits until it finishes, then resumes the list so it can
        // take taps again.
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        AppRobot.resume(list)
    }

    @Test
    fun aProductsLedgerRunsTheStockOfItsMainAndSubUnits() {
        val list = openProductList("rep_user9")
        val editor = productEditor(list, "Rice", "5")
        // A multi-unit product: main unit Sack, sub unit Kilo, factor 10, with 5 Sack and 12 Kilo
        // taken in.
        editor.chkMutliUnit.isChecked = true
        editor.edt_unit.setText("Sack")
        editor.edt_unit_sub.setText("Kilo")
        editor.edt_zarib.setText("10")
        editor.edt_input_sub.setText("12")
        saveProduct(list, editor)

        AppRobot.waitUntil { AppRobot.findByText(list.recyclerView, "Rice") != null }
        var item = AppRobot.findByText(list.recyclerView, "Rice")!!
        // Climbs from the name to the row container that takes the tap.
        while (item.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout) == null) item = item.parent as View
        item.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performClick()
        val card = AppRobot.next(ActivityViewProduct::class.java)
        tapContaining(card.window.decorView, card.getString(2131952550))
        val ledger = AppRobot.next(ActivityReport::class.java)
        // Stock is shown per unit, not converted: the 12 Kilo stays 12 rather than folding into
        // Sacks by the factor of 10.
        AppRobot.waitUntil { ledgerShows(ledger, ledger.getString(R.string.inventory) + " : 5 Sack | 12 Kilo") }
        // Two rows. The main input leaves 5 Sack and 0 Kilo, then the sub input brings the Kilo
        // balance to 12 while Sacks stay at 5.
        assertEquals(listOf(5.0, 5.0), ledger.getFilteredRows().map { it.countBalance })
        assertEquals(listOf(0.0, 12.0), ledger.getFilteredRows().map { it.subCountBalance })
    }

    @Test
    fun aStoresLedgerListsTheStockMovedInIt() {
        val list = openProductList("rep_user10")
        saveProduct(list, productEditor(list, "Green tea", "4"))
        list.storeBtn.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, list.getString(R.string.show_stores_report))
        val stores = AppRobot.next(ActivitySelectStore::class.java)
        // The name of the first store row not flagged as removed, which is where the new product's
        // stock went.
        val store = row("SELECT name FROM store WHERE remove = 0", )["name"]!!
        AppRobot.waitUntil { AppRobot.findByText(stores.window.decorView, store) != null }
        AppRobot.click(stores, store)
        val ledger = AppRobot.next(ActivityReport::class.java)
        // One movement in the store: the 4 units of Green tea. The name is trimmed because the row
        // may pad it.
        AppRobot.waitUntil { ledgerShows(ledger, ledger.getString(R.string.count) + " : 1") }
        assertEquals("Green tea", ledger.getFilteredRows()[0].productName.trim())
        assertEquals(4.0, ledger.getFilteredRows()[0].count, 0.0)
    }

    @Test
    fun aServicesLedgerListsItsInvoiceRows() {
        val report = openReport("rep_user11")
        // Services and the sales that use them are made on their own screens (ProductsTest, InvoicesTest); written here as those would.
        DB.insert("service", arrayListOf(KeyValue("name", "Delivery"), KeyValue("price", "300")), true)
        val service = row("SELECT service_id FROM service WHERE name = ?", "Delivery")["service_id"]!!
        // A Delivery service line with a count of 2 at a price of 600, written as an invoice would
        // write it.
        DB.insert("in_out", arrayListOf(KeyValue("service_id", service), KeyValue("output", "2"), KeyValue("price", "600"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        AppRobot.click(report.part_selector, report.getString(R.string.products))
        // chkServices is reached through the class, not the report instance. It is unchecked
        // before the services area is tapped to open the pick list.
        ActivityReportRoot.chkServices.isChecked = false
        report.flexServices.performClick()
        val pickList = AppRobot.next(ActivitySelectList::class.java)
        AppRobot.waitUntil { AppRobot.findByText(pickList.window.decorView, "Delivery") != null }
        AppRobot.click(pickList, "Delivery")
        // Tapping the picked Delivery in the services area opens the service's view screen, whose
        // menu leads to its ledger.
        AppRobot.click(report.flexServices, "Delivery")
        val view = AppRobot.next(ActivityViewService::class.java)
        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.service_inOut_report))
        val ledger = AppRobot.next(ActivityReport::class.java)
        // One ledger row, carrying the count of 2 and the price of 600 as written.
        AppRobot.waitUntil { ledgerShows(ledger, ledger.getString(R.string.count) + " : 1") }
        assertEquals(2.0, ledger.getFilteredRows()[0].count, 0.0)
        assertEquals(600.0, ledger.getFilteredRows()[0].price, 0.0)
    }

    @Test
    fun aDetailListExportedToPdfIsLaidOutOnPages() {
        val report = openReport("rep_user12")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        calculate(report)
        export(report, report.getString(R.string.rptFundListTitle), R.string.pdfFile)
        val pdf = AppRobot.next(ActivityPdf::class.java)
        // OK on the PDF options dialog keeps its default settings.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        AppRobot.waitUntil { findContaining(pdf.lytAll, "Drawer") != null }
        // Robolectric has no native PdfDocument (its document reports "closed" at the first page),
        // so the export stops at the laid-out pages: one page holds the header and both funds.
        assertEquals(1, pdf.lytAll.childCount)
        // The single page carries its page number and the cash fund's name beside Drawer.
        assertTrue(findContaining(pdf.lytAll, pdf.getString(R.string.page) + " : 1") != null)
        assertTrue(findContaining(pdf.lytAll, pdf.getString(R.string.cash)) != null)
    }

    /** Exports the fund list to PDF; returns the PDF screen with its options dialog showing. */
    private fun openPdf(user: String): ActivityPdf {
        // The same fund export as the PDF layout test. It stops at the PDF screen with its options
        // dialog still up.
        val report = openReport(user)
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        calculate(report)
        export(report, report.getString(R.string.rptFundListTitle), R.string.pdfFile)
        return AppRobot.next(ActivityPdf::class.java)
    }

    /** Types a text size into the PDF options dialog and taps its OK. */
    private fun pdfSize(text: String) {
        // The text size field is taken to be the last MyEditText among lyt_all's children.
        val fields = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.lyt_all)
        (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<tools.custom_views.MyEditText>().last().editText.setText(text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun aPdfIsLaidOutInTheTextSizeChosenInItsDialog() {
        val pdf = openPdf("rep_user15")
        pdfSize("21")
        AppRobot.waitUntil { findContaining(pdf.lytAll, "Drawer") != null }
        // This class runs at mdpi, where one density unit is one pixel, so the chosen 21 reads
        // back as a textSize of 21.
        assertEquals(21f, findContaining(pdf.lytAll, "Drawer")!!.textSize, 0f)
    }

    @Test
    fun aPdfDialogClosedAfterARefusedSizeClosesThePdfScreen() {
        val pdf = openPdf("rep_user16")
        // 50 is refused, so the options dialog stays showing. Cancelling it must then finish the
        // PDF screen itself.
        pdfSize("50")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pdf.isFinishing)
    }
}
