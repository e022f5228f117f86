package tools.activity.buy

import android.util.Log
import tools.AppUtils

/**
 * Lambda action used when Bazaar/Cafe purchase flow reports an error.
 */
internal class PurchaseErrorHandler(private val activity: ActivityActivationNew) :
    (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        // Dismissing before logging keeps the loading dialog from staying open; the message is
        // only logged.
        AppUtils.dismissSafely(activity.progressDialog)
        Log.i("wsedfvwe32er23r", "e2 ${throwable.message}")
    }
}
