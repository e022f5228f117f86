/*
 * Shows a form for adding a new invoice cost row or editing an existing one, chosen by the
 * invoice_cost_id extra. onCreate sets the mode, builds the fields into lytAll and, when editing,
 * fills them from the database. Each field is paired with a column name in columns, and that list
 * alone decides which values reach the database on insert or update. The bottom center button runs
 * onExitConfirmed through MyAsynTaskNew2. That call either updates the row or inserts one under a
 * fresh id, and it saves any cropped image as invoice_cost_<id>.jpg.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.UnitAdapter
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.setButton
import tools.Extensions
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditInvoiceCost : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var myCircleImageView: MyImageView
    /**
     * Zero means a new cost is being added. Otherwise it is the id read from the intent, and on
     * insert it is replaced by a freshly allocated id.
     */
    private var invoiceCostId: Long = 0
    /**
     * Holds the loaded row's update-time column value, which is passed to ImageLoader together
     * with the image key.
     */
    private var rowId: Long = 0
    lateinit var edtName: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText

    private fun openUnitSelector(v: View) {
        ActivitySelectList.startSelectionWithIntent(
            self,
            ActivitySelectList.typeUnits
        ) { id ->
            try {
                // The selector returns an id that is used as an index into the loaded unit list.
                // An id outside the list throws, the exception is caught, and the unit text stays
                // unchanged.
                val list = ActivitySelectList().loadUnits()
                edt_unit.setText(list[id.toInt()].name)
            } catch (e: Exception) {
            }
        }
    }

    lateinit var edt_unit: MyEditText

    override fun onExitConfirmed() {
        // In edit mode the whole insert path below is bypassed and the existing row is updated
        // instead.
        if (isFingerprintPending) {
            updateInvoiceCost()
            return
        }
        // An empty name only shows a hint and stops, so nothing is saved and the activity stays
        // open.
        if (edtName.getString().length < 1) {
            edtName.setHintDescRes(R.string.enter_name)
            return
        }
        // The id is taken before the image is saved, so the image file name and the new row share
        // the same id.
        invoiceCostId = DB.getNewId("invoice_cost")
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "invoice_cost_$invoiceCostId.jpg")
        }
        val keyValues = ArrayList<tools.DB.KeyValue>()
        for (c in this.columns) {
            keyValues.add(tools.DB.KeyValue("" + c.columnName, "" + AppUtils.getInputValue(c.edt)))
        }
        // The id column is added by hand because it is not one of the registered form columns.
        keyValues.add(tools.DB.KeyValue("invoice_cost_id", "" + invoiceCostId))
        DB.insert("invoice_cost", keyValues, true)
        AppUtils.showToastRes(this, R.string.added_successfully)
        // The caller receives the new id as a string prefixed with "invoice_cost".
        val returnIntent = Intent().putExtra("invoice_cost_id", "invoice_cost" + invoiceCostId)
        setResult(RESULT_OK, returnIntent)
        finish()
    }


    fun updateInvoiceCost() {
        if (edtName.getString().length < 1) {
            edtName.setHintDescRes(R.string.enter_name_to_edit)
            return
        }
        if (croppedBitmap != null) {
            // The image is written under the existing id, so it takes the same file name as the
            // row's earlier image.
            AppUtils.saveBitmapToFile(croppedBitmap!!, "invoice_cost_$invoiceCostId.jpg")
        }
        val keyValues = ArrayList<tools.DB.KeyValue>()
        for (c in this.columns) {
            keyValues.add(tools.DB.KeyValue("" + c.columnName, "" + AppUtils.getInputValue(c.edt)))
        }
        // Only the row whose invoice_cost_id matches is changed. No result intent is set before
        // finishing.
        DB.updateOneWhere("invoice_cost", keyValues, KeyValue("invoice_cost_id", "" + invoiceCostId), true)
        finish()
    }

    fun createUnitFieldUi() {
        edt_unit = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.unit),
            autoCompletText = true
        )
        edt_unit.setButton(R.string.select_unit) { v -> openUnitSelector(v) }
        // Typing in the unit field autocompletes from Product.units, and the button offers the
        // full selector list.
        edt_unit.autoEditText.setAdapter(UnitAdapter(self, R.layout.row_simple_select_2, R.id.texView, Product.units))
        // Registering the field under "unit" is what makes insert and update store the chosen
        // unit.
        columns.add(EditColumn(edt_unit, "unit"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_invoice_cost)
        invoiceCostId = intent.getLongExtra("invoice_cost_id", 0)
        // Any positive id switches the screen into edit mode; zero or a missing extra means add
        // mode.
        isFingerprintPending = invoiceCostId > 0
        if (isFingerprintPending) {
            setTitleResId(R.string.edit_invoice_cost)
            bottomView.txtCenter.text = getString(R.string.edit_cost)
        } else {
            setTitleResId(R.string.add_form_cost)
            bottomView.txtCenter.text = getString(R.string.add_cost)
        }
        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editCost, invoiceCostId)) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addCost, invoiceCostId)) {
                showErrorAndFinish()
            }
        }

        lytAll = findViewById(R.id.lytAll)

        bottomView.setCenterClickListener(MyAsynTaskNew2(this::onExitConfirmed))

        myCircleImageView = MyImageView(self, lytAll) { PopUps.showImportImageDialog(this) }
        setImageView(myCircleImageView.img)

        if (isFingerprintPending) {
            // The fields must exist before loadInvoiceCost runs, because it writes straight into
            // them.
            buildFormFields()
            loadInvoiceCost()
        } else {
            buildFormFields()
        }
    }

    private fun buildFormFields() {
        edtName = MyEditText(self, lytAll, hint = getString(R.string.name))
        // The order of these calls sets both the on-screen order of the fields and the order of
        // entries in columns.
        columns.add(EditColumn(edtName, "name"))

        createUnitFieldUi()


        edt_price = MyEditText(self, lytAll, hint = getString(R.string.sale_price), inputType = MyEditText.decimalMode)
        columns.add(EditColumn(edt_price, "price"))


        edt_info = MyEditText(self, lytAll, hint = getString(R.string.info), maxLength = 1000)
        columns.add(EditColumn(edt_info, InvoiceCostTable.infoColumn))


        edt_invoice_info = MyEditText(self, lytAll, hint = getString(R.string.title_printed_in_invoice), maxLength = 1000)
        columns.add(EditColumn(edt_invoice_info, "invoice_info"))
    }

    private fun loadInvoiceCost() {
        var name = ""
        var unit = ""
        var price = 0.0
        var info = ""
        var invoiceInfo = ""
        val cursor = SupermarketApp.database.rawQuery(
            ("SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = '" + invoiceCostId + "' ;"),
            null
        )
        // If several rows match, each one overwrites the variables, so the last one wins. If none
        // match, the fields get empty strings and a price of 0.0.
        while (cursor.moveToNext()) {
            name = Extensions.getStringColumn(cursor, "name")
            unit = Extensions.getStringColumn(cursor, "unit")
            price = Extensions.getDoubleColumn(cursor, "price")
            info = Extensions.getStringColumn(cursor, InvoiceCostTable.infoColumn)
            invoiceInfo = Extensions.getStringColumn(cursor, "invoice_info")
            rowId = Extensions.getLongColumn(cursor, InvoiceCostTable.updateTimeColumn)
        }
        cursor.close()
        if (isFingerprintPending) {
            // The image key uses the same invoice_cost_<id> name that the save methods use for the
            // file.
            ImageLoader().displayImage(self, "invoice_cost_$invoiceCostId", img, rowId)
        }
        edtName.setText(name)
        edt_unit.setText(unit)
        edt_price.setText(PriceFormatter.formatNumber(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoiceInfo)
    }
}
