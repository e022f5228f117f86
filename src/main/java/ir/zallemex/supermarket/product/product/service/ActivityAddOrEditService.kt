/*
 * Shows a form that either creates a new row in the "service" table or edits an existing one,
 * depending on whether a positive "service_id" extra was passed. onCreate applies the free-tier
 * limit, sets titles, builds the image picker and calls createFormFields, which adds each input to
 * lytAll and pairs it with its column name in columns. In edit mode, loadService then fills those
 * inputs from the database, so it must run after the fields exist. The bottom center button calls
 * onExitConfirmed, which turns columns into KeyValue pairs and either inserts a new row or updates
 * the existing one. It then saves any cropped image as service_<id>.jpg and closes the screen.
 */
package ir.zallemex.supermarket.product.product.service

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product

import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.UnitAdapter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.attachButton
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditService : ActivityRoot() {

    /**
     * Zero means a new service; in that case it is replaced by DB.generateId only after the name
     * check passes.
     */
    private  var serviceId: Long = 0
    lateinit var edtName: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_fixed_price: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_tax_percent: MyEditText

    /**
     * Holds the update-time column of the loaded row and is passed to ImageLoader together with
     * the image name.
     */
    private var imageId : Long = 0
    lateinit var lytAll : LinearLayout
    lateinit var myCircleImageView: MyImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_service)

        // Without a purchase only five services may be created
        if (!PremiumManager.isPremium() && !PremiumManager.isTrial() && ServiceRepository.allServiceIds.size >= 5) {
            PopUps.showProPopUp(this)
            finish()
            return
        }
        serviceId = intent.getLongExtra("service_id", 0)
        // getLongExtra returns 0 when the extra is missing, so an absent extra selects add mode
        // and, for example, service_id 12 selects edit mode.
        isFingerprintPending = serviceId > 0
        if (isFingerprintPending) {
            setTitleResId(R.string.edit_service)
            setTitle(this.getString(R.string.from_bran_service))
        } else {
            setTitleResId(R.string.add_service)
            setTitle(this.getString(R.string.add))
        }

        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editService, serviceId)) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addService, serviceId)) {
                showErrorAndFinish()
            }
        }

        lytAll = findViewById(R.id.linearAll)

        // Every save goes through onExitConfirmed, wrapped in MyAsynTaskNew2.
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        myCircleImageView = MyImageView(self, lytAll) {
            PopUps.showImportImageDialog(this)
        }
        setImageView(myCircleImageView.img)

        // The fields must be created first, because loadService calls setText on the lateinit
        // inputs and would throw if they were still uninitialized.
        if (isFingerprintPending) {
            createFormFields()
            loadService()
        } else {
            createFormFields()
        }

    }

    /**
     * The attached button opens the unit list, and the value it returns is used as an index into
     * loadUnits(), so a value of "2" puts the third unit's name into the field.
     */
    fun createUnitFieldUi() {
        edt_unit = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.hint_product_unit), autoCompletText = true)

        edt_unit.attachButton(
            R.string.add_products_sell_pack
        ) { v ->
            ActivitySelectList.startSelectionWithIntent(
                self,
                ActivitySelectList.typeUnits
            ) { value ->
                try {
                    edt_unit.setText(
                        ActivitySelectList().loadUnits()[value.toInt()].name
                    )
                } catch (e: Exception) {
                }
            }
        }

        // Typing in the field offers autocomplete suggestions drawn from Product.units.
        edt_unit.autoEditText.setAdapter(
            UnitAdapter(self, R.layout.row_auto, R.id.txt_value, Product.units)
        )

        // Registering the field under "unit" is what makes both the insert and the update write
        // it.
        columns.add(EditColumn(edt_unit, "unit"))
    }

    /**
     * Edit mode hands off to updateService, which runs its own name check; add mode keeps the
     * screen open and shows a hint when the name is empty.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            updateService()
        } else {
            if (edtName.string.isEmpty()) {
                edtName.setHintDescRes(R.string.service_name_should_not_be_empty)
            } else {
                // The same id is used for the image file name and for the service_id column, which
                // ties the picture to the row.
                serviceId = DB.generateId("service")
                croppedBitmap?.let {
                    AppUtils.saveBitmapToFile(
                        it,
                        "service_$serviceId.jpg"
                    )
                }
                val values = ArrayList<KeyValue>()
                for (item in columns) {
                    // Every value is written as text, whatever the field's mode.
                    values.add(KeyValue("" + item.columnName, "" + AppUtils.getInputValue(item.edt)))
                }
                values.add(KeyValue("service_id", "" + serviceId))
                DB.insert("service", values, true)
                AppUtils.showToastRes(this, R.string.service_with_success_submitted)
                val resultIntent = Intent()
                // The result extra is a String, "service" followed by the id (42 becomes
                // "service42"), unlike the Long extra read in onCreate.
                resultIntent.putExtra("service_id", "service$serviceId")
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * The order of creation sets both the on-screen order in lytAll and the column order in the
     * saved values; calling this a second time would add duplicate entries to columns.
     */
    fun createFormFields() {
        edtName = MyEditText(
            self, lytAll,
            hint = getString(R.string.service_name),
            maxLength = 100
        )
        columns.add(EditColumn(edtName, "name"))

        createUnitFieldUi()

        edt_fixed_price = MyEditText(
            self, lytAll,
            hint = getString(R.string.fixed_price),
            mode = MyEditText.decimalMode
        )
        columns.add(EditColumn(edt_fixed_price, "fix_price"))

        edt_price = MyEditText(
            self, lytAll,
            hint = getString(R.string.input_your_price),
            mode = MyEditText.decimalMode
        )
        columns.add(EditColumn(edt_price, "price"))

        edt_info = MyEditText(
            self, lytAll,
            hint = getString(R.string.info),
            maxLength = 1000
        )
        columns.add(EditColumn(edt_info, ServiceRepository.getInfoColumn()))

        edt_invoice_info = MyEditText(
            self, lytAll,
            hint = getString(R.string.invoice_info),
            maxLength = 1000
        )
        columns.add(EditColumn(edt_invoice_info, "invoice_info"))

        edt_tax_percent = MyEditText(
            self, lytAll,
            hint = AppUtils.wrapSmall(getString(R.string.tax_percent)),
            mode = MyEditText.decimalMode,
            maxLength = 2
        )
        // Input is limited to two characters, so a tax of 15 can be typed but 100 cannot.
        edt_tax_percent.setMaxLenght(2)
        columns.add(EditColumn(edt_tax_percent, "tax"))
    }

    /**
     * Writes every registered column to the row that matches serviceId and replaces the image file
     * only if a new bitmap was cropped; unlike an insert, it sets no activity result.
     */
    private fun updateService() {
        if (edtName.string.isEmpty()) {
            edtName.setHintDescRes(R.string.service_name_should_not_be_empty)
            return
        }

        val values = ArrayList<KeyValue>()
        for (item in columns) {
            values.add(KeyValue("" + item.columnName, "" + AppUtils.getInputValue(item.edt)))
        }

        DB.updateOneWhere(
            "service",
            values,
            KeyValue("service_id", "" + serviceId),
            true
        )

        croppedBitmap?.let {
            AppUtils.saveBitmapToFile(
                it,
                "service_$serviceId.jpg"
            )
        }

        finish()
    }

    fun loadService() {
        var name = ""
        var unit = ""
        var fix_price: Double = 0.0
        var price: Double = 0.0
        var info = ""
        var invoice_info = ""
        var tax = 0.0

        // Only rows not marked removed are read; if more than one matches, the loop keeps the last
        // one, and if none match, the empty strings and 0.0 defaults are shown.
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM service where remove = 0 AND service_id = '$serviceId'", null)
        while (cursor.moveToNext()) {
            name = Extensions.getStringColumn(cursor, "name")
            unit = Extensions.getStringColumn(cursor, "unit")
            fix_price = Extensions.getDoubleColumn(cursor, "fix_price")
            price = Extensions.getDoubleColumn(cursor, "price")
            tax = Extensions.getDoubleColumn(cursor, "tax")
            info = Extensions.getStringColumn(cursor, ServiceRepository.getInfoColumn())
            invoice_info = Extensions.getStringColumn(cursor, "invoice_info")
            imageId = Extensions.getLongColumn(cursor, ServiceRepository.getUpdateTimeColumn())

        }
        cursor.close()

        // This is always true here, because loadService is only called in edit mode.
        if (isFingerprintPending) {
            ImageLoader().displayImage(
                self,
                "service_$serviceId",
                img, imageId
            )
        }
        edtName.setText(name)
        edt_unit.setText(unit)
        // Prices go through PriceFormatter before display, while tax is passed as a raw Double.
        edt_fixed_price.setText(PriceFormatter.formatNumber(fix_price))
        edt_price.setText(PriceFormatter.formatNumber(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoice_info)
        edt_tax_percent.setText(tax)
    }
}
