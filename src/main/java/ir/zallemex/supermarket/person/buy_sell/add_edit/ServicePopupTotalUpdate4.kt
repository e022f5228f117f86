/*
 * Zero-argument callback that recomputes a service-row total by passing the price, off and count
 * fields, the ListStruct and the total TextView to ListMaker.calcServiceSum.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import kotlin.jvm.internal.Lambda

import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Same as ServicePopupTotalUpdate3; change the row-total rule in ListMaker.calcServiceSum,
 * not in either callback.
 */
internal class ServicePopupTotalUpdate4(
    private val edtPrice: MyEditText,
    private val edtOff: MyEditText,
    private val maker: ListMaker,
    private val struct: ListStruct,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
) : Lambda<Unit>(0), () -> Unit {
    /**
     * It keeps no state, so repeated calls simply rerun the calculation.
     */
    override fun invoke() {
        maker.calcServiceSum(edtPrice, edtOff, struct, edtCount, txtRowSum, activity)
    }
}
