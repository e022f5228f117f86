/*
 * Provides the screen that creates, copies or edits a simple product. It builds the form in code,
 * fills it from a stored product when needed, validates the input, and writes the product row plus
 * optional starting-stock rows. onCreate reads the mode from the intent: a positive product_id
 * means an existing product, and copyMode means a new copy of it is inserted. It builds the views
 * through createFormFields and createUnitFields, then calls loadProductData for edit or copy. The
 * bottom bar's center action runs onExitConfirmed, which either inserts a new product or passes
 * the work to saveProductDirectly for an update. Both save paths share the columns list, which
 * maps each form field to its product column, along with the attribute list, the group ids and
 * selectedTags.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.rey.material.widget.CheckBox
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.store.StoreTable
import org.json.JSONArray
import org.json.JSONObject
import tools.AppUtils
import tools.BackgroundTask2
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.NumberUtils
import tools.PriceFormatter
import tools.PopUps
import tools.UnitAdapter
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.Records
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.CaptionBar
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.custom_views.addIconButton
import tools.my_selector.other.ActivitySelectList

/**
 * Relies on members it does not declare (isFingerprintPending, columns, croppedBitmap, bottomView,
 * self, img). Most view fields are lateinit and are read by listeners and helpers, so onCreate
 * must keep its setup order.
 */
class ActivityAddOrEditProductNormal : ActivityRoot() {

    /**
     * Id of the product being edited or copied, or 0 for a new one. The insert path replaces it
     * with a freshly generated id, so in copy mode it no longer refers to the source product once
     * saving starts.
     */
    var productId = 0L
        private set
    /**
     * Set from the copyMode extra. The source product is loaded as in an edit, but saving takes
     * the insert path and creates a new row.
     */
    private var isCopyMode = false

    lateinit var myCircleImageView: MyImageView
    lateinit var edtName: MyEditText
    lateinit var edt_product_code: MyEditText
    lateinit var txt_group: FormFieldView
    lateinit var edt_input: MyEditText
    lateinit var edt_input_sub: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_unit_sub: MyEditText
    lateinit var edt_zarib: MyEditText
    lateinit var edt_buy_price: MyEditText
    lateinit var edt_sell_price: MyEditText
    lateinit var edt_buy_price_sub: MyEditText
    lateinit var edt_sell_price_sub: MyEditText
    lateinit var edt_sell_price_2: MyEditText
    lateinit var edt_sell_price_sub_2: MyEditText
    lateinit var edt_inventory_alert: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var edt_expire_alert: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_barcode_view: MyEditText
    lateinit var edt_weight: MyEditText
    lateinit var edt_width: MyEditText
    lateinit var edt_lenght: MyEditText
    lateinit var edt_height: MyEditText
    lateinit var chkMutliUnit: CheckBox

    /**
     * Saved as is_online "1" or "0" by both save paths.
     */
    lateinit var chkOnlineShop: CheckBox
    lateinit var edt_online_shop_info: MyEditText
    lateinit var edt_online_shop_off: MyEditText
    lateinit var edt_online_shop_key: MyEditText
    lateinit var edt_online_shop_value: MyEditText
    lateinit var flexView: MyFlexView
    /**
     * Attribute pairs for the online shop. loadProductData fills it, the add button appends to it
     * and each chip's clear button removes from it. On save it becomes a JSON array of one-entry
     * objects, e.g. [{"color":"red"}].
     */
    lateinit var online_shop_key_value_array: ArrayList<KeyValue>
    /**
     * Holds the additional unit, zarib and the unit description, and is visible only while
     * chkMutliUnit is checked.
     */
    lateinit var lytUnitPro: LinearLayout
    /**
     * Shows the unit conversion sentence built by updateUnitDescription.
     */
    lateinit var txtUnitDesc: TextView

    // --- Group and tag fields ---
    var mainGroupId = 0L
    /**
     * Both start at 0 for a new product, are changed only by the category picker or
     * loadProductData, and are written as main_group and sub_group on every save.
     */
    var subGroupId = 0L
    /**
     * Tag category ids. They are saved as one string built by prepending "#id" for each id, so [3,
     * 7] becomes "#7#3", and loadProductData splits that string back into ids.
     */
    lateinit var selectedTags: ArrayList<Long>

    /**
     * Each check flag starts true and is cleared when the user chooses to continue past the
     * matching warning. Nothing sets a flag back, so a warning that was passed is not shown again
     * while this screen stays open.
     */
    private var checkProductCode = true
    private var checkBuyPrice = true
    private var checkName = true
    private var checkBarcode = true
    /**
     * Root container of the form; most fields and sections are appended to it in creation order.
     */
    lateinit var lytAll: LinearLayout

    /**
     * Validates the form and saves. A warning that offers to continue clears its flag in the
     * callback and calls this method again, so the next pass skips that warning and reaches the
     * later checks. Checks with only a hint or a plain popup (discount, tax, zarib) stop the save
     * until the field is changed.
     */
    override fun onExitConfirmed() {
        // An online discount above 100 only marks the field with a hint and aborts.
        if (edt_online_shop_off.getDouble() > 100) {
            edt_online_shop_off.setHintDescRes(R.string.discount_be_less_than_100)
            return
        }
        // A tax of exactly 100 is already rejected, with both a popup and a field hint.
        if (edt_tax_percent.getDouble() >= 100) {
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.information),
                getString(R.string.discount_percent_must_be_lower_than_x),
                getString(R.string.yes),
                "",
            ) {}
            edt_tax_percent.setHintDescRes(R.string.discount_percent_must_be_lower_than_x)
            return
        }

        // New products and copies go through the insert below. An edit (positive product_id
        // without copyMode) goes to saveProductDirectly instead.
        if (isCopyMode || !isFingerprintPending) {
            // --- Add/Copy mode validations ---
            if (edtName.getString().length < 1) {
                edtName.setHintDescRes(R.string.na_enter_product_name_error)
                return
            }
            // Passes 0 as the second argument, whereas saveProductDirectly passes productId.
            if (checkName && Product.isProductNameTaken(edtName.getString(), 0)) {
                PopUps.showDefaultPopUp(
                    this,
                    getString(R.string.information),
                    getString(R.string.product_name_taken_lc),
                    getString(R.string.continueBtn),
                    "",
                ) { checkName = false; onExitConfirmed() }
                return
            } else if (checkBuyPrice && edt_input.getDouble() > 0 && edt_buy_price.getDouble() == 0.0) {
                PopUps.showDefaultPopUp(
                    self,
                    getString(R.string.dear_user),
                    getString(R.string.buy_price_empty_error),
                    getString(R.string.continueBtn),
                    "",
                ) { checkBuyPrice = false; onExitConfirmed() }
                return
            } else if (edt_product_code.getString()
                    .isNotEmpty() && checkProductCode && Product.isProductCodeTaken(edt_product_code.getString(), 0)
            ) {
                PopUps.showDefaultPopUp(
                    self,
                    getString(R.string.information),
                    getString(R.string.product_code_taken_lc),
                    getString(R.string.continueBtn),
                    "",
                ) { checkProductCode = false; onExitConfirmed() }
                return
            } else if (checkBarcode && edt_barcode_view.getString()
                    .isNotEmpty() && Product.isBarcodeTaken(edt_barcode_view.getString(), 0L, 0)
            ) {
                PopUps.showDefaultPopUp(
                    self,
                    getString(R.string.information),
                    getString(R.string.product_barcode_taken_lc),
                    getString(R.string.continueBtn),
                    "",
                ) { checkBarcode = false; onExitConfirmed() }
                return
            } else if (chkMutliUnit.isChecked && edt_zarib.getDouble() == 0.0) {
                PopUps.showDefaultPopUp(
                    self,
                    getString(R.string.information),
                    getString(R.string.zarib_must_be_entered),
                )
                return
            }

            // --- Build and save product data ---
            productId = DB.generateId("product")
            // The image file is written only when a cropped bitmap exists, named after the new id,
            // e.g. product_42.jpg.
            if (croppedBitmap != null) {
                AppUtils.saveBitmapToFile(croppedBitmap!!, "product_$productId.jpg")
            }
            // The attribute pairs are converted to JSON before the task starts, and the block
            // inside the task reads the finished list.
            val onlineJsonArray = ArrayList<JSONObject>()
            online_shop_key_value_array.forEach { item ->
                onlineJsonArray.add(JSONObject().put(item.key, item.value))
            }
            // The first block writes the rows. The second shows the success toast, returns the new
            // id as the result and closes the screen.
            BackgroundTask2(
                this,
                {
                    // Build tags string from selectedTags
                    var tagsStr = ""
                    selectedTags.forEach { tagId ->
                        tagsStr = "#$tagId$tagsStr"
                    }

                    val arrList = ArrayList<KeyValue>()
                    // The new product's id is stored explicitly in the product_id column.
                    arrList.add(KeyValue("product_id", productId.toString()))

                    // Every field registered in columns is written under its column name, with the
                    // value read through AppUtils.getInputValue.
                    columns.forEach { column ->
                        arrList.add(KeyValue(column.columnName.toString(), AppUtils.getInputValue(column.edt).toString()))
                    }

                    if (chkMutliUnit.isChecked) {
                        arrList.add(KeyValue("buy_price_sub", edt_buy_price_sub.getDouble().toString()))
                        arrList.add(KeyValue("sell_price_sub", edt_sell_price_sub.getDouble().toString()))
                        arrList.add(KeyValue("sell_price_sub2", edt_sell_price_sub_2.getDouble().toString()))
                        arrList.add(KeyValue("unit_sub", edt_unit_sub.getString()))
                        arrList.add(KeyValue("zarib", edt_zarib.getDouble().toString()))
                    }

                    arrList.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
                    arrList.add(KeyValue("online_off", edt_online_shop_off.getDouble().toString()))
                    arrList.add(KeyValue("online_info", edt_online_shop_info.getString()))
                    // Stored as text, e.g. [{"material":"plastic"}], and read back by
                    // Product.parseKeyValues.
                    arrList.add(KeyValue("online_key_value", JSONArray(onlineJsonArray).toString()))

                    // Group and tag fields
                    arrList.add(KeyValue("tags", tagsStr))
                    // Marks the row as a plain product, as opposed to an advanced one.
                    arrList.add(KeyValue("is_advanced_product", "0"))
                    arrList.add(KeyValue("main_group", mainGroupId.toString()))
                    arrList.add(KeyValue("sub_group", subGroupId.toString()))

                    // The product row is written before any in_out row that refers to its id.
                    DB.insert("product", arrList, true)

                    // A starting stock in the main unit becomes an in_out row in the default
                    // store. Both price and fee are set to the buy price, and the row is labeled
                    // with the start_inventory string.
                    if (edt_input.getDouble() > 0) {
                        val inout = ArrayList<KeyValue>()
                        inout.add(KeyValue("product_id", productId.toString()))
                        inout.add(KeyValue("store_id", StoreTable.defaultStoreId.toString()))
                        inout.add(KeyValue("input", edt_input.getDouble().toString()))
                        inout.add(KeyValue("price", edt_buy_price.getDouble().toString()))
                        inout.add(KeyValue("fee", edt_buy_price.getDouble().toString()))
                        inout.add(KeyValue(InOutDao.dateTimeColumn, AppUtils.getDateTimeLabel().toString()))
                        inout.add(KeyValue(InOutDao.infoColumn, getString(R.string.start_inventory)))
                        DB.insert("in_out", inout, true)
                    }
                    // A starting stock in the sub unit becomes a second row flagged is_sub "1" and
                    // priced with the sub buy price. Each row is skipped when its amount is 0.
                    if (edt_input_sub.getDouble() > 0) {
                        val inout = ArrayList<KeyValue>()
                        inout.add(KeyValue("product_id", productId.toString()))
                        inout.add(KeyValue("store_id", StoreTable.defaultStoreId.toString()))
                        inout.add(KeyValue("input", edt_input_sub.getDouble().toString()))
                        inout.add(KeyValue("is_sub", "1"))
                        inout.add(KeyValue("price", edt_buy_price_sub.getDouble().toString()))
                        inout.add(KeyValue("fee", edt_buy_price_sub.getDouble().toString()))
                        inout.add(KeyValue(InOutDao.dateTimeColumn, AppUtils.getDateTimeLabel().toString()))
                        inout.add(KeyValue(InOutDao.infoColumn, getString(R.string.start_inventory)))
                        DB.insert("in_out", inout, true)
                    }
                    // Runs after both in_out inserts, so the recalculation sees the starting stock
                    // rows.
                    InventoryRepository.recalcProductStock(productId)
                },
                {
                    AppUtils.showToastRes(this, R.string.successfully_saved)
                    // The id is sent with a "product" prefix, e.g. id 42 is returned as
                    // "product42".
                    setResult(RESULT_OK, Intent().putExtra("product_id", "product$productId"))
                    finish()
                },
            )
        } else {
            // --- Edit mode: update the existing product ---
            saveProductDirectly()
        }
    }

    /**
     * Update path for an existing product. It repeats the name, code, barcode and zarib checks
     * with productId as the second argument, then updates the row whose product_id matches. Unlike
     * the insert path, it writes no in_out rows, has no buy-price warning and does not use
     * BackgroundTask2.
     */
    fun saveProductDirectly() {
        if (edtName.getString().length < 1) {
            edtName.setHintDescRes(R.string.na_enter_product_name_error)
            return
        }
        // Continuing past this warning clears checkName and calls this method again, not
        // onExitConfirmed.
        if (checkName && Product.isProductNameTaken(edtName.getString(), productId)) {
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.information),
                getString(R.string.product_name_taken_lc),
                getString(R.string.continueBtn),
                "",
            ) { checkName = false; saveProductDirectly() }
            return
        }
        if (checkProductCode && edt_product_code.getString().isNotEmpty() && Product.isProductCodeTaken(edt_product_code.getString(), productId)) {
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.product_code),
                getString(R.string.product_similar_barcode_popup_message),
            ) { checkProductCode = false; saveProductDirectly() }
            return
        }
        // A duplicate barcode blocks the update outright. There is no continue option here and no
        // checkBarcode flag.
        if (edt_barcode_view.getString().isNotEmpty() && Product.isBarcodeTaken(edt_barcode_view.getString(), productId, 0)) {
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.information),
                getString(R.string.product_barcode_taken_lc),
            )
            return
        }
        if (chkMutliUnit.isChecked && edt_zarib.getDouble() == 0.0) {
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.information),
                getString(R.string.zarib_must_be_entered),
            )
            return
        }

        // Overwrites the image file under the product's existing id when a new image was cropped.
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "product_$productId.jpg")
        }
        val onlineJsonArray = ArrayList<JSONObject>()
        online_shop_key_value_array.forEach { item ->
            onlineJsonArray.add(JSONObject().put(item.key, item.value))
        }

        // Build tags string
        var tagsStr = ""
        selectedTags.forEach { tagId ->
            tagsStr = "#$tagId$tagsStr"
        }

        val arrList = ArrayList<KeyValue>()
        // Buy-price columns are left out whenever canAccess(viewBuyPrice, productId) returns true.
        // loadProductData blanks those fields under the same condition, so the blank values are
        // not written back over the stored prices.
        columns.forEach { column ->
            if ((column.edt == edt_buy_price || column.edt == edt_buy_price_sub) && MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) return@forEach
            arrList.add(KeyValue(column.columnName.toString(), AppUtils.getInputValue(column.edt).toString()))
        }
        // The sub-unit prices, unit_sub and zarib need no extra handling here because they are all
        // registered in columns.
        arrList.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
        arrList.add(KeyValue("online_off", edt_online_shop_off.getDouble().toString()))
        arrList.add(KeyValue("online_info", edt_online_shop_info.getString()))
        arrList.add(KeyValue("online_key_value", JSONArray(onlineJsonArray).toString()))
        arrList.add(KeyValue("main_group", mainGroupId.toString()))
        arrList.add(KeyValue("sub_group", subGroupId.toString()))
        arrList.add(KeyValue("tags", tagsStr))

        // Matches on product_id and then closes with no toast and no result set.
        DB.updateOneWhere("product", arrList, KeyValue("product_id", productId.toString()), true)
        finish()
    }

    /**
     * Builds the conversion sentence for multi-unit products. For example, unit "box", an empty
     * sub unit and zarib 12 give the every_text word, box, the contains_text word, 12, and the
     * unit_piece string. Does nothing while single-unit.
     */
    fun updateUnitDescription() {
        if (!chkMutliUnit.isChecked) return
        // Only visibility depends on zarib being empty; the text is still rebuilt either way.
        txtUnitDesc.visibility = if (edt_zarib.getString().isEmpty()) View.GONE else View.VISIBLE
        var unit = edt_unit.getString()
        var unitSub = edt_unit_sub.getString()
        if (unit.isEmpty()) unit = getString(R.string.unit_package)
        if (unitSub.isEmpty()) unitSub = getString(R.string.unit_piece)
        txtUnitDesc.text = getString(R.string.every_text) + " " + unit + " " + getString(R.string.contains_text) + " " + PriceFormatter.formatNumber(edt_zarib.getDouble()) + " " + unitSub
    }

    /**
     * Rewrites the stock and price hints so each names the unit it refers to, e.g. buy price
     * (price for each box). Empty units fall back to unit_package and unit_piece in multi-unit
     * mode and to unit_package_lc otherwise. In single-unit mode unitSub stays empty, and that
     * only affects the sub fields, which are hidden then.
     */
    fun updateHints() {
        var unit = ""
        var unitSub = ""
        if (chkMutliUnit.isChecked) {
            unit = if (edt_unit.getString().isNotEmpty()) edt_unit.getString() else getString(R.string.unit_package)
            unitSub = if (edt_unit_sub.getString().isNotEmpty()) edt_unit_sub.getString() else getString(R.string.unit_piece)
        } else {
            unit = if (edt_unit.getString().isNotEmpty()) edt_unit.getString() else getString(R.string.unit_package_lc)
        }

        edt_input.setHintDesc(AppUtils.wrapSmall(getString(R.string.start_inventory) + " (" + unit + ")"))
        edt_input_sub.setHintDesc(AppUtils.wrapSmall(getString(R.string.start_inventory) + " (" + unitSub + ")"))
        edt_buy_price.setHintDesc(AppUtils.wrapSmall(getString(R.string.buyPrice) + " (" + getString(R.string.price_for_each_text) + " " + unit + ")"))
        edt_buy_price_sub.setHintDesc(AppUtils.wrapSmall(getString(R.string.buyPrice) + " (" + getString(R.string.price_for_each_text) + " " + unitSub + ")"))
        edt_sell_price.setHintDesc(AppUtils.wrapSmall(getString(R.string.sellPrice) + " (" + getString(R.string.price_for_each_text) + " " + unit + ")"))
        edt_sell_price_sub.setHintDesc(AppUtils.wrapSmall(getString(R.string.sellPrice) + " (" + getString(R.string.price_for_each_text) + " " + unitSub + ")"))
        edt_sell_price_2.setHintDesc(AppUtils.wrapSmall(getString(R.string.sellPrice2) + " (" + getString(R.string.price_for_each_text) + " " + unit + ")"))
        edt_sell_price_sub_2.setHintDesc(AppUtils.wrapSmall(getString(R.string.sellPrice2) + " (" + getString(R.string.price_for_each_text) + " " + unitSub + ")"))

        // Keeps the conversion sentence in step with renamed units.
        updateUnitDescription()
    }

    /**
     * Shows "main - sub" category names. When tags exist, it appends a <br> and then "#name  " for
     * each non-zero tag. Each name is prepended, so tags show in reverse list order.
     */
    fun updateGroupText() {
        var s = ""
        if (selectedTags.size > 0) {
            selectedTags.forEach { id ->
                if (id != 0L) s = "#${ProductCategory.getCategoryName(id)}  $s"
            }
            s = "<br>$s"
        }
        txt_group.setTextContent("${ProductCategory.getCategoryName(mainGroupId)} - ${ProductCategory.getCategoryName(subGroupId)}$s")
    }

    /**
     * Rebuilds the chips for the online attribute pairs (not category tags) from
     * online_shop_key_value_array. Each chip's clear button removes both its own view and its list
     * entry, so the chips and the list stay in step without a rebuild.
     */
    fun refreshTagViews() {
        flexView.resetFlex()
        online_shop_key_value_array.forEach { item ->
            val textView = ViewFactory.createItemRow(this, "${item.key} : ${item.value}")
            flexView.addFlexItem(textView)
            textView.findViewById<View>(R.id.imgClear).setOnClickListener {
                flexView.removeItem(textView)
                online_shop_key_value_array.remove(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_product_normal)
        // If neither premium flag is set, five or more existing products close the screen behind
        // the pro popup. This applies in every mode, including edit.
        if (!PremiumManager.isPremiumLocal && !PremiumManager.isPremiumServer && Product.allProductIds.size >= 5) {
            ActivityRoot.runOnActivity { PopUps.showProPopUp(it) }
            finish()
            return
        }
        // Both lists are created before the form is built, because the add button,
        // refreshTagViews, the category picker and loadProductData all read or fill them.
        online_shop_key_value_array = ArrayList<KeyValue>()
        isCopyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        // Marks an existing product (positive product_id). It must be set before createFormFields,
        // which hides the starting-stock fields in that case.
        isFingerprintPending = productId > 0
        disableSwipeRefresh()
        // Called with whatever id the intent carried, which is 0 for a new product.
        InventoryRepository.recalcProductStock(productId)
        selectedTags = ArrayList()

        if (isFingerprintPending) {
            setPageTitle(getString(R.string.add_product_submit_text))
        } else {
            setPageTitle(getString(R.string.title_activity_add_product))
        }

        // Edit mode checks editProduct, while add and copy check addProduct. A true result from
        // canAccess leads to showErrorAndFinish.
        if (isFingerprintPending && !isCopyMode) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editProduct, productId)) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addProduct, productId)) {
                showErrorAndFinish()
            }
        }
        lytAll = findViewById(R.id.lytAll)
        // The center button of the bottom bar runs the whole validate-and-save flow through
        // onExitConfirmed.
        bottomView.setCenterClickListener(
            MyAsynTaskNew2(
                {
                    onExitConfirmed()
                },
            ),
        )
        // Tapping the image opens the import dialog. setImageView registers the inner image view
        // with the screen.
        myCircleImageView = MyImageView(self, lytAll, title = getString(R.string.product_image)) {
            PopUps.showImportImageDialog(this)
        }
        setImageView(myCircleImageView.getImg())
        createFormFields()
        // Loading has to follow createFormFields, because it writes into the fields that creates.
        if (isFingerprintPending || isCopyMode) {
            loadProductData()
        }
    }

    /**
     * Copies the stored product into the form for edit and copy modes. It also restores the group
     * ids, the attribute list and the tag ids, then refreshes the group text.
     */
    fun loadProductData() {
        val product = Records.getProduct(productId)
        mainGroupId = product.mainGroup
        subGroupId = product.subGroup
        // The stored image is shown only when editing; a copy starts without it.
        if (isFingerprintPending) {
            ImageLoader().displayImage(self, "product_$productId", img, product.ownerId)
        }
        edtName.setText(product.name)
        edt_product_code.setText(product.productCode)
        edt_unit.setText(product.unit)
        edt_unit_sub.setText(product.unitSub)
        edt_zarib.setText(PriceFormatter.formatNumber(product.zarib))
        edt_buy_price.setText(PriceFormatter.formatNumber(product.buyPrice))
        edt_buy_price_sub.setText(PriceFormatter.formatNumber(product.buyPriceSub))
        edt_sell_price.setText(PriceFormatter.formatNumber(product.sellPrice))
        edt_sell_price_2.setText(PriceFormatter.formatNumber(product.sellPrice2))
        edt_sell_price_sub.setText(PriceFormatter.formatNumber(product.sellPriceSub))
        edt_sell_price_sub_2.setText(PriceFormatter.formatNumber(product.sellPriceSub2))
        edt_info.setText(product.alias)
        edt_invoice_info.setText(product.invoiceInfo)
        edt_barcode_view.setText(product.barCode)
        edt_expire_alert.setText("${product.minExpire}")
        edt_inventory_alert.setText("${product.minInventory}")
        edt_tax_percent.setText("${product.tax}")
        edt_weight.setText(PriceFormatter.formatNumber(product.weight))
        edt_width.setText(PriceFormatter.formatNumber(product.width))
        edt_lenght.setText(PriceFormatter.formatNumber(product.length))
        edt_height.setText(PriceFormatter.formatNumber(product.height))
        chkOnlineShop.setCheckedImmediately(product.online == 1)
        edt_online_shop_info.setText("${product.onlineInfo}")
        edt_online_shop_off.setText(PriceFormatter.formatNumber(product.onlineOff))
        online_shop_key_value_array.clear()
        online_shop_key_value_array.addAll(Product.parseKeyValues(product.onlineKeyValue))
        refreshTagViews()

        // Parse tags
        val tagStrArray = product.tags.split("#")
        // Splitting "#7#3" gives "", "7" and "3". Only pieces that parse above zero are added, so
        // the empty leading piece and any 0 id are dropped.
        tagStrArray.forEach { tagStr ->
            if (NumberUtils.parseLongOrZero(tagStr) > 0) {
                selectedTags.add(NumberUtils.parseLongOrZero(tagStr))
            }
        }

        // Blanks the buy prices under the same condition that makes saveProductDirectly skip those
        // columns.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) {
            edt_buy_price.setText("")
            edt_buy_price_sub.setText("")
        }

        // Checking the box runs its listener, which shows the sub-unit fields and refreshes the
        // hints. The box is then hidden for every loaded product, so an edit or a copy cannot
        // switch unit mode.
        if (product.zarib > 0) {
            chkMutliUnit.isChecked = true
        }
        chkMutliUnit.visibility = View.GONE
        updateGroupText()
    }

    /**
     * Builds the main form in display order. Fields created with lytAll or a section body as
     * parent are attached right away, while unparented ones are attached in pairs by
     * ViewFactory.applyEditTextPair. Fields stored in the product table are registered in columns.
     * The starting-stock and online-shop fields are not, and are written separately.
     */
    fun createFormFields() {
        // Created without a parent and added at the point below, so this section appears after the
        // price pairs.
        val g1 = CollapsibleLayout(self, title = getString(R.string.price_information))
        edtName = MyEditText(self, lytAll, hint = getString(R.string.name), maxLength = 100)
        columns.add(EditColumn(edtName, "name"))
        edt_product_code = MyEditText(self, lytAll, hint = getString(R.string.product_code))
        columns.add(EditColumn(edt_product_code, "product_code"))
        // Passes the current selection to the category picker as a "#id" string and replaces the
        // group ids and tags with what comes back.
        txt_group = FormFieldView(self, lytAll, title = getString(R.string.category_title), maxLines = 10) {
            var tagsStr = ""
            selectedTags.forEach { id -> tagsStr = "#$id$tagsStr" }
            ActivityChooseCategory.launch(self, primaryId = mainGroupId, secondaryId = subGroupId, selectedTags = tagsStr, isSelectMode = true) { mainId, subId, tagIds ->
                mainGroupId = mainId
                subGroupId = subId
                selectedTags.clear()
                selectedTags.addAll(tagIds)
                updateGroupText()
            }
        }
        createUnitFields()
        edt_input = MyEditText(self, hint = getString(R.string.start_inventory), inputType = MyEditText.decimalMode)
        edt_input_sub = MyEditText(self, hint = AppUtils.wrapSmall(getString(R.string.start_inventory_sub)), inputType = MyEditText.decimalMode)
        ViewFactory.applyEditTextPair(self, lytAll, edt_input_sub, edt_input)
        // The sub-unit stock stays hidden until multi-unit is checked. Both stock fields are
        // hidden for existing products, since starting stock is written only on insert.
        edt_input_sub.visibility = View.GONE
        if (isFingerprintPending) {
            edt_input_sub.visibility = View.GONE
            edt_input.visibility = View.GONE
        }

        edt_buy_price = MyEditText(self, hint = getString(R.string.buyPrice) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_buy_price, "buy_price"))
        edt_buy_price_sub = MyEditText(self, hint = getString(R.string.buyPrice) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_buy_price_sub, "buy_price_sub"))
        ViewFactory.applyEditTextPair(self, lytAll, edt_buy_price_sub, edt_buy_price)
        edt_buy_price_sub.visibility = View.GONE

        // Runs before loadProductData fills the fields, so loadProductData does the effective
        // blanking for a loaded product.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) {
            edt_buy_price_sub.setText("")
        }

        edt_sell_price = MyEditText(self, hint = getString(R.string.sellPrice) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_sell_price, "sell_price"))
        edt_sell_price_sub = MyEditText(self, hint = getString(R.string.sellPrice) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_sell_price_sub, "sell_price_sub"))
        ViewFactory.applyEditTextPair(self, lytAll, edt_sell_price_sub, edt_sell_price)
        edt_sell_price_sub.visibility = View.GONE

        edt_sell_price_2 = MyEditText(self, hint = getString(R.string.sellPrice2) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_sell_price_2, "sell_price2"))
        edt_sell_price_sub_2 = MyEditText(self, hint = getString(R.string.sellPrice2) + getString(R.string.small_banker), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_sell_price_sub_2, "sell_price_sub2"))
        ViewFactory.applyEditTextPair(self, lytAll, edt_sell_price_sub_2, edt_sell_price_2)
        edt_sell_price_sub_2.visibility = View.GONE

        // Renaming either unit rewrites every price and stock hint.
        edt_unit.setWorkWatcher { updateHints() }
        edt_unit_sub.setWorkWatcher { updateHints() }
        // Must run only after all the fields whose hints it sets exist, because they are lateinit.
        updateHints()
        lytAll.addView(g1)
        edt_info = MyEditText(self, g1.lytBody, hint = getString(R.string.additional_info), maxLine = 2, maxLength = 1000)
        columns.add(EditColumn(edt_info, Product.infoColumn))

        edt_invoice_info = MyEditText(self, g1.lytBody, hint = getString(R.string.invoice_title), maxLength = 1000)
        columns.add(EditColumn(edt_invoice_info, "invoice_info"))

        edt_barcode_view = MyEditText(self, g1.lytBody, hint = getString(R.string.barcode))
        columns.add(EditColumn(edt_barcode_view, "bar_code"))

        // Opens the scanner only when camera access is granted, and puts the scanned value into
        // the barcode field.
        edt_barcode_view.addIconButton(R.string.bar_code_picture_black) {
            if (AppUtils.checkCameraAccess(self)) {
                ActivityBarCodeScaner.open(this) { barcode -> edt_barcode_view.setText("$barcode") }
            }
        }

        // A maxLength of 4 limits these alert and tax values to four characters.
        edt_expire_alert = MyEditText(self, g1.lytBody, hint = AppUtils.wrapSmall(getString(R.string.expireAlert)), inputType = MyEditText.decimalMode, maxLength = 4)
        columns.add(EditColumn(edt_expire_alert, "min_expire"))

        edt_inventory_alert = MyEditText(self, g1.lytBody, hint = AppUtils.wrapSmall(getString(R.string.inventoryAlert)), inputType = MyEditText.decimalMode, maxLength = 4)
        columns.add(EditColumn(edt_inventory_alert, "min_inventory"))

        edt_tax_percent = MyEditText(self, g1.lytBody, hint = AppUtils.wrapSmall(getString(R.string.taxPercent)), inputType = MyEditText.decimalMode, maxLength = 4)
        columns.add(EditColumn(edt_tax_percent, "tax"))

        edt_weight = MyEditText(self, g1.lytBody, hint = AppUtils.wrapSmall(getString(R.string.weight) + " (گرم) "), inputType = MyEditText.decimalMode, maxLength = 20)
        columns.add(EditColumn(edt_weight, "weight"))

        // The three dimension fields share one row equally through weight 1.
        val lytDimensions = LinearLayout(this)
        lytDimensions.orientation = LinearLayout.HORIZONTAL
        g1.lytBody.addView(lytDimensions)

        edt_height = MyEditText(self, lytDimensions, hint = AppUtils.wrapSmall(getString(R.string.height) + "(میلی‌متر)"), inputType = MyEditText.decimalMode)
        (edt_height.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_height.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_height, "height"))

        edt_width = MyEditText(self, lytDimensions, hint = AppUtils.wrapSmall(getString(R.string.width) + "(میلی‌متر)"), inputType = MyEditText.decimalMode)
        (edt_width.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_width.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_width, "width"))

        edt_lenght = MyEditText(self, lytDimensions, hint = AppUtils.wrapSmall(getString(R.string.length) + "(میلی‌متر)"), inputType = MyEditText.decimalMode)
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_lenght, "length"))

        // The online shop section, attached to lytAll directly.
        val g2 = CollapsibleLayout(this, lytAll, title = getString(R.string.online_shop))
        chkOnlineShop = ViewFactory.createCheckBox(this, g2.lytBody, "کالا در آنلاین شاپ نمایش داده شود.")
        edt_online_shop_info = MyEditText(this, g2.lytBody, hint = "معرفی کالا", maxLength = 2500)
        edt_online_shop_off = MyEditText(this, g2.lytBody, hint = "درصد تخفیف در آنلاین شاپ", inputType = MyEditText.decimalMode, maxLength = 2)
        val txtHelpAttribute = ViewFactory.createTextView(
            this,
            g2.lytBody,
            "در قسمت زیر میتوانید برای کالا ویژگی و مقدار ویژگی وارد کنید. برای مثال \nجنس بدنه : پلاستیک\nقدرت موتور : ۸۰۰ وات",
            gravity = Gravity.CENTER,
        )
        edt_online_shop_key = MyEditText(this, hint = "ویژگی")
        edt_online_shop_value = MyEditText(this, hint = "مقدار")
        ViewFactory.applyEditTextPair(self, g2.lytBody, edt_online_shop_value, edt_online_shop_key)

        // Adds the key and value exactly as typed, even if empty, and leaves both fields filled.
        val btnAdd = MyBtn(self, g2.lytBody, text = "افزودن") {
            online_shop_key_value_array.add(KeyValue(edt_online_shop_key.getString(), edt_online_shop_value.getString()))
            refreshTagViews()
        }

        flexView = MyFlexView(self)
        flexView.setDesc(getString(R.string.additional_features_title))
        flexView.setClearBtnVisibility(false)
        g2.lytBody.addView(flexView)

        // Without the online shop feature, the section is hidden.
        if (!PremiumManager.isOnlineShop) {
            g2.visibility = View.GONE
        }

        // Catalog-only mode shows the section under the catalog title with only the product
        // description field visible.
        if (!PremiumManager.isOnlineShop && PremiumManager.isCatalog) {
            g2.setHeadTitle(getString(R.string.catalog_title))
            g2.visibility = View.VISIBLE
            chkOnlineShop.visibility = View.GONE
            edt_online_shop_off.visibility = View.GONE
            edt_online_shop_key.visibility = View.GONE
            edt_online_shop_value.visibility = View.GONE
            flexView.visibility = View.GONE
            txtHelpAttribute.visibility = View.GONE
            btnAdd.visibility = View.GONE
        }
    }

    /**
     * Builds the unit block: the main unit field, a hidden caption, lytUnitPro with the sub unit,
     * zarib and description, and the multi-unit checkbox below them. The checkbox listener toggles
     * the sub-unit stock and price fields that createFormFields creates afterward. It therefore
     * must not fire before those fields exist.
     */
    fun createUnitFields() {
        val txtAdditionalName = CaptionBar(self, lytAll, getString(R.string.unit), color = getColorCompat(R.color.sea_faycya))

        txtAdditionalName.visibility = View.GONE
        edt_unit = MyEditText(self, lytAll, hint = getString(R.string.unit), autoCompletText = true)
        // A threshold of 1 starts suggestions after the first typed character.
        edt_unit.autoEditText.setThreshold(1)

        // The list picker returns an index, which selects a unit name from a freshly loaded units
        // list.
        edt_unit.addIconButton(R.string.countable_green) {
            ActivitySelectList.launcher.startSelectionWithIntent(self, ActivitySelectList.launcher.typeUnits) { index ->
                edt_unit.setText(ActivitySelectList().loadUnits()[index.toInt()].name)
            }
        }

        val items = Product.units
        // One adapter, built from Product.units, serves both unit fields.
        val adapter = UnitAdapter(self, R.layout.row, R.id.txtUnit, items)

        edt_unit.autoEditText.setAdapter(adapter)
        columns.add(EditColumn(edt_unit, "unit"))

        lytUnitPro = LinearLayout(self)
        lytUnitPro.orientation = LinearLayout.VERTICAL
        edt_unit_sub = MyEditText(self, hint = getString(R.string.additional_unit), autoCompletText = true)
        edt_unit_sub.autoEditText.setThreshold(1)
        columns.add(EditColumn(edt_unit_sub, "unit_sub"))
        // The same adapter feeds both unit fields.
        edt_unit_sub.autoEditText.setAdapter(adapter)

        edt_unit_sub.addIconButton(R.string.countable_green) {
            ActivitySelectList.launcher.startSelectionWithIntent(self, ActivitySelectList.launcher.typeUnits) { index ->
                edt_unit_sub.setText(ActivitySelectList().loadUnits()[index.toInt()].name)
            }
        }

        edt_zarib = MyEditText(self, hint = getString(R.string.zarib), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_zarib, "zarib"))
        // Pairs zarib with the sub unit inside lytUnitPro, so both appear and disappear with
        // multi-unit mode.
        ViewFactory.applyEditTextPair(self, lytUnitPro, edt_zarib, edt_unit_sub)
        txtUnitDesc = ViewFactory.createTextView(self, null, "", R.color.green, AppUtils.getDimensionPx(R.dimen.textSizeMedium), Gravity.CENTER)
        lytUnitPro.addView(txtUnitDesc)
        txtUnitDesc.visibility = View.GONE

        // Any change to a unit name or to zarib refreshes the conversion sentence.
        edt_unit.setWorkWatcher { updateUnitDescription() }
        edt_unit_sub.setWorkWatcher { updateUnitDescription() }
        edt_zarib.setWorkWatcher { updateUnitDescription() }

        chkMutliUnit = ViewFactory.createCheckBox(self, str = getString(R.string.multiunit_check_description))
        // Shows or hides the caption, lytUnitPro and every sub-unit stock and price field, then
        // refreshes the hints to match the new mode.
        chkMutliUnit.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                lytUnitPro.visibility = View.VISIBLE
                txtAdditionalName.visibility = View.VISIBLE
                edt_unit.setHintDesc(getString(R.string.bulk_unit))
                // The sub-unit starting stock is offered only for new products, matching the
                // insert-only in_out rows.
                if (!isFingerprintPending) {
                    edt_input_sub.visibility = View.VISIBLE
                }
                edt_buy_price_sub.visibility = View.VISIBLE
                edt_sell_price_sub.visibility = View.VISIBLE
                edt_sell_price_sub_2.visibility = View.VISIBLE
            } else {
                edt_unit.setHintDesc(getString(R.string.unit_package_lc))
                lytUnitPro.visibility = View.GONE
                txtAdditionalName.visibility = View.GONE
                edt_unit.setHintDesc(getString(R.string.unit))
                edt_input_sub.visibility = View.GONE
                edt_buy_price_sub.visibility = View.GONE
                edt_sell_price_sub.visibility = View.GONE
                edt_sell_price_sub_2.visibility = View.GONE
            }
            updateHints()
        }
        // Starts hidden and is added before the checkbox, so the checkbox sits below the
        // multi-unit block.
        lytUnitPro.visibility = View.GONE
        lytAll.addView(lytUnitPro)
        lytAll.addView(chkMutliUnit)
    }
}
