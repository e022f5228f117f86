/*
 * Sells the shop's plans and add-ons through Cafe Bazaar and also handles activation codes.
 * onCreate turns away users who are not logged in or are guests, then connects the poolakey
 * Payment with a PriceLoader; refreshPrices builds one tappable row for each product with a price
 * above zero. A tap runs startBazaarPurchase, and checkBazaarPayment is the server step for a
 * bought SKU. Activation codes and referrer codes have their own dialogs and Volley requests. Each
 * server answer handler and the shared Volley error handler dismiss whatever dialog progressDialog
 * holds when they run.
 */
package tools.activity.buy

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import tools.AppUtils
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.ActivityShowSubscriptionDifference
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText

/**
 * The current purchase screen: the Cafe Bazaar plans and add-ons with the store's prices
 * (PriceLoader), a Bazaar purchase of the one tapped (BazaarPurchaseStarter consumes it and the
 * server checks it in checkBazaarPayment), activation by code and the referrer code.
 */
class ActivityActivationNew : ActivityRoot() {
    /**
     * Set in onCreate after the login check; startBazaarPurchase uses it, so it must not be called
     * on an activity that finished at that check.
     */
    lateinit var bazaarPayment: Payment
    /**
     * Kept so onDestroy can disconnect from Bazaar. It stays null when onCreate returns early at
     * the login check, and the ?. call then skips the disconnect.
     */
    private var paymentConnection: Connection? = null
    /**
     * Reassigned by each step that opens a wait dialog; the answer handlers dismiss the dialog it
     * holds at the moment they run.
     */
    var progressDialog: Dialog? = null

    // Prices in Toman, filled by PriceLoader from the store's SKU list; 0 = not offered.
    var gold1Price = 0
    var gold8Price = 0
    var silver1Price = 0
    var silver8Price = 0
    var extraStorePrice = 0
    var shippingControlPrice = 0
    var advancedProductPrice = 0
    var marketerPrice = 0
    var smsPanelPrice = 0
    var onlineShopPrice = 0
    var extraSmsCost = 0

    /**
     * Assigned in onCreate after the login check. Reading it before then throws, because a
     * lateinit property has no value yet.
     */
    lateinit var lytPlans: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_new)
        updateTitle(getString(R.string.buy_subscription))

        // Plans are bought for a logged-in shop account; a guest has none.
        if (!SessionManager.isLoggedIn() || SessionManager.isQuest()) {
            AppUtils.showToastRes(this, R.string.login_first)
            finish()
            // Returning here skips the view setup and the Bazaar connection, so neither lytPlans
            // nor paymentConnection is set.
            return
        }

        lytPlans = findViewById(R.id.lytPlans)
        // PriceLoader shows rl_all once the store has listed the products.
        findViewById<View>(R.id.rl_all).visibility = View.GONE
        findViewById<View>(R.id.activeByCode).setOnClickListener { showActivationCodeDialog() }
        findViewById<View>(R.id.txtMoaref).setOnClickListener { showReferrerDialog() }
        findViewById<View>(R.id.viewSubscribesDifrents).setOnClickListener {
            startActivity(Intent(this, ActivityShowSubscriptionDifference::class.java))
        }

        progressDialog = AppUtils.createLoadingDialog(this)
        bazaarPayment = Payment(this, PaymentConfiguration(SecurityCheck.Disable))
        // connect registers PriceLoader for this connection's callbacks; the Connection it returns
        // is what onDestroy disconnects.
        paymentConnection = bazaarPayment.connect(PriceLoader(this))
    }

    override fun onDestroy() {
        paymentConnection?.disconnect()
        super.onDestroy()
    }

    /**
     * Lists every plan and add-on the store priced, each with its price; a tap starts its Bazaar
     * purchase. Called by PriceLoader after all prices of one answer are stored.
     */
    fun refreshPrices() {
        // Clearing first lets refreshPrices run again on a later answer without listing a product
        // twice.
        lytPlans.removeAllViews()
        // addPlanRow skips any product whose price is 0 or less. A period is added only when
        // periodRes is not 0, so Silver8, Gold8 and ExtraSms show a bare price.
        addPlanRow("Silver1", getString(R.string.one_year_silver_subscribe), silver1Price, R.string.yearly)
        addPlanRow("Silver8", getString(R.string.unlimite_silver_subscribe), silver8Price, 0)
        addPlanRow("Gold1", getString(R.string.one_year_gold_subscribe), gold1Price, R.string.yearly)
        addPlanRow("Gold8", getString(R.string.unlimite_gold_subscribe), gold8Price, 0)
        addPlanRow("Store", getString(R.string.multi_store), extraStorePrice, R.string.monthly)
        addPlanRow("Shipping", getString(R.string.shipping_cost), shippingControlPrice, R.string.monthly)
        addPlanRow("Advanced_product", getString(R.string.advanced_product), advancedProductPrice, R.string.monthly)
        addPlanRow("Marketer", getString(R.string.access_showcase), marketerPrice, R.string.monthly)
        addPlanRow("SMS_Panel", getString(R.string.sms_panel), smsPanelPrice, R.string.monthly)
        addPlanRow("OnlineShop", getString(R.string.online_shop), onlineShopPrice, R.string.annual)
        addPlanRow("ExtraSms", getString(R.string.sms_panel) + " +1", extraSmsCost, 0)
        // No child means every price was 0 or less, for example when the store listed none of
        // these SKUs; a centred notice then fills the empty list.
        if (lytPlans.childCount == 0) {
            val txtEmpty = TextView(this)
            txtEmpty.gravity = Gravity.CENTER
            txtEmpty.setText(R.string.unavailable_now)
            lytPlans.addView(txtEmpty)
        }
    }

    private fun addPlanRow(sku: String, title: String, price: Int, periodRes: Int) {
        // A product the store did not price is not offered.
        if (price <= 0) return
        val row = layoutInflater.inflate(R.layout.item_activation_plan, lytPlans, false)
        row.findViewById<TextView>(R.id.txtTitle).text = title
        // Example: price 150000 with R.string.monthly gives the localized 150000, a space, the
        // currency name, then the monthly text in parentheses.
        var priceText = PriceFormatter.formatLocalized(price) + " " + getString(R.string.current_currency)
        if (periodRes != 0) priceText += " (" + getString(periodRes) + ")"
        // The text goes through Html.fromHtml, so markup in the formatted price or in the string
        // resources is rendered rather than shown as text.
        row.findViewById<TextView>(R.id.txtPrice).text = Html.fromHtml(priceText)
        row.setOnClickListener { startBazaarPurchase(sku) }
        lytPlans.addView(row)
    }

    /**
     * Bazaar answers on the main thread: the flow beginning closes the wait dialog, a payment goes
     * to BazaarPurchaseStarter, a failure or cancel leaves the plan unbought.
     */
    fun startBazaarPurchase(sku: String) {
        // Checked before the wait dialog is made, so with no network the user gets only the toast.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.noInternet)
            return
        }
        // The new wait dialog replaces the one in progressDialog; the failure handler below closes
        // it, and the listener objects built with this activity take the other outcomes.
        progressDialog = AppUtils.createLoadingDialog(this)
        bazaarPayment.purchaseProduct(this, PurchaseRequest(sku)) { purchase ->
            purchase.purchaseFlowBegan(PurchaseFlowBeganAction(this))
            purchase.failedToBeginFlow(PurchaseErrorHandler(this))
            purchase.purchaseSucceed(BazaarPurchaseStarter(this))
            purchase.purchaseCanceled(PurchaseCancelLogger)
            // Logs the throwable, closes the wait dialog and tells the user that the payment does
            // not exist.
            purchase.purchaseFailed { throwable ->
                PurchaseErrorLogger(throwable)
                AppUtils.dismissSafely(progressDialog)
                PopUps.showDefaultPopUp(this, getString(R.string.error_string), getString(R.string.pay_not_exist))
            }
        }
    }

    /**
     * Asks the server to verify a consumed Bazaar purchase and turn on what it bought; the premium
     * status is read again only when the server accepts it.
     */
    fun checkBazaarPayment(sku: String, purchaseToken: String) {
        val request = CheckBazaarPaymentRequest(sku, purchaseToken,
            Response.Listener { response -> onBazaarPaymentChecked(response) },
            Response.ErrorListener { error -> onRequestError(error) })
        // 35 s timeout, one retry, backoff multiplier 1. On a retry Volley adds timeout ×
        // multiplier, so the second try waits up to 70 s. The code and referrer requests use the
        // same policy.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1f))
        SupermarketApp.addRequest(request, "")
    }

    private fun onBazaarPaymentChecked(response: String) {
        AppUtils.dismissSafely(progressDialog)
        val json = AppUtils.parseJsonObject(response)
        val message = AppUtils.getStringFromJson(json, "message")
        // Only the exact result text successful counts; any other value takes the error branch. On
        // success the server's message is shown as it is; on error an empty message is replaced by
        // the generic try-again text.
        if (AppUtils.getStringFromJson(json, "result") == "successful") {
            PremiumManager.checkPremium(true, this)
            PopUps.showDefaultPopUp(this, getString(R.string.activation), message)
        } else {
            PopUps.showDefaultPopUp(this, getString(R.string.error_string),
                if (message.isNotEmpty()) message else getString(R.string.error_try_again))
        }
    }

    /**
     * The error path shared by the payment, code and referrer requests: it closes the current wait
     * dialog and lets AppUtils show the Volley error.
     */
    private fun onRequestError(error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        AppUtils.showVolleyError(this, error)
    }

    /** A 15-character code from the shop's reseller; the server decides what it activates. */
    fun showActivationCodeDialog() {
        // The shared message layout becomes an entry dialog. Its texts are set after show, the no
        // button is hidden, and a field built with max_lenght 15 is added into R.id.ll.
        val dialogLayout: View = layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog = PopUps.createDialog(this, dialogLayout)
        if (!isFinishing) popUp.show()
        dialogLayout.findViewById<TextView>(R.id.txtMsg).setText(R.string.active_by_code_title)
        dialogLayout.findViewById<TextView>(R.id.txtMsgDesc).setText(R.string.active_by_code_desc)
        dialogLayout.findViewById<View>(R.id.dialog_no_button_container).visibility = View.GONE
        val edtCode = MyEditText(this, dialogLayout.findViewById<LinearLayout>(R.id.ll),
            hintDescText = getString(R.string.activation_code), max_lenght = 15)
        edtCode.editText.tag = "en"
        val btnYes = dialogLayout.findViewById<TextView>(R.id.dialog_yes_button)
        btnYes.setText(R.string.apply)
        btnYes.setOnClickListener {
            val code = edtCode.string
            // Checked before any request: empty input and any length other than 15 each get their
            // own toast, and the dialog stays open for another try.
            if (code.isEmpty()) {
                AppUtils.showToastRes(this, R.string.please_enter_activation_code)
            } else if (code.length != 15) {
                AppUtils.showToastRes(this, R.string.activation_code_not_correct)
            } else {
                activateByCode(popUp, code)
            }
        }
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    private fun activateByCode(popUp: Dialog, code: String) {
        // The network check comes after validation, so when offline the dialog stays open and the
        // user can try again.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.noInternet)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(this)
        val request = ActivationByCodeRequest(code,
            Response.Listener { response -> onActivationResponse(popUp, response) },
            Response.ErrorListener { error -> onRequestError(error) })
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1f))
        SupermarketApp.addRequest(request, "")
    }

    private fun onActivationResponse(popUp: Dialog, response: String) {
        AppUtils.dismissSafely(progressDialog)
        val json = AppUtils.parseJsonObject(response)
        // Only code_use_for_you closes the entry dialog; for every other result the dialog stays
        // open behind the error message.
        when (AppUtils.getStringFromJson(json, "result")) {
            "code_use_for_you" -> {
                popUp.dismiss()
                PremiumManager.checkPremium(true, this)
                // The server's message picks the description: "1" to "6" map to the silver and
                // gold descriptions, "77" maps to the free test text, and any other value gives
                // the plain activation text.
                val desc = when (AppUtils.getStringFromJson(json, "message")) {
                    "1" -> R.string.active_silver_1_desc
                    "2" -> R.string.active_silver_2_desc
                    "3" -> R.string.active_silver_3_desc
                    "4" -> R.string.active_gold_1_desc
                    "5" -> R.string.active_gold_2_desc
                    "6" -> R.string.active_gold_3_desc
                    "77" -> R.string.active_free_test
                    else -> R.string.activation
                }
                PopUps.showDefaultPopUp(this, getString(R.string.activation), getString(desc))
            }
            "code_used" -> PopUps.showDefaultPopUp(this, getString(R.string.error_string), getString(R.string.activation_code_is_used))
            "code_not_exist" -> PopUps.showDefaultPopUp(this, getString(R.string.error_string), getString(R.string.activation_code_not_exist))
            "user_not_found" -> PopUps.showDefaultPopUp(this, getString(R.string.error_string), getString(R.string.account_error))
            else -> PopUps.showDefaultPopUp(this, getString(R.string.error_string), getString(R.string.error_try_again))
        }
    }

    /** The referrer's 6-character invite code is checked as soon as it is typed in full. */
    fun showReferrerDialog() {
        // Unlike the code dialog, this one checks the network before it opens, because the code is
        // sent as soon as it is typed rather than on a button.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.noInternet)
            return
        }
        val dialogLayout: View = layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog = PopUps.createDialog(this, dialogLayout)
        if (!isFinishing) popUp.show()
        dialogLayout.findViewById<TextView>(R.id.txtMsg).setText(R.string.apply_off_code)
        dialogLayout.findViewById<TextView>(R.id.txtMsgDesc).setText(R.string.apply_off_code_desc)
        dialogLayout.findViewById<View>(R.id.dialog_no_button_container).visibility = View.GONE
        val edtCode = MyEditText(this, dialogLayout.findViewById<LinearLayout>(R.id.ll),
            hintDescText = getString(R.string.code_moaref), max_lenght = 6)
        edtCode.editText.tag = "en"
        val btnClose = dialogLayout.findViewById<TextView>(R.id.dialog_yes_button)
        btnClose.setText(R.string.close)
        btnClose.setOnClickListener { popUp.dismiss() }
        edtCode.editText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Fires on each edit that leaves exactly 6 characters, so deleting and retyping
                // the last character sends a new check.
                if (edtCode.string.length == 6) checkReferrer(edtCode, popUp)
            }
        })
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    private fun checkReferrer(edtCode: MyEditText, popUp: Dialog) {
        progressDialog = AppUtils.createLoadingDialog(this)
        val request = CheckReferrerRequest(edtCode,
            Response.Listener { response -> onReferrerChecked(edtCode, popUp, response) },
            Response.ErrorListener { error -> onRequestError(error) })
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1f))
        SupermarketApp.addRequest(request, "")
    }

    private fun onReferrerChecked(edtCode: MyEditText, popUp: Dialog, response: String) {
        AppUtils.dismissSafely(progressDialog)
        // The answer is compared as plain text; it is not parsed as JSON like the payment and
        // activation answers.
        when (response) {
            "code_exist", "special_code_exist" -> {
                // An accepted code hides the referrer entry, so it cannot be opened again on this
                // screen instance.
                findViewById<View>(R.id.txtMoaref).visibility = View.GONE
                AppUtils.showToastRes(this, R.string.invent_code_accsept)
                popUp.dismiss()
            }
            "code_not_exist" -> {
                AppUtils.showToastRes(this, R.string.invent_code_not_exist)
                // Clearing the field drops it below 6 characters, so the watcher waits for a new
                // full code instead of sending again.
                edtCode.setText("")
            }
            "your_code" -> {
                AppUtils.showToastRes(this, R.string.invent_code_is_yours)
                edtCode.setText("")
            }
            else -> AppUtils.showToastRes(this, R.string.error_string)
        }
    }

    /**
     * Sends a consumed Bazaar purchase to the server, which checks it with the store and answers
     * JSON `result` (successful | error) and `message`.
     */
    private class CheckBazaarPaymentRequest(
        private val sku: String,
        private val purchaseToken: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "https://www.storeapp.example/app/supermarket/buy/actions.php", listener, errorListener) {
        /**
         * Starts from AppUtils' base parameters and adds the action name, the session's login
         * details, and the SKU and purchase token passed to checkBazaarPayment.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "checkBazaarPayment"
            params["username"] = SessionManager.getUserName()
            params["password"] = SessionManager.getPassword()
            params["sku"] = sku
            params["purchase_token"] = purchaseToken
            return params
        }
    }
}
