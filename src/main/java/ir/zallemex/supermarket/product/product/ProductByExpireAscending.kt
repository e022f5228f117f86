/*
 * Orders product items by expireTime with the earliest first, since a negative result places the
 * first item ahead.
 */
package ir.zallemex.supermarket.product.product

class ProductByExpireAscending : (ActivityListProduct.ProductItem, ActivityListProduct.ProductItem) -> Int {
    override fun invoke(productItem0: ActivityListProduct.ProductItem, productItem1: ActivityListProduct.ProductItem): Int =
        productItem0.expireTime.compareTo(productItem1.expireTime)
}
