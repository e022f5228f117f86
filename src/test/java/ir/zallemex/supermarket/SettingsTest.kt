/*
 * Robolectric tests that drive the settings screen, backup and restore, data removal, help pages
 * and the small tools through AppRobot, each starting from a freshly signed-up account. Each test
 * checks results in preferences, rows read straight from SupermarketApp.database, files on disk,
 * toasts and the latest dialog. server() runs before every test, and reset() undoes process-wide
 * state afterwards, so one test's locale, number format or account cannot leak into the next. Work
 * that runs off the main thread is awaited with AppRobot.waitUntil, or with waitLong for the long
 * countdowns; both keep pumping the main looper while they wait.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.idle
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import app.migration.LegacyDbMigrator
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import tools.DB.DB
import tools.DB.KeyValue
import tools.PriceFormatter
import tools.activity.ActivityContactUs
import tools.activity.ActivityCounter
import tools.activity.ActivityFAQ
import tools.activity.ActivityHelpVideo
import tools.activity.ActivityPaint
import tools.activity.ActivityPriceChange
import tools.activity.ActivityPriceToWord
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivitySignUp
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText
import java.io.File
import java.time.Duration
import java.util.Locale

/** The settings screen, backup and restore, data removal, help and the small tools, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class SettingsTest {
    /**
     * JUnit builds a new instance for every test, so this holds the default locale as it was when
     * that test began. reset() puts it back, because the language test changes the process-wide
     * default.
     */
    private val locale = Locale.getDefault()

    @Before
    fun server() {
        // Runs before every test. The help, FAQ and resend tests read what the server side serves
        // or receives through AppRobot.server().
        AppRobot.server()
    }

    @After
    fun reset() {
        Locale.setDefault(locale)
        // The number format caches the decimal places of the last user.
        PriceFormatter::class.java.getDeclaredField("formatter").apply { isAccessible = true }.set(PriceFormatter, null)
        // Runs after the locale and formatter are restored, so those steps do not depend on what
        // AppRobot.reset leaves behind.
        AppRobot.reset()
    }

    /**
     * Signs up userName, fires the dashboard's settings action through onClick, and returns both
     * screens. The dashboard is returned too, so a test can finish settings and carry on from the
     * dashboard, as the currency test does.
     */
    private fun openSettings(userName: String): Pair<ActivityCounter, ActivitySetting> {
        val dashboard = AppRobot.signUpToDashboard(userName)
        dashboard.onClick(dashboard.findViewById(R.id.actionSetting))
        return dashboard to AppRobot.next(ActivitySetting::class.java)
    }

    /**
     * Every dialog helper below acts on the most recently shown dialog. A test must therefore open
     * the dialog it means just before calling them.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun tapYes() {
        // The idle lets the click handler and anything it posts run before the caller reads toasts
        // or dialog state.
        dialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        idle()
    }

    /**
     * Returns only the MyEditText views that are direct children of R.id.ll, in layout order.
     * Callers destructure by position, so old, new and repeat depend on that order.
     */
    private fun fields(dialog: Dialog): List<MyEditText> {
        val ll = dialog.findViewById<LinearLayout>(R.id.ll)
        return (0 until ll.childCount).map { ll.getChildAt(it) }.filterIsInstance<MyEditText>()
    }

    /**
     * Each key press is followed by 300 ms of main-looper time, so delayed handlers run. Four
     * digits therefore advance the looper by 1200 ms.
     */
    private fun pressPin(vararg ids: Int) = ids.forEach {
        dialog().findViewById<View>(it).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Countdowns of the removal flows run on plain threads for 6 to 10 seconds. */
    private fun waitLong(condition: () -> Boolean) {
        // 25 seconds leaves room above the 6 to 10 second countdowns. The condition is checked
        // first, so a condition that is already true returns at once without idling.
        val end = System.currentTimeMillis() + 25_000
        while (!condition()) {
            idle()
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            // A real sleep, because the countdown threads run on wall-clock time; only the looper
            // is simulated.
            Thread.sleep(50)
        }
    }

    /**
     * Reads column 0 of the first row as an Int. It serves count(*) queries and also single
     * numeric columns such as sell_price and inventory input, and it needs at least one row.
     */
    private fun count(sql: String, vararg args: String): Int =
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The string form, used to read ids that are passed back as arguments to later inserts and
     * queries.
     */
    private fun value(sql: String, vararg args: String): String =
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use { it.moveToFirst(); it.getString(0) }

    @Test
    fun startScreenAndAStatusBarSwitchHoldOnTheNextStart() {
        val (_, settings) = openSettings("tset_start1")
        DB.insert("person", arrayListOf(KeyValue("name", "Customer A")), true)
        // One click flips the status-bar switch from its default. After the relaunch this leaves
        // lowStaus GONE on the list screen.
        settings.findViewById<View>(R.id.chkShowStatusBar).performClick()
        // The start-screen spinner is found by its current text and set to the English entry,
        // which stores intro_activity as 1.
        AppRobot.click(settings.spinIntroActivity, settings.getString(R.string.persian))
        AppRobot.click(dialogRoot(), settings.getString(R.string.english))
        assertEquals(1, SupermarketApp.preferences.getInt("intro_activity", 0))

        // Relaunch. With intro_activity at 1 the app opens the persons list instead of the
        // dashboard, and the inserted row shows there.
        AppRobot.launch()
        val persons = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(persons.window.decorView, "Customer A") != null }
        assertEquals(View.GONE, persons.findViewById<View>(R.id.lowStaus).visibility)
    }

    @Test
    fun currencyNameAndDecimalPlacesChangeHowBalancesShow() {
        val (dashboard, settings) = openSettings("tset_money1")
        // A balance with three decimals, used to see the rounding below.
        DB.insert("person", arrayListOf(KeyValue("name", "Customer B"), KeyValue("pay", "1234.567")), true)
        val save = settings.getString(R.string.save_button)
        // An empty currency name is refused with currency_empty, and the valid name is then saved
        // with the same button.
        settings.edtCurency.editText.setText("")
        AppRobot.click(settings.edtCurency, save)
        assertEquals(settings.getString(R.string.currency_empty), ShadowToast.getTextOfLatestToast())
        settings.edtCurency.editText.setText("Dollar")
        AppRobot.click(settings.edtCurency, save)
        val decimals = settings.findViewById<MyEditText>(R.id.edtMaxMonetary)
        // One decimal place. The balance 1234.567 should then show as 1,234.6 with grouping,
        // followed by the currency name.
        decimals.editText.setText("1")
        AppRobot.click(decimals, save)
        assertEquals(settings.getString(R.string.setting_saved), ShadowToast.getTextOfLatestToast())
        // Settings is closed so the dashboard's persons tile can be used again.
        settings.finish()

        dashboard.lytPersons.performClick()
        val persons = AppRobot.next(ActivityListPerson::class.java)
        // PriceFormatter reads the new decimal places here. reset() clears its cached formatter so
        // later tests do not inherit this setting.
        AppRobot.waitUntil { AppRobot.findByText(persons.window.decorView, persons.getString(R.string.profitAm) + ": 1,234.6 Dollar") != null }
    }

    @Test
    fun aPinSetInSettingsMakesTheSplashAskAndRefusesAWrongOne() {
        val (_, settings) = openSettings("tset_pin1")
        settings.findViewById<View>(R.id.btnChangePassword).performClick()
        idle()
        val pinDialog = dialog()
        // No pin is stored yet, so the first field, the old pin, stays empty; only the new pin and
        // its repeat are filled.
        val (_, newPin, repeat) = fields(pinDialog)
        newPin.editText.setText("4721")
        repeat.editText.setText("4721")
        tapYes()
        assertEquals(settings.getString(R.string.pin_set), ShadowToast.getTextOfLatestToast())
        // On success the dialog closes itself.
        assertFalse(pinDialog.isShowing)

        // Turning on the ask-pin switch opens a pin pad. The preference only reads true after the
        // stored pin 4721 is keyed in.
        settings.findViewById<View>(R.id.chkAskPass).performClick()
        idle()
        pressPin(R.id.btn_4, R.id.btn_7, R.id.btn_2, R.id.btn_1)
        assertTrue(SupermarketApp.preferences.getBoolean("isAskPassOnOpenApp", false))

        // lytEnter becoming visible marks the splash waiting for the pin.
        val splash = AppRobot.launch() as ActivitySplash
        AppRobot.waitUntil { splash.lytEnter.visibility == View.VISIBLE }
        // The wrong pin 1234 leaves the pad open and the splash unfinished.
        pressPin(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4)
        assertTrue(dialog().isShowing)
        assertFalse(splash.isFinishing)
        // Four deletes clear the four wrong digits. The right pin then lets the splash move on to
        // the dashboard.
        pressPin(R.id.btn_delete, R.id.btn_delete, R.id.btn_delete, R.id.btn_delete)
        pressPin(R.id.btn_4, R.id.btn_7, R.id.btn_2, R.id.btn_1)
        AppRobot.next(ActivityCounter::class.java)
    }

    @Test
    fun changingThePinNeedsTheOldOneAndFourDigitsAndAnEmptyOneRemovesIt() {
        val (_, settings) = openSettings("tset_pin2")
        // The pin is written straight into the prefs under loginpass, skipping the set-pin dialog.
        PremiumManager.getPrefs().edit().putString("loginpass", "4721").commit()
        settings.findViewById<View>(R.id.btnChangePassword).performClick()
        idle()
        val (old, newPin, repeat) = fields(dialog())
        // The old pin is checked first: 1111 against the stored 4721 fails before the new pin is
        // looked at.
        old.editText.setText("1111")
        newPin.editText.setText("5555")
        repeat.editText.setText("5555")
        tapYes()
        assertEquals(settings.getString(R.string.old_pin_wrong), ShadowToast.getTextOfLatestToast())
        old.editText.setText("4721")
        // With the right old pin, a two-digit new pin is refused. The dialog stays open, so the
        // same fields are reused.
        newPin.editText.setText("55")
        repeat.editText.setText("55")
        tapYes()
        assertEquals(settings.getString(R.string.pin_must_be_four_digits), ShadowToast.getTextOfLatestToast())
        // Empty new and repeat fields are accepted and store an empty pin, which removes it.
        newPin.editText.setText("")
        repeat.editText.setText("")
        tapYes()
        assertEquals(settings.getString(R.string.pin_changed), ShadowToast.getTextOfLatestToast())
        assertEquals("", PremiumManager.getPrefs().getString("loginpass", null))
    }

    @Test
    fun theLanguageChoiceSetsTheLocaleAndRestartsTheApp() {
        val (_, settings) = openSettings("tset_lang1")
        settings.findViewById<View>(R.id.btnLang).performClick()
        idle()
        // Picking German updates the stored language, the process default locale and the
        // activity's configuration. It then restarts at the splash.
        AppRobot.click(dialogRoot(), "German")
        assertEquals("de", SupermarketApp.preferences.getString("language", null))
        assertEquals("de", Locale.getDefault().language)
        assertEquals("de", settings.resources.configuration.locales[0].language)
        AppRobot.next(ActivitySplash::class.java)
    }

    @Test
    fun aBackupZipRestoresTheDataIntoAnEmptiedApp() {
        val (_, settings) = openSettings("tset_backup1")
        // The backup writes into SupermarketApp.backupDirectory, so the media permission is
        // granted first.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DB.insert("person", arrayListOf(KeyValue("name", "Backed up customer")), true)
        // This button writes the backup zip. The wait below needs both the .smx file, named after
        // the user with a trailing underscore, and the export dialog.
        settings.findViewById<View>(R.id.btnImportZip).performClick()
        val backupDir = File(SupermarketApp.backupDirectory)
        var zip: File? = null
        AppRobot.waitUntil {
            zip = backupDir.listFiles()?.firstOrNull { it.name.startsWith("tset_backup1_") && it.name.endsWith(".smx") }
            zip != null && AppRobot.findByText(dialogRoot(), settings.getString(R.string.label_export_backup_title)) != null
        }
        // The export dialog names the written file.
        assertTrue(dialog().findViewById<TextView>(R.id.dialog_desc).text.contains(zip!!.name))

        // The database is detached before the user's files are deleted. The next query then finds
        // no row, so the app is empty before the restore.
        SupermarketApp.setDatabase(null)
        SupermarketApp.deleteUserDatabase("tset_backup1")
        assertEquals(0, count("SELECT count(*) FROM person WHERE name = ?", "Backed up customer"))

        // This button starts a file picker for a result. The test answers the picker with the
        // zip's file Uri, as a user choosing it would.
        settings.findViewById<View>(R.id.btnExportZip).performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // The login-after-import toast marks the end of the restore, after which the deleted row
        // is back.
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.MSG_LOGIN_AFTER_IMPORT) }
        assertEquals(1, count("SELECT count(*) FROM person WHERE name = ?", "Backed up customer"))
    }

    @Test
    fun aFileThatIsNoBackupIsRefused() {
        val (_, settings) = openSettings("tset_backup2")
        // A .txt file that is not a backup.
        val notes = File(settings.cacheDir, "notes.txt").apply { writeText("not a backup") }
        settings.findViewById<View>(R.id.btnExportZip).performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        idle()
        // Only idle() is used, with no wait, so the invalid-file dialog appears on the main thread
        // before any worker starts.
        assertNotNull(AppRobot.findByText(dialogRoot(), settings.getString(R.string.msg_invalid_backup_file)))

        // Named .smx but no backup: the extraction error shows from the worker, then the refusal.
        val fake = File(settings.cacheDir, "notes.smx").apply { writeText("not a backup") }
        settings.findViewById<View>(R.id.btnExportZip).performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fake)))
        // The worker's extraction failure shows as msg_file_not_open. The dialog's message then
        // starts with the extract-error prefix.
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.msg_file_not_open) }
        assertTrue(dialog().findViewById<TextView>(android.R.id.message).text.startsWith(settings.getString(R.string.ERROR_EXTRACT_PREFIX)))
    }

    @Test
    fun removingTheLocalDatabaseAsksThePinAndCountsDown() {
        val (_, settings) = openSettings("tset_wipe1")
        // A stored pin makes the removal ask for it before confirming.
        PremiumManager.getPrefs().edit().putString("loginpass", "4721").commit()
        // The user's database folder lives under usersDirectory, then the user name, then db/. It
        // must exist before removal so the final check means something.
        val dbFolder = File(SupermarketApp.usersDirectory + "tset_wipe1/db/")
        assertTrue(dbFolder.exists())
        // Order: pin pad, then the yes button, then a countdown dialog. waitLong watches that
        // dialog for data_removed.
        settings.findViewById<View>(R.id.btnExport).performClick()
        idle()
        pressPin(R.id.btn_4, R.id.btn_7, R.id.btn_2, R.id.btn_1)
        tapYes()
        val countdown = dialog()
        waitLong { AppRobot.findByText(countdown.window!!.decorView, settings.getString(R.string.data_removed)) != null }
        assertFalse(dbFolder.exists())
    }

    @Test
    fun removingTheHistoryEmptiesTheInvoicesAndKeepsThePersons() {
        val (_, settings) = openSettings("tset_wipe2")
        DB.insert("person", arrayListOf(KeyValue("name", "Kept customer")), true)
        // A pay_recive row that must go, next to a person row that must stay.
        DB.insert("pay_recive", arrayListOf(KeyValue("amount", "500")), true)
        // No pin is stored for this user, so the yes confirmation alone starts the countdown.
        settings.findViewById<View>(R.id.btnResyncHistory).performClick()
        idle()
        tapYes()
        val countdown = dialog()
        waitLong { AppRobot.findByText(countdown.window!!.decorView, settings.getString(R.string.data_removed)) != null }
        assertEquals(0, count("SELECT count(*) FROM pay_recive"))
        assertEquals(1, count("SELECT count(*) FROM person WHERE name = ?", "Kept customer"))
    }

    @Test
    fun helpVideosComeFromTheServerAndContactLinksOpen() {
        val dashboard = AppRobot.signUpToDashboard("tset_help1")
        dashboard.onClick(dashboard.findViewById(R.id.actionVideoHelp))
        val videos = AppRobot.next(ActivityHelpVideo::class.java)
        // The contactUs entry appearing marks the list as loaded from the server. The Persian
        // title below is one of the served videos.
        AppRobot.waitUntil { AppRobot.findByText(videos.window.decorView, videos.getString(R.string.contactUs)) != null }
        assertNotNull(AppRobot.findByText(videos.window.decorView, "همگام سازی با سرور و پشتیبان گیری"))

        AppRobot.click(videos, videos.getString(R.string.contactUs))
        val contact = AppRobot.next(ActivityContactUs::class.java)
        AppRobot.click(contact, contact.getString(R.string.contact_us))
        // Choosing telegram in the contact dialog starts an outside activity. Its intent is
        // captured inside the wait, because nextStartedActivity consumes what it returns.
        AppRobot.click(dialogRoot(), contact.getString(R.string.telegram))
        var opened: Intent? = null
        AppRobot.waitUntil { shadowOf(AppRobot.app()).nextStartedActivity?.also { opened = it } != null }
        // The intent must be a VIEW of the support address.
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://t.me.example/market_support", opened!!.dataString)
    }

    @Test
    fun theFaqSearchNarrowsTheServersQuestions() {
        val dashboard = AppRobot.signUpToDashboard("tset_faq1")
        dashboard.onClick(dashboard.findViewById(R.id.actionVideoHelp))
        val videos = AppRobot.next(ActivityHelpVideo::class.java)
        AppRobot.waitUntil { AppRobot.findByText(videos.window.decorView, videos.getString(R.string.questionsAndAnswers)) != null }
        AppRobot.click(videos, videos.getString(R.string.questionsAndAnswers))
        val faq = AppRobot.next(ActivityFAQ::class.java)
        // The server's FAQ gives five items. Search text filters them without any wait, to one
        // match.
        AppRobot.waitUntil { faq.mAdapter.itemCount == 5 }
        faq.edtSearch.setText("پیامک")
        assertEquals(1, faq.mAdapter.itemCount)
    }

    @Test
    fun aNumberIsWrittenInWords() {
        val dashboard = AppRobot.signUpToDashboard("tset_words1")
        AppRobot.click(dashboard, dashboard.getString(R.string.header_tools))
        AppRobot.click(dialogRoot(), dashboard.getString(R.string.tools_price_to_words))
        val words = AppRobot.next(ActivityPriceToWord::class.java)
        // The first MyEditText directly under lytAll is the number field. txtResult updates as the
        // text changes, with no button press.
        val field = (0 until words.lytAll.childCount).map { words.lytAll.getChildAt(it) }.filterIsInstance<MyEditText>().first()
        field.editText.setText("1250")
        assertEquals("یک هزار و دویست و پنجاه", words.txtResult.text.toString())
    }

    @Test
    fun theCalculatorWritesItsResultIntoTheField() {
        val dashboard = AppRobot.signUpToDashboard("tset_calc1")
        AppRobot.click(dashboard, dashboard.getString(R.string.header_tools))
        AppRobot.click(dialogRoot(), dashboard.getString(R.string.tools_entekhab_sarmayegozari))
        val change = AppRobot.next(ActivityPriceChange::class.java)
        change.edtPrice.calBtn!!.performClick()
        idle()
        val calc = dialog()
        // Keys 1, 2, add, 3, 0 enter 12+30. Display gives 42, and confirm writes 42 into the price
        // field and closes the calculator.
        listOf(R.id.btn_1, R.id.btn_2, R.id.btn_add, R.id.btn_3, R.id.btn_0, R.id.btn_display_result, R.id.btn_confirm).forEach {
            calc.findViewById<View>(it).performClick()
            idle()
        }
        assertEquals("42", change.edtPrice.editText.text.toString())
    }

    private fun paidPlan() {
        // A paid server plan, written as the stored account answer PremiumManager reads.
        PremiumManager.getPrefs().edit().putString(SessionManager.getUserName() + "premium_status", "{\"day_end_server\":30}").commit()
    }

    @Test
    fun theFontFamilyIsKept() {
        val (_, settings) = openSettings("tset_font1")
        // The font spinner is found by its current text. Choosing the other font stores
        // font_family as 1.
        AppRobot.click(settings.spinFontFamilly, "ایران یکان")
        AppRobot.click(dialogRoot(), "ایران سانس")
        assertEquals(1, SupermarketApp.preferences.getInt("font_family", 0))
        // Changing the font finishes settings and opens it again, and the new screen shows the
        // chosen font.
        assertTrue(settings.isFinishing)
        val again = AppRobot.next(ActivitySetting::class.java)
        assertEquals("ایران سانس", again.spinFontFamilly.getText())
    }

    @Test
    fun theDailyAutoBackupIsWrittenAtTheNextStart() {
        val (_, settings) = openSettings("tset_auto1")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The switch stores chkAutoBackUp true. The backup itself is written at the next start,
        // which reaches the dashboard.
        settings.findViewById<View>(R.id.chkRunBackup).performClick()
        assertTrue(SupermarketApp.preferences.getBoolean("chkAutoBackUp", false))
        AppRobot.launch()
        AppRobot.next(ActivityCounter::class.java)
        val auto = File(SupermarketApp.backupDirectory + "auto/")
        // walk() also searches subfolders of auto/, for a non-empty all_*.smx.
        AppRobot.waitUntil { auto.walk().any { it.name.startsWith("all_") && it.name.endsWith(".smx") && it.length() > 0 } }
    }

    @Test
    fun theRecalculateButtonRebuildsTheStock() {
        val (_, settings) = openSettings("tset_recalc1")
        DB.insert("product", arrayListOf(KeyValue("name", "Rice")), true)
        val productId = value("SELECT product_id FROM product WHERE name = ?", "Rice")
        // The first store that is not removed receives the stock movement.
        val storeId = value("SELECT store_id FROM store WHERE remove = 0")
        // One movement of 7 into that store. The inventory table should hold 7 only after the
        // rebuild.
        DB.insert("in_out", arrayListOf(KeyValue("product_id", productId), KeyValue("store_id", storeId), KeyValue("input", "7")), true)
        // This button rebuilds the stock; backup_done marks that it has finished.
        settings.findViewById<View>(R.id.btnBackup).performClick()
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.backup_done) }
        assertEquals(7, count("SELECT input FROM inventory WHERE product_id = ? AND store_id = ?", productId, storeId))
    }

    @Test
    fun removingTheServerDataAsksThePinAndEmptiesTheDevice() {
        val dashboard = AppRobot.signUpToDashboard("tset_wipe3")
        // The plan and the pin are written before settings opens, so the screen reads them when it
        // starts.
        paidPlan()
        PremiumManager.getPrefs().edit().putString("loginpass", "4721").commit()
        dashboard.onClick(dashboard.findViewById(R.id.actionSetting))
        val settings = AppRobot.next(ActivitySetting::class.java)
        DB.insert("person", arrayListOf(KeyValue("name", "Removed customer")), true)
        // Asks for the pin, then the yes button, then a countdown, like the local removal. The
        // person row is then gone from the device.
        settings.findViewById<View>(R.id.btnImport).performClick()
        idle()
        pressPin(R.id.btn_4, R.id.btn_7, R.id.btn_2, R.id.btn_1)
        tapYes()
        val countdown = dialog()
        waitLong { AppRobot.findByText(countdown.window!!.decorView, settings.getString(R.string.data_removed)) != null }
        assertEquals(0, count("SELECT count(*) FROM person WHERE name = ?", "Removed customer"))
    }
    @Test
    fun dataOfTheOlderVersionIsImported() {
        val (_, settings) = openSettings("tset_old1")
        // The external storage permission and a mounted external directory let the migrator reach
        // the older database.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        // The older version's database, where that version kept it.
        val oldDir = LegacyDbMigrator::class.java.getDeclaredField("dbDir").apply { isAccessible = true }.get(LegacyDbMigrator) as String
        File(oldDir).mkdirs()
        SQLiteDatabase.openOrCreateDatabase(File(oldDir, "db.sqlite"), null).use { old ->
            old.execSQL("CREATE TABLE option (option_key TEXT, option_value TEXT)")
            // The option row names this same user as the account.
            old.execSQL("INSERT INTO option VALUES ('accountUserName', 'tset_old1')")
            old.execSQL("CREATE TABLE customer (customer_id INTEGER, name TEXT, phone TEXT, address TEXT, code_post TEXT, info TEXT," +
                " insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, connect_to_seller INTEGER, remove INTEGER)")
            // Customer 41 must come over as person 41, keeping its id.
            old.execSQL("INSERT INTO customer VALUES (41, 'Old customer', '0912', '', '', '', 'tset_old1', 'tset_old1', '0', '0', 0, 0)")
            for (table in listOf("seller", "category", "product", "input", "output", "customer_buy", "customer_pay", "seller_buy",
                    "seller_pay", "back_from_sale", "cheque", "cost", "fund_acc", "invoice")) {
                // The other tables are created with only a remove column, which is enough for them
                // to exist and be read as empty.
                old.execSQL("CREATE TABLE $table (remove INTEGER)")
            }
            // deposit and withdrawal also carry the pay id columns.
            old.execSQL("CREATE TABLE deposit (remove INTEGER, customer_pay_id INTEGER)")
            old.execSQL("CREATE TABLE withdrawal (remove INTEGER, seller_pay_id INTEGER)")
        }
        settings.findViewById<View>(R.id.btnTrancferData).performClick()
        // The migration ends in a dialog. Its text, success here, is checked next.
        waitLong { ShadowDialog.getLatestDialog() != null }
        assertTrue(AppRobot.findByText(dialogRoot(), "انتقال اطلاعات انجام شد.") != null)
        assertEquals(1, count("SELECT count(*) FROM person WHERE person_id = 41 AND name = ?", "Old customer"))
    }


    @Test
    fun anImportWithoutAnOlderDatabaseSaysNothingWasFound() {
        val (_, settings) = openSettings("tset_old2")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        // With no older database created, the dialog shows the not-found message instead of
        // success.
        settings.findViewById<View>(R.id.btnTrancferData).performClick()
        waitLong { ShadowDialog.getLatestDialog() != null }
        assertNotNull(AppRobot.findByText(dialogRoot(), "اطلاعاتی یافت نشد. کد ۱"))
    }

    @Test
    fun aBulkSellPriceChangeRefusesAnOutOfRangePercentAndRaisesThePrices() {
        val (_, settings) = openSettings("tset_price1")
        DB.insert("product", arrayListOf(KeyValue("name", "Tea"), KeyValue("sell_price", "1000")), true)
        DB.insert("product", arrayListOf(KeyValue("name", "Rice"), KeyValue("sell_price", "2000")), true)
        settings.findViewById<View>(R.id.btnRounding).performClick()
        idle()
        val (percent, _) = fields(dialog())
        // 600 percent is refused with percent_out_of_range, and the dialog stays open, so the same
        // field is reused.
        percent.editText.setText("600")
        tapYes()
        assertEquals(settings.getString(R.string.percent_out_of_range), ShadowToast.getTextOfLatestToast())
        // 10 percent raises 1000 to 1100 and 2000 to 2200.
        percent.editText.setText("10")
        tapYes()
        AppRobot.waitUntil { AppRobot.findByText(dialogRoot(), settings.getString(R.string.prices_updated_title)) != null }
        assertEquals(1100, count("SELECT sell_price FROM product WHERE name = ?", "Tea"))
        assertEquals(2200, count("SELECT sell_price FROM product WHERE name = ?", "Rice"))
    }

    @Test
    fun resendEverythingSendsRowsAlreadyMarkedSent() {
        val dashboard = AppRobot.signUpToDashboard("tset_resend1")
        paidPlan()
        dashboard.onClick(dashboard.findViewById(R.id.actionSetting))
        val settings = AppRobot.next(ActivitySetting::class.java)
        // A row as it comes down from the server: marked sent, so a plain sync skips it.
        DB.insert("person", arrayListOf(KeyValue("person_id", "9191"), KeyValue("name", "Marked sent")), false)
        // After the yes button, everything is sent again. The row must reach the server's person
        // rows, and the sync must stop before send_to_server is read.
        settings.findViewById<View>(R.id.btnClearData).performClick()
        idle()
        tapYes()
        AppRobot.waitUntil { AppRobot.server().syncRows("tset_resend1", "person").any { it["person_id"] == "9191" } }
        AppRobot.waitUntil { !SupermarketApp.sync.isRunning() }
        assertEquals("1", value("SELECT send_to_server FROM person WHERE person_id = ?", "9191"))
    }

    @Test
    fun aBackupForAllUsersIsWrittenWhenTwoAccountsAreSaved() {
        val dashboard = AppRobot.signUpToDashboard("tset_all1")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // A second account added through the drawer's account list.
        dashboard.findViewById<View>(R.id.txtBack).performClick()
        dashboard.txtExand.performClick()
        val accounts = dashboard.findViewById<ViewGroup>(R.id.lytAccounts)
        accounts.getChildAt(accounts.childCount - 1).performClick()
        idle()
        AppRobot.click(dialogRoot(), dashboard.getString(2131951744))
        val signUp = AppRobot.next(ActivitySignUp::class.java)
        signUp.edtName.setText("Second shop")
        signUp.edtUserName.setText("tset_all2")
        signUp.edtPass1.setText("secret1")
        signUp.edtPass2.setText("secret1")
        signUp.submitSignUp()
        AppRobot.waitUntil { signUp.isFinishing }
        // Two saved accounts make the backup button offer a choice, answered here with
        // label_all_user.
        assertEquals(2, SessionManager.getAccountCount())

        dashboard.onClick(dashboard.findViewById(R.id.actionSetting))
        val settings = AppRobot.next(ActivitySetting::class.java)
        settings.findViewById<View>(R.id.btnImportZip).performClick()
        idle()
        AppRobot.click(dialogRoot(), settings.getString(R.string.label_all_user))
        val backupDir = File(SupermarketApp.backupDirectory)
        // An all_*.smx file that is not empty appears in backupDirectory.
        AppRobot.waitUntil { backupDir.listFiles()?.any { it.name.startsWith("all_") && it.name.endsWith(".smx") && it.length() > 0 } == true }
    }

    @Test
    fun aDrawingIsSavedAsAPicture() {
        val paint = AppRobot.openRow(AppRobot.signUpToDashboard("tset_paint1"), R.string.tools_paint, ActivityPaint::class.java)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 120f)) {
            // Down, move and up along y 40, from x 10 to 120, draw one stroke.
            paint.paintView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 40f, 0))
        }
        paint.cardSave.performClick()
        AppRobot.waitUntil { paint.isFinishing }
        // getExternalFilesDir can return null, so filesDir is the fallback place to look.
        val pictures = paint.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: paint.filesDir
        assertTrue(pictures.listFiles()!!.any { it.name.startsWith("paint_") && it.name.endsWith(".png") && it.length() > 0 })
    }

    @Test
    fun junkInTheDatabaseFileOpensTheCorruptDatabaseScreenWhichRemovesTheDatabaseFolder() {
        AppRobot.signUpToDashboard("tset_corrupt1")
        val dbFolder = File(SupermarketApp.dbDirectory)
        // A 5000-byte junk db.sqlite opens the corrupt-database screen instead of the dashboard.
        val screen = AppRobot.launchOnJunkDatabase()
        assertEquals(5000L, File(dbFolder, "db.sqlite").length())
        // The splash goes no further: no dashboard over the screen.
        assertNull(shadowOf(AppRobot.app()).nextStartedActivity)
        // reDownload finishes the screen, deletes the database folder and asks for a restart.
        AppRobot.click(screen, screen.getString(R.string.reDownload))
        assertTrue(screen.isFinishing)
        assertFalse(dbFolder.exists())
        assertEquals(screen.getString(R.string.restartApp), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theScannerModePopupSwitchesTheOpenScannerToTheVolumeKey() {
        val dashboard = AppRobot.signUpToDashboard("tset_scan1")
        DB.insert("person", arrayListOf(KeyValue("name", "Scan customer")), true)
        // Path to the sale screen: persons list, customer card, the card's right button, then
        // bs_buy_back.
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(list.window.decorView, "Scan customer") != null }
        AppRobot.settle(list)
        AppRobot.click(list, "Scan customer")
        val card = AppRobot.next(ActivityViewPerson::class.java)
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.bs_buy_back))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        // The camera permission is granted before the scanner panel opens.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.CAMERA)
        // The scanner panel inside the sale screen.
        AppRobot.click(sale, sale.getString(2131953770))
        // The no button dismisses the prompt that opens with the panel.
        dialog().findViewById<View>(R.id.dialog_no_button).performClick()
        idle()
        // The panel's settings button opens the scanner-mode popup.
        sale.findViewById<View>(R.id.scanner_settings_button).performClick()
        idle()
        // The popup is opened on the camera entry, then switched to the volume key. This stores
        // isScanByKeyVolumeDown and updates the mode label.
        AppRobot.click(dialogRoot(), sale.getString(R.string.scanner_mode_camera_option))
        AppRobot.click(dialogRoot(), sale.getString(R.string.scanner_mode_volume_key_option))
        assertTrue(SupermarketApp.preferences.getBoolean("isScanByKeyVolumeDown", false))
        assertEquals(sale.getString(R.string.scan_mode_volume_key), sale.findViewById<TextView>(R.id.scanner_mode_text).text.toString())
    }
}
