/*
 * No-argument callback that recomputes a back-product row total. Each call hands the price and
 * count fields, the row-sum view and the activity to listMaker.calcBackProductSum, with no struct
 * involved.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class BackProductTotalsAction3(
    private val edtPrice: MyEditText, private val edtCount: MyEditText,
    private val txtRowSum: TextView, private val activity: ActivityRoot,
    private val listMaker: ListMaker
) : () -> Unit {
    override fun invoke() {
        listMaker.calcBackProductSum(edtPrice, edtCount, txtRowSum, activity)
    }
}
