/*
 * Shows the entry screen for users who are not signed in, with buttons for login, sign-up and
 * guest access, and signs in up to three accounts whose credentials sit in shared preferences
 * without asking the user. onCreate builds the views and then starts the chain
 * tryFirstAccountLogin → trySecondAccountLogin → tryThirdAccountLogin → proceedToSplashIfCounted.
 * Each step passes to the next when its slot is empty, too short or already known to
 * SessionManager; otherwise it posts a sign-in request, and the success listener continues the
 * chain. A successful sign-in clears that slot, replaces the active session in SessionManager and
 * sets ActivityCounter's account-changed flag, which proceedToSplashIfCounted checks at the end. A
 * missing network, a failed request or any status other than success stops the chain where it is.
 */
package tools.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.PopUps
import tools.Extensions
import tools.SettingTable
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import tools.custom_views.TitledView
import tools.custom_views.ViewFactory

/**
 * Builds on ActivityRoot, which supplies bottomView, disableSwipeRefresh, autoLoad, self and
 * getColorCompat as used below.
 */
class ActivityMustLogin : ActivityRoot() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        bottomView.hide()

        disableSwipeRefresh()

        setTitle(getString(R.string.log_in))

        autoLoad = false

        val scroll = findViewById<LinearLayout>(R.id.activity_container)
        // setPadding takes raw pixels, so this is 20 px on three sides and none at the bottom,
        // whatever the screen density.
        scroll.setPadding(20, 20, 20, 0)
        scroll.gravity = Gravity.CENTER

        val imageView = ImageView(this)
        imageView.setImageResource(R.drawable.supermarket)
        scroll.addView(imageView)

        // getLayoutParams() is non-null only after addView, which gives the image a
        // LinearLayout.LayoutParams. Both casts return that same object, so the height and the
        // bottom margin end up on one params instance.
        val imageParam = imageView.getLayoutParams() as LinearLayout.LayoutParams
        imageParam.height = AppUtils.getDimensionPx(R.dimen.image_height).toInt()
        val imageParam2 = imageView.getLayoutParams() as LinearLayout.LayoutParams
        imageParam2.bottomMargin = AppUtils.getDimensionPx(R.dimen.normal_padding).toInt()

        ViewFactory.createTextView(self, scroll, getString(R.string.slogan), textSize = AppUtils.getDimensionPx(R.dimen.text_size_large).toFloat(), gravity = Gravity.CENTER)

        MyBtn(self, scroll, text = getString(R.string.login), height = AppUtils.getDimensionPx(R.dimen.filter_card_height).toFloat()) {
            val newForm = Intent(self, ActivityLogIn::class.java)
            startActivity(newForm)
        }

        MyBtn(self, scroll, text = getString(R.string.register), height = AppUtils.getDimensionPx(R.dimen.filter_card_height).toFloat()) {
            val newForm = Intent(self, ActivitySignUp::class.java)
            startActivity(newForm)
        }

        // Switches the session to guest mode before opening the start screen. finish() removes
        // this screen, so it is not left underneath.
        MyBtn(self, scroll, MyBtn.getTypeOutlined(), getString(R.string.continue_as_guest), height = AppUtils.getDimensionPx(R.dimen.filter_card_height).toFloat()) {
            SessionManager.loginAsQuest()
            ActivitySplash.openStartActivity(this)
            finish()
        }

        // The + "" turns the nullable preference result into a non-null String. When the key is
        // missing, the "" default gives length 0 and the credentials section is not built.
        val user1 = SupermarketApp.getPreferences().getString("LogedUserName", "") + ""
        // Decided once in onCreate: the section appears only if the first slot held a name when
        // the screen was created.
        if (user1.length > 0) {
            ViewFactory.createTextView(self, scroll, "")
            TitledView(self, scroll, lineColor = getColorCompat(R.color.secondaryColor), withMargin = false)
            ViewFactory.createTextView(self, scroll, "")

            MyBtn(self, scroll, MyBtn.getTypeOutlined(), "اطلاعات ورود به حساب کاربری", height = AppUtils.getDimensionPx(R.dimen.filter_card_height).toFloat()) {
                // Read again at click time, because a successful automatic sign-in may have
                // cleared a slot after onCreate.
                val user1 = SupermarketApp.getPreferences().getString("LogedUserName", "") + ""
                val user2 = SupermarketApp.getPreferences().getString("LogedUserName2", "") + ""
                val user3 = SupermarketApp.getPreferences().getString("LogedUserName3", "") + ""

                val pass1 = SupermarketApp.getPreferences().getString("LogedPassword", "") + ""
                val pass2 = SupermarketApp.getPreferences().getString("LogedPassword2", "") + ""
                val pass3 = SupermarketApp.getPreferences().getString("LogedPassword3", "") + ""
                var textToCopy = ""

                // Slots with an empty name are left out, while passwords are added even when
                // empty. If only slots 2 and 3 are filled at click time, the text starts with a
                // newline before the second entry.
                if (user1.length > 0) {
                    textToCopy += " نام کاربری: $user1  کلمه عبور:  $pass1"
                }
                if (user2.length > 0) {
                    textToCopy += "\n نام کاربری: $user2  کلمه عبور:  $pass2"
                }
                if (user3.length > 0) {
                    textToCopy += "\n نام کاربری: $user3  کلمه عبور:  $pass3"
                }

                val msg = "در صورتی که نام کاربری و کلمه عبور را فراموش کرده\u200cاید از قسمت زیر میتوانید مشاهده نمایید.<br><br><br>$textToCopy"
                // The copy action puts only textToCopy on the clipboard, not the lead-in text of
                // msg.
                PopUps.showDefaultPopUp(self, "اطلاعات ورود به حساب کاربری", msg, "کپی", "") {
                    AppUtils.copyToClipboard(self, textToCopy)
                    AppUtils.showToastOnUiThread(this, "اطلاعات ورود به حساب کاربری کپی شد.", Toast.LENGTH_LONG)
                }
            }
        }


        // Runs on every onCreate, so the chain starts again each time the activity is created.
        // Slots cleared by earlier successes are skipped.
        tryFirstAccountLogin()
    }

    override fun onResume() {
        super.onResume()

        // A guest session stays on this screen; only a non-guest logged-in session leaves it.
        // finish() only marks the activity to close, so openStartActivity still runs after it.
        if (!SessionManager.isQuest() && SessionManager.isLoggedIn()) {
            finish()
            ActivitySplash.openStartActivity(this)
        }
    }

    /**
     * Opens ActivitySplash only when a sign-in in the chain set the account-changed flag. It
     * neither finishes this activity nor resets the flag.
     */
    fun proceedToSplashIfCounted() {
        if (ActivityCounter.isAccountChanged()) {
            ActivitySplash.openStartActivity(this)
        }
    }

    // Saved accounts are logged in one after another: first, second, third.
    fun tryFirstAccountLogin() {
        var preferences = SupermarketApp.getPreferences()
        val userName = preferences.getString("LogedUserName", "") + ""
        val password = preferences.getString("LogedPassword", "") + ""

        // A name or password of 4 or fewer characters counts as empty: "abcd" is skipped, "abcde"
        // goes on. The "" default for a missing key also lands here.
        if (userName.length <= 4 || password.length <= 4) {
            trySecondAccountLogin()
            return
        }

        // An account SessionManager already holds needs no request, so the chain moves straight
        // on.
        if (SessionManager.hasAccount(userName)) {
            trySecondAccountLogin()
            return
        }

        // Without a network the chain stops here. The later slots are not tried and
        // proceedToSplashIfCounted is never reached.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, R.string.networkerror)
            return
        }

        // Both listeners below close this dialog, so it is dismissed on success and on failure.
        val dialog = AppUtils.showLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            val result = AppUtils.parseJsonObject(response)
            // The status comes from the "massage" key. Only "logInSuccessful" is handled; any
            // other value just closes the dialog and ends the chain.
            val resultStatus = AppUtils.getStringFromJson(result, "massage")

            val shopCode = Extensions.getJsonString(result, "shop_code")
            val shopName = Extensions.getJsonString(result, "shop_name")
            val token = Extensions.getJsonString(result, "token")
            AppUtils.dismissSafely(dialog)

            when (resultStatus) {
                "logInSuccessful" -> {
                    // Checked again on response, because the account may have been added while the
                    // request was in flight. The toast ends the chain and the slot keeps its
                    // credentials.
                    if (SessionManager.isLoggedIn() && SessionManager.hasAccount(userName)) {
                        AppUtils.showToast(this, R.string.account_already_added)
                        return@Listener
                    }
                    // Clearing the slot keeps this account from being sent again the next time
                    // onCreate runs the chain.
                    preferences.edit().putString("LogedUserName", "").apply()
                    preferences.edit().putString("LogedPassword", "").apply()
                    ActivityCounter.setAccountChanged(true)

                    // Database and currency are dropped before the new user's fields are written.
                    // A guest session is logged out before they are set, not after.
                    SupermarketApp.setDatabase(null)
                    SupermarketApp.setCurrency(null)
                    if (SessionManager.isQuest()) {
                        SessionManager.logout(self)
                    }

                    // Each success overwrites the current user, so after the chain the last
                    // account that signed in is the active one.
                    SessionManager.setUserName(userName)
                    SessionManager.setPassword(password)
                    SessionManager.setShopCode(shopCode)
                    SessionManager.setStoreName(shopName)

                    SupermarketApp.getSync().restart()
                    SessionManager.setLogAsMarketer(false)

                    // Records the account together with its token, then creates a directory named
                    // after the user.
                    SessionManager.addAccount(userName, shopName, password, shopCode, token, false)

                    SupermarketApp.createUserDirectory(userName)
                    SessionManager.setToken(token)

                    PremiumManager.clearPremiumStatus()

                    val settingTable = SettingTable.instance
                    // user_name is written only while empty, so the first account to sign in keeps
                    // it. This must come after setUserName, because it reads the new name back.
                    if (settingTable.getLargeString("user_name", "").length == 0) {
                        settingTable.putString("user_name", SessionManager.getUserName())
                    }
                    // Moves on only after all the session updates above are done.
                    trySecondAccountLogin()
                }
            }
        }

        // A Volley failure closes the dialog and shows the error; the chain stops here.
        val errorListener = Response.ErrorListener { error ->
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, error)
        }

        val jsonObjectRequest = FirstAccountLoginRequest("https://www.shop-app.example/app/supermarket/login/action.php", userName, password, listener, errorListener)
        // Timeout 20000 ms, one retry, backoff multiplier 1, so the retry also waits 20 s. A
        // connection that never answers takes about 40 s before errorListener runs.
        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(20000, 1, 1f))

        SupermarketApp.addRequest(jsonObjectRequest, "")
    }

    /**
     * Same steps as tryFirstAccountLogin, but for the LogedUserName2/LogedPassword2 slot. Every
     * skip and every success hands over to tryThirdAccountLogin.
     */
    fun trySecondAccountLogin() {
        var preferences = SupermarketApp.getPreferences()
        val userName = preferences.getString("LogedUserName2", "") + ""
        val password = preferences.getString("LogedPassword2", "") + ""

        if (userName.length <= 4 || password.length <= 4) {
            tryThirdAccountLogin()
            return
        }

        if (SessionManager.hasAccount(userName)) {
            tryThirdAccountLogin()
            return
        }

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, R.string.networkerror)
            return
        }

        val dialog = AppUtils.showLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            val result = AppUtils.parseJsonObject(response)
            val resultStatus = AppUtils.getStringFromJson(result, "massage")

            val shopCode = Extensions.getJsonString(result, "shop_code")
            val shopName = Extensions.getJsonString(result, "shop_name")
            val token = Extensions.getJsonString(result, "token")
            AppUtils.dismissSafely(dialog)

            when (resultStatus) {
                "logInSuccessful" -> {
                    if (SessionManager.isLoggedIn() && SessionManager.hasAccount(userName)) {
                        AppUtils.showToast(this, R.string.account_already_added)
                        return@Listener
                    }
                    // Clears only the second slot; the first and third are left as they are.
                    preferences.edit().putString("LogedUserName2", "").apply()
                    preferences.edit().putString("LogedPassword2", "").apply()
                    ActivityCounter.setAccountChanged(true)

                    SupermarketApp.setDatabase(null)
                    SupermarketApp.setCurrency(null)
                    if (SessionManager.isQuest()) {
                        SessionManager.logout(self)
                    }

                    SessionManager.setUserName(userName)
                    SessionManager.setPassword(password)
                    SessionManager.setShopCode(shopCode)
                    SessionManager.setStoreName(shopName)

                    SupermarketApp.getSync().restart()
                    SessionManager.setLogAsMarketer(false)

                    SessionManager.addAccount(userName, shopName, password, shopCode, token, false)

                    SupermarketApp.createUserDirectory(userName)
                    SessionManager.setToken(token)

                    PremiumManager.clearPremiumStatus()

                    val settingTable = SettingTable.instance
                    if (settingTable.getLargeString("user_name", "").length == 0) {
                        settingTable.putString("user_name", SessionManager.getUserName())
                    }
                    tryThirdAccountLogin()
                }
            }
        }

        val errorListener = Response.ErrorListener { error ->
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, error)
        }

        // Same endpoint and retry policy as the first slot; only the request class and the
        // credentials differ.
        val jsonObjectRequest = SecondAccountLoginRequest("https://www.shop-app.example/app/supermarket/login/action.php", userName, password, listener, errorListener)
        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(20000, 1, 1f))

        SupermarketApp.addRequest(jsonObjectRequest, "")

    }

    /**
     * The last slot. Skips and success end in proceedToSplashIfCounted instead of another sign-in.
     */
    fun tryThirdAccountLogin() {
        var preferences = SupermarketApp.getPreferences()
        val userName = preferences.getString("LogedUserName3", "") + ""
        val password = preferences.getString("LogedPassword3", "") + ""

        if (userName.length <= 4 || password.length <= 4) {
            proceedToSplashIfCounted()
            return
        }

        if (SessionManager.hasAccount(userName)) {
            proceedToSplashIfCounted()
            return
        }

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, R.string.networkerror)
            return
        }

        val dialog = AppUtils.showLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            val result = AppUtils.parseJsonObject(response)
            val resultStatus = AppUtils.getStringFromJson(result, "massage")

            val shopCode = Extensions.getJsonString(result, "shop_code")
            val shopName = Extensions.getJsonString(result, "shop_name")
            val token = Extensions.getJsonString(result, "token")
            AppUtils.dismissSafely(dialog)

            when (resultStatus) {
                "logInSuccessful" -> {
                    if (SessionManager.isLoggedIn() && SessionManager.hasAccount(userName)) {
                        AppUtils.showToast(this, R.string.account_already_added)
                        return@Listener
                    }
                    // Clears only the third slot, the last one the chain checks.
                    preferences.edit().putString("LogedUserName3", "").apply()
                    preferences.edit().putString("LogedPassword3", "").apply()
                    ActivityCounter.setAccountChanged(true)

                    SupermarketApp.setDatabase(null)
                    SupermarketApp.setCurrency(null)
                    if (SessionManager.isQuest()) {
                        SessionManager.logout(self)
                    }

                    SessionManager.setUserName(userName)
                    SessionManager.setPassword(password)
                    SessionManager.setShopCode(shopCode)
                    SessionManager.setStoreName(shopName)

                    SupermarketApp.getSync().restart()
                    SessionManager.setLogAsMarketer(false)

                    SessionManager.addAccount(userName, shopName, password, shopCode, token, false)

                    SupermarketApp.createUserDirectory(userName)
                    SessionManager.setToken(token)

                    PremiumManager.clearPremiumStatus()

                    val settingTable = SettingTable.instance
                    if (settingTable.getLargeString("user_name", "").length == 0) {
                        settingTable.putString("user_name", SessionManager.getUserName())
                    }
                    // This is the only place a successful chain reaches proceedToSplashIfCounted
                    // after network work. With the flag already set by the earlier sign-ins, the
                    // splash opens.
                    proceedToSplashIfCounted()
                }
            }
        }

        val errorListener = Response.ErrorListener { error ->
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, error)
        }

        val jsonObjectRequest = ThirdAccountLoginRequest("https://www.shop-app.example/app/supermarket/login/action.php", userName, password, listener, errorListener)
        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(20000, 1, 1f))

        SupermarketApp.addRequest(jsonObjectRequest, "")
    }

    /**
     * Adds the sign-in fields to the common parameters from AppUtils.buildRequestParams().
     * userName and password are fixed when the request is built.
     */
    private class FirstAccountLoginRequest(url: String, private val userName: String, private val password: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params.put("action", "signIn")
            params.put("userName", "" + userName)
            params.put("password", "" + password)
            // Sends the device name with every sign-in, next to the credentials.
            params.put("device_model", "" + AppUtils.getDeviceName())
            return params
        }
    }

    /**
     * Same fields and behaviour as FirstAccountLoginRequest; only the class differs.
     */
    private class SecondAccountLoginRequest(url: String, private val userName: String, private val password: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params.put("action", "signIn")
            params.put("userName", "" + userName)
            params.put("password", "" + password)
            params.put("device_model", "" + AppUtils.getDeviceName())
            return params
        }
    }

    /**
     * Same fields and behaviour as FirstAccountLoginRequest; used by the third slot.
     */
    private class ThirdAccountLoginRequest(url: String, private val userName: String, private val password: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params.put("action", "signIn")
            params.put("userName", "" + userName)
            params.put("password", "" + password)
            params.put("device_model", "" + AppUtils.getDeviceName())
            return params
        }
    }

}
