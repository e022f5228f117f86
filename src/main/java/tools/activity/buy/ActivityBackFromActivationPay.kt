/*
 * Shows the result of a payment that comes back to the app as a link. It reads the "authority"
 * query parameter from the launching intent's data URI and POSTs it with the session credentials
 * to the backend. It then renders either an error text with a contact button or two collapsible
 * tables, one for package features and one for the invoice. onCreate checks connectivity and calls
 * loadAuthorityInfo, and swipe-refresh calls it again. Volley hands the reply to
 * handlePaymentResponse or handleRequestError, and both close the loading dialog held in the
 * dialog field.
 */
package tools.activity.buy

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.ViewFactory

class ActivityBackFromActivationPay: ActivityRoot() {
    /**
     * Loading dialog for the request in flight. Each load replaces it, and whichever listener runs
     * dismisses it.
     */
    private var dialog: Dialog? = null
    /**
     * Container for all page output. onCreate assigns it before the first loadAuthorityInfo call;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Token taken from the link. It is set only in loadAuthorityInfo and read later by the
     * request's getParams.
     */
    var authority: String? = null
        private set
    /**
     * Rebuilds the page from the intent's link. A missing URI or a missing or empty authority
     * shows a red link-error text and sends nothing. Otherwise it shows the loading dialog and
     * queues the POST; the page content is built later in the listeners.
     */
    fun loadAuthorityInfo() {
        // Clearing first lets a refresh start from an empty page instead of stacking a second copy
        // of the output.
        lytAll.removeAllViews()
        // This is null when the activity was opened without a data URI.
        val uri = intent.data
        if (uri == null) {
            ViewFactory.createTextView(
                this,
                lytAll,
                AppUtils.wrapBold("<br>"+getString(R.string.link_error)),
                R.color.red_700,
                gravity = Gravity.CENTER
            )

        } else {
            // Both an absent parameter (null) and "?authority=" (empty string) fall into the
            // link-error branch below.
            authority = uri.getQueryParameter("authority")
            if (authority==null || authority!!.isEmpty()) {
                ViewFactory.createTextView(
                    this,
                    lytAll,
                    AppUtils.wrapBold("<br>"+getString(R.string.link_error)),
                    R.color.red_700,
                    gravity = Gravity.CENTER
                )
            } else {
                dialog = AppUtils.showLoadingDialog(this)
                val successListener = Response.Listener<String> { handlePaymentResponse(it) }
                val errorListener = Response.ErrorListener { handleRequestError(it) }
                val request: JsonPostRequest =
                    object : JsonPostRequest(
                        Request.Method.POST,
                        "https://www.shop-backend.example/app/supermarket/buy/actions.php",
                        successListener,
                        errorListener
                    ) {
                        // Builds the form body on top of AppUtils.buildRequestParams. The template
                        // reads the authority field when Volley asks for the params; the check
                        // above guarantees it is non-null and non-empty at that point.
                        override fun getParams(): MutableMap<String, String> {
                            return AppUtils.buildRequestParams().apply {
                                put("action", "getAuthorityInfo")
                                put("authority", "$authority")
                                put("username", SessionManager.userName)
                                put("password", SessionManager.password)
                                put("shop_code", SessionManager.shopCode)
                            }
                        }
                    }
                // The first attempt times out after 15000 ms, with one retry. With backoff
                // multiplier 1.0, Volley adds 15000 × 1.0, so the retry waits 30000 ms.
                request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
                SupermarketApp.addToRequestQueue(request, "")
            }
        }
    }

    /**
     * Dismisses the loading dialog, parses the reply and branches on "result". Only "error",
     * "pay_not_exist" and "pay_exist" add views. Any other value leaves lytAll empty, because
     * loadAuthorityInfo cleared it.
     */
    private fun handlePaymentResponse(response: String) {
        AppUtils.dismissSafely(dialog)
        var message: String
        var result: String
        var skuJSONObject: JSONObject
        var subscription: String
        var subscriptionDuration: Long
        var subscriptionDurationDesk: Long
        var subscriptionWeb: String
        var marketerCount: Int
        var storeCount: Int
        var advancedProduct: Int
        var shippingControl: Int
        var smsPanel: Int
        var extraSms: Int
        var onlineShop: Int
        var subscriptionName: String
        var durationString: String
        val responseJSONObject = AppUtils.parseJsonObject(response)
        // A non-empty "message" is shown as a popup whatever the result turns out to be.
        message = Extensions.getJsonString(responseJSONObject, "message")
        if (message.isNotEmpty()) {
            PopUps.showDefaultPopUp(self, getString(R.string.result), message)
        }
        result = Extensions.getJsonString(responseJSONObject, "result")
        // These three are read for every reply but used only in the pay_exist branch. Key names
        // must match the backend response exactly.
        val paymentData = Extensions.getJsonString(responseJSONObject, "payment_data")
        val amount = Extensions.getJsonLong(responseJSONObject, "amoung")
        val isPayed = Extensions.getJsonBoolean(responseJSONObject, "is_payed")
        if (result == "error") {
            ViewFactory.createTextView(
                this,
                lytAll,
                AppUtils.wrapBold("<br>" + getString(R.string.link_error) + "<br>"),
                gravity = Gravity.CENTER
            )
            MyBtn(
                self,
                lytAll,
                text = getString(R.string.contact),
                onClick = { PopUps.openContactUs(this) })
        } else if (result == "pay_not_exist") {
            ViewFactory.createTextView(
                this,
                lytAll,
                AppUtils.wrapBold("<br>" + getString(R.string.pay_not_exist) + "<br>"),
                gravity = Gravity.CENTER
            )
            MyBtn(
                self,
                lytAll,
                text = getString(R.string.contact),
                onClick = { PopUps.openContactUs(this) })
        } else if (result == "pay_exist") {
            // "sku" holds a JSON document as a string, so it is parsed a second time.
            skuJSONObject =
                AppUtils.parseJsonObject(Extensions.getJsonString(responseJSONObject, "sku"))
            subscription = Extensions.getJsonString(skuJSONObject, "subscription")
            subscriptionDuration = Extensions.getJsonLong(skuJSONObject, "subscription_duration")
            Extensions.getJsonString(skuJSONObject, "subscription_desk")
            subscriptionDurationDesk =
                Extensions.getJsonLong(skuJSONObject, "subscription_duration_desk")
            subscriptionWeb = Extensions.getJsonString(skuJSONObject, "subscription_web")
            marketerCount = Extensions.getJsonInt(skuJSONObject, "marketer_count")
            storeCount = Extensions.getJsonInt(skuJSONObject, "store_count")
            advancedProduct = Extensions.getJsonInt(skuJSONObject, "advanced_product")
            shippingControl = Extensions.getJsonInt(skuJSONObject, "shipping_control")
            smsPanel = Extensions.getJsonInt(skuJSONObject, "sms_panel")
            extraSms = Extensions.getJsonInt(skuJSONObject, "extra_sms")
            onlineShop = Extensions.getJsonInt(skuJSONObject, "online_shop")
            subscriptionName = ""
            // "gold" is tested first, so a value containing both words gets the gold label. A
            // value containing neither leaves the name empty.
            if (subscription.contains("gold")) {
                subscriptionName = "طلایی"
            } else if (subscription.contains("silver")) {
                subscriptionName = "نقره\u200cای"
            }
            durationString =
                ""
            // Only durations 1 and 8 have labels. Any other value, such as 3, leaves
            // durationString empty, and the row shows just the name and a space.
            when (subscriptionDuration) {
                1L -> {
                    durationString =
                        "یکساله"
                }
                8L -> {
                    durationString =
                        "نامحدود"
                }
            }
            // Every feature row below goes into this table's lytBody. Each row appears only when
            // its field passes its own test.
            val skuDetailsTable = CollapsibleLayout(
                this,
                lytAll,
                title = getString(R.string.sku_information) + " (" + SessionManager.userName + ")",
                expanded = true
            )
            // The subscription row is keyed on the raw subscription string, so it still shows when
            // neither label matched.
            if (subscription.isNotEmpty()) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.choose_dimension_gb_bandwidth),
                    desc = AppUtils.wrapBold(subscriptionName + " " + durationString)
                )
            }
            if (subscriptionWeb.isNotEmpty()) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.show_in_search_engine_shell).replace(":", ""),
                    desc = "*"
                )
            }
            // A desk duration of 0 or below hides the row.
            if (subscriptionDurationDesk > 0L) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.desk_app).replace(":", ""),
                    desc = "*"
                )
            }
            // This row needs exactly 1. advanced_product = 2 hides it, while shipping_control = 2
            // still shows the row below.
            if (advancedProduct == 1) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.unlimited_product_buy_programmer),
                    desc = "*"
                )
            }
            if (shippingControl > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.shipping_control),
                    desc = "*"
                )
            }
            // Count rows print the number itself, for example marketer_count 3 gives "3" followed
            // by the unit text.
            if (marketerCount > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.marketer_count),
                    desc = AppUtils.wrapBold(marketerCount.toString() + " عدد ")
                )
            }
            if (storeCount > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.accounting_marketer_count),
                    desc = AppUtils.wrapBold(storeCount.toString() + " عدد ")
                )
            }
            if (smsPanel > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.sms_panel),
                    desc = "*"
                )
            }
            if (extraSms > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.extra_sms_count),
                    desc = AppUtils.wrapBold(extraSms.toString() + " عدد ")
                )
            }
            if (onlineShop > 0) {
                ViewFactory.createTitleDescTableRow(
                    this,
                    skuDetailsTable.lytBody,
                    title = getString(R.string.shipping_to_all_cities_and_payment_gateways),
                    desc = "*"
                )
            }
            // Striping runs after all rows are added so it covers every row, and again separately
            // for the invoice table.
            ViewFactory.applyZebraStripes(this, skuDetailsTable.lytBody)
            val paymentDetailsTable = CollapsibleLayout(
                this,
                lytAll,
                title = getString(R.string.invoice),
                expanded = true
            )
            // The payment date comes from "payment_data" and goes through
            // AppUtils.formatDateString.
            ViewFactory.createTitleDescTableRow(
                this,
                paymentDetailsTable.lytBody,
                title = getString(R.string.payment_date),
                desc = AppUtils.wrapBold(AppUtils.formatDateString(paymentData, false, true))
            )
            // The amount comes from the "amoung" key and is formatted by
            // PriceFormatter.formatPlain before the currency suffix.
            ViewFactory.createTitleDescTableRow(
                this,
                paymentDetailsTable.lytBody,
                title = getString(R.string.payment_amount),
                desc = PriceFormatter.formatPlain(amount) + " تومان "
            )
            // When paid, a green confirmation goes into the invoice and a success message goes
            // below the tables. Otherwise only a red, non-bold notice goes into the invoice.
            if (isPayed) {
                ViewFactory.createTextView(
                    this,
                    paymentDetailsTable.lytBody,
                    AppUtils.wrapBold("<br>" + getString(R.string.payment_confirm) + "<br>"),
                    R.color.green_700,
                    gravity = Gravity.CENTER
                )
                ViewFactory.createTextView(
                    this,
                    lytAll,
                    AppUtils.wrapBold("<br>" + getString(R.string.dear_user_active_success_message)),
                    R.color.green_900,
                    gravity = Gravity.CENTER
                )
            } else {
                ViewFactory.createTextView(
                    this,
                    paymentDetailsTable.lytBody,
                    "<br>" + getString(R.string.payment_not_confirm),
                    R.color.red_700,
                    gravity = Gravity.CENTER
                )
            }
            ViewFactory.applyZebraStripes(this, paymentDetailsTable.lytBody)
            // This runs on every pay_exist reply, whether or not is_payed is true, after both
            // tables are built.
            PremiumManager.checkPremium(false, this)
        }
        // Runs for every result value, after all views for this reply have been added.
        AppUtils.applyDecorView(window.decorView as ViewGroup)
    }

    /**
     * Shows the Volley error and closes the dialog. No retry button is added, so the cleared page
     * stays empty until the user refreshes.
     */
    private fun handleRequestError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(dialog)
    }

    /**
     * Sets up the layout, hides bottomView, sets the title and binds lytAll before any load. The
     * order matters because loadAuthorityInfo writes into lytAll.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activation_new_old_pay_back_from_pay)
        bottomView.hide()
        setPageTitle(getString(R.string.app_shop_activation))
        lytAll = findViewById(R.id.content)

        // Without connectivity, this call shows only a message and returns before the
        // swipe-refresh listener is attached.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.no_connectivity))
            return
        } else {
            loadAuthorityInfo()
            swipeRefresh.setOnRefreshListener { refreshPage() }
        }
    }

    /**
     * Stops the refresh spinner right after queuing the request. During the wait the loading
     * dialog, not the spinner, shows progress.
     */
    private fun refreshPage() {
        loadAuthorityInfo()
        swipeRefresh.isRefreshing = false
    }
}
