/*
 * Builds and runs a screen for recording one stock movement (input or output) of a product, SKU,
 * service or invoice cost, either as a new row or as an edit of an existing `in_out` row.
 * `onCreate` builds the form. In edit mode `loadInOut` fills it from the database; otherwise
 * `reloadProductInfo` fills it from the selected product and calls `fillPriceField`. The save
 * button runs `onExitConfirmed`, which inserts a new row or hands off to `saveWithoutSub` for
 * edits. Both paths then recalculate inventory. The shared state is the id fields (`product_id`,
 * `sku_id`, `service_id`, `invoice_cost_id`) and the flags `isInput`, `isSub` and `is_advanced`,
 * which decide which prices, columns and fields are used.
 */
package ir.zallemex.supermarket.product.input_output

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.rey.material.widget.CheckBox

import inventory.InventoryRepository

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable

import kotlin.math.max

import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.custom_views.addActionButton
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

/**
 * Every id field below is 0 when unset, and the code tests each one with `> 0` to choose which
 * kind of item the row refers to.
 */
class ActivityAddOrEditInputOutput : ActivityRoot() {

    /**
     * Set from the intent, from the product picker, from a picked SKU's product, or from the
     * loaded row.
     */
    var product_id: Long = 0
    /**
     * Only `loadInOut` sets this, so a service can be handled only when editing an existing row.
     */
    var service_id: Long = 0
        private set
    var invoice_cost_id: Long = 0
        private set
    /**
     * Read from the edited row; after an update it decides whether the related buy/sell record and
     * person totals are recalculated.
     */
    private var buy_sell_id: Long = 0
    private var person_id: Long = 0
    /**
     * Stays 0 in add mode until `onExitConfirmed` gives it a new id from `DB.generateId`; a
     * positive value from the intent selects edit mode.
     */
    var in_out_id: Long = 0
        private set
    var sku_id: Long = 0
    var store_id: Long = 0
    /**
     * Copied from the product's `advanced` flag; when true the movement is tied to a SKU, and
     * saving a new row needs a selected SKU.
     */
    private var is_advanced: Boolean = false
    /**
     * True when the product's `zarib` is above 0; only then can the main/sub unit toggle be shown.
     */
    private var has_stock = false


    lateinit var lytAll: LinearLayout
    lateinit var edt_name: FormFieldView
    lateinit var edt_sku_name: FormFieldView
    lateinit var edt_count: MyEditText
    lateinit var edt_fix_cost: MyEditText
    lateinit var edt_off: MyEditText
    lateinit var edt_off_percent: MyEditText
    lateinit var edt_date_time: MyDateView
    lateinit var edt_price: MyEditText
    lateinit var edt_store_name: FormFieldView
    lateinit var edt_info: MyEditText
    lateinit var edtExpire: MyDateView
    lateinit var btnChangeMainTpoSubUUnit: View

    lateinit var chk_no_benefit: CheckBox


    /**
     * Chooses buy prices and the `input` column when true, and sell prices and the `output` column
     * when false.
     */
    var isInput: Boolean = false
        private set
    /**
     * True when quantity and price are in the product's sub unit; it is flipped by the toggle
     * button or read from the row's `is_sub` column.
     */
    var isSub = false
        private set

    /**
     * `reloadProductInfo` and `loadInOut` set this; the unit toggle and `fillPriceField` read it,
     * so it must be loaded before either runs.
     */
    lateinit var product_instance: Records.Product2
    var skuInstance: Records.Sku? = null

    /**
     * Filled by the expiry-date picker callback; `mDateType` is saved as `expiry_date_type`.
     */
    var date_chosed = ""
    var mDateType = MyDateView.modeNone

    private var product_name = ""
    private var sku_name = ""

    private var unitName = ""
    private var unitSub = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_input_output)

        product_id = intent.getLongExtra("product_id", 0L)
        sku_id = intent.getLongExtra("sku_id", 0L)
        in_out_id = intent.getLongExtra("in_out_id", 0L)
        product_name = Product.getName(product_id)
        sku_name = SkuQueries.getName(sku_id)

        // A positive `in_out_id` from the intent means an existing row is being edited; this flag
        // then selects the edit paths for loading and saving.
        isFingerprintPending = in_out_id > 0

        if (isFingerprintPending) {
            // In edit mode the direction comes from the stored row, not from the intent's `type`
            // extra.
            isInput = InOutTable.isInput(in_out_id)
            if (isInput) {
                // Each branch checks the matching add/edit permission key, passing `in_out_id`,
                // and calls `showErrorAndFinish` when `canAccess` returns true.
                if (MarketerPermissions.canAccess(MarketerPermissions.editInput, in_out_id)) {
                    showErrorAndFinish()
                }
                setPageTitle(getString(R.string.title_edit_input))
            } else {
                if (MarketerPermissions.canAccess(MarketerPermissions.editOutput, in_out_id)) {
                    showErrorAndFinish()
                }
                setPageTitle(getString(R.string.title_edit_output))
            }
        } else {
            // Only the exact extra value "input" makes a new movement an input; a missing or other
            // value leaves it as an output.
            val type = intent.getStringExtra("type")
            if (type != null && type == "input") {
                isInput = true
            }
            if (isInput) {
                if (MarketerPermissions.canAccess(MarketerPermissions.addInput, in_out_id)) {
                    showErrorAndFinish()
                }
                setPageTitle(getString(R.string.title_add_input))
            } else {
                if (MarketerPermissions.canAccess(MarketerPermissions.addOutput, in_out_id)) {
                    showErrorAndFinish()
                }
                setPageTitle(getString(R.string.title_add_output))
            }
        }

        lytAll = findViewById<LinearLayout>(R.id.lyt_all)
        bottomView.txtCenter.text = getString(if (isInput) R.string.btn_save_input else R.string.btn_save_output)

        // The save button's action is `onExitConfirmed`, wrapped in `MyAsynTaskNew2`.
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        imageView = MyImageView(self, lytAll) { PopUps.showImagePicker(this) }.img

        chk_no_benefit = ViewFactory.createCheckBox(this, lytAll, getString(R.string.no_benefit))
        // The no-benefit checkbox is offered only for outputs.
        if (isInput) {
            chk_no_benefit.visibility = View.GONE
        }

        edt_name = FormFieldView(this, lytAll, title = getString(R.string.product_name)) {
            // The item can be picked only when adding; in edit mode tapping the name field does
            // nothing.
            if (!isFingerprintPending) {
                ActivityProductSelect.start(this) { selected ->
                    if (selected.startsWith("product")) {
                        // The picker returns a prefixed id: "product12" sets `product_id` 12 and
                        // clears the SKU, while "sku42" sets `sku_id` 42 and looks up its owning
                        // product.
                        product_id = selected.replace("product", "").toLong()
                        sku_id = 0L
                    } else if (selected.startsWith("sku")) {
                        sku_id = selected.replace("sku", "").toLong()
                        product_id = SkuQueries.getProductId(sku_id)
                    }
                    reloadProductInfo()
                }
            }
        }

        btnChangeMainTpoSubUUnit = edt_name.addActionButton(
            getString(R.string.act_change_or_sell_sub_unit),
            R.string.desc_change_unit
        ) { view -> onToggleTypeClick(this, view) }

        edt_sku_name = FormFieldView(this, lytAll, title = getString(R.string.sku)) {
            // The SKU list is filtered by the current `product_id`, passed as a string.
            ActivitySelectList.start(this, "sku", filter = "" + product_id) { id ->
                sku_id = id
                skuInstance = Records.loadSku(sku_id)
                edt_sku_name.textContent = skuInstance!!.name
                reloadProductInfo()
            }
        }

        val countLabel = if (isInput) getString(R.string.input_count) else getString(R.string.output_count)
        edt_count = MyEditText(
            this, lytAll,
            hint = countLabel + " (" + unitName + ")",
            inputType = MyEditText.decimalMode
        )

        edt_price = MyEditText(self, lytAll, inputType = MyEditText.decimalMode)

        val btnUpdatePrice = edt_price.addActionButton(
            getString(R.string.update_price),
            R.string.desc_update_price
        ) { view -> onUpdatePriceClick(this, view) }
        btnUpdatePrice.visibility = View.GONE

        // show the update button only when the entered price differs from the stored one
        edt_price.setOnChange {
            // Stored price lookup order is SKU, then product (main or sub unit, buy or sell), then
            // service, then invoice cost, else 0.0.
            val savedPrice = if (sku_id > 0) {
                if (isInput) SkuQueries.getBuyPrice(sku_id) else SkuQueries.getSellPrice(sku_id)
            } else if (product_id > 0) {
                if (isInput) {
                    if (isSub) Product.getBuyPriceSub(product_id) else Product.getBuyPrice(product_id)
                } else {
                    if (isSub) Product.getSellPriceSub(product_id) else Product.getSellPrice(product_id)
                }
            } else if (service_id > 0) {
                ServiceRepository.getServicePrice(service_id)
            } else if (invoice_cost_id > 0) {
                InvoiceCostTable.priceOf(invoice_cost_id)
            } else {
                0.0
            }

            // The update button appears only for a non-zero entered price that differs from the
            // stored one. For example, a stored price of 120 and an entered 150 shows it, and an
            // entered 0 hides it.
            if (edt_price.double == 0.0) {
                btnUpdatePrice.visibility = View.GONE
            } else {
                btnUpdatePrice.visibility =
                    if (savedPrice != edt_price.double) View.VISIBLE else View.GONE
            }
        }

        edt_fix_cost = MyEditText(
            this, lytAll,
            hint = getString(R.string.fix_cost),
            inputType = MyEditText.decimalMode
        )
        edt_fix_cost.visibility = View.GONE

        edt_off = MyEditText(
            this,
            hint = getString(R.string.off),
            inputType = MyEditText.decimalMode
        )
        edt_off_percent = MyEditText(
            this,
            hint = getString(R.string.off_percent),
            inputType = MyEditText.decimalMode
        )
        ViewFactory.addTwoViewsInRow(self, lytAll, edt_off_percent, edt_off)

        store_id = StoreTable.defaultStoreId
        edt_store_name = FormFieldView(
            this, lytAll, StoreTable.getStoreName(store_id),
            title = getString(R.string.store)
        ) {
            ActivitySelectList.start(this, "store") { id ->
                store_id = id
                edt_store_name.textContent = StoreTable.getStoreName(store_id)
            }
        }

        edt_date_time = MyDateView(
            self, lytAll,
            title = getString(R.string.date),
            dateTimeToShow = AppUtils.getDateTimeLabel()
        )

        if (!is_advanced) {
            edt_sku_name.visibility = View.GONE
        }

        // total price shown in the bottom bar
        val totalWatcher = object : TextWatcher {
            // A percent discount, when positive, replaces the fixed one. Tax is added as a
            // percentage of the discounted unit price. Example: price 200, 10%, count 3 and tax 0
            // gives (200 − 20) × 3 = 540; with tax 9 it gives (180 + 16.2) × 3 = 588.6.
            override fun afterTextChanged(s: Editable) {
                val price = edt_price.double
                val count = edt_count.double
                val off = edt_off.double

                val unitPrice = price - (if (edt_off_percent.double > 0) edt_off_percent.double * price / 100 else off)
                // Tax is read for the current `in_out_id`, which is 0 while adding.
                val tax = InOutTable.getTax(in_out_id)
                val total = (if (tax > 0) unitPrice + tax * unitPrice / 100 else unitPrice) * count

                bottomView.txtTitleBottom.text = Html.fromHtml(
                    getString(R.string.total_price) + " : " +
                            PriceFormatter.formatAmount(total) + " " + SupermarketApp.currency
                )
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }

        edt_info = MyEditText(self, lytAll, hint = getString(R.string.info), maxLength = 1000)

        edtExpire = MyDateView(
            self, lytAll,
            title = getString(R.string.expiry_date),
            dateType = MyDateView.modeDate,
            displayDateTypeSelector = true,
            clearBtnVisibility = true
        ) { date, _, type ->
            date_chosed = date
            mDateType = type
        }

        if (!isInput) {
            // The expiry date field is shown only for inputs.
            edtExpire.visibility = View.GONE
        }

        // The same watcher is attached to count, price and both discount fields, so any of them
        // refreshes the bottom-bar total.
        edt_count.editText.addTextChangedListener(totalWatcher)
        edt_price.editText.addTextChangedListener(totalWatcher)
        edt_off.editText.addTextChangedListener(totalWatcher)
        edt_off_percent.editText.addTextChangedListener(totalWatcher)

        // Edit mode loads the stored row; add mode fills the form from the product and SKU given
        // in the intent.
        if (isFingerprintPending) {
            loadInOut()
        } else {
            reloadProductInfo()
        }

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    // region Clicks
    private fun onUpdatePriceClick(self: ActivityAddOrEditInputOutput, view: View) {
        self.updatePrice(view)
    }

    private fun onToggleTypeClick(self: ActivityAddOrEditInputOutput, view: View) {
        // Flipping the unit clears the count, because a count typed in one unit would be wrong in
        // the other.
        self.isSub = !self.isSub

        val txtDesc = self.btnChangeMainTpoSubUUnit.findViewById<TextView?>(
            R.id.txt_desc
        )

        self.edt_count.setText("")

        // The price field gets the product's sub-unit or main-unit buy/sell price, and the hints
        // and button text are switched to match.
        if (self.isSub) {
            self.edt_price
                .setText(if (self.isInput) self.product_instance.buyPriceSub else self.product_instance.sellPriceSub)
            self.edt_price.hintDesc = self.getString(R.string.all_price) + " " + self.unitSub
            self.edt_count.hintDesc = self.unitSub
            txtDesc?.setText(self.getString(R.string.act_cancel_change_or_sell_main_unit))

        } else {
            self.edt_price
                .setText(if (self.isInput) self.product_instance.buyPrice else self.product_instance.sellPrice)
            self.edt_price.hintDesc = self.getString(R.string.all_price) + " " + self.unitName
            self.edt_count.hintDesc = self.unitName
            txtDesc?.setText(self.getString(R.string.act_change_or_sell_sub_unit))
        }

        // For inputs, the buy price is blanked when `canAccess(viewBuyPrice, product_id)` returns
        // true, the same rule `fillPriceField` applies.
        if (self.isInput) {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, self.product_id)) {
                self.edt_price
                    .setText("")
            }
        }
    }




    // endregion

    // region Data Access


    fun updatePrice(updateBtn: View) {
        // Writes the entered price back to the item being recorded, using the same priority as the
        // price watcher: SKU, product, service, invoice cost.
        val price = edt_price.double

        // The button is hidden and the toast shown before the write, so neither depends on the
        // write's outcome.
        updateBtn.visibility = View.GONE

        AppUtils.showToastRes(this, R.string.all_operation_completed)


        if (this.sku_id > 0) {
            // SKUs have only `buy_price`/`sell_price` columns; products also have `_sub` columns,
            // chosen by `isSub`.
            SkuQueries.updatePrice(
                this.sku_id,
                if (isInput) "buy_price" else "sell_price",
                price
            )
        } else if (this.product_id > 0) {
            if (isInput) {
                Product.updatePrice(
                    this.product_id,
                    if (isSub) "buy_price_sub" else "buy_price",
                    price
                )
            } else {
                Product.updatePrice(
                    this.product_id,
                    if (isSub) "sell_price_sub" else "sell_price",
                    price
                )
            }
        } else if (this.service_id > 0) {
            ServiceRepository.setServicePrice(this.service_id, price)
        } else if (this.invoice_cost_id > 0) {
            InvoiceCostTable.updatePrice(this.invoice_cost_id, price)

        }
    }




    /**
     * Fills the form from the stored row. The branch taken by product, service or invoice cost
     * decides which extra fields are shown, and when no row matches the fields keep their
     * defaults.
     */
    fun loadInOut() {
        var last_update_time: Long = 0

        val db2 = SupermarketApp.getDatabase()
        val dbCursor = db2.rawQuery(
            "SELECT * FROM in_out WHERE in_out_id = " + this.in_out_id,
            null
        )
        if (dbCursor.moveToFirst()) {
            product_id = Extensions.getLongColumn(dbCursor, "product_id")
            sku_id = Extensions.getLongColumn(dbCursor, "sku_id")
            service_id = Extensions.getLongColumn(dbCursor, "service_id")
            invoice_cost_id = Extensions.getLongColumn(dbCursor, "invoice_cost_id")
            buy_sell_id = Extensions.getLongColumn(dbCursor, "buy_sell_id")
            person_id = Extensions.getLongColumn(dbCursor, "person_id")

            val price = Extensions.getDoubleColumn(dbCursor, "fee")
            val off_fix = Extensions.getDoubleColumn(dbCursor, "off")
            val off_percent = Extensions.getDoubleColumn(dbCursor, "off_percent")
            val input = Extensions.getDoubleColumn(dbCursor, "input")
            val output = Extensions.getDoubleColumn(dbCursor, "output")

            // Only one of `input` and `output` is expected to be positive, so the larger is the
            // quantity. Example: input 5 and output 0 gives 5 and marks the row as an input.
            val number = max(input, output)

            if (input > 0) {
                this.isInput = true
            } else {
                this.isInput = false
            }


            edt_off.setText(off_fix)
            edt_off_percent.setText(off_percent)


            // Product rows restore the SKU and unit state; the SKU field is shown only for
            // advanced products.
            if (product_id > 0) {
                product_instance = Records.loadProduct(product_id)
                skuInstance = Records.loadSku(sku_id)
                this.isSub = Extensions.getIntColumn(dbCursor, "is_sub") == 1

                is_advanced = product_instance.advanced
                if (is_advanced) {
                    edt_sku_name.textContent = SkuQueries.getName(sku_id)
                    edt_sku_name.visibility = View.VISIBLE
                } else if (isSub) {

                    // For a non-advanced sub-unit row this hint is set, then overwritten a few
                    // lines below by the unit-based hint.
                    edt_count.hintDesc = getString(R.string.all_number) + " (" + product_instance.unitSub + ") "
                    edt_sku_name.visibility = View.GONE

                }

                edt_name.textContent = Product.getName(product_id)


                unitName = product_instance.unit
                unitSub = product_instance.unitSub
                has_stock = product_instance.zarib > 0


                val unit = if (this.isSub) this.unitSub else this.unitName
                edt_price.hintDesc = getString(R.string.all_price) + " " + unit
                edt_count.hintDesc = getString(R.string.all_number) + " (" + unit + ") "
            } else if (service_id > 0) {
                edt_store_name.visibility = View.GONE
                edt_fix_cost.visibility = View.VISIBLE

                edt_fix_cost.setText(
                    Extensions.getDoubleColumn(
                        dbCursor,
                        "service_fix_price"
                    )
                )
                edt_name.textContent = ServiceRepository.getServiceName(service_id)
                edt_count.hintDesc =
                    getString(R.string.all_number) + " (" + ServiceRepository.getUnitOrDefault(
                        service_id
                    ) + ") "

                edt_price.hintDesc = getString(R.string.all_price) + " " + ServiceRepository.getUnitOrDefault(
                    service_id
                )
            } else if (invoice_cost_id > 0) {
                // Invoice-cost rows hide the no-benefit checkbox.
                chk_no_benefit.visibility = View.GONE
            }


            chk_no_benefit.isChecked = Extensions.getLongColumn(dbCursor, "no_benefit") == 1L

            // This total is quantity × fee without discount or tax. Example: 4 × 25 shows 100.
            bottomView.txtTitleBottom.text =
                PriceFormatter.formatNumber(number * price) + " " + SupermarketApp.currency

            edt_count.setText(number)
            edt_price.setText(price)
            edt_info.setText(Extensions.getStringColumn(dbCursor, InOutTable.infoColumn))
            edt_date_time.setText(Extensions.getStringColumn(dbCursor, InOutTable.dateTimeColumn))
            edtExpire.setText(Extensions.getStringColumn(dbCursor, "expiry_date"))
            mDateType = Extensions.getIntColumn(dbCursor, "expiry_date_type")
            edtExpire.dateType = mDateType

            // The row's update time is passed with the `in_out_<id>` key when loading the attached
            // image.
            last_update_time = Extensions.getLongColumn(
                dbCursor,
                InOutTable.updateTimeColumn
            )
        }
        dbCursor.close()

        // Unit switching is hidden in edit mode, so a saved row keeps its stored `is_sub` value.
        btnChangeMainTpoSubUUnit.visibility = View.GONE

        val imageLoader = ImageLoader()
        imageLoader.displayImage(
            self, "in_out_" + in_out_id,
            imageView, last_update_time
        )

    }


    /**
     * Loads the product and SKU records for the current ids, then derives the unit names, the
     * `has_stock` flag and field visibility before refilling the price.
     */
    fun reloadProductInfo() {
        this.product_instance = Records.loadProduct(this.product_id)

        // Without a SKU id the SKU record is dropped, so later price lookups fall back to 0.0 in
        // `fillPriceField`.
        if (sku_id > 0) {

            this.skuInstance = Records.loadSku(sku_id)

            edt_sku_name.textContent = skuInstance!!.name

            edt_sku_name.visibility = View.VISIBLE
        } else {
            edt_sku_name.visibility = View.GONE
            edt_sku_name.textContent = ""
            skuInstance = null
        }





        is_advanced = this.product_instance.advanced
        unitName = this.product_instance.unit
        unitSub = this.product_instance.unitSub
        has_stock = this.product_instance.zarib > 0


        val unit = if (this.isSub) this.unitSub else this.unitName
        edt_price.hintDesc = getString(R.string.all_price) + " " + unit
        edt_count.hintDesc = getString(R.string.all_number) + " (" + unit + ") "

        edt_name.textContent = this.product_instance.name

        btnChangeMainTpoSubUUnit.visibility = if (has_stock) View.VISIBLE else View.GONE

        // The unit toggle needs both `has_stock` and add mode; this block sets the final
        // visibility.
        if (has_stock) {
            if (!isFingerprintPending)
                btnChangeMainTpoSubUUnit.visibility = View.VISIBLE
            else
                btnChangeMainTpoSubUUnit.visibility = View.GONE
        } else {
            btnChangeMainTpoSubUUnit.visibility = View.GONE
        }

        // The SKU field follows `is_advanced`, which overrides the visibility set from `sku_id`
        // above.
        if (this.is_advanced) {
            edt_sku_name.visibility = View.VISIBLE
        } else {
            edt_sku_name.visibility = View.GONE
        }




        fillPriceField(this)
    }



    /**
     * Edits go to `saveWithoutSub`. New rows are validated and inserted here, followed by an
     * inventory recalculation, a toast and `finish()`.
     */
    override fun onExitConfirmed() {

        if (isFingerprintPending) {
            saveWithoutSub()
        } else {

            // Checks run in this order and stop at the first failure: an advanced product needs a
            // SKU, the count must be non-zero, the percent must be at most 100, and the fixed and
            // percent discounts cannot both be positive.
            if (is_advanced && sku_id == 0L) {
                AppUtils.showToastRes(this, R.string.validation_no_sku_selected)
                return
            }
            if (edt_count.double == 0.0) {
                edt_count.setHintDescRes(R.string.validation_empty_number)
                return
            }

            if (edt_off_percent.double > 100) {
                edt_off_percent.setHintDescRes(R.string.validation_more_than_100_percent)
                return
            }

            if (edt_off.double > 0 && edt_off_percent.double > 0) {
                PopUps.showDefaultPopUp(
                    self, getString(R.string.dialog_title_info),
                    getString(R.string.validation_cant_price_and_percent_input), "", "",
                    null, null, null
                )

                return
            }


            // The new id is generated before the image is saved, because the image file name is
            // built from it.
            in_out_id = DB.generateId("in_out")
            if (croppedBitmap != null) {
                AppUtils.saveBitmapToFile(croppedBitmap!!, "in_out_" + in_out_id + ".jpg")
            }



            val off = edt_off.double
            val off_p = edt_off_percent.double

            var output_off = off

            // The stored `price` is fee minus the discount, with no tax added. Example: fee 50 and
            // 20% gives 50 − 10 = 40, and fee 50 with fixed off 5 gives 45.
            if (off_p > 0) {
                output_off = (edt_price.double * off_p) / 100
            }
            val price = edt_price.double - output_off

            val keyValues = ArrayList<KeyValue>()
            keyValues.add(KeyValue("in_out_id", "" + in_out_id))
            keyValues.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.string))
            keyValues.add(KeyValue("fee", "" + edt_price.double))
            keyValues.add(KeyValue("price", "" + price))
            keyValues.add(KeyValue(InOutTable.infoColumn, edt_info.string))
            keyValues.add(KeyValue("store_id", "" + store_id))
            keyValues.add(KeyValue("product_id", "" + product_id))
            keyValues.add(KeyValue("sku_id", "" + sku_id))
            keyValues.add(KeyValue("expiry_date", "" + edtExpire.string))
            keyValues.add(KeyValue("expiry_date_type", "" + mDateType))
            keyValues.add(KeyValue("off", AppUtils.getInputValue(edt_off)))
            keyValues.add(
                KeyValue(
                    "off_percent",
                    AppUtils.getInputValue(edt_off_percent)
                )
            )
            keyValues.add(KeyValue("no_benefit", if (chk_no_benefit.isChecked) "1" else "0"))



            // `is_sub` is written only when true; otherwise the column is left out of the insert.
            if (this.isSub) {
                keyValues.add(KeyValue("is_sub", "1"))
            }

            // Only the column for the movement's direction is written.
            if (isInput) {
                keyValues.add(KeyValue("input", "" + edt_count.double))
            } else {
                keyValues.add(KeyValue("output", "" + edt_count.double))
            }

            DB.insert("in_out", keyValues, true)

            // Stock is recalculated per SKU for advanced products and per product otherwise; after
            // validation this skips only negative counts.
            if (edt_count.double > 0) {
                if (is_advanced)
                    InventoryRepository.recalcSkuInventory(product_id, sku_id)
                else
                    InventoryRepository.recalcProductStock(product_id)
            }


            if (isInput) {
                AppUtils.showToastRes(this, R.string.act_input_saved)
            } else {
                AppUtils.showToastRes(this, R.string.act_output_saved)
            }

            finish()

        }
    }




    /**
     * Updates the edited row in place. Unlike `onExitConfirmed`, it accepts any non-empty count,
     * including 0, and writes both `input` and `output`, with the unused one set to 0.
     */
    fun saveWithoutSub() {
        if (edt_count.getString().length < 1) {
            edt_count.setHintDescRes(R.string.validation_empty_number)
        } else if (edt_off_percent.getDouble() > 100){
            edt_off_percent.setHintDescRes(R.string.validation_more_than_100_percent)
        } else {

            if (edt_off.getDouble() > 0 && edt_off_percent.getDouble() > 0) {
                PopUps.showDefaultPopUp(
                    self, getString(R.string.dialog_title_info),
                    getString(R.string.validation_cant_price_and_percent_input), "", "",
                    null, null, null
                )

                return
            }


            val off = edt_off.getDouble()
            val off_p = edt_off_percent.getDouble()

            var output_off = off

            // A positive percent replaces the fixed discount. Example: fee 100 and 10% gives a
            // discount of 10, passed to `AppUtils.applyDiscount`.
            if (off_p > 0) {
                output_off = (edt_price.getDouble() * off_p) / 100.0
            }


            val price = AppUtils.applyDiscount(edt_price.getDouble(), output_off)

            // Tax is a percentage of the discounted price. Example: 90 with tax 9 gives a stored
            // `price` of 98.1.
            val tax = InOutTable.getTax(this@ActivityAddOrEditInputOutput.in_out_id)

            var final_price = price
            if (tax > 0) {
                final_price += (tax * price / 100.0)
            }



            if (croppedBitmap != null) {
                AppUtils.saveBitmapToFile(
                    croppedBitmap!!, "in_out_" + in_out_id + ".jpg"
                )
            }
            val keyValues = ArrayList<KeyValue>()
            // `fee` is the raw price text, while `price` holds the discounted, taxed value.
            keyValues.add(KeyValue("fee", edt_price.getString()))
            keyValues.add(KeyValue("price", "" + final_price))
            keyValues.add(KeyValue("store_id", "" + store_id))
            keyValues.add(KeyValue(InOutTable.infoColumn, edt_info.getString()))
            keyValues.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.getString()))
            keyValues.add(KeyValue("sku_id", "" + sku_id))
            keyValues.add(KeyValue("expiry_date", "" + edtExpire.getString()))

            keyValues.add(KeyValue("off", AppUtils.getInputValue(edt_off)))
            keyValues.add(
                KeyValue(
                    "off_percent",
                    AppUtils.getInputValue(edt_off_percent)
                )
            )
            keyValues.add(
                KeyValue(
                    "service_fix_price",
                    AppUtils.getInputValue(edt_fix_cost)
                )
            )


            keyValues.add(KeyValue("expiry_date_type", "" + mDateType))
            keyValues.add(KeyValue("no_benefit", if (chk_no_benefit.isChecked) "1" else "0"))

            if (isInput) {
                keyValues.add(KeyValue("input", AppUtils.getInputValue(edt_count)))
                keyValues.add(KeyValue("output", "0"))
            } else {
                keyValues.add(KeyValue("input", "0"))
                keyValues.add(
                    KeyValue(
                        "output",
                        AppUtils.getInputValue(edt_count)
                    )
                )
            }

            // Product, service and invoice-cost ids are not part of this update, so the row keeps
            // the item it was created for.
            DB.updateOneWhere(
                "in_out", keyValues, KeyValue(
                    "in_out_id",
                    "" + in_out_id
                ), true
            )


            // Here the choice uses `sku_id > 0` rather than `is_advanced`.
            if (sku_id > 0) {
                InventoryRepository.recalcSkuInventory(product_id, sku_id)
            } else {
                InventoryRepository.recalcProductStock(product_id)
            }


            if (isInput) {
                AppUtils.showToastRes(this, R.string.act_input_updated)
            } else {
                AppUtils.showToastRes(this, R.string.act_output_updated)
            }
            finish()





            // Linked buy/sell and person totals are recalculated after the row changes.
            if (buy_sell_id > 0) {
                BuySellRepo.recalculate(buy_sell_id)
            }
            if (person_id > 0) {
                Person.updateTotals(person_id)
            }
        }
    }

    /**
     * Input uses the SKU's buy price for advanced products (0.0 without a SKU), otherwise the
     * product's main-unit buy price; it becomes 0.0 when `canAccess(viewBuyPrice)` returns true.
     * Output uses the matching sell price.
     */
    private fun fillPriceField(self: ActivityAddOrEditInputOutput) {
        val price = if (self.isInput) {
            val basePrice = if (self.is_advanced) {
                self.skuInstance?.buyPrice ?: 0.0
            } else {
                self.product_instance.buyPrice
            }

            if (MarketerPermissions.canAccess(
                    MarketerPermissions.viewBuyPrice,
                    self.product_id
                )
            ) {
                0.0
            } else {
                basePrice
            }
        } else {
            if (self.is_advanced) {
                self.skuInstance?.sellPrice ?: 0.0
            } else {
                self.product_instance.sellPrice
            }
        }

        self.edt_price.setText(PriceFormatter.formatNumber(price))
    }

    // endregion
}
