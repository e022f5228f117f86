package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import kotlin.jvm.internal.Lambda

import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Zero-argument callback that recomputes this product row's total into txtRowSum; all logic lives
 * in ListMaker.calcServiceSum.
 */
internal class ServicePopupTotalUpdate3(
    private val edtPrice: MyEditText,
    private val edtOff: MyEditText,
    private val maker: ListMaker,
    private val struct: ListStruct,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        maker.calcServiceSum(edtPrice, edtOff, struct, edtCount, txtRowSum, activity)
    }
}
