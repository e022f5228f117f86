/*
 * Count-change handler for a product row: stores the new count, redraws the row sum with the
 * lastPrice captured at construction, then flags it edited.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import tools.activity.ActivityRoot

class ProductCountChanged2(
    private val struct: ListStruct,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val maker: ListMaker
) : (Double) -> Unit {
    override fun invoke(d: Double) {
        struct.count = d
        maker.showProductRowSum(lastPrice, struct, txtRowSum, activity)
        struct.is_edited = true
    }
}
