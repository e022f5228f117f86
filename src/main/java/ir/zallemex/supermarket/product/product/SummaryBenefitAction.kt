/*
 * Writes a benefit amount into the product_benefit_price text view of the given table row, as the
 * formatted price followed by the app currency. A negative amount is shown in red through HTML
 * markup, which Html.fromHtml turns into styled text.
 */
package ir.zallemex.supermarket.product.product

import android.text.Html
import android.widget.TableRow
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import kotlin.jvm.internal.Lambda
import kotlin.math.abs
import tools.AppUtils
import tools.PriceFormatter

internal class SummaryBenefitAction(private val benefitRow: TableRow) : Lambda<Unit>(1), Function1<Double, Unit> {
    override fun invoke(value: Double) {
        // Zero takes this branch, so 0.0 prints as an uncoloured amount; NaN fails the comparison
        // and takes the red branch.
        if (value >= 0) {
            benefitRow.findViewById<TextView>(R.id.product_benefit_price).text =
                Html.fromHtml(
                    PriceFormatter.instance.formatPlain(value) + " " +
                        SupermarketApp.currency
                )
        } else {
            // A loss is shown as its absolute value with the minus after it. For example, -2500.0
            // becomes formatPlain(2500.0) + " - ", wrapped red, followed by the currency.
            benefitRow.findViewById<TextView>(R.id.product_benefit_price).text =
                Html.fromHtml(
                    AppUtils.instance.wrapRed(
                        PriceFormatter.instance.formatPlain(abs(value)) + " - "
                    ) +
                        " " + SupermarketApp.currency
                )
        }
    }
}
