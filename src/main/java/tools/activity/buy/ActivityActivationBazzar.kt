/*
 * Loads the store's prices through the Poolakey payment client, turns them into whole numbers,
 * writes them into the price fields and option checkbox labels, and hands purchases on for
 * checking once they are consumed. FetchPricesAction asks for the eleven product ids,
 * SkuDetailsRequestCallback registers the handlers, and PriceListHandler fills the prices and then
 * calls the three update methods in a fixed order. A purchase goes from PurchaseInfoHandler to
 * consumeProduct, and only a successful consume reaches checkBazzarPayment. The nested classes
 * hold the activity explicitly and reach it only through its fields and abstract members.
 */
package tools.activity.buy

import android.app.Activity
import android.app.Dialog
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.rey.material.widget.CheckBox
import com.android.volley.Response
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.GetSkuDetailsCallback
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.zallemex.supermarket.R
import network.JsonPostRequest
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText

/**
 * The Bazaar part of a purchase screen: price list, purchase consumption and the code requests. It
 * has no screen of its own; the plan and option views and the update steps below belong to the
 * screen built on it (ActivityActivationNew is the current one, built on the same store calls).
 */
abstract class ActivityActivationBazzar : Activity() {
    /**
     * Filled from the "Advanced_product" price by PriceListHandler; the subclass supplies the
     * storage.
     */
    abstract var advancedProductPrice: Int
    abstract var onlineShopPrice: Int
    abstract var extraSmsUnitPrice: Int
    abstract var shippingPrice: Int
    /**
     * Put in place of each "٪" character in the second SMS panel description line.
     */
    abstract var loadDelay: Int
    /**
     * When true at the time prices arrive, PriceListHandler shows the payment button layout.
     */
    abstract var isIgnoreCheckChanges: Boolean
    /**
     * The eleven option checkboxes are dereferenced with !! by PriceListHandler, so each must be
     * set before prices arrive or the handler throws a NullPointerException.
     */
    abstract var smsPanelCheckBox: CheckBox?
    abstract var extraSmsLayout: View?
    abstract var extraSmsTextView: TextView?
    abstract var onlineShopCheckBox: CheckBox?
    abstract var advancedProductCheckBox: CheckBox?
    abstract var multiStoreCheckBox: CheckBox?
    abstract var marketerCheckBox: CheckBox?
    abstract var shippingControlCheckBox: CheckBox?
    abstract var desktopSilver1CheckBox: CheckBox?
    abstract var desktopGold1CheckBox: CheckBox?
    abstract var desktopSilver8CheckBox: CheckBox?
    abstract var desktopGold8CheckBox: CheckBox?
    abstract var webGold1CheckBox: CheckBox?
    abstract fun updateYearSelector()
    /**
     * PriceListHandler calls these after all prices are stored, in the order updateYearSelector,
     * updatePrices, updateDescription.
     */
    abstract fun updatePrices()
    abstract fun updateDescription()
    /**
     * Reached only through CheckPaymentAction after the store reports a successful consume, with
     * that purchase's product id and token.
     */
    abstract fun checkBazzarPayment(productId: String, purchaseToken: String)

    /**
     * Dismissed as soon as the SKU request's callback is set up, and also by
     * SkuDetailsFailedHandler, DismissDialogAction and DismissOnErrorHandler.
     */
    var activityDialog: Dialog? = null
    /**
     * Only checked for null: a non-null value lets PriceListHandler write the VIP price text.
     */
    var cardVip: CardView? = null
    /**
     * Added after every formatted price shown in the labels and price fields.
     */
    var currencyUnit: String? = null
        private set
    /**
     * Set from the "Gold8" and "Gold1" prices; goldYearPrice is also shown in txtGoldPrice.
     */
    var goldUnlimitedPrice: Int = 0
    var goldYearPrice: Int = 0
    /**
     * Replaced with a new loading dialog each time a consume callback is registered.
     */
    var loadingDialog: Dialog? = null
    var marketerPrice: Int = 0
    var multiStorePrice: Int = 0

    /**
     * Must be initialized before FetchPricesAction or PurchaseInfoHandler runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payment: Payment
    /**
     * A value of two or more characters makes the product detail button visible, and anything else
     * hides it.
     */
    var productInfo: String? = null
    var shippingControlPrice: Int = 0
    var silverUnlimitedPrice: Int = 0
    var silverYearPrice: Int = 0
    var smsPanelPrice: Int = 0

    /**
     * Empty success action, so a consume set up through ConsumeCallbackSetup leads to nothing
     * further.
     */
    private class ConsumeSuccessAction : () -> Unit {
        override fun invoke() {}

    }

    private class ConsumeFailureAction : Function1<Throwable, Unit> {
        override fun invoke(p1: Throwable) {
        }
    }

    /**
     * Registers the empty success and failure actions, so the consume result is ignored.
     */
    private class ConsumeCallbackSetup : Function1<ConsumeCallback, Unit> {
        override fun invoke(consumeProduct: ConsumeCallback) {
            consumeProduct.consumeSucceed(ConsumeSuccessAction())
            consumeProduct.consumeFailed(ConsumeFailureAction())
        }
    }

    /**
     * Only logs the throwable's message; no dialog is dismissed and no view is changed.
     */
    private class ConnectionFailedHandler : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            Log.i("ewfcvewvfwe", "connectionFailed = ${it.message}")
        }
    }

    /**
     * Asks for eleven product ids, and each one matches exactly one branch in PriceListHandler; an
     * id added here gets no price unless a branch is added there too.
     */
    private inner class FetchPricesAction : () -> Unit {
        override fun invoke() {
            this@ActivityActivationBazzar.payment.getInAppSkuDetails(
                listOf("Gold1", "Gold8", "Silver1", "Silver8", "Marketer", "Store", "Advanced_product", "SMS_Panel", "OnlineShop", "Shipping", "ExtraSms"),
                SkuDetailsRequestCallback(this@ActivityActivationBazzar)
            )
        }
    }

    /**
     * When invoked, it shows PriceLayout and dismisses activityDialog before any result arrives,
     * so the layout stays visible even if the request then fails.
     */
    private class SkuDetailsRequestCallback(val bazzar: ActivityActivationBazzar) : Function1<GetSkuDetailsCallback, Unit> {
        override fun invoke(getInAppSkuDetails: GetSkuDetailsCallback) {
            this.bazzar.findViewById<View>(R.id.PriceLayout).visibility = View.VISIBLE
            AppUtils.dismissSafely(this.bazzar.activityDialog)
            getInAppSkuDetails.getSkuDetailsSucceed(PriceListHandler(this.bazzar))
            getInAppSkuDetails.getSkuDetailsFailed(SkuDetailsFailedHandler(this.bazzar))
        }

        companion object {
            /**
             * Blank input returns 0. Otherwise the listed words, commas and "IRR" are stripped,
             * digits are normalized and parsed, and the result is divided by 10 with integer
             * division, so "150,000 IRR" becomes 150000 and then 15000.
             */
            fun getPrice(priceStr: String): Int {
                if (priceStr.trim().length == 0) {
                    return 0
                }
                // Remove "صفر" in case it appears, then clean symbols
                val cleanText = priceStr.replace("صفر", "")
                    .replace("ریال", "")
                    .replace(",", "")
                    .replace("IRR", "")
                    .trim()

                // Assuming the currency is Rial, converting to Toman
                return AppUtils.parseIntSafe(("" + AppUtils.normalizeDigits(cleanText)).replace("[^0-9]", "")) / 10
            }
        }
    }

    /**
     * Ids not handled in the when are skipped, and a requested id missing from the list leaves its
     * field as it was, which for the fields declared here starts at 0.
     */
    private class PriceListHandler(val bazzar: ActivityActivationBazzar) : Function1<List<SkuDetails>, Unit> {
        override fun invoke(list: List<SkuDetails>) {
            Log.i("ewfcvewvfwe", "list size = ${list.size}")
            for (skuDetail in list) {
                when (skuDetail.sku) {
                    "Gold1" -> this.bazzar.goldYearPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Gold8" -> this.bazzar.goldUnlimitedPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Silver1" -> this.bazzar.silverYearPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Silver8" -> this.bazzar.silverUnlimitedPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Marketer" -> this.bazzar.marketerPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Store" -> this.bazzar.multiStorePrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Advanced_product" -> this.bazzar.advancedProductPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "SMS_Panel" -> this.bazzar.smsPanelPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "OnlineShop" -> this.bazzar.onlineShopPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "Shipping" -> this.bazzar.shippingControlPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                    "ExtraSms" -> this.bazzar.extraSmsUnitPrice = SkuDetailsRequestCallback.Companion.getPrice(skuDetail.price)
                }
            }
            // A zero price, whether blank or absent, hides both the SMS panel option and the extra
            // SMS layout; the label is still rewritten below.
            if (this.bazzar.smsPanelPrice == 0) {
                this.bazzar.smsPanelCheckBox!!.visibility = View.GONE
                this.bazzar.extraSmsLayout!!.visibility = View.GONE
            }

            // Update onlineShopCheckBox with price
            this.bazzar.onlineShopCheckBox!!.text = Html.fromHtml(
                Extensions.cleanText(this.bazzar.getString(R.string.online_shop)) + "<br>" +
                        AppUtils.wrapSmall(this.bazzar.getString(R.string.online_shop_info_bazaar) + " (" + PriceFormatter.formatLocalized(this.bazzar.onlineShopPrice) + " " + this.bazzar.currencyUnit + ")") +
                        Extensions.removeSpaces(" (" + this.bazzar.getString(R.string.annual) + ")")
            )


            // بروزرسانی متن چک‌باکس محصول پیشرفته
            this.bazzar.advancedProductCheckBox!!.text = Html.fromHtml(Extensions.cleanText(this.bazzar.getString(R.string.advanced_product)) + "<br>" +
                    AppUtils.wrapSmall(this.bazzar.getString(R.string.advanced_product_info_bazaar) +
                            " (" + PriceFormatter.formatLocalized(this.bazzar.advancedProductPrice) + " " + this.bazzar.currencyUnit + ")") +
                    Extensions.removeSpaces(" (" + bazzar.getString(R.string.monthly) + ")"))

            // بروزرسانی متن چک‌باکس فروشگاه مدیریت
            this.bazzar.multiStoreCheckBox!!.text = Html.fromHtml(
                Extensions.cleanText(this.bazzar.getString(R.string.multi_store)) + "<br>" +
                        AppUtils.wrapSmall(this.bazzar.getString(R.string.multi_store_info_bazar) + " (" + PriceFormatter.formatLocalized(this.bazzar.multiStorePrice) + " " + this.bazzar.currencyUnit + ")") +
                        Extensions.removeSpaces(" (" + this.bazzar.getString(R.string.monthly) + ")")
            )



            // بروزرسانی متن چک‌باکس پنل پیامک
            this.bazzar.smsPanelCheckBox!!.text = Html.fromHtml(
                Extensions.cleanText(this.bazzar.getString(R.string.sms_panel)) + "<br>" +
                        AppUtils.wrapSmall(this.bazzar.getString(R.string.sms_panel_activity_Desc) + " (" + PriceFormatter.formatLocalized(this.bazzar.smsPanelPrice) + " " + this.bazzar.currencyUnit + ")") +
                        Extensions.removeSpaces(" (" + this.bazzar.getString(R.string.monthly) + ")") + "<br>" +
                        AppUtils.wrapSmall(this.bazzar.getString(R.string.sms_panel_activity_Desc_2).replace("٪", PriceFormatter.formatPlain(this.bazzar.loadDelay)))
            )

            // بروزرسانی متن بسته پیامک
            this.bazzar.extraSmsTextView!!.text = Html.fromHtml(Extensions.cleanText("بسته شارژ پیامک") + "<br>" +
                    AppUtils.wrapSmall("هر پیامک " + " (" + PriceFormatter.formatLocalized(this.bazzar.extraSmsUnitPrice) + " " + this.bazzar.currencyUnit + ")"))

            // بروزرسانی متن کنترل ارسال محصول
            val shippingControlText = bazzar.getString(R.string.shipping_cost)
            // The shipping text parts are built first and used in the shipping checkbox label
            // after the marketer label.
            val shippingControlDesc = bazzar.getString(R.string.calculate_shipping_cost)
            // Formatted with formatLocalized like the other labels, with the currency unit added
            // after it.
            val shippingControlPriceText = "${PriceFormatter.formatLocalized(bazzar.shippingControlPrice)} ${bazzar.currencyUnit}"
            // بروزرسانی متن چک‌باکس دسترسی بازاریاب
            this.bazzar.marketerCheckBox!!.text = Html.fromHtml(
                Extensions.cleanText(this.bazzar.getString(R.string.access_showcase)) + "<br>"
                        + AppUtils.wrapSmall(
                    this.bazzar.getString(R.string.exhibition_info_bazar) +
                            " (" + PriceFormatter.formatLocalized(this.bazzar.marketerPrice) + " " + this.bazzar.currencyUnit + ")"
                ) + Extensions.removeSpaces(" (" + bazzar.getString(R.string.monthly) + ")")
            )

            // Here the period label is placed inside the small wrapped text, while the other
            // labels add it after that text.
            this.bazzar.shippingControlCheckBox!!.text = Html.fromHtml(
                Extensions.cleanText(shippingControlText) + "<br>"
                        + AppUtils.wrapSmall("$shippingControlDesc ($shippingControlPriceText)"
                        + Extensions.removeSpaces(" (" + bazzar.getString(R.string.monthly) + ")"))
            )
            // Show payment button if needed
            if (this.bazzar.isIgnoreCheckChanges) {
                // Never hidden here: a false flag leaves the layout's visibility unchanged.
                this.bazzar.findViewById<View>(R.id.payment_button_layout).visibility = View.VISIBLE
            }

            // The price fields use formatNumber, while the checkbox labels use formatLocalized.
            this.bazzar.findViewById<TextView>(R.id.priceTitle).text = PriceFormatter.formatNumber(this.bazzar.silverYearPrice) +
                    " " + this.bazzar.currencyUnit + "\n" + this.bazzar.getString(R.string.yearly)

            this.bazzar.findViewById<TextView>(R.id.txtGoldPrice).text = PriceFormatter.formatNumber(this.bazzar.goldYearPrice) +
                    " " + this.bazzar.currencyUnit + "\n" + this.bazzar.getString(R.string.yearly)

            // Written only when shippingPrice is above zero and cardVip exists; otherwise the
            // field keeps its existing text.
            if (this.bazzar.cardVip != null && this.bazzar.shippingPrice > 0) {
                this.bazzar.findViewById<TextView>(R.id.txtPriceVipPrice).text = PriceFormatter.formatNumber(this.bazzar.shippingPrice) +
                        " " + this.bazzar.currencyUnit + "\n" + " "
            }

            // Null and strings shorter than two characters both take the branch that hides the
            // button.
            if (this.bazzar.productInfo != null && this.bazzar.productInfo!!.length >= 2) {
                this.bazzar.findViewById<View>(R.id.btnDetailProduct).visibility = View.VISIBLE
            } else {
                this.bazzar.findViewById<View>(R.id.btnDetailProduct).visibility = View.GONE
            }

            // Called only after every price field above is set, so these methods see the new
            // values.
            this.bazzar.updateYearSelector()
            this.bazzar.updatePrices()
            this.bazzar.updateDescription()

            // After the labels are set, all eleven option checkboxes are disabled, every one
            // through !!.
            this.bazzar.advancedProductCheckBox!!.isEnabled = false
            this.bazzar.multiStoreCheckBox!!.isEnabled = false
            this.bazzar.smsPanelCheckBox!!.isEnabled = false
            this.bazzar.shippingControlCheckBox!!.isEnabled = false
            this.bazzar.marketerCheckBox!!.isEnabled = false
            this.bazzar.desktopSilver1CheckBox!!.isEnabled = false
            this.bazzar.desktopGold1CheckBox!!.isEnabled = false
            this.bazzar.desktopSilver8CheckBox!!.isEnabled = false
            this.bazzar.desktopGold8CheckBox!!.isEnabled = false
            this.bazzar.webGold1CheckBox!!.isEnabled = false
            this.bazzar.onlineShopCheckBox!!.isEnabled = false
        }
    }

    /**
     * Dismisses the dialog and logs; prices keep their previous values and PriceLayout stays
     * visible.
     */
    private class SkuDetailsFailedHandler(val bazzar: ActivityActivationBazzar) : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {

            AppUtils.dismissSafely(this.bazzar.activityDialog)
            Log.i("ewfcvewvfwe", "getSkuDetailsFailed")
        }
    }

    /**
     * Does nothing when invoked.
     */
    private class NoOpPricesAction : () -> Unit {
        override fun invoke() {}
    }

    /**
     * Forwards the stored purchase's product id and token to checkBazzarPayment.
     */
    internal class CheckPaymentAction constructor(val bazzar: ActivityActivationBazzar, val purchaseEntity: PurchaseInfo) : () -> Unit {
        override fun invoke() {
            this.bazzar.checkBazzarPayment(this.purchaseEntity.productId, this.purchaseEntity.purchaseToken)
        }
    }

    /**
     * Swallows the throwable, so a failed consume never reaches checkBazzarPayment.
     */
    private class ConsumeIgnoreFailure : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
        }
    }

    /**
     * Creates the loading dialog when the callback is registered, before the result is known, then
     * sends a success to CheckPaymentAction and ignores failure.
     */
    private class ConsumeProductCallback(val bazzar: ActivityActivationBazzar, val purchaseEntity: PurchaseInfo) : Function1<ConsumeCallback, Unit> {
        override fun invoke(consumeProduct: ConsumeCallback) {
            this.bazzar.loadingDialog = AppUtils.createLoadingDialog(this.bazzar)
            val action = CheckPaymentAction(this.bazzar, this.purchaseEntity)
            consumeProduct.consumeSucceed(action)
            consumeProduct.consumeFailed(ConsumeIgnoreFailure())
        }
    }

    /**
     * Consumes each purchase before it is checked, passing the purchase on so its token reaches
     * checkBazzarPayment.
     */
    private class PurchaseInfoHandler(val bazzar: ActivityActivationBazzar) : Function1<PurchaseInfo, Unit> {
        override fun invoke(purchaseEntity: PurchaseInfo) {
            this.bazzar.payment.consumeProduct(purchaseEntity.productId, ConsumeProductCallback(this.bazzar, purchaseEntity))
        }
    }

    /**
     * Dismisses activityDialog when invoked.
     */
    private class DismissDialogAction(val bazzar: ActivityActivationBazzar) : () -> Unit {
        override fun invoke() {
            AppUtils.dismissSafely(this.bazzar.activityDialog)
        }
    }

    /**
     * Dismisses activityDialog on any error; the throwable itself is not used.
     */
    private class DismissOnErrorHandler(val bazzar: ActivityActivationBazzar) : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            AppUtils.dismissSafely(this.bazzar.activityDialog)
        }
    }

    /**
     * A Volley POST (method 1) that sends the activation code with the stored session credentials
     * under the action "activeByCode".
     */
    private class ActivationByCodeRequest(private val code: String, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : JsonPostRequest(1, "https://www.shop.example/app/supermarket/buy/actions.php", listener, errorListener) {
        /**
         * Volley calls this when it builds the request body, so the session values are read at
         * that moment.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "activeByCode"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["code"] = "" + code
            return params
        }
    }

    /**
     * A Volley POST that sends the text field's value as "id" under the action "checkMoaref",
     * along with the user name.
     */
    private class MoarefCheckRequest(private val text: MyEditText, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : JsonPostRequest(1, "https://www.shop.example/app/supermarket/buy/actions.php", listener, errorListener) {
        /**
         * The field's text is read when the body is built, not when the request is created, so
         * edits made in between are sent.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "checkMoaref"
            params["id"] = text.string
            params["username"] = "" + SessionManager.userName
            return params
        }
    }
}
