/*
 * Robolectric tests for orders and catalogs. An order is started on ActivityStartCatalog, where a
 * title, a person and a product source are chosen, then counted on the ActivityCatalog pages and
 * saved into the orderr table. The tests then list, search, view, turn into a sale, delete and
 * continue it. Catalogs are added, edited, reordered by dragging, published and hidden. Data is
 * seeded straight into the local database with DB.insert and checked with raw SQL through row(),
 * while AppRobot drives the screens and waits for their asynchronous loads.
 */
package ir.zallemex.supermarket

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import ir.zallemex.supermarket.AppRobot.dialogShows
import ir.zallemex.supermarket.order.ActivityOrderList
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.order.ActivityStartCatalog
import ir.zallemex.supermarket.order.ActivityViewOrder
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import ir.zallemex.supermarket.order.catalog.ActivityAddOrEditCatalog
import ir.zallemex.supermarket.order.catalog.ActivityCatalogList
import ir.zallemex.supermarket.order.catalog.ActivityViewCatalog
import ir.zallemex.supermarket.order.catalog.ProductFragment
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
import tools.DB.DB
import java.time.Duration
import tools.activity.buy.PremiumManager
import tools.DB.KeyValue
import tools.custom_views.FormFieldView
import tools.custom_views.MyEditText
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

/** Orders: started for a person from the products, saved, listed, viewed, continued. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class OrdersTest {
    /**
     * Runs before every test so the server object is in place before any screen opens.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * Runs after every test; each test also signs up its own user, such as orders_user1.
     */
    @After
    fun reset() = AppRobot.reset()

    /**
     * Collects matching views in pre-order, the root first and then each child's subtree in child
     * order. For example, fields[0] is the first MyEditText met in the tree.
     */
    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(root)) found.add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(viewsOf(root.getChildAt(i), type))
        return found
    }

    /**
     * Reads only the first row of the query and fails with the SQL in the message if there is
     * none. It maps each column name to its string value, with SQL NULL turned into "".
     */
    private fun row(sql: String, vararg args: String): Map<String, String> =
        SupermarketApp.database.rawQuery(sql, args).use { c ->
            assertTrue("no row for $sql", c.moveToFirst())
            c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) ?: "" }
        }

    /** Dashboard of a new account holding one person and two products. */
    private fun shopWithGoods(user: String) = AppRobot.signUpToDashboard(user).also {
        // The ids are fixed: person 701 and products 801 and 802 priced 5000 and 7000. Later tests
        // build order and catalog content from these ids.
        DB.insert("person", arrayListOf(KeyValue("person_id", "701"), KeyValue("name", "Nima")), true)
        DB.insert("product", arrayListOf(KeyValue("product_id", "801"), KeyValue("name", "Rice"), KeyValue("sell_price", "5000")), true)
        DB.insert("product", arrayListOf(KeyValue("product_id", "802"), KeyValue("name", "Tea"), KeyValue("sell_price", "7000")), true)
    }

    /** From the order form: picks the person, takes every product (stock or not) and opens the catalog pages. */
    private fun fillOrderForm(form: ActivityStartCatalog, title: String): ActivityCatalog {
        // The first MyEditText in tree order is taken to be the title field.
        val fields = viewsOf(form.window.decorView, MyEditText::class.java)
        fields[0].setText(title)
        // The first FormFieldView opens the person picker, which loads asynchronously, hence the
        // wait for the person's name.
        viewsOf(form.window.decorView, FormFieldView::class.java)[0].performClick()
        val picker = AppRobot.next(ActivitySelectList::class.java)
        AppRobot.waitUntil { AppRobot.findByText(picker.window.decorView, "Nima") != null }
        AppRobot.click(picker, "Nima")
        // register opens ActivityCatalog with one page per selected product.
        AppRobot.click(form, form.getString(R.string.register))
        return AppRobot.next(ActivityCatalog::class.java)
    }

    /** Taps "+" on the catalog page showing the product. */
    private fun increment(catalog: ActivityCatalog, product: String, times: Int) {
        // The page index is the product's position in selectedItems; ProductFragment carries the
        // same number in its "id" argument.
        val page = catalog.selectedItems.indexOfFirst { it.name == product }
        catalog.viewPager.currentItem = page
        // After currentItem changes, the fragment for that page may not exist or have a view yet,
        // so the test waits for both before it looks it up.
        AppRobot.waitUntil { catalog.supportFragmentManager.fragments.any { it is ProductFragment && it.arguments!!.getInt("id") == page && it.view != null } }
        val fragment = catalog.supportFragmentManager.fragments.first { it is ProductFragment && it.arguments!!.getInt("id") == page }
        // Each click on btnIncrement adds one; two clicks show up as "count":2.0 in the saved
        // content.
        repeat(times) { fragment.view!!.findViewById<View>(R.id.btnIncrement).performClick() }
    }

    @Test
    fun orderForAPersonFromAllProductsIsSavedListedAndContinued() {
        val dashboard = shopWithGoods("orders_user1")
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        list.findViewById<View>(R.id.tvAdd).performClick()
        val catalog = fillOrderForm(AppRobot.next(ActivityStartCatalog::class.java), "Weekly order")
        increment(catalog, "Rice", 2)
        catalog.saveButton.performClick()
        // The save finishes the catalog screen within the click, so isFinishing is checked without
        // waiting.
        assertTrue(catalog.isFinishing)

        val order = row("SELECT * FROM orderr WHERE title = ?", "Weekly order")
        assertEquals("701", order["person_id"])
        // The content is JSON in which the count is stored as a double, so the test looks for 2.0
        // and not 2.
        assertTrue(order["content"], order["content"]!!.contains("\"product_id\":801") && order["content"]!!.contains("\"count\":2.0"))

        AppRobot.resume(list)
        // The wait needs the reloaded data and a bound row, because the container view is clicked
        // next.
        AppRobot.waitUntil { list.filteredOrders.size == 1 && list.recyclerView.findViewById<View>(R.id.container) != null }
        assertEquals("Nima", list.filteredOrders[0].nickname)
        list.recyclerView.findViewById<View>(R.id.container).performClick()
        val view = AppRobot.next(ActivityViewOrder::class.java)
        // Only Rice was counted, so the viewed order holds one item even though Tea also had a
        // page.
        assertEquals(1, view.items!!.size)
        // txtCenter continues the order through the same form. One more Rice gives 2 + 1 = 3.0 in
        // the row found by the same title, so continuing keeps the saved count and updates that
        // row.
        view.bottomView.txtCenter.performClick()
        val again = fillOrderForm(AppRobot.next(ActivityStartCatalog::class.java), "Weekly order")
        increment(again, "Rice", 1)
        again.saveButton.performClick()
        assertTrue(row("SELECT content FROM orderr WHERE title = ?", "Weekly order")["content"]!!.contains("\"count\":3.0"))
    }

    @Test
    fun lockedOrderAsksForTheAppPasswordBeforeItIsSaved() {
        val dashboard = shopWithGoods("orders_user2")
        // With loginpass set, saving must ask for the app password before writing the order.
        SupermarketApp.getPreferences().edit().putString("loginpass", "1234").commit()
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        list.findViewById<View>(R.id.tvAdd).performClick()
        val catalog = fillOrderForm(AppRobot.next(ActivityStartCatalog::class.java), "Locked order")
        increment(catalog, "Tea", 1)
        catalog.saveButton.performClick()
        // Right after the save tap no order row exists yet; the save waits for the keypad.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM orderr", null).use { it.count })
        val keypad = ShadowDialog.getLatestDialog().window!!.decorView
        // Typing 1, 2, 3 and 4 matches the stored "1234", after which the order is saved and the
        // screen finishes.
        for (digit in listOf(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4)) keypad.findViewById<View>(digit).performClick()
        AppRobot.waitUntil { catalog.isFinishing }
        assertEquals("Locked order", row("SELECT title FROM orderr")["title"])
    }

    /** An order row as the catalog screen saves it: Rice x 2 for Nima. */
    private fun savedOrder(title: String) = DB.insert("orderr", arrayListOf(KeyValue("title", title), KeyValue("person_id", "701"),
        KeyValue("content", "[{\"product_id\":801,\"name\":\"Rice\",\"count\":2.0,\"fee\":5000.0}]")), true)

    /**
     * Reads the orderr_id of the row with this title, as a Long, to compare with the id passed to
     * the sale screen.
     */
    private fun OrderTableId(title: String) = row("SELECT orderr_id FROM orderr WHERE title = ?", title)["orderr_id"]!!.toLong()

    @Test
    fun orderListIsSearchedByTitleAndPersonName() {
        val dashboard = shopWithGoods("orders_user3")
        DB.insert("person", arrayListOf(KeyValue("person_id", "702"), KeyValue("name", "Sara")), true)
        savedOrder("Monday rice")
        // The second order belongs to person 702 and has the empty list "[]" as content.
        DB.insert("orderr", arrayListOf(KeyValue("title", "Friday tea"), KeyValue("person_id", "702"), KeyValue("content", "[]")), true)
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        assertEquals(2, list.filteredOrders.size)
        // "friday" matches the title "Friday tea" despite the letter case, so the search ignores
        // case.
        list.edtSearch.setText("friday")
        assertEquals(listOf("Friday tea"), list.filteredOrders.map { it.title })
        // "nima" matches no title, only the person name of the first order, so the search also
        // covers person names.
        list.edtSearch.setText("nima")
        assertEquals(listOf("Monday rice"), list.filteredOrders.map { it.title })
        // An empty search shows both orders again.
        list.edtSearch.setText("")
        assertEquals(2, list.filteredOrders.size)
    }

    @Test
    fun viewedOrderTurnsIntoASaleAndIsDeleted() {
        val dashboard = shopWithGoods("orders_user4")
        savedOrder("Sale order")
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        list.recyclerView.findViewById<View>(R.id.container).performClick()
        val view = AppRobot.next(ActivityViewOrder::class.java)

        // txtRight opens a sheet; its contact_person_detail entry starts the sale screen.
        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.contact_person_detail))
        // The sale screen itself is the invoices' part; here it must be started for the order's person and rows.
        val sale = org.robolectric.Shadows.shadowOf(AppRobot.app()).nextStartedActivity
        assertEquals(ActivityAddOrEditBuySell::class.java.name, sale.component!!.className)
        // The sale must be started with the order's person as buyer_id and the order's row id as
        // orderr_id; 0 is only the default when an extra is missing.
        assertEquals(701L, sale.getLongExtra("buyer_id", 0))
        assertEquals(OrderTableId("Sale order"), sale.getLongExtra("orderr_id", 0))

        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.remove))
        // The removal is confirmed with popup_ok in a second dialog.
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.popup_ok))
        assertTrue(view.isFinishing)
        // The order row is still there with remove set to "1", so removal marks the row instead of
        // deleting it.
        assertEquals("1", row("SELECT remove FROM orderr WHERE title = ?", "Sale order")["remove"])
    }

    @Test
    fun continuedOrderFromACatalogKeepsTheSavedItemsTheCatalogLacks() {
        val dashboard = shopWithGoods("orders_user9")
        // Catalog content is a list of product ids, each prefixed with "product" and ended by "#";
        // this catalog holds only product 802.
        DB.insert("catalog", arrayListOf(KeyValue("title", "Tea only"), KeyValue("content", "product802#")), true)
        savedOrder("Rice order")
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        list.recyclerView.findViewById<View>(R.id.container).performClick()
        AppRobot.next(ActivityViewOrder::class.java).bottomView.txtCenter.performClick()
        val form = AppRobot.next(ActivityStartCatalog::class.java)
        AppRobot.click(form, form.getString(R.string.catalog))
        val catalogs = AppRobot.next(ActivitySelectList::class.java)
        AppRobot.waitUntil { AppRobot.findByText(catalogs.window.decorView, "Tea only") != null }
        AppRobot.click(catalogs, "Tea only")
        AppRobot.click(form, form.getString(R.string.register))
        val catalog = AppRobot.next(ActivityCatalog::class.java)
        increment(catalog, "Tea", 1)
        catalog.saveButton.performClick()
        // The saved order keeps Rice (801) from before and adds Tea (802) from the catalog,
        // although the catalog lacks Rice.
        val content = row("SELECT content FROM orderr WHERE title = ?", "Rice order")["content"]!!
        assertTrue(content, content.contains("\"product_id\":801") && content.contains("\"product_id\":802"))
    }

    @Test
    fun catalogIsAddedEditedWithAnItemRemovedAndViewed() {
        val dashboard = shopWithGoods("orders_user5")
        val list = AppRobot.openRow(dashboard, R.string.catalogs_list, ActivityCatalogList::class.java)
        list.findViewById<View>(R.id.btn_plus).performClick()
        val add = AppRobot.next(ActivityAddOrEditCatalog::class.java)
        add.edtTitle.setText("Breakfast")
        AppRobot.click(add, "افزودن کالا به کاتالوگ")
        val picker = AppRobot.next(ActivityProductSelect::class.java)
        AppRobot.waitUntil { AppRobot.findByText(picker.window.decorView, "Tea") != null }
        AppRobot.click(picker, "Rice")
        AppRobot.click(picker, "Tea")
        picker.findViewById<View>(R.id.txtOk).performClick()
        // The picked products are held as "product801" and "product802" strings, in any order.
        assertEquals(setOf("product801", "product802"), add.items.toSet())
        add.bottomView.cardView.performClick()
        AppRobot.waitUntil { add.isFinishing }
        val content = row("SELECT content FROM catalog WHERE title = ?", "Breakfast")["content"]!!
        // The saved content is split on "#", and the empty piece left by the final "#" is dropped.
        assertEquals(setOf("product801", "product802"), content.split("#").filter { it.isNotEmpty() }.toSet())

        AppRobot.resume(list)
        AppRobot.waitUntil { list.filteredItems.size == 1 && list.recyclerView.findViewById<View>(R.id.main_layout) != null }
        list.recyclerView.findViewById<View>(R.id.main_layout).performClick()
        // ActivityViewCatalog is built from the Intent the list started, and the controller is
        // kept so pause().resume() can reload it later.
        val viewController = Robolectric.buildActivity(ActivityViewCatalog::class.java,
            org.robolectric.Shadows.shadowOf(AppRobot.app()).nextStartedActivity).setup()
        val view = viewController.get()
        assertEquals(2, view.items.size)
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditCatalog::class.java)
        AppRobot.waitUntil { edit.recyclerView.findViewById<View>(R.id.action) != null }
        // The action view of the first bound row removes that item before the edit is saved.
        edit.recyclerView.findViewById<View>(R.id.action).performClick()
        edit.bottomView.cardView.performClick()
        AppRobot.waitUntil { edit.isFinishing }
        // Pausing and resuming makes the view reread the catalog, which now holds one item.
        viewController.pause().resume()
        assertEquals(1, view.items.size)
    }

    @Test
    fun catalogPublishedOnlineShowsItsLinkWithAQrCodeAndIsHidden() {
        val dashboard = shopWithGoods("orders_user6")
        // Catalogs reach the server through the sync, which needs a paid plan on the server: the stored
        // account answer says so, written after the server's (free) answer has been stored.
        var refreshed = false
        // Waiting for checkPremium's callback keeps the preference written below from being
        // replaced; the key is the user name followed by premium_status.
        PremiumManager.checkPremium(false, dashboard) { refreshed = true }
        AppRobot.waitUntil { refreshed }
        SupermarketApp.getPreferences().edit().putString("orders_user6premium_status", "{\"day_end_server\":30}").commit()
        DB.insert("catalog", arrayListOf(KeyValue("title", "Spring"), KeyValue("content", "product801#")), true)
        val id = row("SELECT catalog_id FROM catalog WHERE title = ?", "Spring")["catalog_id"]!!
        // The catalog must reach the server's sync rows before the screen is opened, since the
        // published link refers to it.
        AppRobot.waitUntil { AppRobot.server().syncRows("orders_user6", "catalog").isNotEmpty() }
        val list = AppRobot.openRow(dashboard, R.string.catalogs_list, ActivityCatalogList::class.java)
        list.recyclerView.findViewById<View>(R.id.main_layout).performClick()
        val view = AppRobot.next(ActivityViewCatalog::class.java)

        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.marketing))
        // The wait ends once the latest dialog's txt_extra shows a link containing "catalog".
        AppRobot.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.txt_extra)?.text?.contains("catalog") == true }
        val popup = ShadowDialog.getLatestDialog()
        val link = popup.findViewById<android.widget.TextView>(R.id.txt_extra).text.toString()
        // The link must start with the test server's base URL.
        assertTrue(link, link.startsWith(AppRobot.server().baseUrl()))
        // Somewhere under parent_layout an ImageView must hold a QrCodeDrawable.
        assertTrue(viewsOf(popup.findViewById(R.id.parent_layout), android.widget.ImageView::class.java)
            .any { it.drawable is com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable })
        // Dismissing the popup makes the next getLatestDialog return the sheet opened next.
        popup.dismiss()

        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.hideLowercase))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.popup_ok))
        assertTrue(view.isFinishing)
        // Hiding marks the catalog's remove column "1" instead of deleting the row.
        assertEquals("1", row("SELECT remove FROM catalog WHERE catalog_id = ?", id)["remove"])
    }

    @Test
    fun orderProductsComeFromACatalogFromPickedProductsOrFromStock() {
        val dashboard = shopWithGoods("orders_user7")
        DB.insert("catalog", arrayListOf(KeyValue("title", "Tea only"), KeyValue("content", "product802#")), true)
        val list = AppRobot.openRow(dashboard, R.string.order, ActivityOrderList::class.java)
        fun form(): ActivityStartCatalog {
            list.findViewById<View>(R.id.tvAdd).performClick()
            return AppRobot.next(ActivityStartCatalog::class.java)
        }

        val byCatalog = form()
        AppRobot.click(byCatalog, byCatalog.getString(R.string.catalog))
        val catalogs = AppRobot.next(ActivitySelectList::class.java)
        AppRobot.waitUntil { AppRobot.findByText(catalogs.window.decorView, "Tea only") != null }
        AppRobot.click(catalogs, "Tea only")
        AppRobot.click(byCatalog, byCatalog.getString(R.string.register))
        assertEquals(listOf("Tea"), AppRobot.next(ActivityCatalog::class.java).selectedItems.map { it.name })

        val picked = form()
        // chkProducts is reached through the class rather than the form instance; it is cleared
        // before edtProducts opens the product picker.
        ActivityStartCatalog.chkProducts.isChecked = false
        picked.edtProducts.performClick()
        val picker = AppRobot.next(ActivityProductSelect::class.java)
        AppRobot.waitUntil { AppRobot.findByText(picker.window.decorView, "Rice") != null }
        AppRobot.click(picker, "Rice")
        picker.findViewById<View>(R.id.txtOk).performClick()
        AppRobot.click(picked, picked.getString(R.string.register))
        assertEquals(listOf("Rice"), AppRobot.next(ActivityCatalog::class.java).selectedItems.map { it.name })

        // Only products in stock: none has stock, so the order can't start.
        val inStock = form()
        // None of the seeded products has stock, so this ActivityCatalog finishes as soon as it
        // starts.
        AppRobot.click(inStock, inStock.getString(R.string.products_by_inventory))
        AppRobot.click(inStock, inStock.getString(R.string.register))
        val empty = AppRobot.next(ActivityCatalog::class.java)
        assertTrue(empty.isFinishing)
    }

    @Test
    fun catalogItemsAreReorderedByDraggingARow() {
        val dashboard = shopWithGoods("orders_user8")
        // The catalog starts with product 801 before 802; the drag must reverse them.
        DB.insert("catalog", arrayListOf(KeyValue("title", "Drinks"), KeyValue("content", "product801#product802#")), true)
        val list = AppRobot.openRow(dashboard, R.string.catalogs_list, ActivityCatalogList::class.java)
        list.recyclerView.findViewById<View>(R.id.main_layout).performClick()
        val view = AppRobot.next(ActivityViewCatalog::class.java)
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditCatalog::class.java)
        val rows = edit.recyclerView.recycleView
        fun layOut() {
            rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 400, 600)
        }
        // Measuring and laying out first creates the row views, so the first row can be found and
        // touched.
        layOut()
        val first = rows.getChildAt(0)

        // A long press on the first row, then a drag below the second row.
        val x = 40f
        // The touch starts at the vertical middle of the first row, 40 px from the left.
        var y = first.top + first.height / 2f
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Idling past the long-press timeout plus 100 ms lets the long press start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Six moves of 0.3 row heights carry the finger 1.8 rows down. From the first row's middle
        // at 0.5h it reaches 2.3h, past the second row's middle at 1.5h if the rows are equally
        // tall. Each layout lets the list show the swap.
        repeat(6) {
            y += first.height * 0.3f
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 700L + it, MotionEvent.ACTION_MOVE, x, y, 0))
            layOut()
        }
        // Lifting at the last position ends the drag, and items must then list 802 before 801.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(listOf("product802", "product801"), edit.items)

        edit.bottomView.cardView.performClick()
        AppRobot.waitUntil { edit.isFinishing }
        // The saved content keeps the new order, each id still ended by "#".
        assertEquals("product802#product801#", row("SELECT content FROM catalog WHERE title = ?", "Drinks")["content"])
    }
}
