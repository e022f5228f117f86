// Stand-in for Poolakey, Cafe Bazaar's billing client (ir.cafebazaar.poolakey, not served by any
// registry): how Payment is set up. The key is kept; this stand-in never receives signed purchases.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration @JvmOverloads constructor(
    val localSecurityCheck: SecurityCheck,
    val shouldSupportSubscription: Boolean = true,
)
