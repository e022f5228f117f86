/*
 * Decides whether the save-price button is visible by comparing the price typed into edtPrice with
 * the stored price in struct's selected price column.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import tools.custom_views.DotTextView
import tools.custom_views.MyEditText

class ProductPriceHintAction(
    private val edtPrice: MyEditText, private val struct: ListStruct,
    private val btnSavePrice: DotTextView
) : () -> Unit {
    override fun invoke() {
        val currentPrice = edtPrice.getDouble()
        // A positive sku_id reads the price from the SKU through SkuQueries. Zero or a negative
        // value falls back to the product row by product_id. Both lookups use
        // selectedPriceColumName.
        val priceInDatabase = if (struct.sku_id > 0) SkuQueries.getPriceByColumn(
            struct.selectedPriceColumName, struct.sku_id
        )
        else Product.getDoubleByColumn(struct.selectedPriceColumName, struct.product_id)
        // the save-price button shows only when the entered price differs from the stored one
        val marginZero = (priceInDatabase == currentPrice)
        // The comparison is exact on doubles, e.g. stored 5000.0 and typed 5000 hide the button,
        // while 5000.5 shows it.
        btnSavePrice.visibility = if (marginZero) View.GONE else View.VISIBLE
    }
}
