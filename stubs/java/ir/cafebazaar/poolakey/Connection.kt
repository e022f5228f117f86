// Stand-in for Poolakey (ir.cafebazaar.poolakey, not served by any registry): the link to the store
// that Payment.connect returns.
package ir.cafebazaar.poolakey

interface Connection {
    fun getState(): ConnectionState
    fun disconnect()
}

enum class ConnectionState {
    Connected,
    FailedToConnect,
    Disconnected,
}
