// Stand-in for Poolakey, Cafe Bazaar's billing client (ir.cafebazaar.poolakey, not served by any
// registry). It connects at once, lists the requested products from the fixed catalogue below with
// prices as Bazaar writes them (Rial, "2,900,000 ریال"), and never takes money: every purchase ends in
// purchaseFailed, consuming fails and the list of owned products is empty. Answers are posted to the
// main thread after the caller has registered its handlers, as the real store answers later.
package ir.cafebazaar.poolakey

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.GetSkuDetailsCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, private val config: PaymentConfiguration) {

    private val main = Handler(Looper.getMainLooper())
    private var state = ConnectionState.Disconnected

    fun connect(callback: (ConnectionCallback) -> Unit): Connection {
        val cb = ConnectionCallback().also(callback)
        state = ConnectionState.Connected
        main.post { cb.onSucceed() }
        return object : Connection {
            override fun getState(): ConnectionState = state
            override fun disconnect() {
                state = ConnectionState.Disconnected
            }
        }
    }

    /** Details of the in-app products asked for; ids the catalogue lacks are left out, as the store does. */
    fun getInAppSkuDetails(skuIds: List<String>, callback: (GetSkuDetailsCallback) -> Unit) {
        val cb = GetSkuDetailsCallback().also(callback)
        if (state != ConnectionState.Connected) {
            main.post { cb.onFailed(IllegalStateException("Not connected to Cafe Bazaar: call connect first")) }
            return
        }
        val found = skuIds.mapNotNull { id -> CATALOGUE[id]?.let { (title, price) -> SkuDetails(id, "inapp", price, title, title) } }
        main.post { cb.onSucceed(found) }
    }

    /** Starts a purchase. No payment can be made here: the flow begins and then fails. */
    fun purchaseProduct(activity: Activity, request: PurchaseRequest, callback: (PurchaseCallback) -> Unit) {
        val cb = PurchaseCallback().also(callback)
        if (state != ConnectionState.Connected) {
            main.post { cb.onFailedToBeginFlow(IllegalStateException("Not connected to Cafe Bazaar: call connect first")) }
            return
        }
        main.post {
            cb.onFlowBegan()
            cb.onFailed(IllegalStateException("Payment for ${request.productId} not made: Cafe Bazaar billing is not available in this build"))
        }
    }

    /** Consumes a bought product; nothing was bought here, so it always fails. */
    fun consumeProduct(purchaseToken: String, callback: (ConsumeCallback) -> Unit) {
        val cb = ConsumeCallback().also(callback)
        main.post { cb.onFailed(IllegalStateException("No purchase to consume for $purchaseToken")) }
    }

    /** Products the user owns: none. */
    fun getPurchasedProducts(callback: (PurchaseQueryCallback) -> Unit) {
        val cb = PurchaseQueryCallback().also(callback)
        main.post {
            if (state == ConnectionState.Connected) cb.onSucceed(emptyList())
            else cb.onFailed(IllegalStateException("Not connected to Cafe Bazaar: call connect first"))
        }
    }

    companion object {
        /** The in-app products this stand-in knows: id → (title, price as Bazaar shows it, in Rial). */
        val CATALOGUE: Map<String, Pair<String, String>> = linkedMapOf(
            "Gold1" to ("اشتراک طلایی یک‌ساله" to "2,900,000 ریال"),
            "Gold8" to ("اشتراک طلایی نامحدود" to "7,900,000 ریال"),
            "Silver1" to ("اشتراک نقره‌ای یک‌ساله" to "1,900,000 ریال"),
            "Silver8" to ("اشتراک نقره‌ای نامحدود" to "4,900,000 ریال"),
            "Marketer" to ("بازاریاب" to "990,000 ریال"),
            "Store" to ("فروشگاه اضافه" to "1,490,000 ریال"),
            "Advanced_product" to ("کالای پیشرفته" to "990,000 ریال"),
            "SMS_Panel" to ("پنل پیامک" to "1,990,000 ریال"),
            "OnlineShop" to ("فروشگاه آنلاین" to "2,490,000 ریال"),
            "Shipping" to ("کنترل ارسال" to "990,000 ریال"),
            "ExtraSms" to ("پیامک اضافه" to "2,500 ریال"),
        )
    }
}
