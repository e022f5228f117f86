/*
 * Lets an admin preview and save new buy or sell prices for many products and SKUs at once, on one
 * of three price fields. loadItems or loadSelectedItems fill the shared items list from the
 * database. ItemAdapter draws each row from that list, and calculatePrice works out each new price
 * from the current selector, spinner and text-field state, so every control change just re-binds
 * the list. applyChanges runs calculatePrice over all rows and blocks the save if any result is
 * negative. Otherwise saveNewPrices writes each price into the sku or product table, using the
 * column that matches the spinner.
 */
package tools.activity

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.pow

import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.Extensions.Companion.parseLongOrZero
import tools.ImageLoader
import tools.PopUps
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.MySpinner
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.my_selector.product.ActivityProductSelect

/**
 * Screen that builds its controls in code inside generic_lyt. It shares one mutable items list
 * between the adapter, the price calculation and the save path.
 */
class ActivityPriceChange : ActivityRoot() {

    /**
     * One editable row: either a whole product (skuId stays 0) or a SKU (skuId > 0, productId
     * holds its parent product). The sub-unit price fields and hasSub are only filled for product
     * rows, so SKU rows always have hasSub false and only ever get a main price.
     */
    class PriceItem {
        var productId = 0L
        var skuId = 0L
        var unitId = 0L

        var name = ""
        var buyPrice = 0.0
        var sellPrice = 0.0
        var sellPrice2 = 0.0
        /**
         * Prices typed into the row's own fields, used only by the per-item mode. Null until the
         * user types; a value of 0 or less counts as nothing typed.
         */
        var newPrice1: Double? = null
        var newPrice2: Double? = null
        /**
         * True when the product's zarib column is above 0. It decides whether a second sub-unit
         * price is shown, checked and saved.
         */
        var hasSub = false

        var buyPriceSub = 0.0
        var sellPriceSub = 0.0
        var sellPriceSub2 = 0.0

        var unit = ""
        var subUnit = ""
    }

    /**
     * Binds rows straight from the outer items list, so every change to that list or to a control
     * must be followed by notifyDataSetChanged.
     */
    inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Looked up once per holder and reused by bindItem for every row this holder later
             * shows.
             */
            val container = itemView.findViewById<ViewGroup>(R.id.main_lyt)
            val nameText = itemView.findViewById<TextView>(R.id.name_text)
            val infoText = itemView.findViewById<TextView>(R.id.info_text)
            val newPriceText = itemView.findViewById<TextView>(R.id.new_price_text)

            val firstPriceEdit = itemView.findViewById<MyEditText>(R.id.first_price_edt)
            val secondPriceEdit = itemView.findViewById<MyEditText>(R.id.second_price_edt)

            val imageView5 = itemView.findViewById<MyImageView>(R.id.imageView5)
            val imageLoader = ImageLoader()


            init {

                // Both edit fields start hidden; bindItem shows them again only in the per-item
                // mode, and the second one only for rows with a sub unit.
                firstPriceEdit.visibility = View.GONE
                secondPriceEdit.visibility = View.GONE

                firstPriceEdit.setInputType1(MyEditText.decimalMode)
                firstPriceEdit.setBgColor(getColorCompat(R.color.silver))
                firstPriceEdit.editText.setTextColor(ContextCompat.getColor(this@ActivityPriceChange, R.color.black))

                secondPriceEdit.setInputType1(MyEditText.decimalMode)
                secondPriceEdit.setBgColor(getColorCompat(R.color.silver))
                secondPriceEdit.editText.setTextColor(ContextCompat.getColor(this@ActivityPriceChange, R.color.black))


                // The typed value is stored back into the item at the holder's current adapter
                // position. That way a price survives the row being scrolled away and recycled,
                // and bindItem can fill the field again from newPrice1.
                firstPriceEdit.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable) {
                        items[adapterPosition].newPrice1 = firstPriceEdit.double
                    }
                })


                // Same as the first watcher, but for the sub-unit price, which goes into
                // newPrice2.
                secondPriceEdit.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable) {
                        items[adapterPosition].newPrice2 = secondPriceEdit.double
                    }
                })

                imageView5.setLabel(R.string.no_new_image)
                imageView5.setCornerRadios(AppUtils.getDimensionPx(R.dimen.corner_size))
                AppUtils.setupBackground(container)

            }
        }


        /**
         * Fills one holder from items[i] and reads the spinner and both selectors directly. Any
         * change to them only appears after a re-bind.
         */
        fun bindItem(viewHolder: ItemViewHolder, i: Int) {
            val item = items[i]

            // The image key is built from the SKU id for SKU rows and from the product id
            // otherwise, e.g. "sku_12" or "product_7".
            if (item.skuId > 0) {
                viewHolder.imageLoader.displayImageWithDefaults(
                    self, "sku_" + item.skuId,
                    viewHolder.imageView5.imageView, item.unitId
                )
            } else {
                viewHolder.imageLoader.displayImageWithDefaults(
                    self, "product_" + item.productId,
                    viewHolder.imageView5.imageView, item.unitId
                )
            }

            viewHolder.nameText.text = item.name

            // Each hint carries the unit name in brackets, so the user can tell the main-unit
            // field from the sub-unit field.
            viewHolder.firstPriceEdit.setHintDesc("قیمت جدید " + "(${item.unit})")
            viewHolder.secondPriceEdit.setHintDesc("قیمت جدید " + "(${item.subUnit})")


            // Fills the field again from the stored typed price. A positive value shows in Double
            // form (1500.0 becomes "1500.0"); null, zero or a negative value clears the field, so
            // a recycled holder never keeps another row's text.
            item.newPrice1?.apply {
                if (this > 0) {
                    viewHolder.firstPriceEdit.setText(this.toString())
                } else {
                    viewHolder.firstPriceEdit.setText("")
                }
            } ?: kotlin.run {
                viewHolder.firstPriceEdit.setText("")
            }


            item.newPrice2?.apply {
                if (this > 0) {
                    viewHolder.secondPriceEdit.setText(this.toString())
                } else {
                    viewHolder.secondPriceEdit.setText("")
                }
            } ?: kotlin.run {
                viewHolder.secondPriceEdit.setText("")
            }


            // The current price shown follows the spinner: buy, sell or second sell price. An id
            // matching none of the three leaves the text as it was.
            if (priceSpinner.selectedId == buyPriceId) {
                viewHolder.infoText.text =
                    Html.fromHtml("قیمت فعلی: ${formatPrice(item.buyPrice)} $currency (${item.unit})")
            } else if (priceSpinner.selectedId == sellPriceId) {
                viewHolder.infoText.text =
                    Html.fromHtml("قیمت فعلی: ${formatPrice(item.sellPrice)} $currency (${item.unit})")
            } else if (priceSpinner.selectedId == sellPrice2Id) {
                viewHolder.infoText.text =
                    Html.fromHtml("قیمت فعلی: ${formatPrice(item.sellPrice2)} $currency (${item.unit})")
            }

            // For rows with a sub unit, the matching sub-unit price is appended as a second line.
            if (item.hasSub) {
                if (priceSpinner.selectedId == buyPriceId) {
                    viewHolder.infoText.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.buyPriceSub)} $currency (${item.subUnit})"))
                } else if (priceSpinner.selectedId == sellPriceId) {
                    viewHolder.infoText.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.sellPriceSub)} $currency (${item.subUnit})"))
                } else if (priceSpinner.selectedId == sellPrice2Id) {
                    viewHolder.infoText.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.sellPriceSub2)} $currency (${item.subUnit})"))
                }
            }

            // Preview of the result of calculatePrice for the main unit, plus the sub unit when
            // there is one. It is computed on every bind, so it follows edtPrice, edtRound and the
            // selectors live.
            viewHolder.newPriceText.text =
                Html.fromHtml("قیمت جدید: ${formatPrice(calculatePrice(item, false))} $currency (${item.unit})")
            if (item.hasSub) {
                viewHolder.newPriceText.append(Html.fromHtml("<br>قیمت جدید: ${formatPrice(calculatePrice(item, true))} $currency (${item.subUnit})"))
            }

            // Index 0 of type_selector is the per-item mode: the row shows input fields instead of
            // a computed preview. The amount and percent modes show only the preview.
            if (type_selector.currentSelectedItem == 0) {
                viewHolder.newPriceText.visibility = View.GONE
                viewHolder.firstPriceEdit.visibility = View.VISIBLE

                if (item.hasSub) {
                    viewHolder.secondPriceEdit.visibility = View.VISIBLE
                } else {
                    viewHolder.secondPriceEdit.visibility = View.GONE
                }
            } else {
                viewHolder.newPriceText.visibility = View.VISIBLE
                viewHolder.firstPriceEdit.visibility = View.GONE
                viewHolder.secondPriceEdit.visibility = View.GONE
            }


            // Tapping a row opens the SKU screen for SKU rows, or the product screen for product
            // rows.
            viewHolder.container.setOnClickListener {
                if (item.skuId > 0) {
                    SkuQueries.openSku(self, item.skuId)
                } else {
                    Product.openViewProduct(self, item.productId)
                }
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = LayoutInflater.from(this@ActivityPriceChange)
            val itemView = inflater.inflate(R.layout.item_product_price_change, viewGroup, false)
            return ItemViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            bindItem(holder, position)
        }
    }

    /**
     * Rows currently being edited. It is cleared and refilled by both load methods and cleared
     * after a save.
     */
    val items = ArrayList<PriceItem>()

    /**
     * Ids shared by the spinner entries and by every price-field comparison in this class. They
     * must stay distinct and match the SpinnerItem ids added in onCreate.
     */
    val buyPriceId = 1
    val sellPriceId = 2
    val sellPrice2Id = 3

    lateinit var lytAll : LinearLayout

    lateinit var currency: String
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: ItemAdapter

    lateinit var type_selector: MySelector
    lateinit var side_selector: MySelector
    lateinit var edtPrice: MyEditText
    lateinit var edtRound: MyEditText
    lateinit var priceSpinner: MySpinner


    /**
     * Builds all controls in code, adds them above the list in lytAll, then loads every product
     * and SKU.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_lyt)

        // Only admins may use this screen; other users get the error path.
        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }

        lytAll = findViewById(R.id.all_lyt)
        setPageTitle(getString(R.string.price_change))
        currency = SupermarketApp.currency

        bottomView.txtCenter.text = getString(R.string.apply_change)
        bottomView.txtRight.visibility = View.GONE
        // Saving needs a confirmation popup first; only its confirm action runs applyChanges.
        bottomView.cardView.setOnClickListener {
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.warning),
                getString(R.string.price_change_warning),
                getString(R.string.ok),
                getString(R.string.return_to_back)
            ) {
                applyChanges()
            }
        }

        disableSwipeRefresh()
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ItemAdapter()
        recyclerView.adapter = adapter


        // Item order fixes the index that bindItem and calculatePrice test: 0 is per-item entry, 1
        // is change by amount, 2 is change by percent. The first item hides the amount field and
        // the side selector, because per-item entry uses neither.
        type_selector = MySelector(self, title = getString(R.string.kind_of_change)).apply {
            addItem(getString(R.string.no_price_change)) {
                side_selector.visibility = View.GONE
                edtPrice.visibility = View.GONE
                adapter.notifyDataSetChanged()
            }
            addItem(getString(R.string.price_change_price)) {
                side_selector.visibility = View.VISIBLE
                edtPrice.visibility = View.VISIBLE
                edtPrice.setHintDesc("مبلغ تغییر را وارد کنید")
                adapter.notifyDataSetChanged()
            }
            addItem(getString(R.string.price_change_percent)) {
                side_selector.visibility = View.VISIBLE
                edtPrice.visibility = View.VISIBLE
                edtPrice.setHintDesc("درصد تغییر را وارد کنید")
                adapter.notifyDataSetChanged()
            }

            setSelectionLast(true)
        }

        // calculatePrice tests this selector's index against 0, and the addItem order fixes which
        // item has that index.
        side_selector = MySelector(self, title = getString(R.string.the_amount_to_be_changed)).apply {
            // Each side choice re-binds all rows, because the preview depends on the direction.
            addItem(getString(R.string.side_increase)) {
                adapter.notifyDataSetChanged()
            }
            addItem(getString(R.string.side_decrease)) {
                adapter.notifyDataSetChanged()
            }
            setSelectionLast(true)
        }

        // edtPrice holds the amount or the percentage, depending on the mode. edtRound holds how
        // many trailing integer digits calculatePrice cuts to zero.
        edtPrice = MyEditText(this, hint = "مبلغ مورد نظر را وارد کنید", inputType = MyEditText.decimalMode)
        edtRound = MyEditText(this, hint = "تعداد ارقام گرد شده", inputType = MyEditText.decimalMode)

        // Both fields re-bind the list on every edit, so the preview rows update as the user
        // types.
        edtPrice.setWorkWatcher {
            adapter.notifyDataSetChanged()
        }
        edtRound.setWorkWatcher {
            adapter.notifyDataSetChanged()
        }

        // Each entry's id picks the price field that is displayed, calculated and saved.
        val pricesList = ArrayList<MySpinner.SpinnerItem>()
        pricesList.add(MySpinner.SpinnerItem(buyPriceId, "قیمت خرید"))
        pricesList.add(MySpinner.SpinnerItem(sellPriceId, "قیمت فروش"))
        pricesList.add(MySpinner.SpinnerItem(sellPrice2Id, "قیمت فروش دوم"))

        priceSpinner = MySpinner(this, title = "فیلد قیمت", list = pricesList).apply {
            setItemToShow(2)
            this.setBgColor(getColorCompat(R.color.appbackground))
            setOnItemClick {
                adapter.notifyDataSetChanged()
            }
        }


        val alertText = ViewFactory.createTextView(
            this,
            null,
            text = "قبل از اعمال تغییرات، راهنمای این بخش را مطالعه کنید."
        ).apply {
            setPadding(20, 10, 20, 10)
        }


        // Checking the box loads all products and SKUs again. Unchecking it empties the list and
        // opens the product picker, and only the returned ids get loaded. The box is set checked
        // before the listener is attached, so that first check loads nothing; the loadItems call
        // at the end of onCreate fills the list instead.
        val includeOnlySelected = ViewFactory.createCheckBox(
            this, null, str = getString(R.string.include_only_items_selected)
        ).apply {
            setCheckedImmediately(true)
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    loadItems()
                } else {
                    items.clear()
                    adapter.notifyDataSetChanged()
                    ActivityProductSelect.openSelection(this@ActivityPriceChange) { ids ->

                        loadSelectedItems(ids)

                    }
                }
            }
        }


        // Each addView at index 0 pushes the earlier views down. alertText, added last, ends up on
        // top, with side_selector, type_selector and edtPrice below it, and includeOnlySelected is
        // the lowest of the views added this way.
        lytAll.addView(includeOnlySelected, 0)
        ViewFactory.createPairRow(this, lytAll, priceSpinner, edtRound, 0)
        lytAll.setBackgroundColor(getColorCompat(R.color.appbackground))
        lytAll.addView(edtPrice, 0)
        lytAll.addView(type_selector, 0)
        lytAll.addView(side_selector, 0)
        lytAll.addView(alertText, 0)


        // Fills the list with every product and SKU that has not been removed.
        loadItems()
    }


    /**
     * Formats with US grouping and a dot as the decimal mark. The maximumFractionDigits call
     * replaces the two places set by the pattern, so 1234567.891 becomes "1,234,567.891" and
     * 1500.0 becomes "1,500".
     */
    fun formatPrice(d: Double): String {
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("#,###.##")
        formatter.maximumFractionDigits = 5 // Sets maximum fractions to 5

        return formatter.format(d)
    }


    /**
     * Works out the new price of one row for the main unit, or for the sub unit when isSub is
     * true. It reads type_selector, side_selector, priceSpinner, edtPrice and edtRound at call
     * time, so the preview, the negative check and the save all use the same inputs. A mode index
     * outside 0 to 2 leaves the result at 0.
     */
    fun calculatePrice(struct: PriceItem, isSub: Boolean): Double {
        // Index 0 of side_selector means increase. Any other index takes the change away by
        // passing a negated delta.
        val increaseMode = side_selector.currentSelectedItem == 0
        var newPrice = 0.0

        when(type_selector.currentSelectedItem) {

            0 ->  { // Prices entered per item
                if(isSub) {
                    // A row with nothing typed keeps its current price.
                    newPrice = struct.newPrice2?.takeIf { it > 0 } ?: currentPrice(struct, true)
                } else {
                    newPrice = struct.newPrice1?.takeIf { it > 0 } ?: currentPrice(struct, false)
                }
            }

            1 -> { // Change by amount
                // In amount mode the raw edtPrice value is the delta. For example, 500 with
                // decrease selected passes -500 to adjustPrice, together with the current price of
                // the chosen field.
                val value = edtPrice.double

                if(priceSpinner.selectedId == buyPriceId) {
                    newPrice = if(isSub) struct.buyPriceSub else struct.buyPrice

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value))
                    }
                } else if(priceSpinner.selectedId == sellPriceId) {
                    newPrice = if(isSub) struct.sellPriceSub else struct.sellPrice

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value))
                    }
                } else if(priceSpinner.selectedId == sellPrice2Id) {
                    newPrice = if(isSub) struct.sellPriceSub2 else struct.sellPrice2

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value))
                    }
                }
            }

            2 -> { // Change by Percentage
                // The entry is a percentage, so 10 becomes 0.1. The delta passed is that fraction
                // of the current price: for a sell price of 2000, 10 percent gives a delta of 200,
                // or -200 when decreasing.
                val value = (edtPrice.double) / 100

                if(priceSpinner.selectedId == buyPriceId) {
                    newPrice = if(isSub) struct.buyPriceSub else struct.buyPrice

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value* newPrice)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value* newPrice))
                    }
                } else if(priceSpinner.selectedId == sellPriceId) {
                    newPrice = if(isSub) struct.sellPriceSub else struct.sellPrice

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value* newPrice)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value* newPrice))
                    }
                } else if(priceSpinner.selectedId == sellPrice2Id) {
                    newPrice = if(isSub) struct.sellPriceSub2 else struct.sellPrice2

                    if (increaseMode) {
                        newPrice = AppUtils.adjustPrice(newPrice, value* newPrice)
                    } else {
                        newPrice = AppUtils.adjustPrice(newPrice,-(value* newPrice))
                    }
                }
            }

            else -> {}
        }


        // Round down to the given number of digits
        if (edtRound.int > 0) {
                // Rounding applies in every mode, including typed per-item prices. With edtRound 2
                // and a price of 12345.6: d is 100, v is 123.456, toInt gives 123, and the result
                // is 12300. toInt truncates toward zero, so a negative price such as -1234 becomes
                // -1200.
                val d = 10.0.pow(edtRound.int.toDouble())

                val v = newPrice / d
                newPrice = v.toInt() * d
        }

        return newPrice
    }


    /**
     * The unchanged price of the field picked by the spinner. It is used as the fallback when no
     * positive price was typed in per-item mode; an unknown spinner id gives 0.
     */
    private fun currentPrice(struct: PriceItem, isSub: Boolean): Double = when (priceSpinner.selectedId) {
        buyPriceId -> if (isSub) struct.buyPriceSub else struct.buyPrice
        sellPriceId -> if (isSub) struct.sellPriceSub else struct.sellPrice
        sellPrice2Id -> if (isSub) struct.sellPriceSub2 else struct.sellPrice2
        else -> 0.0
    }


    /**
     * Checks every row's new price before anything is written and refuses to save if any result is
     * below zero. SKU rows check only the main price; product rows also check the sub-unit price
     * when hasSub is set.
     */
    fun applyChanges() {
        val loading = AppUtils.showLoadingDialog(this)
        var containsNegative = false

        // Rows with neither a SKU id nor a product id above 0 are skipped here and in
        // saveNewPrices.
        items.forEach { item ->
            if (item.skuId > 0) {

                if (calculatePrice(item,false) < 0) {
                    containsNegative = true
                }

            } else if (item.productId > 0) {

                if (calculatePrice(item,false) < 0) {
                    containsNegative = true
                }

                if(item.hasSub) {
                    if (calculatePrice(item,true) < 0) {
                        containsNegative = true
                    }
                }

            }
        }
        AppUtils.dismissSafely(loading)

        // One negative row is enough to stop the whole save; nothing is written in that case.
        if(containsNegative) {
            // Show error
            PopUps.showDefaultPopUp(this, getString(R.string.warning),
                "قیمت برخی از کالاها بعد از اعمال تغییرات منفی میباشد. امکان ذخیره سازی وجود ندارد.")
        } else {
            saveNewPrices()
        }
    }


    /**
     * Writes one price column per row, picked from the spinner, and works each value out again
     * with calculatePrice using the current controls. Changing a control between the check and the
     * save changes what gets stored. Each value goes in as the Double's string form, e.g.
     * "12300.0".
     */
    fun saveNewPrices() {
        val loading = AppUtils.showLoadingDialog(this)

        items.forEach { item ->
            if (item.skuId > 0) {
                // SKU rows update only the main column of the sku table, keyed by sku_id.
                var priceColumn = ""

                // Apply on SKU values
                if (priceSpinner.selectedId == buyPriceId) {
                    priceColumn = "buy_price"
                }
                if (priceSpinner.selectedId == sellPriceId) {
                    priceColumn = "sell_price"
                }

                if (priceSpinner.selectedId == sellPrice2Id) {
                    priceColumn = "sell_price2"
                }

                val values = ArrayList<KeyValue>().apply {
                    add(KeyValue(priceColumn, "" + calculatePrice(item, false)))
                }
                DB.updateOneWhere("sku", values, KeyValue("sku_id", ""+item.skuId), true)

            } else if (item.productId > 0) {

                // Product rows update the main column in the product table and, when hasSub is
                // set, the matching sub-unit column (buy_price_sub, sell_price_sub or
                // sell_price_sub2).
                var priceColumn = ""
                var sellColumnSub = ""

                // Apply on Master values
                if (priceSpinner.selectedId == buyPriceId) {
                    priceColumn = "buy_price"
                }
                if (priceSpinner.selectedId == sellPriceId) {
                    priceColumn = "sell_price"
                }

                if (priceSpinner.selectedId == sellPrice2Id) {
                    priceColumn = "sell_price2"
                }


                if (priceSpinner.selectedId == buyPriceId) {
                    sellColumnSub = "buy_price_sub"
                }
                if (priceSpinner.selectedId == sellPriceId) {
                    sellColumnSub = "sell_price_sub"
                }

                if (priceSpinner.selectedId == sellPrice2Id) {
                    sellColumnSub = "sell_price_sub2"
                }


                val values = ArrayList<KeyValue>().apply {
                    add(KeyValue(priceColumn, "" + calculatePrice(item, false)))

                    if(item.hasSub) {
                        add(KeyValue(sellColumnSub, "" + calculatePrice(item, true)))
                    }
                }
                // The product row is matched by product_id; the values list holds one or two
                // columns depending on hasSub.
                DB.updateOneWhere("product", values, KeyValue("product_id", ""+item.productId), true)

            }
        }


        AppUtils.dismissSafely(loading)
        PopUps.showDefaultPopUp(this, getString(R.string.warning),
            getString(R.string.prices_changes_done))

        // The list is emptied after saving, so the screen shows nothing until the items are loaded
        // again.
        items.clear()
        adapter.notifyDataSetChanged()
    }


    /**
     * Replaces the list with every product that is not removed, followed by every SKU that is not
     * removed. Products come first, so a product's SKUs appear after all products, not under their
     * parent.
     */
    fun loadItems() {
        items.clear()

        SupermarketApp.database.rawQuery("SELECT * FROM product WHERE remove = 0", null).let { cursor ->
            while (cursor.moveToNext()) {

                // Products flagged is_advanced_product = 1 are left out of the price list.
                if(cursor.getIntColumn("is_advanced_product") == 1) continue

                val item = PriceItem().apply {
                    productId = cursor.getLongColumn("product_id")
                    name = cursor.getStringColumn("name")
                    buyPrice = cursor.getDoubleColumn("buy_price")
                    sellPrice = cursor.getDoubleColumn("sell_price")
                    sellPrice2 = cursor.getDoubleColumn("sell_price2")
                    buyPriceSub = cursor.getDoubleColumn("buy_price_sub")
                    sellPriceSub = cursor.getDoubleColumn("sell_price_sub")
                    sellPriceSub2 = cursor.getDoubleColumn("sell_price_sub2")
                    // A zarib above 0 marks a product that also has a sub unit with its own
                    // prices.
                    hasSub = cursor.getDoubleColumn("zarib") > 0
                    unit = cursor.getStringColumn("unit")
                    subUnit = cursor.getStringColumn("unit_sub")

                    // The unitId passed to the image loader comes from the column named by
                    // Product.idColumn for products, and from the one named by SkuQueries.idColumn
                    // for SKUs.
                    unitId = cursor.getLongColumn(Product.idColumn)
                }

                items.add(item)
            }
            cursor.close()
        }


        SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE remove = 0", null).let { cursor ->
            while (cursor.moveToNext()) {
                val item = PriceItem().apply {
                    skuId = cursor.getLongColumn("sku_id")
                    productId = cursor.getLongColumn("product_id")
                    name = cursor.getStringColumn("name")
                    buyPrice = cursor.getDoubleColumn("buy_price")
                    sellPrice = cursor.getDoubleColumn("sell_price")
                    sellPrice2 = cursor.getDoubleColumn("sell_price2")
                    // The sku rows read here have no unit column, so the unit name is taken from
                    // the parent product.
                    unit = Product.getUnitOrDefault(productId)

                    unitId = cursor.getLongColumn(SkuQueries.idColumn)
                }

                items.add(item)
            }
            cursor.close()
        }

        adapter.notifyDataSetChanged()
    }


    /**
     * Replaces the list with just the picked entries. Each id string carries a "product" or "sku"
     * prefix before the number, e.g. "product42" loads product 42 and "sku7" loads SKU 7; ids with
     * any other prefix are ignored.
     */
    fun loadSelectedItems(array: ArrayList<String>) {
        items.clear()

        array.forEach { id ->
            if (id.startsWith("product")) {
                // Removing the prefix leaves the numeric part, which parseLongOrZero turns into
                // the id passed to Records.findProduct.
                val id = id.replace("product","").parseLongOrZero()
                val item = PriceItem().apply {
                    Records.findProduct(id).let { model ->
                        productId = model.id
                        name = model.name
                        buyPrice = model.buyPrice
                        sellPrice = model.sellPrice
                        sellPrice2 = model.sellPrice2
                        buyPriceSub = model.buyPriceSub
                        sellPriceSub = model.sellPriceSub
                        sellPriceSub2 = model.sellPriceSub2
                        hasSub = model.zarib > 0
                        unit = model.unit
                        subUnit = model.unitSub

                        unitId = model.ownerId
                    }
                }
                items.add(item)
            } else if (id.startsWith("sku")) {
                val id = id.replace("sku","").parseLongOrZero()

                val item = PriceItem().apply {
                    Records.findSku(id).let { model ->
                        skuId = model.id
                        this.productId = model.productId
                        name = model.name
                        buyPrice = model.buyPrice
                        sellPrice = model.sellPrice
                        sellPrice2 = model.sellPrice2
                        // As in loadItems, a SKU's unit name comes from its parent product, looked
                        // up by the productId set just above.
                        unit = Product.getUnitOrDefault(productId)

                        unitId = model.ownerId
                    }
                }
                items.add(item)
            }
        }

        // Re-binds once after all picked items are added, not after each one.
        adapter.notifyDataSetChanged()
    }

}
