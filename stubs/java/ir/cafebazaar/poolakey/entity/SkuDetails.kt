// Stand-in for Poolakey (ir.cafebazaar.poolakey, not served by any registry): a product as the store
// lists it. price is the store's text, e.g. "2,900,000 ریال".
package ir.cafebazaar.poolakey.entity

data class SkuDetails(
    val sku: String,
    val type: String,
    val price: String,
    val title: String,
    val description: String,
)
