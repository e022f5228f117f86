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

/** Reports (issue 11): the overall report, its detail lists and exports, tops, ledgers and the change log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ReportsTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun openReport(user: String): ActivityReportRoot {
        val dashboard = AppRobot.signUpToDashboard(user)
        dashboard.lytReport.performClick()
        return AppRobot.next(ActivityReportRoot::class.java)
    }

    /** The value shown beside a report row's title, with Latin digits. */
    private fun valueOf(report: ActivityReportRoot, title: String): String? {
        val titleView = AppRobot.findByText(report.lytAll, title) ?: return null
        val row = titleView.parent as ViewGroup
        return AppUtils.normalizeDigits(row.findViewById<TextView>(R.id.tvDesc).text.toString())
    }

    private fun calculate(report: ActivityReportRoot) {
        report.btnCalculate.performClick()
        AppRobot.waitUntil { report.lytAll.childCount > 0 }
    }

    @Test
    fun theOverallReportOfAllTimeShowsTheFundsAndDepositsMadeInTheTest() {
        val report = openReport("rep_user1")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        DB.insert("deposit", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "750")), true)
        calculate(report)
        assertTrue(valueOf(report, report.getString(R.string.rptFundListTitle))!!.startsWith("2 "))
        assertTrue(valueOf(report, report.getString(R.string.rptDepositToFundTitle))!!.startsWith("750 "))
    }

    private fun row(sql: String, vararg args: String): Map<String, String?> {
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    @Test
    fun theLedgerOfAFundRunsItsBalanceAndADepositIsDeletedFromIt() {
        val dashboard = AppRobot.signUpToDashboard("rep_user2")
        DB.insert("deposit", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "700"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        DB.insert("withdrawal", arrayListOf(KeyValue("fund_acc_id", "1"), KeyValue("price", "200"), KeyValue("date_time", "1403/01/12 - 10:00")), true)
        dashboard.lytFinancial.performClick()
        val hub = AppRobot.next(ActivityFinancial::class.java)
        AppRobot.click(hub.mySelector, hub.getString(R.string.funds))
        AppRobot.waitUntil { hub.filteredItems.size == 1 }
        hub.recyclerView.findViewById<View>(R.id.cardView).performClick()
        val fund = AppRobot.next(ActivityViewFund::class.java)
        fund.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, fund.getString(R.string.report))
        val ledger = AppRobot.next(ActivityReport::class.java)
        AppRobot.waitUntil { AppRobot.findByText(ledger.window.decorView, ledger.getString(R.string.balance) + " : 500") != null }

        AppRobot.click(ledger, ledger.getString(R.string.deposit))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, ledger.getString(R.string.delete_txt))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        AppRobot.waitUntil { row("SELECT remove FROM deposit WHERE price = ?", "700")["remove"] == "1" }
        AppRobot.waitUntil { AppRobot.findByText(ledger.window.decorView, ledger.getString(R.string.deposit)) == null }
    }

    private fun findContaining(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findContaining(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Chooses the file type (its button's label) for the export of a report row and waits for its rows. */
    private fun export(report: ActivityReportRoot, title: String, fileType: Int) {
        rowButton(report, title, R.id.btn2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, report.getString(fileType))
        val details = AppRobot.next(ActivityReportDetails::class.java)
        AppRobot.waitUntil { details.isFinishing }
        AppRobot.resume(report)
    }

    /** One of the two buttons beside a report row. */
    private fun rowButton(report: ActivityReportRoot, title: String, button: Int): View {
        val row = AppRobot.findByText(report.lytAll, title)!!.parent as ViewGroup
        return row.findViewById(button)
    }

    @Test
    fun aDetailListOfTheReportOpensTheRecordBehindARow() {
        val report = openReport("rep_user3")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        calculate(report)
        rowButton(report, report.getString(R.string.rptFundListTitle), R.id.btn1).performClick()
        val details = AppRobot.next(ActivityReportDetails::class.java)
        AppRobot.waitUntil { findContaining(details.recyclerView, "Drawer") != null }
        val title = findContaining(details.recyclerView, "Drawer")!!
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
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSaveXls).performClick()
        val dir = File(SupermarketApp.docDirectory)
        AppRobot.waitUntil { dir.listFiles { f -> f.name.endsWith(".xls") }?.isNotEmpty() == true }
        val file = dir.listFiles { f -> f.name.endsWith(".xls") }!![0]
        AppRobot.waitUntil { file.length() > 0 }
        val sheet = HSSFWorkbook(file.inputStream()).getSheetAt(0)
        val cells = sheet.flatMap { row -> row.map { it.toString() } }
        assertTrue(cells.contains("Drawer"))
    }

    @Test
    fun theAdminsChangeLogListsTheRowsMadeAndItsFiltersHideAKind() {
        val dashboard = AppRobot.signUpToDashboard("rep_user5")
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Drawer"), KeyValue("type", "0")), true)
        dashboard.findViewById<View>(R.id.actionListShare).performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.last_changes_row))
        val changes = AppRobot.next(ActivityLastChanges::class.java)
        AppRobot.waitUntil { changes.items.isNotEmpty() }
        val added = changes.items.size
        AppRobot.click(changes, changes.getString(R.string.adding))
        AppRobot.waitUntil { changes.items.size < added }
        assertFalse((AppRobot.findByText(changes.window.decorView, changes.getString(R.string.adding)) as CheckBox).isChecked)
    }

    @Test
    fun theTopBuyersListRanksThePersonsByWhatTheyBought() {
        val report = openReport("rep_user6")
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

}
