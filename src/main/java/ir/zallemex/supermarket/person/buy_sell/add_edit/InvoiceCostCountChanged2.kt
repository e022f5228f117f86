/*
 * Count-change handler for an invoice-cost row: stores the new count, redraws that row's sum, then
 * flags the row as edited.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Activity
import android.widget.TextView

class InvoiceCostCountChanged2(
    private val struct: ListStruct,
    private val txtRowSum: TextView,
    private val activity: Activity,
    private val maker: ListMaker
) : (Double) -> Unit {
    override fun invoke(d: Double) {
        struct.count = d
        maker.showInvoiceCostRowSum(struct, txtRowSum, activity)
        struct.is_edited = true
    }
}
