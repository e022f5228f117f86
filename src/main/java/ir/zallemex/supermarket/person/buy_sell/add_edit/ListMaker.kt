/*
 * Builds and runs the editable invoice row list for buy, sell and return screens, holding products
 * or skus, services, invoice costs and free-named Yehoi rows. The constructor fills a collapsible
 * header with a search-and-add bar and with buttons that open selectors, a barcode scanner or
 * entry popups. Each popup fills a ListStruct, appends it to structs when it is new, and passes it
 * to a createOrEdit...ListRow method that inflates or redraws a row in the drag container. Removed
 * rows stay in structs flagged is_remove, and numbering, totals and position mapping skip them.
 * Row changes reach updateSummary and the owner's updateSum callback.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.jmedeisis.draglinearlayout.DragLinearLayout
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_all.helper.ProductHelper
import java.util.Collections
import stock.StockQueries
import tools.AppUtils
import tools.DB.Records
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.ProductListItem
import tools.ProductSearchAdapter
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.barcodescanner.ZXingScannerView
import tools.custom_views.CollapsibleLayout
import tools.custom_views.DotTextView
import tools.custom_views.FormFieldView
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.VerticalTextView
import tools.custom_views.ViewFactory
import tools.custom_views.addIconButton
import tools.custom_views.flexbox.FlexboxLayout
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

/**
 * The header is added under wraper, mode is one of the values returned by the companion's mode
 * functions, and updateSum is called after row edits, additions and removals so the owning screen
 * can refresh its own totals.
 */
class ListMaker(
    val activity: ActivityRoot,
    wraper: LinearLayout,
    mode: Int,
    updateSum: () -> Unit
) {
    /**
     * Set only while the in-screen scanner is open and cleared again by its close button, so a
     * null value means no camera is running inside this screen.
     */
    var scanner: ZXingScannerView? = null
        private set
    /**
     * Read-only view of scanner for outside code, which may use it to tell whether the in-screen
     * scanner is active.
     */
    val scannerView get() = scanner
    /**
     * Price baseline for the bottom input bar in purchase and sale modes. It is taken when an item
     * is picked from search, compared on every price change to decide on the preserve button and
     * the lower-price error, reset to 0 by the clear button, and moved to the new price after a
     * preserve.
     */
    var lastPrice: Double = 0.0
    /**
     * The one bottom sheet shared by every popup. Each load...InPopup method returns early while
     * it is showing, unless a caller passes the open dialog in to chain the next item.
     */
    var dialog: Dialog? = null
        private set
    /**
     * Layout of the product, return-product and Yehoi popups. A call that passes dialog_item
     * reuses it instead of inflating, so it must have been set by an earlier call made without
     * dialog_item.
     */
    lateinit var popUpLayout: View
    var updateSum: () -> Unit = updateSum
        private set
    /**
     * Read once in init and appended to every price label and total built by this class.
     */
    var currency: String = ""
        private set

    /**
     * Compared only for equality against the private MODE_* constants; init derives isBuy and
     * isBack from it once.
     */
    private var mode: Int = mode

    // buy side (purchase or purchase return)
    var isBuy: Boolean = false
        private set

    // return of a purchase or of a sale
    var isBack: Boolean = false
        private set

    /**
     * Every row added since construction, in display order. Removed rows are kept with is_remove
     * set, so the owner can still see them; code that maps a container position to a struct must
     * skip them, as structIndexOfRow does.
     */
    var structs: ArrayList<ListStruct> = ArrayList()
    /**
     * Product keys of the form "product<id>" or "sku<id>" waiting to be shown in the product popup
     * after a multi-select. Element 0 is always the one being shown, and each confirm removes its
     * own key.
     */
    var pendingItems: ArrayList<String> = ArrayList()
        private set

    /**
     * The bottom bar fields: name with search dropdown, count and price. They are exposed
     * read-only so the owning screen can reach them.
     */
    var edtName: MyEditText
        private set
    var edtCount: MyEditText
        private set
    var edtPrice: MyEditText
        private set
    /**
     * Holds the row views in the same order as the active structs, or only the empty-message
     * TextView while no active row exists.
     */
    private var container: DragLinearLayout
    private var summaryText: TextView

    /**
     * The constants are private; other classes get them only through the mode...() functions
     * below.
     */
    companion object {
        private val MODE_PURCHASE = 1
        private val MODE_SALE = 2
        private val MODE_PURCHASE_RETURN = 4
        private val MODE_SALE_RETURN = 5
        private val MODE_OTHER = 6

        fun modePurchaseReturn(): Int = MODE_PURCHASE_RETURN
        fun modeSaleReturn(): Int = MODE_SALE_RETURN
        fun modePurchase(): Int = MODE_PURCHASE
        fun modeOther(): Int = MODE_OTHER
        fun modeSale(): Int = MODE_SALE
    }

    /**
     * The flags are set before any button is built, because isBack decides which buttons exist and
     * whether the help button shows.
     */
    init {
        // Both purchase modes count as buy, so prices come from buy_price columns; sale and sale
        // return read sell_price columns.
        if (mode == MODE_PURCHASE) isBuy = true
        if (mode == MODE_PURCHASE_RETURN) isBuy = true
        isBack = mode == MODE_PURCHASE_RETURN || mode == MODE_SALE_RETURN

        currency = SupermarketApp.getCurrency()

        // The help sheet is built fresh on each tap with three alert rows, and the action of every
        // row simply dismisses the sheet.
        val helpBtnTitle = activity.getString(2131953615)
        val helpTitle = activity.getString(2131952730)
        val helpAction: () -> Unit = {
            val popUpView = activity.layoutInflater.inflate(2131558624, null)
            val helpDialog = PopUps.bottomSheet(activity, popUpView)
            if (!activity.isFinishing) helpDialog.show()
            val txtTitle = popUpView.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
            txtTitle.text = activity.getText(2131952730)

            val alerts = popUpView.findViewById<LinearLayout>(2131362272)

            AppUtils.addAlertRow(activity, alerts, activity.getString(2131952146), activity.getString(2131952704)) { helpDialog.dismiss() }
            AppUtils.addAlertRow(activity, alerts, activity.getString(2131953409), activity.getString(2131952737)) { helpDialog.dismiss() }
            AppUtils.addAlertRow(activity, alerts, activity.getString(2131952400), activity.getString(2131952743)) { helpDialog.dismiss() }

            AppUtils.applyFont(popUpView as ViewGroup)
        }
        // The header's second button runs helpAction; on return screens it is hidden just below.
        val headerLayout = CollapsibleLayout(
            activity,
            wraper,
            title = helpBtnTitle,
            btn2String = helpTitle,
            callback = helpAction
        )

        if (isBack) headerLayout.btn2.visibility = View.GONE

        // The bottom bar is inflated straight into the header body, and every view lookup that
        // follows searches this inflated tree.
        val the_view = activity.layoutInflater.inflate(2131558474, headerLayout.lytBody)
        edtName = the_view.findViewById(2131362125)
        edtCount = the_view.findViewById(2131362112)
        edtPrice = the_view.findViewById(2131362117)
        val btnPreserve = the_view.findViewById<View>(2131362898)

        (edtName.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)
        (edtCount.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)
        (edtPrice.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)

        // On return screens one part of the bottom bar is hidden.
        if (isBack) the_view.findViewById<View>(2131362341).visibility = View.GONE

        container = the_view.findViewById(2131362335)
        summaryText = the_view.findViewById(2131362876) // جمع كل
        // The summary stays hidden until updateSummary finds at least one active row.
        summaryText.visibility = View.GONE

        // These two views come from the activity layout, not from this bar. txtBottomJameKol may
        // be absent, and txtInvoiceInfo is touched only when it exists.
        val txtBottomJameKol: TextView? = activity.findViewById(2131362807)
        val txtInvoiceInfo = activity.findViewById<TextView>(2131362808)
        val btnClose = the_view.findViewById<View>(2131362271)
        val btnBottomAdd = the_view.findViewById<View>(2131361879)
        val txtRowSum = the_view.findViewById<TextView>(2131362896)

        edtName.setHintDesc(AppUtils.formatDisplayText(activity.getString(2131953804)))

        // Picking a search result opens the matching popup. A sku id takes precedence and returns
        // at once, before the bar is reset. Otherwise each positive id is tried in turn, and the
        // bar is cleared and unlocked for the next entry.
        val product_search_adapter = ProductSearchAdapter(activity, Product.getSearchItems()) { item ->
            if (item.skuId > 0L) {
                loadProductInPopup(activity, null, null, "sku" + item.skuId)
                return@ProductSearchAdapter
            }
            if (item.productId > 0L) loadProductInPopup(activity, null, null, "product" + item.productId)
            if (item.serviceId > 0L) loadServiceInPopup(activity, null, null, item.serviceId)
            if (item.invoiceCostId > 0L) loadInvoiceCostInPopup(activity, null, null, item.invoiceCostId)

            edtName.setEditable1(true)
            edtName.setText("")
            edtName.requestFocus()
            edtCount.setText("")
            edtPrice.setText("")
        }

        // The close button shows while the name field has text, and typing also hides the
        // activity's bottom total and invoice info.
        edtName.setOnChange {
            if (edtName.string.isNotEmpty()) {
                btnClose.visibility = View.VISIBLE
                if (txtBottomJameKol != null) {
                    txtBottomJameKol.visibility = View.GONE
                    txtInvoiceInfo.visibility = View.GONE
                }
            } else btnClose.visibility = View.GONE
        }

        // Count takes numbers only and has no calculator, while price keeps its calculator.
        edtCount.setHideCalculator(true)
        edtCount.setInputType1(MyEditText.typeNumber())
        edtPrice.setInputType1(MyEditText.typeNumber())
        edtCount.calBtn!!.visibility = View.GONE

        // The keyboard action moves from name to count to price, and the done action on price adds
        // the row through addItem.
        edtName.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        edtCount.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        edtPrice.editText.imeOptions = EditorInfo.IME_ACTION_DONE

        edtName.updateMargins(0, 8)
        edtPrice.updateMargins(8, 0)
        edtCount.updateMargins(-3, -3)

        edtPrice.setHintDesc(activity.getString(2131952499))
        edtCount.setHintDesc(activity.getString(2131952167))

        // The item chosen from the dropdown, captured by the listeners below. Null means the bar
        // holds a free-typed name that becomes a Yehoi row.
        var lastItemSelected: ProductListItem? = null
        edtName.autoEditText.setAdapter(product_search_adapter)
        // Choosing an item locks the name field and moves focus to count. In purchase and sale
        // modes the price field's value at that moment becomes lastPrice, the baseline for the
        // warnings below.
        edtName.autoEditText.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = product_search_adapter.getItem(position) as ProductListItem
                lastItemSelected = item
                edtName.setEditable1(false)
                if (txtBottomJameKol != null) {
                    txtBottomJameKol.visibility = View.GONE
                    txtInvoiceInfo.visibility = View.GONE
                }
                if (mode == modePurchase() || mode == modeSale()) lastPrice = edtPrice.double
                edtCount.requestFocus()
            }
        })

        // The row preview is count times price; for example 3 and 2500 show 7500 followed by the
        // currency.
        edtCount.setOnChange {
            val sum = edtCount.double * edtPrice.double
            txtRowSum.text = activity.getString(2131953741) + " : " + PriceFormatter.format(sum) + " " + currency
        }
        // In purchase and sale modes the preserve button shows only when an item is picked and the
        // price differs from lastPrice. A price below lastPrice shows the error once, since it is
        // not shown again while visible. With lastPrice 1000, typing 900 shows the error and 1200
        // hides it.
        edtPrice.setOnChange {
            val sum = edtCount.double * edtPrice.double
            txtRowSum.text = activity.getString(2131953741) + " : " + PriceFormatter.format(sum) + " " + currency
            if (mode == modePurchase() || mode == modeSale()) {
                btnPreserve.visibility = if (lastPrice == edtPrice.double) View.GONE else View.VISIBLE
                if (lastItemSelected == null) btnPreserve.visibility = View.GONE
                if (lastPrice > edtPrice.double) {
                    if (edtPrice.txtError.visibility == View.GONE) edtPrice.showErrorOnUi(activity.getString(2131952221))
                } else edtPrice.hideErrorOnUi()
            }
        }

        // Clearing the name forgets the picked item and its baseline price, so the next entry
        // starts as free text.
        edtName.clearBtn.setOnClickListener {
            lastItemSelected = null
            edtName.setEditable1(true)
            edtName.setText("")
            edtCount.setText("")
            edtPrice.setText("")
            lastPrice = 0.0
            txtRowSum.text = ""
        }
        // Each action selects the whole next field so typing replaces its old value rather than
        // appending to it.
        edtName.editText.setOnEditorActionListener { _, _, _ ->
            edtCount.requestFocus()
            edtCount.editText.setSelection(0, edtCount.editText.text.length)
            true
        }
        edtCount.editText.setOnEditorActionListener { _, _, _ ->
            edtPrice.requestFocus()
            edtPrice.editText.setSelection(0, edtPrice.editText.text.length)
            true
        }

        // Writes the bar's price back to the picked item's record. Sku is tried before product,
        // and both use buy_price or sell_price by isBuy, while service and invoice cost each have
        // a single price. The current price then becomes the new baseline.
        btnPreserve.setOnClickListener {
            val item = lastItemSelected
            if (item != null) {
                if (item.skuId > 0L) SkuQueries.updatePrice(item.skuId, if (isBuy) "buy_price" else "sell_price", edtPrice.double)
                else if (item.productId > 0L) Product.updatePrice(item.productId, if (isBuy) "buy_price" else "sell_price", edtPrice.double)
                else if (item.serviceId > 0L) ServiceRepository.updatePrice(item.serviceId, edtPrice.double)
                else if (item.invoiceCostId > 0L) InvoiceCostTable.updatePrice(item.invoiceCostId, edtPrice.double)
            }
            btnPreserve.visibility = View.GONE
            lastPrice = edtPrice.double
        }

        // adds the item typed or picked in the bottom inputs to the list
        fun addItem() {
            if (txtBottomJameKol != null) {
                txtBottomJameKol.visibility = View.GONE
                txtInvoiceInfo.visibility = View.GONE
            }
            // A picked item is added with the typed count and price as they are. The add...Row
            // methods fall back to the stored price and a count of 1 only for negative values.
            val item = lastItemSelected
            if (item != null) {
                if (item.skuId > 0L) {
                    addProductRow("sku" + item.skuId, count = edtCount.double, price = edtPrice.double)
                } else if (item.productId > 0L) {
                    addProductRow("product" + item.productId, count = edtCount.double, price = edtPrice.double)
                } else if (item.serviceId > 0L) {
                    addServiceRow(item.serviceId, edtCount.double, edtPrice.double)
                } else if (item.invoiceCostId > 0L) {
                    addInvoiceCostRow(item.invoiceCostId, edtCount.double, edtPrice.double)
                }
            } else {
                // A free-typed row needs a non-empty name and a price and count above zero.
                // Otherwise a dialog is shown and the bar keeps its input.
                if (edtName.string.length <= 0 || !(edtPrice.double > 0.0) || !(edtCount.double > 0.0)) {
                    PopUps.showDialog(activity, activity.getString(2131951911), activity.getString(2131953510))
                    return
                }
                addYehoiRow(edtName.string, edtCount.double, edtPrice.double)
            }
            // After any successful add the bar is reset and unlocked for the next item.
            lastItemSelected = null
            edtName.setText("")
            edtCount.setText("")
            edtPrice.setText("")
            edtName.setEditable1(true)
            edtName.requestFocus()
            txtRowSum.text = ""
        }

        btnBottomAdd.setOnClickListener { addItem() }
        // The done key on price adds the row exactly like the add button and consumes the action.
        edtPrice.editText.setOnEditorActionListener { _, _, _ ->
            addItem()
            true
        }

        // Action buttons go into this flexbox; which ones are created depends on isBack.
        val lytBottomBtn = the_view.findViewById<FlexboxLayout>(2131362280)

        // On ActivityAddOrEditProductBack a customer or supplier must be chosen first, checked as
        // the larger of the two ids being above 0. A selection replaces pendingItems and opens
        // element 0; each confirm in the popup then moves on to the next key.
        MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953846), 2131952722) {
            if (activity is ActivityAddOrEditProductBack && Math.max(
                    activity.getCustomerId(),
                    activity.getSupplierId()
                ) <= 0L
            ) {
                PopUps.showDialog(activity, activity.getString(2131951911), activity.getString(2131953499))
                return@MyBtn Unit
            }
            ActivityProductSelect.startSelection(activity) { selected ->
                pendingItems.clear()
                pendingItems.addAll(selected)
                if (pendingItems.size > 0) loadProductInPopup(activity, null, null, pendingItems[0])
            }
        }

        // Creating a new product is offered only outside return screens.
        if (!isBack) {
            MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953232), 2131952680) {
                Product.showAddProductDialog(activity)
            }
        }

        // Return screens select from items tied to a person. person_id is whichever of customer
        // and supplier id is set, for example customer 0 and supplier 42 give 42, and the
        // selection results arrive through CodesCallback built on this object.
        if (isBack) {
            MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953834), 2131952722) {
                if (activity is ActivityAddOrEditProductBack) {
                    val isBackFromSell = activity.isBackFromSell()
                    val personId = Math.max(
                        activity.getCustomerId(),
                        activity.getSupplierId()
                    )
                    if (personId <= 0L) {
                        PopUps.showDialog(activity, activity.getString(2131951911), activity.getString(2131953499))
                        return@MyBtn Unit
                    }
                    val intent = Intent().putExtra("person_id", personId).putExtra("isBackFromSell", isBackFromSell)
                    ActivityProductSelect.startSelection(activity, 0L, customIntent = intent, notifyWithString = CodesCallback(this))
                }
            }
        }

        // When checkCameraPermission returns false the click ends here, and opening the scanner is
        // left to the lambda handed to it.
        MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953770), 2131952722) {
            if (!AppUtils.checkCameraPermission(activity) { openScanerPopup() }) return@MyBtn Unit
            openScanerPopup()
        }

        // Services, invoice costs and free Yehoi rows can be added only outside return screens;
        // each selector returns an id that opens its popup.
        if (!isBack) {
            MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953941), 2131952680) {
                ActivitySelectList.startSelectionWithIntent(activity, "service") { id -> loadServiceInPopup(activity, null, null, id) }
            }
        }

        if (!isBack) {
            MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131952148), 2131952680) {
                ActivitySelectList.startSelectionWithIntent(activity, "invoice_cost") { id -> loadInvoiceCostInPopup(activity, null, null, id) }
            }
        }

        if (!isBack) {
            MyBtn(activity, lytBottomBtn, MyBtn.typeDefault, activity.getString(2131953238), 2131952680) {
                loadYehoiInPopup(activity, null, null)
            }
        }

        // structs is empty at this point, so the container starts with the mode's empty message.
        showEmptyMessage()
    }

    /**
     * Returns when the in-screen scanner layout is already visible. The dialog then offers two
     * paths: the Runnable scans inside this screen and adds rows directly, and the trailing lambda
     * opens the separate scanner activity, whose results go through the product popup.
     */
    private fun openScanerPopup() {
        val lytScanner = activity.findViewById<View>(2131362340)
        if (lytScanner.visibility == View.VISIBLE) return

        PopUps.showDialog(
            activity,
            activity.getString(2131953773),
            activity.getString(2131953841),
            activity.getString(2131953289),
            activity.getString(2131952136),
            Runnable {
                // scan inside the list screen
                scanner = activity.findViewById(2131362551)
                val txtScanMode = activity.findViewById<TextView>(2131362852)
                val btnCloseScanner = activity.findViewById<View>(2131362037)
                val btnSetting = activity.findViewById<View>(2131362550)
                val txtFlash = activity.findViewById<TextView>(2131362166)
                // The stored preference sets both the mode label and the scanner's consecutive
                // mode, and is read again on each opening.
                val isScanByKeyVolumeDown = SupermarketApp.getPreferences().getBoolean("isScanByKeyVolumeDown", false)
                if (isScanByKeyVolumeDown) txtScanMode.setText(2131952117) else txtScanMode.setText(2131952925)
                lytScanner.visibility = View.VISIBLE
                btnSetting.setOnClickListener { ActivitySetting.open(activity) }
                // The label is set from the flash state before it is flipped, so it describes what
                // the next tap will do.
                txtFlash.setOnClickListener {
                    if (scanner!!.flash) txtFlash.setText(2131952677) else txtFlash.setText(2131952676)
                    scanner!!.flash = !scanner!!.flash
                }
                // Closing stops the camera and clears scanner so scannerView reports that no
                // in-screen scan is running.
                btnCloseScanner.setOnClickListener {
                    lytScanner.visibility = View.GONE
                    scanner!!.stopCamera()
                    scanner = null
                }
                // The camera is stopped before being configured and started again, so the settings
                // below apply to a fresh start.
                scanner!!.stopCamera()
                scanner!!.setAutoFocus(true)
                scanner!!.setBorderStrokeWidth(AppUtils.getDimensionPx(2131165516).toInt())
                scanner!!.setBorderLineLength(AppUtils.getDimensionPx(2131165194).toInt())
                scanner!!.setBorderCornerRadius(AppUtils.getDimensionPx(2131165260).toInt())
                scanner!!.setBorderColor(Color.parseColor("#FAAB1A"))
                scanner!!.setConsecutiveType1(isScanByKeyVolumeDown)
                scanner!!.setResultWork1 { result -> onBarcodeScanned(result, true) }
                scanner!!.startCamera()
            }
        ) {
            ActivityBarCodeScaner.open(activity) { result -> onBarcodeScanned(result, false) }
        }
    }

    /**
     * Looks the code up, raw and normalized, among non-deleted products, and searches skus only
     * when no product matched, so a product always wins. An existing row gets one more unit with
     * no popup. Otherwise the panel path adds a row and scrolls to it, while the activity path
     * opens the product popup.
     */
    fun onBarcodeScanned(result: String, isSelectPanel: Boolean) {
        // the scanner may append line breaks
        val barcode = result.replace("\n", "").replace("\r", "")
        val barcode2 = AppUtils.normalizeBarcode(barcode)
        val db = SupermarketApp.getDatabase()
        val cursor = db.rawQuery(
            "SELECT product_id FROM product WHERE ( bar_code = ? OR bar_code = ?) AND " +
                    Product.getDeletedColumn() + " = '0' LIMIT 1", arrayOf(barcode, barcode2)
        )
        // 0 marks a code with no product match, which is what sends the lookup on to the sku
        // table.
        val product_id = if (cursor.moveToFirst()) Extensions.getLong(cursor, "product_id") else 0L
        cursor.close()
        val sku_id: Long
        if (product_id == 0L) {
            val cursor1 = SupermarketApp.getDatabase().rawQuery(
                "SELECT sku_id FROM sku WHERE  (bar_code = ? OR bar_code = ? )  AND " +
                        Product.getDeletedColumn() + " = '0' LIMIT 1", arrayOf(barcode, barcode2)
            )
            sku_id = if (cursor1.moveToFirst()) Extensions.getLong(cursor1, "sku_id") else 0L
            cursor1.close()
        } else {
            sku_id = 0L
        }
        if (product_id == 0L && sku_id == 0L) {
            AppUtils.toast(activity, 2131953611)
        } else {
            // The key has the same form as the tag set in createOrEditProductListRow, which lets
            // findRowView find a row added earlier. Scanning the same product twice in the panel
            // adds it once and then raises its count to 2.
            val strId = if (product_id > 0L) "product$product_id" else "sku$sku_id"
            val viewRecord = findRowView(strId)
            if (viewRecord != null) {
                // The row's position in the container counts only rows not removed, and is mapped
                // to its index in structs. The swap listener in refreshRowNumbers keeps both lists
                // in the same order.
                val struct = structs[structIndexOfRow(container.indexOfChild(viewRecord))]
                struct.count = struct.count + 1
                createOrEditProductListRow(activity, viewRecord, struct)
                return
            }
            if (isSelectPanel) {
                val sv = activity.findViewById<NestedScrollView>(2131362553)
                val insertedView = addProductRow(strId)
                // Posting the scroll lets it run after the newly added row has been laid out.
                sv.post { sv.smoothScrollTo(0, insertedView.y.toInt()) }
            } else {
                loadProductInPopup(activity, null, null, strId)
            }
        }
    }

    /**
     * Tax counts only on ActivityAddOrEditBuySell with tax not locked, or on
     * ActivityPreInvoiceMaker, and there it follows the checkbox. Every other activity gets false.
     * The checkbox is read on each call, so totals follow its state at the moment of calculation.
     */
    fun isTaxEnabled(): Boolean {
        val root = activity
        if (root is ActivityAddOrEditBuySell) {
            if (!root.isTaxLocked()) {
                return root.chkHaveTax.isChecked
            }
        } else if (root is ActivityPreInvoiceMaker) {
            return root.chkHaveTax.isChecked
        }
        return false
    }

    /**
     * Maps a container position to a structs index by skipping removed structs. For structs [A, B
     * removed, C], position 1 gives index 2, which is C. A position at or past the number of
     * active structs throws.
     */
    private fun structIndexOfRow(position: Int): Int =
        structs.indices.filter { !structs[it].is_remove }[position]

    /**
     * Renumbers every row label as the label text plus the position starting at 1. Children
     * without the label view, such as the empty-message TextView, are skipped.
     */
    fun refreshRowNumbers() {
        activity.runOnUiThread {
            // Each call sets the listener again. A drag swaps the two structs along with the
            // views, so the order of rows not removed in structs keeps matching the container,
            // and the two rows are renumbered.
            container.setOnViewSwapListener { firstView, firstPosition, secondView, secondPosition ->
                Collections.swap(structs, structIndexOfRow(firstPosition), structIndexOfRow(secondPosition))
                // Only the two swapped rows are relabelled here: the second view takes the first
                // position's number and the first view takes the second's.
                secondView.findViewById<VerticalTextView>(2131362850)
                    .setTextAndRedraw(activity.getString(2131953739) + " " + (firstPosition + 1))
                firstView.findViewById<VerticalTextView>(2131362850)
                    .setTextAndRedraw(activity.getString(2131953739) + " " + (secondPosition + 1))
                firstView.invalidate()
            }
            val total = container.childCount
            for (index in 0 until total) {
                val vtv = container.getChildAt(index).findViewById<VerticalTextView>(2131362850)
                if (vtv != null) {
                    vtv.setText(activity.getString(2131953739) + " " + (index + 1))
                    vtv.invalidate()
                }
            }
        }
    }

    /**
     * Per-unit price after discount and tax. For fee 1000 with off_percent 10 the discount is 100,
     * and with tax 9 enabled the tax is 900 × 9 / 100 = 81, giving 981.
     */
    fun getFinalFee(struct: ListStruct): Double {
        val off = getOff(struct)
        val tax = getTax(struct)
        return AppUtils.sum(struct.fee, -off, tax)
    }

    /**
     * A positive off_percent overrides the fixed off amount; at 0 or below the fixed amount is
     * used as it stands.
     */
    fun getOff(struct: ListStruct): Double {
        val off = struct.off
        return if (struct.off_percent > 0.0) struct.fee * struct.off_percent / 100 else off
    }

    /**
     * Tax is taken on the already discounted fee, and is 0 when tax is disabled or the struct's
     * rate is not positive.
     */
    fun getTax(struct: ListStruct): Double {
        if (!isTaxEnabled()) return 0.0
        return if (struct.tax > 0.0) AppUtils.sum(struct.fee, -getOff(struct)) * struct.tax / 100 else 0.0
    }

    /**
     * Searches from the end, starting one past the last child, where getChildAt gives null and the
     * null check skips it. With several matching rows the one lowest in the list wins. Untagged
     * views compare as the text "null".
     */
    fun findRowView(item_id: String): View? {
        for (index in container.childCount downTo 0) {
            if (container.getChildAt(index) != null && item_id == "" + container.getChildAt(index).tag) {
                return container.getChildAt(index)
            }
        }
        return null
    }

    /**
     * Recreates one view per active struct in structs order. A positive product_id makes a product
     * row, which also covers skus because their product_id is filled in, then service, then
     * invoice cost, and anything else becomes a Yehoi row.
     */
    fun rebuildRows() {
        container.removeAllViews()
        for (struct in structs) {
            if (!struct.is_remove) {
                if (struct.product_id > 0L) {
                    createOrEditProductListRow(activity, null, struct)
                    continue
                }
                if (struct.service_id > 0L) {
                    createOrEditServiceListRow(activity, null, struct)
                    continue
                }
                if (struct.invoice_cost_id > 0L) {
                    createOrEditInvoiceCostListRow(activity, null, struct)
                    continue
                }
                createOrEditYehoiListRow(activity, null, struct)
            }
        }
        showEmptyMessage()
        updateSummary()
    }

    /**
     * With struct_item null, a new struct is filled from the invoice cost record and added on
     * confirm. Otherwise the given struct is edited and the_view redrawn, and invoice_cost_id is
     * not used, so row clicks pass 0.
     */
    fun loadInvoiceCostInPopup(activity: Activity, the_view: View?, struct_item: ListStruct?, invoice_cost_id: Long) {
        val current = dialog
        if (current != null && current.isShowing) return
        val popUpView = activity.layoutInflater.inflate(2131558624, null)
        dialog = PopUps.bottomSheet(activity, popUpView)
        val alerts = popUpView.findViewById<LinearLayout>(2131362272)
        val txtTitle = popUpView.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
        txtTitle.text = activity.getText(2131952656)
        if (!activity.isFinishing) dialog!!.show()

        var is_reset_any_fields = false
        val struct: ListStruct
        if (struct_item == null) {
            struct = ListStruct()
            is_reset_any_fields = true
        } else {
            struct = struct_item
        }
        if (is_reset_any_fields) {
            val rec1 = Records.getInvoiceCost(invoice_cost_id)
            struct.invoice_cost_id = rec1.invoiceCostId
            struct.name = rec1.name
            struct.unit = rec1.unit
            struct.invoice_info = rec1.invoiceInfo
            struct.fee = rec1.price
            struct.count = 1.0
            struct.invoice_info = rec1.invoiceInfo
        }

        val txtName = FormFieldView(activity, alerts, AppUtils.formatName(struct.name), title = activity.getString(2131952155))
        val edtCount = MyEditText(activity, alerts, "" + struct.count, struct.unit, inputType = MyEditText.typeNumber())
        val edtPrice = MyEditText(activity, alerts, "" + struct.fee, activity.getString(2131952159) + " (" + currency + ")", inputType = MyEditText.typeNumber())
        val edtDiscountPrice = MyEditText(activity, alerts, "" + struct.off, activity.getString(2131953314) + " (" + currency + ")", inputType = MyEditText.typeNumber())
        val edtInvoiceInfo = MyEditText(activity, alerts, "" + struct.invoice_info, activity.getString(2131952901))
        // The icon opens the invoice cost record's own editor, and struct.invoice_cost_id decides
        // which record opens.
        txtName.addIconButton(2131952767) { InvoiceCostTable.openEdit(activity, struct.invoice_cost_id) }

        val textSize = AppUtils.getDimension(2131165194)
        // The button label tells a new row from an edit of an existing one.
        val txtBtnAdd = activity.getString(if (is_reset_any_fields) 2131951787 else 2131953755)
        MyBtn(activity, alerts, text = txtBtnAdd) {
            // Confirm copies the fields into the struct. Invoice costs have only a fixed discount,
            // and off_percent is left untouched.
            struct.off = edtDiscountPrice.double
            struct.fee = edtPrice.double
            struct.count = edtCount.double
            struct.invoice_info = edtInvoiceInfo.string
            struct.is_edited = true
            if (is_reset_any_fields) {
                structs.add(struct)
                createOrEditInvoiceCostListRow(activity, null, struct)
            } else {
                createOrEditInvoiceCostListRow(activity, the_view, struct)
            }
            dialog?.dismiss() ?: Unit
        }.textViewTitle.textSize = textSize
        AppUtils.applyFont(popUpView as ViewGroup)
    }

    /**
     * Adds an invoice cost row without a popup. A negative price or count falls back to the stored
     * price and to 1, so addItem's typed values are kept when they are 0 or more.
     */
    fun addInvoiceCostRow(invoice_cost_id: Long, count: Double, price: Double): View {
        val struct = ListStruct()
        val cursor = SupermarketApp.getDatabase()
            .rawQuery("SELECT * FROM invoice_cost WHERE invoice_cost_id = $invoice_cost_id LIMIT 1", null)
        if (cursor.moveToFirst()) {
            struct.name = Extensions.getString(cursor, "name")
            struct.selectedPriceColumName = "price"
            struct.invoice_cost_id = Extensions.getLong(cursor, "invoice_cost_id")
            struct.unit = Extensions.getString(cursor, "unit")
            struct.fee = if (!(price >= 0.0)) Extensions.getDouble(cursor, struct.selectedPriceColumName) else price
            struct.invoice_info = Extensions.getString(cursor, "invoice_info")
            struct.haveSubProduct = false
            struct.count = if (!(count >= 0.0)) 1.0 else count
            struct.is_edited = true
        }
        cursor.close()
        structs.add(struct)
        return createOrEditInvoiceCostListRow(activity, null, struct)
    }

    /**
     * Forwards to loadProductInPopup without a dialog, so it returns early while another sheet is
     * open.
     */
    fun addItemFromCode(activity: ActivityRoot, the_view: View?, struct_item: ListStruct?, product_sku_id: String) =
        loadProductInPopup(activity, the_view, struct_item, product_sku_id)

    /**
     * product_sku_id is "product<id>" or "sku<id>" for a new item, or "" when a row is edited, in
     * which case the struct keeps its fields. A non-null dialog_item reuses the open sheet and
     * popUpLayout, after the caller has emptied its alert list.
     */
    fun loadProductInPopup(
        activity: ActivityRoot,
        the_view: View?,
        struct_item: ListStruct?,
        product_sku_id: String,
        dialog_item: Dialog? = null
    ) {
        if (dialog_item == null) {
            val current = dialog
            if (current != null && current.isShowing) return
        }
        if (dialog_item == null) {
            popUpLayout = activity.layoutInflater.inflate(2131558624, null)
            dialog = PopUps.bottomSheet(activity, popUpLayout)
        } else {
            dialog = dialog_item
        }

        val alerts = popUpLayout.findViewById<LinearLayout>(2131362272)
        val txtTitle = popUpLayout.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
        txtTitle.text = activity.getText(2131952688)
        if (!activity.isFinishing) dialog!!.show()

        var is_reset_any_fields = false
        val struct: ListStruct
        if (struct_item == null) {
            struct = ListStruct()
            is_reset_any_fields = true
            // The new struct takes its id from the key here; the branches below parse the same key
            // again before reading the record.
            if (product_sku_id.startsWith("product")) {
                struct.product_id = product_sku_id.replace("product", "").toLong()
            }
            if (product_sku_id.startsWith("sku")) {
                struct.sku_id = product_sku_id.replace("sku", "").toLong()
            }
        } else {
            struct = struct_item
        }

        // A sku is named from its product plus the sku name, and its unit comes from the product
        // with a default string when the product has none.
        if (product_sku_id.startsWith("sku")) {
            struct.sku_id = Extensions.parseLong(product_sku_id.replace("sku", ""))
            if (is_reset_any_fields) {
                val cursor = SupermarketApp.getDatabase()
                    .rawQuery("SELECT * FROM sku WHERE sku_id = " + struct.sku_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    struct.product_id = Extensions.getLong(cursor, "product_id")
                    struct.name = Product.getName(struct.product_id) + " " + SkuQueries.getName(struct.sku_id)
                    struct.unit = Product.getUnitOrDefault(struct.product_id, activity.getString(2131952167))
                    // The price column follows isBuy, so a sale reads sell_price and a purchase
                    // reads buy_price.
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    struct.fee = Extensions.getDouble(cursor, struct.selectedPriceColumName)
                    struct.count = 1.0
                    struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                }
                cursor.close()
            }
        } else if (product_sku_id.startsWith("product")) {
            struct.product_id = Extensions.parseLong(product_sku_id.replace("product", ""))
            if (is_reset_any_fields) {
                val cursor = SupermarketApp.getDatabase()
                    .rawQuery("SELECT * FROM product WHERE product_id = " + struct.product_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    struct.name = Extensions.getString(cursor, "name")
                    // A non-zero zarib makes the product offer a sub unit, which enables the unit
                    // toggle further down.
                    struct.haveSubProduct = !(Extensions.getDouble(cursor, "zarib") == 0.0)
                    struct.unit = Extensions.getString(cursor, "unit")
                    struct.sub_unit = Extensions.getString(cursor, "unit_sub")
                    // An empty unit is replaced by a default string so the count hint and row
                    // label are never blank.
                    if (struct.unit.length == 0) struct.unit = activity.getString(2131952167)
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    struct.fee = Extensions.getDouble(cursor, struct.selectedPriceColumName)
                    struct.count = 1.0
                    struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                }
                cursor.close()
            }
        }

        // The rate is re-read from the product on every opening, edits included, so an edited row
        // follows the current product record. For skus the sku's product_id is used.
        struct.tax = Product.getTax(struct.product_id)

        val isHaveMultiStore = PremiumManager.hasMultiStore()

        val txtName = FormFieldView(activity, alerts, AppUtils.formatName(struct.name), title = activity.getString(2131953602))
        // The count hint shows the sub unit while the struct is in sub-unit mode.
        val edtCount = MyEditText(
            activity,
            text = "" + struct.count,
            hint = if (struct.isSub) struct.sub_unit else struct.unit,
            inputType = MyEditText.typeNumber()
        )
        val txtStore = FormFieldView(activity, title = activity.getString(2131954065))
        ViewFactory.addRow(activity, alerts, txtStore, edtCount)

        // Under the buy price restriction the field starts empty, and confirm then stores whatever
        // the field holds as the fee.
        val edtPrice = MyEditText(activity, text = "" + struct.fee, inputType = MyEditText.typeNumber())
        if (isBuy) {
            if (MarketerPermissions.hasRestriction(MarketerPermissions.hideBuyPriceKey(), struct.product_id)) {
                edtPrice.setText("")
            }
        }
        setPriceHint(struct, edtPrice, activity)

        // On the sell side the icon switches between the first and second sell price, kept
        // separately for sub units and for skus versus products. Any column other than the second
        // price moves to the second, so "sell_price" becomes "sell_price2". The fee itself changes
        // only on confirm.
        if (!isBuy) {
            // switch between the first and the second sell price
            edtPrice.addIconButton(2131952733) {
                if (struct.isSub) {
                    if (struct.selectedPriceColumName == "sell_price_sub2") {
                        struct.selectedPriceColumName = "sell_price_sub"
                        edtPrice.setText(Product.getSellPriceSub(struct.product_id))
                    } else {
                        struct.selectedPriceColumName = "sell_price_sub2"
                        edtPrice.setText(Product.getSellPriceSub2(struct.product_id))
                    }
                } else if (struct.selectedPriceColumName == "sell_price2") {
                    struct.selectedPriceColumName = "sell_price"
                    if (struct.sku_id > 0L) {
                        edtPrice.setText(SkuQueries.getSellPrice(struct.sku_id))
                    } else {
                        edtPrice.setText(Product.getSellPrice(struct.product_id))
                    }
                } else {
                    struct.selectedPriceColumName = "sell_price2"
                    if (struct.sku_id > 0L) {
                        edtPrice.setText(SkuQueries.getSellPrice2(struct.sku_id))
                    } else {
                        edtPrice.setText(Product.getSellPrice2(struct.product_id))
                    }
                }
                setPriceHint(struct, edtPrice, activity)
            }
        }

        // Writes the field's value into the struct's currently selected price column on the sku or
        // product record, then hides itself.
        val btnPreservePrice: DotTextView = edtPrice.addIconButton(2131952749) { v ->
            v.visibility = View.GONE
            AppUtils.toast(activity, 2131953564)
            if (struct.sku_id > 0L) {
                SkuQueries.updatePrice(struct.sku_id, struct.selectedPriceColumName, edtPrice.double)
            } else {
                Product.updatePrice(struct.product_id, struct.selectedPriceColumName, edtPrice.double)
            }
        }
        btnPreservePrice.visibility = View.GONE
        edtPrice.setOnChange {
            // The save icon shows only while the field differs from struct.fee.
            btnPreservePrice.visibility = if (edtPrice.double != struct.fee) View.VISIBLE else View.GONE
        }

        // The picked date is written into the struct at once, before confirm. The field is hidden
        // outside the buy side.
        val edtExpire = MyDateView(
            activity,
            title = activity.getString(2131952466),
            mode = MyDateView.modeDate,
            clearBtnVisibility = true
        ) { date, _, _ -> struct.expire_date = date }
        edtExpire.bg_color = activity.getColorCompat(2131099712)
        ViewFactory.addRow(activity, alerts, edtExpire, edtPrice)
        edtExpire.invalidate()

        // Both discount forms are shown; a positive percent overrides the fixed amount in
        // calcProductSum and getOff.
        val edtDiscountPrice = MyEditText(
            activity,
            text = "" + struct.off,
            hint = activity.getString(2131953314) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )
        val edtDiscountPersent = MyEditText(
            activity,
            text = "" + struct.off_percent,
            hint = activity.getString(2131953320),
            inputType = MyEditText.typeNumber()
        )
        ViewFactory.addRow(activity, alerts, edtDiscountPersent, edtDiscountPrice)
        ViewFactory.createText(activity, alerts, activity.getString(2131953319), 2131100469)

        val edtInvoiceInfo = MyEditText(activity, alerts, "" + struct.invoice_info, activity.getString(2131952901))

        // New rows start in the default store, while edited rows keep the store already chosen.
        if (is_reset_any_fields) struct.store_id = StoreTable.getDefaultStoreId()
        if (!isHaveMultiStore) txtStore.visibility = View.GONE
        showProductStock(isHaveMultiStore, txtStore, struct, activity, txtName)

        // The store picker is filtered by the item's key, and the stock line is refreshed for the
        // chosen store.
        txtStore.setOnClickListener {
            val filter = if (struct.sku_id > 0L) "sku" + struct.sku_id else "product" + struct.product_id
            ActivitySelectList.startSelectionWithIntent(activity, "store", filter = filter) { storeId ->
                struct.store_id = storeId
                showProductStock(isHaveMultiStore, txtStore, struct, activity, txtName)
            }
        }

        // The toggle flips sub-unit mode, reloads the matching buy or sell column into struct.fee
        // and the field at once, and swaps the count hint. The restriction check uses the buy key
        // on the buy side and the sell key otherwise.
        if (struct.haveSubProduct) {
            val txtCategory2 = txtName.addButton(activity.getString(2131952069), 2131952733) {
                struct.isSub = !struct.isSub
                struct.is_edited = true
                if (struct.isSub) {
                    struct.selectedPriceColumName = if (isBuy) "buy_price_sub" else "sell_price_sub"
                    struct.fee = Product.getDoubleByColumn(struct.selectedPriceColumName, struct.product_id)
                    edtPrice.setText(struct.fee)
                    edtCount.setHintDescByAnim(struct.sub_unit)
                } else {
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    struct.fee = Product.getDoubleByColumn(struct.selectedPriceColumName, struct.product_id)
                    edtPrice.setText(struct.fee)
                    edtCount.setHintDescByAnim(struct.unit)
                }
                if (MarketerPermissions.hasRestriction(if (isBuy) MarketerPermissions.hideBuyPriceKey() else MarketerPermissions.hideSellPriceKey(), struct.product_id)) {
                    edtPrice.setText("")
                }
                setPriceHint(struct, edtPrice, activity)
            }.findViewById<TextView>(2131362723)
            if (struct.isSub && txtCategory2 != null) {
                txtCategory2.text = activity.getString(2131952068)
            }
        }
        // Opens the sku editor for sku rows and the product editor otherwise.
        txtName.addIconButton(2131952767) {
            if (struct.sku_id > 0L) {
                SkuQueries.openEdit(activity, struct.sku_id)
            } else {
                Product.openEdit(activity, struct.product_id)
            }
        }

        val txtSum = ViewFactory.createText(activity, alerts, "", 2131099708, gravity = Gravity.CENTER)
        // All four fields recompute the same preview total, so any of them changes it at once.
        edtPrice.setOnChange { calcProductSum(edtDiscountPrice, edtDiscountPersent, edtPrice, struct, edtCount, txtSum, activity) }
        edtDiscountPrice.setOnChange { calcProductSum(edtDiscountPrice, edtDiscountPersent, edtPrice, struct, edtCount, txtSum, activity) }
        edtDiscountPersent.setOnChange { calcProductSum(edtDiscountPrice, edtDiscountPersent, edtPrice, struct, edtCount, txtSum, activity) }
        edtCount.setOnChange { calcProductSum(edtDiscountPrice, edtDiscountPersent, edtPrice, struct, edtCount, txtSum, activity) }

        if (!isBuy) edtExpire.visibility = View.GONE

        val btnContainer = LinearLayout(activity)
        btnContainer.orientation = LinearLayout.HORIZONTAL
        btnContainer.gravity = Gravity.CENTER
        btnContainer.setPadding(0, 20, 0, 20)
        alerts.addView(btnContainer)

        val txtBtnAdd = activity.getString(if (is_reset_any_fields) 2131951774 else 2131953755)
        // Confirm saves the fields and adds or redraws the row, then drops this key from
        // pendingItems. If keys remain, the same sheet is rebuilt for the next one; otherwise it
        // closes. Selecting product1 and sku5 shows product1, then sku5, then closes. When
        // editing, the key "" is simply not found.
        MyBtn(activity, btnContainer, text = txtBtnAdd) {
            struct.off = edtDiscountPrice.double
            struct.off_percent = edtDiscountPersent.double
            struct.fee = edtPrice.double
            struct.count = edtCount.double
            struct.invoice_info = edtInvoiceInfo.string
            struct.is_edited = true
            if (is_reset_any_fields) {
                structs.add(struct)
                createOrEditProductListRow(activity, null, struct)
            } else {
                createOrEditProductListRow(activity, the_view, struct)
            }
            pendingItems.remove(product_sku_id)
            if (pendingItems.size > 0) {
                alerts.removeAllViews()
                loadProductInPopup(activity, null, null, pendingItems[0], dialog)
            } else {
                dialog!!.dismiss()
            }
        }

        // With more than one pending key, an outlined button goes first in the row. It adds every
        // pending key, the current one included, with stored prices and a count of 1, then closes.
        val btnCount = ViewFactory.createText(activity, alerts, "", 2131100469, gravity = Gravity.CENTER)
        btnCount.text = "" + pendingItems.size
        if (pendingItems.size <= 1) {
            btnCount.visibility = View.GONE
        } else {
            btnContainer.addView(MyBtn(activity, type = MyBtn.typeOutlined, text = activity.getString(2131951724)) {
                for (strProduct2 in pendingItems) {
                    addProductRow(strProduct2)
                }
                pendingItems.clear()
                dialog!!.dismiss()
            }, 0)
        }

        // Focus starts on count and the preview total is drawn once before any edit.
        edtCount.editText.requestFocus()
        calcProductSum(edtDiscountPrice, edtDiscountPersent, edtPrice, struct, edtCount, txtSum, activity)
        AppUtils.applyFont(popUpLayout as ViewGroup)
    }

    /**
     * In multi-store mode the store name is shown and the stock line goes under the store field;
     * otherwise it goes under the name. The sell price restriction skips the stock line. Skus show
     * one count, and products show the main unit plus the sub-unit amount when haveSubProduct is
     * set.
     */
    private fun showProductStock(
        isHaveMultiStore: Boolean,
        txtStore: FormFieldView,
        struct: ListStruct,
        activity: ActivityRoot,
        txtName: FormFieldView
    ) {
        if (isHaveMultiStore) {
            txtStore.setTextContent(StoreTable.getName(struct.store_id))
        }
        if (MarketerPermissions.hasRestriction(MarketerPermissions.hideSellPriceKey(), struct.product_id)) return
        var stock = activity.getString(2131952883) + ": "
        if (struct.sku_id > 0L) {
            val count = StockQueries.getSkuStock(struct.sku_id, struct.store_id)
            stock = stock + PriceFormatter.format(count) + " " + struct.unit
        } else if (struct.product_id > 0L) {
            val pair = StockQueries.getProductStock(struct.product_id, struct.store_id)
            stock = stock + PriceFormatter.format(pair.first) + " " + struct.unit
            if (struct.haveSubProduct) {
                stock = stock + " " + activity.getString(2131951868) + " " + PriceFormatter.formatHtml(pair.second) + " " +
                        struct.sub_unit
            }
        }
        if (isHaveMultiStore) {
            txtStore.setDescText1(AppUtils.formatDisplayText(stock))
        } else {
            txtName.setDescText1(AppUtils.formatDisplayText(stock))
        }
    }

    /**
     * Sets the price field's label from the selected column. Any other column, such as "price",
     * leaves the hint unchanged.
     */
    private fun setPriceHint(struct: ListStruct, edtPrice: MyEditText, activity: ActivityRoot) {
        when (struct.selectedPriceColumName) {
            "sell_price_sub" -> edtPrice.setHintDesc(activity.getString(2131953875) + " (" + currency + ")")
            "buy_price" -> edtPrice.setHintDesc(activity.getString(2131952001) + " (" + currency + ")")
            "sell_price" -> edtPrice.setHintDesc(activity.getString(2131953872) + " (" + currency + ")")
            "sell_price2" -> edtPrice.setHintDesc(activity.getString(2131953873) + " (" + currency + ")")
            "sell_price_sub2" -> edtPrice.setHintDesc(activity.getString(2131953876) + " (" + currency + ")")
            "buy_price_sub" -> edtPrice.setHintDesc(activity.getString(2131952003) + " (" + currency + ")")
            else -> {}
        }
    }

    /**
     * Works from the popup fields, not the struct. Price 2000 with 5 percent gives a discount of
     * 100 and a fee of 1900; tax 10 makes it 2090, and count 3 gives 6270. A total of 0 or less
     * hides the line. The summary is not updated here.
     */
    fun calcProductSum(
        edtDiscountPrice: MyEditText,
        edtDiscountPersent: MyEditText,
        edtPrice: MyEditText,
        struct: ListStruct,
        edtCount: MyEditText,
        txtSum: TextView,
        activity: ActivityRoot
    ): Double {
        val discount = edtDiscountPrice.double
        val off = if (edtDiscountPersent.double > 0.0) edtDiscountPersent.double / 100 * edtPrice.double else discount
        val fee = AppUtils.sum(edtPrice.double, -off)
        val sum = (if (isTaxEnabled() && struct.tax > 0.0) AppUtils.sum(fee, struct.tax / 100 * fee) else fee) *
                edtCount.double
        if (sum > 0.0) {
            txtSum.visibility = View.VISIBLE
            txtSum.text = Html.fromHtml(activity.getString(2131953741) + " : " + PriceFormatter.formatHtml(sum) + " " + currency)
        } else {
            txtSum.visibility = View.GONE
        }
        return sum
    }

    /**
     * Invoice cost rows show (fee − off) × count with no tax, for example (500 − 50) × 2 = 900,
     * then refresh the summary and the owner.
     */
    fun showInvoiceCostRowSum(struct: ListStruct, txtSum: TextView, activity: Activity) {
        val sum = AppUtils.sum(struct.fee, -struct.off) * struct.count
        txtSum.text = Html.fromHtml(activity.getString(2131953741) + ": " + PriceFormatter.formatHtml(sum) + " " + currency)
        updateSummary()
        updateSum()
    }

    /**
     * Product popup for return screens. A positive inout_id loads a back-attach record, which
     * supplies the item key and a preset fee, and the stored price fills the fee only while it is
     * still 0. There is no discount, tax, expiry or price switching, and the preview is price ×
     * count.
     */
    fun loadProductInPopup_only_back_product(
        activity: ActivityRoot,
        the_view: View?,
        struct_item: ListStruct?,
        product_sku_id: String,
        inout_id: Long = 0L,
        dialog_item: Dialog? = null
    ) {
        if (dialog_item == null) {
            val current = dialog
            if (current != null && current.isShowing) return
        }
        if (dialog_item == null) {
            popUpLayout = activity.layoutInflater.inflate(2131558624, null)
            dialog = PopUps.bottomSheet(activity, popUpLayout)
        } else {
            dialog = dialog_item
        }

        val alerts = popUpLayout.findViewById<LinearLayout>(2131362272)
        val txtTitle = popUpLayout.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
        txtTitle.text = activity.getText(2131952688)
        if (!activity.isFinishing) dialog!!.show()

        var strProduct2 = product_sku_id
        var is_reset_any_fields = false
        val struct: ListStruct
        if (struct_item == null) {
            struct = ListStruct()
            is_reset_any_fields = true
        } else {
            struct = struct_item
        }

        if (inout_id > 0L) {
            // The record's sku id is preferred over its product id when building the key, and its
            // price is placed in the fee before the lookup below.
            val pb = Records.getBackAttach(inout_id)
            strProduct2 = if (pb.skuId > 0L) "sku" + pb.skuId else "product" + pb.productId
            struct.fee = pb.price
            struct.back_attach_id = inout_id
        }

        if (strProduct2.startsWith("sku")) {
            struct.sku_id = Extensions.parseLong(strProduct2.replace("sku", ""))
            if (is_reset_any_fields) {
                val cursor = SupermarketApp.getDatabase()
                    .rawQuery("SELECT * FROM sku WHERE sku_id = " + struct.sku_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    struct.sku_id = Extensions.getLong(cursor, "sku_id")
                    struct.product_id = Extensions.getLong(cursor, "product_id")
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    struct.name = Product.getName(struct.product_id) + " " + SkuQueries.getName(struct.sku_id)
                    struct.unit = Product.getUnitOrDefault(struct.product_id, activity.getString(2131952167))
                    // The check keeps a price preset from the back-attach record instead of the
                    // stored one.
                    if (struct.fee == 0.0) {
                        struct.fee = Extensions.getDouble(cursor, struct.selectedPriceColumName)
                    }
                    struct.count = 1.0
                    struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                    // Under the buy price restriction the fee is cleared to 0, even one preset
                    // from the back-attach record.
                    if (isBuy) {
                        if (MarketerPermissions.hasRestriction(MarketerPermissions.hideBuyPriceKey(), struct.product_id)) {
                            struct.fee = 0.0
                        }
                    }
                }
                cursor.close()
            }
        } else if (strProduct2.startsWith("product")) {
            struct.product_id = Extensions.parseLong(strProduct2.replace("product", ""))
            if (is_reset_any_fields) {
                val cursor = SupermarketApp.getDatabase()
                    .rawQuery("SELECT * FROM product WHERE product_id = " + struct.product_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    struct.name = Extensions.getString(cursor, "name")
                    struct.haveSubProduct = !(Extensions.getDouble(cursor, "zarib") == 0.0)
                    struct.unit = Extensions.getString(cursor, "unit")
                    struct.sub_unit = Extensions.getString(cursor, "unit_sub")
                    if (struct.unit.length == 0) struct.unit = activity.getString(2131952167)
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    if (struct.fee == 0.0) {
                        struct.fee = Extensions.getDouble(cursor, struct.selectedPriceColumName)
                    }
                    struct.count = 1.0
                    struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                    if (isBuy) {
                        if (MarketerPermissions.hasRestriction(MarketerPermissions.hideBuyPriceKey(), struct.product_id)) {
                            struct.fee = 0.0
                        }
                    }
                }
                cursor.close()
            }
        }

        val isHaveMultiStore = PremiumManager.hasMultiStore()

        val txtName = FormFieldView(activity, alerts, AppUtils.formatName(struct.name), title = activity.getString(2131953602))
        val edtCount = MyEditText(
            activity,
            text = "" + struct.count,
            hint = if (struct.isSub) struct.sub_unit else struct.unit,
            inputType = MyEditText.typeNumber()
        )
        val txtStore = FormFieldView(activity, title = activity.getString(2131954065))
        ViewFactory.addRow(activity, alerts, txtStore, edtCount)
        val edtPrice = MyEditText(
            activity,
            alerts,
            "" + struct.fee,
            activity.getString(2131951925) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )

        // New rows start in the default store; edited rows keep their store.
        if (is_reset_any_fields) struct.store_id = StoreTable.getDefaultStoreId()
        if (!isHaveMultiStore) txtStore.visibility = View.GONE
        showBackProductStock(isHaveMultiStore, txtStore, struct, activity, txtName)

        txtStore.setOnClickListener {
            val filter = if (struct.sku_id > 0L) "sku" + struct.sku_id else "product" + struct.product_id
            ActivitySelectList.startSelectionWithIntent(activity, "store", filter = filter) { storeId ->
                struct.store_id = storeId
                showBackProductStock(isHaveMultiStore, txtStore, struct, activity, txtName)
            }
        }

        if (struct.haveSubProduct) {
            // Unlike the other product popup, this toggle also relabels its own button on every
            // tap. The price restriction is always checked with the sell price key.
            val txtCategory2 = txtName.addButton(activity.getString(2131952069), 2131952733) { v ->
                val txtCategory: TextView? = v?.findViewById(2131362723)
                struct.isSub = !struct.isSub
                struct.is_edited = true
                if (struct.isSub) {
                    struct.selectedPriceColumName = if (isBuy) "buy_price_sub" else "sell_price_sub"
                    struct.fee = Product.getDoubleByColumn(struct.selectedPriceColumName, struct.product_id)
                    edtPrice.setText(struct.fee)
                    edtCount.setHintDescByAnim(struct.sub_unit)
                    if (txtCategory != null) txtCategory.text = activity.getString(2131952068)
                } else {
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    struct.fee = Product.getDoubleByColumn(struct.selectedPriceColumName, struct.product_id)
                    edtPrice.setText(struct.fee)
                    edtCount.setHintDescByAnim(struct.unit)
                    if (txtCategory != null) txtCategory.text = activity.getString(2131952069)
                }
                if (MarketerPermissions.hasRestriction(MarketerPermissions.hideSellPriceKey(), struct.product_id)) {
                    edtPrice.setText("")
                }
            }.findViewById<TextView>(2131362723)
            if (struct.isSub && txtCategory2 != null) {
                txtCategory2.text = activity.getString(2131952068)
            }
        }

        val txtSum = ViewFactory.createText(activity, alerts, "", 2131099708, gravity = Gravity.CENTER)
        // Both fields recompute the preview, and calcBackProductSum also refreshes the summary,
        // which is still built from the saved structs.
        edtPrice.setOnChange { calcBackProductSum(edtPrice, edtCount, txtSum, activity) }
        edtCount.setOnChange { calcBackProductSum(edtPrice, edtCount, txtSum, activity) }

        val btnContainer = LinearLayout(activity)
        btnContainer.orientation = LinearLayout.HORIZONTAL
        btnContainer.gravity = Gravity.CENTER
        btnContainer.setPadding(0, 20, 0, 20)
        alerts.addView(btnContainer)

        val txtBtnAdd = activity.getString(if (is_reset_any_fields) 2131951774 else 2131953755)
        MyBtn(activity, btnContainer, text = txtBtnAdd) {
            // On return screens the row keeps the inout id this popup was opened with; an edited
            // row, opened with 0, keeps its own.
            if (isBack && inout_id > 0L) struct.back_attach_id = inout_id
            struct.count = edtCount.double
            struct.fee = edtPrice.double
            struct.is_edited = true
            if (is_reset_any_fields) {
                structs.add(struct)
                createOrEditProductListRow(activity, null, struct)
            } else {
                createOrEditProductListRow(activity, the_view, struct)
            }
            // The key removed is the one after back-attach substitution, and later items open with
            // inout_id 0, so their price comes from the stored record.
            pendingItems.remove(strProduct2)
            if (pendingItems.size > 0) {
                // open the next selected item in the same popup
                alerts.removeAllViews()
                loadProductInPopup_only_back_product(activity, null, null, pendingItems[0], 0L, dialog)
            } else {
                dialog!!.dismiss()
            }
        }

        // With several pending keys the outlined button adds them all, the current one included,
        // as rows without popups, then closes.
        val btnCount = ViewFactory.createText(activity, alerts, "", 2131100469, gravity = Gravity.CENTER)
        btnCount.text = "" + pendingItems.size
        if (pendingItems.size <= 1) {
            btnCount.visibility = View.GONE
        } else {
            btnContainer.addView(MyBtn(activity, type = MyBtn.typeOutlined, text = activity.getString(2131951724)) {
                for (strProduct3 in pendingItems) {
                    addProductRow(strProduct3)
                }
                pendingItems.clear()
                dialog!!.dismiss()
            }, 0)
        }

        edtCount.editText.requestFocus()
        calcBackProductSum(edtPrice, edtCount, txtSum, activity)
        AppUtils.applyFont(popUpLayout as ViewGroup)
    }

    /**
     * Matches showProductStock, except that product stock is replaced entirely by
     * ProductHelper.formatQuantity, so that line carries no stock label prefix.
     */
    private fun showBackProductStock(
        isHaveMultiStore: Boolean,
        txtStore: FormFieldView,
        struct: ListStruct,
        activity: ActivityRoot,
        txtName: FormFieldView
    ) {
        if (isHaveMultiStore) {
            txtStore.setTextContent(StoreTable.getName(struct.store_id))
        }
        if (MarketerPermissions.hasRestriction(MarketerPermissions.hideSellPriceKey(), struct.product_id)) return
        var stock = activity.getString(2131952883) + ": "
        if (struct.sku_id > 0L) {
            val count = StockQueries.getSkuStock(struct.sku_id, struct.store_id)
            stock = stock + PriceFormatter.format(count) + " " + struct.unit
        } else if (struct.product_id > 0L) {
            val pair = StockQueries.getProductStock(struct.product_id, struct.store_id)
            stock = ProductHelper.formatQuantity(
                pair.first,
                pair.second,
                struct.unit,
                struct.sub_unit,
                Product.getZarib(struct.product_id)
            )
        }
        if (isHaveMultiStore) {
            txtStore.setDescText1(AppUtils.formatDisplayText(stock))
        } else {
            txtName.setDescText1(AppUtils.formatDisplayText(stock))
        }
    }

    /**
     * Plain price × count with no discount or tax; for example 1500 × 2 gives 3000. The summary is
     * refreshed on every call.
     */
    fun calcBackProductSum(edtPrice: MyEditText, edtCount: MyEditText, txtSum: TextView, activity: ActivityRoot): Double {
        val sum = edtPrice.double * edtCount.double
        if (sum > 0.0) {
            txtSum.visibility = View.VISIBLE
            txtSum.text = Html.fromHtml(activity.getString(2131953741) + " : " + PriceFormatter.formatHtml(sum) + " " + currency)
        } else {
            txtSum.visibility = View.GONE
        }
        updateSummary()
        return sum
    }

    /**
     * finalFee is fixed when the row is drawn, so picker taps change only the count. A finalFee of
     * 981 with count 3 shows 2943.
     */
    fun showProductRowSum(finalFee: Double, struct: ListStruct, txtSum: TextView, activity: ActivityRoot) {
        val sum = finalFee * struct.count
        txtSum.text = Html.fromHtml(activity.getString(2131953741) + ": " + PriceFormatter.formatHtml(sum) + " " + currency)
        updateSummary()
        updateSum()
    }

    /**
     * Totals cover active structs only: finalFee × count, discount × count, and the sum of counts.
     * Repeated sku or product ids are listed by name in a warning line.
     */
    fun updateSummary() {
        val addedIds = ArrayList<Long>()
        val addedSkuIds = ArrayList<Long>()
        var sum = 0.0
        var offSum = 0.0
        var countSum = 0.0
        var duplicates = ""
        // Each pair of active rows is compared once, because only an earlier row is checked
        // against a later one. addedIds makes each repeated id appear a single time in the
        // warning, whatever the number of copies. Sku ids are kept in a list of their own.
        for (struct in structs) {
            if (!struct.is_remove) {
                sum = AppUtils.sum(sum, getFinalFee(struct) * struct.count)
                offSum = AppUtils.sum(offSum, getOff(struct) * struct.count)
                countSum = AppUtils.sum(countSum, struct.count)
                for (other in structs) {
                    if (struct != other && !other.is_remove && structs.indexOf(struct) < structs.indexOf(other)) {
                        // A matching sku id skips the product comparison for that pair, so a
                        // repeated sku is named once as a sku.
                        if (struct.sku_id == other.sku_id && struct.sku_id > 0L && !addedSkuIds.contains(struct.sku_id)) {
                            duplicates = duplicates + struct.name + " , "
                            addedSkuIds.add(struct.sku_id)
                            continue
                        }
                        if (struct.product_id == other.product_id && other.product_id > 0L &&
                            !addedIds.contains(struct.product_id)
                        ) {
                            duplicates = duplicates + struct.name + " , "
                            addedIds.add(struct.product_id)
                        }
                    }
                }
            }
        }
        addedIds.clear()
        // The trailing separator is removed and the warning is given a colored label and a line
        // break.
        if (duplicates.length > 0) {
            duplicates = Extensions.colorize(activity.getString(2131953709)) + ": " +
                    AppUtils.replaceLast(duplicates, " , ", "") + "<br>"
        }
        val activeItems = structs.filter { !it.is_remove }
        // With no active row the summary is cleared and hidden rather than showing zeros.
        if (activeItems.size == 0) {
            summaryText.text = ""
            summaryText.visibility = View.GONE
        } else {
            summaryText.visibility = View.VISIBLE
            summaryText.text = Html.fromHtml(
                duplicates + SupermarketApp.getContext().getString(2131952167) + " : " + PriceFormatter.formatHtml(countSum) +
                        " " + SupermarketApp.getContext().getString(2131954189) + "<br>" +
                        SupermarketApp.getContext().getString(2131953740) + " : " + PriceFormatter.formatHtml(offSum) + " " +
                        currency + "<br>" + SupermarketApp.getContext().getString(2131954097) + " : " +
                        PriceFormatter.formatHtml(sum) + " " + currency
            )
        }
    }

    /**
     * When no active row exists, a centered TextView with a message for the mode is added. In four
     * modes a phrase inside the message is emphasized and highlighted, and a message that lacks
     * the phrase is left unchanged. Any other mode gets an empty message.
     */
    fun showEmptyMessage() {
        val activeItems = structs.filter { !it.is_remove }
        if (activeItems.size == 0) {
            val message: String
            if (mode == MODE_PURCHASE) {
                val text = activity.getString(2131951992)
                message = text.replace(
                    "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0631\u062f\u06cc\u062f",
                    Extensions.emphasize(Extensions.highlight("\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0631\u062f\u06cc\u062f"))
                )
            } else if (mode == MODE_SALE) {
                val text = activity.getString(2131953869)
                message = text.replace(
                    "\u0641\u0631\u0648\u062e\u062a\u06cc\u062f",
                    Extensions.emphasize(Extensions.highlight("\u0641\u0631\u0648\u062e\u062a\u06cc\u062f"))
                )
            } else if (mode == MODE_PURCHASE_RETURN) {
                val text = activity.getString(2131951917)
                message = text.replace(
                    "\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647\u200c\u0627\u06cc\u062f",
                    Extensions.emphasize(Extensions.highlight("\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647\u200c\u0627\u06cc\u062f"))
                )
            } else if (mode == MODE_SALE_RETURN) {
                val text = activity.getString(2131951933)
                message = text.replace(
                    "\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647 \u0634\u062f\u0647\u200c\u0627\u0646\u062f",
                    Extensions.emphasize(Extensions.highlight("\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647 \u0634\u062f\u0647\u200c\u0627\u0646\u062f"))
                )
            } else if (mode == MODE_OTHER) {
                message = activity.getString(2131952229)
            } else {
                message = ""
            }
            ViewFactory.createText(activity, container, message, gravity = Gravity.CENTER)
        }
    }

    /**
     * A lone TextView child is the empty message and is removed first. Passing the_view1 redraws
     * that row in place; null inflates a new row and appends it. The price list is rebuilt from
     * scratch each time, and a discount line appears only above 0.
     */
    fun createOrEditInvoiceCostListRow(activity: Activity, the_view1: View?, struct: ListStruct): View {
        if (container.childCount == 1 && container.getChildAt(0) is TextView) {
            container.removeAllViews()
        }
        val child: View = the_view1 ?: activity.layoutInflater.inflate(2131558625, null)
        val lytPrices1 = child.findViewById<LinearLayout>(2131362318)
        lytPrices1.removeAllViews()

        val textSub1 = AppUtils.getDimension(2131165194)
        lytPrices1.addView(ViewFactory.createText(activity, text = AppUtils.formatName(struct.name), textSize = textSub1))
        lytPrices1.addView(
            ViewFactory.createText(
                activity,
                text = activity.getString(2131952159) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                textSize = textSub1
            )
        )
        if (struct.off > 0.0) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953314) + ": " + PriceFormatter.formatHtml(struct.off) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            val textSub_1 = AppUtils.getDimension(2131165194)
            lytPrices1.addView(ViewFactory.createText(activity, text = struct.invoice_info, textSize = textSub_1))
        }

        val subSum = ViewFactory.createText(activity, text = "", textSize = textSub1)
        lytPrices1.addView(subSum)

        val npSelectedNumber = child.findViewById<MyNumberPicker>(2131362463)
        // Picker taps change the count by one, mark the struct edited and refresh the row total,
        // summary and owner.
        npSelectedNumber.setUpWork1 {
            struct.count = struct.count + 1
            struct.is_edited = true
            showInvoiceCostRowSum(struct, subSum, activity)
        }
        npSelectedNumber.setDownWork1 {
            struct.count = struct.count - 1
            struct.is_edited = true
            showInvoiceCostRowSum(struct, subSum, activity)
        }
        npSelectedNumber.setNumber(struct.count)
        npSelectedNumber.setExtra(struct.unit)

        showInvoiceCostRowSum(struct, subSum, activity)

        ViewFactory.decorateRow(activity, lytPrices1)
        // The edit popup is opened with id 0, which it does not use when editing.
        lytPrices1.setOnClickListener {
            loadInvoiceCostInPopup(activity, child, struct, 0L)
        }
        if (the_view1 == null) {
            // Only new rows are added. The numbered label doubles as the drag handle, which is
            // what refreshRowNumbers writes into.
            container.addDragView(child, child.findViewById<TextView>(2131362850))
        }
        refreshRowNumbers()
        AppUtils.applyFont(child as ViewGroup)
        updateSum()
        lytPrices1.setOnLongClickListener {
            // After confirmation the view is removed, while the struct stays in structs flagged
            // removed and edited. Numbering, the empty message and the totals are then refreshed.
            // Returning false reports the long press as not consumed.
            PopUps.showDialog(
                activity,
                activity.getString(2131951911),
                activity.getString(2131952313),
                activity.getString(2131954370),
                activity.getString(2131953256)
            ) {
                container.removeView(child)
                struct.is_remove = true
                struct.is_edited = true
                refreshRowNumbers()
                showEmptyMessage()
                updateSummary()
                updateSum()
            }
            false
        }
        return child
    }

    /**
     * The price label says return, buy or sell by mode, and on returns it has no currency.
     * Discount, tax and finalFee are computed once here and captured by the picker callbacks, so
     * they hold until the row is redrawn. Only new rows are appended.
     */
    fun createOrEditProductListRow(activity: ActivityRoot, the_view1: View?, struct: ListStruct): View {
        if (container.childCount == 1 && container.getChildAt(0) is TextView) {
            container.removeAllViews()
        }
        val child: View = the_view1 ?: activity.layoutInflater.inflate(2131558625, null)
        val lytPrices1 = child.findViewById<LinearLayout>(2131362318)
        lytPrices1.removeAllViews()

        val textSub1 = AppUtils.getDimension(2131165194)
        lytPrices1.addView(ViewFactory.createText(activity, text = AppUtils.formatName(struct.name), textSize = textSub1))

        if (isBack) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131951925) + ": " + PriceFormatter.formatHtml(struct.fee),
                    textSize = textSub1
                )
            )
        } else if (isBuy) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131952001) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                    textSize = textSub1
                )
            )
        } else {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953872) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                    textSize = textSub1
                )
            )
        }

        val off1 = getOff(struct)
        val tax1 = getTax(struct)
        val finalFee = getFinalFee(struct)

        if (off1 > 0.0) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953314) + ": " + PriceFormatter.formatHtml(off1) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (tax1 > 0.0) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131954128) + ": " + PriceFormatter.formatHtml(tax1) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            val textSub_1 = AppUtils.getDimension(2131165194)
            lytPrices1.addView(ViewFactory.createText(activity, text = struct.invoice_info, textSize = textSub_1))
        }

        val subSum = ViewFactory.createText(activity, text = "", textSize = textSub1)
        lytPrices1.addView(subSum)

        val npSelectedNumber = child.findViewById<MyNumberPicker>(2131362463)
        npSelectedNumber.setUpWork1 {
            struct.count = struct.count + 1
            struct.is_edited = true
            showProductRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setDownWork1 {
            struct.count = struct.count - 1
            struct.is_edited = true
            showProductRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setNumber(struct.count)
        if (struct.isSub) {
            npSelectedNumber.setExtra(struct.sub_unit)
        } else {
            npSelectedNumber.setExtra(struct.unit)
        }

        showProductRowSum(finalFee, struct, subSum, activity)

        ViewFactory.decorateRow(activity, lytPrices1)
        lytPrices1.setOnClickListener {
            // Clicking a row edits it in the popup for the screen's kind, with the key "" so the
            // struct's fields are kept.
            if (isBack) {
                loadProductInPopup_only_back_product(activity, child, struct, "")
            } else {
                loadProductInPopup(activity, child, struct, "")
            }
        }
        if (the_view1 == null) {
            container.addDragView(child, child.findViewById<View>(2131362850))
        }
        lytPrices1.setOnLongClickListener {
            PopUps.showDialog(
                activity,
                activity.getString(2131951911),
                activity.getString(2131952313),
                activity.getString(2131954370),
                activity.getString(2131953256)
            ) {
                container.removeView(child)
                // The struct is flagged, not removed from structs, so structIndexOfRow and all
                // totals stop counting it.
                struct.is_remove = true
                struct.is_edited = true
                updateSum()
                updateSummary()
                showEmptyMessage()
                refreshRowNumbers()
            }
            false
        }

        // rows are tagged with their product/sku key so a scan can find them again
        child.tag = if (struct.sku_id > 0L) "sku" + struct.sku_id else "product" + struct.product_id

        refreshRowNumbers()
        AppUtils.applyFont(child as ViewGroup)
        return child
    }

    /**
     * Adds a product or sku row without a popup. A positive product_back_attach_id replaces the
     * key with the record's item, and on return screens also supplies the fee and the
     * back_attach_id. A negative count or price means 1 or the stored price, so
     * addProductRow("sku5") on a sale reads sku 5's sell_price with count 1.
     */
    fun addProductRow(product_sku_id: String, product_back_attach_id: Long = 0L, count: Double = -1.0, price: Double = -1.0): View {
        var strProduct = product_sku_id
        val pbs: Records.BackAttach?
        if (product_back_attach_id > 0L) {
            pbs = Records.getBackAttach(product_back_attach_id)
            strProduct = if (pbs.skuId > 0L) "sku" + pbs.skuId else "product" + pbs.productId
        } else {
            pbs = null
        }
        val struct = ListStruct()
        struct.is_edited = true

        if (strProduct.startsWith("sku")) {
            val strSkuId = strProduct.replace("sku", "")
            val cursor = SupermarketApp.getDatabase().rawQuery("SELECT * FROM sku WHERE sku_id = " + strSkuId + " LIMIT 1", null)
            if (cursor.moveToFirst()) {
                val productName = Product.getName(Extensions.getLong(cursor, "product_id"))
                struct.name = productName + " " + Extensions.getString(cursor, "name")
                struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                struct.sku_id = Extensions.getLong(cursor, "sku_id")
                struct.product_id = Extensions.getLong(cursor, "product_id")
                struct.unit = Product.getUnitOrDefault(struct.product_id, activity.getString(2131953303))
                struct.fee = if (price >= 0.0) price else Extensions.getDouble(cursor, struct.selectedPriceColumName)
                struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                // Sku rows take tax from their product and never offer a sub unit, while product
                // rows read tax and zarib from their own record.
                struct.tax = Product.getTax(struct.product_id)
                struct.haveSubProduct = false
                struct.count = if (count >= 0.0) count else 1.0
                if (isBuy) {
                    if (MarketerPermissions.hasRestriction(MarketerPermissions.hideBuyPriceKey(), struct.product_id)) {
                        struct.fee = 0.0
                    }
                }
            }
            cursor.close()
        } else if (strProduct.startsWith("product")) {
            val strProductId = strProduct.replace("product", "")
            // product_id is set from the key before the lookup, so it is kept even when no record
            // is found.
            struct.product_id = AppUtils.toLongSafe(strProductId)
            val cursor = SupermarketApp.getDatabase()
                .rawQuery("SELECT * FROM product WHERE product_id = " + strProductId + " LIMIT 1", null)
            if (cursor.moveToFirst()) {
                struct.name = Extensions.getString(cursor, "name")
                struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                struct.unit = Extensions.getString(cursor, "unit")
                struct.fee = if (price >= 0.0) price else Extensions.getDouble(cursor, struct.selectedPriceColumName)
                struct.sub_unit = Extensions.getString(cursor, "unit_sub")
                struct.invoice_info = Extensions.getString(cursor, "invoice_info")
                struct.haveSubProduct = !(Extensions.getDouble(cursor, "zarib") == 0.0)
                struct.count = if (count >= 0.0) count else 1.0
                struct.tax = Extensions.getDouble(cursor, "tax")
                if (isBuy) {
                    if (MarketerPermissions.hasRestriction(MarketerPermissions.hideBuyPriceKey(), struct.product_id)) {
                        struct.fee = 0.0
                    }
                }
            }
            cursor.close()
        }
        // On return screens back_attach_id is always written, as 0 when no record was given.
        if (isBack) {
            if (pbs != null) struct.fee = pbs.price
            struct.back_attach_id = product_back_attach_id
        }
        structs.add(struct)
        return createOrEditProductListRow(activity, null, struct)
    }

    /**
     * With struct_item null, a new struct is filled from the service record; otherwise the given
     * struct is edited and the_view redrawn. Tax is re-read from the service on every opening.
     */
    fun loadServiceInPopup(activity: ActivityRoot, the_view: View?, struct_item: ListStruct?, service_id: Long) {
        val current = dialog
        if (current != null && current.isShowing) return
        val popUpView = activity.layoutInflater.inflate(2131558624, null)
        dialog = PopUps.bottomSheet(activity, popUpView)

        val alerts = popUpView.findViewById<LinearLayout>(2131362272)
        val txtTitle = popUpView.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
        txtTitle.text = activity.getText(2131952792)
        if (!activity.isFinishing) dialog!!.show()

        var is_reset_any_fields = false
        val struct: ListStruct
        if (struct_item == null) {
            struct = ListStruct()
            is_reset_any_fields = true
        } else {
            struct = struct_item
        }
        if (is_reset_any_fields) {
            val rec1 = Records.getService(service_id)
            struct.service_id = rec1.serviceId
            struct.name = rec1.name
            struct.unit = rec1.unit
            struct.service_fix_price = rec1.fixPrice
            struct.fee = rec1.price
            struct.count = 1.0
            struct.invoice_info = rec1.invoiceInfo
        }
        struct.tax = ServiceRepository.getTax(struct.service_id)

        val txtName = FormFieldView(activity, alerts, AppUtils.formatName(struct.name), title = activity.getString(2131953936))
        val edtCount = MyEditText(activity, text = "" + struct.count, hint = struct.unit, inputType = MyEditText.typeNumber())
        val edtServicePriceFix = MyEditText(
            activity,
            text = "" + struct.service_fix_price,
            hint = activity.getString(2131952525) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )
        // The fixed price field is hidden on the buy side, but its value is still copied back on
        // confirm.
        if (isBuy) edtServicePriceFix.visibility = View.GONE
        ViewFactory.addRow(activity, alerts, edtServicePriceFix, edtCount)

        val edtPrice = MyEditText(
            activity,
            alerts,
            "" + struct.fee,
            activity.getString(2131953556) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )
        val edtDiscountPrice = MyEditText(
            activity,
            alerts,
            "" + struct.off,
            activity.getString(2131953314) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )
        val edtInvoiceInfo = MyEditText(activity, alerts, "" + struct.invoice_info, activity.getString(2131952901))

        txtName.addIconButton(2131952767) { ServiceRepository.openEdit(activity, struct.service_id) }

        val txtSum = ViewFactory.createText(activity, alerts, "", 2131099708, gravity = Gravity.CENTER)
        // Every edit redraws the preview through calcServiceSum, which uses the field values
        // rather than the struct.
        edtPrice.setOnChange { calcServiceSum(edtPrice, edtDiscountPrice, struct, edtCount, txtSum, activity) }
        edtDiscountPrice.setOnChange { calcServiceSum(edtPrice, edtDiscountPrice, struct, edtCount, txtSum, activity) }
        edtCount.setOnChange { calcServiceSum(edtPrice, edtDiscountPrice, struct, edtCount, txtSum, activity) }

        val textSize = AppUtils.getDimension(2131165194)
        val txtBtnAdd = activity.getString(if (is_reset_any_fields) 2131951787 else 2131953755)
        // Confirm copies only the fixed discount; off_percent stays as it was.
        MyBtn(activity, alerts, text = txtBtnAdd) {
            struct.off = edtDiscountPrice.double
            struct.fee = edtPrice.double
            struct.count = edtCount.double
            struct.service_fix_price = edtServicePriceFix.double
            struct.invoice_info = edtInvoiceInfo.string
            struct.is_edited = true
            if (is_reset_any_fields) {
                structs.add(struct)
                createOrEditServiceListRow(activity, null, struct)
            } else {
                createOrEditServiceListRow(activity, the_view, struct)
            }
            dialog!!.dismiss()
        }.textViewTitle.textSize = textSize
        calcServiceSum(edtPrice, edtDiscountPrice, struct, edtCount, txtSum, activity)
        AppUtils.applyFont(popUpView as ViewGroup)
    }

    /**
     * Services use a fixed discount and tax on the discounted fee: price 500 minus 50 is 450, tax
     * 10 makes 495, and count 2 gives 990. The fixed price plays no part in the total.
     */
    fun calcServiceSum(
        edtPrice: MyEditText,
        edtDiscountPrice: MyEditText,
        struct: ListStruct,
        edtCount: MyEditText,
        txtSum: TextView,
        activity: ActivityRoot
    ): Double {
        val fee = AppUtils.sum(edtPrice.double, -edtDiscountPrice.double)
        val sum = (if (isTaxEnabled() && struct.tax > 0.0) AppUtils.sum(fee, struct.tax / 100 * fee) else fee) *
                edtCount.double
        if (sum > 0.0) {
            txtSum.visibility = View.VISIBLE
            txtSum.text = Html.fromHtml(activity.getString(2131953741) + " : " + PriceFormatter.formatHtml(sum) + " " + currency)
        } else {
            txtSum.visibility = View.GONE
        }
        return sum
    }

    /**
     * As for products, finalFee is fixed at draw time and picker taps change only the count.
     */
    fun showServiceRowSum(finalFee: Double, struct: ListStruct, txtSum: TextView, activity: ActivityRoot) {
        val sum = finalFee * struct.count
        txtSum.text = Html.fromHtml(activity.getString(2131953741) + ": " + PriceFormatter.formatHtml(sum) + " " + currency)
        updateSummary()
        updateSum()
    }

    /**
     * Here txtSum is the row's price list layout, not a total. The discount line shows struct.off,
     * while finalFee goes through getFinalFee, where a positive off_percent would override it.
     * Unlike the product row, this one calls updateSum itself.
     */
    fun createOrEditServiceListRow(activity: ActivityRoot, the_view1: View?, struct: ListStruct): View {
        if (container.childCount == 1 && container.getChildAt(0) is TextView) {
            container.removeAllViews()
        }
        val child: View = the_view1 ?: activity.layoutInflater.inflate(2131558625, null)
        val textSub1 = AppUtils.getDimension(2131165194)
        val txtSum = child.findViewById<LinearLayout>(2131362318) // لیست مبالغ
        txtSum.removeAllViews()

        txtSum.addView(ViewFactory.createText(activity, text = AppUtils.formatName(struct.name), textSize = textSub1))
        txtSum.addView(
            ViewFactory.createText(
                activity,
                text = activity.getString(2131953556) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                textSize = textSub1
            )
        )

        val off1 = struct.off
        val tax1 = getTax(struct)
        val finalFee = getFinalFee(struct)

        if (off1 > 0.0) {
            txtSum.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953314) + ": " + PriceFormatter.formatHtml(struct.off) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (tax1 > 0.0) {
            txtSum.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131954128) + ": " + PriceFormatter.formatHtml(tax1) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            val textSub_1 = AppUtils.getDimension(2131165194)
            txtSum.addView(ViewFactory.createText(activity, text = struct.invoice_info, textSize = textSub_1))
        }

        val subSum = ViewFactory.createText(activity, text = "", textSize = textSub1)
        txtSum.addView(subSum)

        val npSelectedNumber = child.findViewById<MyNumberPicker>(2131362463)
        npSelectedNumber.setUpWork1 {
            struct.count = struct.count + 1
            struct.is_edited = true
            showServiceRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setDownWork1 {
            struct.count = struct.count - 1
            struct.is_edited = true
            showServiceRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setNumber(struct.count)
        npSelectedNumber.setExtra(struct.unit)

        showServiceRowSum(finalFee, struct, subSum, activity)

        ViewFactory.decorateRow(activity, txtSum)
        // The service id passed here is not used when an existing struct is edited.
        txtSum.setOnClickListener { loadServiceInPopup(activity, child, struct, struct.service_id) }

        if (the_view1 == null) {
            container.addDragView(child, child.findViewById<TextView>(2131362850))
        }
        refreshRowNumbers()
        AppUtils.applyFont(child as ViewGroup)
        updateSum()
        txtSum.setOnLongClickListener {
            PopUps.showDialog(
                activity,
                activity.getString(2131951911),
                activity.getString(2131952313),
                activity.getString(2131954370),
                activity.getString(2131953256)
            ) {
                container.removeView(child)
                struct.is_remove = true
                struct.is_edited = true
                refreshRowNumbers()
                showEmptyMessage()
                updateSum()
                updateSummary()
            }
            false
        }
        return child
    }

    /**
     * Adds a service row from its record without a popup. A negative price or count falls back to
     * the stored price and to 1, and tax and fixed price come from the record.
     */
    fun addServiceRow(serviceId: Long, count: Double, price: Double): View {
        val struct = ListStruct()
        val cursor = SupermarketApp.getDatabase()
            .rawQuery("SELECT * FROM service WHERE service_id = " + serviceId + " LIMIT 1", null)
        if (cursor.moveToFirst()) {
            struct.name = Extensions.getString(cursor, "name")
            struct.selectedPriceColumName = "price"
            struct.service_id = Extensions.getLong(cursor, "service_id")
            struct.unit = Extensions.getString(cursor, "unit")
            struct.tax = Extensions.getDouble(cursor, "tax")
            struct.fee = if (!(price >= 0.0)) Extensions.getDouble(cursor, struct.selectedPriceColumName) else price
            struct.invoice_info = Extensions.getString(cursor, "invoice_info")
            struct.haveSubProduct = false
            struct.count = if (!(count >= 0.0)) 1.0 else count
            struct.is_edited = true
            struct.service_fix_price = Extensions.getDouble(cursor, "fix_price")
        }
        cursor.close()
        structs.add(struct)
        return createOrEditServiceListRow(activity, null, struct)
    }

    /**
     * Popup for a free row with typed name, unit, count, price, discount and info. A passed
     * dialog_item reuses the open sheet and popUpLayout. New structs are added on confirm, and
     * edited ones redraw the_view.
     */
    fun loadYehoiInPopup(activity: ActivityRoot, the_view: View?, struct_item: ListStruct?, dialog_item: Dialog? = null) {
        if (dialog_item == null) {
            val current = dialog
            if (current != null && current.isShowing) return
        }
        if (dialog_item == null) {
            popUpLayout = activity.layoutInflater.inflate(2131558624, null)
            dialog = PopUps.bottomSheet(activity, popUpLayout)
        } else {
            dialog = dialog_item
        }

        val alerts = popUpLayout.findViewById<LinearLayout>(2131362272)
        val txtTitle = popUpLayout.findViewById<TextView>(2131362769) // عنوان کلی bottomSheet
        txtTitle.text = activity.getText(2131952688)
        if (!activity.isFinishing) dialog!!.show()

        var is_reset_any_fields = false
        val struct: ListStruct
        if (struct_item == null) {
            struct = ListStruct()
            is_reset_any_fields = true
        } else {
            struct = struct_item
        }

        val edtName = MyEditText(activity, alerts, struct.name, activity.getString(2131953175))
        // The count hint falls back to a default string when the struct has no unit yet.
        val unitHint = if (struct.unit.length > 0) struct.unit else activity.getString(2131952167)
        val edtCount = MyEditText(activity, text = "" + struct.count, hint = unitHint, inputType = MyEditText.typeNumber())
        val edtUnit = MyEditText(activity, text = "" + struct.unit, hint = activity.getString(2131954189))
        ViewFactory.addRow(activity, alerts, edtUnit, edtCount)

        // The buy side's price hint has no currency suffix, while the sell side's does.
        val priceHint = if (isBuy) activity.getString(2131952001) else activity.getString(2131953872) + " (" + currency + ")"
        val edtPrice = MyEditText(activity, text = "" + struct.fee, hint = priceHint, inputType = MyEditText.typeNumber())
        val edtDiscountPrice = MyEditText(
            activity,
            text = "" + struct.off,
            hint = activity.getString(2131953314) + " (" + currency + ")",
            inputType = MyEditText.typeNumber()
        )
        ViewFactory.addRow(activity, alerts, edtDiscountPrice, edtPrice)

        val edtInvoiceInfo = MyEditText(activity, alerts, "" + struct.invoice_info, activity.getString(2131952901))

        val txtSum = ViewFactory.createText(activity, alerts, "", 2131099708, gravity = Gravity.CENTER)
        edtPrice.setOnChange { calcYehoiSum(edtPrice, edtDiscountPrice, edtCount, txtSum, activity) }
        edtDiscountPrice.setOnChange { calcYehoiSum(edtPrice, edtDiscountPrice, edtCount, txtSum, activity) }
        edtCount.setOnChange { calcYehoiSum(edtPrice, edtDiscountPrice, edtCount, txtSum, activity) }

        val btnContainer = LinearLayout(activity)
        btnContainer.orientation = LinearLayout.HORIZONTAL
        btnContainer.gravity = Gravity.CENTER
        btnContainer.setPadding(0, 20, 0, 20)
        alerts.addView(btnContainer)

        val txtBtnAdd = activity.getString(if (is_reset_any_fields) 2131951787 else 2131953755)
        val btnAdd2 = MyBtn(activity, btnContainer, text = txtBtnAdd) {
            struct.off = edtDiscountPrice.double
            struct.fee = edtPrice.double
            struct.name = edtName.string
            struct.unit = edtUnit.string
            struct.count = edtCount.double
            struct.invoice_info = edtInvoiceInfo.string
            struct.is_edited = true
            if (is_reset_any_fields) {
                structs.add(struct)
                createOrEditYehoiListRow(activity, null, struct)
            } else {
                createOrEditYehoiListRow(activity, the_view, struct)
            }
            dialog!!.dismiss()
        }

        // Saves the current row through the main button, which dismisses the sheet, then empties
        // it and shows it again with a fresh struct, so rows can be entered one after another.
        btnContainer.addView(MyBtn(activity, type = MyBtn.typeOutlined, text = activity.getString(2131951788)) {
            btnAdd2.performClick()
            alerts.removeAllViews()
            loadYehoiInPopup(activity, null, null, dialog)
        }, 0)

        calcYehoiSum(edtPrice, edtDiscountPrice, edtCount, txtSum, activity)

        if (!activity.isFinishing) dialog!!.show()

        AppUtils.applyFont(popUpLayout as ViewGroup)

        edtName.editText.requestFocus()
    }

    /**
     * Free rows have a fixed discount and no tax: (300 − 20) × 4 gives 1120. A total of 0 or less
     * hides the line.
     */
    fun calcYehoiSum(
        edtPrice: MyEditText,
        edtDiscountPrice: MyEditText,
        edtCount: MyEditText,
        txtSum: TextView,
        activity: ActivityRoot
    ) {
        val sum = AppUtils.sum(edtPrice.double, -edtDiscountPrice.double) * edtCount.double
        if (sum > 0.0) {
            txtSum.visibility = View.VISIBLE
            txtSum.text = Html.fromHtml(activity.getString(2131953741) + " : " + PriceFormatter.formatHtml(sum) + " " + currency)
        } else {
            txtSum.visibility = View.GONE
        }
    }

    /**
     * finalFee is fixed when the row is drawn, so picker taps change only the count before the
     * totals refresh.
     */
    fun showYehoiRowSum(finalFee: Double, struct: ListStruct, txtSum: TextView, activity: ActivityRoot) {
        val sum = finalFee * struct.count
        txtSum.text = Html.fromHtml(activity.getString(2131953741) + ": " + PriceFormatter.formatHtml(sum) + " " + currency)
        updateSummary()
        updateSum()
    }

    /**
     * Like the product row but without a tax line or tag, so scans never match these rows.
     * Clicking opens loadYehoiInPopup to edit the struct in place.
     */
    fun createOrEditYehoiListRow(activity: ActivityRoot, the_view1: View?, struct: ListStruct): View {
        if (container.childCount == 1 && container.getChildAt(0) is TextView) {
            container.removeAllViews()
        }
        val child: View = the_view1 ?: activity.layoutInflater.inflate(2131558625, null)
        val lytPrices1 = child.findViewById<LinearLayout>(2131362318)
        lytPrices1.removeAllViews()

        val textSub1 = AppUtils.getDimension(2131165194)
        lytPrices1.addView(ViewFactory.createText(activity, text = AppUtils.formatName(struct.name), textSize = textSub1))

        if (isBuy) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131952001) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                    textSize = textSub1
                )
            )
        } else {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953872) + ": " + PriceFormatter.formatHtml(struct.fee) + " " + currency,
                    textSize = textSub1
                )
            )
        }

        val off1 = getOff(struct)
        val finalFee = getFinalFee(struct)

        if (off1 > 0.0) {
            lytPrices1.addView(
                ViewFactory.createText(
                    activity,
                    text = activity.getString(2131953314) + ": " + PriceFormatter.formatHtml(off1) + " " + currency,
                    textSize = textSub1
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            val textSub_1 = AppUtils.getDimension(2131165194)
            lytPrices1.addView(ViewFactory.createText(activity, text = struct.invoice_info, textSize = textSub_1))
        }

        val subSum = ViewFactory.createText(activity, text = "", textSize = textSub1)
        lytPrices1.addView(subSum)

        val npSelectedNumber = child.findViewById<MyNumberPicker>(2131362463)
        npSelectedNumber.setUpWork1 {
            struct.count = struct.count + 1
            struct.is_edited = true
            showYehoiRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setDownWork1 {
            struct.count = struct.count - 1
            struct.is_edited = true
            showYehoiRowSum(finalFee, struct, subSum, activity)
        }
        npSelectedNumber.setNumber(struct.count)
        npSelectedNumber.setExtra(struct.unit)

        showYehoiRowSum(finalFee, struct, subSum, activity)

        ViewFactory.decorateRow(activity, lytPrices1)
        lytPrices1.setOnClickListener {
            loadYehoiInPopup(activity, child, struct)
        }
        if (the_view1 == null) {
            container.addDragView(child, child.findViewById<View>(2131362850))
        }
        lytPrices1.setOnLongClickListener {
            PopUps.showDialog(
                activity,
                activity.getString(2131951911),
                activity.getString(2131952313),
                activity.getString(2131954370),
                activity.getString(2131953256)
            ) {
                container.removeView(child)
                struct.is_remove = true
                struct.is_edited = true
                updateSum()
                updateSummary()
                showEmptyMessage()
                refreshRowNumbers()
            }
            false
        }

        refreshRowNumbers()
        AppUtils.applyFont(child as ViewGroup)
        return child
    }

    /**
     * A row with no product, sku, service or invoice cost id. rebuildRows treats any struct without
     * those ids as this kind of row.
     */
    fun addYehoiRow(name: String, count: Double, price: Double): View {
        // The ids are cleared so rebuildRows draws this struct as a Yehoi row. Price and count
        // arrive already checked by addItem.
        val struct = ListStruct()
        struct.name = name
        struct.count = count
        struct.fee = price
        struct.product_id = 0L
        struct.sku_id = 0L
        struct.service_id = 0L
        structs.add(struct)
        return createOrEditYehoiListRow(activity, null, struct)
    }
}
