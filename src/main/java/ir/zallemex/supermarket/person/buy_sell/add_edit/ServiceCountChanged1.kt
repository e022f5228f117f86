package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.TextView

import tools.activity.ActivityRoot

class ServiceCountChanged1(
    private val struct: ListStruct,
    private val maker: ListMaker,
    private val lastPrice: Double,
    private val txtRowSum: TextView,
    private val activity: ActivityRoot
) : (Double) -> Unit {
    /**
     * Unlike the product variants, this also fires updateSum after the row is refreshed and
     * marked edited.
     */
    override fun invoke(d: Double) {
        struct.count = d
        maker.showServiceRowSum(lastPrice, struct, txtRowSum, activity)
        struct.is_edited = true
        maker.updateSum.invoke()
    }
}
