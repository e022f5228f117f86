/*
 * Robolectric UI tests for returns of goods, started from a person's card: a return from a sale
 * and a return to the seller. invoice writes a product with 10 in stock and one invoice line with
 * the person straight into the database, then recalculates the stock. Every expected stock is
 * therefore 10, moved by the invoice count, then moved back by the return. openCard, newReturn and
 * pickAndCount are called in that order. They walk from the dashboard to the card, from the card's
 * sheet to the return editor, and through the product picker and its count dialog. Results are
 * read through InventoryRepository stock and raw queries on back_buy_sell and in_out.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import inventory.InventoryRepository
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.idle
import ir.zallemex.supermarket.AppRobot.queryLong
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.product.store.StoreTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tools.DB.DB
import tools.DB.KeyValue
import tools.my_selector.product.ActivityProductSelect

/** Returns: a return from a sale and a return to a seller, from the person's card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ReturnsTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Depth-first search for the first TextView whose text starts with the given text. Unlike the
     * search in ReportsTest, it does not skip hidden views.
     */
    private fun findStarting(view: View, text: String): View? = when {
        view is android.widget.TextView && view.text.startsWith(text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findStarting(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Collects every EditText in depth-first child order. Callers take [0] as the count field of
     * the dialog showing.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A product with stock, and an invoice of it with the person: a sale to them or a purchase from them. */
    private fun invoice(personId: Long, product: String, count: Int, sale: Boolean): Long {
        // Prices are a sell price of 1000 and a buy price of 800. The product id is read back by
        // name, so each product name must be unique within a test.
        DB.insert("product", arrayListOf(KeyValue("name", product), KeyValue("sell_price", "1000"), KeyValue("buy_price", "800")), true)
        val productId = queryLong("SELECT product_id FROM product WHERE name = ?", product)
        // The id is taken before the insert so the invoice's in_out line can point at it.
        val buySellId = DB.generateId("buy_sell")
        // The shop is -1 on the other side. For a sale the person is the buyer and the shop the
        // seller; for a purchase it is the reverse. The amount is count × 1000, so 3 gives 3000.
        DB.insert("buy_sell", arrayListOf(KeyValue("buy_sell_id", "$buySellId"), KeyValue("buyer_id", if (sale) "$personId" else "-1"),
            KeyValue("seller_id", if (sale) "-1" else "$personId"), KeyValue("amount", "${count * 1000}")), true)
        // Opening stock of 10 in the default store.
        DB.insert("in_out", arrayListOf(KeyValue("product_id", "$productId"), KeyValue("input", "10"), KeyValue("output", "0"),
            KeyValue("store_id", "${StoreTable.getDefaultStoreId()}")), true)
        // The invoice line takes count units out for a sale and puts count in for a purchase, at
        // 1000 each, in the same store.
        DB.insert("in_out", arrayListOf(KeyValue("product_id", "$productId"), KeyValue("buy_sell_id", "$buySellId"), KeyValue("price", "1000"),
            KeyValue(if (sale) "output" else "input", "$count"), KeyValue(if (sale) "input" else "output", "0"),
            KeyValue("person_id", "$personId"), KeyValue("store_id", "${StoreTable.getDefaultStoreId()}")), true)
        // Recalculation makes findProductStock count both lines: 10 − 3 = 7 after a sale of 3, or
        // 10 + 4 = 14 after a purchase of 4.
        InventoryRepository.recalcProduct(productId)
        return productId
    }

    /** From the card's sheet, the returns row, then the return from a sale or the return to the seller. */
    private fun newReturn(card: ActivityViewPerson, fromSale: Boolean): ActivityAddOrEditProductBack {
        // The card's bottom right action opens a sheet. Its sells_expenses row leads to buy_back
        // for a return from a sale and to sell_back for a return to the seller.
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.sells_expenses))
        AppRobot.click(dialogRoot(), card.getString(if (fromSale) R.string.buy_back else R.string.sell_back))
        return AppRobot.next(ActivityAddOrEditProductBack::class.java)
    }

    /** The editor's "returned products" picker lists what went through the person's invoices; one is picked and counted. */
    private fun pickAndCount(editor: ActivityAddOrEditProductBack, product: String, count: String, notOffered: String? = null) {
        AppRobot.click(editor, editor.getString(R.string.select_returned_products))
        val picker = AppRobot.next(ActivityProductSelect::class.java)
        AppRobot.settle(picker)
        AppRobot.waitUntil { AppRobot.findByText(picker.window.decorView, product) != null }
        // The absence check runs only after the wanted product has appeared, so it looks at a
        // loaded list.
        if (notOffered != null) assertNull(AppRobot.findByText(picker.window.decorView, notOffered))
        AppRobot.click(picker, product)
        // Confirms the pick. Idling lets the count dialog show before its first field gets the
        // count.
        picker.findViewById<View>(R.id.txtOk).performClick()
        idle()
        editTexts(dialogRoot())[0].setText(count)
        AppRobot.click(dialogRoot(), editor.getString(R.string.add_product_to_list))
    }

    /** The row is tapped and its count changed in the return row's popup. */
    private fun editRow(editor: ActivityAddOrEditProductBack, product: String, count: String) {
        // Climbs from the product's text to the clickable row that opens its popup.
        var row = findStarting(editor.window.decorView, product)!!
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        idle()
        editTexts(dialogRoot())[0].setText(count)
        AppRobot.click(dialogRoot(), editor.getString(R.string.apply_changes))
    }

    private fun openCard(user: String, person: String): Pair<ActivityListPerson, ActivityViewPerson> {
        val dashboard = AppRobot.signUpToDashboard(user)
        // The person is inserted before the list opens. The wait covers both the end of loading
        // and the name being listed before settle and the tap.
        DB.insert("person", arrayListOf(KeyValue("name", person)), true)
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { !list.isLoading() && list.items.any { it.name == person } }
        AppRobot.settle(list)
        AppRobot.click(list.recyclerView, person)
        return list to AppRobot.next(ActivityViewPerson::class.java)
    }

    @Test
    fun aReturnFromASaleIsAddedViewedFromItsListAndDeleted() {
        val (list, card) = openCard("treturns_user1", "Back Buyer")
        val buyer = queryLong("SELECT person_id FROM person WHERE name = ?", "Back Buyer")
        val tea = invoice(buyer, "Tea", 3, sale = true)
        // Coffee is sold to person 555, not to this buyer, so the picker for Back Buyer must not
        // offer it.
        invoice(555, "Coffee", 1, sale = true)
        // 10 in stock less the 3 sold.
        assertEquals(7.0, InventoryRepository.findProductStock(tea).rest, 0.0)

        val editor = newReturn(card, fromSale = true)
        pickAndCount(editor, "Tea", "2", notOffered = "Coffee")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        // The return from a sale is stored with the person as buyer, the shop's -1 as seller, and
        // remove 0.
        val back = queryLong("SELECT back_buy_sell_id FROM back_buy_sell WHERE buyer_id = ? AND seller_id = -1 AND remove = 0", "$buyer")
        // 2 returned at the invoice's 1000 each.
        assertEquals(2000L, queryLong("SELECT amount FROM back_buy_sell WHERE back_buy_sell_id = ?", "$back"))
        // The 2 returned go back into stock: 7 + 2 = 9.
        assertEquals(9.0, InventoryRepository.findProductStock(tea).rest, 0.0)

        AppRobot.resume(list)
        // The share action's menu leads to the list of sale returns, which should hold just this
        // one.
        list.findViewById<View>(R.id.actionListShare).performClick()
        AppRobot.click(dialogRoot(), list.getString(R.string.list_of_sale_returns))
        val returns = AppRobot.next(ActivityLists::class.java)
        AppRobot.waitUntil { returns.getShownItems().size == 1 }
        AppRobot.settle(returns)
        // The list's row as its adapter binds it, tapped.
        val recycler = returns.recyclerView.recycleView
        // Row 0 is created and bound straight through the adapter, and its rowContainer is tapped.
        // This does not depend on which children the recycler has laid out.
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertEquals(true, findStarting(holder.itemView, "Back Buyer") != null)
        holder.itemView.findViewById<View>(R.id.rowContainer).performClick()
        val view = AppRobot.next(ActivityViewBackFromBuySell::class.java)
        // The view screen opened for the return carries this buyer's id.
        assertEquals(buyer, view.buyerId)

        view.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), view.getString(R.string.deleteBackSell))
        dialogRoot().findViewById<View>(2131362894).performClick()
        AppRobot.waitUntil { view.isFinishing }
        // Deleting flags the return as removed rather than erasing its row.
        assertEquals(1L, queryLong("SELECT remove FROM back_buy_sell WHERE back_buy_sell_id = ?", "$back"))
        // Stock is recalculated here before reading, so it shows the 2 taken back out: 9 − 2 = 7.
        InventoryRepository.recalcProduct(tea)
        assertEquals(7.0, InventoryRepository.findProductStock(tea).rest, 0.0)
    }

    @Test
    fun aReturnToTheSellerTakesTheGoodsOutOfStock() {
        val (_, card) = openCard("treturns_user2", "Back Seller")
        val seller = queryLong("SELECT person_id FROM person WHERE name = ?", "Back Seller")
        val flour = invoice(seller, "Flour", 4, sale = false)
        // 10 in stock plus the 4 bought from the seller.
        assertEquals(14.0, InventoryRepository.findProductStock(flour).rest, 0.0)

        val editor = newReturn(card, fromSale = false)
        pickAndCount(editor, "Flour", "3")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        // The return to the seller writes an in_out output of 3 linked to its back_buy_sell row,
        // so stock drops from 14 to 11.
        assertEquals(3L, queryLong("SELECT output FROM in_out WHERE back_buy_sell_id = (SELECT back_buy_sell_id FROM back_buy_sell WHERE seller_id = ? AND buyer_id = -1) AND remove = 0", "$seller"))
        assertEquals(11.0, InventoryRepository.findProductStock(flour).rest, 0.0)
    }

    @Test
    fun aReturnIsLimitedToTheQuantitySoldOnItsInvoiceLineAlsoAfterTheRowIsEdited() {
        val (_, card) = openCard("treturns_user3", "Limit Buyer")
        val buyer = queryLong("SELECT person_id FROM person WHERE name = ?", "Limit Buyer")
        // 3 Tea are sold, leaving 7 in stock.
        val tea = invoice(buyer, "Tea", 3, sale = true)

        val editor = newReturn(card, fromSale = true)
        pickAndCount(editor, "Tea", "2")
        // The row is raised to 4, one over the 3 sold. Saving must then show the error naming Tea,
        // where the message's # stands for the product, and write no return at all.
        editRow(editor, "Tea", "4")
        editor.onExitConfirmed()
        idle()
        assertNotNull(AppRobot.findByText(dialogRoot(), editor.getString(R.string.errorBuyCountMoreThanSell).replace("#", "Tea")))
        assertTrue(dialogRoot().findViewById<android.widget.TextView>(R.id.dialog_desc).text.contains("Tea"))
        assertEquals(0L, queryLong("SELECT count(*) FROM back_buy_sell WHERE buyer_id = ?", "$buyer"))

        // Lowered to 3, the full quantity sold, the return saves and stock comes back to 7 + 3 =
        // 10.
        editRow(editor, "Tea", "3")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        assertEquals(10.0, InventoryRepository.findProductStock(tea).rest, 0.0)
    }
}
