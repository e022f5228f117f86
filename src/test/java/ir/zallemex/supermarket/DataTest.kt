/*
 * Checks the data layer against the per-user SQLite database opened at sign-up. It covers the
 * tables created, the bookkeeping columns DB writes on insert, update and soft delete,
 * SettingTable round trips, the free-tier person limit and the PIN lock. Rows are read back with
 * raw SQL through row, so assertions see the stored strings rather than what screens render.
 * AppRobot.server() runs before and AppRobot.reset() after every test, and each test signs up its
 * own user name.
 */
package ir.zallemex.supermarket

import android.os.Looper
import android.view.View
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.DB.DB
import tools.DB.KeyValue
import tools.SettingTable
import tools.activity.buy.PremiumManager
import java.time.Duration

/** The data layer: a user's database, the DB writes the screens make, settings, the free limit and the app lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class DataTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Returns the first result row as a map from column name to text, or an empty map when nothing
     * matches. Numbers come back as text, so a count(*) of one reads as "1".
     */
    private fun row(sql: String, vararg args: String): Map<String, String?> {
        val c = SupermarketApp.database.rawQuery(sql, arrayOf(*args))
        c.use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    @Test
    fun aNewUsersDatabaseHasEveryTable() {
        AppRobot.signUpToDashboard("tdata_user1")
        val tables = HashSet<String>()
        SupermarketApp.database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use {
            while (it.moveToNext()) tables.add(it.getString(0))
        }
        val expected = listOf("person", "buy_sell", "pay_recive", "product", "in_out", "store", "sku", "inventory",
            "sku_attribute", "sku_value", "product_category", "cheque", "pre_invoice", "cost", "cost_group", "fund_acc",
            "deposit", "withdrawal", "back_buy_sell", "setting", "extraDate", "service", "invoice_cost", "person_group",
            "orderr", "catalog", "year")
        // Comparing the missing names against an empty list makes a failure print exactly which
        // tables are absent.
        assertEquals(emptyList<String>(), expected.filter { it !in tables })
        // Besides the tables, sign-up must leave exactly one store whose remove flag is 0.
        assertEquals("one default store", "1", row("SELECT count(*) AS n FROM store WHERE remove = 0")["n"])
    }

    @Test
    fun insertUpdateAndSoftDeleteStampTheRowAndFlagItForSync() {
        AppRobot.signUpToDashboard("tdata_user2")
        // The apostrophe in the info text must round-trip unchanged through the insert.
        DB.insert("pay_recive", arrayListOf(KeyValue("amount", "1500"), KeyValue("info", "it's paid")), true)
        val inserted = row("SELECT * FROM pay_recive WHERE amount = ?", "1500")
        val id = inserted["pay_recive_id"]!!
        assertTrue(id.toLong() >= 10)
        assertEquals("it's paid", inserted["info"])
        // An insert stamps both the inserting and the updating user with the signed-in name. It
        // also sets the current year and send_to_server 0, and records an insert time.
        assertEquals("tdata_user2", inserted["insert_by_user"])
        assertEquals("tdata_user2", inserted["update_by_user"])
        assertEquals(SupermarketApp.year.toString(), inserted["year"])
        assertEquals("0", inserted["send_to_server"])
        assertNotNull(inserted["insert_time_milli"])

        DB.update("pay_recive", arrayListOf(KeyValue("amount", "2500")), arrayListOf(KeyValue("pay_recive_id", id)), true)
        val updated = row("SELECT * FROM pay_recive WHERE pay_recive_id = ?", id)
        assertEquals("2500", updated["amount"])
        assertEquals("0", updated["send_to_server"])
        // The update time may fall in the same millisecond as the insert, hence the comparison
        // uses greater-or-equal.
        assertTrue(updated["update_time_milli"]!!.toLong() >= inserted["insert_time_milli"]!!.toLong())

        // A soft delete sets remove to 1, resets send_to_server to 0 and restamps the updating
        // user. The row stays readable.
        DB.markDeletedOne("pay_recive", KeyValue("pay_recive_id", id), true)
        val removed = row("SELECT * FROM pay_recive WHERE pay_recive_id = ?", id)
        assertEquals("1", removed["remove"])
        assertEquals("0", removed["send_to_server"])
        assertEquals("tdata_user2", removed["update_by_user"])
    }

    @Test
    fun settingsRoundTripThroughSettingTable() {
        AppRobot.signUpToDashboard("tdata_user3")
        SettingTable.putString("shop_title", "Ali's \"best\" shop")
        // Both quote kinds must survive the round trip.
        assertEquals("Ali's \"best\" shop", SettingTable.getLargeString("shop_title", null))
        SettingTable.putString("shop_title", "Reza's shop")
        assertEquals("Reza's shop", SettingTable.getLargeString("shop_title", null))
        // A second put for the same key overwrites it in place, leaving one row per key rather
        // than one per write.
        assertEquals("1", row("SELECT count(*) AS n FROM setting WHERE setting_key = ?", "shop_title")["n"])
        SettingTable.putBoolean("print_logo", true)
        assertTrue(SettingTable.getBoolean("print_logo"))
        SettingTable.putBoolean("print_logo", false)
        // Once false is stored, the default of true must not be returned.
        assertFalse(SettingTable.getBooleanOrDefault("print_logo", true))
    }

    @Test
    fun aFreeUsersSixthPersonShowsTheProOfferNotTheEditor() {
        val dashboard = AppRobot.signUpToDashboard("tdata_user4")
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        // Five persons are written directly, so the add button press is the sixth for this free
        // user.
        for (i in 1..5) DB.insert("person", arrayListOf(KeyValue("name", "Customer $i")), true)
        assertFalse(PremiumManager.isPremium())

        list.findViewById<View>(R.id.addButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No activity may start: the editor is withheld and the pro offer dialog is shown instead.
        assertNull(shadowOf(AppRobot.app()).nextStartedActivity)
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        assertNotNull(AppRobot.findByText(offer.window!!.decorView, list.getString(R.string.pro_title)))
    }

    @Test
    fun theAppLockRefusesAWrongPinAndAcceptsTheStoredOne() {
        val dashboard = AppRobot.signUpToDashboard("tdata_user5")
        // The PIN is written straight into the premium prefs under loginpass, with commit, so it
        // is stored before the lock is requested.
        PremiumManager.getPrefs().edit().putString("loginpass", "4721").commit()
        var opened = false
        dashboard.requestAuthentication { opened = true }
        shadowOf(Looper.getMainLooper()).idle()
        val keypad = ShadowDialog.getLatestDialog()
        assertTrue(keypad.isShowing)
        // Each key press is followed by 300 ms of main-looper time, so any delayed keypad handling
        // runs before the next key.
        fun press(vararg ids: Int) = ids.forEach {
            keypad.findViewById<View>(it).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }

        press(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4)
        // A wrong four-digit PIN leaves the callback unrun and the keypad still showing.
        assertFalse(opened)
        assertTrue(keypad.isShowing)

        // Four deletes clear the wrong digits before the stored PIN is typed. The right PIN then
        // runs the callback and closes the keypad.
        press(R.id.btn_delete, R.id.btn_delete, R.id.btn_delete, R.id.btn_delete)
        press(R.id.btn_4, R.id.btn_7, R.id.btn_2, R.id.btn_1)
        assertTrue(opened)
        assertFalse(keypad.isShowing)
    }
}
