/*
 * Save handler for the invoice-cost row dialog. A discount above the price is rejected with an
 * alarm popup. Otherwise the field values are copied into struct, which is flagged edited. A new
 * item is appended to listMaker.structs and gets a fresh row, while an existing one redraws
 * rowView. Then the summary is refreshed and listMaker.dialog is dismissed.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.view.View
import ir.zallemex.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.custom_views.MyEditText

class InvoiceCostSaveAction(
    private val edtOff: MyEditText, private val edtPrice: MyEditText,
    private val activity: Activity, private val struct: ListStruct,
    private val edtCount: MyEditText, private val edtInvoiceInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef, private val listMaker: ListMaker, private val rowView: View?
) : () -> Unit {
    override fun invoke() {
        // The values are compared as numbers, so an off of 1200 on a price of 1000 aborts and an
        // equal off passes. On rejection struct is untouched and the dialog stays open.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            val title = activity.getString(R.string.alarm)
            val message = activity.getString(R.string.invoice_cost_off_more_than_cost)
            PopUps.showDefaultPopUp(activity, title, message)
            edtOff.setHintDescRes(2131952421)
            return
        }

        struct.count = edtCount.getDouble()
        struct.fee = edtPrice.getDouble()
        struct.off = edtOff.getDouble()
        struct.invoice_info = edtInvoiceInfo.getString()
        struct.is_edited = true
        if (isNewItem.element) {
            listMaker.structs.add(struct)
            listMaker.createOrEditInvoiceCostListRow(activity, null, struct)
        } else {
            listMaker.createOrEditInvoiceCostListRow(activity, rowView, struct)
        }
        listMaker.updateSummary()
        // listMaker.dialog must be non-null by this point.
        listMaker.dialog!!.dismiss()
    }
}
