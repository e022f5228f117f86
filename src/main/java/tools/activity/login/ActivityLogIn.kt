/*
 * Drives the sign-in screen: it validates a user name and password, posts them to one server
 * endpoint, and on success stores the account through SessionManager, resets per-account app state
 * and starts syncing. A second path sends a verification code to a phone number and checks the
 * code the user types. It then turns the returned accounts into ordinary sign-in attempts by
 * filling the two fields and calling signIn. A third path asks the server to drop the account's
 * sessions elsewhere when it reports too many logins. All requests are Volley POSTs to the same
 * URL, told apart by an "action" parameter, and each response or error handler dismisses the
 * spinner it was given.
 */
package tools.activity.login

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONObject
import tools.AppUtils as me
import tools.DB.KeyValue
import tools.Extensions.Companion.getJsonString
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

/**
 * The screen is built in code inside a generic frame layout. It finishes itself early when syncing
 * is already on or the device holds exactly 10 accounts, so the lateinit fields are only set when
 * onCreate runs to the end.
 */
class ActivityLogIn : ActivityRoot() {

    /**
     * Set just before the sign-in request is queued and cleared in its response and error
     * handlers. While it is true, further signIn calls return at once, so pressing Done and then
     * the button sends one request.
     */
    private var loggingIn = false
    /**
     * Holds the spinner of the sign-in or phone-verification request most recently started. A
     * later request overwrites it, so handlers dismiss only the newest dialog.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Kept apart from loadingDialog so the remove-sessions request dismisses only its own spinner.
     */
    private var removeSessionsDialog: Dialog? = null
    /**
     * Every request in this screen posts here, and the action parameter (signIn,
     * sendVerifyCodeToMobile, sendCodeToServerForCheck, removeAllSessions) tells the server which
     * one it is.
     */
    private val loginUrl = "https://www.storeapp.example/app/supermarket/login/action.php"

    /**
     * Created in onCreate. The phone-code flow writes into it and then calls signIn, so signIn
     * always reads whatever the field holds at that moment.
     */
    lateinit var edtUserName: MyEditText

    /**
     * Any editor action, not only IME_ACTION_DONE, starts a sign-in. Returning true consumes the
     * event.
     */
    private fun handlePasswordEditorAction(
        textView: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        signIn()
        return true
    }

    /**
     * Finishing here removes the login screen from the back stack, so going back from sign-up does
     * not return to it.
     */
    private fun onSignUpClick(view: View) {
        startActivity(Intent(this, ActivitySignUp::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_frame_layout)
        bottomView.hide()
        disableSwipeRefresh()

        val contentLayout = findViewById<LinearLayout>(R.id.activity_content)!!
        contentLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        setToolbarTitle(getString(R.string.logIn))

        // An account that is already syncing blocks logging into another one. The popup is shown
        // and the activity finishes before any field is created.
        if (SupermarketApp.sync.isEnabled) {
            PopUps.showDefaultPopUp(self, getString(R.string.AreYouSure), getString(R.string.loggedInBeforeAndCantLoginToOtherAccount))
            finish()
            return
        }

        val logo = ImageView(this)
        logo.setImageResource(R.drawable.logo)
        contentLayout.addView(logo)
        // The cast holds because the logo was just added to a LinearLayout. Only the height is
        // set, to the dp100 dimension in pixels.
        val params: LinearLayout.LayoutParams = logo.layoutParams as LinearLayout.LayoutParams
        params.height = me.getDimensionPx(R.dimen.dp100).toInt()


        // Only a count of exactly 10 stops here. The response handler checks the limit again with
        // >= 10 before storing a new account.
        if (SessionManager.getAccountCount() == 10) {
            me.showToastRes(this, R.string.youCantLoginMoreThan10Account)
            finish(); return
        }

        edtUserName = MyEditText(this, contentLayout, hint = getString(R.string.userName_s), maxLength = 30)
        edtUserName.requestFocus()
        edtUserName.editText.tag = "en"

        edtPassword = MyEditText(this, contentLayout, hint = getString(R.string.password_s), maxLength = 30)
        edtPassword.editText.tag = "en"
        edtPassword.editText.imeOptions = EditorInfo.IME_ACTION_DONE
        edtPassword.editText.setOnEditorActionListener { p1, p2, p3 -> handlePasswordEditorAction(p1, p2, p3) }

        MyBtn(this, contentLayout, text = getString(R.string.logIn),
            marginSide = me.getDimensionPx(R.dimen.dp20),
            marginTop = me.getDimensionPx(R.dimen.button_margin_top),
            onClick = { signIn() })

        // Starts the phone path. The number typed in the popup goes to sendVerifyCodeToMobile,
        // whose reply may open a code popup and finally lead to signIn with a returned account.
        MyBtn(this, contentLayout, MyBtn.typeFilled, getString(R.string.sendVerifyCodeToNumber),
            onClick = { PopUps.showPhoneNumberInput(this) { number -> sendVerifyCodeToMobile(number) } })

        // An empty text row is added before the sign-up link.
        ViewFactory.createTextView(this, contentLayout, "")
        ViewFactory.createTextView(this, contentLayout, getString(R.string.doNotHaveAnAccount), gravity = Gravity.CENTER, listener = { onSignUpClick(it) })


        me.applySystemBars(window.decorView as ViewGroup)
    }

    /**
     * Set in onCreate like edtUserName, and read by signIn, requestRemoveAllSessions and the
     * account-selection flow.
     */
    lateinit var edtPassword: MyEditText

    /**
     * Checks run in a fixed order, and each failure returns after one message, so the user sees
     * only the first problem. Example: "ab d" stops at the space check, and "ab_1" passes the
     * pattern but stops at the length check. "shop_1" with password "1234" stops at the password
     * length check.
     */
    private fun signIn() {
        val userName = edtUserName.string
        val password = edtPassword.string

        // An account already stored on this device is refused before the in-flight guard, so no
        // request is sent for it.
        if (SessionManager.hasAccount(userName)) {
            me.showToastRes(this, R.string.youLoggedInBefore); return
        }

        if (loggingIn) return

        if (SessionManager.hasAccount(userName)) {
            me.showToastRes(this, R.string.youLoggedInBefore); return
        }

        if (userName.length < 1) {
            edtUserName.showErrorOnUi(getString(R.string.enterUserName)); return
        }

        if (userName.contains(" ")) {
            edtUserName.setHintDescRes(R.string.userNameCantContainSpace); return
        }
        // Only ASCII letters, digits and underscore match. Spaces would fail here too, but the
        // check above gives them their own message first.
        if (!userName.matches("[a-zA-Z0-9_]+".toRegex()))
        {
            edtUserName.setHintDescRes(R.string.enterValidUserName); return
        }

        if (userName.length < 5) {
            edtUserName.setHintDescRes(R.string.YourUserNameMustHaveMoreThan4Characters); return
        }



        if (password.length < 1) {
            edtPassword.setHintDescRes(R.string.passwordIsWrong); return
        }

        if (password.length < 5) {
            edtPassword.setHintDescRes(R.string.youPasswordMustHaveMoreThan4Characters); return
        }

        // The flag is raised before the network check, so that branch must clear it again.
        // Otherwise every later attempt would return at the in-flight check.
        loggingIn = true

        if (!me.isNetworkConnected) {
            me.showToastRes(this, R.string.youAreNotConnected); loggingIn = false; return
        }


        loadingDialog = me.showLoadingDialog(this)

        // The user name and password are captured in the listener, so the response handler stores
        // exactly the values that were sent, even if the fields change meanwhile.
        val singInRequest = SignInRequest(userName, password, loginUrl,
            Response.Listener { response -> handleSignInResponse(userName, password, response) }
        ) { error -> handleSignInError(error) }
        // Volley's DefaultRetryPolicy with a 20000 ms timeout, one retry and multiplier 1.0. The
        // first try waits 20 s, and the retry timeout grows by 20000 × 1.0 to 40 s.
        singInRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1.0f)
        SupermarketApp.addRequest(singInRequest, "")
    }

    /**
     * Clears the guard so the user can try again, then shows the Volley error.
     */
    private fun handleSignInError(error: VolleyError)
    {
        loggingIn = false
        me.dismissSafely(loadingDialog)
        me.showVolleyError(this, error)
    }

    /**
     * Dispatches on the "massage" field of the reply. The guard is cleared first, so every branch,
     * including unrecognised results, allows a new attempt.
     */
    private fun handleSignInResponse(userName: String, password: String, response: String)
    {
        loggingIn = false


        val responseJ = me.parseJsonObject(response)
        val postResult = me.getStringFromJson(responseJ, "massage")
        val shopCode = responseJ.getJsonString("shop_code")
        val shopName = responseJ.getJsonString("shop_name")
        val token = responseJ.getJsonString("token")

        when (postResult) {
            "logInSuccessful" ->
            {
                // With an account already signed in, the new one is added beside it, so the device
                // limit and duplicate check run again on the confirmed result.
                if (SessionManager.getIsLoggedIn())
                {
                    if (SessionManager.getAccountCount() >= 10)
                    {
                        me.showToastRes(this, R.string.youCantLoginMoreThan10Account)
                        finish(); return
                    }

                    if (SessionManager.hasAccount(userName))
                    {
                        me.showToastRes(this, R.string.youLoggedInBefore);
                        return
                    }
                }


                // Null is passed for the database and currency, and premium status is cleared,
                // before any of the new account's values are stored.
                SupermarketApp.setDatabase(null)
                SupermarketApp.setCurrency(null)
                PremiumManager.clearPremiumStatus()

                // A guest session is logged out first, so the user name, password and shop set
                // below replace it.
                if (SessionManager.getIsQuest())
                    SessionManager.logout(self)


                SessionManager.setUserName(userName)
                SessionManager.setPassword(password)
                SessionManager.setShopCode(shopCode)
                SessionManager.setStoreName(shopName)

                // Sync starts after the session values are set and before the account joins the
                // stored list.
                SupermarketApp.sync.startSync()

                SessionManager.setIsMarketer(false)

                // The last argument false marks a normal account; the marketer branch passes true.
                SessionManager.addAccount(userName, shopName, password, shopCode, token, false)
                SupermarketApp.createUserDirectory(userName)

                me.dismissSafely(loadingDialog)

                // The token is stored before checkPremium runs. The activity finishes only in
                // checkPremium's callback, not in this branch.
                SessionManager.setToken(token)
                PremiumManager.checkPremium(true, this) { finish() }

                val settingTable = SettingTable.instance
                // The setting keeps the first user name written to it, so a later login with a
                // different account leaves it unchanged.
                if (settingTable.getLargeString("user_name", "").isEmpty())
                    settingTable.putString("user_name", SessionManager.getUserName())
            }



            "log_as_marketer" -> {
                me.dismissSafely(loadingDialog)

                SessionManager.setIsMarketer(true)

                SessionManager.setUserName(userName)
                SessionManager.setPassword(password)
                SessionManager.setShopCode(shopCode)
                SessionManager.setStoreName(shopName)
                SessionManager.setToken(token)
                SessionManager.addAccount(userName, shopName, password, shopCode, token, true)
                SupermarketApp.sync.startSync()
                SupermarketApp.setDatabase(null)
                SupermarketApp.setCurrency(null)

                SupermarketApp.createUserDirectory(userName)

                PremiumManager.clearPremiumStatus()
                PremiumManager.checkPremium(true, this) { finish() }
            }

            "logInError" ->
            {
                me.dismissSafely(loadingDialog)
                me.showToastRes(this, R.string.youEnteredUserNameOrPasswordIncorrect)
            }

            "app_version_old" ->
            {
                me.dismissSafely(loadingDialog)
                PopUps.showDefaultPopUp(self, getString(R.string.importantNotice), getString(R.string.yourAppVersionIsOldPleaseUpdate))
            }

            "login_to_many" ->
            {
                me.dismissSafely(loadingDialog)
                // The yes button calls requestRemoveAllSessions, which reads the user name and
                // password still in the fields. A non-empty message_to_show from the server is
                // shown as a second popup.
                PopUps.showDefaultPopUp(self, getString(R.string.AreYouSure), getString(R.string.youHaveSessionAlreadyInAnotherDevice), getString(R.string.yesRemoveSessionsAndTryAgain), getString(R.string.ok), onYes = { requestRemoveAllSessions() })
                val massageToShow = me.getStringFromJson(responseJ, "massage_to_show")
                if (massageToShow.isNotEmpty()) PopUps.showDefaultPopUp(self, getString(R.string.notice), massageToShow)
            }

            "errorInServer" ->
            {
                me.dismissSafely(loadingDialog)
                me.showMessage(this, getString(R.string.errorInServer))
            }


            else ->
            {
                // Any unrecognised result only shows message_to_show, and only when it is
                // non-empty.
                me.dismissSafely(loadingDialog)
                val massageToShow = me.getStringFromJson(responseJ, "massage_to_show")
                if (massageToShow.isNotEmpty())
                    PopUps.showDefaultPopUp(self, getString(R.string.notice), massageToShow)
            }
        }

    }

    /**
     * Builds the body for the signIn action from the base parameters of buildRequestParams, the
     * credentials and the device model.
     */
    class SignInRequest(private val userName: String,
                        private val password: String,
                        url: String,
                        listener: Response.Listener<String>,
                        errorListener: Response.ErrorListener): JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String>
        {
            val params = me.buildRequestParams()
            params["action"] = "signIn"
            params["userName"] = userName.toString()
            params["password"] = password.toString()
            params["device_model"] = me.getDeviceName().toString()
            return params
        }
    }

    /**
     * Sends the number to the sendVerifyCodeToMobile action. Unlike signIn, it does not use the
     * loggingIn flag.
     */
    fun sendVerifyCodeToMobile(mobile: String)
    {
        loadingDialog = me.showLoadingDialog(this)


        val request = SendVerifyCodeRequest(mobile, loginUrl,
                { string -> handleSendVerifyCodeResponse(mobile, string) },
                { volleyError -> handleSendVerifyCodeError(volleyError) })
        // With zero retries, this is a single attempt with a 20 s timeout.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
        SupermarketApp.addRequest(request, "")
    }

    private fun handleSendVerifyCodeError(error: VolleyError)
    {
        loggingIn = false
        me.dismissSafely(loadingDialog)
        me.showVolleyError(this, error)
    }

    /**
     * A body equal to the literal "error" closes the screen with a toast. Otherwise a positive
     * "remaining" opens the code popup; for example, remaining 3 asks for the code. With remaining
     * 0, the server's "message" is shown, or a generic text when it is empty.
     */
    private fun handleSendVerifyCodeResponse(mobile: String, response: String)
    {
        me.dismissSafely(loadingDialog)

        if (response == "error") {
            finish()
            me.showToastRes(this, R.string.serverError)
            return
        }

        val remaining: Int
        val message: String

        val responseJ = me.parseJsonObject(response)
        remaining = me.getIntFromJson(responseJ, "remaining")
        message = me.getStringFromJson(responseJ, "message")

        if (remaining > 0)
        {
            PopUps.showCodeInputPopUp(this) { verifyMobileCode(it, mobile) }
            return
        }


        if (message.isEmpty())
            PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), getString(R.string.somethingWentWrong))
        else
            PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), message)
    }


    /**
     * Builds the body for the sendVerifyCodeToMobile action from the base parameters and the
     * number.
     */
    class SendVerifyCodeRequest(private val mobile: String,
                                url: String,
                                listener: Response.Listener<String>,
                                errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String>?
        {
            val params = me.buildRequestParams()
            params["action"] = "sendVerifyCodeToMobile"
            params["mobile"] = mobile.toString()
            return params
        }
    }

    /**
     * Posts the typed code with the number. A successful reply lists the accounts tied to that
     * number.
     */
    fun verifyMobileCode(code: String, mobile: String)
    {
        loadingDialog = me.showLoadingDialog(this)

        val verifyCodeRequest = VerifyCodeRequest(mobile, code, loginUrl,
                { string -> handleSignInAccountsResponse(string) }
        ) { string -> handleVerifyCodeError(string) }
        // Same policy as sign-in: 20 s, then one retry at 40 s.
        verifyCodeRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
        SupermarketApp.addRequest(verifyCodeRequest, "")
    }

    private fun handleVerifyCodeError(error: VolleyError)
    {
        loggingIn = false
        me.dismissSafely(loadingDialog)
        me.showVolleyError(this, error)
    }

    /**
     * Accounts returned for a verified number are filtered against this device. If one remains it
     * is signed in directly, several are offered in a list, and none gives a notice. Example:
     * three accounts, two already on the device, leave one, which is filled into the fields and
     * signed in without a dialog.
     */
    private fun handleSignInAccountsResponse(response: String)
    {
        me.dismissSafely(loadingDialog)

        if (response == "error") {
            finish()
            me.showToastRes(this, R.string.serverError)
            return
        }

        val responseJ = me.parseJsonObject(response)
        val result = me.getStringFromJson(responseJ, "result")
        val message = me.getStringFromJson(responseJ, "message")
        if (result == "successful")
        {
            val array = me.getJsonArray(responseJ, "accounts")
            val accountList = ArrayList<KeyValue>()

            for (i in 0 until array.length())
            {
                // Each element is cast to JSONObject, and user_name and pass become the key and
                // value of a KeyValue pair.
                val jsonObject = array.get(i) as JSONObject
                val userName = jsonObject.getJsonString("user_name")
                val password = jsonObject.getJsonString("pass")

                // accounts already added on this device are not offered again
                if (SessionManager.hasAccount(userName).not())
                    accountList += KeyValue(userName, password)
            }

            if (accountList.size > 1)
            {
                val selectAccountToLogInView = layoutInflater.inflate(R.layout.pop_select_account_to_log_in, null)
                val dialog = PopUps.createDialog(this, selectAccountToLogInView)
                // The dialog cannot be cancelled by back or by an outside touch, so it closes only
                // when a row is chosen.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                // Not shown if the activity is already finishing.
                if (isFinishing.not()) dialog.show()

                selectAccountToLogInView.findViewById<TextView>(R.id.title)!!.text = getText(R.string.selectAccountToLogIn)

                val list = selectAccountToLogInView.findViewById<LinearLayout>(R.id.activity_content)!!
                val textView = ViewFactory.createTextView(this, list, "برای ورود، حساب کاربری مربوطه را انتخاب کنید.", R.color.pop_up_button_color)
                val params = textView.layoutParams as LinearLayout.LayoutParams
                // These margins are raw pixels, not dp.
                params.setMargins(30, 30, 30, 30)

                // Each row fills both fields and runs signIn, which validates and sends the
                // request like a typed login, then closes the dialog.
                for (i in accountList)
                {
                    me.addActionRow(self, list, i.key, getString(R.string.LogIn))
                    {
                        edtUserName.setText(i.key)
                        edtPassword.setText(i.value)
                        signIn()
                        dialog.dismiss()
                    }
                }

                me.applySystemBars(selectAccountToLogInView as ViewGroup)
            }
            else if (accountList.size == 1)
            {
                edtUserName.setText(accountList.first().key)
                edtPassword.setText(accountList.first().value)
                signIn()
            }
            else
            {
                PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), getString(R.string.youHaveNotAnyRegisteredCode))
            }
        }
        else
        {
            if (message.isEmpty())
                PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), getString(R.string.somethingWentWrong))
            else
                PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), message)
        }
    }

    class VerifyCodeRequest(private val mobile: String,
                            private val code: String,
                            url: String,
                            listener: Response.Listener<String>,
                            errorListener: Response.ErrorListener): JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String>?
        {
            val params = me.buildRequestParams()
            params["action"] = "sendCodeToServerForCheck"
            params["mobile"] = mobile.toString()
            params["code"] = code.toString()
            return params
        }
    }







    /**
     * Validates only the user name, shaking the field on failure, with the rules of signIn minus
     * the space check. The password is sent as typed.
     */
    fun requestRemoveAllSessions()
    {
        val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)

        val userName = edtUserName.string
        if (userName.length < 1)
        {
            me.showToastRes(this, R.string.userNameIsWrong)
            edtUserName.startAnimation(shake)
            return
        }

        if (!userName.matches("[a-zA-Z0-9_]+".toRegex()))
        {
            edtUserName.startAnimation(shake)
            me.showToastRes(this, R.string.enterValidUserName); return
        }

        if (userName.length < 5) { me.showToastRes(this, R.string.YourUserNameMustHaveMoreThan4Characters); edtUserName.startAnimation(shake); return }

        removeSessionsDialog = me.showLoadingDialog(self)

        // This anonymous request reads both fields inside getParams, when Volley builds the body,
        // instead of capturing them here.
        val removeAccountsRequest = object : JsonPostRequest(Request.Method.POST, loginUrl,
                Response.Listener { response -> handleRemoveSessionsResponse(response) }
        , { volleyError -> handleRemoveSessionsError(volleyError) })
        {
            override fun getParams(): Map<String, String>
            {
                val params = me.buildRequestParams()
                params["action"] = "removeAllSessions"
                params["userName"] = edtUserName.string.toString()
                params["password"] = edtPassword.string.toString()
                return params
            }
        }
        // The first try waits 35 s, and the one retry waits 70 s (35000 plus 35000 × 1.0).
        removeAccountsRequest.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        SupermarketApp.addRequest(removeAccountsRequest, "")
    }

    private fun handleRemoveSessionsError(error: VolleyError)
    {
        me.dismissSafely(removeSessionsDialog)
        me.showVolleyError(this, error)
    }

    /**
     * Does not touch loggingIn, since the remove-sessions request never sets it.
     */
    private fun handleRemoveSessionsResponse(response: String)
    {
        me.dismissSafely(removeSessionsDialog)

        val responseJ = me.parseJsonObject(response)
        val result = responseJ.getJsonString("result")
        val message = responseJ.getJsonString("message")

        // A server message longer than two characters is shown first, and a result-specific popup
        // opens on top of it. Unrecognised results add nothing more.
        if (message.length > 2) PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), message)

        when (result)
        {
            "ok" -> PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), getString(R.string.yourSessionsRemovedSuccessfully))
            "user_pass_not_found" -> PopUps.showDefaultPopUp(this, getString(R.string.AreYouSure), getString(R.string.youEnteredUserNameOrPasswordIncorrect))
            "error" -> me.showMessage(this, getString(R.string.someProblemHappen))
        }
    }
}
