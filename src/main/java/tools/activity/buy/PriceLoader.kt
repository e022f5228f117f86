/*
 * Once the Bazaar connection succeeds, requests details for eleven fixed product ids. When any
 * result arrives it shows the main layout and dismisses the loading dialog. It then turns each
 * returned price text into an integer stored on the activity and asks the activity to refresh its
 * displayed prices. A failed details request only dismisses the dialog again.
 */
package tools.activity.buy

import android.view.View
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.zallemex.supermarket.R
import tools.AppUtils

internal class PriceLoader(private val activity: ActivityActivationNew) : (ConnectionCallback) -> Unit {
    override fun invoke(connectionCallback: ConnectionCallback) {
        connectionCallback.connectionSucceed {
            // Each id requested here needs a matching branch in the when below, since ids without
            // a branch are ignored.
            activity.bazaarPayment.getInAppSkuDetails(
                listOf(
                    "Gold1",
                    "Gold8",
                    "Silver1",
                    "Silver8",
                    "Marketer",
                    "Store",
                    "Advanced_product",
                    "SMS_Panel",
                    "OnlineShop",
                    "Shipping",
                    "ExtraSms"
                ),
                { getInAppSkuDetails ->
                    activity.findViewById<View>(R.id.rl_all).visibility = View.VISIBLE
                    // This runs for every details result, so the layout becomes visible even when
                    // fetching the details fails.
                    AppUtils.dismissSafely(activity.progressDialog)

                    getInAppSkuDetails.getSkuDetailsSucceed { skues ->
                        for (sku in skues) {
                            when (sku.sku) {
                                "Gold1" -> activity.gold1Price = getPrice(sku.price)
                                "Gold8" -> activity.gold8Price = getPrice(sku.price)
                                "Silver1" -> activity.silver1Price = getPrice(sku.price)
                                "Silver8" -> activity.silver8Price = getPrice(sku.price)
                                "Store" -> activity.extraStorePrice = getPrice(sku.price)
                                "Shipping" -> activity.shippingControlPrice = getPrice(sku.price)
                                "Advanced_product" -> activity.advancedProductPrice = getPrice(sku.price)
                                "Marketer" -> activity.marketerPrice = getPrice(sku.price)
                                "SMS_Panel" -> activity.smsPanelPrice = getPrice(sku.price)
                                "OnlineShop" -> activity.onlineShopPrice = getPrice(sku.price)
                                "ExtraSms" -> activity.extraSmsCost = getPrice(sku.price)
                            }
                        }
                        // Runs once after all returned items are applied, so a product missing
                        // from the response keeps its earlier price.
                        activity.refreshPrices()
                    }

                    getInAppSkuDetails.getSkuDetailsFailed {
                        AppUtils.dismissSafely(activity.progressDialog)
                    }
                }
            )
        }
    }

    // Strips currency words and separators from a store price text, normalizes its digits and divides the value by 10.
    private fun getPrice(s1: String): Int {
        var s1 = s1
        // Blank text gives 0 instead of reaching the parse step.
        if (s1.trim().length == 0) {
            return 0
        }
        s1 = s1.replace("صفر", "")
        s1 = s1.replace("ریال", "")
        s1 = s1.replace(",", "")
        s1 = s1.replace("IRR", "").trim()
        val s = ("" + AppUtils.normalizeDigits(s1)).replace("[^0-9]", "")
        // For text "12,340 IRR", the commas and currency word are removed, leaving "12340". If
        // that parses to 12340, integer division by 10 gives 1234 and drops any remainder.
        return AppUtils.parseIntSafe(s) / 10
    }
}
