/*
 * Drives the app under Robolectric from the launcher through the intro, login, sign-up and the
 * dashboard. Each test starts with AppRobot.server() in the @Before step and ends with
 * AppRobot.reset() in the @After step. Screens are reached by clicking views or labelled items,
 * and AppRobot.next then takes the newly started activity, so each next call has to follow the
 * click that opens that screen. Results that no screen shows are read directly from the database
 * (dateTime), from Robolectric shadows for toasts, dialogs and alarms, and from SessionManager's
 * user, shop code and saved accounts.
 */
package ir.zallemex.supermarket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import android.app.AlarmManager
import android.os.Looper
import android.view.View
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tools.DB.DB
import tools.DB.KeyValue
import tools.activity.login.ActivityViewAccount
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tools.activity.ActivityCounter
import tools.activity.ActivityMustLogin
import tools.activity.intro.AppIntroViewPager
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.SessionManager

/** The program's start: launcher, intro, login screen, sign up, log in, dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartTest {
    /**
     * Runs before each test so that the server exists before any screen is launched; later in a
     * test the same AppRobot.server() call is used to read lastCodeFor.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun reset() = AppRobot.reset()

    /**
     * Clicks the view with this id and then idles the main Looper, so work posted by the click,
     * such as a started activity or a shown dialog, has run before the test looks for it.
     */
    private fun tap(activity: android.app.Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks the view carrying this text in the decor view of the most recent dialog; if that
     * dialog has no window, the !! throws and the test fails.
     */
    private fun tapInLatestDialog(text: String) = AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /**
     * Reads buy_sell.date_time for one buy_sell_id straight from the app database. It returns null
     * when no row matches, and use closes the cursor in both cases.
     */
    private fun dateTime(id: String): String? =
        SupermarketApp.database.rawQuery("SELECT date_time FROM buy_sell WHERE buy_sell_id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * The first launch must open the intro. The second launch, after the intro has been seen, must
     * open ActivityMustLogin instead, which shows that the intro appears only once.
     */
    @Test
    fun firstStartShowsTheIntroOnceThenTheLoginScreen() {
        AppRobot.launch()
        AppRobot.next(AppIntroViewPager::class.java)
        AppRobot.launch()
        AppRobot.next(ActivityMustLogin::class.java)
    }

    @Test
    fun signUpAndLogInLandOnTheDashboardAndAWrongPasswordIsRefused() {
        AppRobot.launch()
        AppRobot.next(AppIntroViewPager::class.java)
        AppRobot.launch()
        val mustLogin = AppRobot.next(ActivityMustLogin::class.java)
        // Opens sign-up from the must-login screen and fills the fields with secret1 as the first
        // password and pass2 as the confirmation, then submits; a pass2 other than secret1 lets
        // the caller check the mismatch refusal.
        fun signUp(shop: String, user: String, pass2: String): ActivitySignUp {
            AppRobot.click(mustLogin, mustLogin.getString(R.string.register))
            return AppRobot.next(ActivitySignUp::class.java).apply {
                edtName.setText(shop)
                edtUserName.setText(user)
                edtPass1.setText("secret1")
                edtPass2.setText(pass2)
                edtMobile.setText("09120000001")
                submitSignUp()
            }
        }

        // secret2 differs from secret1, so after submitting, the screen must still be open.
        val signUp = signUp("Corner shop", "shop_owner1", "secret2")
        assertTrue("different passwords are refused", !signUp.isFinishing)
        // Correcting the confirmation and submitting again on the same screen is what must finish
        // it and log shop_owner1 in.
        signUp.edtPass2.setText("secret1")
        signUp.submitSignUp()
        AppRobot.waitUntil { signUp.isFinishing }
        assertEquals("shop_owner1", SessionManager.userName)

        // With a session now present, resuming the must-login screen has to lead on to the
        // dashboard, ActivityCounter.
        AppRobot.resume(mustLogin)
        AppRobot.next(ActivityCounter::class.java)

        // A logout comes first so that the log-in path can be tried with the account that was just
        // created.
        SessionManager.logout(mustLogin)
        AppRobot.click(mustLogin, mustLogin.getString(R.string.login))
        val logIn = AppRobot.next(ActivityLogIn::class.java)
        logIn.edtUserName.setText("shop_owner1")
        logIn.edtPassword.setText("wrong_pass")
        // The log-in button is found by its label inside activity_content. The wrong password must
        // produce the app's incorrect-credentials toast, and the test waits for that exact toast
        // text.
        AppRobot.click(logIn.findViewById<View>(R.id.activity_content), logIn.getString(R.string.logIn))
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == logIn.getString(R.string.youEnteredUserNameOrPasswordIncorrect) }

        logIn.edtPassword.setText("secret1")
        AppRobot.click(logIn.findViewById<View>(R.id.activity_content), logIn.getString(R.string.logIn))
        AppRobot.waitUntil { logIn.isFinishing }
        AppRobot.resume(mustLogin)
        AppRobot.next(ActivityCounter::class.java)

        // Log in by mobile code: a second account has the same mobile, so the code leads to the account picker.
        SessionManager.logout(mustLogin)
        // The second account reuses the mobile 09120000001 from signUp, and its passwords match
        // (secret1 twice), so it finishes at once.
        val second = signUp("Second shop", "shop_owner2", "secret1")
        AppRobot.waitUntil { second.isFinishing }
        SessionManager.logout(mustLogin)
        AppRobot.click(mustLogin, mustLogin.getString(R.string.login))
        val byCode = AppRobot.next(ActivityLogIn::class.java)
        // Asks for a verification code; the dialog that follows takes the mobile number.
        AppRobot.click(byCode.findViewById<View>(R.id.activity_content), byCode.getString(R.string.sendVerifyCodeToNumber))
        // Types text into dialog_edit_text of the current dialog root and presses its yes button.
        fun answer(text: String) = AppRobot.dialogRoot().let {
            it.findViewById<tools.custom_views.MyEditText>(R.id.dialog_edit_text).editText.setText(text)
            it.findViewById<View>(R.id.dialog_yes_button).performClick()
        }
        // Kept so that the wait below can tell the code dialog from the number dialog, because
        // both contain dialog_edit_text.
        val numberDialog = ShadowDialog.getLatestDialog()
        answer("09120000001")
        AppRobot.waitUntil { ShadowDialog.getLatestDialog().let { it != numberDialog && it.isShowing && it.findViewById<View>(R.id.dialog_edit_text) != null } }
        // The code typed in is the last one the server recorded for this number.
        answer(AppRobot.server().lastCodeFor("09120000001"))
        // Two accounts share the number, so a dialog listing user names has to appear; picking
        // shop_owner1 must log that account in and finish the login screen.
        AppRobot.waitUntil { AppRobot.dialogShows("shop_owner1") }
        AppRobot.click(AppRobot.dialogRoot(), "shop_owner1")
        AppRobot.waitUntil { byCode.isFinishing }
        assertEquals("shop_owner1", SessionManager.userName)
        AppRobot.resume(mustLogin)
        AppRobot.next(ActivityCounter::class.java)
    }

    /**
     * Each drawer row opens its section. From the persons list the same drawer ids lead on to the
     * next sections, and lytPishkhan leads back to ActivityCounter. The original counter activity
     * is then tapped again for the user row and for the message center, which shows a dialog
     * rather than a new screen.
     */
    @Test
    fun theDrawerOpensEachOfItsSections() {
        val counter = AppRobot.signUpToDashboard("tstart_drawer")
        tap(counter, R.id.txtBack)
        tap(counter, R.id.lytPersons)
        val persons = AppRobot.next(ActivityListPerson::class.java)
        tap(persons, R.id.lytInventory)
        AppRobot.next(ActivityListProduct::class.java)
        tap(persons, R.id.lytFinancial)
        AppRobot.next(ActivityFinancial::class.java)
        tap(persons, R.id.lytReport)
        AppRobot.next(ActivityReportRoot::class.java)
        tap(persons, R.id.lytPishkhan)
        AppRobot.next(ActivityCounter::class.java)
        tap(counter, R.id.lytUser)
        AppRobot.next(ActivityViewAccount::class.java)
        tap(counter, R.id.actionMessageCenter)
        assertTrue("message center", ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun switchingToASecondSavedAccountAndLoggingOut() {
        val counter = AppRobot.signUpToDashboard("tstart_first")
        tap(counter, R.id.txtBack)
        // txtExand shows the saved accounts in lytAccounts; the add-new-account item there leads
        // through a dialog to sign-up.
        tap(counter, R.id.txtExand)
        AppRobot.click(counter.findViewById<View>(R.id.lytAccounts), counter.getString(R.string.add_new_account))
        tapInLatestDialog(counter.getString(R.string.sign_up_new_account))
        val signUp = AppRobot.next(ActivitySignUp::class.java)
        signUp.edtName.setText("Second shop")
        signUp.edtUserName.setText("tstart_second")
        signUp.edtPass1.setText("secret2")
        signUp.edtPass2.setText("secret2")
        signUp.submitSignUp()
        AppRobot.waitUntil { signUp.isFinishing }
        assertEquals("tstart_second", SessionManager.userName)
        // Kept to check, after the logout, that the shop code is still the second account's.
        val secondShopCode = SessionManager.shopCode

        tap(counter, R.id.txtExand)
        val accounts = counter.findViewById<android.view.ViewGroup>(R.id.lytAccounts)
        // Child 0 of lytAccounts is taken to be tstart_first. Tapping it must switch the session
        // to that account and open its account view.
        accounts.getChildAt(0).performClick()
        assertEquals("tstart_first", SessionManager.userName)
        val account = AppRobot.next(ActivityViewAccount::class.java)

        // imgSheet opens a sheet with log out, followed by a confirm dialog. Logging out the
        // current account must leave the other saved account active, so the session and the saved
        // list end up holding only tstart_second.
        tap(account, R.id.imgSheet)
        tapInLatestDialog(account.getString(R.string.log_out))
        tapInLatestDialog(account.getString(R.string.popup_ok))
        AppRobot.waitUntil { account.isFinishing }
        assertEquals("tstart_second", SessionManager.userName)
        assertEquals(secondShopCode, SessionManager.shopCode)
        assertEquals(listOf("tstart_second"), SessionManager.accounts.map { it.userName })
    }

    @Test
    fun theSplashRepairsAnEighteenCharacterDateOnce() {
        AppRobot.signUpToDashboard("tstart_repair")
        // A date_time without seconds (18 characters) is written directly; the next launch must
        // pad it to 19 characters with :00.
        DB.insert("buy_sell", arrayListOf(KeyValue("buy_sell_id", "4242"), KeyValue("date_time", "1402/01/05 - 10:30")), false)
        AppRobot.launch()
        AppRobot.next(ActivityCounter::class.java)
        assertEquals("1402/01/05 - 10:30:00", dateTime("4242"))

        // The short value is written back and the app is launched again; this time it must stay
        // short, which shows that the repair runs only once.
        DB.updateSingleKeyValue("buy_sell", KeyValue("date_time", "1402/01/05 - 10:30"), KeyValue("buy_sell_id", "4242"), false)
        AppRobot.launch()
        AppRobot.next(ActivityCounter::class.java)
        assertEquals("1402/01/05 - 10:30", dateTime("4242"))
    }

    @Test
    fun theSplashSchedulesTheThreeAlarms() {
        AppRobot.launch()
        val alarms = shadowOf(AppRobot.app().getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The receiver class names of the scheduled PendingIntents are sorted, so the comparison
        // with exactly these three does not depend on the order in which they were scheduled.
        val receivers = alarms.map { shadowOf(it.operation).savedIntent.component!!.className }.sorted()
        assertEquals(listOf("tools.notifection.missU.MissUAlarm\$Receiver", "tools.notifection.push.PushAlarm\$Receiver",
            "tools.notifection.version_check.VersionAlarm\$Receiver"), receivers)
    }

    @Test
    fun anEmptyUserNameIsRefusedWithTheAppsMessage() {
        AppRobot.launch()
        AppRobot.next(AppIntroViewPager::class.java)
        AppRobot.launch()
        val mustLogin = AppRobot.next(ActivityMustLogin::class.java)
        AppRobot.click(mustLogin, mustLogin.getString(R.string.login))
        val logIn = AppRobot.next(ActivityLogIn::class.java)
        // Only the password is filled in. Clicking log in must show the enterUserName text inside
        // the login window and leave the screen open.
        logIn.edtPassword.setText("secret1")
        AppRobot.click(logIn.findViewById<View>(R.id.activity_content), logIn.getString(R.string.logIn))
        assertNotNull(AppRobot.findByText(logIn.window.decorView, logIn.getString(R.string.enterUserName)))
        assertTrue(!logIn.isFinishing)
    }
}
