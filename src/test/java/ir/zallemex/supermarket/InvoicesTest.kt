package ir.zallemex.supermarket

import android.app.Activity
import android.view.View
import inventory.InventoryRepository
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

/** Buy and sell invoices (issue 9), started from a person's card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class InvoicesTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun settle(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 400, 720)
        idle()
    }

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun dialogShows(text: String): Boolean {
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        return dialog.isShowing && AppRobot.findByText(dialog.window!!.decorView, text) != null
    }

    private fun texts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits, and on a timeout tells what the screen shows instead. */
    private fun waitFor(shown: () -> String, condition: () -> Boolean) {
        try {
            AppRobot.waitUntil(condition)
        } catch (e: AssertionError) {
            val dialog = ShadowDialog.getLatestDialog()
            throw AssertionError("shown: ${shown()} | dialog: ${dialog?.isShowing} ${dialog?.let { texts(it.window!!.decorView) }} | toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** An amount as the card shows it. */
    private fun plain(amount: Double) = android.text.Html.fromHtml(PriceFormatter.formatPlain(amount)).toString()

    private fun long(sql: String, vararg args: String): Long {
        val cursor = SupermarketApp.database.rawQuery(sql, args)
        cursor.moveToFirst()
        val value = cursor.getLong(0)
        cursor.close()
        return value
    }

    /** Signs up, adds the person, opens their card from the person list. */
    private fun openCard(userName: String, personName: String): ActivityViewPerson {
        val dashboard = AppRobot.signUpToDashboard(userName)
        DB.insert("person", arrayListOf(KeyValue("name", personName)), true)
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { !list.isLoading() && list.items.any { it.name == personName } }
        settle(list)
        AppRobot.click(list.recyclerView, personName)
        return AppRobot.next(ActivityViewPerson::class.java)
    }

    /** From the card's sheet: the sale row (the person buys) or the purchase row (the person sells). */
    private fun newInvoice(card: ActivityViewPerson, sale: Boolean): ActivityAddOrEditBuySell {
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(if (sale) R.string.bs_buy_back else R.string.bs_sell_back))
        return AppRobot.next(ActivityAddOrEditBuySell::class.java)
    }

    /** Taps the amount of one of the card's report rows, which opens its latest record. */
    private fun openRow(card: ActivityViewPerson, title: String) {
        val row = AppRobot.findByText(card.window.decorView, title)!!.parent as View
        row.findViewById<View>(R.id.txtDesc).performClick()
        idle()
    }

    private fun addProduct(name: String, stock: Double): Long {
        DB.insert("product", arrayListOf(KeyValue("name", name), KeyValue("sell_price", "1000"), KeyValue("buy_price", "800")), true)
        val productId = long("SELECT product_id FROM product WHERE name = ?", name)
        if (stock > 0) {
            DB.insert("in_out", arrayListOf(KeyValue("product_id", "$productId"), KeyValue("input", "$stock"), KeyValue("output", "0"),
                KeyValue("store_id", "${StoreTable.getDefaultStoreId()}")), true)
            InventoryRepository.recalcProduct(productId)
        }
        return productId
    }

    /** Types a row into the editor's entry block; a product is picked from the name suggestions. */
    private fun addRow(editor: ActivityAddOrEditBuySell, name: String, count: String, price: String, pick: Boolean) {
        val maker = editor.listMaker
        maker.edtName.setText(name)
        if (pick) {
            val field = maker.edtName.autoEditText
            AppRobot.waitUntil { field.adapter.count > 0 && (field.adapter.getItem(0) as tools.ProductListItem).name == name }
            field.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        maker.edtCount.setText(count)
        maker.edtPrice.setText(price)
        editor.findViewById<View>(R.id.list_input_add_button).performClick()
        idle()
    }

    @Test
    fun aSaleMovesStockTheBalanceAndTheFund() {
        val card = openCard("tinvoice_user1", "Buyer One")
        val productId = addProduct("Rice", 10.0)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Rice", "3", "1000", pick = true)
        sale.edtOff.setText("200")
        sale.edtPayRecive.setText("1000")
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }

        val buyer = long("SELECT person_id FROM person WHERE name = ?", "Buyer One")
        assertEquals(2800L, long("SELECT amount FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$buyer"))
        assertEquals(7.0, InventoryRepository.findProductStock(productId).rest, 0.0)
        assertEquals(1000L, long("SELECT amount FROM pay_recive WHERE payer_id = ? AND is_draft = 0 AND remove = 0", "$buyer"))
        assertEquals(1000L, long("SELECT price FROM deposit WHERE person_id = ? AND remove = 0", "$buyer"))

        AppRobot.resume(card)
        waitFor({ card.bottomView.txtTitleBottom.text.toString() }) { card.bottomView.txtTitleBottom.text.contains(plain(1800.0)) }
    }

    @Test
    fun aDuplicateSaleInvoiceNumberIsRefused() {
        val card = openCard("tinvoice_user2", "Buyer Two")
        DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", "555"), KeyValue("seller_id", "-1"), KeyValue("invoice_number", "7"), KeyValue("amount", "10")), true)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Gift wrap", "1", "500", pick = false)
        sale.edtInvoiceNumber.setText("7")
        sale.btnSave.performClick()
        AppRobot.waitUntil { dialogShows(sale.getString(R.string.invoice_number_exist)) }
        assertTrue(!sale.isFinishing)
        assertEquals(1L, long("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }

    @Test
    fun aPurchaseAddsStockAndShowsOnTheSellersCard() {
        val card = openCard("tinvoice_user3", "Seller Three")
        val productId = addProduct("Sugar", 0.0)
        val buy = newInvoice(card, sale = false)
        addRow(buy, "Sugar", "10", "800", pick = true)
        buy.btnSave.performClick()
        AppRobot.waitUntil { buy.isFinishing }

        val seller = long("SELECT person_id FROM person WHERE name = ?", "Seller Three")
        assertEquals(8000L, long("SELECT amount FROM buy_sell WHERE seller_id = ? AND remove = 0", "$seller"))
        assertEquals(10.0, InventoryRepository.findProductStock(productId).rest, 0.0)
        AppRobot.resume(card)
        waitFor({ card.bottomView.txtTitleBottom.text.toString() }) { card.bottomView.txtTitleBottom.text.contains(plain(8000.0)) }
    }

    @Test
    fun aSaleIsEditedAndDeletedFromItsView() {
        val card = openCard("tinvoice_user4", "Buyer Four")
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Delivery", "2", "500", pick = false)
        sale.btnSave.performClick()
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        AppRobot.resume(card)

        openRow(card, card.getString(R.string.paid))
        val view = AppRobot.next(ActivityViewBuySell::class.java)
        view.findViewById<View>(R.id.imgEdit).performClick()
        val edit = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        edit.edtInfo.setText("left at the door")
        edit.btnSave.performClick()
        AppRobot.waitUntil { edit.isFinishing }
        assertEquals(1L, long("SELECT count(*) FROM buy_sell WHERE info = ? AND remove = 0", "left at the door"))

        AppRobot.resume(view)
        view.findViewById<View>(R.id.imgMore).performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.delete_invoice))
        dialogRoot().findViewById<View>(2131362894).performClick()
        AppRobot.waitUntil { view.isFinishing }
        assertEquals(0L, long("SELECT count(*) FROM buy_sell WHERE remove = 0"))
    }
    @Test
    fun aPaymentIsAddedEditedAndDeletedWithItsWithdrawal() {
        val card = openCard("tinvoice_user5", "Payee Five")
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.receive_pay_back))
        val pay = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        pay.edtPay.setText("3000")
        pay.onExitConfirmed()
        assertTrue(pay.isFinishing)
        val payee = long("SELECT person_id FROM person WHERE name = ?", "Payee Five")
        assertEquals(3000L, long("SELECT price FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))

        AppRobot.resume(card)
        openRow(card, card.getString(R.string.cash_receipt))
        val view = AppRobot.next(ActivityViewPayResive::class.java)
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        assertEquals(3000.0, edit.edtPay.double, 0.0)
        edit.edtPay.setText("4000")
        edit.onExitConfirmed()
        AppRobot.waitUntil { edit.isFinishing }
        assertEquals(4000L, long("SELECT price FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))

        AppRobot.resume(view)
        view.findViewById<View>(R.id.txtMore).performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.em273))
        dialogRoot().findViewById<View>(2131362894).performClick()
        idle()
        assertTrue(view.isFinishing)
        assertEquals(0L, long("SELECT count(*) FROM pay_recive WHERE receiver_id = ? AND remove = 0", "$payee"))
        assertEquals(0L, long("SELECT count(*) FROM withdrawal WHERE person_id = ? AND remove = 0", "$payee"))
    }

    @Test
    fun aSaleBeyondStockIsWarnedAndSavedOnlyWhenConfirmed() {
        val card = openCard("tinvoice_user6", "Buyer Six")
        val productId = addProduct("Salt", 1.0)
        val sale = newInvoice(card, sale = true)
        addRow(sale, "Salt", "4", "1000", pick = true)
        sale.btnSave.performClick()
        AppRobot.waitUntil { dialogShows(sale.getString(R.string.save_anyway)) }
        assertTrue(!sale.isFinishing)
        assertEquals(0L, long("SELECT count(*) FROM buy_sell WHERE remove = 0"))

        AppRobot.click(dialogRoot(), sale.getString(R.string.save_anyway))
        waitFor({ sale.txtTitleBottom.text.toString() }) { sale.isFinishing }
        assertEquals(1L, long("SELECT count(*) FROM buy_sell WHERE remove = 0"))
        assertEquals(-3.0, InventoryRepository.findProductStock(productId).rest, 0.0)
    }
}
