/*
 * Drives the product and stock screens under Robolectric: adding, copying, editing, searching,
 * filtering, deleting and sharing products, plus stock movements, stores, services, invoice costs,
 * attributes, SKUs, warnings, bulk price changes and spreadsheet import. Each test signs up its
 * own user, moves through the screens with AppRobot, and checks results both in the database
 * through query and in what rows and dialogs show. Screens load and save asynchronously, so checks
 * run inside waitFor or AppRobot.waitUntil, and waitFor adds the visible texts of a root to any
 * failure. paidPlan changes the server replacement's account by reflection to unlock paid features
 * before the app reads the plan.
 */
package ir.zallemex.supermarket

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.product.ActivitySelectStore
import ir.zallemex.supermarket.product.product.attributes.ActivityAddOrEditAttrValue
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.DB.DB
import tools.DB.KeyValue
import tools.PriceFormatter
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import ir.zallemex.supermarket.product.store.ActivityListStore
import ir.zallemex.supermarket.product.store.ActivityViewStore
import ir.zallemex.supermarket.product.product.service.ActivityAddOrEditService
import ir.zallemex.supermarket.product.product.service.ActivityListService
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityAddOrEditInvoiceCost
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityListInvoiceCost
import tools.activity.ActivityPriceChange
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductAdvanced
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import tools.activity.buy.PremiumManager
import tools.custom_views.FormFieldView
import tools.my_selector.other.ActivitySelectList
import android.graphics.BitmapFactory
import android.os.Environment
import android.Manifest
import android.app.Activity
import android.net.Uri
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import tools.AppUtils
import tools.activity.ActivityBarCodeScaner
import tools.excel.ActivityImportProductsFromExel
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Products and stock, from the dashboard through the drawer's products section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ProductsTest {
    /**
     * Calls AppRobot.server() before each test, ahead of every sign-up.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    fun reset() = AppRobot.reset()

    /** Dashboard → drawer's inventory entry → product list. */
    private fun openProductList(userName: String): ActivityListProduct {
        val dashboard = AppRobot.signUpToDashboard(userName)
        dashboard.lytInventory.performClick()
        return AppRobot.next(ActivityListProduct::class.java)
    }

    /** The dashboard's tools menu opens the price-change screen. */
    private fun openPriceChange(dashboard: tools.activity.ActivityCounter): ActivityPriceChange {
        // The tools header opens a menu, and its entry opens the price-change screen.
        AppRobot.click(dashboard, dashboard.getString(R.string.header_tools))
        AppRobot.click(AppRobot.dialogRoot(), dashboard.getString(R.string.tools_entekhab_sarmayegozari))
        return AppRobot.next(ActivityPriceChange::class.java)
    }

    /** The list's add button opens the simple-product editor. */
    private fun openEditor(list: ActivityListProduct, name: String, stock: Double): ActivityAddOrEditProductNormal {
        // Every product opened here gets buy price 1000 and sell price 1500, which later checks
        // expect. The editor is left open and unsaved.
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        val editor = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        editor.edtName.setText(name)
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        // edt_input takes the stock as a Double.
        editor.edt_input.setText(stock)
        return editor
    }

    /**
     * Saves through onExitConfirmed, waits for the editor to finish, then resumes the list so it
     * reloads, and returns the id the editor assigned. An empty barcode leaves the barcode field
     * untouched.
     */
    private fun addProduct(list: ActivityListProduct, name: String, stock: Double, barcode: String = ""): Long {
        val editor = openEditor(list, name, stock)
        if (barcode.isNotEmpty()) editor.edt_barcode_view.setText(barcode)
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        AppRobot.resume(list)
        return editor.productId
    }

    /**
     * Binds each argument by its toString and returns the first column of the first row as text,
     * or null when no row matches. Aggregates come back as strings, so count(*) is compared as
     * "1".
     */
    private fun query(sql: String, vararg args: Any): String? =
        SupermarketApp.database.rawQuery(sql, args.map { it.toString() }.toTypedArray())
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Stock is total input minus total output over the product's inventory rows: an opening stock
     * of 5 and an output of 2 give 3. With no rows at all, the sums are null and !! fails.
     */
    private fun stock(productId: Long): Double =
        query("SELECT sum(input) - sum(output) FROM inventory WHERE product_id = ?", productId)!!.toDouble()

    /**
     * Depth-first list of the text of every visible TextView, used in failure messages. A hidden
     * TextView is skipped, but the children of a hidden ViewGroup are still walked.
     */
    private fun texts(root: View): List<String> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else if (root is TextView && root.visibility == View.VISIBLE) listOf(root.text.toString()) else listOf()

    /** The shown row of the named product in the list, or null. */
    private fun row(list: ActivityListProduct, name: String): View? {
        // Climbs from the matching text view to the first ancestor that holds the price view,
        // which is the row. For a name outside any row, the climb reaches a parent that is not a
        // View and the cast throws.
        var view = AppRobot.findByText(list.recyclerView, name) ?: return null
        while (view.findViewById<View>(R.id.price_text_view_activity_list_products) == null) view = view.parent as View
        return view
    }

    /**
     * The row's price view shows the stock. The result is an empty string when no row is shown.
     */
    private fun stockShown(list: ActivityListProduct, name: String): String =
        row(list, name)?.findViewById<TextView>(R.id.price_text_view_activity_list_products)?.text?.toString() ?: ""

    /** The list's filter button, the chosen group or tag saved, and the list back in front. */
    private fun filterBy(list: ActivityListProduct, name: String) {
        // The list is resumed before and after the filter screen, and settle lets the refiltered
        // rows lay out.
        AppRobot.resume(list)
        list.filterBtn.performClick()
        val filter = AppRobot.next(ActivityChooseCategory::class.java)
        AppRobot.click(filter, name)
        filter.findViewById<View>(R.id.btnSave).performClick()
        AppRobot.waitUntil { filter.isFinishing }
        AppRobot.resume(list)
        AppRobot.settle(list)
    }

    /**
     * Rethrows AssertionError from waitUntil with a message and the texts under root. root is read
     * only at failure time, so it reflects the screen at that moment.
     */
    private fun waitFor(what: String, root: () -> View, condition: () -> Boolean) {
        try {
            AppRobot.waitUntil { condition() }
        } catch (e: AssertionError) {
            throw AssertionError("$what; shown: " + texts(root()), e)
        }
    }

    /**
     * Only the most recent dialog counts, and only while it is showing. An older dialog still open
     * behind it is ignored.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun dialogShows(text: String): Boolean =
        latestDialog()?.let { AppRobot.findByText(it.window!!.decorView, text) != null } ?: false

    /**
     * Waits until the latest dialog shows the text, then clicks it. When no dialog is showing,
     * texts are read from a new empty View, so the message lists nothing.
     */
    private fun clickInDialog(text: String) {
        waitFor("no dialog shows $text", { latestDialog()?.window?.decorView ?: View(AppRobot.app()) }) { dialogShows(text) }
        AppRobot.click(latestDialog()!!.window!!.decorView, text)
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the string, or null.
     */
    private fun findContaining(root: View, text: String): View? {
        if (root is TextView && root.text.contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findContaining(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** A tap on the product's row opens its card. */
    private fun openCard(list: ActivityListProduct, name: String): ActivityViewProduct {
        // The card opens from the row's inner item layout, not from the row itself.
        waitFor("row not shown", { list.recyclerView }) { row(list, name) != null }
        row(list, name)!!.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performClick()
        return AppRobot.next(ActivityViewProduct::class.java)
    }

    @Test
    fun addSimpleProductWithOpeningStockShowsItInTheListWithItsStock() {
        val list = openProductList("tproducts_add")
        val productId = addProduct(list, "Green tea", 5.0)

        // The opening stock is stored as inventory input, so the stock sum is 5.
        assertEquals(5.0, stock(productId), 0.0)
        waitFor("row not shown", { list.recyclerView }) { stockShown(list, "Green tea").contains("5") }

        // With a sub unit (12 packs a box), an opening stock of 2 boxes and 5 packs shows each in its own unit.
        val boxed = openEditor(list, "Tea box", 2.0)
        boxed.chkMutliUnit.isChecked = true
        boxed.edt_unit.setText("box")
        boxed.edt_unit_sub.setText("pack")
        boxed.edt_zarib.setText("12")
        boxed.edt_input_sub.setText("5")
        boxed.onExitConfirmed()
        AppRobot.waitUntil { boxed.isFinishing }
        AppRobot.resume(list)
        // Each part must appear in its own unit, for example "2 box" and "5 pack", in the row's
        // stock text.
        waitFor("boxed stock not shown", { list.recyclerView }) { stockShown(list, "Tea box").let { it.contains("2 box") && it.contains("5 pack") } }
    }

    @Test
    fun aDuplicateNameIsWarnedAndSavedOnlyAfterContinue() {
        val list = openProductList("tproducts_dup")
        addProduct(list, "Green tea", 1.0)
        val editor = openEditor(list, "Green tea", 2.0)
        // Saving a second Green tea shows a warning. Only after its continue button do two live
        // rows share the name.
        editor.onExitConfirmed()

        clickInDialog(editor.getString(R.string.continueBtn))
        AppRobot.waitUntil { editor.isFinishing }
        assertEquals("2", query("SELECT count(*) FROM product WHERE name = ? AND remove = 0", "Green tea"))
    }

    @Test
    fun searchNarrowsTheListToTheMatchingProduct() {
        val list = openProductList("tproducts_search")
        addProduct(list, "Green tea", 1.0)
        addProduct(list, "Rice bag", 1.0)
        waitFor("rows not shown", { list.recyclerView }) { row(list, "Green tea") != null && row(list, "Rice bag") != null }

        // Typing filters the list, so the Green tea row leaves the recycler.
        list.searchBar.editText.setText("Rice")
        waitFor("search not applied", { list.recyclerView }) { row(list, "Green tea") == null && row(list, "Rice bag") != null }
    }

    @Test
    fun theProductCardShowsStockAndItsSheetCopiesTheProduct() {
        val list = openProductList("tproducts_card")
        addProduct(list, "Green tea", 5.0)
        val card = openCard(list, "Green tea")
        assertEquals("Green tea", card.findViewById<TextView>(R.id.txtName).text.toString())
        // The card's copy row text includes the stock of 5.
        assertTrue(card.findViewById<TextView>(R.id.txtRowDescCopy).text.contains("5"))

        // The card sheet's copy entry opens a prefilled editor, and the saved copy keeps the
        // source's sell price of 1500.
        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.copy_product))
        val copy = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        assertEquals("Green tea", copy.edtName.getString())
        copy.edtName.setText("Green tea 2")
        copy.onExitConfirmed()
        AppRobot.waitUntil { copy.isFinishing }
        assertEquals(1500.0, query("SELECT sell_price FROM product WHERE name = ?", "Green tea 2")!!.toDouble(), 0.0)
    }

    @Test
    fun aCopyKeepingTheSourceBarcodeIsWarnedAndNotSaved() {
        val list = openProductList("tproducts_copybar")
        addProduct(list, "Green tea", 1.0, "6260001")
        val card = openCard(list, "Green tea")

        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.copy_product))
        val copy = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        copy.edtName.setText("Green tea 2")
        copy.onExitConfirmed()
        // The copy keeps the source barcode, so saving shows the taken-barcode warning and the
        // number of live products with that barcode stays 1.
        waitFor("no barcode warning", { copy.window.decorView }) { dialogShows(copy.getString(R.string.product_barcode_taken_lc)) }
        assertEquals("1", query("SELECT count(*) FROM product WHERE bar_code = ? AND remove = 0", "6260001"))
    }

    @Test
    fun editFromTheCardRenamesTheProduct() {
        val list = openProductList("tproducts_edit")
        val productId = addProduct(list, "Green tea", 1.0)
        val card = openCard(list, "Green tea")
        // The card's bottom card view opens the editor for the same product id that the name check
        // reads.
        card.bottomView.cardView.performClick()
        val editor = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        editor.edtName.setText("Black tea")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        assertEquals("Black tea", query("SELECT name FROM product WHERE product_id = ?", productId))
    }

    @Test
    fun deletingSelectedProductsRemovesThem() {
        val list = openProductList("tproducts_delete")
        val productId = addProduct(list, "Green tea", 1.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        // A long press starts selection with this product, and the options menu's delete then asks
        // for confirmation.
        row(list, "Green tea")!!.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performLongClick()
        AppRobot.click(list.findViewById<View>(R.id.options_menu), list.getString(R.string.delete))
        clickInDialog(list.getString(R.string.popup_ok))

        // Deleting keeps the row and sets remove to 1.
        assertEquals("1", query("SELECT remove FROM product WHERE product_id = ?", productId))
        waitFor("row still shown", { list.recyclerView }) { row(list, "Green tea") == null }
    }

    @Test
    fun productsDeletedWhileHiddenByASearchStayGoneOnTheNextSearch() {
        val list = openProductList("tproducts_delhidden")
        for (name in listOf("Green tea", "Black tea", "Rice bag")) addProduct(list, name, 1.0)
        waitFor("rows not shown", { list.recyclerView }) { row(list, "Rice bag") != null }
        // Green tea is selected, then hidden by a search in which Rice bag is selected.
        list.searchBar.editText.setText("Green")
        AppRobot.settle(list)
        row(list, "Green tea")!!.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performLongClick()
        list.searchBar.editText.setText("Rice")
        AppRobot.settle(list)
        // In selection mode a plain click adds Rice bag, so the delete covers both products,
        // including Green tea, which the current search hides.
        row(list, "Rice bag")!!.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performClick()
        AppRobot.click(list.findViewById<View>(R.id.options_menu), list.getString(R.string.delete))
        clickInDialog(list.getString(R.string.popup_ok))

        // A search matching both teas must show Black tea but not the deleted Green tea.
        list.searchBar.editText.setText("tea")
        AppRobot.settle(list)
        waitFor("search not applied", { list.recyclerView }) { row(list, "Black tea") != null }
        assertEquals(null, row(list, "Green tea"))
    }

    @Test
    fun aLongPressOnAProductImageStartsSelectionWithThatProduct() {
        val list = openProductList("tproducts_imagepress")
        addProduct(list, "Green tea", 1.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        val image = row(list, "Green tea")!!.findViewById<MyImageView>(R.id.image_activity_list_products).img
        // The finger is lifted while the rows still show as they were (on a device, during the change animation).
        ShadowChoreographer.setPaused(true)
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Advances past the long-press timeout, so the long press fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowChoreographer.setPaused(false)
        // Unpausing and idling let the held frame work run before the checks.
        AppRobot.idle()

        // The long press must start selection and must not also open any screen as a click would.
        assertTrue(list.isSelectionMode)
        assertEquals(null, shadowOf(AppRobot.app()).nextStartedActivity)
    }

    @Test
    fun aTagFilterShowsOnlyTheProductsCarryingThatTag() {
        val list = openProductList("tproducts_tags")
        // Two tags, as synced from another device, whose ids share digits.
        for ((id, name) in listOf("12" to "Small", "5123" to "Bulk"))
            // Inserted with the fixed ids 12 and 5123 and type 3. Filtering by Small (12) must not
            // match the product tagged 5123, even though that id contains 12.
            DB.insert("product_category", arrayListOf(KeyValue("product_category_id", id), KeyValue("name", name), KeyValue("type", "3")), true)
        for ((product, tag) in listOf("Green tea" to "Small", "Rice bag" to "Bulk")) {
            val editor = openEditor(list, product, 1.0)
            // Each product's tag is picked through the editor's group picker and saved with the
            // product.
            editor.txt_group.performClick()
            val choose = AppRobot.next(ActivityChooseCategory::class.java)
            AppRobot.click(choose, tag)
            choose.findViewById<View>(R.id.btnSave).performClick()
            editor.onExitConfirmed()
            AppRobot.waitUntil { editor.isFinishing }
        }

        filterBy(list, "Small")
        waitFor("tagged row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        assertEquals(null, row(list, "Rice bag"))
    }

    @Test
    fun stockOutputFromTheListLowersTheStockAndItsEditFromTheCardKeepsItsPrice() {
        val list = openProductList("tproducts_move")
        val productId = addProduct(list, "Rice bag", 5.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Rice bag") != null }

        // Clicks the row's output action, which opens a movement editor for this product.
        AppRobot.click(row(list, "Rice bag")!!, list.getString(R.string.output_product))
        val movement = AppRobot.next(ActivityAddOrEditInputOutput::class.java)
        movement.edt_count.setText("2")
        // The expiry text is searched for later on the card, to find this movement.
        movement.edtExpire.setText("1406/01/01")
        movement.onExitConfirmed()
        AppRobot.waitUntil { movement.isFinishing }
        // An opening stock of 5 minus an output of 2 leaves 3.
        assertEquals(3.0, stock(productId), 0.0)
        AppRobot.resume(list)
        waitFor("stock not shown", { list.recyclerView }) { stockShown(list, "Rice bag").contains("3") }

        // The card's expiry list opens the movement, whose edit button opens the editor.
        val card = openCard(list, "Rice bag")
        var view = findContaining(card.lytAll, "1406/01/01")!!
        // Climbs to the nearest ancestor that has a click listener: the clickable entry of this
        // movement.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        val shown = AppRobot.next(ActivityViewInOut::class.java)
        shown.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditInputOutput::class.java)
        // Raising the output from 2 to 4 leaves 5 − 4 = 1. The movement's price stays 1500, the
        // sell price that openEditor set.
        edit.edt_count.setText("4")
        edit.onExitConfirmed()
        AppRobot.waitUntil { edit.isFinishing }
        assertEquals(1.0, stock(productId), 0.0)
        assertEquals(1500.0, query("SELECT price FROM in_out WHERE in_out_id = ?", shown.inOutId)!!.toDouble(), 0.0)
    }

    @Test
    fun shareAProductAsTextSendsItsName() {
        val list = openProductList("tproducts_share")
        addProduct(list, "Green tea", 1.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        row(list, "Green tea")!!.findViewById<View>(R.id.detail_button).performClick()
        // The detail button's menu leads to share, and this option sends text. The chooser's
        // wrapped intent carries the name in EXTRA_TEXT.
        clickInDialog(list.getString(R.string.share_product))
        clickInDialog(list.getString(R.string.sharing_image))

        val chooser = AppRobot.app().let { app ->
            var intent: Intent? = null
            // nextStartedActivity removes the intent from the queue, so the first non-null one is
            // kept in intent and reused on later checks.
            AppRobot.waitUntil { (shadowOf(app).nextStartedActivity ?: intent)?.also { intent = it } != null }
            intent!!
        }
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Green tea"))
    }

    @Test
    fun aProductWithoutANameIsRefused() {
        val list = openProductList("tproducts_noname")
        val editor = openEditor(list, "", 1.0)
        editor.onExitConfirmed()

        // The error shows in the editor's window. count(*) also counts removed rows, so "0" means
        // no product row was written at all.
        assertTrue(AppRobot.findByText(editor.window.decorView, editor.getString(R.string.na_enter_product_name_error)) != null)
        assertEquals("0", query("SELECT count(*) FROM product"))
    }

    @Test
    fun aMovementWithoutACountIsRefused() {
        val list = openProductList("tproducts_nocount")
        val productId = addProduct(list, "Rice bag", 5.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Rice bag") != null }
        AppRobot.click(row(list, "Rice bag")!!, list.getString(R.string.input_product))
        val movement = AppRobot.next(ActivityAddOrEditInputOutput::class.java)
        // Saving with an empty count shows the empty-number message, and the stock stays at the
        // opening 5.
        movement.onExitConfirmed()

        assertTrue(AppRobot.findByText(movement.window.decorView, movement.getString(R.string.validation_empty_number)) != null)
        assertEquals(5.0, stock(productId), 0.0)
    }

    @Test
    fun aScannedBarcodeOpensTheProductsStockInput() {
        val list = openProductList("tproducts_barcode")
        val productId = addProduct(list, "Green tea", 1.0, "6260100200300")
        waitFor("row not shown", { list.recyclerView }) { row(list, "Green tea") != null }

        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.CAMERA)
        list.barcodeBtn.performClick()
        val scanner = AppRobot.next(ActivityBarCodeScaner::class.java)
        // No camera frames under Robolectric: the decoded text is handed to the scanner view's result.
        scanner.mScannerView.resultWork!!.invoke("6260100200300")
        val input = AppRobot.next(ActivityAddOrEditInputOutput::class.java)
        // The scanned code finds the product by its barcode and opens its stock input, passing
        // product_id and the type "input" as extras.
        assertEquals(productId, input.intent.getLongExtra("product_id", 0))
        assertEquals("input", input.intent.getStringExtra("type"))
    }

    @Test
    fun importProductsFromAnXlsFileAddsThemWithTheirStock() {
        val list = openProductList("tproducts_import")
        list.findViewById<View>(R.id.actionSetting).performClick()
        val setting = AppRobot.next(ActivitySetting::class.java)
        setting.findViewById<View>(R.id.btnImportProducts).performClick()
        val importer = AppRobot.next(ActivityImportProductsFromExel::class.java)

        // A one-row .xls file: column 0 holds the name, column 8 the sell price 2500, and column
        // 12 the stock 7. All other cells are empty.
        val file = File(AppRobot.app().cacheDir, "products.xls")
        HSSFWorkbook().use { book ->
            val row = book.createSheet().createRow(0)
            row.createCell(0).setCellValue("Olive oil")
            row.createCell(8).setCellValue(2500.0)
            row.createCell(12).setCellValue(7.0)
            file.outputStream().use { book.write(it) }
        }
        shadowOf(AppRobot.app()).grantPermissions(*AppUtils.getStoragePermissions())
        importer.bottomView.cardView.performClick()
        // The importer starts a file picker for a result, and the file's uri is handed back as
        // that result.
        val picker = shadowOf(importer).nextStartedActivityForResult
        shadowOf(importer).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Reading the file loads one row and asks about the expiry-date type. That dialog is
        // dismissed unanswered.
        AppRobot.waitUntil { importer.arrayList.size == 1 && dialogShows(importer.getString(R.string.expiryDateTypeTitle)) }
        latestDialog()!!.dismiss()

        // The first save shows an insert warning. After it is dismissed, the second press saves
        // and empties the row list.
        importer.bottomView.cardView.performClick()
        waitFor("no warning", { View(AppRobot.app()) }) { dialogShows(importer.getString(R.string.productInsertWarning)) }
        latestDialog()!!.dismiss()
        importer.bottomView.cardView.performClick()
        AppRobot.waitUntil { importer.arrayList.isEmpty() }

        val productId = query("SELECT product_id FROM product WHERE name = ?", "Olive oil")!!.toLong()
        // sell_price is stored as the real 2500.0, so its text is "2500.0".
        assertEquals("2500.0", query("SELECT sell_price FROM product WHERE product_id = ?", productId))
        assertEquals(7.0, stock(productId), 0.0)
    }

    @Test
    fun aCategoryAddedAndChosenFromTheEditorIsSavedWithTheProduct() {
        val list = openProductList("tproducts_category")
        val editor = openEditor(list, "Green tea", 1.0)
        editor.txt_group.performClick()
        val choose = AppRobot.next(ActivityChooseCategory::class.java)
        // The new category is created in the picker's popup, then picked and saved.
        AppRobot.click(choose, choose.getString(R.string.new_category))
        val popup = latestDialog()!!.window!!.decorView
        findEditText(popup)!!.setText("Drinks")
        AppRobot.click(popup, choose.getString(R.string.save))
        AppRobot.click(choose, "Drinks")
        choose.findViewById<View>(R.id.btnSave).performClick()
        AppRobot.waitUntil { choose.isFinishing }

        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val drinks = query("SELECT product_category_id FROM product_category WHERE name = ?", "Drinks")!!
        // The product's main_group holds the new category's id.
        assertEquals(drinks, query("SELECT main_group FROM product WHERE product_id = ?", editor.productId))

        // The category as the list's filter: the locked search bar leaves the list its height, and the product shows.
        filterBy(list, "Drinks")
        waitFor("filtered row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        assertEquals(list.searchBar.findViewById<View>(R.id.lytSearchRow).height, list.searchBar.findViewById<View>(R.id.lytDisableWork).height)
    }

    @Test
    fun theStoreMenuListsTheStockHeldInTheDefaultStore() {
        val list = openProductList("tproducts_store")
        addProduct(list, "Green tea", 4.0)
        list.storeBtn.performClick()
        clickInDialog(list.getString(R.string.show_stores_stock))
        val stores = AppRobot.next(ActivitySelectStore::class.java)
        // The default store's name is looked up rather than fixed by the test.
        val storeName = query("SELECT name FROM store WHERE store_id = ?", StoreTable.defaultStoreId)!!
        waitFor("no store", { stores.window.decorView }) { AppRobot.findByText(stores.window.decorView, storeName) != null }
        AppRobot.click(stores, storeName)
        waitFor("no stock", { stores.window.decorView }) { AppRobot.findByText(stores.window.decorView, "Green tea") != null }
        // The stock of 4 shows as the Double text "4.0".
        assertTrue(texts(stores.window.decorView).contains("4.0"))
    }

    @Test
    fun theSeededColourAttributeIsListedAndANewAttributeIsSavedWithItsValue() {
        val list = openProductList("tproducts_attr")
        list.findViewById<View>(R.id.actionSetting).performClick()
        val setting = AppRobot.next(ActivitySetting::class.java)
        setting.findViewById<View>(R.id.btnAttributes).performClick()
        val attributes = AppRobot.next(ActivityAttributeList::class.java)
        // Any dialog shown when the screen opens is dismissed first.
        latestDialog()?.dismiss()
        val colours = attributes.items.single { it.name == attributes.getString(R.string.color) }
        // The colour attribute lists its values joined by " - ". Empty pieces are not counted, and
        // 12 values must remain.
        assertEquals(12, colours.valuesText.split(" - ").count { it.isNotEmpty() })

        attributes.findViewById<View>(R.id.img_add).performClick()
        clickInDialog(attributes.getString(R.string.selective_color))
        val editor = AppRobot.next(ActivityAddOrEditAttrValue::class.java)
        editor.edtName.setText("Size")
        (editor.lytValues.getChildAt(0) as MyEditText).setText("Large")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }

        val size = query("SELECT sku_attribute_id FROM sku_attribute WHERE name = ?", "Size")!!
        assertEquals("Large", query("SELECT name FROM sku_value WHERE sku_attribute_id = ?", size))
    }

    @Test
    fun aServiceIsAddedListedAndDeleted() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_service")
        val services = AppRobot.openRow(dashboard, R.string.menu_services, ActivityListService::class.java)
        services.findViewById<View>(R.id.add_btn).performClick()
        val editor = AppRobot.next(ActivityAddOrEditService::class.java)
        // An empty save shows the empty-name error. The named save that follows finishes the
        // editor.
        editor.onExitConfirmed()
        assertTrue(AppRobot.findByText(editor.window.decorView, editor.getString(R.string.service_name_should_not_be_empty)) != null)
        editor.edtName.setText("Delivery")
        editor.edt_price.setText("30000")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val serviceId = query("SELECT service_id FROM service WHERE name = ?", "Delivery")!!

        AppRobot.resume(services)
        waitFor("service not listed", { services.window.decorView }) { AppRobot.findByText(services.window.decorView, "Delivery") != null }
        var row = AppRobot.findByText(services.window.decorView, "Delivery")!!
        // Climbs from the name to the row that holds the detail button.
        while (row.findViewById<View>(R.id.detail_btn) == null) row = row.parent as View
        row.findViewById<View>(R.id.detail_btn).performClick()
        clickInDialog(services.getString(R.string.remove_service))
        clickInDialog(services.getString(R.string.popup_ok))
        // Removing the service keeps the row and sets remove to 1.
        assertEquals("1", query("SELECT remove FROM service WHERE service_id = ?", serviceId))
    }

    @Test
    fun theDefaultStoreIsListedAndEditedAndASecondStoreIsRefusedOnTheFreePlan() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_stores")
        val stores = AppRobot.openRow(dashboard, R.string.stores, ActivityListStore::class.java)
        // A new user has exactly one store, and it is active.
        assertEquals(1, stores.stores.size)
        assertTrue(stores.stores[0].isActive)

        stores.findViewById<View>(R.id.btnAdd).performClick()
        // On the free plan, adding a second store shows the max_store popup.
        waitFor("no limit popup", { View(AppRobot.app()) }) { dialogShows(stores.getString(R.string.max_store)) }
        latestDialog()!!.dismiss()

        // Falls back to a contains match when no text view holds exactly the name.
        var row = AppRobot.findByText(stores.recyclerView, stores.stores[0].name)
            ?: findContaining(stores.recyclerView, stores.stores[0].name)!!
        while (row.findViewById<View>(R.id.lytBase) == null) row = row.parent as View
        row.findViewById<View>(R.id.lytBase).performClick()
        val store = AppRobot.next(ActivityViewStore::class.java)
        store.bottomView.cardView.performClick()
        val editor = AppRobot.next(ActivityAddOrEditStore::class.java)
        editor.edt_name.setText("Main hall")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        assertEquals("Main hall", query("SELECT name FROM store WHERE store_id = ?", StoreTable.defaultStoreId))
    }

    @Test
    fun anInvoiceCostIsAddedListedAndEdited() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_cost")
        val costs = AppRobot.openRow(dashboard, R.string.title_invoice_fee_list, ActivityListInvoiceCost::class.java)
        costs.findViewById<View>(R.id.btn_add).performClick()
        val editor = AppRobot.next(ActivityAddOrEditInvoiceCost::class.java)
        // An empty save shows the enter-name error before the named save.
        editor.onExitConfirmed()
        assertTrue(AppRobot.findByText(editor.window.decorView, editor.getString(R.string.enter_name)) != null)
        editor.edtName.setText("Packing")
        editor.edt_price.setText("5000")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val costId = query("SELECT invoice_cost_id FROM invoice_cost WHERE name = ?", "Packing")!!

        AppRobot.resume(costs)
        waitFor("cost not listed", { costs.window.decorView }) { AppRobot.findByText(costs.window.decorView, "Packing") != null }
        var row = AppRobot.findByText(costs.window.decorView, "Packing")!!
        while (row.findViewById<View>(R.id.btn_edit) == null) row = row.parent as View
        // The row's edit button opens a menu whose edit entry opens the editor, prefilled with the
        // name.
        row.findViewById<View>(R.id.btn_edit).performClick()
        clickInDialog(costs.getString(R.string.edit))
        val edit = AppRobot.next(ActivityAddOrEditInvoiceCost::class.java)
        assertEquals("Packing", edit.edtName.getString())
        edit.edtName.setText("Gift packing")
        edit.onExitConfirmed()
        AppRobot.waitUntil { edit.isFinishing }
        // The rename updates the same invoice_cost id.
        assertEquals("Gift packing", query("SELECT name FROM invoice_cost WHERE invoice_cost_id = ?", costId))
    }

    @Test
    fun aProductAtItsMinimumStockRaisesTheLowInventoryWarning() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_low")
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        val editor = openEditor(list, "Green tea", 2.0)
        // The opening stock of 2 is below the alert level of 3.
        editor.edt_inventory_alert.setText("3")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }

        // The warnings are counted when the list opens: back to the dashboard and into the list again.
        val again = openWarnings(dashboard, list)
        clickInDialog(again.getString(R.string.low_inventory_products))
        // The warning entry starts the report screen.
        assertEquals(ActivityReportRoot::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aBulkPriceChangeRaisesThePriceByTheGivenPercent() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_price")
        dashboard.lytInventory.performClick()
        val productId = addProduct(AppRobot.next(ActivityListProduct::class.java), "Green tea", 1.0)
        val change = openPriceChange(dashboard)
        AppRobot.click(change, change.getString(R.string.price_change_percent))
        AppRobot.click(change, change.getString(R.string.side_increase))
        // A 10 percent increase turns buy 1000 into 1100 and sell 1500 into 1650. The check
        // accepts either, so it does not fix which price columns change.
        change.edtPrice.setText("10")
        waitFor("no item row", { change.recyclerView }) { AppRobot.findByText(change.recyclerView, "Green tea") != null }
        change.bottomView.cardView.performClick()
        clickInDialog(change.getString(R.string.ok))

        val prices = listOf("buy_price", "sell_price", "sell_price2")
            .map { query("SELECT $it FROM product WHERE product_id = ?", productId)?.toDoubleOrNull() }
        assertTrue(prices.toString(), prices.contains(1100.0) || prices.contains(1650.0))
    }

    @Test
    fun aPerItemPriceChangeKeepsThePricesOfRowsLeftEmpty() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_price_item")
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        val greenId = addProduct(list, "Green tea", 1.0)
        val blackId = addProduct(list, "Black tea", 1.0)
        val columns = listOf("buy_price", "sell_price", "sell_price2")
        fun prices(id: Long) = columns.map { query("SELECT $it FROM product WHERE product_id = ?", id)?.toDoubleOrNull() }
        val blackBefore = prices(blackId)
        val change = openPriceChange(dashboard)
        // In this mode each row's prices are typed by hand. Only Green tea's first price is set,
        // to 1800, and Black tea's empty row must keep all three of its prices.
        AppRobot.click(change, change.getString(R.string.no_price_change))
        waitFor("no item row", { change.recyclerView }) { AppRobot.findByText(change.recyclerView, "Green tea") != null }
        var row = AppRobot.findByText(change.recyclerView, "Green tea")!!
        while (row.findViewById<View>(R.id.first_price_edt) == null) row = row.parent as View
        row.findViewById<MyEditText>(R.id.first_price_edt).setText("1800")
        change.bottomView.cardView.performClick()
        clickInDialog(change.getString(R.string.ok))

        assertTrue(prices(greenId).toString(), prices(greenId).contains(1800.0))
        assertEquals(blackBefore, prices(blackId))
    }

    /**
     * A paid plan with the given bought features, set in the server replacement's own account data (its
     * readMyAccount answer), then read by the app as it reads any plan.
     */
    private fun paidPlan(userName: String, features: String, activity: Activity) {
        // Reads the private store field of the object that AppRobot.server() returns. Under that
        // object's monitor, it fetches the user's account and sets dayEndLocal to 30 and sku to
        // the features JSON.
        val store = AppRobot.server().javaClass.getDeclaredField("store").apply { isAccessible = true }.get(AppRobot.server())
        synchronized(store) {
            val account = store.javaClass.getDeclaredMethod("account", String::class.java).apply { isAccessible = true }.invoke(store, userName)
            account.javaClass.getDeclaredField("dayEndLocal").apply { isAccessible = true }.setInt(account, 30)
            account.javaClass.getDeclaredField("sku").apply { isAccessible = true }.set(account, features)
        }
        var read = false
        // checkPremium reads the plan and then calls back. The test waits for the callback and
        // then requires isPremium.
        PremiumManager.checkPremium(false, activity) { read = true }
        AppRobot.waitUntil { read }
        assertTrue(PremiumManager.isPremium())
    }

    /** Back to the dashboard and into the product list again, where the warnings are counted, then its warnings button. */
    private fun openWarnings(dashboard: Activity, list: ActivityListProduct): ActivityListProduct {
        // Finishing the list and opening it again from the dashboard recounts the warnings. The
        // warnings button appears in the search bar once the count is done.
        list.finish()
        AppRobot.resume(dashboard)
        (dashboard as tools.activity.ActivityCounter).lytInventory.performClick()
        val again = AppRobot.next(ActivityListProduct::class.java)
        val warnings = again.getString(R.string.warnings)
        waitFor("no warnings button", { again.searchBar }) { AppRobot.findByText(again.searchBar, warnings) != null }
        AppRobot.click(again.searchBar, warnings)
        return again
    }

    /**
     * Waits until an activity start is recorded and returns it. Because nextStartedActivity
     * removes the intent from the queue, each start is returned once.
     */
    private fun nextStarted(): Intent = AppRobot.app().let { app ->
        var intent: Intent? = null
        AppRobot.waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        intent!!
    }

    @Test
    fun aLotExpiringWithinTheProductsAlertDaysRaisesTheExpiringSoonWarning() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_expire")
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        val editor = openEditor(list, "Milk", 0.0)
        // An expiry alert of 10 days, with an opening stock of 0.
        editor.edt_expire_alert.setText("10")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        AppRobot.resume(list)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Milk") != null }
        AppRobot.click(row(list, "Milk")!!, list.getString(R.string.input_product))
        val movement = AppRobot.next(ActivityAddOrEditInputOutput::class.java)
        movement.edt_count.setText("4")
        // An input of 4 expiring today falls within the 10 alert days.
        movement.edtExpire.setText(AppUtils.getPersianToday())
        movement.onExitConfirmed()
        AppRobot.waitUntil { movement.isFinishing }

        val again = openWarnings(dashboard, list)
        // Exactly one lot counts as expiring soon.
        assertEquals(1, ActivityReportRoot.expiringSoonCount)
        clickInDialog(again.getString(R.string.expired_products))
        assertEquals(ActivityReportRoot::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun shareAProductAsAPictureSendsTheRenderedCard() {
        val list = openProductList("tproducts_picture")
        val productId = addProduct(list, "Green tea", 1.0)
        waitFor("row not shown", { list.recyclerView }) { row(list, "Green tea") != null }
        row(list, "Green tea")!!.findViewById<View>(R.id.detail_button).performClick()
        clickInDialog(list.getString(R.string.share_product))
        clickInDialog(list.getString(R.string.share_with))

        // This option sends a JPEG through EXTRA_STREAM. The file in the pictures folder is named
        // by product id and must decode 1000 px wide.
        val send = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
        val file = File(AppRobot.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$productId.jpg")
        assertEquals(1000, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun aSecondStoreWithinAPaidStoreLimitIsAddedAndMadeTheDefault() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_defstore")
        // With store_count 1 bought, adding a store opens the editor rather than the limit popup.
        paidPlan("tproducts_defstore", "{\"store_count\":1}", dashboard)
        val stores = AppRobot.openRow(dashboard, R.string.stores, ActivityListStore::class.java)
        stores.findViewById<View>(R.id.btnAdd).performClick()
        val editor = AppRobot.next(ActivityAddOrEditStore::class.java)
        editor.onExitConfirmed()
        assertTrue(AppRobot.findByText(editor.window.decorView, editor.getString(R.string.cant_be_empty)) != null)
        editor.edt_name.setText("Branch")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val branchId = query("SELECT store_id FROM store WHERE name = ?", "Branch")!!.toLong()

        AppRobot.resume(stores)
        waitFor("branch not listed", { stores.recyclerView }) { findContaining(stores.recyclerView, "Branch") != null }
        var row = findContaining(stores.recyclerView, "Branch")!!
        while (row.findViewById<View>(R.id.lytBase) == null) row = row.parent as View
        row.findViewById<View>(R.id.lytBase).performClick()
        val store = AppRobot.next(ActivityViewStore::class.java)
        store.bottomView.txtRight.performClick()
        // The store sheet's change-default entry makes Branch the default store id.
        clickInDialog(store.getString(R.string.change_default_store))
        assertEquals(branchId, StoreTable.defaultStoreId)
    }

    @Test
    fun anAdvancedProductGetsASkuOfASeededColourShownOnItsCardAndIsEdited() {
        val dashboard = AppRobot.signUpToDashboard("tproducts_advanced")
        paidPlan("tproducts_advanced", "{\"advanced_product\":1}", dashboard)
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        clickInDialog(list.getString(R.string.add_advanced_product))
        val editor = AppRobot.next(ActivityAddOrEditProductAdvanced::class.java)
        editor.findViewById<EditText>(R.id.edtName).setText("T-shirt")
        val colour = list.getString(R.string.color)
        editor.findViewById<View>(R.id.txtVariables).performClick()
        // The colour attribute is picked as the product's variable, and saving then opens its SKU
        // list.
        pick(AppRobot.next(ActivitySelectList::class.java), colour)
        editor.findViewById<View>(R.id.btnSave).performClick()

        val skus = AppRobot.next(ActivitySKUList::class.java)
        skus.findViewById<View>(R.id.fab_add).performClick()
        val skuEditor = AppRobot.next(ActivityAddOrEditSKU::class.java)
        // An unnamed SKU is refused with the SKU-name message.
        skuEditor.save()
        assertTrue(AppRobot.findByText(skuEditor.window.decorView, skuEditor.getString(R.string.enter_sku_name)) != null)
        skuEditor.edt_name.setText("Red shirt")
        skuEditor.edt_input.setText("3")
        skuEditor.edt_buy_price.setText("1000")
        val colourId = query("SELECT sku_attribute_id FROM sku_attribute WHERE name = ?", colour)!!
        // Uses the first live value that the query returns for the colour attribute.
        val value = query("SELECT name FROM sku_value WHERE sku_attribute_id = ? AND remove = 0", colourId)!!
        (skuEditor.expandableLayout.lytBody.getChildAt(0) as FormFieldView).performClick()
        pick(AppRobot.next(ActivitySelectList::class.java), value)
        skuEditor.edt_sku_code.setText("RS-01")
        skuEditor.save()
        AppRobot.waitUntil { skuEditor.isFinishing }
        // The sku list's search finds the sku by its code.
        AppRobot.resume(skus)
        skus.searchBar.editText.setText("RS-01")
        AppRobot.settle(skus)
        waitFor("sku not found by its code", { skus.recyclerView }) { findContaining(skus.recyclerView, "Red shirt") != null }
        val skuId = query("SELECT sku_id FROM sku WHERE name = ?", "Red shirt")!!
        val valueId = query("SELECT sku_value_id FROM sku_value WHERE sku_attribute_id = ? AND name = ?", colourId, value)!!
        // The SKU's attributes text contains the value id, and its opening input of 3 is recorded
        // in in_out.
        assertTrue(query("SELECT attributes FROM sku WHERE sku_id = ?", skuId)!!.contains(valueId))
        assertEquals(3.0, query("SELECT sum(input) FROM in_out WHERE sku_id = ?", skuId)!!.toDouble(), 0.0)

        AppRobot.resume(list)
        val card = openCard(list, "T-shirt")
        waitFor("sku not on the card", { card.lytAll }) { findContaining(card.lytAll, "Red shirt") != null && findContaining(card.lytAll, value) != null }
        // A return row of the sku (back_buy_sell_id set) stays out of its average buy price on the sku's screen.
        DB.insert("in_out", arrayListOf(KeyValue("product_id", "${skuEditor.productId}"), KeyValue("sku_id", skuId), KeyValue("input", "3"),
            KeyValue("price", "100"), KeyValue("back_buy_sell_id", "1"), KeyValue("store_id", "${StoreTable.defaultStoreId}")), true)
        var skuRow = findContaining(card.lytAll, "Red shirt")!!
        while (!skuRow.hasOnClickListeners()) skuRow = skuRow.parent as View
        skuRow.performClick()
        val sku = AppRobot.next(ActivityViewSKU::class.java)
        // The purchase-total row is the parent of its label. Its description must still show 1000
        // after the return row priced 100 is added.
        val total = AppRobot.findByText(sku.lytAll, sku.getString(R.string.purchase_total))!!.parent as View
        assertEquals("${PriceFormatter.format(1000.0)} ${SupermarketApp.currency}", total.findViewById<TextView>(R.id.txtDesc).text.toString())
        card.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditProductAdvanced::class.java)
        // Reopening the editor shows the chosen variable by name.
        assertEquals(colour, edit.findViewById<TextView>(R.id.txtVariables).text.toString())
        edit.findViewById<EditText>(R.id.edtName).setText("Polo shirt")
        edit.findViewById<View>(R.id.btnSave).performClick()
        AppRobot.waitUntil { edit.isFinishing }
        assertEquals("Polo shirt", query("SELECT name FROM product WHERE product_id = ?", skuEditor.productId))
    }

    /** Taps the named entry of a list picker once its list is loaded. */
    private fun pick(picker: Activity, name: String) {
        // Waits for the entry, clicks it, then waits for the picker to finish so the caller sees
        // its result.
        waitFor("$name not listed", { picker.window.decorView }) { AppRobot.findByText(picker.window.decorView, name) != null }
        AppRobot.click(picker, name)
        AppRobot.waitUntil { picker.isFinishing }
    }

    /**
     * Returns the first EditText in depth-first order, or null.
     */
    private fun findEditText(root: View): EditText? {
        if (root is EditText) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findEditText(root.getChildAt(i))?.let { return it }
        return null
    }
}
