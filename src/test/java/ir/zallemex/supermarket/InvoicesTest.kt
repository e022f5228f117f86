/*
 * Robolectric tests that drive the invoice screens as a user would, starting from a person's card,
 * the order list or the pre-invoice maker, and then check what was stored in buy_sell, in_out,
 * pay_recive, deposit, withdrawal and fund_acc, and what the card's balance line shows. The
 * helpers set up data directly with DB inserts and InventoryRepository, then open screens with
 * AppRobot taps. Because loads and saves finish later, steps wait with waitUntil or waitFor. Each
 * test signs up its own user and person, and reads ids back by name with queryLong. Every editor
 * is opened from a card or view that stays underneath it, so AppRobot.resume on that screen
 * reloads it after the editor finishes.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.view.View
import inventory.InventoryRepository
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.dialogShows
import ir.zallemex.supermarket.AppRobot.idle
import ir.zallemex.supermarket.AppRobot.queryLong
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import org.junit.After
import org.junit.Assert.assertEquals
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
import ir.zallemex.supermarket.product.store.StoreTable
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityBarCodeScaner
import tools.activity.buy.PremiumManager
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import fund.FundAccountRepository
import ir.zallemex.supermarket.order.ActivityOrderList
import ir.zallemex.supermarket.order.ActivityViewOrder
import ir.zallemex.supermarket.person.person.Person
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable

/** Buy and sell invoices, started from a person's card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class InvoicesTest {
    /**
     * Runs before each test. The same AppRobot.server() object is later asked for synced rows and
     * for its base URL.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * Runs after each test so that state set by one test does not reach the next.
     */
    @After
    fun reset() = AppRobot.reset()

    /**
     * Collects every TextView text under the view, depth first in child order. EditText and Button
     * extend TextView, so their text is collected too; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits, and on a timeout tells what the screen shows instead. */
    private fun waitFor(shown: () -> String, condition: () -> Boolean) {
        // The failure message can only be built here, at the moment the wait gives up, because the
        // screen and dialog may change afterwards.
        try {
            AppRobot.waitUntil(condition)
        } catch (e: AssertionError) {
            // getLatestDialog can be null when no dialog was ever shown; the safe calls then print
            // null instead of throwing.
            val dialog = ShadowDialog.getLatestDialog()
            // The thrown error takes the place of the timeout error and carries four things: the
            // caller's view of the screen, whether the last dialog is still showing, all of that
            // dialog's texts, and the latest toast text.
            throw AssertionError("shown: ${shown()} | dialog: ${dialog?.isShowing} ${dialog?.let { texts(it.window!!.decorView) }} | toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** An amount as the card shows it. */
    private fun plain(amount: Double) = android.text.Html.fromHtml(PriceFormatter.formatPlain(amount)).toString()

    /** Signs up, adds the person, opens their card from the person list. */
    private fun openCard(userName: String, personName: String): ActivityViewPerson {
        // Each test passes its own user name, so what one signed-up account stores stays separate
        // from another's.
        val dashboard = AppRobot.signUpToDashboard(userName)
        // The person is written straight to the table instead of through a form, so the list has
        // to load it before it can be tapped.
        DB.insert("person", arrayListOf(KeyValue("name", personName)), true)
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        // Both conditions are needed: waiting only for loading to end could miss a row that is
        // still arriving, and clicking too early would find no row with that name.
        AppRobot.waitUntil { !list.isLoading() && list.items.any { it.name == personName } }
        // Lets the list's layout finish, so the row view exists before AppRobot.click searches the
        // recycler for the name.
        AppRobot.settle(list)
        // Clicks the row by its text, not its position, so people added in the same test do not
        // change which row is opened.
        AppRobot.click(list.recyclerView, personName)
        return AppRobot.next(ActivityViewPerson::class.java)
    }

    /** From the card's sheet: the sale row (the person buys) or the purchase row (the person sells). */
    private fun newInvoice(card: ActivityViewPerson, sale: Boolean): ActivityAddOrEditBuySell {
        // The card's right bottom action opens a sheet; the rows in that sheet are picked by their
        // localized titles.
        card.bottomView.txtRight.performClick()
        // The choice is made by the text of the row, so a change to either string resource changes
        // which row this finds.
        AppRobot.click(dialogRoot(), card.getString(if (sale) R.string.bs_buy_back else R.string.bs_sell_back))
        // AppRobot.next returns the activity started by the tap, typed as the editor, which both
        // sale and purchase use.
        return AppRobot.next(ActivityAddOrEditBuySell::class.java)
    }

    /** Taps the amount of one of the card's report rows, which opens its latest record. */
    private fun openRow(card: ActivityViewPerson, title: String) {
        // findByText returns the title's TextView. Its parent is the report row, and the !! fails
        // here when the card has no row with that title.
        val row = AppRobot.findByText(card.window.decorView, title)!!.parent as View
        // The tap must land on the row's txtDesc child, the amount; tapping elsewhere on the row
        // is not what opens the record.
        row.findViewById<View>(R.id.txtDesc).performClick()
        // Runs the work queued by the tap, so the record's screen has started before the caller
        // calls AppRobot.next.
        idle()
    }

    /**
     * Creates a product with sell_price 1000 and buy_price 800 and returns its id. Those prices
     * are only defaults: addRow types its own price.
     */
    private fun addProduct(name: String, stock: Double): Long {
        DB.insert("product", arrayListOf(KeyValue("name", name), KeyValue("sell_price", "1000"), KeyValue("buy_price", "800")), true)
        // The id is read back by name, so two products with the same name in one test would make
        // this lookup ambiguous.
        val productId = queryLong("SELECT product_id FROM product WHERE name = ?", name)
        // A stock of 0 writes no movement row at all, so the product starts with no stock history,
        // as in the purchase tests.
        if (stock > 0) {
            // An opening movement into the default store; for example addProduct("Rice", 10.0)
            // writes input 10 and output 0.
            DB.insert("in_out", arrayListOf(KeyValue("product_id", "$productId"), KeyValue("input", "$stock"), KeyValue("output", "0"),
                KeyValue("store_id", "${StoreTable.getDefaultStoreId()}")), true)
            // Recalculates the stored stock from the movement rows. Without it, findProductStock
            // would not show the 10 just added.
            InventoryRepository.recalcProduct(productId)
        }
        return productId
    }

    /** Types a row into the editor's entry block; a product is picked from the name suggestions. */
    private fun addRow(editor: ActivityAddOrEditBuySell, name: String, count: String, price: String, pick: Boolean) =
        addRow(editor, editor.listMaker, name, count, price, pick)

    /**
     * Takes a plain Activity so that both the invoice editor and the pre-invoice maker can use it.
     * The add button is looked up by id on whichever activity is passed.
     */
    private fun addRow(editor: Activity, maker: ir.zallemex.supermarket.person.buy_sell.add_edit.ListMaker, name: String, count: String, price: String, pick: Boolean) {
        // Typing the name is what fills the suggestion list that the pick below waits for.
        maker.edtName.setText(name)
        if (pick) {
            val field = maker.edtName.autoEditText
            // Waits until the first suggestion is the exact name. Picking earlier could select a
            // different product whose name also matches what was typed.
            AppRobot.waitUntil { field.adapter.count > 0 && (field.adapter.getItem(0) as tools.ProductListItem).name == name }
            // Calls the listener directly with position 0 and null parent and view. The suggestion
            // is picked without a real tap on the dropdown.
            field.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        // Count and price are set after the pick, so they are the values in the fields when add is
        // tapped, whatever the pick filled in.
        maker.edtCount.setText(count)
        maker.edtPrice.setText(price)
        // Pressing add is what validates the row and moves it into listMaker.structs; an invalid
        // row shows a dialog instead.
        editor.findViewById<View>(R.id.list_input_add_button).performClick()
        // Runs the work queued by the add, so the row or its refusal dialog exists before the
        // caller checks.
        idle()
    }

    /**
     * A sale of 3 Rice at 1000 with 200 off and 1000 paid: 3000 - 200 = 2800 stored, stock 10 - 3
     * = 7, and 2800 - 1000 = 1800 left on the card.
     */
    @Test
    fun aSaleMovesStockTheBalanceAndTheFund() {
        val card = openCard("tinvoice_user1", "Buyer One")
        val productId = addProduct("Rice", 10.0)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Rice", "3", "1000", pick = true)
        sale.edtOff.setText("200")
        sale.edtPayRecive.setText("1000")
        sale.btnSave.performClick()
        // The editor finishing is the only sign that the save went through; on a timeout waitFor
        // reports the editor's bottom title.
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }

        val buyer = queryLong("SELECT person_id FROM person WHERE name = ?", "Buyer One")
        assertEquals(2800L, queryLong("SELECT amount FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$buyer"))
        assertEquals(7.0, InventoryRepository.findProductStock(productId).rest, 0.0)
        // The paid part is stored twice, as a pay_recive row from the buyer and as a deposit into
        // a fund; both hold 1000.
        assertEquals(1000L, queryLong("SELECT amount FROM pay_recive WHERE payer_id = ? AND is_draft = 0 AND remove = 0", "$buyer"))
        assertEquals(1000L, queryLong("SELECT price FROM deposit WHERE person_id = ? AND remove = 0", "$buyer"))

        AppRobot.resume(card)
        // After resume, the card's bottom title should show the remaining 1800 in the formatter's
        // plain form.
        waitFor({ card.bottomView.txtTitleBottom.text.toString() }) { card.bottomView.txtTitleBottom.text.contains(plain(1800.0)) }
    }

    /**
     * The existing invoice belongs to buyer 555, not to this person, yet number 7 is still
     * refused. The number check is therefore not limited to one person's invoices.
     */
    @Test
    fun aDuplicateSaleInvoiceNumberIsRefused() {
        val card = openCard("tinvoice_user2", "Buyer Two")
        DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", "555"), KeyValue("seller_id", "-1"), KeyValue("invoice_number", "7"), KeyValue("amount", "10")), true)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Gift wrap", "1", "500", pick = false)
        sale.edtInvoiceNumber.setText("7")
        sale.btnSave.performClick()
        // The refusal comes as a dialog, and the editor stays open so the number can be changed.
        AppRobot.waitUntil { dialogShows(sale.getString(R.string.invoice_number_exist)) }
        assertTrue(!sale.isFinishing)
        // Only the row inserted above exists; the refused sale wrote nothing.
        assertEquals(1L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }

    /**
     * A purchase of 10 Sugar at 800 from a product with no stock: 10 × 800 = 8000 is stored with
     * this person as seller, and stock goes from 0 to 10.
     */
    @Test
    fun aPurchaseAddsStockAndShowsOnTheSellersCard() {
        val card = openCard("tinvoice_user3", "Seller Three")
        val productId = addProduct("Sugar", 0.0)
        val buy = newInvoice(card, sale = false)
        addRow(buy, "Sugar", "10", "800", pick = true)
        buy.btnSave.performClick()
        AppRobot.waitUntil { buy.isFinishing }

        val seller = queryLong("SELECT person_id FROM person WHERE name = ?", "Seller Three")
        assertEquals(8000L, queryLong("SELECT amount FROM buy_sell WHERE seller_id = ? AND remove = 0", "$seller"))
        assertEquals(10.0, InventoryRepository.findProductStock(productId).rest, 0.0)
        AppRobot.resume(card)
        // The seller's card balance line shows the full 8000, since nothing was paid on this
        // purchase.
        waitFor({ card.bottomView.txtTitleBottom.text.toString() }) { card.bottomView.txtTitleBottom.text.contains(plain(8000.0)) }
    }

    /**
     * One free-text row of 2 × 500 is saved, then edited and deleted through ActivityViewBuySell,
     * which is reached from the card's paid row.
     */
    @Test
    fun aSaleIsEditedAndDeletedFromItsView() {
        val card = openCard("tinvoice_user4", "Buyer Four")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Delivery", "2", "500", pick = false)
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        AppRobot.resume(card)

        // The paid row's amount opens the latest buy_sell record of this person.
        openRow(card, card.getString(R.string.paid))
        val view = AppRobot.next(ActivityViewBuySell::class.java)
        view.findViewById<View>(R.id.imgEdit).performClick()
        val edit = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        edit.edtInfo.setText("left at the door")
        edit.btnSave.performClick()
        AppRobot.waitUntil { edit.isFinishing }
        // Editing updates the record in place: one live row carries the new info text.
        assertEquals(1L, queryLong("SELECT count(*) FROM buy_sell WHERE info = ? AND remove = 0", "left at the door"))

        // The view is resumed after the editor closes, so its menu acts on the refreshed record.
        AppRobot.resume(view)
        view.findViewById<View>(R.id.imgMore).performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.delete_invoice))
        dialogRoot().findViewById<View>(2131362894).performClick()
        // The delete is done once the view closes itself; the row is then flagged with remove, so
        // no live buy_sell row is left.
        AppRobot.waitUntil { view.isFinishing }
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }

    /**
     * A sale paid 400 is edited to 700 and then to 900. Both the deposit and the fund's stored
     * balance end at 900, so the older amounts do not pile up in the fund.
     */
    @Test
    fun aSalesChangedPaymentMovesItsFundsBalance() {
        val card = openCard("tinvoice_user21", "Buyer Twenty-One")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Delivery", "2", "500", pick = false)
        sale.edtPayRecive.setText("400")
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        // Each change goes card, paid row, view, edit, save. This repeats the whole path the user
        // takes, so the second change starts from the record as the first one stored it.
        fun editPaid(amount: String) {
            AppRobot.resume(card)
            openRow(card, card.getString(R.string.paid))
            val view = AppRobot.next(ActivityViewBuySell::class.java)
            view.findViewById<View>(R.id.imgEdit).performClick()
            val edit = AppRobot.next(ActivityAddOrEditBuySell::class.java)
            edit.edtPayRecive.setText(amount)
            edit.btnSave.performClick()
            AppRobot.waitUntil { edit.isFinishing }
        }
        // After the first change the fund is settled, so the second rests on the save's own refresh.
        editPaid("700")
        editPaid("900")
        // The fund is looked up at assertion time, because the deposit went to the current fund.
        val fund = "${FundAccountRepository.getCurrentFundAccountId()}"
        assertEquals(900L, queryLong("SELECT price FROM deposit WHERE fund_acc_id = ? AND remove = 0", fund))
        assertEquals(900L, queryLong("SELECT balance FROM fund_acc WHERE fund_acc_id = ?", fund))
    }

    /**
     * A payment of 3000 is made from the card's pay row, changed to 4000, then deleted. The
     * withdrawal row follows each step.
     */
    @Test
    fun aPaymentIsAddedEditedAndDeletedWithItsWithdrawal() {
        val card = openCard("tinvoice_user5", "Payee Five")
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.receive_pay_back))
        val pay = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        pay.edtPay.setText("3000")
        // The payment editor saves through onExitConfirmed, and the save is done as soon as that
        // call returns: isFinishing is checked at once, with no wait.
        pay.onExitConfirmed()
        assertTrue(pay.isFinishing)
        val payee = queryLong("SELECT person_id FROM person WHERE name = ?", "Payee Five")
        // The payment is stored as a withdrawal for the person with price 3000.
        assertEquals(3000L, queryLong("SELECT price FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))

        AppRobot.resume(card)
        openRow(card, card.getString(R.string.cash_receipt))
        val view = AppRobot.next(ActivityViewPayResive::class.java)
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        // The editor opens with the stored 3000 already in the amount field.
        assertEquals(3000.0, edit.edtPay.double, 0.0)
        edit.edtPay.setText("4000")
        edit.onExitConfirmed()
        AppRobot.waitUntil { edit.isFinishing }
        // The same person's live withdrawal now reads 4000 after the edit.
        assertEquals(4000L, queryLong("SELECT price FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))

        // Resumes the view so that its menu and delete act on the edited payment.
        AppRobot.resume(view)
        view.findViewById<View>(R.id.txtMore).performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.em273))
        dialogRoot().findViewById<View>(2131362894).performClick()
        idle()
        // Here the view closes without a waitUntil, so the delete has finished by the time idle
        // returns.
        assertTrue(view.isFinishing)
        // Deleting the payment flags both the pay_recive row, found by receiver, and its
        // withdrawal.
        assertEquals(0L, queryLong("SELECT count(*) FROM pay_recive WHERE receiver_id = ? AND remove = 0", "$payee"))
        assertEquals(0L, queryLong("SELECT count(*) FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))
    }

    /**
     * Selling 4 Salt with 1 in stock stops at a warning. Nothing is stored until save_anyway is
     * tapped.
     */
    @Test
    fun aSaleBeyondStockIsWarnedAndSavedOnlyWhenConfirmed() {
        val card = openCard("tinvoice_user6", "Buyer Six")
        val productId = addProduct("Salt", 1.0)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Salt", "4", "1000", pick = true)
        sale.btnSave.performClick()
        AppRobot.waitUntil { dialogShows(sale.getString(R.string.save_anyway)) }
        // The warning text names the product that is short.
        assertTrue(dialogRoot().findViewById<android.widget.TextView>(R.id.dialog_desc).text.contains("Salt"))
        assertTrue(!sale.isFinishing)
        // While the warning shows, no buy_sell row exists yet.
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))

        AppRobot.click(dialogRoot(), sale.getString(R.string.save_anyway))
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        assertEquals(1L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))
        // Stock may go negative once confirmed: 1 - 4 = -3.
        assertEquals(-3.0, InventoryRepository.findProductStock(productId).rest, 0.0)
    }

    /**
     * Collects every view of the type, root included, in depth-first order. The order matters to
     * callers that use first().
     */
    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        // Checks the root before its children, so a matching container comes before matching views
        // inside it.
        if (type.isInstance(root)) found.add(type.cast(root))
        // Only ViewGroup nodes are descended into; any other view ends its branch.
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) found.addAll(viewsOf(root.getChildAt(i), type))
        return found
    }

    /** The field of the editor's open row popup whose hint is the given text. */
    private fun popupField(editor: ActivityAddOrEditBuySell, hint: String): MyEditText =
        viewsOf(editor.listMaker.dialog!!.window!!.decorView, MyEditText::class.java).first { it.editText.hint?.toString() == hint }

    /** Opens the popup of a row in the editor's list by tapping its name. */
    private fun openRowPopup(editor: ActivityAddOrEditBuySell, name: String) {
        // The row is found by its name's text on the editor screen, which opens the listMaker
        // popup.
        AppRobot.click(editor, name)
        // The popup shows after queued work has run, so callers can use listMaker.dialog only
        // after this wait.
        AppRobot.waitUntil { editor.listMaker.dialog?.isShowing == true }
    }

    /** A paid plan, written as the stored account answer PremiumManager reads, once the person list's own plan check has answered. */
    private fun paidPlan(user: String, plan: String) {
        // The stored key is the user name followed directly by premium_status, so each user has a
        // separate plan entry.
        val key = user + "premium_status"
        AppRobot.waitUntil { PremiumManager.getPreferences().contains(key) }
        // commit writes synchronously, so the plan is in place before the next screen reads the
        // preferences.
        PremiumManager.getPreferences().edit().putString(key, plan).commit()
    }

    /**
     * A sale that mixes five kinds of rows: a taxed product with a row discount, an SKU, a
     * service, an invoice cost and free text, with 480 off and 4000 paid.
     */
    @Test
    fun aMixedSaleWithDiscountsTaxAndPaymentMovesStockBalanceAndFund() {
        val card = openCard("tinvoice_user7", "Buyer Seven")
        val teaId = addProduct("Tea", 10.0)
        // Sets a 10 percent tax on Tea with raw SQL. It only counts once chkHaveTax is turned on
        // below.
        SupermarketApp.database.execSQL("UPDATE product SET tax = 10 WHERE product_id = ?", arrayOf<Any>(teaId))
        // Shirt is marked as an advanced product and is sold through its SKU Red. That is why the
        // row below is picked by the SKU name.
        DB.insert("product", arrayListOf(KeyValue("name", "Shirt"), KeyValue("is_advanced_product", "1")), true)
        val shirtId = queryLong("SELECT product_id FROM product WHERE name = ?", "Shirt")
        DB.insert("sku", arrayListOf(KeyValue("product_id", "$shirtId"), KeyValue("name", "Red"), KeyValue("sell_price", "2000")), true)
        val skuId = queryLong("SELECT sku_id FROM sku WHERE name = ?", "Red")
        // Shirt's stock of 5 is recorded against the SKU, and the SKU's total is then read back
        // with loadSkuTotal.
        DB.insert("in_out", arrayListOf(KeyValue("product_id", "$shirtId"), KeyValue("sku_id", "$skuId"), KeyValue("input", "5"),
            KeyValue("output", "0"), KeyValue("store_id", "${StoreTable.getDefaultStoreId()}")), true)
        InventoryRepository.recalcProduct(shirtId)
        // A service and an invoice cost are separate tables, yet both are offered as name
        // suggestions in the same entry field.
        DB.insert("service", arrayListOf(KeyValue("name", "Delivery"), KeyValue("price", "500")), true)
        DB.insert("invoice_cost", arrayListOf(KeyValue("name", "Packing"), KeyValue("price", "300")), true)

        val sale = newInvoice(card, sale = true)
        addRow(sale, "Tea", "2", "1000", pick = true)
        addRow(sale, "Red", "1", "2000", pick = true)
        addRow(sale, "Delivery", "1", "500", pick = true)
        addRow(sale, "Packing", "1", "300", pick = true)
        addRow(sale, "Gift", "1", "200", pick = false)
        openRowPopup(sale, "Tea")
        // The 10 percent is a row discount set in Tea's popup. It only takes effect when
        // apply_changes is tapped.
        popupField(sale, sale.getString(R.string.discount_percent_hint)).setText("10")
        AppRobot.click(sale.listMaker.dialog!!.window!!.decorView, sale.getString(R.string.apply_changes))
        // performClick toggles the box, so this assumes the editor opens with tax off.
        sale.chkHaveTax.performClick()
        sale.edtOff.setText("480")
        sale.edtPayRecive.setText("4000")
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }

        // Tea: (1000 - 10%) + 10% tax = 990 x 2; with 2000 + 500 + 300 + 200 that is 4980, less 480.
        val buyer = queryLong("SELECT person_id FROM person WHERE name = ?", "Buyer Seven")
        assertEquals(4500L, queryLong("SELECT amount FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$buyer"))
        // Every one of the 5 rows writes an in_out row for the buyer, including the service, the
        // cost and the free text.
        assertEquals(5L, queryLong("SELECT count(*) FROM in_out WHERE person_id = ? AND remove = 0", "$buyer"))
        // Tea goes 10 - 2 = 8 and the SKU goes 5 - 1 = 4.
        assertEquals(8.0, InventoryRepository.findProductStock(teaId).rest, 0.0)
        assertEquals(4.0, InventoryRepository.loadSkuTotal(skuId).rest, 0.0)
        // Tea's outgoing movement stores its unit price after the discount and tax: 1000 - 100 +
        // 90 = 990.
        assertEquals(990L, queryLong("SELECT price FROM in_out WHERE product_id = ? AND remove = 0 AND output > 0", "$teaId"))
        // What remains owed is 4500 - 4000 = 500.
        assertEquals(500.0, Person.getBalance(buyer), 0.0)
        // The paid amount goes into the current fund (whose stored total the financial hub recomputes when shown).
        assertEquals(4000L, queryLong("SELECT price FROM deposit WHERE person_id = ? AND fund_acc_id = ? AND remove = 0", "$buyer",
            "${FundAccountRepository.getCurrentFundAccountId()}"))
    }

    /**
     * An expiry date set in a purchase row's popup is stored on that row's in_out record.
     */
    @Test
    fun aPurchaseStoresTheExpiryDateOfEachRow() {
        val card = openCard("tinvoice_user8", "Seller Eight")
        addProduct("Milk", 0.0)
        val buy = newInvoice(card, sale = false)
        addRow(buy, "Milk", "6", "800", pick = true)
        openRowPopup(buy, "Milk")
        // single() requires the popup to hold exactly one date view.
        val expiry = viewsOf(buy.listMaker.dialog!!.window!!.decorView, MyDateView::class.java).single()
        expiry.textView.performClick()
        // The date picker is the newest dialog, shown on top of the row popup.
        val picker = ShadowDialog.getLatestDialog()
        // The year, month and day go into separate fields; the month and day are typed as single
        // digits.
        picker.findViewById<MyEditText>(R.id.edt_year_n).setText("1405")
        picker.findViewById<MyEditText>(R.id.edt_month_n).setText("2")
        picker.findViewById<MyEditText>(R.id.edt_day_n).setText("9")
        picker.findViewById<View>(R.id.btn_done_n).performClick()
        // The date reaches the row only after apply_changes, and the row reaches the database only
        // on save.
        AppRobot.click(buy.listMaker.dialog!!.window!!.decorView, buy.getString(R.string.apply_changes))
        buy.btnSave.performClick()
        AppRobot.waitUntil { buy.isFinishing }

        val seller = queryLong("SELECT person_id FROM person WHERE name = ?", "Seller Eight")
        val cursor = SupermarketApp.database.rawQuery("SELECT expiry_date FROM in_out WHERE person_id = ? AND remove = 0", arrayOf("$seller"))
        assertTrue(cursor.moveToFirst())
        // The date is stored as year/month/day with slashes, the month and day padded to two
        // digits.
        assertEquals("1405/02/09", cursor.getString(0))
        cursor.close()
    }

    /**
     * A sale left unsaved is offered as a draft when the next sale editor opens.
     */
    @Test
    fun anUnsavedSaleIsOfferedBackOnTheNextOpen() {
        val card = openCard("tinvoice_user9", "Buyer Nine")
        val first = newInvoice(card, sale = true)
        addRow(first, "Gift wrap", "2", "500", pick = false)
        // Leaving the screen without saving keeps its rows as the draft.
        AppRobot.resume(first)
        first.finish()

        // The second editor is opened the same way, from the same card.
        val second = newInvoice(card, sale = true)
        AppRobot.waitUntil { dialogShows(second.getString(R.string.draft_is_found)) }
        // Loading restores the unsaved row, so the list holds exactly the one row named Gift wrap.
        AppRobot.click(dialogRoot(), second.getString(R.string.load))
        assertEquals(listOf("Gift wrap"), second.listMaker.structs.map { it.name })
        // The stored draft reads as empty after it is loaded.
        assertEquals("", SettingTable.getLargeString("lastBuySellDraft", ""))
    }

    /**
     * An order stored for a person opens a new sale already filled with its rows, and saving it
     * stores the invoice and moves stock.
     */
    @Test
    fun anOrderFillsANewSaleThatIsSaved() {
        val dashboard = AppRobot.signUpToDashboard("tinvoice_user10")
        // The person id is fixed at 7101 so that the order's content and the buy_sell query can
        // refer to it directly.
        DB.insert("person", arrayListOf(KeyValue("person_id", "7101"), KeyValue("name", "Orderer")), true)
        val riceId = addProduct("Rice", 5.0)
        // The order's content is a JSON list of rows with product_id, name, count and fee; here it
        // is 2 Rice at 1000.
        DB.insert("orderr", arrayListOf(KeyValue("title", "Rice order"), KeyValue("person_id", "7101"),
            KeyValue("content", "[{\"product_id\":$riceId,\"name\":\"Rice\",\"count\":2.0,\"fee\":1000.0}]")), true)
        val orders = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        // Taps the container of the first order row the recycler finds.
        orders.recyclerView.findViewById<View>(R.id.container).performClick()
        val order = AppRobot.next(ActivityViewOrder::class.java)
        order.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), order.getString(R.string.contact_person_detail))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        // The new sale starts with the order's one row.
        assertEquals(listOf("Rice"), sale.listMaker.structs.map { it.name })
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        // 2 × 1000 = 2000 is stored for buyer 7101, and Rice stock goes 5 - 2 = 3.
        assertEquals(2000L, queryLong("SELECT amount FROM buy_sell WHERE buyer_id = 7101 AND remove = 0"))
        assertEquals(3.0, InventoryRepository.findProductStock(riceId).rest, 0.0)
    }

    /**
     * Scanning a product's barcode opens a popup that adds it; scanning it again raises the count
     * of that row instead of adding a second one.
     */
    @Test
    fun aScannedBarcodeAddsItsProductAndAScanAgainCountsItUp() {
        val card = openCard("tinvoice_user11", "Buyer Eleven")
        val productId = addProduct("Soap", 10.0)
        SupermarketApp.database.execSQL("UPDATE product SET bar_code = ? WHERE product_id = ?", arrayOf<Any>("6260000000017", productId))
        // With the camera permission already granted, the scan button goes on to the scanner
        // screen.
        shadowOf(AppRobot.app()).grantPermissions(android.Manifest.permission.CAMERA)
        val sale = newInvoice(card, sale = true)
        fun scan() {
            AppRobot.click(sale, sale.getString(R.string.scan_barcode_button))
            dialogRoot().findViewById<View>(2131362894).performClick()
            val scanner = AppRobot.next(ActivityBarCodeScaner::class.java)
            // Calls the scanner's result callback directly with the code, so no camera frame is
            // decoded.
            scanner.mScannerView.resultWork!!.invoke("6260000000017")
            // The scanner returns the code to the editor in the barCode extra of its result
            // intent.
            assertEquals("6260000000017", shadowOf(scanner).resultIntent.getStringExtra("barCode"))
            idle()
        }
        scan()
        // After the first scan the popup must be confirmed with add_product_to_list before the row
        // exists.
        AppRobot.click(sale.listMaker.dialog!!.window!!.decorView, sale.getString(R.string.add_product_to_list))
        assertEquals(listOf(productId), sale.listMaker.structs.map { it.product_id })
        scan()
        // The second scan adds no popup row: the one row goes from count 1 to 2.
        assertEquals(2.0, sale.listMaker.structs.single().count, 0.0)
    }

    /**
     * Soap is scanned after Tea's row was touched. The scan must raise Soap from 1 to 2 and leave
     * Tea at 1, so the scan matches rows by product id.
     */
    @Test
    fun aScanAfterAnEarlierRowIsRemovedCountsUpTheScannedRow() {
        val card = openCard("tinvoice_user20", "Buyer Twenty")
        val teaId = addProduct("Tea", 10.0)
        val soapId = addProduct("Soap", 10.0)
        SupermarketApp.database.execSQL("UPDATE product SET bar_code = ? WHERE product_id = ?", arrayOf<Any>("6260000000017", soapId))
        shadowOf(AppRobot.app()).grantPermissions(android.Manifest.permission.CAMERA)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Tea", "1", "1000", pick = true)
        addRow(sale, "Soap", "1", "1000", pick = true)
        // Rows are found by a key of "product" followed by the product id.
        sale.listMaker.findRowView("product$teaId")!!.findViewById<View>(2131362318).performLongClick()
        dialogRoot().findViewById<View>(2131362894).performClick()
        idle()
        AppRobot.click(sale, sale.getString(R.string.scan_barcode_button))
        dialogRoot().findViewById<View>(2131362894).performClick()
        AppRobot.next(ActivityBarCodeScaner::class.java).mScannerView.resultWork!!.invoke("6260000000017")
        idle()
        // single with a product filter also checks that Soap did not get a second row.
        assertEquals(2.0, sale.listMaker.structs.single { it.product_id == soapId }.count, 0.0)
        assertEquals(1.0, sale.listMaker.structs.single { it.product_id == teaId }.count, 0.0)
    }

    /**
     * A barcode matching no product adds no row and shows barcode_not_found as a toast.
     */
    @Test
    fun anUnknownBarcodeAddsNothingAndSaysSo() {
        val card = openCard("tinvoice_user18", "Buyer Eighteen")
        shadowOf(AppRobot.app()).grantPermissions(android.Manifest.permission.CAMERA)
        val sale = newInvoice(card, sale = true)
        AppRobot.click(sale, sale.getString(R.string.scan_barcode_button))
        dialogRoot().findViewById<View>(2131362894).performClick()
        AppRobot.next(ActivityBarCodeScaner::class.java).mScannerView.resultWork!!.invoke("1111111111116")
        idle()
        assertEquals(sale.getString(R.string.barcode_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(sale.listMaker.structs.isEmpty())
    }

    /**
     * Invoice number 0 is refused with a toast straight after the save click. The check runs
     * before any waiting work, and no row is written.
     */
    @Test
    fun aZeroSaleInvoiceNumberIsRefused() {
        val card = openCard("tinvoice_user19", "Buyer Nineteen")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Gift wrap", "1", "500", pick = false)
        sale.edtInvoiceNumber.setText("0")
        sale.btnSave.performClick()
        assertEquals(sale.getString(R.string.invoice_number_invalid), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(!sale.isFinishing)
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }

    /**
     * Typing a price different from the product's stored sell_price shows a view. Tapping it
     * writes the new price to the product and hides the view again.
     */
    @Test
    fun aChangedRowPriceIsSavedToTheProduct() {
        val card = openCard("tinvoice_user12", "Buyer Twelve")
        val productId = addProduct("Honey", 10.0)
        val sale = newInvoice(card, sale = true)
        val maker = sale.listMaker
        maker.edtName.setText("Honey")
        val field = maker.edtName.autoEditText
        // Unlike addRow, this picks the first suggestion without checking its name, since Honey is
        // the only product here.
        AppRobot.waitUntil { field.adapter.count > 0 }
        field.onItemClickListener.onItemClick(null, null, 0, 0)
        maker.edtCount.setText("1")
        maker.edtPrice.setText("1250")
        val keep = sale.findViewById<View>(2131362898)
        // The view is visible because 1250 differs from the stored 1000.
        assertEquals(View.VISIBLE, keep.visibility)
        keep.performClick()
        // The tap saves at once: product.sell_price is 1250 with no wait or save of the invoice.
        assertEquals(1250L, queryLong("SELECT sell_price FROM product WHERE product_id = ?", "$productId"))
        assertEquals(View.GONE, keep.visibility)
    }

    /**
     * The delivery status field appears only when the plan has shipping_control. The chosen status
     * is stored on the invoice.
     */
    @Test
    fun theDeliveryStatusIsShownOnlyWithShippingControlAndIsStored() {
        val card = openCard("tinvoice_user13", "Buyer Thirteen")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Courier", "1", "700", pick = false)
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        AppRobot.resume(card)
        openRow(card, card.getString(R.string.paid))
        val view = AppRobot.next(ActivityViewBuySell::class.java)
        // With no paid plan stored yet, the view has no delivery_status label.
        assertTrue(AppRobot.findByText(view.lytAll, view.getString(R.string.delivery_status)) == null)

        // The plan is written after the view was opened, so the view only shows the field once it
        // is resumed.
        paidPlan("tinvoice_user13", "{\"day_end_server\":30,\"shipping_control\":1}")
        AppRobot.resume(view)
        assertTrue(AppRobot.findByText(view.lytAll, view.getString(R.string.delivery_status)) != null)
        AppRobot.click(view.lytAll, view.getString(R.string.sent))
        // Choosing sent stores send_status 3 on this invoice.
        assertEquals(3L, queryLong("SELECT send_status FROM buy_sell WHERE buy_sell_id = ?", "${view.buySellId}"))
        // Shown again, the stored status is the selected item.
        AppRobot.resume(view)
        // On reload the stored 3 shows as item 1 of the selector.
        assertEquals(1, viewsOf(view.lytAll, tools.custom_views.my_selector.MySelector::class.java).single().getCurrentSelectedItem())
    }

    /**
     * A paid plan lets a synced invoice get an online link. The link comes with a QR code, and the
     * page it leads to lists the invoice rows.
     */
    @Test
    fun theInvoiceLinkComesFromTheServerWithItsQrCode() {
        val card = openCard("tinvoice_user14", "Buyer Fourteen")
        paidPlan("tinvoice_user14", "{\"day_end_server\":30}")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Tea box", "1", "900", pick = false)
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        // Waits until the test server holds this user's buy_sell rows and sync has stopped, before
        // asking for the link.
        AppRobot.waitUntil { AppRobot.server().syncRows("tinvoice_user14", "buy_sell").isNotEmpty() && !SupermarketApp.sync.isRunning() }
        AppRobot.resume(card)
        openRow(card, card.getString(R.string.paid))
        val view = AppRobot.next(ActivityViewBuySell::class.java)

        view.findViewById<View>(R.id.imgMore).performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.invoice_online))
        // The link dialog appears after a server round trip; on a timeout the failure names the
        // latest dialog.
        waitFor({ "${ShadowDialog.getLatestDialog()}" }) { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.txtCopy) != null }
        val link = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.txtCopy).text.toString()
        // The link starts with the test server's base URL and the invoice page path; a failure
        // prints the link.
        assertTrue(link, link.startsWith(AppRobot.server().baseUrl() + "/app/supermarket/invoice.php?link="))
        // Exactly one image in the dialog must hold a QrCodeDrawable.
        val qr = viewsOf(dialogRoot(), android.widget.ImageView::class.java).map { it.drawable }.filterIsInstance<QrCodeDrawable>().single()
        val bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
        qr.setBounds(0, 0, 200, 200)
        // Draws the QR into a 200 by 200 bitmap, so any drawing error fails the test here.
        qr.draw(android.graphics.Canvas(bitmap))
        // Fetches the link from the test server; the page must list the free-text row Tea box.
        val page = java.net.URL(link).readText()
        assertTrue(page.contains("Tea box"))
    }

    /**
     * A free-text row with an empty price is refused by a dialog when add is tapped, and the list
     * stays empty.
     */
    @Test
    fun aFreeTextRowWithoutAPriceIsRefused() {
        val card = openCard("tinvoice_user15", "Buyer Fifteen")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Gift wrap", "1", "", pick = false)
        assertTrue(dialogShows(sale.getString(R.string.fill_name_price_count)))
        assertTrue(sale.listMaker.structs.isEmpty())
    }

    /**
     * An invoice discount of 120 percent is refused by a warning on save, and nothing is stored.
     */
    @Test
    fun anInvoiceDiscountOverAHundredPercentIsRefused() {
        val card = openCard("tinvoice_user16", "Buyer Sixteen")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Gift wrap", "1", "500", pick = false)
        // Selects item 0 of the discount selector before typing into the percent field.
        sale.offSelector.selectItem(0)
        sale.edtOffPercent.setText("120")
        sale.btnSave.performClick()
        AppRobot.waitUntil { dialogShows(sale.getString(R.string.off_percent_warning)) }
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }

    /**
     * A pre-invoice made from the card is passed into a new sale for the same person, and saving
     * it stores the invoice and moves stock.
     */
    @Test
    fun aPreInvoiceFillsASaleForItsPerson() {
        val card = openCard("tinvoice_user17", "Buyer Seventeen")
        val productId = addProduct("Beans", 5.0)
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.invoice))
        AppRobot.click(dialogRoot(), card.getString(R.string.new_invoice))
        val maker = AppRobot.next(ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker::class.java)
        // Uses the Activity overload of addRow, which finds the add button on the pre-invoice
        // maker.
        addRow(maker, maker.listMaker, "Beans", "2", "1500", pick = true)
        maker.findViewById<View>(R.id.lytBack).performClick()
        // Going back on the pre-invoice shows select_after_save, which is dismissed so the maker
        // stays open.
        AppRobot.waitUntil { dialogShows(maker.getString(R.string.select_after_save)) }
        ShadowDialog.getLatestDialog().dismiss()
        maker.bottomView.txtRight.performClick()
        // add_to_factor opens the sale editor filled from the pre-invoice.
        AppRobot.click(dialogRoot(), maker.getString(R.string.add_to_factor))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }

        val buyer = queryLong("SELECT person_id FROM person WHERE name = ?", "Buyer Seventeen")
        // 2 × 1500 = 3000 is stored for the buyer, and Beans stock goes 5 - 2 = 3.
        assertEquals(3000L, queryLong("SELECT amount FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$buyer"))
        assertEquals(3.0, InventoryRepository.findProductStock(productId).rest, 0.0)
    }
}
