/*
 * Drives the SMS features end to end under Robolectric, one signed-up user per test, with persons
 * written straight into SupermarketApp.database and results read back from the database, dialogs,
 * toasts, the clipboard, the shadow SmsManager and the backend. The draft tests follow the screens
 * from draft list to maker, view, person picker and sender. The template tests go from the
 * dashboard's message center to the template screen, then to a person's card. The panel tests also
 * call the backend over HTTP to verify a mobile, set a template and add credit. Tests that send or
 * count messages call smsCapable before they open the draft list.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import ir.zallemex.supermarket.sms.ActivitySendSms
import ir.zallemex.supermarket.sms.ActivitySmsDraftList
import ir.zallemex.supermarket.sms.ActivitySmsDraftMaker
import ir.zallemex.supermarket.sms.ActivitySmsDraftView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tools.my_selector.other.ActivitySelectList

/** SMS drafts, sending them to persons, message templates and the SMS panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class SmsTest {
    /**
     * Used by post for its base URL, by verifyMobile for the generated code, and by the panel test
     * to add credit.
     */
    private lateinit var server: stubs.server.BackendServer

    @Before
    fun server() {
        // Taken before each test so that post and verifyMobile reach the same backend the app
        // talks to.
        server = AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * The draft body check in the first test expects these exact chip strings, each with a space
     * on both sides.
     */
    private val nameTag = ActivitySmsDraftMaker.getSecondTag()
    private val debtTag = ActivitySmsDraftMaker.getFirstTag()

    private fun dialogShows(text: String): Boolean {
        // Shown dialogs are filtered on isShowing, so a dismissed dialog that still holds the text
        // does not count as a match.
        return ShadowDialog.getShownDialogs().any { it.isShowing && AppRobot.findByText(it.window!!.decorView, text) != null }
    }

    /** One row of a list as the screen's adapter builds and binds it. */
    private fun <VH : androidx.recyclerview.widget.RecyclerView.ViewHolder> boundRow(
        adapter: androidx.recyclerview.widget.RecyclerView.Adapter<VH>, parent: android.view.ViewGroup, position: Int): View {
        // Creates a fresh holder of the row's own view type and binds it, so the returned view
        // carries the listeners the adapter sets for that position without any layout pass.
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Only the most recent dialog is searched, so each call must come right after the dialog it
     * targets has opened.
     */
    private fun clickInDialog(text: String) = AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, text)

    private fun drafts(): List<String> {
        val titles = ArrayList<String>()
        // The draft titles are read from the extraDate table, and the cursor is closed by use.
        // Without ORDER BY, the tests compare only lists of zero or one title.
        SupermarketApp.database.rawQuery("SELECT title FROM extraDate", null).use { while (it.moveToNext()) titles.add(it.getString(0)) }
        return titles
    }

    /** The device can send SMS: the maker counts message parts and the sender sends through SmsManager. */
    private fun smsCapable() {
        // Permission, telephony feature and SMS capability are all set, so the maker counts parts
        // and the sender goes through SmsManager.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(AppRobot.app().packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val telephony = shadowOf(AppRobot.app().getSystemService(android.telephony.TelephonyManager::class.java))
        telephony.setIsSmsCapable(true)
        telephony.setDeviceSmsCapable(true)
        // The phone's SMS service, which SmsManager asks for the SIM that sends (here SIM 1).
        val service = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(com.android.internal.telephony.ISms::class.java)) { _, method, _ ->
            when {
                // ServiceManager needs a binder object to register, so asBinder returns a plain
                // one.
                method.name == "asBinder" -> android.os.Binder()
                method.name == "getPreferredSmsSubscription" -> 1
                // A proxy that returns null for a primitive return type throws
                // NullPointerException, so int, boolean and long calls get zero or false instead.
                method.returnType == Integer.TYPE -> 0
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as com.android.internal.telephony.ISms
        // Registered under "isms", the name SmsManager looks up, so its calls reach the proxy
        // above.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms::class.java, service)
    }

    /** Waits for a shown dialog with the text; on time-out tells which dialogs and toast there were. */
    private fun waitForDialog(text: String) {
        // AppRobot.waitUntil reports a time-out as an AssertionError, which is caught here to add
        // context.
        try {
            AppRobot.waitUntil { dialogShows(text) }
        } catch (e: AssertionError) {
            // Walks each still-showing dialog's view tree depth first and collects every
            // TextView's text, one list per dialog.
            val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { d ->
                val texts = ArrayList<String>()
                fun collect(view: View) {
                    if (view is android.widget.TextView) texts.add(view.text.toString())
                    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
                }
                collect(d.window!!.decorView)
                texts
            }
            // The new error names the awaited text, every visible dialog's texts and the latest
            // toast, so a failed run shows what appeared instead.
            throw AssertionError("no dialog shows \"$text\"; shown: $shown; toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** Nothing in the program starts the draft list (see the report), so it is opened from the dashboard directly. */
    private fun openDraftList() = Robolectric.buildActivity(ActivitySmsDraftList::class.java).setup()

    /** Writes a new draft through the maker: the title, then text with the name and debt tag chips. */
    private fun newDraft(list: ActivitySmsDraftList, title: String): ActivitySmsDraftMaker {
        // The bottom bar's card opens the maker, which AppRobot.next then picks up as the next
        // started activity.
        list.bottomView.cardView.performClick()
        val maker = AppRobot.next(ActivitySmsDraftMaker::class.java)
        maker.edtTitle.setText(title)
        val edit = maker.edtCountent.editText
        edit.setText("Dear")
        // The chip is inserted at the cursor, so the cursor goes to the end first. With "Dear"
        // (length 4) it sits at 4, and the tag lands after the word.
        edit.setSelection(edit.length())
        AppRobot.click(maker, nameTag)
        // "you owe" is added with no leading space, and the expected body "Dear <tag> you owe
        // <tag> " still has one, so the space comes from the tag insertion.
        edit.append("you owe")
        edit.setSelection(edit.length())
        AppRobot.click(maker, debtTag)
        // Saving finishes the maker; newDraft returns it so callers can check isFinishing.
        maker.findViewById<View>(R.id.btnRegister).performClick()
        return maker
    }

    @Test
    fun draftIsCreatedWithTagsEditedViewedCopiedAndDeleted() {
        AppRobot.signUpToDashboard("tsms_user1")
        smsCapable()
        // The controller is kept so the list can be paused and resumed after a save.
        val listController = openDraftList()
        val list = listController.get()

        // An empty title is refused with the field's own message.
        list.bottomView.cardView.performClick()
        // The maker is opened without a title and saved at once.
        val empty = AppRobot.next(ActivitySmsDraftMaker::class.java)
        empty.findViewById<View>(R.id.btnRegister).performClick()
        // Refusal means the maker stays open and the title field shows label_value_not_valid.
        assertTrue(!empty.isFinishing && AppRobot.findByText(empty.edtTitle, empty.getString(R.string.label_value_not_valid)) != null)

        val maker = newDraft(list, "Debt notice")
        assertTrue(maker.isFinishing)
        // The following asserts need the list's items reloaded from the database, which happens
        // through this pause and resume.
        listController.pause().resume()
        assertEquals(listOf("Debt notice"), drafts())
        assertEquals("Dear $nameTag you owe $debtTag ", list.items[0].body)
        // A bound row lets the test click the row's own views by text.
        val row = boundRow(list.mAdapter, list.recyclerView, 0)
        AppRobot.findByText(row, "Debt notice")!!

        // The row's action copies the text.
        AppRobot.click(row, list.getString(R.string.label_view_draft))
        val clipboard = list.getSystemService(ClipboardManager::class.java)
        // The clipboard holds exactly the stored body, tags included.
        assertEquals(list.items[0].body, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(list.getString(R.string.label_draft_copied), ShadowToast.getTextOfLatestToast())

        // Tapping the row opens the draft for editing; its preview link opens the preview.
        AppRobot.click(row, "Debt notice")
        // A tap on the title opens the maker filled with this draft.
        assertEquals("Debt notice", AppRobot.next(ActivitySmsDraftMaker::class.java).edtTitle.string)
        AppRobot.click(row, list.getString(R.string.view))
        val view = AppRobot.next(ActivitySmsDraftView::class.java)
        // The preview shows the raw body through the input inside txtContent.
        assertEquals(list.items[0].body, view.txtContent.input.text.toString())

        // The options menu opens as a dialog, hence clickInDialog for its entries.
        view.showOptionsMenu()
        clickInDialog(view.getString(R.string.edit))
        val edit = AppRobot.next(ActivitySmsDraftMaker::class.java)
        assertEquals("Debt notice", edit.edtTitle.string)
        edit.edtTitle.setText("Debt reminder")
        edit.findViewById<View>(R.id.btnRegister).performClick()
        assertTrue(edit.isFinishing)
        // The view shows the new title only after it is resumed.
        AppRobot.resume(view)
        assertEquals("Debt reminder", view.txtTitle.input.text.toString())
        // The edit renamed the same row; there is still one draft, not two.
        assertEquals(listOf("Debt reminder"), drafts())

        view.showOptionsMenu()
        clickInDialog(view.getString(R.string.delete))
        // Deleting needs the yes confirmation, after which the view closes and the table is empty.
        clickInDialog(view.getString(R.string.yes))
        assertTrue(view.isFinishing)
        assertEquals(emptyList<String>(), drafts())
    }

    @Test
    fun aDraftIsWrittenOnADeviceWithoutSms() {
        // smsCapable is not called here, so saving a draft needs neither the permission nor the
        // telephony feature.
        AppRobot.signUpToDashboard("tsms_user7")
        val maker = newDraft(openDraftList().get(), "Reminder")
        assertTrue(maker.isFinishing)
        assertEquals(listOf("Reminder"), drafts())
    }

    @Test
    fun draftIsSentToTwoPickedPersonsWithTheirOwnNamesAndEachRowShowsItsReports() {
        AppRobot.signUpToDashboard("tsms_user2")
        val db = SupermarketApp.database
        // Persons are inserted with fixed ids and remove set to 0, so the picker lists them.
        db.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)", arrayOf<Any>(901, "Ali", "09120000901"))
        db.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)", arrayOf<Any>(902, "Reza", "09120000902"))
        smsCapable()
        val listController = openDraftList()
        val list = listController.get()
        newDraft(list, "Debt notice")
        // Reloads the list so row 0 is the new draft.
        listController.pause().resume()
        AppRobot.click(boundRow(list.mAdapter, list.recyclerView, 0), list.getString(R.string.view))
        val view = AppRobot.next(ActivitySmsDraftView::class.java)
        view.findViewById<View>(R.id.btnSend).performClick()
        val picker = AppRobot.next(ActivitySelectList::class.java)
        // The picker loads its persons asynchronously; waiting for Reza, the second insert, means
        // both are there.
        AppRobot.waitUntil { picker.getItems().any { it.name == "Reza" } }
        // Select all checks every listed person, which may include persons other than the two
        // inserted.
        picker.findViewById<android.widget.CompoundButton>(R.id.select_all).isChecked = true
        picker.findViewById<View>(R.id.txtOk).performClick()
        val send = AppRobot.next(ActivitySendSms::class.java)
        // At least two rows, because other persons may also be picked.
        AppRobot.waitUntil { send.items.size >= 2 }
        // The texts are keyed by name, so rows that share a name keep only the last content.
        val texts = send.items.associate { it.name to it.content }
        // Each filled text ends with the debt amount followed by the currency with a space on both
        // sides, so the check uses that suffix.
        val currency = " " + SupermarketApp.currency + " "
        assertTrue(texts["Ali"]!!, texts["Ali"]!!.startsWith("Dear Ali you owe ") && texts["Ali"]!!.endsWith(currency))
        assertTrue(texts["Reza"]!!, texts["Reza"]!!.startsWith("Dear Reza you owe ") && texts["Reza"]!!.endsWith(currency))
        // Drops any other picked persons so that only Ali and Reza are sent to; the adapter is
        // told so its rows match items.
        send.items.removeAll { it.name != "Ali" && it.name != "Reza" }
        send.adapter.notifyDataSetChanged()

        send.bottomView.cardView.performClick()
        clickInDialog(send.getString(R.string.words_yes))
        // The started dialog appears once sending has begun, before any radio reports.
        waitForDialog(send.getString(R.string.title_send_was_started))
        // The last multipart send went to Reza, so Ali's message was sent before his, in items
        // order.
        val sms = shadowOf(android.telephony.SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("09120000902", sms.destinationAddress)
        // Joining the parts gives back Reza's whole text, so splitting lost nothing.
        assertEquals(texts["Reza"], sms.parts.joinToString(""))

        // The radio reports Ali's message sent, then delivered; Reza's failed to send.
        fun report(action: String, code: Int) = send.sendOrderedBroadcast(
            Intent(action).setPackage(send.packageName), null, null, null, code, null, null)
        // Each report's action is the prefix plus the phone number, and the sender matches results
        // by that number. The result code is passed as the ordered broadcast's initial code.
        report("SMS_SENT09120000901", Activity.RESULT_OK)
        report("SMS_SENT09120000902", android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        fun status(name: String) = boundRow(send.adapter, send.recyclerView, send.items.indexOfFirst { it.name == name })
            .findViewById<android.widget.TextView>(R.id.statusView).text.toString()
        // The rows are rebound on each check, so the wait sees the status the adapter now shows.
        AppRobot.waitUntil { status("Reza") == send.getString(R.string.status_failed_to_send) }
        // A sent report without a delivery report shows status_sent_from_app.
        assertEquals(send.getString(R.string.status_sent_from_app), status("Ali"))
        report("SMS_DELIVERED09120000901", Activity.RESULT_OK)
        // A delivered report then replaces it with status_delivered.
        AppRobot.waitUntil { status("Ali") == send.getString(R.string.status_delivered) }
    }

    private fun clickStartingWith(root: View, prefix: String) {
        fun find(view: View): View? {
            // Invisible views and their whole subtrees are skipped, so hidden labels cannot match.
            if (view.visibility != View.VISIBLE) return null
            // A prefix match handles row labels whose text goes on past the resource string.
            if (view is android.widget.TextView && view.text.toString().startsWith(prefix)) return view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(root) ?: throw AssertionError("no view starts with \"$prefix\"")
        // Climbs from the matching label to its first clickable ancestor, since the row often
        // handles the click rather than the text.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // Idling the main looper runs work the click posted, such as starting an activity or
        // showing a dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun templatesSavedFromTheMessageCenterFillTheBalanceText() {
        val dashboard = AppRobot.signUpToDashboard("tsms_user3")
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)",
            arrayOf<Any>(903, "Sara", "09120000903"))
        dashboard.findViewById<View>(R.id.actionMessageCenter).performClick()
        // The message center opens a dialog; its row starting with sms_drafts opens the template
        // screen.
        clickStartingWith(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.sms_drafts))
        val make = AppRobot.next(ir.zallemex.supermarket.draft.ActivityMakeDraft::class.java)
        // The extension is turned on and named "jan" so that it shows up in the balance text.
        make.chkAddExtension.isChecked = true
        make.edtExtensionName.setText("jan")
        make.edtDebit.setText("your account:")
        make.bottomView.cardView.performClick()
        assertTrue(make.isFinishing)
        assertEquals(make.getString(R.string.msg_draft_saved), ShadowToast.getTextOfLatestToast())
        // The saved debit text is read back from DraftSettings, not from the screen.
        assertEquals("your account:", ir.zallemex.supermarket.draft.DraftSettings.personDebitDraft)

        dashboard.lytPersons.performClick()
        val persons = AppRobot.next(ir.zallemex.supermarket.person.person.ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(persons.recyclerView, "Sara") != null }
        AppRobot.click(persons.recyclerView, "Sara")
        val card = AppRobot.next(ir.zallemex.supermarket.person.person.ActivityViewPerson::class.java)
        // The bottom bar's right button opens a menu dialog, and amount_of_accounts then opens a
        // second one.
        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.amount_of_accounts))
        clickInDialog(card.getString(R.string.balance_message))
        val note = ShadowDialog.getLatestDialog().findViewById<tools.custom_views.MyEditText>(R.id.et_note)
        // The text begins with the person's name, a space and "jan", followed directly by the
        // debit template: "Sara" + " " + "jan" + "your account:" gives "Sara janyour account:".
        assertTrue(note.string, note.string.startsWith("Sara janyour account:"))
        // After the template comes the balance, labelled credit for this person.
        assertTrue(note.string, note.string.contains(card.getString(R.string.credit) + " : "))
    }

    /** Taps the amount of one of the card's report rows, which opens its latest record. */
    private fun openRow(card: ir.zallemex.supermarket.person.person.ActivityViewPerson, title: String) {
        // The title's parent is taken as the row that holds the amount view txtDesc.
        val row = AppRobot.findByText(card.window.decorView, title)!!.parent as View
        row.findViewById<View>(R.id.txtDesc).performClick()
        // Lets the click's started activity be recorded before AppRobot.next looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Reads the message text from the note field of the latest dialog.
     */
    private fun note() = ShadowDialog.getLatestDialog().findViewById<tools.custom_views.MyEditText>(R.id.et_note).string

    @Test
    fun sellAndPayTemplatesFillTheInvoiceAndPaymentTexts() {
        val dashboard = AppRobot.signUpToDashboard("tsms_user6")
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)",
            arrayOf<Any>(906, "Omid", "09120000906"))
        dashboard.findViewById<View>(R.id.actionMessageCenter).performClick()
        clickStartingWith(ShadowDialog.getLatestDialog().window!!.decorView, dashboard.getString(R.string.sms_drafts))
        val make = AppRobot.next(ir.zallemex.supermarket.draft.ActivityMakeDraft::class.java)
        // Only the sell and pay templates are set; the debit template is left as is.
        make.edtSell.setText("Thanks for buying.")
        make.edtPay.setText("We paid you.")
        make.bottomView.cardView.performClick()

        dashboard.lytPersons.performClick()
        val persons = AppRobot.next(ir.zallemex.supermarket.person.person.ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(persons.recyclerView, "Omid") != null }
        AppRobot.click(persons.recyclerView, "Omid")
        val card = AppRobot.next(ir.zallemex.supermarket.person.person.ActivityViewPerson::class.java)

        // A sale: its text starts with the sell template and, asked for, lists its items.
        card.bottomView.txtRight.performClick()
        // bs_buy_back opens the sale screen for this person.
        clickInDialog(card.getString(R.string.bs_buy_back))
        val sale = AppRobot.next(ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell::class.java)
        sale.listMaker.edtName.setText("Rice")
        sale.listMaker.edtCount.setText("2")
        sale.listMaker.edtPrice.setText("5000")
        // The item fields are only read into the list when the add button is pressed, before
        // saving.
        sale.findViewById<View>(R.id.list_input_add_button).performClick()
        sale.btnSave.performClick()
        // Saving finishes the screen asynchronously, so the test waits for it before returning to
        // the card.
        AppRobot.waitUntil { sale.isFinishing }
        AppRobot.resume(card)
        // The sale shows under the paid row, whose amount opens the latest sale.
        openRow(card, card.getString(R.string.paid))
        val invoice = AppRobot.next(ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell::class.java)
        invoice.findViewById<View>(R.id.imgMore).performClick()
        clickInDialog(invoice.getString(R.string.sms_invoice))
        // The invoice text is the sell template followed by a line break.
        assertTrue(note(), note().startsWith("Thanks for buying.\n"))
        // print_current_invoice adds the sale's items, such as "Rice", to the same note.
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, invoice.getString(R.string.print_current_invoice))
        assertTrue(note(), note().contains("Rice"))

        // A payment to the person: its text starts with the pay template.
        AppRobot.resume(card)
        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.receive_pay_back))
        // The payment screen comes from tools.depricated, named as it stands.
        val pay = AppRobot.next(tools.depricated.customer.pay.ActivityAddOrEditPayRecive::class.java)
        pay.edtPay.setText("3000")
        // Called directly to save the payment without pressing a button.
        pay.onExitConfirmed()
        AppRobot.resume(card)
        // The payment shows under the cash_receipt row.
        openRow(card, card.getString(R.string.cash_receipt))
        val payment = AppRobot.next(ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive::class.java)
        payment.findViewById<View>(R.id.txtMore).performClick()
        clickInDialog(payment.getString(R.string.em444))
        // The payment text is the pay template followed by a line break.
        assertTrue(note(), note().startsWith("We paid you.\n"))
    }

    private fun post(path: String, vararg params: Pair<String, String>): String {
        val connection = java.net.URL(server.baseUrl() + path).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Only values are URL-encoded; keys are passed as written. Pairs are joined with '&'.
        val body = params.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The whole response body is read and returned as text.
        return connection.inputStream.bufferedReader().readText()
    }

    /** The account's mobile, verified with the code the server replacement generated, as the account screen does. */
    private fun verifyMobile(user: String, mobile: String) {
        // The order is required: first the profile gets the mobile, then a code is sent to it,
        // then the code is checked. lastCodeFor only has a code after the send step.
        val login = "/app/supermarket/login/action.php"
        post(login, "action" to "edit", "userName" to user, "password" to "secret1", "pass" to "secret1",
            "name" to "Shop of $user", "mobile" to mobile)
        // This asks the backend to generate the code that lastCodeFor returns.
        post(login, "action" to "sendVerifyCodeToMobile", "mobile" to mobile)
        post(login, "action" to "checkCode", "userName" to user, "password" to "secret1", "mobile" to mobile,
            "code" to server.lastCodeFor(mobile))
    }

    /**
     * Opens the dashboard row labelled sms_panel and returns the panel activity.
     */
    private fun openSmsPanel(dashboard: tools.activity.ActivityCounter) =
        AppRobot.openRow(dashboard, R.string.sms_panel, tools.sms_panel.ActivitySmsPanel::class.java)

    @Test
    fun smsPanelTemplatesAreRefusedForAnUnverifiedMobileThenSavedAndShownApproved() {
        val user = "tsms_user4"
        val dashboard = AppRobot.signUpToDashboard(user)
        val panel = openSmsPanel(dashboard)
        AppRobot.click(panel, panel.getString(R.string.draft))
        val drafts = AppRobot.next(ir.zallemex.supermarket.draft.ActivitySmsPanelDraft::class.java)
        // lytAll becomes visible once the templates have loaded from the backend.
        AppRobot.waitUntil { drafts.lytAll.visibility == View.VISIBLE }
        // The debt pattern text includes a fixed phrase from the backend.
        assertTrue(drafts.txtDebtPattern.text.toString(), drafts.txtDebtPattern.text.contains("مانده حساب شما"))

        drafts.edtDebtHeader.setText("Corner shop")
        // Saving with an unverified mobile is refused with the dialog awaited next, and the screen
        // stays open.
        drafts.bottomView.cardView.performClick()
        waitForDialog("شماره موبایل شما در حساب کاربری تایید نشده. لطفا شماره موبایل خود را تایید کنید و دوباره تلاش کنید.")

        verifyMobile(user, "09121110004")
        // After verification the same save succeeds and the screen closes.
        drafts.bottomView.cardView.performClick()
        AppRobot.waitUntil { drafts.isFinishing }

        AppRobot.resume(panel)
        // The saved draft is confirmed under the confirmation title, not the error title.
        val saved = "پیش نویس با موفقیت ذخیره شد.\nلطفا تا تایید قالب منتظر بمانید."
        waitForDialog(saved)
        // The saved message must sit in a dialog titled dlg_title_confirm.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && AppRobot.findByText(it.window!!.decorView, saved) != null &&
            AppRobot.findByText(it.window!!.decorView, panel.getString(R.string.dlg_title_confirm)) != null })
        AppRobot.click(panel, panel.getString(R.string.draft))
        val again = AppRobot.next(ir.zallemex.supermarket.draft.ActivitySmsPanelDraft::class.java)
        // Reopening reloads the header from the backend, which shows the saved value.
        AppRobot.waitUntil { again.lytAll.visibility == View.VISIBLE && again.edtDebtHeader.string == "Corner shop" }
        // The status text is shown as approved right after saving.
        assertEquals("تایید شده", again.txtDebtStatus.text.toString())
    }

    @Test
    fun smsPanelShowsCreditSendsADebtSmsToAPickedPersonAndShowsItsDetails() {
        val user = "tsms_user5"
        val dashboard = AppRobot.signUpToDashboard(user)
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)",
            arrayOf<Any>(905, "Nima", "09120000905"))
        // Sending needs a verified mobile, as the template test shows for saving.
        verifyMobile(user, "09121110005")
        // The template is set directly on the backend, so the sent message carries "Corner shop"
        // without the template screen.
        post("/app/supermarket/sms.php", "action" to "set_sms_panel_draft", "username" to user, "password" to "secret1",
            "debt_header" to "Corner shop", "debt_footer" to "", "sell_header" to "", "sell_footer" to "",
            "recive_header" to "", "recive_footer" to "")
        server.addSmsCredit(user, 5.0)

        val panel = openSmsPanel(dashboard)
        // Credit loads asynchronously; the text containing "5" shows the added credit.
        AppRobot.waitUntil { panel.txtRemining.text.contains("5") }
        assertEquals(0, panel.messages.size)
        AppRobot.click(panel, panel.getString(R.string.select_person))
        val picker = AppRobot.next(ActivitySelectList::class.java)
        // Waits for the picker to load and list Nima before clicking.
        AppRobot.waitUntil { picker.getAdapter()!!.itemCount > 0 && AppRobot.findByText(picker.window.decorView, "Nima") != null }
        AppRobot.click(picker, "Nima")
        // Selecting a person asks for confirmation, and yes sends at once.
        clickInDialog("بله")
        waitForDialog("ارسال با موفقیت انجام شد.")

        // Part 0 of the backend's sent list must hold the person's number.
        val sent = post("/app/supermarket/sms.php", "action" to "sms_list", "username" to user, "password" to "secret1", "part" to "0")
        assertTrue(sent, sent.contains("09120000905"))
        // A fresh panel is opened so the message list and credit are loaded again after the send.
        val again = openSmsPanel(dashboard)
        try {
            AppRobot.waitUntil { again.messages.size == 1 }
        } catch (e: AssertionError) {
            // A wait failure is rethrown with the message count, the credit text and the latest
            // toast.
            throw AssertionError("messages ${again.messages.size}, credit ${again.txtRemining.text}, toast ${ShadowToast.getTextOfLatestToast()}")
        }
        assertEquals("09120000905", again.messages[0].mobile)
        // After the one send, the credit text shows 4 instead of 5.
        assertTrue(again.txtRemining.text.contains("4"))
        // Clicking the row's container opens the details dialog.
        boundRow(again.mAdapter, again.recyclerView, 0).findViewById<View>(R.id.container).performClick()
        waitForDialog("اطلاعات تکمیلی")
        val details = ArrayList<String>()
        fun collect(view: View) {
            if (view is android.widget.TextView) details.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        // Every TextView in the details dialog is collected depth first.
        collect(ShadowDialog.getLatestDialog().window!!.decorView)
        // The details hold the text that was sent, which includes the debt header from the
        // template.
        assertTrue(details.toString(), details.any { it.contains("Corner shop") })
    }
}
