/*
 * Drives a mobile-number verification screen through two POST round trips to one endpoint. The
 * screen closes at once without a network. Otherwise it asks the server for the account's mobile
 * number and draws the form. The mobile response stores the number in the shared mobile field and
 * redraws the form, and it closes the screen when the number is malformed or already valid. The
 * send button posts the typed code with that number and the session credentials. The check
 * response then closes the screen on success or shows the server's message.
 */
package tools.activity

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.TitledView
import tools.custom_views.ViewFactory

class ActivityVerify : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var edtCode: MyEditText
    lateinit var btnSend: View
    /**
     * Only the companion handlers assign this, through the private setter. It stays empty until
     * the mobile response arrives, and submitCode sends whatever it holds at that moment.
     */
    var mobile = ""
        private set
    private val serverUrl = "https://www.shop.example/app/supermarket/login/action.php"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_veridy)
        val title=getString(R.string.data_account)
        setTitle(title)
        lytAll = findViewById(R.id.llViewContainer)

        // This check runs before any view setup or request, so an offline start ends the activity
        // with only a toast.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.request_network_needed)
            finish()
            return
        }
        bottomView.hide()
        swipeRefresh.isEnabled = false
        // The request is asynchronous, so loadUi first draws the form with an empty number, and
        // onMobileResponse draws it again once the number is known.
        requestMobile()
        loadUi()
    }

    fun requestMobile() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.request_network_needed))
            return
        }
        // Both callbacks receive this dialog: the success path dismisses it inside
        // onMobileResponse and the error path dismisses it inline.
        val wD = AppUtils.showWaitDialog(this)
        val activity = this
        val request = MobileNumRequest(serverUrl, Response.Listener<String> { response ->
            onMobileResponse(wD, activity, response) }, Response.ErrorListener { error -> AppUtils.dismissSafely(wD); onMobileError(activity, error) }
        )
        // Each attempt waits 10000 ms, with Volley's default retry count and backoff multiplier.
        val socketTimeout = 10000
        request.retryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * As a nested class it cannot reach activity fields, so it sends only the action and the
     * session credentials. Prefixing with an empty string turns each value into a String, and a
     * null one becomes the text null.
     */
    class MobileNumRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val map = AppUtils.buildRequestParams()
            map["action"] = "getMobileNumAddCode"
            map["userName"] = "" + SessionManager.getUserName()
            map["password"] = "" + SessionManager.getPassword()
            return map
        }
    }

    fun submitCode() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.request_network_needed))
            return
        }
        val wD = AppUtils.showWaitDialog(this)
        val activity = this
        // The anonymous subclass captures the activity, so mobile and the typed code are read when
        // Volley builds the body, not when this object is created.
        val request = object : JsonPostRequest(Request.Method.POST, serverUrl, { response -> onCheckCodeResponse(wD, activity, response) }, { error -> AppUtils.dismissSafely(wD); onCheckCodeError(activity, error) }) {
            override fun getParams(): Map<String,String> {
                val map = AppUtils.buildRequestParams()
                map["action"] = "checkCode"
                map["userName"] ="" +SessionManager.getUserName()
                map["password"] = "" +SessionManager.getPassword()
                map["mobile"] = ""+mobile
                map["code"] =""+edtCode.string
                return map
            }
        }

        val socketTimeout = 10000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        request.retryPolicy = policy
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * The container is emptied first, so calling this again replaces the views instead of stacking
     * them. edtCode and btnSend then point at the new views, and any typed text is lost.
     */
    fun loadUi() {
        lytAll.removeAllViews()
        val img = ImageView(this)
        img.setImageResource(R.drawable.mobile)
        // The image must be added before the casts below, because its layout params are
        // LinearLayout params created by the parent only when the view is added.
        lytAll.addView(img)
        img.adjustViewBounds = true
        (img.layoutParams as LinearLayout.LayoutParams).setMargins(10,10,10, 10)
        (img.layoutParams as LinearLayout.LayoutParams).width = AppUtils.getDimensionPx(R.dimen.icon_main_btn).toInt()

        TitledView(this, lytAll, isTitle=true)
        ViewFactory.createTextView(this, lytAll, "تایید شماره موبایل برای: \n"+Extensions.cleanText(mobile), gravity=Gravity.CENTER)
        edtCode = MyEditText(self,lytAll,hintDescText=getString(R.string.verify_code_),max_lenght=6)
        // Only an empty field is rejected here; the length limit on the field caps the input, so a
        // code shorter than six digits is still submitted.
        btnSend = MyBtn(this,lytAll, text = getString(R.string.verify_btn), onClick = {
            if (edtCode.editText.text.isEmpty()) {
                PopUps.showDefaultPopUp(this, getString(R.string.need_insert_data), "کد وارد نشده است.")
                return@MyBtn Unit
            }
            submitCode()
        })

        AppUtils.setupWindowDecor(window.decorView as ViewGroup)
    }

    companion object {

        /**
         * Network errors only report through AppUtils and leave the screen open for another try.
         */
        private fun onMobileError(activity: ActivityVerify, error: VolleyError) {
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * The order is: dismiss the dialog, reject an empty or "error" body, store the number,
         * redraw, then check the number. For example, "09123456789" has 11 characters starting
         * with 09 and passes, while "9123456789" fails the length test.
         */
        private fun onMobileResponse(wD: Dialog, activity: ActivityVerify, response: String) {
            Log.i("wevwegwegf", response)
            AppUtils.dismissSafely(wD)
            if (response == "error" || response.isEmpty()) {
                AppUtils.showToastRes(activity, R.string.response_error)
                activity.finish()
                return
            }
            val parent = AppUtils.parseJsonObject(response)
            activity.mobile = Extensions.getJsonString(parent,"mobile")
            activity.loadUi()
            val isValid = Extensions.getJsonInt(parent,("mobile_valid")) == 1
            // A malformed number or an already verified one closes the screen with a message
            if(activity.mobile.length!=11 || !activity.mobile.startsWith("09")){
                activity.finish()
                // The popup is passed to ActivityRoot.add, whose it argument hosts it, instead of
                // this activity that was just finished.
                ActivityRoot.add {
                    PopUps.showDefaultPopUp(it, activity.getString(R.string.need_insert_data), activity.getString(R.string.wrong_mobile_entered))
                }
                return
            }
            // A mobile_valid value of 1 ends the screen. Any other value, including a missing
            // field, keeps the form open for entering a code.
            if(isValid){
                activity.finish()
                ActivityRoot.add {
                    PopUps.showDefaultPopUp(it, activity.getString(R.string.need_insert_data), "شماره موبایل تایید شده است.")
                }
            }
        }

        private fun onCheckCodeError(activity: ActivityVerify, error: VolleyError) {
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * A "successful" result closes the screen with a confirmation. An "error" result clears
         * the code field and then falls through to the message popup. Any other result shows the
         * popup without clearing the field.
         */
        private fun onCheckCodeResponse(wD: Dialog, activity: ActivityVerify, response: String) {
            AppUtils.dismissSafely(wD)
            if (response == "error" || response.isEmpty()) {
                AppUtils.showToastRes(activity, R.string.response_error)
                activity.finish()
                return
            }
            val parent = AppUtils.parseJsonObject(response)
            val result = Extensions.getJsonString(parent,"result")
            val message = Extensions.getJsonString(parent,"message")
            when (result) {
                "successful" -> {
                    ActivityRoot.add {
                        PopUps.showDefaultPopUp(it, activity.getString(R.string.need_insert_data), "شماره موبایل با موفقیت تایید شد.")
                    }
                    activity.finish()
                    return
                }
                "error" -> activity.edtCode.setText("")
            }
            // An empty server message falls back to the generic error_occurred text, so a failed
            // check always shows a popup.
            if (message.isNotEmpty()) {
                PopUps.showDefaultPopUp(
                    activity, activity.getString(R.string.need_insert_data), message
                )
            } else {
                PopUps.showDefaultPopUp(
                    activity,activity.getString(R.string.need_insert_data), activity.getString(
                        R.string.error_occurred
                    )
                )
            }

        }
    }
}
