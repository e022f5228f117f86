/*
 * Handles a pick from the product search suggestions: it stores the item in the shared selected
 * holder, works out a base price, and fills the entry fields with that price and a count of 1. The
 * price comes from whichever ids on the item are positive, and each later check overrides the one
 * before it, in the order SKU, product, invoice cost, service. For products in sale mode, when a
 * last-price view exists, it also reads from in_out the latest sale price overall and the latest
 * one to the current buyer. Each positive price is shown, and tapping it copies that price into
 * the price field.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import kotlin.jvm.internal.Ref

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries

import tools.Extensions
import tools.PriceFormatter
import tools.ProductListItem
import tools.ProductSearchAdapter

class SuggestionClickListener(
    private val adapter: ProductSearchAdapter,
    private val selected: Ref.ObjectRef<ProductListItem?>,
    private val maker: ListMaker,
    private val mode: Int,
    private val txtLastPrice: TextView?,
    private val txtLastPricePerson: TextView
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null item at this position ends the click with nothing changed.
        val item = adapter.getItem(position) as ProductListItem? ?: return
        selected.element = item

        // Stays 0.0 when no id is positive, so the price field then shows a formatted zero.
        var basePrice = 0.0
        if (item.skuId > 0) {
            // isBuy chooses the buy or the sell price for SKUs and products, while invoice costs
            // and services have a single price.
            basePrice = if (maker.isBuy) {
                SkuQueries.instance.getBuyPrice(item.skuId)
            } else {
                SkuQueries.instance.getSellPrice(item.skuId)
            }
        }
        // These checks are not else-if: an item with skuId 5 and productId 9 ends with the product
        // price of 9.
        if (item.productId > 0)
            basePrice = if (maker.isBuy)
                Product.getBuyPrice(item.productId)
            else
                Product.getSellPrice(item.productId)

        if (item.invoiceCostId > 0)
            basePrice = InvoiceCostTable.instance.priceOf(item.invoiceCostId)

        if (item.serviceId > 0)
            basePrice = ServiceRepository.instance.getServicePrice(item.serviceId)

        maker.lastPrice = basePrice
        maker.edtName.setEditable1(false)
        maker.edtName.lytBtn.visibility = View.VISIBLE
        maker.edtPrice.setText(PriceFormatter.instance.formatNumber(basePrice))
        // The count field gets focus, is set to 1 and has that one character selected, so typing
        // replaces it.
        maker.edtCount.requestFocus()
        maker.edtCount.setText("1")
        maker.edtCount.editText.setSelection(0, 1)

        if (item.productId > 0 && mode == ListMaker.modeSale() && txtLastPrice != null) {
            // Both holders start at 0.0, and the checks below read 0.0 as no price found.
            val lastPrice = Ref.DoubleRef()
            val lastPriceToPerson = Ref.DoubleRef()

            // Latest sale price of this product, overall and to the current person
            var cursor = SupermarketApp.database.rawQuery(
                "SELECT price FROM in_out where product_id = '${item.productId}' and  CAST(output AS INTEGER) > 0 and CAST(buy_sell_id AS INTEGER) > 0 and remove = 0 ORDER BY id desc LIMIT 1;",
                null
            )
            // Only the newest matching row (highest id) is read, and no row leaves 0.0.
            if (cursor.moveToFirst()) lastPrice.element =
                Extensions.getDoubleColumn(cursor, "price")
            cursor.close()

            // Only the add/edit screen supplies a buyer id; any other activity gives 0, which
            // skips the per-buyer query.
            val buyerId = if (maker.activity is ActivityAddOrEditBuySell)
                maker.activity.buyerId
            else
                0L

            if (buyerId > 0) {
                cursor = SupermarketApp.database.rawQuery(
                    "SELECT price FROM in_out where product_id = '${item.productId}' and person_id = '${buyerId}' and  CAST(output AS INTEGER) > 0 and CAST(buy_sell_id AS INTEGER) > 0 and remove = 0 ORDER BY id desc LIMIT 1;",
                    null
                )
                if (cursor.moveToFirst()) lastPriceToPerson.element =
                    Extensions.getDoubleColumn(cursor, "price")
                cursor.close()
            }

            // Each label is set only for a positive price, so a view whose price is 0 keeps its
            // earlier text.
            if (lastPrice.element > 0.0) {
                txtLastPrice.text =
                    Html.fromHtml(
                        "${maker.activity.getString(R.string.last_price_bought_from_this_buyer)}: ${
                            Extensions.normalizeDigits(PriceFormatter.instance.formatNumber(lastPrice.element))
                        } ${Extensions.removeSpaces(SupermarketApp.currency)}"
                    )
                txtLastPrice.setOnClickListener {
                    // Tapping copies the shown overall last price into the price field.
                    if (lastPrice.element > 0.0) maker.edtPrice.setText(lastPrice.element)
                }
            }
            if (lastPriceToPerson.element > 0.0) {
                txtLastPricePerson.text =
                    Html.fromHtml(
                        "${maker.activity.getString(R.string.last_purchase_toward_person)}: ${
                            Extensions.normalizeDigits(PriceFormatter.instance.formatNumber(lastPriceToPerson.element))
                        } ${Extensions.removeSpaces(SupermarketApp.currency)}"
                    )
                // Same pattern for the price last charged to this buyer.
                txtLastPricePerson.setOnClickListener {
                    if (lastPriceToPerson.element > 0.0) maker.edtPrice.setText(lastPriceToPerson.element)
                }
            }
        }
    }
}
