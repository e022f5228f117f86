package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class BackProductTotalsAction2(
    private val edtPrice: MyEditText, private val edtCount: MyEditText,
    private val txtRowSum: TextView, private val activity: ActivityRoot,
    private val listMaker: ListMaker
) : () -> Unit {
    /**
     * Row total from price and count via calcBackProductSum. No discount fields or struct are passed.
     */
    override fun invoke() {
        listMaker.calcBackProductSum(edtPrice, edtCount, txtRowSum, activity)
    }
}
