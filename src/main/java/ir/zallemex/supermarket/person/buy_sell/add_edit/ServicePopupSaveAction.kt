/*
 * Save handler for a service-row popup. If the off value is larger than the price, it shows an
 * error; otherwise it copies the popup fields into the ListStruct, adds or redraws the row through
 * ListMaker, closes the dialog and refreshes the summary.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View

import ir.zallemex.supermarket.R

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

internal class ServicePopupSaveAction(
    private val edtOff: MyEditText,
    private val edtPrice: MyEditText,
    private val activity: ActivityRoot,
    private val struct: ListStruct,
    private val edtCount: MyEditText,
    private val edtFixPrice: MyEditText,
    private val edtInvoiceInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val maker: ListMaker,
    private val rowView: View?,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // This compares the raw price field, not price times count. With a price of 100, an off of
        // 120 is rejected and an off of 100 is accepted.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showDefaultPopUp(activity, activity.getString(R.string.actionError), activity.getString(R.string.offMoreRowTotal_error))
            edtOff.setHintDescRes(R.string.warning_off_desc)
        } else {
            struct.count            = edtCount.getDouble()
            struct.service_fix_price = edtFixPrice.getDouble()
            struct.fee              = edtPrice.getDouble()
            struct.off              = edtOff.getDouble()
            struct.invoice_info     = edtInvoiceInfo.getString()
            struct.is_edited        = true
            // A new struct is appended to maker.structs before its row is built with a null view.
            // An existing struct has its rowView redrawn in place instead.
            if (isNewItem.element) {
                maker.structs.add(struct)
                maker.createOrEditServiceListRow(activity, null, struct)
            } else {
                maker.createOrEditServiceListRow(activity, rowView, struct)
            }
            // dialog must be non-null here or this throws.
            maker.dialog!!.dismiss()
            maker.updateSummary()
        }
    }
}
