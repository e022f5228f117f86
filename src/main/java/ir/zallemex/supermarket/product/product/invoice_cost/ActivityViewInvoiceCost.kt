/*
 * Shows one invoice cost record from the local database as a column of form fields and offers edit
 * and remove actions through a bottom sheet. onCreate reads the id from the intent and wires the
 * listeners; onResume and swipe refresh call loadInvoiceCost, which rebuilds the layout from a
 * fresh query each time. The companion's bottomSheet, confirmDelete and removeInvoiceCost run as a
 * chain, also used from ActivityListInvoiceCost: the sheet checks the role, the popup asks for
 * confirmation, and removal marks the row removed and then updates the list's adapter or finishes
 * this activity.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import v0.SheetDialog

class ActivityViewInvoiceCost : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    /**
     * Filled from the loaded row and passed to ImageLoader and bottomSheet; it stays 0 until the
     * first loadInvoiceCost runs.
     */
    private var productId: Long = 0L
    private var invoiceCostId: Long = 0

    private var name = ""
    private var unit = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_one_item_root)

        // A missing extra gives 0, so the screen closes before any layout is wired and lytAll
        // stays uninitialized.
        invoiceCostId = intent.getLongExtra("invoice_cost_id", 0L)
        if (invoiceCostId == 0L) {
            AppUtils.showToastRes(this, R.string.cant_open_record)
            finish()
            return
        }

        setPageTitle(getString(R.string.information_of_product))
        setTitleResId(R.string.update_record)
        lytAll = findViewById(R.id.layoutAll)

        bottomView.txtRight.setOnClickListener {
            bottomSheet(this, null, invoiceCostId, productId)
        }
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(this, ActivityAddOrEditInvoiceCost::class.java).putExtra("invoice_cost_id", invoiceCostId))
        }
        if (MarketerPermissions.canAccess(MarketerPermissions.viewCost, invoiceCostId)) {
            showErrorAndFinish()
        }


        // A refresh shows local data at once and reloads again only when the sync callback reports
        // success; the callback also stops the spinner.
        swipeRefresh.setOnRefreshListener {
            SupermarketApp.sync.start(this) {
                swipeRefresh.isRefreshing = false
                if (it){
                    loadInvoiceCost()
                }
            }
            // Reloads local data without waiting for the sync to finish.
            loadInvoiceCost()
        }
    }

    override fun onResume() {
        super.onResume()
        loadInvoiceCost()
        ImageLoader().displayImage(this, "invoice_cost_$invoiceCostId", img, productId)
    }

    fun loadInvoiceCost() {
        // Every load appends new field views, so without clearing them each onResume would
        // duplicate the whole form.
        lytAll.removeAllViews()
        unit = ""
        val cursor: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = $invoiceCostId", null)
        // The query skips rows whose remove flag is set, so a record removed elsewhere closes this
        // screen on the next resume or refresh.
        if (cursor.count == 0) {
            cursor.close()
            AppUtils.showToastRes(this, R.string.record_not_found)
            finish()
            return
        }

        var price = 0.0
        var info = ""
        var invoiceInfo = ""
        // If several rows matched, the values of the last one win.
        while (cursor.moveToNext()) {
            name = Extensions.getStringColumn(cursor, "name")
            unit = Extensions.getStringColumn(cursor, "unit")
            price = Extensions.getDoubleColumn(cursor, "price")
            info = Extensions.getStringColumn(cursor, InvoiceCostTable.infoColumn)
            invoiceInfo = Extensions.getStringColumn(cursor, "invoice_info")
            productId =  Extensions.getLongColumn(cursor, InvoiceCostTable.updateTimeColumn)
        }
        cursor.close()
        // The image view is added before the fields, so it sits at the top of the rebuilt layout.
        setImageView(MyImageView(self, lytAll, titleRes = R.string.invoice_cost).img)
        ImageLoader().displayImage(this, "invoice_cost_$invoiceCostId", img, productId)

        FormFieldView(
            self,
            lytAll,
            "" + name,
            title = getString(R.string.name))

        FormFieldView(
            self,
            lytAll,
            "" + unit,
            title = getString(R.string.unit))

        // The title names the unit, so a unit of "kg" yields a title of the price label, the
        // one_of string and "kg" in parentheses, while the value is the formatted price followed
        // by the currency.
        FormFieldView(
            self,
            lytAll,
            PriceFormatter.format(price) + " " + SupermarketApp.currency,
            title = getString(R.string.price) + " (" + getString(R.string.one_of) + " " + unit + ")")

        FormFieldView(
            self,
            lytAll,
            "" + info,
            false,
            title = getString(R.string.information),
            maxLength = 1000
        )

        FormFieldView(
            self,
            lytAll,
            "" + invoiceInfo,
            title = getString(R.string.invoice_info),
            maxLength = 1000
        )

        // The related record section is appended after the fields and is keyed by the
        // "invoice_cost" table name and this id.
        Product.showRecord(this, lytAll, "invoice_cost", invoiceCostId)
        // Runs after every child has been added, so all the views built above are covered.
        AppUtils.setChildrenEnabled(lytAll)

        // Also ends the spinner when the refresh listener's immediate load finishes.
        swipeRefresh.isRefreshing = false
    }
    companion object {

        /**
         * struct is null when called from this screen; only removeInvoiceCost uses it, to find the
         * row in the list activity. productId is used only for the icon.
         */
        fun bottomSheet(activity: Activity, struct: ActivityListInvoiceCost.InvoiceCost?, invoiceCostId: Long, productId: Long) {

            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.sheet_list_box, null)
            val layout = view.findViewById<LinearLayout>(R.id.layoutAll)
            val imgIcon = view.findViewById<CircleImageView>(R.id.imgIcon)

            view.findViewById<TextView>(R.id.txtTitle).text = activity.getText(R.string.invoice_cost)
            // Clears any earlier bitmap before the loader sets this record's icon.
            imgIcon.setImageBitmap(null)
            ImageLoader().displayImage(activity, "invoice_cost_$invoiceCostId", imgIcon, productId)
            AppUtils.addSheetItem(activity, layout, activity.getString(R.string.edit), activity.getString(R.string.update_record), onClick = {
                activity.startActivity(Intent(activity, ActivityAddOrEditInvoiceCost::class.java).putExtra("invoice_cost_id", invoiceCostId))
                sheetDialog.dismiss()
            })
            AppUtils.addSheetItem(activity, layout, activity.getString(R.string.remove), activity.getString(R.string.remove_record), onClick = {
                // roles without edit rights on costs may not remove the record
                val level = MarketerPermissions.getPermissionLevel(MarketerPermissions.editCost)
                if (level != MarketerPermissions.editLevel){
                    AppUtils.showToastRes(activity, R.string.cant_edit_by_your_role)
                } else if (MarketerPermissions.canAccess(MarketerPermissions.editCost, invoiceCostId)){
                    AppUtils.showToastRes(activity, R.string.cant_edit_by_your_role)
                } else {
                    // The sheet is dismissed only on this branch; when the role check fails, the
                    // sheet stays open after the toast.
                    confirmDelete(activity, struct, invoiceCostId)
                    sheetDialog.dismiss()
                }
            })

            AppUtils.showSheetDialog(activity, sheetDialog, view)
        }

        fun confirmDelete(
            activity: Activity,
            struct: ActivityListInvoiceCost.InvoiceCost?,
            invoiceCostId: Long,
        ) {

            val title = activity.getString(R.string.do_you_want_to_remove_invoice_cost)
            // The question is wrapped in red and followed by the record name, which is read from
            // the table by invoice_cost_id.
            val msg = AppUtils.wrapRed(title) + " : " + InvoiceCostTable.nameOf(invoiceCostId)

            PopUps.showDefaultPopUp(activity,
                msg,
                activity.getString(R.string.yes),
                onNo = { doNothing() },
                onYes = {
                    removeInvoiceCost(invoiceCostId, activity, struct)
                }
            )
        }

        private fun doNothing() {

        }
        /**
         * Marks the record removed instead of deleting it. In the list activity, the index is
         * taken from displayedInvoices before the item is removed from both lists, because
         * notifyItemRemoved needs the old position.
         */
        private fun removeInvoiceCost(invoiceCostId: Long, activity: Activity, struct: ActivityListInvoiceCost.InvoiceCost?) {
            InvoiceCostTable.markRemoved(invoiceCostId, true)
            AppUtils.showToastRes(activity, R.string.invoice_cost_removed)
            if (activity is ActivityListInvoiceCost) {
                val index = activity.displayedInvoices.indexOf(struct)
                activity.adapter.notifyItemRemoved(index)
                activity.allInvoices.remove(struct)
                activity.displayedInvoices.remove(struct)

            } else {
                // Any other caller, this view screen among them, closes because the record it
                // shows no longer loads.
                activity.finish()
            }
        }
    }
}
