package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ProductTotalsAction8(
    private val edtOff: MyEditText, private val edtOffPercent: MyEditText,
    private val edtPrice: MyEditText, private val listMaker: ListMaker,
    private val struct: ListStruct, private val edtCount: MyEditText,
    private val txtRowSum: TextView, private val activity: ActivityRoot
) : () -> Unit {
    /**
     * Identical to ProductTotalsAction5 to 7. The row total is refreshed through calcProductSum on
     * each trigger.
     */
    override fun invoke() {
        listMaker.calcProductSum(edtOff, edtOffPercent, edtPrice, struct, edtCount, txtRowSum, activity)
    }

}
