/*
 * Sends debt, receive and sell SMS for a person by posting to a server endpoint, and only for
 * admins. Each send method finds a person id and a mobile number with spaces removed, and shows a
 * progress dialog kept in one shared field. It then builds a request subclass whose getParams adds
 * the session credentials, a key naming the SMS kind and formatted amounts, and queues it through
 * SupermarketApp.addRequest. Each response goes through isResultValid, which turns the server's
 * plain error codes into popups; any other response may carry a message field that is shown.
 */
package tools.sms_panel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.DB.Records
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager

object SmsPanel {

    /**
     * One slot shared by all three send methods. Each new send overwrites it, and every listener
     * dismisses whatever dialog it holds when the response arrives.
     */
    private var progressDialog: Dialog? = null

    // ── Validation ────────────────────────────────────────────────────────────

    // Shows a popup for the server's error codes and returns false for them
    fun isResultValid(activity: Activity?, result: String): Boolean {
        // The whole response body is matched against four exact codes, and anything else, such as
        // a JSON body, falls through to true. When activity is null, ActivityRoot.withActivity
        // supplies one to host the popup.
        when (result) {
            "error" -> {
                if (activity == null) {
                    ActivityRoot.withActivity {
                        PopUps.showDefaultPopUp(
                            it, it.getString(R.string.alert),
                            SupermarketApp.context.getString(R.string.sms_send_error)
                        )
                    }
                } else {
                    PopUps.showDefaultPopUp(
                        activity, "خطا در ارسال پیامک",
                        SupermarketApp.context.getString(R.string.sms_send_error)
                    )
                }
                return false
            }
            "draft_not_valid" -> {
                if (activity == null) {
                    ActivityRoot.withActivity {
                        PopUps.showDefaultPopUp(
                            it, "خطا در ارسال پیامک",
                            "قالب پیامک تایید نشده است. لطفا قالب پیامک را بررسی نمایید."
                        )
                    }
                } else {
                    PopUps.showDefaultPopUp(
                        activity, "خطا در ارسال پیامک",
                        "قالب پیامک تایید نشده است. لطفا قالب پیامک را بررسی نمایید."
                    )
                }
                return false
            }
            "draft_not_init" -> {
                // Only this code offers an action: the yes button calls startDraftActivity to open
                // the draft screen.
                if (activity == null) {
                    ActivityRoot.withActivity {
                        PopUps.showDefaultPopUp(
                            it, "خطا در ارسال پیامک",
                            "قالب پیامک ثبت نشده است. لطفا برای ثبت قالب پیامک اقدام کنید.",
                            yesText = "ثبت قالب پیامک",
                            onYes = { startDraftActivity(it) }
                        )
                    }
                } else {
                    PopUps.showDefaultPopUp(
                        activity, "خطا در ارسال پیامک",
                        "قالب پیامک ثبت نشده است. لطفا برای ثبت قالب پیامک اقدام کنید.",
                        yesText = "ثبت قالب پیامک",
                        onYes = { startDraftActivity(activity) }
                    )
                }
                return false
            }
            "no_credit" -> {
                if (activity == null) {
                    ActivityRoot.withActivity {
                        PopUps.showDefaultPopUp(
                            it, it.getString(R.string.alert),
                            "خطا در ارسال پیامک. اعتبار پیامک شما به اتمام رسیده است. لطفا برای شارژ آن اقدام نمایید."
                        )
                    }
                } else {
                    PopUps.showDefaultPopUp(
                        activity, activity.getString(R.string.alert),
                        "خطا در ارسال پیامک. اعتبار پیامک شما به اتمام رسیده است. لطفا برای شارژ آن اقدام نمایید."
                    )
                }
                return false
            }
        }
        return true
    }

    /**
     * Opens ActivitySmsPanelDraft from the given activity, with no extras in the intent.
     */
    private fun startDraftActivity(activity: Activity) {
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
    }

    // ── Debt SMS ──────────────────────────────────────────────────────────────

    fun sendDebtSms(activity: Activity, personId: Long, onResult: ((Boolean) -> Unit)? = null) {
        // The permission check runs before any dialog, lookup or request, so a non-admin gets a
        // toast and nothing is sent.
        if (!MarketerPermissions.isAdmin) {
            AppUtils.showToastRes(activity, R.string.no_admin_access)
            return
        }
        // A progress dialog is shown only when onResult is null. The listeners below still dismiss
        // the shared field either way.
        if (onResult == null) progressDialog = AppUtils.showProgressDialog(activity)

        Person.selectPerson(personId)
        // Only plain spaces are removed, so "0912 345 6789" becomes "09123456789".
        val mobile = Person.getPhone(personId).replace(" ", "")

        val request = DebtSmsRequest(personId, mobile,
            Response.Listener<String> { response ->
                AppUtils.dismissSafely(progressDialog)
                // onResult gets false for any of the four error codes and for network errors. For
                // any other response it gets true, before the optional message popup.
                if (!isResultValid(activity, response)) {
                    onResult?.invoke(false)
                    return@Listener
                }
                onResult?.invoke(true)
                // The server's message is shown only when the message field is non-empty.
                val json = AppUtils.parseJsonObject(response)
                val message = Extensions.getJsonString(json, "message")
                if (message.isNotEmpty())
                    PopUps.showDefaultPopUp(activity, activity.getString(R.string.alert), message)
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(progressDialog)
                onResult?.invoke(false)
                AppUtils.showVolleyError(activity, error)
            })
        // Volley policy: a 180000 ms (three-minute) timeout, 0 retries and a backoff multiplier of
        // 1, so a slow send is not resent.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.addRequest(request, "")
    }

    /**
     * Debt SMS request. It carries no document, so doc_id is "0" and price is empty.
     */
    private class DebtSmsRequest(
        private val personId: Long,
        private val mobile: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "https://www.sms-host.example/app/shop/sms.php", listener, errorListener) {
        /**
         * Volley calls getParams while building the body, so the balance and session credentials
         * are read at that point, not when the request is constructed.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["key"] = "debt"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            params["doc_id"] = "0"
            // The text is the formatted balance, then a space, then SupermarketApp.currency.
            params["debt"] = "${PriceFormatter.formatNumber(Person.getBalance(personId))} ${SupermarketApp.currency}"
            params["price"] = ""
            return params
        }
    }

    // ── Receive SMS ───────────────────────────────────────────────────────────

    fun sendReceiveSms(activity: Activity, personId: Long) {
        if (!MarketerPermissions.isAdmin) {
            AppUtils.showToastRes(activity, R.string.no_admin_access)
            return
        }
        progressDialog = AppUtils.showProgressDialog(activity)

        // The pay/receive record is looked up by the personId argument, and the person who gets
        // the SMS comes from that record.
        val payReceive = Records.findPayReceive(personId)
        // Takes the larger of the two ids. For example, payer 0 and receiver 42 give 42, which
        // becomes the person_id and the source of the phone number.
        val id = Math.max(payReceive.payerId, payReceive.receiverId)
        Person.selectPerson(id)
        val mobile = Person.getPhone(id).replace(" ", "")

        // The personId argument is passed in as docId, and the id from the record is sent as
        // person_id.
        val request = ReceiveSmsRequest(id, mobile, personId, payReceive,
            Response.Listener<String> { response ->
                AppUtils.dismissSafely(progressDialog)
                // This method has no callback, so an error code ends the handling after its popup.
                if (!isResultValid(activity, response)) return@Listener
                val json = AppUtils.parseJsonObject(response)
                val message = Extensions.getJsonString(json, "message")
                if (message.isNotEmpty())
                    PopUps.showDefaultPopUp(activity, activity.getString(R.string.alert), message)
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showVolleyError(activity, error)
            })
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.addRequest(request, "")
    }

    /**
     * Receive SMS request, sent under the key "recive".
     */
    private class ReceiveSmsRequest(
        private val personId: Long,
        private val mobile: String,
        private val docId: Long,
        private val payReceive: Records.PayReceive,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "https://www.sms-host.example/app/shop/sms.php", listener, errorListener) {
        /**
         * Same field set as the debt request, but doc_id carries the document id and price carries
         * the record amount.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["key"] = "recive"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            params["doc_id"] = docId.toString()
            // The balance is read for the id taken from the record, not for the document id.
            params["debt"] = "${PriceFormatter.formatNumber(Person.getBalance(personId))} ${SupermarketApp.currency}"
            // The formatted pay/receive amount, then a space, then the currency.
            params["price"] = "${PriceFormatter.formatNumber(payReceive.amount)} ${SupermarketApp.currency}"
            return params
        }
    }

    // ── Sell SMS ──────────────────────────────────────────────────────────────

    fun sendSellSms(activity: Activity, personId: Long) {
        if (!MarketerPermissions.isAdmin) {
            AppUtils.showToastRes(activity, R.string.no_admin_access)
            return
        }
        progressDialog = AppUtils.showProgressDialog(activity)
        // Recalculation runs before findBuySell, so the record read next reflects it.
        BuySellRepo.recalculate(personId)

        val buySell = Records.findBuySell(personId)
        // Same larger-id choice as for receipts: buyer 7 and seller 0 give 7.
        val id = Math.max(buySell.buyerId, buySell.sellerId)
        Person.selectPerson(id)
        val mobile = Person.getPhone(id).replace(" ", "")

        // As with receipts, the personId argument is sent as doc_id.
        val request = SellSmsRequest(id, mobile, personId, buySell,
            Response.Listener<String> { response ->
                AppUtils.dismissSafely(progressDialog)
                if (!isResultValid(activity, response)) return@Listener
                val json = AppUtils.parseJsonObject(response)
                val message = Extensions.getJsonString(json, "message")
                if (message.isNotEmpty())
                    PopUps.showDefaultPopUp(activity, activity.getString(R.string.alert), message)
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showVolleyError(activity, error)
            })
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.addRequest(request, "")
    }

    /**
     * Sell SMS request, sent under the key "sell".
     */
    private class SellSmsRequest(
        private val personId: Long,
        private val mobile: String,
        private val docId: Long,
        private val buySell: Records.BuySell,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "https://www.sms-host.example/app/shop/sms.php", listener, errorListener) {
        /**
         * Built like the receive request, with price taken from the buy/sell record amount.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["key"] = "sell"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            params["doc_id"] = docId.toString()
            params["debt"] = "${PriceFormatter.formatNumber(Person.getBalance(personId))} ${SupermarketApp.currency}"
            // The formatted sale amount, then a space, then the currency.
            params["price"] = "${PriceFormatter.formatNumber(buySell.amount)} ${SupermarketApp.currency}"
            return params
        }
    }
}
