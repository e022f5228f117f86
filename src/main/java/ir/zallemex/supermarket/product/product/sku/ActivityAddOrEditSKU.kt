/*
 * Lets the user create, copy or edit one SKU of a product and writes it to the sku table. onCreate
 * reads the intent extras, builds the form in loadUi and, for edit or copy, fills it from the
 * stored row through loadSku. Each attribute of the product is kept as an IdPair in attributes,
 * and the variant rows change its second value when a value is picked or cleared. The columns list
 * maps each field to an sku column, and both save (insert) and updateSku (edit) build their
 * key/value rows from it. The duplicate warnings use flags so that a confirmed popup can call save
 * or updateSku again and skip the check it has already shown.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.attributes.AttributeTable.IdPair
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.store.StoreTable
import tools.AppUtils
import tools.BackgroundTask2
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import com.google.gson.reflect.TypeToken
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityRoot
import tools.activity.ActivityRoot.EditColumn
import tools.activity.buy.PremiumManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.custom_views.addEndIcon
import tools.my_selector.other.ActivitySelectList

/**
 * Holds the form's field references, the mode flags and the working attribute list that the save
 * paths read.
 */
class ActivityAddOrEditSKU : ActivityRoot() {

    lateinit var edt_name: MyEditText
    lateinit var edt_sku_code: MyEditText
    lateinit var edt_input: MyEditText
    lateinit var edt_buy_price: MyEditText
    lateinit var edt_sell_price: MyEditText
    lateinit var edt_min_inventory: MyEditText
    lateinit var edt_expire_alert: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_barcode: MyEditText
    lateinit var expandableLayout: CollapsibleLayout
    lateinit var edt_weight: MyEditText
    lateinit var edt_width: MyEditText
    lateinit var edt_lenght: MyEditText
    lateinit var edt_height: MyEditText
    lateinit var chkOnlineShop: CheckBox
    lateinit var edt_online_shop_off: MyEditText
    lateinit var myCircleImageView: MyImageView
    lateinit var lytAll: LinearLayout
    /**
     * When true, an existing SKU is loaded into the form but saved as a new row with a new id.
     */
    private var copyMode = false
    /**
     * Filled from the sku update-time column in loadSku and passed to ImageLoader as its last
     * argument; it stays 0 for a new SKU.
     */
    private var imageSize: Long = 0
    var productId: Long = 0
        private set
    var skuId: Long = 0
        private set
    /**
     * One IdPair for each variable attribute of the product, where first is the attribute id and
     * second is the chosen value id, with 0 meaning none chosen.
     */
    var attributes: java.util.ArrayList<IdPair> = java.util.ArrayList<IdPair>()
        private set
    /**
     * Cleared once the duplicate sku-code popup has been shown (insert) or confirmed (update), so
     * the next attempt skips that check.
     */
    private var skuCodeChecked = true
    /**
     * Cleared as soon as the zero-price popup is shown, so any later save in this screen skips
     * that check.
     */
    private var zeroPriceWarned = true
    /**
     * Cleared only when the user confirms the duplicate-name popup.
     */
    private var nameWarned = true

    /**
     * The order matters: productId must be resolved before the permission checks and attribute
     * lookup, and attributes must be filled before loadUi builds the variant rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sku)
        copyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0L)
        skuId = intent.getLongExtra("sku_id", 0L)
        // If the caller passed only sku_id, the product is looked up from the SKU itself.
        if (productId == 0L) {
            productId = SkuQueries.getProductId(skuId)
        }
        // Used here as the edit-mode flag: true only for an existing SKU (skuId > 0) that is not
        // being copied.
        isFingerprintPending = skuId > 0 && !copyMode
        if (isFingerprintPending) {
            setTitleResId(R.string.edit_sku)
            bottomView.txtCenter.text = getString(R.string.edit)
        } else {
            setTitleResId(R.string.add_sku)
            bottomView.txtCenter.text = getString(R.string.add_new)
        }
        // Edit mode checks the editProduct permission and add or copy mode checks addProduct. In
        // both cases the screen is closed when canAccess returns true.
        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editProduct, productId)) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addProduct, productId)) {
                showErrorAndFinish()
            }
        }
        lytAll = findViewById(R.id.layoutAll)
        bottomView.setCenterClickListener(MyAsynTaskNew2({
            save()
        }))
        // Tapping the avatar opens the image import dialog. save and updateSku later read
        // croppedBitmap and write it as the SKU's image file.
        myCircleImageView = MyImageView(self, lytAll, null, 0, getString(R.string.avatar), 0f, 0f, 0f) {
            PopUps.showImportImageDialog(this@ActivityAddOrEditSKU)
        }
        imageView = myCircleImageView.img
        // Every attribute starts with no value (0L). loadSku may fill in stored values later.
        val ids = Product.getVariableIds(productId)
        for (id in ids) {
            attributes.add(IdPair(id, 0L))
        }
        loadUi()
        if (isFingerprintPending || copyMode) {
            loadSku()
        }
    }

    /**
     * Builds every field. Fields created with a null parent are placed in pairs by createPairRow,
     * and the others are added straight to lytAll.
     */
    fun loadUi() {
        // The product's unit, with a default label as fallback, is shown in both price labels so
        // the user knows which quantity the price refers to.
        val unit = Product.getUnitOrDefault(productId, getString(R.string.tedad))
        edt_name = MyEditText(self, lytAll, "", getString(R.string.sku_name))
        edt_sku_code = MyEditText(self, null, "", getString(R.string.sku_code))
        edt_input = MyEditText(self, null, "", getString(R.string.starting_inventory), false, 0, MyEditText.decimalMode)
        edt_buy_price = MyEditText(
            self, null, "",
            AppUtils.wrapSmall(getString(R.string.buy_price) + " (" + getString(R.string.simple) + " " + unit) + ")", false, 0,
            MyEditText.decimalMode
        )
        edt_sell_price = MyEditText(
            self, null, "",
            AppUtils.wrapSmall(getString(R.string.market_price) + " (" + getString(R.string.simple) + " " + unit) + ")", false, 0,
            MyEditText.decimalMode
        )
        edt_min_inventory = MyEditText(self, null, "", getString(R.string.min_inventory), false, 0, MyEditText.decimalMode)
        edt_barcode = MyEditText(self, null, "", getString(R.string.barcode))
        // The scan icon opens the barcode scanner and writes the scanned result into the barcode
        // field.
        edt_barcode.addEndIcon(R.string.scan_barcode, 0, 0) {
            ActivityBarCodeScaner.open(self) { result ->
                edt_barcode.setText(result)
            }
        }
        ViewFactory.createPairRow(self, lytAll, edt_input, edt_sku_code)
        ViewFactory.createPairRow(self, lytAll, edt_sell_price, edt_buy_price)
        ViewFactory.createPairRow(self, lytAll, edt_min_inventory, edt_barcode)

        edt_expire_alert = MyEditText(self, lytAll, "", getString(R.string.min_expire), false, 0, MyEditText.decimalMode)
        edt_invoice_info = MyEditText(self, lytAll, "", getString(R.string.invoice_info), false, 0, 0, 1000)
        edt_info = MyEditText(self, lytAll, "", getString(R.string.more_info), false, 2, 0, 1000)

        // Each EditColumn ties a field to an sku column name. Insert and update both loop over
        // this list, so a field added here is written on both paths.
        columns.add(EditColumn(edt_sku_code, "sku_code"))
        columns.add(EditColumn(edt_name, "name"))
        columns.add(EditColumn(edt_buy_price, "buy_price"))
        columns.add(EditColumn(edt_sell_price, "sell_price"))
        columns.add(EditColumn(edt_barcode, "bar_code"))
        columns.add(EditColumn(edt_info, SkuQueries.infoColumn))
        columns.add(EditColumn(edt_invoice_info, "invoice_info"))
        columns.add(EditColumn(edt_min_inventory, "min_inventory"))
        columns.add(EditColumn(edt_expire_alert, "min_expire"))

        edt_weight = MyEditText(self, lytAll, "", AppUtils.wrapSmall(getString(R.string.sku_weight) + " (\u06af\u0631\u0645) "), false, 0, MyEditText.textMode, 20)
        columns.add(EditColumn(edt_weight, "weight"))

        // height, width and length share one horizontal row
        val lllayoutPaend = LinearLayout(this)
        lllayoutPaend.orientation = LinearLayout.HORIZONTAL
        lytAll.addView(lllayoutPaend)

        edt_height = MyEditText(
            self, lllayoutPaend, "",
            AppUtils.wrapSmall(getString(R.string.sku_height) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"), false, 0,
            MyEditText.textMode
        )
        (edt_height.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_height.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_height, "height"))

        edt_width = MyEditText(
            self, lllayoutPaend, "",
            AppUtils.wrapSmall(getString(R.string.sku_width) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"), false, 0,
            MyEditText.textMode
        )
        (edt_width.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_width.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_width, "width"))

        edt_lenght = MyEditText(
            self, lllayoutPaend, "",
            AppUtils.wrapSmall(getString(R.string.sku_length) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"), false, 0,
            MyEditText.textMode
        )
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).weight = 1f
        columns.add(EditColumn(edt_lenght, "length"))

        // The online shop section holds the visibility checkbox and the discount percent. save
        // rejects a discount above 100.
        val advanceLayout = CollapsibleLayout(this, lytAll, Gravity.NO_GRAVITY, 0f, getString(R.string.online_shop_settings))

        chkOnlineShop = ViewFactory.createCheckBox(this, advanceLayout.lytBody, "\u06a9\u0627\u0644\u0627 \u062f\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u0627\u067e \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0634\u0648\u062f.")
        edt_online_shop_off = MyEditText(this, advanceLayout.lytBody, "", "\u062f\u0631\u0635\u062f \u062a\u062e\u0641\u06cc\u0641 \u062f\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u0627\u067e", false, 0, MyEditText.decimalMode, 2)
        // The section is hidden when the premium online shop flag is off, but its values are still
        // written on save.
        if (!PremiumManager.isOnlineShop) advanceLayout.visibility = View.GONE

        expandableLayout = CollapsibleLayout(self, lytAll, Gravity.NO_GRAVITY, 0f, getString(R.string.variants))
        loadAttributes()
    }

    /**
     * Rebuilds one selectable row for each attribute from the current values in attributes. It
     * runs once from loadUi and again after loadSku has merged the stored values.
     */
    fun loadAttributes() {
        // Clearing first keeps a second call from adding duplicate rows.
        expandableLayout.lytBody.removeAllViews()
        for (struct in attributes) {
            val txt = FormFieldView(self, expandableLayout.lytBody, SkuValueTable.getSkuValueName(struct.second), false
                , true, AttributeTable.getAttributeName(struct.first))
            // Clearing sets the value back to 0, so this attribute is left out of the JSON written
            // on save.
            txt.showClearButton { struct.second = 0L }
            // The selection list is filtered by the attribute id, passed as a string. The chosen
            // id updates both the shown name and the pair's second value.
            txt.setOnClickListener { view->
                ActivitySelectList.startSelectionWithIntent(self, "sku_value", 0L,
                    "" + struct.first, null) { id->
                    txt.setTextContent("" + SkuValueTable.getSkuValueName(id))
                    struct.second = id
                }
            }
        }
        // With no variable attributes, a single placeholder text is shown in place of rows.
        if (attributes.size == 0) {
            ViewFactory.createTextView(self, expandableLayout.lytBody, getString(R.string.booleanNo), 0, 0f, Gravity.CENTER)
        }
    }

    /**
     * Fills the form from the stored row for skuId. In copy mode the values are prefilled but save
     * still inserts a new row.
     */
    fun loadSku() {
        // The starting-inventory field is hidden, because the opening stock entry is only written
        // when a new SKU is saved.
        edt_input.visibility = View.GONE
        // If no row matches, the fields stay empty, but the image and attribute rows are still
        // refreshed below.
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM sku where sku_id = '" + skuId + "'", null)
        if (cursor.moveToFirst()) {
            edt_sku_code.setText(Extensions.getStringColumn(cursor, "sku_code"))
            edt_name.setText(Extensions.getStringColumn(cursor, "name"))
            edt_buy_price.setText(
                PriceFormatter
                    .formatNumber(Extensions.getDoubleColumn(cursor, "buy_price"))
            )
            edt_sell_price.setText(
                PriceFormatter
                    .formatNumber(Extensions.getDoubleColumn(cursor, "sell_price"))
            )
            edt_info.setText(Extensions.getStringColumn(cursor, SkuQueries.infoColumn))
            edt_invoice_info.setText(Extensions.getStringColumn(cursor, "invoice_info"))
            edt_barcode.setText(Extensions.getStringColumn(cursor, "bar_code"))
            // For example, with skuId 42 this value is passed to loadImage for key "sku_42", which
            // matches the "sku_42.jpg" file that the save paths write.
            imageSize = Extensions.getLongColumn(cursor, SkuQueries.updateTimeColumn)
            edt_min_inventory.setText("" + Extensions.getLongColumn(cursor, "min_inventory"))
            edt_expire_alert.setText("" + Extensions.getLongColumn(cursor, "min_expire"))
            edt_weight.setText(
                PriceFormatter
                    .formatNumber(Extensions.getLongColumn(cursor, "weight"))
            )
            edt_width.setText(
                PriceFormatter
                    .formatNumber(Extensions.getLongColumn(cursor, "width"))
            )
            edt_lenght.setText(
                PriceFormatter
                    .formatNumber(Extensions.getLongColumn(cursor, "length"))
            )
            edt_height.setText(
                PriceFormatter
                    .formatNumber(Extensions.getLongColumn(cursor, "height"))
            )
            chkOnlineShop.setCheckedImmediately(Extensions.getIntColumn(cursor, "is_online") == 1)
            edt_online_shop_off.setText(
                PriceFormatter
                    .formatNumber(Extensions.getDoubleColumn(cursor, "online_off"))
            )
            // The stored attributes column is a JSON list of IdPair. A null parse result becomes
            // an empty list, which leaves every attribute unset.
            val type = TypeToken.getParameterized(List::class.java, IdPair::class.java)
                .type
            val attrJson = Extensions.getStringColumn(cursor, "attributes")
            val builder = GsonBuilder()
            val gson = builder.create()
            val skuAttributes = gson.fromJson<ArrayList<IdPair>>(attrJson, type) ?: ArrayList()
            // Only attributes that the product still lists are filled. Stored pairs whose
            // attribute id is no longer among the product's variable ids are ignored and dropped
            // on the next save.
            for (struct in attributes) {
                for (struct2 in skuAttributes) {
                    if (struct.first == struct2.first) {
                        struct.second = struct2.second
                    }
                }
            }
        }
        cursor.close()
        ImageLoader().loadImage(self, "sku_" + skuId, imageView, imageSize)
        loadAttributes()
        // When canAccess returns true for viewBuyPrice, the buy price field is blanked. updateSku
        // then skips that column, so the stored price is not overwritten with the empty value.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) {
            edt_buy_price.setText("")
        }
    }


    /**
     * Checks run in a fixed order, and each failing check shows a hint or popup and returns.
     * Confirming a popup calls save again, which runs the whole sequence once more with that
     * check's flag changed.
     */
    fun save() {
        if (edt_name.getString().length == 0) {
            edt_name.setHintDescRes(R.string.enter_sku_name)
            return
        }
        // For example, a discount of 120 is rejected with a hint, while exactly 100 is accepted.
        if (edt_online_shop_off.getDouble() > 100) {
            edt_online_shop_off.setHintDescRes(R.string.discount_off_persent)
            return
        }
        // Edit mode shares the name and discount checks above, then uses updateSku's own duplicate
        // checks.
        if (isFingerprintPending) {
            updateSku()
            return
        }
        // The name is checked only against SKUs of the same product. Excluding id 0 means no
        // existing SKU is excluded.
        if (nameWarned && SkuQueries.isSkuNameTaken(edt_name.getString(), productId, 0L)) {
            PopUps.showDefaultPopUp(this,
                getString(R.string.new_record),
                getString(R.string.sku_name_repeated), getString(R.string.yes), "") { acceptNameWarningSave() }
            return
        }
        // For example, a starting stock of 5 with a buy price of 0 shows this popup once. Because
        // the flag is cleared right away, pressing save again skips it even if the popup was never
        // confirmed.
        if (zeroPriceWarned && edt_input.getDouble() > 0 && edt_buy_price.getDouble() == 0.0) {
            PopUps.showDefaultPopUp(self,
                getString(R.string.sku_price_empty_warning),
                getString(R.string.contiune_sku_without_price)) { saveAfterZeroInputWarning() }
            zeroPriceWarned = false
            return
        }
        // A duplicate sku code warns once. The flag is cleared when the popup is shown, so the
        // next save goes ahead.
        if (edt_sku_code.getString().length > 0 && skuCodeChecked && SkuQueries.isSkuCodeTaken(edt_sku_code.getString(), 0L)) {
            PopUps.showDefaultPopUp(self,
                getString(R.string.new_record),
                getString(R.string.sku_barcode_repeated)) { saveAfterSkuCodeWarning() }
            skuCodeChecked = false
            return
        }
        // A duplicate barcode has no override: the popup has no confirm action, so the save is
        // blocked until the barcode is changed.
        if (edt_barcode.getString().length > 0 && Product.isBarcodeTaken(edt_barcode.getString()
                , 0L,0L)) {
            PopUps.showDefaultPopUp(self,
                getString(R.string.new_record),
                getString(R.string.sidebar_barcode_repeated))
            return
        }
        // The id is generated only after every check passes, and the image file name uses it so
        // that loadImage can later find "sku_<id>".
        skuId = DB.generateId("sku")
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!,
                "sku_" + skuId + ".jpg")
        }
        // The first block writes the sku row, the optional opening stock row and the
        // recalculation. The second block shows the toast, returns the result and finishes.
        BackgroundTask2(this, {
            val keyValues = arrayListOf<KeyValue>()
            // Every value is written as a string, and getInputValue reads each field according to
            // its type.
            for (column in columns) {
                keyValues.add(KeyValue("" + column.columnName,
                    "" + AppUtils.getInputValue(column.edt)))
            }
            keyValues.add(KeyValue("is_online",
                if (chkOnlineShop.isChecked) "1" else "0"))
            keyValues.add(KeyValue("online_off",
                "" + edt_online_shop_off.getDouble()))
            keyValues.add(KeyValue("product_id", "" + productId))

            val gson = Gson()
            // only attributes that have a selected value are stored
            val valuesOnly = ArrayList<IdPair>()
            for (struct in attributes) {
                if (struct.second > 0L) {
                    valuesOnly.add(struct)
                }
            }
            keyValues.add(KeyValue("attributes", "" + gson.toJson(valuesOnly)))
            keyValues.add(KeyValue("sku_id", "" + skuId))
            // The sku_id column is set explicitly from the generated id before the insert.
            DB.insert("sku", keyValues, true)
            // A positive starting stock becomes an in_out entry in the default store. The buy
            // price is used for both price and fee, and the note is the starting-inventory label.
            if (edt_input.getDouble() > 0) {
                val inOutKeyValues = arrayListOf<KeyValue>()
                inOutKeyValues.add(KeyValue("product_id", "" + productId))
                inOutKeyValues.add(KeyValue("sku_id", "" + skuId))
                inOutKeyValues.add(KeyValue("store_id", "" + StoreTable.defaultStoreId))
                inOutKeyValues.add(KeyValue("input", "" + edt_input.getDouble()))
                inOutKeyValues.add(KeyValue("price", "" + edt_buy_price.getDouble()))
                inOutKeyValues.add(KeyValue("fee", "" + edt_buy_price.getDouble()))
                inOutKeyValues.add(KeyValue(InOutDao.dateTimeColumn, "" + AppUtils.dateTimeLabel))
                inOutKeyValues.add(KeyValue(InOutDao.infoColumn, getString(R.string.starting_inventory)))
                DB.insert("in_out", inOutKeyValues, true)
            }
            // Called after both inserts, so the recalculation sees the new SKU and its opening
            // stock.
            InventoryRepository.recalcProductSkus(productId)
        }) {
            AppUtils.showToastRes(this, R.string.new_sku_added)
            // The returned extra is a string prefixed with "sku". For example, skuId 42 is
            // returned as "sku42".
            setResult(RESULT_OK, Intent().putExtra("sku_id", "sku" + skuId))
            finish()
        }
    }

    /**
     * Confirming a duplicate name turns the name check off for the rest of this screen and runs
     * the save again.
     */
    private fun acceptNameWarningSave() {
        nameWarned = false
        save()
    }

    /**
     * Runs the save again. zeroPriceWarned was already cleared when the popup was shown.
     */
    private fun saveAfterZeroInputWarning() {
        save()
    }

    /**
     * Runs the save again. skuCodeChecked was already cleared when the popup was shown.
     */
    private fun saveAfterSkuCodeWarning() {
        save()
    }

    /**
     * Checks the edited values against other SKUs, excluding this one by passing skuId, then
     * updates the row in place. It finishes without setting a result.
     */
    fun updateSku() {
        val q = SkuQueries
        // A name that another SKU of the same product already uses stops the update with a toast.
        if (q.isSkuNameTaken(edt_name.getString(), productId, skuId)) {
            AppUtils.showToastRes(
                this, R.string.sku_name_repeated)
            return
        }
        if (nameWarned && q.isSkuNameTaken(edt_name.getString(), productId, skuId)) {
            PopUps.showDefaultPopUp(this,
                getString(R.string.new_record),
                getString(R.string.sku_name_repeated), getString(R.string.yes), "") {
                acceptNameWarningUpdate()
            }
            return
        }
        // The barcode check excludes this SKU's own id. Like the insert path, it has no confirm
        // action.
        if (edt_barcode.getString().length > 0 &&
            Product.isBarcodeTaken(edt_barcode.getString(), 0L, skuId)
        ) {
            PopUps.showDefaultPopUp(self,
                getString(R.string.new_record),
                getString(R.string.sidebar_barcode_repeated))
            return
        }
        val skuCode = edt_sku_code.getString()
        // Confirming this popup clears skuCodeChecked through acceptSkuCodeWarningUpdate and runs
        // the update again without this check.
        if (skuCodeChecked && skuCode.length > 0 && q.isSkuCodeTaken(skuCode, skuId)) {
            PopUps.showDefaultPopUp(this,
                getString(R.string.sku_code),
                getString(R.string.sku_code_repeated)) { acceptSkuCodeWarningUpdate() }
            return
        }
        // The image is written under the existing id, replacing the SKU's previous image file.
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!,
                "sku_" + skuId + ".jpg")
        }
        val keyValues = arrayListOf<KeyValue>()
        for (column in columns) {
            // Buy price is left out under the same viewBuyPrice condition that blanked the field
            // in loadSku.
            if (column.edt == edt_buy_price && MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) continue
            keyValues.add(KeyValue("" + column.columnName,
                "" + AppUtils.getInputValue(column.edt)))
        }
        keyValues.add(KeyValue("is_online",
            if (chkOnlineShop.isChecked) "1" else "0"))
        keyValues.add(KeyValue("online_off", "" + edt_online_shop_off.getDouble()))
        val gson = Gson()
        // only attributes that have a selected value are stored
        val valuesOnly = ArrayList<IdPair>()
        for (struct in attributes) {
            if (struct.second > 0L) {
                valuesOnly.add(struct)
            }
        }
        // The attributes JSON is rewritten in full, so a value cleared in the form is removed from
        // the stored row.
        keyValues.add(KeyValue("attributes", "" + gson.toJson(valuesOnly)))
        // Only the row whose sku_id matches is changed. product_id and sku_id are not part of the
        // updated values.
        DB.updateOneWhere("sku",
            keyValues, KeyValue("sku_id", "" + skuId), true)
        finish()
    }

    /**
     * Confirming a duplicate name clears nameWarned and runs the update again.
     */
    private fun acceptNameWarningUpdate() {
        nameWarned = false
        updateSku()
    }

    /**
     * Confirming a duplicate sku code clears skuCodeChecked so the next run skips that check.
     */
    private fun acceptSkuCodeWarningUpdate() {
        skuCodeChecked = false
        updateSku()
    }
}
