/*
 * Shows the details of one stock input or output record as a vertical list of field views. The
 * record is read from Records by the id passed in the intent, and the list is rebuilt on every
 * resume and pull-to-refresh. refreshContent picks input or output mode, checks permissions, then
 * adds rows for the item, quantity, prices, store, linked buy/sell records, lot and invoice data,
 * the total and the benefit. The companion's bottom sheet and delete dialog are also called from
 * ActivityReport with a list position. After a confirmed delete, removeItemOrFinish either drops
 * that row from the report's lists or closes this screen.
 */
package ir.zallemex.supermarket.product.input_output

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import kotlin.math.max
import tools.AppUtils
import tools.Benefit
import tools.DB.Records
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import v0.SheetDialog

class ActivityViewInOut : ActivityRoot() {
    /**
     * Read once in onCreate from the "in_out_id" extra and is 0 when the extra is absent; the
     * setter is private so other code can read it but not change it.
     */
    var inOutId: Long = 0
        private set
    /**
     * Comes from the record's extraId and is passed to ImageLoader together with the "in_out_<id>"
     * key.
     */
    private var imageTimestamp: Long = 0
    /**
     * Holds the record's buySellId, not a person id; it is reset on every refresh and used to look
     * up the buyer and seller.
     */
    var personId: Long = 0
        private set
    lateinit var lytAll: LinearLayout
    /**
     * True when the record's input amount is positive; any other record is treated as an output.
     */
    private var isInputMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_rows)
        inOutId = intent.getLongExtra("in_out_id", 0)
        setTitleResId(R.string.information)
        lytAll = findViewById(R.id.layoutAll)
        // The card opens the edit screen for the same id; the right text opens the sheet with
        // position 0, which only matters when the host is ActivityReport.
        bottomView.cardView.setOnClickListener { startActivity(Intent(self, ActivityAddOrEditInputOutput::class.java).putExtra("in_out_id", inOutId)) }
        bottomView.txtRight.setOnClickListener(View.OnClickListener { showBottomSheet(self, inOutId, 0) })
        swipeRefresh.setOnRefreshListener {
            // The spinner is cleared at once; content is redrawn from local data now and again if
            // the sync callback reports true.
            swipeRefresh.isRefreshing = false
            SupermarketApp.sync.start(this@ActivityViewInOut) { isSync -> if (isSync) refreshContent() }
            refreshContent()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here makes edits saved in ActivityAddOrEditInputOutput visible on return.
        refreshContent()
    }

    fun refreshContent() {
        // Every row is appended to lytAll, so clearing first keeps repeated refreshes from
        // duplicating rows.
        lytAll.removeAllViews()
        val inOut = Records.inOut(inOutId)
        personId = inOut.buySellId
        imageTimestamp = inOut.extraId
        isInputMode = inOut.input > 0
        // Quantity is the larger of input and output; input 0 and output 3 gives 3, which feeds
        // the quantity row and the total.
        val quantity = max(inOut.input, inOut.output)
        if (isInputMode) {
            // When canAccess returns true for the matching view permission, nothing is drawn: the
            // activity shows an error and finishes, and return skips the rest of the build.
            if (MarketerPermissions.canAccess(MarketerPermissions.viewInput, inOutId)) {
                showErrorAndFinish()
                return
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewOutput, inOutId)) {
                showErrorAndFinish()
                return
            }
        }
        // Registers the new image view as this.img so the next line can load into it.
        setImageView(MyImageView(self, lytAll).img)
        ImageLoader().displayImage(self, "in_out_$inOutId", this.img, imageTimestamp)
        var productName = ""
        var unitName = ""
        if (inOut.noBenefit == 1) ViewFactory.createTextView(this@ActivityViewInOut, lytAll, getString(R.string.no_benefit), gravity = Gravity.CENTER)
        val productId = inOut.productId
        // Only product inputs get the resolved selector; each tap writes finished as 0 or 1
        // through InOutDao, while selectItem with runWork false shows the stored state without
        // writing it back.
        if (isInputMode && productId > 0) {
            val selector = MySelector(self, lytAll, title = getString(R.string.is_resolved))
            selector.addItem("   " + getString(R.string.no) + "   ") { InOutDao.setFinish(inOutId, 0) }
            selector.addItem("   " + getString(R.string.yes) + "   ") { InOutDao.setFinish(inOutId, 1) }
            selector.selectItem(inOut.finished, runWork = false)
            ViewFactory.createTextView(this@ActivityViewInOut, lytAll, getString(R.string.name), gravity = Gravity.CENTER)
            ViewFactory.createTextView(this@ActivityViewInOut, lytAll, "", gravity = Gravity.CENTER)
        }
        // The item kind is chosen in order: product, then service, then invoice cost; if none
        // matches, name and unit stay empty and the title is left as set in onCreate.
        if (productId > 0L) {
            productName = Product.getName(productId)
            if (inOut.skuId > 0) productName += " " + (SkuQueries.getName(inOut.skuId))
            // sub == 1 selects the product's sub-unit; either lookup falls back to the empty_unit
            // string.
            unitName = if (inOut.sub == 1) Product.getUnitSubOrDefault(productId, getString(R.string.empty_unit)) else Product.getUnitOrDefault(productId, getString(R.string.empty_unit))
            updateTitle(getString(if (isInputMode) R.string.input else R.string.output))
        } else if (inOut.serviceId > 0) {
            productName = ServiceRepository.getServiceName(inOut.serviceId)
            unitName = ServiceRepository.getUnitOrDefault(inOut.serviceId)
            updateTitle(getString(if (isInputMode) R.string.service_input else R.string.service_output))
        } else if (inOut.invoiceCostId > 0) {
            productName = InvoiceCostTable.nameOf(inOut.invoiceCostId)
            unitName = InvoiceCostTable.unitOf(inOut.invoiceCostId)
        }
        // Uses the same priority for the label, so any record that is neither product nor service
        // is labelled invoice cost.
        val key = getString(if (inOut.productId > 0L) R.string.product_name else if (inOut.serviceId > 0L) R.string.service_title else R.string.invoice_cost)
        FormFieldView(self, lytAll, productName, title = key) {
            // A tap opens the most specific target, so a SKU wins over its product.
            if (inOut.skuId > 0) SkuQueries.openSku(self, inOut.skuId)
            else if (inOut.productId > 0) Product.openViewProduct(self, inOut.productId)
            else if (inOut.serviceId > 0) ServiceRepository.startViewService(self, inOut.serviceId)
            else if (inOut.invoiceCostId > 0) InvoiceCostTable.openView(self, inOut.invoiceCostId)
        }
        FormFieldView(self, lytAll, PriceFormatter.formatPlain(quantity), title = unitName)
        val feeField = FormFieldView(self, lytAll, PriceFormatter.formatPlain(inOut.fee))
        feeField.setDescText1(getString(R.string.unit_price) + "(" + getString(R.string.unit) + " " + unitName + ") (" + SupermarketApp.currency + ")")
        // These two fields are built without a parent and placed side by side by createPairRow.
        val offField = FormFieldView(self, text = PriceFormatter.formatPlain(inOut.off), title = getString(R.string.one_item_off) + " (" + SupermarketApp.currency + ")")
        val offPercentField = FormFieldView(self, text = PriceFormatter.formatPlain(inOut.offPercent), title = getString(R.string.one_item_off_percent) + " (" + SupermarketApp.currency + ")")
        ViewFactory.createPairRow(self, lytAll, offPercentField, offField)
        // The percent discount row stays only for products.
        if (inOut.productId == 0L) offPercentField.visibility = View.GONE
        // On inputs the fee, which is the buy price, is hidden when the user's viewBuyPrice level
        // equals viewLevel.
        if (isInputMode && MarketerPermissions.getPermissionLevel(MarketerPermissions.viewBuyPrice) == MarketerPermissions.viewLevel) feeField.visibility = View.GONE
        // The fixed cost row appears only for service outputs.
        if (inOut.serviceId > 0L && !isInputMode) FormFieldView(self, lytAll, PriceFormatter.formatPlain(inOut.serviceFixPrice), title = getString(R.string.fixed_cost) + " " + SupermarketApp.currency)
        // The store row appears only for products when multiple stores are enabled, and tapping it
        // opens that store.
        if (productId > 0 && PremiumManager.hasMultipleStores()) {
            FormFieldView(self, lytAll, StoreTable.getStoreName(inOut.storeId), title = getString(R.string.store)) {
                StoreTable.openStore(self, inOut.storeId)
            }
        }
        if (personId > 0) {
            var value = ""
            // Both ids come from the same buy/sell record; if both are 0, the row still appears
            // with only the record text.
            val buyer = BuySellRepo.getBuyerIdValue(personId)
            val seller = BuySellRepo.getSellerId(personId)
            // A seller, when present, replaces the buyer in the label
            if (buyer > 0) value = getString(R.string.person) + " " + AppUtils.wrapBold(Person.getName(buyer))
            if (seller > 0) value = getString(R.string.seller) + " " + AppUtils.wrapBold(Person.getName(seller))
            FormFieldView(self, lytAll, "$value - ${getString(R.string.buy_sell_record)}", title = getString(R.string.buy_sell)) {
                BuySellRepo.openViewBuySell(self, personId)
            }
        }
        // A link to the return record in BackBuySellTable, shown only when one is set.
        if (inOut.backBuySellId > 0)
            FormFieldView(self, lytAll, getString(R.string.buy_sell_record), title = getString(R.string.buy_sell)) {
                BackBuySellTable.openView(self, inOut.backBuySellId)
            }
        FormFieldView(self, lytAll, inOut.lotInfo, title = getString(R.string.lot_name))
        FormFieldView(self, lytAll, inOut.lotNumber, false, title = getString(R.string.lot_number))
        // Lot rows are always added, even when empty, but invoice info only when non-empty.
        if (inOut.invoiceInfo.isNotEmpty()) FormFieldView(self, lytAll, inOut.invoiceInfo, title = getString(R.string.invoice_number_long))
        // Expiry date is shown only for inputs.
        if (isInputMode) FormFieldView(self, lytAll, inOut.expiryDate, title = getString(R.string.expiry_date))
        val tvTotal = findViewById<TextView>(R.id.tvTotal)
        // The total is quantity times inOut.price, not fee; quantity 3 and price 2.5 give 7.5,
        // formatted and followed by the currency.
        tvTotal.text = getString(R.string.sum_price) + PriceFormatter.formatNumber(AppUtils.multiplyDoubles(quantity, inOut.price)) + " " + SupermarketApp.currency
        // Benefit is computed only for admins and only for records with a positive output.
        if (MarketerPermissions.isAdmin() && inOut.output > 0) {
            val inOutBenefit = Benefit().getInOutBenefit(inOutId)
            FormFieldView(self, lytAll, PriceFormatter.formatNumber(inOutBenefit) + " " + SupermarketApp.currency, title = getString(R.string.benefit))
        }
        // Product.showRecord appends its own rows for the "in_out" table and this id after the
        // fields above.
        Product.showRecord(this, lytAll, "in_out", inOutId)
        val decorView = window.decorView as ViewGroup
        // The decor style is applied last, after every view has been added.
        AppUtils.setDecorStyle(decorView)
    }


    companion object {
        /**
         * position is the row index in ActivityReport's lists and is ignored elsewhere; mode and
         * image time come from InOutDao because no loaded record is at hand.
         */
        fun showBottomSheet(activity: ActivityRoot, inOutId: Long, position: Int) {
            val isInputMode = InOutDao.hasInput(inOutId)
            // The image timestamp here is read from the update-time column of the "in_out" table.
            val timeImage = InOutDao.readLong("in_out", InOutDao.updateTimeColumn, inOutId)
            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_show_image, null)
            val layoutItems = view.findViewById<LinearLayout>(R.id.layoutAll)
            val imageView = view.findViewById<CircleImageView>(R.id.imageView)
            val secondTxt = view.findViewById<TextView>(R.id.secondTxt)
            secondTxt.text = activity.getText(R.string.delete_input_output)
            // Clearing the bitmap first keeps a previous image from showing while the new one
            // loads.
            imageView.setImageBitmap(null)
            ImageLoader().displayImage(activity.self, "in_out_$inOutId", imageView, timeImage)
            AppUtils.addSheetItem(activity, layoutItems, activity.getString(R.string.edit), activity.getString(R.string.information)) {
                activity.startActivity(Intent(activity.self, ActivityAddOrEditInputOutput::class.java).putExtra("in_out_id", inOutId))
                sheetDialog.dismiss()
            }
            AppUtils.addSheetItem(activity, layoutItems, activity.getString(R.string.delete), activity.getString(R.string.remove_input_output)) {
                // Delete checks the edit permission of the matching kind; when canAccess returns
                // true, the host activity shows an error and finishes, even when it is
                // ActivityReport.
                val denied = if (isInputMode) {
                    MarketerPermissions.canAccess(MarketerPermissions.editInput, inOutId)
                } else {
                    MarketerPermissions.canAccess(MarketerPermissions.editOutput, inOutId)
                }
                if (denied) {
                    activity.showErrorAndFinish()
                    sheetDialog.dismiss()
                    return@addSheetItem
                }
                // The sheet is dismissed after the confirmation dialog has been opened.
                showDeleteDialog(activity, inOutId, position)
                sheetDialog.dismiss()
            }
            AppUtils.showBottomSheet(activity.self, sheetDialog, view)
        }

        fun showDeleteDialog(activity: ActivityRoot, inOutId: Long, position: Int) {
            // Both branches only mark the record removed through setRemoved rather than deleting
            // it; they differ in warning text and toast, with a separate warning when the record
            // has input.
            if (InOutDao.hasInput(inOutId))
                PopUps.showDefaultPopUp(activity, activity.getString(R.string.warning), activity.getString(R.string.warning_remove_input_output_having_input)) {
                    InOutDao.setRemoved(inOutId, true)
                    AppUtils.showToastRes(activity, R.string.removed_from_list)
                    removeItemOrFinish(activity, position)
                }
            else
                PopUps.showDefaultPopUp(activity, activity.getString(R.string.warning_is_delete), activity.getString(R.string.warning_remove_input_output)) {
                    InOutDao.setRemoved(inOutId, true)
                    AppUtils.showToastRes(activity, R.string.delete_successful)
                    removeItemOrFinish(activity, position)
                }
        }

        private fun removeItemOrFinish(activity: ActivityRoot, position: Int) {
            if (activity is ActivityReport) {
                // Order matters: items[position] must be read to remove it from allItems before
                // removeAt shifts the list, and position must be a valid index in items.
                activity.allItems.remove(activity.items[position])
                activity.adapter.notifyItemRemoved(position)
                activity.items.removeAt(position)
            } else if (activity is ActivityViewInOut) {
                // On the detail screen the removed record can no longer be shown, so the activity
                // closes.
                activity.finish()
            }
        }
    }

}
