/*
 * Orders product items by productName with a Persian-locale Collator, so names follow that
 * language's alphabetical rules rather than raw character codes.
 */
package ir.zallemex.supermarket.product.product

import java.text.Collator
import java.util.Locale

class ProductByNameCollation : (ActivityListProduct.ProductItem, ActivityListProduct.ProductItem) -> Int {
    override fun invoke(productItem0: ActivityListProduct.ProductItem, productItem1: ActivityListProduct.ProductItem): Int =
        Collator.getInstance(Locale("fa")).compare(
            productItem0.productName,
            productItem1.productName
        )
}
