/*
 * Save handler for the product row dialog. Three ordered checks each show an alarm popup and
 * return early. If all pass, the field values go into struct and its list row is added or redrawn.
 * Then productSkuId is dropped from listMaker.pendingItems. While pending items remain, the same
 * dialog is cleared and loaded with the next one. Otherwise it is dismissed, and the summary is
 * refreshed in both cases.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import kotlin.jvm.internal.Ref
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ProductSaveAction(private val edtOff: MyEditText, private val edtOffPercent: MyEditText,
    private val activity: ActivityRoot, private val edtPrice: MyEditText,
    private val struct: ListStruct, private val edtCount: MyEditText,
    private val edtInfo: MyEditText, private val isNewItem: Ref.BooleanRef,
    private val listMaker: ListMaker, private val rowView: View?,
    private val productSkuId: String, private val lytAll: LinearLayout) : () -> Unit {
        override fun invoke() {
            // An amount discount and a percent discount cannot both be given. Both fields being
            // non-empty aborts, and both get the hint marker.
            if (edtOff.getString().isNotEmpty() && edtOffPercent.getString().isNotEmpty()) {
                val title = activity.getString(R.string.alarm)
                val message = activity.getString(R.string.only_off_amount_or_percent)
                PopUps.showDefaultPopUp(activity, title, message)
                edtOff.setHintDescRes(2131952421)
                edtOffPercent.setHintDescRes(2131952421)
                return
            }

            // An off amount above the price aborts, e.g. 600 on a price of 500, while an equal
            // amount passes.
            if (edtOff.getDouble() > edtPrice.getDouble()) {
                val title = activity.getString(R.string.alarm)
                val message = activity.getString(R.string.invoice_cost_off_more_than_cost)
                PopUps.showDefaultPopUp(activity, title, message)
                edtOff.setHintDescRes(2131952421)
                return
            }

            // Only a percent above 100 aborts, so exactly 100 is accepted.
            if (edtOffPercent.getDouble() > 100) {
                val title = activity.getString(R.string.alarm)
                val message = activity.getString(R.string.percent_is_too_big)
                PopUps.showDefaultPopUp(activity, title, message)
                edtOffPercent.setHintDescRes(2131952421)
                return
            }

            // This is reached only after all three checks pass, so any rejection leaves struct
            // unchanged.
            struct.count = edtCount.getDouble()
            struct.fee = edtPrice.getDouble()
            struct.off = edtOff.getDouble()
            struct.off_percent = edtOffPercent.getDouble()
            struct.invoice_info = edtInfo.getString()
            struct.is_edited = true
            if (isNewItem.element) {
                listMaker.structs.add(struct)
                listMaker.createOrEditProductListRow(activity, null, struct)
            } else {
                listMaker.createOrEditProductListRow(activity, rowView, struct)
            }
            // remove already added product from pending-items
            listMaker.pendingItems.remove(productSkuId)
            // pendingItems[0] is read after the removal, so the next pending item follows. lytAll
            // is emptied first so the popup is refilled in the same dialog.
            if (listMaker.pendingItems.size > 0) {
                lytAll.removeAllViews()
                listMaker.loadProductInPopup(
                    activity, null, null,
                    listMaker.pendingItems[0], listMaker.dialog
                )
            } else listMaker.dialog!!.dismiss()
            listMaker.updateSummary()
        }
}
