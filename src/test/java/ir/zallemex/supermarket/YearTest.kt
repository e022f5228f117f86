/*
 * Tests fiscal years by driving ActivityYear and ActivityAddYear through their on-screen labels.
 * Amounts are read with SupermarketApp.yearFilter appended, so what the queries return depends on
 * SupermarketApp.year. Opening a new year must set year to 1 and leave only the fund balance,
 * carried over as a deposit. Switching back must restore the old rows, and a year without a title
 * must be refused.
 */
package ir.zallemex.supermarket

import android.view.View
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.dialogShows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.year.ActivityAddYear
import tools.DB.year.ActivityYear
import tools.DB.year.YearTable

/** The fiscal year: a new year opens with the balances carried over, and switching years changes what the year filter returns. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class YearTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Lists a column's values for rows that are not removed and fall inside the current year's
     * filter. table and column are pasted into the SQL, so only fixed names are passed.
     */
    private fun amounts(table: String, column: String): List<Double> {
        val list = ArrayList<Double>()
        SupermarketApp.database.rawQuery("SELECT $column FROM $table WHERE remove = 0 ${SupermarketApp.yearFilter}", null).use {
            while (it.moveToNext()) list.add(it.getDouble(0))
        }
        return list
    }

    private fun openYears(user: String): ActivityYear {
        val dashboard = AppRobot.signUpToDashboard(user)
        return AppRobot.openRow(dashboard, R.string.year, ActivityYear::class.java)
    }

    @Test
    fun aNewYearOpensWithCarriedBalancesAndSwitchingBackRestoresTheOldRows() {
        val years = openYears("tyear_user1")
        org.junit.Assert.assertNull("the bottom bar shows no \"null\"", AppRobot.findByText(years.window.decorView, "null"))
        // The 700 balance of the Till fund is what must reappear as a deposit price in the new
        // year, while the 1500 payment must stay in year 0.
        DB.insert("fund_acc", arrayListOf(KeyValue("name", "Till"), KeyValue("balance", "700")), true)
        DB.insert("pay_recive", arrayListOf(KeyValue("amount", "1500")), true)
        assertEquals(listOf(1500.0), amounts("pay_recive", "amount"))
        // The old year's name is kept so that the year list row can be clicked by it later.
        val oldName = YearTable.getYearName(0)!!

        AppRobot.click(years, "بستن دوره مالی فعلی و ایجاد دوره جدید")
        val add = AppRobot.next(ActivityAddYear::class.java)
        add.edtName.setText("next year")
        AppRobot.click(add, "شروع فرایند ایجاد دوره مالی جدید")
        AppRobot.click(dialogRoot(), "بله")
        AppRobot.waitUntil { dialogShows("عملیات با موفقیت به پایان رسید.") }

        // After the new year opens, year 1 carries the given title, the payment is filtered out
        // and the carried deposit is the only row.
        assertEquals(1, SupermarketApp.year)
        assertEquals("next year", YearTable.getYearName(1))
        assertEquals(emptyList<Double>(), amounts("pay_recive", "amount"))
        assertEquals(listOf(700.0), amounts("deposit", "price"))

        AppRobot.resume(years)
        AppRobot.click(years, oldName)
        AppRobot.click(dialogRoot(), "تغییر به دوره مالی")
        AppRobot.waitUntil { dialogShows("عملیات با موفقیت به پایان رسید.") }
        // Switching back to year 0 must reverse both results: the payment returns and the deposit
        // is filtered out.
        assertEquals(0, SupermarketApp.year)
        assertEquals(listOf(1500.0), amounts("pay_recive", "amount"))
        assertEquals(emptyList<Double>(), amounts("deposit", "price"))
    }

    @Test
    fun aNewYearWithoutATitleIsRefused() {
        val years = openYears("tyear_user2")
        AppRobot.click(years, "بستن دوره مالی فعلی و ایجاد دوره جدید")
        val add = AppRobot.next(ActivityAddYear::class.java)
        AppRobot.click(add, "شروع فرایند ایجاد دوره مالی جدید")
        assertNotNull(AppRobot.findByText(dialogRoot(), "عنوان دوره مالی نمیتواند خالی باشد"))
        assertEquals(0, SupermarketApp.year)
        // getCurrentYearId still returns 0, so no year row was added.
        assertEquals("no new year row", 0, YearTable.getCurrentYearId())
    }
}
