/*
 * Robolectric tests that drive the online-shop screens and the marketer screens end to end against
 * the server object that AppRobot.server() provides. Each test signs up a fresh account through
 * AppRobot and opens a screen from the dashboard or from a sheet. It then types into fields, taps
 * labelled views, and polls with AppRobot.waitUntil until the screen's asynchronous answer
 * appears: a dialog, a loaded list or a finishing activity. Saved state is checked by building a
 * fresh activity or reopening the dashboard row, so the form reloads from the server rather than
 * keeping what was typed. The private helpers bundle the navigation that several tests repeat.
 */
package ir.zallemex.supermarket

import android.view.View
import ir.zallemex.supermarket.AppRobot.dialogShows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.activity.onlineshop.ActivityOnlineComments
import tools.activity.onlineshop.ActivityOnlineOffCodes
import tools.activity.onlineshop.ActivityOnlineSellList
import tools.activity.onlineshop.ActivityOnlineShop
import tools.activity.onlineshop.ActivityOnlineSliders
import ir.zallemex.supermarket.marketer.ActivityAddOrEditMarketer
import ir.zallemex.supermarket.marketer.ActivityMarketerList
import ir.zallemex.supermarket.marketer.ActivityMarketerPayes
import ir.zallemex.supermarket.marketer.ActivityViewMarketer
import tools.DB.DB
import tools.DB.KeyValue
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityViewAccount
import tools.activity.login.ActivityLogIn
import tools.activity.login.SessionManager
import tools.activity.ActivityCounter
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue

/** The online shop: settings, site sales, comments, discount codes, sliders; the marketer list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class MarketTest {
    /**
     * Runs before every test so the server object is in place before any screen opens; tests call
     * AppRobot.server() again rather than keeping this value.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * Runs after every test so the next one starts from AppRobot's reset state; each test also
     * signs up under its own user name, such as market_user2, so accounts do not overlap.
     */
    @After
    fun reset() = AppRobot.reset()

    /**
     * The same screen first gets a short id, which must raise the refusal dialog, then a longer
     * id, which must be accepted; reopening the screen proves the values came back from the
     * server.
     */
    @Test
    fun onlineShopSettingsRoundTripThroughTheServerAndAShortShopIdIsRefused() {
        val dashboard = AppRobot.signUpToDashboard("market_user2")
        val shop = openShop(dashboard)

        shop.edtName.setText("Corner market")
        // "abc" is three characters, the case the test expects to be refused with the first dialog
        // below.
        shop.edtID.setText("abc")
        shop.submitSettings()
        AppRobot.waitUntil { dialogShows("شناسه فروشگاه حداقل باید ۵ کاراکتر باشد.") }

        // "market_shop2" is twelve characters; only the id changes, so the name typed above is
        // saved with it.
        shop.edtID.setText("market_shop2")
        shop.submitSettings()
        AppRobot.waitUntil { dialogShows("اطلاعات با موفقیت ثبت شد.") }

        // A second ActivityOnlineShop fills its form from the server, so a match here shows the
        // values round-tripped rather than staying in the first screen's fields.
        val again = AppRobot.openRow(dashboard, R.string.online_shop, ActivityOnlineShop::class.java)
        // Waiting on the id covers the asynchronous load; once it matches, the name is read
        // directly because both fields come from the same answer.
        AppRobot.waitUntil { again.edtID.string == "market_shop2" }
        assertEquals("Corner market", again.edtName.string)
    }

    /** The online-shop settings of a new account, its form loaded from the server replacement. */
    private fun openShop(user: String) = openShop(AppRobot.signUpToDashboard(user))

    /**
     * Opens the online-shop row of the dashboard and waits until lytAll is visible, so that
     * callers type into a loaded form.
     */
    private fun openShop(dashboard: ActivityCounter): ActivityOnlineShop {
        val shop = AppRobot.openRow(dashboard, R.string.online_shop, ActivityOnlineShop::class.java)
        AppRobot.waitUntil { shop.lytAll.visibility == View.VISIBLE }
        return shop
    }

    /** Taps the button of the list row that shows the text. */
    private fun clickInRow(list: View, rowText: String, button: String) {
        // Finds the view that shows rowText, which must exist or !! fails the test. It then climbs
        // its parents until one contains the button text; that ancestor is taken as the row, so
        // the tap lands on the button of the same row and not on the same button of another row.
        var row = AppRobot.findByText(list, rowText)!!
        while (AppRobot.findByText(row, button) == null) row = row.parent as View
        AppRobot.click(row, button)
    }

    /**
     * Taps the view labelled yes inside the window of the dialog shown last, which is the
     * confirmation popup the previous tap opened.
     */
    private fun okLatestPopup(activity: android.app.Activity, yes: String) =
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, yes)

    /**
     * Two orders are seeded on the server, one with a pay code and one with an empty pay code, to
     * check both ways a row shows its code.
     */
    @Test
    fun onlineSalesListShowsTheSiteOrdersWithTheirPayCodes() {
        val shop = openShop("market_user4")
        // The orders are added for this account before the sales list is opened, so its first load
        // already contains them.
        AppRobot.server().addOnlineOrder("market_user4", 0, 120000.0, "PAY77", "Ali: 2 items")
        AppRobot.server().addOnlineOrder("market_user4", 0, 50000.0, "", "Reza: 1 item")
        AppRobot.click(shop, "نمایش لیست فرو\u200cش\u200cه\u200cا")
        val sales = AppRobot.next(ActivityOnlineSellList::class.java)
        // The wait needs both the loaded data and at least one bound row, because findByText below
        // searches only views the RecyclerView has already created.
        AppRobot.waitUntil { sales.arrayToShow.size == 2 && sales.recyclerView.findViewById<View>(R.id.tv_pay_code) != null }
        // The order added second is listed first, so the list is expected newest first.
        assertEquals(listOf("Reza: 1 item", "Ali: 2 items"), sales.arrayToShow.map { it.info })
        // The pay code is shown after its label; !! fails the test if no row shows it.
        AppRobot.findByText(sales.recyclerView, "کد پرداخت: PAY77")!!
        // An order with no pay code says so in red.
        val unpaid = AppRobot.findByText(sales.recyclerView, "کد پرداخت: پرداخت انجام نشده") as android.widget.TextView
        // The unpaid row's text must carry exactly one ForegroundColorSpan, and that span must
        // have exactly this color.
        assertEquals(listOf(0xFFE53935.toInt()), (unpaid.text as android.text.Spanned)
            .getSpans(0, unpaid.text.length, android.text.style.ForegroundColorSpan::class.java).map { it.foregroundColor })
    }

    /**
     * Three comments are seeded and each is handled through a different row button, then a fresh
     * screen shows what the server kept.
     */
    @Test
    fun commentsAreApprovedRejectedAndDeletedOnTheServer() {
        val shop = openShop("market_user5")
        val server = AppRobot.server()
        server.addOnlineComment("market_user5", 801, "Ali", "Fresh", "Very fresh rice")
        server.addOnlineComment("market_user5", 801, "Reza", "Late", "It came late")
        server.addOnlineComment("market_user5", 801, "Spam", "Buy now", "cheap links")
        AppRobot.click(shop, "نمایش لیست نظرات")
        val comments = AppRobot.next(ActivityOnlineComments::class.java)
        // Waits for all three comments and for the last title to be bound, so clickInRow can reach
        // every row.
        AppRobot.waitUntil { comments.arrayToShow.size == 3 && AppRobot.findByText(comments.recyclerView, "Buy now") != null }
        // Each pair names a comment's title and the button of its row. After each confirmation the
        // test waits for swipeRefresh to stop, meaning the list has reloaded, before it looks for
        // the next row.
        for ((title, button) in listOf("Fresh" to "تایید", "Late" to "رد", "Buy now" to "حذف")) {
            clickInRow(comments.recyclerView, title, button)
            okLatestPopup(comments, comments.getString(R.string.Ok))
            AppRobot.waitUntil { !comments.swipeRefresh.isRefreshing }
        }

        // A fresh ActivityOnlineComments loads from the server, so it shows only what the server
        // stored.
        val again = Robolectric.buildActivity(ActivityOnlineComments::class.java).setup().get()
        AppRobot.waitUntil { again.arrayToShow.size == 2 }
        // The deleted comment is gone, leaving 2. The approved and rejected comments are told
        // apart by their status values, 1 and 2.
        assertEquals(mapOf("Fresh" to 1, "Late" to 2), again.arrayToShow.associate { it.title to it.status })
    }

    /**
     * One save is refused on the client for its percent, one is refused by the server for a
     * repeated code, and a third save succeeds and is reloaded.
     */
    @Test
    fun discountCodesAreSavedAndAPercentOver100OrARepeatedCodeIsRefused() {
        val shop = openShop("market_user6")
        AppRobot.click(shop, "کد تخفیف")
        val codes = AppRobot.next(ActivityOnlineOffCodes::class.java)
        AppRobot.waitUntil { !codes.swipeRefresh.isRefreshing }
        // The first code is valid; the second has percent 150, over 100, which must bring up the
        // off_price_lot dialog.
        codes.edtCode1.setText("SPRING")
        codes.edtPercent1.setText("10")
        codes.edtCode2.setText("HALF")
        codes.edtPercent2.setText("150")
        AppRobot.click(codes, "ذخیره")
        AppRobot.waitUntil { dialogShows(codes.getString(R.string.off_price_lot)) }

        // The server refuses a code given twice; the screen is free again after its error.
        codes.edtCode2.setText("spring")
        // With percent 50 the only problem left is the code: "spring" repeats "SPRING" in other
        // letter case, and the test expects the server's error dialog for it.
        codes.edtPercent2.setText("50")
        AppRobot.click(codes, "ذخیره")
        AppRobot.waitUntil { dialogShows(codes.getString(R.string.default_volley_error)) }
        assertFalse(codes.swipeRefresh.isRefreshing)

        // With HALF back in place and percent 50 kept from the previous step, the save must
        // succeed.
        codes.edtCode2.setText("HALF")
        AppRobot.click(codes, "ذخیره")
        AppRobot.waitUntil { dialogShows(codes.getString(R.string.off_code_succ)) }

        // The fresh screen must show the last saved values; percent "50" proves the last save, not
        // the refused one with 150, is what was stored.
        val again = Robolectric.buildActivity(ActivityOnlineOffCodes::class.java).setup().get()
        AppRobot.waitUntil { again.edtCode2.string == "HALF" }
        assertEquals("SPRING", again.edtCode1.string)
        assertEquals("50", again.edtPercent2.string)
    }

    /**
     * Two image links and two target links are saved, then a fresh screen must show them loaded
     * back.
     */
    @Test
    fun sliderImagesAndLinksAreSavedOnTheServer() {
        val shop = openShop("market_user7")
        AppRobot.click(shop, "تصاویر اسلایدر")
        val sliders = AppRobot.next(ActivityOnlineSliders::class.java)
        AppRobot.waitUntil { !sliders.swipeRefresh.isRefreshing }
        sliders.edtImgLink1.setText("https://img.example/1.jpg")
        sliders.edtLink1.setText("https://shop.example/rice")
        sliders.edtImgLink2.setText("https://img.example/2.jpg")
        sliders.edtLink2.setText("https://shop.example/tea")
        AppRobot.click(sliders, "ذخیره")
        AppRobot.waitUntil { dialogShows(sliders.getString(R.string.details_updated)) }

        // A fresh ActivityOnlineSliders reads from the server; the wait on the last link covers
        // the asynchronous load.
        val again = Robolectric.buildActivity(ActivityOnlineSliders::class.java).setup().get()
        AppRobot.waitUntil { again.edtLink2.string == "https://shop.example/tea" }
        assertEquals("https://img.example/1.jpg", again.edtImgLink1.string)
    }

    /** From the account screen's marketer entry: the marketer list of a new account on a paid plan. */
    private fun openMarketerList(user: String): ActivityMarketerList {
        // Opens the marketer list through the account screen: sign up, open the account view, mark
        // the account as paid, then pick the marketer entry from the options sheet.
        val dashboard = AppRobot.signUpToDashboard(user)
        dashboard.findViewById<View>(R.id.lytUser).performClick()
        val account = AppRobot.next(ActivityViewAccount::class.java)
        // The marketer entry needs a paid plan on the server: the stored account answer says so,
        // written after the server's (free) answer has been stored.
        var refreshed = false
        // checkPremium's callback sets refreshed, and waiting for it keeps the preference written
        // next from being replaced by the server's answer.
        PremiumManager.checkPremium(false, account) { refreshed = true }
        AppRobot.waitUntil { refreshed }
        // The key is the user name followed by premium_status; for market_user3 that is
        // "market_user3premium_status". commit() writes synchronously, so the value is present
        // before the sheet reads it.
        SupermarketApp.getPreferences().edit().putString(user + "premium_status", "{\"day_end_server\":30}").commit()

        // showOptionsSheet opens a dialog, so the marketer entry is looked up in the latest
        // dialog's window.
        account.showOptionsSheet()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, account.getString(R.string.marketerList))
        val list = AppRobot.next(ActivityMarketerList::class.java)
        // The list counts as loaded once the maxMarketers text appears with its ٪ placeholder
        // replaced by 1, a cap of one marketer.
        AppRobot.waitUntil { AppRobot.findByText(list.lytAll, list.getString(R.string.maxMarketers).replace("٪", "1")) != null }
        return list
    }

    /**
     * Only the user name changes between calls, so a refused save can be retried on the same open
     * form with the name and password already typed.
     */
    private fun saveMarketer(add: ActivityAddOrEditMarketer, userName: String) {
        add.edtUserName.setText(userName)
        add.bottomView.cardView.performClick()
    }

    @Test
    fun marketerIsAddedWithAShortUserNameRefusedAndListedUpToTheServerCap() {
        val list = openMarketerList("market_user3")
        // The first child of lytAll is the cap line, which must show the 1.
        assertTrue((list.lytAll.getChildAt(0) as android.widget.TextView).text.contains("1"))
        list.bottomView.cardView.performClick()
        val add = AppRobot.next(ActivityAddOrEditMarketer::class.java)
        add.edtName.setText("Sara Seller")
        add.edtPass.setText("secret5")
        // "sara" is four characters; the form must show the userNameMin5 message and stay open for
        // the retry.
        saveMarketer(add, "sara")
        AppRobot.waitUntil { AppRobot.findByText(add.window.decorView, add.getString(R.string.userNameMin5)) != null }
        saveMarketer(add, "market_sara3")
        // The form finishes only after a successful save.
        AppRobot.waitUntil { add.isFinishing }

        // Resuming the list makes it reload, which brings in the marketer just added.
        AppRobot.resume(list)
        AppRobot.waitUntil { list.marketers.size == 1 }
        assertEquals("market_sara3", list.marketers[0].username)

        // A free account holds one marketer seat; more are bought, so "add" now offers activation.
        list.bottomView.cardView.performClick()
        // With one marketer at a cap of one, a second tap on add shows the maxNameYourMarketerers
        // dialog with its % placeholder replaced by 1.
        AppRobot.waitUntil { dialogShows(list.getString(R.string.maxNameYourMarketerers).replace("%", "1")) }
        assertTrue(AppRobot.dialogRoot().findViewById<android.widget.TextView>(R.id.dialog_desc).text.contains("1"))
        // Accepting that dialog starts ActivityActivationNew. The start is read from the
        // application shadow's queue because the activation screen is not built here.
        okLatestPopup(list, list.getString(R.string.apply))
        val started = org.robolectric.Shadows.shadowOf(AppRobot.app()).nextStartedActivity
        assertEquals(ActivityActivationNew::class.java.name, started.component!!.className)
    }

    /**
     * A marketer is added, opened, has the password revealed, is edited and reloaded, and then has
     * a locally inserted payment listed.
     */
    @Test
    fun marketerIsViewedWithThePasswordOnToggleEditedAndShownWithTheirPayments() {
        val list = openMarketerList("market_user8")
        list.bottomView.cardView.performClick()
        val add = AppRobot.next(ActivityAddOrEditMarketer::class.java)
        add.edtName.setText("Omid Seller")
        add.edtPass.setText("secret8")
        saveMarketer(add, "market_omid8")
        AppRobot.waitUntil { add.isFinishing }
        AppRobot.resume(list)
        AppRobot.waitUntil { list.marketers.size == 1 }
        // The id is kept for the pay_recive row inserted below, which points to the marketer
        // through receiver_id.
        val marketerId = list.marketers[0].id
        // The new row is laid out on the next frame; here the list is laid out at once.
        val rows = list.recyclerView.recycleView
        // The exact 400 by 600 measure and the layout make the RecyclerView create its row views,
        // so lyt_body can be found and clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 400, 600)
        rows.findViewById<View>(R.id.lyt_body).performClick()
        val view = AppRobot.next(ActivityViewMarketer::class.java)
        AppRobot.waitUntil { view.edtUserName.string == "market_omid8" }
        // Tapping the icon_edit text on the password field reveals the password, which must be the
        // one typed on the add form.
        AppRobot.click(view.edtPass, view.getString(R.string.icon_edit))
        assertEquals("secret8", view.edtPass.string)

        // The bottom card opens the edit form, which must load the marketer's current name before
        // it is changed.
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditMarketer::class.java)
        AppRobot.waitUntil { edit.edtName.string == "Omid Seller" }
        edit.edtName.setText("Omid Senior")
        edit.bottomView.cardView.performClick()
        AppRobot.waitUntil { edit.isFinishing }
        // The view screen is not resumed here, so loadMarketer is called to reread the edited
        // marketer.
        view.loadMarketer()
        AppRobot.waitUntil { view.edtName.string == "Omid Senior" }

        // The payment is written straight into the local pay_recive table with receiver_id set to
        // the marketer's id, so the payments screen must list it.
        DB.insert("pay_recive", arrayListOf(KeyValue("amount", "40000"), KeyValue("receiver_id", "$marketerId")), true)
        // txtRight opens a sheet whose payes entry starts ActivityMarketerPayes; the amount comes
        // back as the Double 40000.0.
        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.payes))
        val payes = AppRobot.next(ActivityMarketerPayes::class.java)
        assertEquals(listOf(40000.0), payes.items.map { it.amount })
    }

    /** Taps the button (not a title) showing the text. */
    private fun tapButton(root: View, text: String): Boolean {
        // Searches the tree depth first and clicks the first MyBtn whose mString equals the text,
        // returning performClick's result. Other views showing the same text, such as a title, are
        // skipped; any stops the search at the first success and gives false if nothing matched.
        if (root is tools.custom_views.MyBtn && root.mString == text) return root.performClick()
        return root is android.view.ViewGroup && (0 until root.childCount).any { tapButton(root.getChildAt(it), text) }
    }

    /** Adds a marketer from the list and returns the list's rows, laid out. */
    private fun addMarketer(list: ActivityMarketerList, name: String, userName: String, fill: (ActivityAddOrEditMarketer) -> Unit = {}): View {
        // fill runs after the name and password are set, so a caller can change other fields, such
        // as admin, before saving.
        list.bottomView.cardView.performClick()
        val add = AppRobot.next(ActivityAddOrEditMarketer::class.java)
        add.edtName.setText(name)
        add.edtPass.setText("secret9")
        fill(add)
        saveMarketer(add, userName)
        AppRobot.waitUntil { add.isFinishing }
        AppRobot.resume(list)
        // The wait expects exactly one marketer, so this helper is for a list that started empty.
        AppRobot.waitUntil { list.marketers.size == 1 }
        // The new row is laid out on the next frame; here the list is laid out at once.
        val rows = list.recyclerView.recycleView
        // The exact 400 by 600 measure and the layout make the rows exist, so callers can find
        // views inside them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 400, 600)
        return rows
    }

    /**
     * Every entry of the marketer row's ripple2 sheet is exercised in turn: last changes, a new
     * payment, the payment list and the report.
     */
    @Test
    fun theMarketersSheetOpensTheirChangesAPaymentToThemTheirPaymentsAndTheirReport() {
        val list = openMarketerList("market_user9")
        val rows = addMarketer(list, "Reza Seller", "market_reza9")
        val marketerId = list.marketers[0].id
        // This person carries the marketer's user name in insert_by_user and update_by_user, while
        // the next one has neither. The changes list must therefore show only person 9901.
        DB.insert("person", arrayListOf(KeyValue("person_id", "9901"), KeyValue("name", "By Reza"),
            KeyValue("insert_by_user", "market_reza9"), KeyValue("update_by_user", "market_reza9")), false)
        DB.insert("person", arrayListOf(KeyValue("person_id", "9902"), KeyValue("name", "By the owner")), true)
        // Opens the sheet of the single row and taps the entry with the given string resource.
        fun sheet(row: Int) {
            rows.findViewById<View>(R.id.ripple2).performClick()
            AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, list.getString(row))
        }

        sheet(R.string.lastChnages)
        val changes = AppRobot.next(ActivityLastChanges::class.java)
        AppRobot.waitUntil { !changes.swipeRefresh.isRefreshing }
        assertEquals(listOf(9901L), changes.items.map { it.id })

        sheet(R.string.addOrEditPayeOrRecive)
        val pay = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        // The payment form must open with the marketer already filled in as receiver.
        assertEquals("Reza Seller", pay.edtReciver.textContent)
        pay.edtPay.setText("25000")
        pay.bottomView.cardView.performClick()
        AppRobot.waitUntil { pay.isFinishing }

        sheet(R.string.payes)
        val payes = AppRobot.next(ActivityMarketerPayes::class.java)
        assertEquals(listOf(25000.0), payes.items.map { it.amount })
        // The saved payment row is flagged is_marketer = 1 and stores the marketer's id as
        // receiver_id; only the first matching row is read.
        assertEquals("$marketerId", SupermarketApp.database.rawQuery("SELECT receiver_id FROM pay_recive WHERE is_marketer = 1", null)
            .use { it.moveToFirst(); it.getString(0) })

        sheet(R.string.reportOfMarpers)
        val report = AppRobot.next(ActivityReport::class.java)
        // The report screen receives the marketer's user name as the "username" extra.
        assertEquals("market_reza9", report.intent.getStringExtra("username"))
    }

    @Test
    fun aMarketerWhoIsNoAdminLogsInAndIsRefusedTheBackup() {
        val list = openMarketerList("market_user10")
        // fill taps "no" on the admin field, so the marketer is saved without admin rights.
        addMarketer(list, "Mina Seller", "market_mina10") { add -> AppRobot.click(add.admin, add.getString(R.string.no)) }

        // The marketer logs in on this device through the drawer's account list.
        AppRobot.launch()
        // After launch the dashboard still belongs to the owner; the marketer's account is picked
        // from the drawer's account list.
        val dashboard = AppRobot.next(ActivityCounter::class.java)
        dashboard.findViewById<View>(R.id.txtBack).performClick()
        dashboard.txtExand.performClick()
        val accounts = dashboard.findViewById<android.view.ViewGroup>(R.id.lytAccounts)
        // The last row of lytAccounts is tapped, and idling the main looper lets the popup it
        // opens be shown before getLatestDialog reads it.
        accounts.getChildAt(accounts.childCount - 1).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.log_in_button))
        val login = AppRobot.next(ActivityLogIn::class.java)
        login.edtUserName.setText("market_mina10")
        login.edtPassword.setText("secret9")
        // tapButton is used so that only the MyBtn carrying the login text is clicked.
        tapButton(login.window.decorView, login.getString(R.string.logIn))
        AppRobot.waitUntil { login.isFinishing }
        // After login the session must be a marketer session without admin rights.
        assertTrue(SessionManager.isLogAsMarketer())
        assertFalse(MarketerPermissions.isAdmin())

        // Launching again gives a dashboard that belongs to the marketer's session.
        AppRobot.launch()
        val marketerDashboard = AppRobot.next(ActivityCounter::class.java)
        // onClick is called directly with the actionSetting view, which opens ActivitySetting.
        marketerDashboard.onClick(marketerDashboard.findViewById(R.id.actionSetting))
        val settings = AppRobot.next(ir.zallemex.supermarket.ActivitySetting::class.java)
        settings.findViewById<View>(R.id.btnImportZip).performClick()
        // Importing a zip is refused for a non-admin marketer with the admin_only toast.
        assertEquals(settings.getString(R.string.admin_only), ShadowToast.getTextOfLatestToast())
    }
}
