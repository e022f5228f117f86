// Stand-in for Poolakey (ir.cafebazaar.poolakey, not served by any registry): what to buy.
package ir.cafebazaar.poolakey.request

data class PurchaseRequest @JvmOverloads constructor(
    val productId: String,
    val payload: String? = null,
    val dynamicPriceToken: String? = null,
)
