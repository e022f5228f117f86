// Stand-in for Poolakey (ir.cafebazaar.poolakey, not served by any registry): whether purchases are
// checked on the device against the app's Bazaar RSA public key.
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
    object Disable : SecurityCheck()

    data class Enable(val rsaPublicKey: String) : SecurityCheck()
}
