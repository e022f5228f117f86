/*
 * Shows one return record from the back_buy_sell table and offers its actions. onCreate reads the
 * record id from the intent, decides from whether a seller is set if the record is a return from
 * sale, checks the matching permission and wires the bottom bar. loadDate runs on every resume and
 * refresh, reads the row and rebuilds the whole form. The companion functions take any
 * ActivityRoot, so the same action sheet, invoice choice and delete flow serve both this screen
 * and an ActivityReport list, where index names the row to drop once the delete finishes.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.CursorHelper
import tools.DB.DbTableHelper
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import v0.SheetDialog

class ActivityViewBackFromBuySell : ActivityRoot() {

    /**
     * Filled by loadDate from the record row and reset to 0 at the start of each load; readable
     * from outside, written only here.
     */
    var buyerId: Long = 0L
        private set
    var sellerId: Long = 0L
        private set
    /**
     * True when the record has a seller; set once in onCreate and used to pick the permission key
     * and which party's field opens a person view.
     */
    var isBackFromSell: Boolean = false
        private set
    /**
     * Holds the record's update time column, which is passed to the image loader along with the
     * image key.
     */
    private var imageId: Long = 0L

    lateinit var lytAll: LinearLayout

    /**
     * Record id from the back_buy_sell_id extra; 0 when the extra is missing.
     */
    private var backBuySellId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_record)

        backBuySellId = intent.getLongExtra("back_buy_sell_id", 0)
        isBackFromSell = DbBackBuySell.hasSeller(backBuySellId)
        setPageTitle(getString(R.string.view_back_buy_sell))

        lytAll = findViewById(R.id.lyt_all)

        // Returns from sale and returns from purchase are checked against different permission
        // keys.
        if (isBackFromSell) {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewBackSell, backBuySellId)) showErrorAndFinish()
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewBackBuy, backBuySellId)) showErrorAndFinish()
        }

        bottomView.cardView.setOnClickListener { view -> launchEditActivity(view) }
        bottomView.txtRight.setOnClickListener { view -> onMoreClick(view) }

        // The stored amount is recalculated here, before onResume runs loadDate, so the price
        // field reads the recalculated value.
        DbBackBuySell.recalcAmount(backBuySellId)

        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    private fun launchEditActivity(view: View) {
        val intent = Intent(self, ActivityAddOrEditProductBack::class.java)
        intent.putExtra("back_buy_sell_id", backBuySellId)
        startActivity(intent)
    }

    private fun onMoreClick(view: View) {
        showBottomSheet(self, backBuySellId, 0)
    }

    /**
     * Reached by tapping the products list inside the form.
     */
    private fun showActionsPopup(view: View) {
        showInvoiceOptions(self, backBuySellId)
    }

    /**
     * The spinner is hidden at once; the form is rebuilt now from local data and rebuilt again
     * only if the sync callback reports success.
     */
    private fun onRefresh() {
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) { success ->
            if (success) loadDate()
        }
        loadDate()
    }

    /**
     * Rebuilding on each resume picks up changes made in the edit screen opened from the bottom
     * bar.
     */
    override fun onResume() {
        super.onResume()
        loadDate()
    }

    fun loadDate() {
        // Every call appends a fresh set of fields to lytAll, so the old ones are removed first.
        lytAll.removeAllViews()

        // Ids are reset before reading so values from an earlier load do not remain if the query
        // returns no row.
        buyerId = 0L
        sellerId = 0L
        var amount = 0.0
        val db = SupermarketApp.database
        val cursor1 = db.rawQuery(
            "SELECT * FROM back_buy_sell WHERE back_buy_sell_id = '$backBuySellId'",
            null
        )
        var info = ""
        var backTime = ""
        // The id selects the row; if several rows matched, the values of the last one would
        // remain.
        while (cursor1.moveToNext()) {
            buyerId = CursorHelper.getLongColumn(cursor1, "buyer_id")
            sellerId = CursorHelper.getLongColumn(cursor1, "seller_id")
            amount = CursorHelper.getDoubleColumn(cursor1, "amount")
            info = CursorHelper.getStringColumn(cursor1, DbBackBuySell.infoCd)
            backTime = CursorHelper.getStringColumn(cursor1, DbBackBuySell.backDateCd)
            // The update time column is stored as imageId and later handed to ImageLoader with the
            // key back_buy_sell_ plus the record id.
            imageId = CursorHelper.getLongColumn(cursor1, DbBackBuySell.updateTimeCd)
        }
        cursor1.close()

        // neither side of the record is set, so there is nothing to show
        if (buyerId == Constants.NO_ID && sellerId == Constants.NO_ID) {
            AppUtils.showToastRes(this, R.string.seller_or_buyer_not_defined_for_rec)
            finish()
            return
        }

        imageView = MyImageView(self, lytAll).img
        ImageLoader().displayImage(self, "back_buy_sell_$backBuySellId", imageView, imageId)
        // The buyer field opens a person view only for a return from purchase, and the seller
        // field only for a return from sale.
        FormFieldView(self, lytAll, Person.getName(buyerId), title = getString(R.string.buyer)) {
            if (!isBackFromSell) Person.openPersonView(self, buyerId)
        }
        FormFieldView(self, lytAll, Person.getName(sellerId), title = getString(R.string.seller)) {
            if (isBackFromSell) Person.openPersonView(self, sellerId)
        }
        FormFieldView(self, lytAll, PriceFormatter.format(amount), title = "${getString(R.string.price)} (${SupermarketApp.currency})")
        val collapsibleLayout = CollapsibleLayout(this, lytAll, title = getString(R.string.products_contained_in_this_rec))
        // createInvoiceView is given 0 as its first id and the record id as its second to list the
        // products of this return.
        collapsibleLayout.lytBody.addView(BuySellRepo.createInvoiceView(this, 0L, backBuySellId))
        collapsibleLayout.lytBody.setOnClickListener { view -> showActionsPopup(view) }
        FormFieldView(self, lytAll, backTime, title = getString(R.string.backTime))
        FormFieldView(self, lytAll, info, false, title = getString(R.string.info))

        // Product.showRecord adds its views after the fields above, using the table name and the
        // record id.
        Product.showRecord(this, lytAll, "back_buy_sell", backBuySellId)

        // The typeface is applied after every view has been added, so it reaches all of them.
        AppUtils.applyTypeface(window.decorView as ViewGroup)
    }

    companion object {

        /**
         * Invoices are offered only for returns from sale; for a record without a seller a toast
         * is shown and no popup opens. Otherwise the Runnable argument opens the invoice settings
         * and the trailing lambda opens the A4 invoice, each receiving the record id as an extra.
         */
        fun showInvoiceOptions(activity: ActivityRoot, back_buy_sell_id: Long) {
            if (!DbBackBuySell.hasSeller(back_buy_sell_id)) {
                AppUtils.showToastRes(activity, R.string.invoice_only_for_back_sell)
                return
            }
            PopUps.showDefaultPopUp(activity.self
                , activity.getString(R.string.txtA4)
                , activity.getString(R.string.invoiceText)
                , activity.getString(R.string.invoiceText_settings)
                , activity.getString(R.string.txtA4)
                , Runnable { openInvoiceSettings(activity, back_buy_sell_id) }
            ) { openInvoiceA4(activity, back_buy_sell_id) }
        }

        private fun openInvoiceA4(activity: ActivityRoot, back_buy_sell_id: Long) {
            activity.startActivity(Intent(activity.self, ActivityInvoiceA4::class.java).putExtra("back_buy_sell_id", back_buy_sell_id))
        }

        private fun openInvoiceSettings(activity: ActivityRoot, back_buy_sell_id: Long) {
            activity.startActivity(Intent(activity.self, ActivityInvoiceSettings::class.java).putExtra("back_buy_sell_id", back_buy_sell_id))
        }

        /**
         * The delete and the data-change notice run in the task's first block, and the UI update
         * runs in the second. On an ActivityReport the record is removed from allRecords by
         * looking up shownRecords[index], the adapter is told about that position, and only then
         * is the entry removed from shownRecords, because the lookup needs it still present. On
         * this screen the activity simply closes, since its record no longer exists.
         */
        private fun deleteInBackground(thisApply: ActivityRoot, back_buy_sell_id: Long, activity: ActivityRoot, index: Int) {
            BackgroundTask2(
                thisApply
                , {
                    DbBackBuySell.deleteRecord(back_buy_sell_id, true)
                    DbTableHelper.notifyDataChanged()
                }, {
                    if (activity is ActivityReport) {
                        activity.allRecords.remove(activity.shownRecords[index])
                        activity.recordsAdapter.notifyItemRemoved(index)
                        activity.shownRecords.removeAt(index)
                    } else if (activity is ActivityViewBackFromBuySell) thisApply.finish()
                }
            )
        }

        /**
         * Deletes only after the user confirms in the popup; index is the row position that an
         * ActivityReport caller needs.
         */
        fun deletPopup(activity: ActivityRoot, back_buy_sell_id: Long, index: Int) {
            PopUps.showDefaultPopUp(activity
                , AppUtils.txtRed(activity.getString(R.string.delete))
                , activity.getString(R.string.txtA1)
            ) { deleteInBackground(activity, back_buy_sell_id, activity, index) }
        }

        /**
         * Builds an action sheet with three rows: invoice options, edit and delete. Each row
         * dismisses the sheet after starting its action. Index is 0 when this is called from the
         * view screen, where deleteInBackground does not use it.
         */
        fun showBottomSheet(activity: ActivityRoot, back_buy_sell_id: Long, index: Int) {
            val isBackFromSell = DbBackBuySell.hasSeller(back_buy_sell_id)
            // The update time read here serves the same purpose as imageId in loadDate: it is
            // passed with the image key to the loader.
            val date = DbBackBuySell.readLong("back_buy_sell", DbBackBuySell.updateTimeCd, back_buy_sell_id)
            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.sheet_action, null)
            val lytOptions: LinearLayout = view.findViewById(R.id.lyt_all)
            val circleImageView: CircleImageView = view.findViewById(R.id.circle_image_view)
            view.findViewById<TextView>(R.id.txt_top).text = activity.getText(R.string.actions)
            circleImageView.setImageBitmap(null)
            ImageLoader().displayImage(activity.self, "back_buy_sell_$back_buy_sell_id", circleImageView, date)
            AppUtils.addRowView(activity, lytOptions, activity.getString(R.string.invoiceText_settings_and_invoiceTypes), activity.getString(R.string.ic_sell_invoice)) {
                showInvoiceOptions(activity, back_buy_sell_id)
                sheetDialog.dismiss()
            }
            AppUtils.addRowView(activity, lytOptions, activity.getString(R.string.editBackSell), activity.getString(R.string.ic_edit_2)) {
                activity.startActivity(Intent(activity.self, ActivityAddOrEditProductBack::class.java).putExtra("back_buy_sell_id", back_buy_sell_id))
                sheetDialog.dismiss()
            }
            AppUtils.addRowView(activity, lytOptions, activity.getString(R.string.deleteBackSell), activity.getString(R.string.ic_delete)) {
                // The delete row checks the edit permission that matches the record type. In that
                // branch it calls showErrorAndFinish and returns before the confirmation popup, so
                // the sheet is not dismissed.
                if (isBackFromSell) {
                    if (MarketerPermissions.canAccess(MarketerPermissions.editBackSell, back_buy_sell_id)) {
                        activity.showErrorAndFinish()
                        return@addRowView
                    }
                } else {
                    if (MarketerPermissions.canAccess(MarketerPermissions.editBackBuy, back_buy_sell_id)) {
                        activity.showErrorAndFinish()
                        return@addRowView
                    }
                }
                deletPopup(activity, back_buy_sell_id, index)
                sheetDialog.dismiss()
            }
            AppUtils.showBottomSheet(activity.self, sheetDialog, view)
        }
    }
}
