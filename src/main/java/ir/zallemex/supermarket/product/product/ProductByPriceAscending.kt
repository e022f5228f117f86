/*
 * Orders product items by calculatedPrice with the cheapest first, and both prices must be
 * non-null or the !! throws.
 */
package ir.zallemex.supermarket.product.product

class ProductByPriceAscending : (ActivityListProduct.ProductItem, ActivityListProduct.ProductItem) -> Int {
    override fun invoke(productItem0: ActivityListProduct.ProductItem, productItem1: ActivityListProduct.ProductItem): Int =
        productItem0.calculatedPrice!!.compareTo(productItem1.calculatedPrice!!)
}
