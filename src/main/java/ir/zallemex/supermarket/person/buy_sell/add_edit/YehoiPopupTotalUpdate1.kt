package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import kotlin.jvm.internal.Lambda

import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

/**
 * Zero-argument callback that recomputes the free-form row total into txtRowSum through
 * ListMaker.calcYehoiSum; it keeps no state.
 */
internal class YehoiPopupTotalUpdate1(
    private val edtPrice: MyEditText,
    private val edtOff: MyEditText,
    private val edtCount: MyEditText,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val maker: ListMaker,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        maker.calcYehoiSum(edtPrice, edtOff, edtCount, txtRowSum, activity)
    }
}
