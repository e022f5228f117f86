/*
 * Logs a purchase error's message at info level and takes no other action.
 */
package tools.activity.buy

import android.util.Log

internal object PurchaseErrorLogger :
    (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        Log.i("wsedfvwe32er23r", "e3 ${throwable.message}")
    }
}
