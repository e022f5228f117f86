/*
 * Count-change handler for a Yehoi row: stores the new count, redraws the row sum with the
 * lastPrice captured at construction, then marks the row edited.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import tools.activity.ActivityRoot

class YehoiCountChanged1(
    private val struct: ListStruct,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot,
    private val maker: ListMaker
) : (Double) -> Unit {
    override fun invoke(d: Double) {
        struct.count = d
        maker.showYehoiRowSum(lastPrice, struct, txtRowSum, activity)
        struct.is_edited = true
    }
}
