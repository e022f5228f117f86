/*
 * Shows the adding layout only while the name field has text, and, when a last-price view exists,
 * resets both last-price views to visible and empty.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import android.widget.TextView

class LastPriceVisibility(
    private val lytAdding: View,
    private val maker: ListMaker,
    private val txtLastPrice: TextView?,
    private val txtLastPricePerson: TextView
) : () -> Unit {
    override fun invoke() {
        lytAdding.visibility = if (maker.edtName.getString().isNotEmpty()) View.VISIBLE else View.GONE
        txtLastPrice?.let {
            it.visibility = View.VISIBLE
            txtLastPricePerson.visibility = View.VISIBLE
            it.text = ""
            txtLastPricePerson.text = ""
            // Empty listeners replace any earlier handler that would copy an old last price into
            // the price field.
            it.setOnClickListener {}
            txtLastPricePerson.setOnClickListener {}
        }
    }
}
