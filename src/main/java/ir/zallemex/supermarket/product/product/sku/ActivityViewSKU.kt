/*
 * Shows a read-only detail screen for one SKU, chosen by the "sku_id" intent extra. populateViews
 * rebuilds every section inside lytAll each time it runs, which is on resume and on
 * pull-to-refresh. It reads the SKU record and adds the image, name, codes, prices, an inventory
 * table (addStockSection), a price-totals table (addPriceSection), attributes parsed from JSON,
 * extra info and an optional online-shop block. Several of these parts depend on
 * MarketerPermissions checks. skuId, productId and unitName are set once in onCreate, and
 * imageStamp is refreshed from the record on every rebuild; the companion's options sheet and
 * delete flow take plain arguments, so other activities can call them too.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import com.google.gson.GsonBuilder

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import inventory.InventoryRepository

import kotlin.math.abs

import tools.AppUtils
import tools.Benefit
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.CaptionBar
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory

import v0.SheetDialog

import com.google.gson.reflect.TypeToken

class ActivityViewSKU : ActivityRoot() {

    /**
     * Zero means no SKU was passed; onCreate closes the screen in that case.
     */
    private var skuId: Long = 0
    lateinit var lytAll: LinearLayout
    /**
     * Unit label appended after every quantity; the companion helpers read it through the activity
     * instance, so it must be set before populateViews runs.
     */
    private var unitName = ""
    private var productId = 0L
    /**
     * Version stamp passed to ImageLoader and to the options sheet. It stays 0 until populateViews
     * copies it from the record.
     */
    private var imageStamp = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_sku)

        // A missing extra yields 0, and the product lookup depends on skuId. If either id is 0 the
        // screen shows a toast and returns before any view or listener is set up.
        skuId = intent.getLongExtra("sku_id", 0)
        productId = SkuQueries.getProductId(skuId)
        if (skuId == 0L || productId == 0L) {
            AppUtils.showToastRes(this, R.string.no_available_product)
            finish()
            return
        }

        if (MarketerPermissions.canAccess(MarketerPermissions.viewProduct, productId))
            showErrorAndFinish()

        unitName = Product.getUnitOrDefault(productId)

        // Recomputes the stored inventory for this SKU before anything reads it for display.
        InventoryRepository.recalcSkuInventory(productId, skuId)
        var title = getString(R.string.miniproduct)
        setTitle(title)
        setTitleResId(R.string.edit_general_details)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)

        // Opens the same options sheet the companion offers elsewhere; position 0 is passed
        // because this screen has no list.
        findViewById<View>(R.id.icon_menu).setOnClickListener {
            showSkuOptions(self, 0, productId, skuId, imageStamp)
        }

        // Opens the edit screen; onResume repopulates everything when the user comes back.
        bottomView.cardView.setOnClickListener {
            startActivity(
                Intent(self, ActivityAddOrEditSKU::class.java).putExtra(
                    "sku_id",
                    skuId
                )
            )
        }
        // Clears the spinner at once and redraws from local data, then redraws again only if the
        // sync callback reports success (it == true).
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            SupermarketApp.sync.start(this) { if (it) populateViews() }
            populateViews()
        }
    }

    /**
     * Runs on first display and after returning from any editor. populateViews goes first so
     * imageStamp holds the record's value before the image is requested.
     */
    override fun onResume() {
        super.onResume()
        populateViews()
        ImageLoader().displayImageWithDefaults(this, "sku_$skuId", img, imageStamp)
    }

    fun populateViews() {
        // Clears all children so repeated calls do not stack duplicate sections.
        lytAll.removeAllViews()
        val sku = Records.getSku(skuId)
        imageStamp = sku.imageStamp

        // Used only for the bottom-bar title that showProfit sets.
        var stock = InventoryRepository.loadSkuStock(skuId)
        if (!MarketerPermissions.canAccess(MarketerPermissions.viewInventory, productId))
            showProfit(stock, this)

        // Hands the new image view to setImageView so the following display call draws into it.
        setImageView(MyImageView(self, lytAll, titleRes = R.string.sku).img)
        ImageLoader().displayImageWithDefaults(this, "sku_$skuId", img, imageStamp)

        FormFieldView(
            self,
            lytAll,
            sku.name,
            title = getString(R.string.product_name)
        )

        FormFieldView(
            self,
            lytAll,
            sku.skuCode,
            title = getString(R.string.code)
        )

        val priceFormatter = PriceFormatter

        // The buy price row is added only when canAccess returns false for viewBuyPrice.
        if (!MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) {
            FormFieldView(
                self,
                lytAll,
                priceFormatter.formatNumber(sku.buyPrice) + " " + SupermarketApp.currency,
                title = getString(R.string.buy_price)
            )
        }

        FormFieldView(
            self,
            lytAll,
            priceFormatter.formatNumber(sku.sellPrice) + " " + SupermarketApp.currency,
            title = getString(R.string.sell_price)
        )

        addStockSection()
        addPriceSection()

        // Attributes are stored as a JSON list of IdPair, where first is an attribute id and
        // second is a value id. For example, one pair (3, 7) adds a row titled with attribute 3's
        // name showing value 7's name. A null parse result falls back to an empty list.
        var c = CollapsibleLayout(this, lytAll, title = getString(R.string.attributes))
        val resultType =
            TypeToken.getParameterized(List::class.java, AttributeTable.IdPair::class.java)
                .type
        val attributes: ArrayList<AttributeTable.IdPair> =
            GsonBuilder().create().fromJson(sku.attributes, resultType) ?: ArrayList()
        for (v in attributes) {
            val attr = AttributeTable.getAttributeName(v.first)
            val `val` = SkuValueTable.nameById(v.second)
            FormFieldView(
                self,
                c.lytBody,
                `val`,
                title = attr
            )
        }
        // With no pairs, the collapsible body gets a centred placeholder text so it is never
        // blank.
        if (attributes.size == 0) {
            ViewFactory.createTextView(
                self,
                c.lytBody,
                getString(R.string.empty_attributes_list),
                gravity = Gravity.CENTER
            )
        }

        c = CollapsibleLayout(this, lytAll, title = getString(R.string.extra_info))
        FormFieldView(
            self,
            c.lytBody,
            sku.barCode,
            title = getString(R.string.barcode)
        )
        FormFieldView(
            self,
            c.lytBody,
            sku.code,
            false,
            title = getString(R.string.custom_code)
        )
        FormFieldView(
            self,
            c.lytBody,
            sku.invoiceInfo,
            false,
            title = getString(R.string.invoice_info)
        )
        // A minimum of 0 or less is shown as an empty field instead of "0".
        FormFieldView(
            self,
            c.lytBody,
            if (sku.minInventory > 0) priceFormatter.formatNumber(sku.minInventory) + " " + unitName else "",
            title = getString(R.string.min_inventory_alert)
        )
        FormFieldView(
            self,
            c.lytBody,
            "" + priceFormatter.formatNumber(sku.minExpire),
            title = getString(R.string.min_expire_alert)
        )
        // The title carries a fixed unit label in small text. The same variable is reused for the
        // size row.
        var title = AppUtils.wrapSmall(getString(R.string.weight) + " (گرم) ")
        FormFieldView(
            self,
            c.lytBody,
            priceFormatter.formatPlain(sku.weight),
            title = title
        )
        title = AppUtils.wrapSmall(getString(R.string.size) + " (میلی‌متر) ")
        // Dimensions print in the order length - width - height, so 200, 100 and 50 give "200 -
        // 100 - 50" followed by the unit label.
        FormFieldView(
            self,
            c.lytBody,
            "${priceFormatter.formatPlain(sku.length)} - " +
                    "${priceFormatter.formatPlain(sku.width)} - " +
                    "${priceFormatter.formatPlain(sku.height)} " +
                    "میلی‌متر ",
            title = title
        )

        // Only for the online-shop plan. The status reads active only when online equals 1; any
        // other value shows inactive.
        if (PremiumManager.isOnlineShop()) {
            c = CollapsibleLayout(this, lytAll, title = getString(R.string.online_shop))
            ViewFactory.createTitleDescLinearLayout(
                this,
                c.lytBody,
                getString(R.string.status),
                if (sku.online == 1)
                    Extensions.wrapActive("فعال")
                else
                    Extensions.wrapInactive("غیر فعال")
            )

            ViewFactory.createTitleDescLinearLayout(
                this,
                c.lytBody,
                getString(R.string.discount_percent),
                "${priceFormatter.formatPlain(sku.onlineOff)} % "
            )
            ViewFactory.applyZebraStripes(self, c.lytBody, false)
        }

        Product.showRecord(this, lytAll, "sku", skuId)

        // Fonts are applied to the whole window tree, so this must stay after every view has been
        // added.
        var itemView = window.decorView
        AppUtils.applyFonts(itemView as ViewGroup)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Builds the expanded inventory table: totals, an optional per-store breakdown, the available
     * stock row and a link to the inventory report.
     */
    fun addStockSection() {
        if (MarketerPermissions.canAccess(MarketerPermissions.viewProduct, productId))
            showErrorAndFinish()

        // When canAccess returns true for viewInventory, the section is skipped entirely.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewInventory, productId))
            return

        InventoryRepository.recalcSkuInventory(productId, skuId)

        val c = CollapsibleLayout(this, lytAll, title = getString(R.string.inventory), expanded = true)
        val priceFormatter = PriceFormatter
        val layout = TableLayout(this)
        c.lytBody.addView(layout)

        // quantity and total fill the two summary rows; rest feeds the available-stock row below.
        val stock = InventoryRepository.loadSkuTotal(skuId)
        ViewFactory.createTitleDescTableRow(
            this,
            layout,
            getString(R.string.total_rest),
            priceFormatter.formatPlain(stock.quantity) + " " + unitName
        )
        ViewFactory.createTitleDescTableRow(
            this,
            layout,
            getString(R.string.total_amount),
            priceFormatter.formatPlain(stock.total) + " " + unitName
        )
        // With several stores, adds a caption and then one row per entry from loadStoreBreakdown,
        // each named by its endId.
        if (PremiumManager.hasMultipleStores()) {
            CaptionBar(
                this,
                layout,
                getString(R.string.stock_compare),
                color = getColorCompat(R.color.colorDarkGray)
            )
            val storesTotals = InventoryRepository.loadStoreBreakdown(0, skuId)
            for (total in storesTotals) {
                addAmountRow(
                    this, layout, total.rest,
                    StoreTable.getStoreName(total.endId)
                )
            }
        }
        // addAmountRow also overwrites txtSummary. This row is added after the store rows, so the
        // summary always ends up showing available stock.
        addAmountRow(
            this,
            layout,
            stock.rest,
            getString(R.string.available_stock_per_unit)
        )
        // Tapping the hint text forwards to the table's click, so the text and the table both open
        // the report for this SKU.
        ViewFactory.createTextView(
            self,
            layout,
            "\n" + AppUtils.wrapSmall(getString(R.string.view_inventory_report)),
            gravity = Gravity.CENTER
        ) { layout.callOnClick() }
        layout.setOnClickListener {
            startActivity(
                Intent(self, ActivityReport::class.java).putExtra(
                    "sku_id",
                    skuId
                )
            )
        }

        // Striping runs after all rows exist so every row gets its shade.
        ViewFactory.applyZebraStripes(self, layout, false)
    }

    /**
     * Builds the money table: purchase and sale sums, purchase and sale values, and a benefit row
     * that Benefit fills through a callback.
     */
    fun addPriceSection() {

        // When canAccess returns true for viewReportPart, checked with skuId, the section is
        // skipped.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewReportPart, skuId)) return

        val c = CollapsibleLayout(
            this,
            lytAll,
            title = getString(R.string.price_totals)
        )
        val layout = TableLayout(this)
        c.lytBody.addView(layout)

        // Every query uses the "sku" key with this skuId, so the figures cover this SKU alone.
        val inputValue = InOutDao.getInputValue("sku", skuId)
        val outputValue = InOutDao.getOutputValue("sku", skuId)
        val inputTotal = Product.getInputSum("sku", skuId)
        val outputTotal = Product.getOutputSum("sku", skuId)
        val priceFormatter = PriceFormatter
        ViewFactory.createTitleDescTableRow(
            this, layout,
            getString(R.string.purchase_total),
            priceFormatter.formatPlain(inputTotal) + " " + SupermarketApp.currency
        )
        ViewFactory.createTitleDescTableRow(
            this, layout,
            getString(R.string.sale_total),
            priceFormatter.formatPlain(outputTotal) + " " + SupermarketApp.currency
        )
        ViewFactory.createTitleDescTableRow(
            this, layout,
            getString(R.string.purchase_value), priceFormatter.formatPlain(inputValue) + " " +
                    SupermarketApp.currency
        )
        ViewFactory.createTitleDescTableRow(
            this,
            layout,
            getString(R.string.sale_value),
            priceFormatter.formatPlain(outputValue) + " " + SupermarketApp.currency
        )
        // Placeholder text that stays until the showBenefit callback replaces it.
        val viewBenefit = ViewFactory.createTitleDescTableRow(
            this,
            layout,
            getString(R.string.benefit),
            "..."
        )
        // A benefit of 0 or more shows as a plain amount. A negative one shows its absolute value
        // in red with a trailing minus, so -1500 becomes "1500 - " in red followed by the
        // currency.
        Benefit().showBenefit(this, "sku", skuId) { benefit ->
            if (benefit >= 0)
                viewBenefit.findViewById<TextView>(R.id.txtDesc).text =
                        Html.fromHtml(priceFormatter.formatPlain(benefit) + " " + SupermarketApp.currency)
            else
                viewBenefit.findViewById<TextView>(R.id.txtDesc).text =
                        Html.fromHtml(
                            AppUtils.wrapRed(
                                priceFormatter.formatPlain(abs(benefit)) + " - "
                            ) + " " + SupermarketApp.currency
                        )
        }

        ViewFactory.applyDividers(self, layout)
        AppUtils.applyFonts(c)
    }


    companion object {

        /**
         * Adds one amount row and also rewrites the screen's txtSummary, so the last call wins.
         * The value is formatted unsigned. Zero or above is shown plainly; below zero, the row
         * gets the deficit word in red and the summary gets it too, without the red colour.
         */
        private fun addAmountRow(
            activity: ActivityViewSKU,
            lyt: TableLayout,
            value: Double,
            caption: String
        ) {
            val text = AppUtils.wrapBold(
                PriceFormatter.formatUnsigned(value)
            ) + " " + activity.unitName

            if (value >= 0) {
                ViewFactory.createTitleDescTableRow(
                    activity,
                    lyt,
                    caption,
                    text
                )
                val it = activity.findViewById<TextView>(R.id.txtSummary)
                it.text = "$caption: " + Html.fromHtml(text)
            } else {
                ViewFactory.createTitleDescTableRow(
                    activity,
                    lyt,
                    caption,
                    AppUtils.wrapRed(text + " " + activity.getString(R.string.deficit))
                )
                val it = activity.findViewById<TextView>(R.id.txtSummary)
                it.text =
                    "$caption: " + Html.fromHtml("$text ${activity.getString(R.string.deficit)}")
            }
        }

        /**
         * Shows a bottom sheet of SKU actions: add input, add output, SKU report, product card,
         * edit and delete. Each navigation row starts its activity and then dismisses the sheet.
         * position is only passed on to the delete flow.
         */
        fun showSkuOptions(
            activity: Activity,
            position: Int,
            productId: Long,
            skuId: Long,
            imageStamp: Long
        ) {
            val dialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_options_sku, null)

            val lytParent = view.findViewById<LinearLayout>(R.id.lytAll)
            val imgAvatar = view.findViewById<CircleImageView>(R.id.imgAvatar)
            val txtName = view.findViewById<TextView>(R.id.txtName)
            txtName.text = activity.getText(R.string.sku)
            // Clears any previous bitmap before the load, so a reused view does not briefly show
            // another image.
            imgAvatar.setImageBitmap(null)
            ImageLoader().displayImageWithDefaults(activity, "sku_$skuId", imgAvatar, imageStamp)

            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.add_input),
                activity.getString(R.string.add_input_desc)
            ) {
                // The "type" extra chooses the mode of the shared input/output editor; the next
                // row passes "output" to the same screen.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId)
                        .putExtra("sku_id", skuId)
                        .putExtra("type", "input")
                )
                dialog.dismiss()
            }
            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.sale_invoice),
                activity.getString(R.string.view_sku_report)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId)
                        .putExtra("sku_id", skuId)
                        .putExtra("type", "output")
                )
                dialog.dismiss()
            }
            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.report_sku),
                activity.getString(R.string.view_sku_report)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java)
                        .putExtra("product_id", productId)
                        .putExtra("sku_id", skuId)
                )
                dialog.dismiss()
            }
            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.show_product_card),
                activity.getString(R.string.view_sku_report)
            ) {
                Product.openViewProduct(activity, productId)
                dialog.dismiss()
            }
            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.edit_product),
                activity.getString(R.string.edit_general_details)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditSKU::class.java)
                        .putExtra("sku_id", skuId)
                )
                dialog.dismiss()
            }
            AppUtils.addRowView(
                activity, lytParent,
                activity.getString(R.string.remove_sku),
                activity.getString(R.string.partial_sku_removal)
            ) {
                // When canAccess returns true for editProduct, a denial toast is shown and the
                // sheet stays open. Otherwise the sheet closes and confirmation is requested.
                if (MarketerPermissions.canAccess(MarketerPermissions.editProduct, productId)) {
                    AppUtils.showToastRes(activity, R.string.permission_denied)
                    return@addRowView
                }
                confirmDelete(activity, position, skuId)
                dialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, dialog, view)
        }

        /**
         * Asks for confirmation with a red remove label followed by the SKU name. Declining does
         * nothing; confirming deletes.
         */
        fun confirmDelete(
            activity: Activity,
            position: Int,
            skuId: Long
        ) {
            PopUps.showDefaultPopUp(
                activity,
                AppUtils.wrapRed(activity.getString(R.string.remove_sku)) +
                        " : " + SkuQueries.getName(skuId),
                activity.getString(R.string.are_you_sure),
                onNo = {},
                onYes = {
                    deleteSku(skuId, activity, position)
                })
        }

        /**
         * Removes the SKU through SkuQueries and shows a toast. From the list screen it updates
         * the adapter at position; from any other activity it finishes that activity, since the
         * SKU it showed no longer exists.
         */
        private fun deleteSku(skuId: Long, activity: Activity, position: Int) {
            SkuQueries.removeSku(skuId, true)
            AppUtils.showToastRes(activity, R.string.product_deleted)
            if (activity is ActivitySKUList) {
                activity.mAdapter.notifyItemRemoved(position)
                activity.visibleItems.remove(activity.visibleItems.removeAt(position))
            } else {
                activity.finish()
            }
        }

        /**
         * Sets the bottom-bar title from the stock figure. Zero or above uses the inventory label;
         * a negative value uses the deficit label with its absolute value, so -4 reads as deficit
         * : 4 followed by the unit.
         */
        private fun showProfit(stock: Double, self: ActivityViewSKU) {
            if (stock >= 0) {
                self.bottomView.setBottomTitle(
                    self.getString(R.string.inventory) + " : " +
                            AppUtils.wrapBold(
                                PriceFormatter.formatNumber(stock)
                            ) + " " + self.unitName
                )
            } else {
                self.bottomView.setBottomTitle(
                    self.getString(R.string.deficit) + " : " +
                            AppUtils.wrapBold(
                                PriceFormatter.formatNumber(abs(stock))
                            ) + " " + self.unitName
                )
            }
        }
    }
}
