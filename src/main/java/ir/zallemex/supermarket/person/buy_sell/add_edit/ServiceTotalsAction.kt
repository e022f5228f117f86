package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ServiceTotalsAction(
    private val edtPrice: MyEditText, private val edtOff: MyEditText,
    private val listMaker: ListMaker, private val struct: ListStruct,
    private val edtCount: MyEditText, private val txtRowSum: TextView,
    private val activity: ActivityRoot
) : () -> Unit {
    /**
     * Uses calcServiceSum with price, discount amount and count. No percent field is passed,
     * unlike the product totals.
     */
    override fun invoke() {
        listMaker.calcServiceSum(edtPrice, edtOff, struct, edtCount, txtRowSum, activity)
    }

}
