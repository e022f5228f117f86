/*
 * Save handler for a free-form row popup. It checks the off value against the price, copies name,
 * unit, count, price, off and info into the ListStruct, adds or redraws the row through ListMaker,
 * refreshes the summary, and closes the dialog only when lytAll still has children.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import android.widget.LinearLayout

import ir.zallemex.supermarket.R

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

internal class YehoiPopupSaveAction(
    private val edtOff: MyEditText,
    private val edtPrice: MyEditText,
    private val activity: ActivityRoot,
    private val struct: ListStruct,
    private val edtName: MyEditText,
    private val edtUnit: MyEditText,
    private val edtCount: MyEditText,
    private val edtInfo: MyEditText,
    private val isNewItem: Ref.BooleanRef,
    private val maker: ListMaker,
    private val rowView: View?,
    private val lytAll: LinearLayout,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // An off value equal to the price passes. Only a strictly larger off shows the error and
        // leaves the struct unchanged.
        if (edtOff.getDouble() > edtPrice.getDouble()) {
            PopUps.showDefaultPopUp(activity, activity.getString(R.string.actionError), activity.getString(R.string.offMoreRowTotal_error))
            edtOff.setHintDescRes(R.string.warning_off_desc)
        } else {
            struct.name            = edtName.getString()
            struct.unit            = edtUnit.getString()
            struct.count           = edtCount.getDouble()
            struct.fee             = edtPrice.getDouble()
            struct.off             = edtOff.getDouble()
            struct.invoice_info    = edtInfo.getString()
            // Zeroing the product, SKU and service ids leaves the struct linked to no catalog
            // item, whatever ids it held before.
            struct.product_id      = 0L
            struct.sku_id          = 0L
            struct.service_id      = 0L
            struct.is_edited       = true
            if (isNewItem.element) {
                maker.structs.add(struct)
                maker.createOrEditYehoiListRow(activity, null, struct)
            } else {
                maker.createOrEditYehoiListRow(activity, rowView, struct)
            }
            maker.updateSummary()
            // When lytAll is empty, the dialog stays open after saving. YehoiPopupSaveAllAction
            // empties lytAll before it clicks save.
            if (lytAll.childCount > 0)
                maker.dialog!!.dismiss()
        }
    }
}
