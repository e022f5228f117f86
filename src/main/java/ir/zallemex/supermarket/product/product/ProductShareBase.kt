package ir.zallemex.supermarket.product.product

import android.app.Activity

/**
 * The share and delete entries of the product action sheet, handed on to the product card's own
 * dialogs.
 */
class ProductShareBase {
    companion object {
        fun share(activity: Activity, productId: Long, skuId: Long) {
            ActivityViewProduct.showShareDialog(activity, productId, skuId)
        }

        fun handleProductItem(activity: Activity, item: ActivityListProduct.ProductItem, productId: Long) {
            ActivityViewProduct.confirmDelete(activity, item, productId)
        }
    }
}
