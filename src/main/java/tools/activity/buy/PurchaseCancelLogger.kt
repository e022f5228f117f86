/*
 * Handles a cancelled purchase by writing a single info log line.
 */
package tools.activity.buy

import android.util.Log

internal object PurchaseCancelLogger : () -> Unit {
    override fun invoke() {
        Log.i("wsedfvwe32er23r", "cansel ")
    }
}
