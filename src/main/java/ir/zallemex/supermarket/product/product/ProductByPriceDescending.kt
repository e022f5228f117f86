/*
 * Swaps the operands of the price comparison so the most expensive item comes first, and both
 * prices must be set.
 */
package ir.zallemex.supermarket.product.product

class ProductByPriceDescending : (ActivityListProduct.ProductItem, ActivityListProduct.ProductItem) -> Int {
    override fun invoke(productItem0: ActivityListProduct.ProductItem, productItem1: ActivityListProduct.ProductItem): Int =
        productItem1.calculatedPrice!!.compareTo(productItem0.calculatedPrice!!)
}
