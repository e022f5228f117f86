// Stand-in for Poolakey (ir.cafebazaar.poolakey, not served by any registry): one purchase as the store
// reports it (productId and purchaseToken are what the callers send on to their server).
package ir.cafebazaar.poolakey.entity

data class PurchaseInfo(
    val orderId: String,
    val purchaseToken: String,
    val payload: String,
    val packageName: String,
    val purchaseState: PurchaseState,
    val purchaseTime: Long,
    val productId: String,
    val originalJson: String,
    val dataSignature: String,
)

enum class PurchaseState {
    PURCHASED,
    REFUNDED,
}
