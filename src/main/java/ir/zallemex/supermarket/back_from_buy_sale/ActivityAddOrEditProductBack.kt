/*
 * Screen for creating or editing a return record in the back_buy_sell table and its in_out rows,
 * in one of two directions chosen by isInput. onCreate reads the ids from the intent and treats a
 * positive back_buy_sell_id as edit mode. It then fixes the direction, builds the form in loadUI,
 * and in edit mode fills it through loadItems. The center button runs onExitConfirmed. For a new
 * record this inserts the header and then one in_out row per line. In edit mode it hands off to
 * saveChanges, which updates the header and only the rows flagged as edited. Both paths check
 * quantities with validateStock first and may open the invoice screen afterwards.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.rey.material.widget.CheckBox
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import java.util.Collections
import tools.AppUtils
import tools.Constants
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Loader
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditProductBack : ActivityRoot(){

    /**
     * Set only in onCreate. When true, line counts are written to the in_out "input" column and
     * only the buyer field is selectable; when false, counts go to "output" and only the seller
     * field is selectable.
     */
    var isInput = true
        private set

    /**
     * Both start from intent extras, which default to -1. loadItems or the selection callbacks can
     * overwrite them. insertInOut stores the larger of the two as person_id, so a buyer of 0 and a
     * seller of 42 gives 42.
     */
    var buyerId = 0L
    var sellerId = 0L

    fun getCustomerId(): Long = buyerId
    fun getSupplierId(): Long = sellerId
    /**
     * Returns isInput unchanged.
     */
    fun isBackFromSell(): Boolean = isInput

    /**
     * Taken from the intent, or -1 if the extra is absent. For a new record it is replaced in
     * onExitConfirmed before the image file and any in_out row are written, because both embed it.
     */
    private var backBuySellId = 0L

    /**
     * Read from the header's update-time column in loadItems and passed to ImageLoader together
     * with the image key.
     */
    private var imageVersion = 0L

    lateinit var listMaker: ListMaker

    lateinit var edtInfo: MyEditText
    lateinit var edtDateTime: MyDateView

    lateinit var edtBuyer: FormFieldView
    lateinit var edtSeller: FormFieldView

    lateinit var lytAll: LinearLayout

    lateinit var chkGoToInvoice: CheckBox

    /**
     * Ignored unless isInput. After a pick, every line already entered is discarded and the rows
     * are rebuilt before the new buyer id is stored and shown.
     */
    private fun onBuyerClick(v: View){
        if (!isInput)
            return
        ActivitySelectList.startSelectionWithIntent(self, ActivitySelectList.typeBuyers) { id: Long ->
            listMaker.structs.clear()
            listMaker.rebuildRows()
            buyerId = id
            edtBuyer.setTextContent(Person.getName(buyerId))
        }
    }

    /**
     * Mirror of onBuyerClick for the opposite direction: it acts only when isInput is false, and
     * it clears the lines before storing the seller.
     */
    private fun onSellerClick(v: View){
        if (isInput)
            return
        ActivitySelectList.startSelectionWithIntent(self, ActivitySelectList.typeSellers) { id: Long ->
            listMaker.structs.clear()
            listMaker.rebuildRows()
            sellerId = id
            edtSeller.setTextContent(Person.getName(sellerId))
        }
    }

    /**
     * Passes the record id to the invoice screen and closes this one. Callers call it only after
     * the record has been written.
     */
    fun openInvoice(){
        startActivity(Intent(this, ActivityInvoiceA4::class.java)
            .putExtra("back_buy_sell_id", backBuySellId)
        )
        finish()
    }

    /**
     * Views are appended to lytAll in call order, which sets their order on screen. In edit mode
     * this runs before loadItems, so the ListMaker mode and the checkbox visibility depend on the
     * buyer_id extra rather than on the stored buyer.
     */
    fun loadUI(){
        setImageView(MyImageView(self, lytAll, onClick = {
            PopUps.showImportImageDialog(this)
        }).img)

        edtSeller = FormFieldView(self, lytAll, title = getString(R.string.seller))

        edtBuyer = FormFieldView(self, lytAll, title = getString(R.string.buyer))

        // Click listeners are attached only for a new record, so the parties cannot be changed
        // while editing.
        if (!isFingerprintPending){
            edtBuyer.setTextContent(Person.getName(buyerId))
            edtSeller.setTextContent(Person.getName(sellerId))
            edtBuyer.setOnClickListener { onBuyerClick(it) }
            edtSeller.setOnClickListener { onSellerClick(it) }
        }

        // A buyer equal to the default person selects purchase-return mode; any other value,
        // including the -1 default, selects sale-return mode.
        if (buyerId == Constants.DEFAULT_PERSON_ID)
            listMaker = ListMaker(self, lytAll, ListMaker.modePurchaseReturn()) { }
        else
            listMaker = ListMaker(self, lytAll, ListMaker.modeSaleReturn()) { }

        edtDateTime = MyDateView(self, lytAll,
            title = getString(R.string.date_time), dateTimeToShow = AppUtils.getCurrentDateTime())
        addColumn(edtDateTime, BuySellRepo.dateTimeColumn)

        edtInfo = MyEditText(self, lytAll,
            title = getString(R.string.info), inputType = 10, maxLength = 1000)

        addColumn(edtInfo, BuySellRepo.infoColumn)

        chkGoToInvoice = ViewFactory.createCheckBox(self,lytAll,getString(R.string.goToInvoice))

        // Same test as the mode choice above: in purchase-return mode the go-to-invoice option is
        // hidden.
        if (buyerId == Constants.DEFAULT_PERSON_ID)
            chkGoToInvoice.visibility = View.GONE
    }

    /**
     * Writes one in_out row for a line and skips lines flagged as removed. invoice_row_id is the
     * line's 1-based position in listMaker.structs at call time, so the third line gets 3. The fee
     * is stored as both fee and price. Afterwards the product and inventory rows keyed by
     * product_id are marked for update.
     */
    fun insertInOut(struct: ListStruct){
        if (struct.is_remove)
            return

        val items = ArrayList<KeyValue>().apply {
            add(KeyValue("name", struct.name))
            add(KeyValue("back_attach_id", "" + struct.back_attach_id))
            add(KeyValue("invoice_row_id", "" + (listMaker.structs.indexOf(struct)+1)))
            add(KeyValue("fee", "" + struct.fee))
            add(KeyValue("price","" + struct.fee))
            add(KeyValue("product_id", "" + struct.product_id))
            add(KeyValue("sku_id", "" + struct.sku_id))
            add(KeyValue("store_id", "" + struct.store_id))
            add(KeyValue("person_id", "" + Math.max(buyerId, sellerId)))
            if (struct.isSub)
                add(KeyValue("is_sub", "1"))
            else
                add(KeyValue("is_sub", "0"))
            add(KeyValue("back_buy_sell_id", "" + backBuySellId))
            add(KeyValue(InOutDao.dateTimeColumn, edtDateTime.string))
            // Only one of the two quantity columns is written per row. loadItems relies on this
            // when it reads the count back as the larger of input and output.
            if (isInput)
                add(KeyValue("input", "" + struct.count))
            else
                add(KeyValue("output", "" + struct.count))
        }

        DB.insert("in_out", items, true)
        DbTableHelper.markRowForUpdate("product",struct.product_id)
        DbTableHelper.markRowForUpdate("inventory",struct.product_id)
    }

    val totalAmount: Double
        get() {
            var amount = 0.0
            for (struct in listMaker.structs) {
                if (struct.is_remove)
                    continue
                amount = AppUtils.addAmount(amount, struct.fee * struct.count)
            }
            return amount
        }

    /**
     * Stops at the first failing line: it shows a popup with "#" replaced by that line's name and
     * returns false. A line fails when its count exceeds InOutDao.getMaxAmount for its
     * back_attach_id. The message text depends on isInput.
     */
    fun validateStock(): Boolean {
        for (struct in listMaker.structs) {
            // only rows returned against an earlier in/out row are checked
            if (struct.is_remove || struct.back_attach_id == 0L)
                continue
            if (struct.count > InOutDao.getMaxAmount(struct.back_attach_id)) {
                val errorMessage = getString(if (isInput) { R.string.errorBuyCountMoreThanSell } else { R.string.errorSellCountMoreThanBuy })
                PopUps.showDefaultPopUp(self, getString(R.string.error),
                    errorMessage.replace("#", struct.name),
                    noText = "")
                return false
            }
        }
        return true
    }

    /**
     * Reads the header row and overwrites buyerId, sellerId and imageVersion, then fills the
     * fields; if no header row is found, those fields keep their current values. Next it appends
     * each non-removed in_out row of this record to listMaker.structs without clearing it first,
     * sorts the list and rebuilds the rows.
     */
    fun loadItems() {

        var cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM back_buy_sell where back_buy_sell_id = '" + backBuySellId + "' ;", null)

        if (cursor.moveToFirst()) {
            buyerId = cursor.getLongColumn("buyer_id")
            sellerId = cursor.getLongColumn("seller_id")
            imageVersion = cursor.getLongColumn(BackBuySellTable.updateTimeColumn)

            edtBuyer.setTextContent(Person.getName(buyerId))
            edtSeller.setTextContent(Person.getName(sellerId))

            edtInfo.setText(cursor.getStringColumn(BackBuySellTable.infoColumn))
            edtDateTime.setText(cursor.getStringColumn(BackBuySellTable.dateTimeColumn))
        }
        cursor.close()

        cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE back_buy_sell_id = " + backBuySellId
                    + " AND " + InOutDao.removeColumn + " = 0", null)

        while (cursor.moveToNext()) {
            val struct = ListStruct()

            struct.name = cursor.getStringColumn("name")
            struct.invoice_row_id = cursor.getIntColumn("invoice_row_id")

            struct.inout_id = cursor.getLongColumn("in_out_id")
            struct.back_attach_id = cursor.getLongColumn("back_attach_id")
            struct.product_id = cursor.getLongColumn("product_id")
            struct.sku_id = cursor.getLongColumn("sku_id")
            struct.fee = cursor.getDoubleColumn("fee")
            struct.isSub = cursor.getIntColumn("is_sub") == 1
            // The line is treated as having a sub-product whenever the product's zarib value is
            // anything other than 0.0.
            struct.haveSubProduct = Product.getZarib(struct.product_id) != 0.0

            // Because a row holds its quantity in only one column, the larger value is the count:
            // input 3 with output 0 gives 3.
            struct.count = Math.max(cursor.getDoubleColumn("input"), cursor.getDoubleColumn("output"))

            // For a linked product, the name stored on the row is replaced by the current product
            // name plus the SKU name when an SKU is set, and the units come from the product.
            if (struct.product_id > 0){
                val product = Loader.loadProduct(struct.product_id)
                struct.name = product.name
                struct.unit = Product.getUnitOrDefault(struct.product_id)
                struct.sub_unit = Product.getUnitSubOrDefault(struct.product_id)

                if (struct.sku_id > 0){
                    val sku = Loader.loadSku(struct.sku_id)
                    struct.name = struct.name + " " + sku.name
                }
            }

            listMaker.structs.add(struct)
        }

        cursor.close()

        // order rows by their position on the invoice
        Collections.sort(listMaker.structs, object : Comparator<ListStruct> {
            override fun compare(lhs: ListStruct, rhs: ListStruct): Int {
                return Integer.compare(lhs.invoice_row_id, rhs.invoice_row_id)
            }
        })

        listMaker.rebuildRows()
        // The image is looked up by the same "back_buy_sell_" + id key used when the image file is
        // saved.
        ImageLoader().displayImageWithDefaults(this, "back_buy_sell_" + backBuySellId, img, imageVersion)
    }

    /**
     * The order of steps matters. The ids must be read before loadUI, which uses buyerId and
     * isFingerprintPending. loadItems must run after loadUI because it fills the views created
     * there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit)

        lytAll = findViewById(R.id.lytAll)

        backBuySellId = intent.getLongExtra("back_buy_sell_id", -1)
        buyerId = intent.getLongExtra("buyer_id", -1)
        sellerId = intent.getLongExtra("seller_id", -1)

        // True means an existing record is being edited. Zero or the -1 default for a missing
        // extra means a new record.
        isFingerprintPending = backBuySellId > 0

        // When editing, the direction comes from the stored record through
        // BackBuySellTable.hasSeller. For a new record, isInput is true when the seller passed in
        // is the default person.
        isInput = if (isFingerprintPending)
            BackBuySellTable.hasSeller(backBuySellId)
        else
            sellerId == Constants.DEFAULT_PERSON_ID

        if (isFingerprintPending)
            setToolbarTitle(getString(R.string.editProduct))
        else
            setToolbarTitle(getString(if (isInput) R.string.add_back_sale else R.string.add_back_buy))

        // The permission key depends on edit versus add and on the direction. Edit checks pass the
        // record id, while add checks pass 0.
        if (isFingerprintPending){
            if (isInput){
                if (MarketerPermissions.canAccess(MarketerPermissions.editBackSell, backBuySellId))
                    showErrorAndFinish()
            }else {
                if (MarketerPermissions.canAccess(MarketerPermissions.editBackBuy, backBuySellId))
                    showErrorAndFinish()
            }
        }else {
            if (isInput){
                if (MarketerPermissions.canAccess(MarketerPermissions.addBackSell, 0))
                    showErrorAndFinish()
            }else{
                if (MarketerPermissions.canAccess(MarketerPermissions.addBackBuy, 0))
                    showErrorAndFinish()
            }
        }

        loadUI()
        // The save action runs onExitConfirmed wrapped in MyAsynTaskNew2.
        bottomView.setCenterClickListener(MyAsynTaskNew2({
            onExitConfirmed()
        }))

        if (isFingerprintPending){
            loadItems()
        }
    }

    /**
     * In edit mode everything goes through saveChanges. For a new record, at least one of buyerId
     * or sellerId must be positive, and validateStock must pass, before any write happens.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            saveChanges()
        } else {
            if (buyerId <= 0 && sellerId <= 0) {
                AppUtils.showToastRes(this, R.string.sellerOrBuyerNotSet)
                return
            }

            if (!validateStock())
                return

            // The id is generated here so that the image file name, the header row and every
            // in_out row all share it.
            backBuySellId = DB.generateId("back_buy_sell")

            if (croppedBitmap != null)
                AppUtils.saveBitmapToFile(croppedBitmap!!, "back_buy_sell_$backBuySellId.jpg")

            val items = ArrayList<KeyValue>()
            items.add(KeyValue("back_buy_sell_id", "$backBuySellId"))
            items.add(KeyValue("amount", "$totalAmount"))
            items.add(KeyValue("buyer_id", "$buyerId"))
            items.add(KeyValue("seller_id", "$sellerId"))
            items.add(KeyValue(BackBuySellTable.infoColumn, "${edtInfo.string}"))
            items.add(KeyValue(BackBuySellTable.dateTimeColumn, "${edtDateTime.string}"))

            DB.insert("back_buy_sell", items, true)

            for (struct in listMaker.structs) {
                insertInOut(struct)
            }
            // Both persons' totals are refreshed. Inventory is then recalculated once per line, so
            // removed lines and repeated products are included each time they appear.
            Person.updateTotals(buyerId)
            Person.updateTotals(sellerId)
            for (struct in listMaker.structs)
                InventoryRepository.recalcProduct(struct.product_id)
            AppUtils.showToastRes(this, R.string.buyAdded)

            // finish is called after openInvoice regardless, so the screen closes whether or not
            // the invoice opens.
            if (chkGoToInvoice.isChecked)
                openInvoice()

            finish()
        }
    }

    /**
     * Only amount, info and date are rewritten on the header; buyer and seller stay as stored.
     * Lines are then handled only when their is_edited flag is set.
     */
    fun saveChanges() {

        if (!validateStock())
            return

        var amount = 0.0
        for (struct in listMaker.structs) {
            if (!struct.is_remove)
                amount = AppUtils.addAmount(amount, struct.fee * struct.count)
        }

        if(croppedBitmap != null)
            AppUtils.saveBitmapToFile(croppedBitmap!!, "back_buy_sell_$backBuySellId.jpg")

        var items: ArrayList<KeyValue> = ArrayList()

        items.add(KeyValue("amount", "" + totalAmount))

        items.add(KeyValue(BackBuySellTable.infoColumn, "${edtInfo.string}"))
        items.add(KeyValue(BackBuySellTable.dateTimeColumn, "${edtDateTime.string}"))

        DB.updateOneWhere("back_buy_sell", items,
            KeyValue("back_buy_sell_id", "" + backBuySellId), true)

        for (struct in listMaker.structs) {

            // A line whose position has changed since loading is flagged as edited so that its new
            // position is saved. For example, a line loaded as invoice_row_id 2 that is now first
            // gets 1.
            if (struct.invoice_row_id != listMaker.structs.indexOf(struct) + 1) {
                struct.is_edited = true
            }

            if (struct.is_edited) {

                // Removed lines are flagged through InOutDao.setRemoved rather than deleted. Lines
                // with an inout_id of 0 were added in this session and are inserted. All other
                // lines are updated in place.
                if (struct.is_remove) {
                    InOutDao.setRemoved(struct.inout_id, true)
                } else if (struct.inout_id == 0L) {// add new
                    insertInOut(struct)
                } else {
                    items = ArrayList<KeyValue>()
                    items.add(KeyValue("name", struct.name))
                    items.add(KeyValue("invoice_row_id", "" + (listMaker.structs.indexOf(struct) + 1)))
                    items.add(KeyValue("fee", "" + struct.fee))
                    items.add(KeyValue(InOutDao.dateTimeColumn, edtDateTime.string))

                    if (isInput)
                        items.add(KeyValue("input", "" + struct.count))
                    else
                        items.add(KeyValue("output", "" + struct.count))

                    DB.updateOneWhere("in_out", items, KeyValue("in_out_id", "" + struct.inout_id), true)

                    if (struct.product_id > 0)
                        DbTableHelper.markRowForUpdate("product",struct.product_id)
                }
            }
        }

        // runMustUpdate is called once, after both persons and every touched product and inventory
        // row, including those marked inside insertInOut, have been marked.
        DbTableHelper.markRowForUpdate("person",buyerId)
        DbTableHelper.markRowForUpdate("person",sellerId)

        DbTableHelper.runMustUpdate()
        AppUtils.showToastRes(this, R.string.buyEdited)

        if (chkGoToInvoice.isChecked)
            openInvoice()

        finish()
    }
}
