/*
 * Builds the sign-up form for a new store account, checks its fields locally and posts them to the
 * server; on success the returned shop code and token become the current session and the account
 * is added to the saved list. onCreate closes the screen while a sync is running or when the
 * saved-account limit is reached; otherwise it builds an image picker, five fields and a button
 * inside lytAll. submitSignUp checks the fields in order and sends an AddUserRequest, whose
 * getParams reads the activity's cropped image only when Volley builds the body. Replies go to
 * onSignUpResponse, keyed on the "massage" field, and network failures go to onSignUpError.
 */
package tools.activity.login

import android.os.Bundle
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AnimationHelper
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivitySignUp : ActivityRoot() {
    /**
     * The field views are assigned in onCreate before the button is created, so submitSignUp
     * always finds them set; onCreate's early returns leave them unassigned, but the button that
     * calls submitSignUp does not exist then.
     */
    lateinit var edtName: MyEditText
    lateinit var edtUserName: MyEditText
    lateinit var edtPass1: MyEditText
    lateinit var edtPass2: MyEditText
    lateinit var edtMobile: MyEditText
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_act_signup)
        setToolbarTitle(getString(R.string.create_account))
        titleResId = R.string.hint_login
        disableSwipeRefresh()

        // Starting a new account during a sync is refused: the popup is shown, the activity
        // finishes, and no view is built.
        if (SupermarketApp.getSync().isSynchronizing()) {
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.s_define_num),
                getString(R.string.title_sync)
            )
            finish()
            return
        }

        // Compares the number of entries in the saved-account list with ten; onSignUpResponse
        // checks the same limit again with >= once the server confirms.
        if (SessionManager.getAccountCount() == 10) {
            AppUtils.showToastRes(this, R.string.maximum_store_limit)
            finish()
            return
        }


        lytAll = findViewById(R.id.lyt_all)
        disableSwipeRefresh()


        bottomView.hide()

        // Tapping the image opens the import dialog; the view is kept in img, and the cropped
        // result is read later through croppedBitmap by AddUserRequest.getParams.
        val imgMarketer = MyImageView(
            self,
            lytAll,
            onClick = { PopUps.showImportImageDialog(this) }
        )
        img = imgMarketer.img

        edtName = MyEditText(self, lytAll, hint = getString(R.string.field_store_name), imeAction = true, maxLength = 30)
        edtUserName = MyEditText(self, lytAll, hint = getString(R.string.desc_insert_username), imeAction = true, maxLength = 20)
        edtPass1 = MyEditText(self, lytAll, hint = getString(R.string.hint_login_pass), imeAction = true, maxLength = 20)
        edtPass2 =
            MyEditText(
                self,
                lytAll,
                hint = getString(R.string.repeat_password),
                imeAction = true,
                maxLength = 20
            )

        // The mobile value has integer input mode and a 50-character cap, and submitSignUp sends
        // it exactly as typed, including when it is empty.
        edtMobile =
            MyEditText(self, lytAll, hint = getString(R.string.field_mobile), imeAction = true, inputType = MyEditText.integerMode, maxLength = 50)


        // Sign-up button
        MyBtn(this, lytAll,
            title = getString(R.string.create_account),
            marginTop = AppUtils.getDimensionPx(R.dimen.padding_20),
            marginBottom = AppUtils.getDimensionPx(R.dimen.padding_20),
            onClick = { submitSignUp() })


        // Focus starts on the store name, the first field that submitSignUp checks.
        edtName.requestFocus()



    }


    /**
     * The checks run in a fixed order, and the first one that fails writes its hint into its field
     * and returns, so only one problem is reported at a time; for example, user name "ab c" stops
     * at the space check and never reaches the length check.
     */
    fun submitSignUp() {

            if (!AppUtils.isNetworkConnected()) {
                bottomView.showCenterTextOnUiThread()
                bottomView.setError(getString(R.string.no_internet_connection))
                AppUtils.showToastRes(this, R.string.check_internet_connection)
                return
            }

            val shopName = edtName.string
            val userName = edtUserName.string
            val pass1 = edtPass1.string
            val pass2 = edtPass2.string
            val mobile = edtMobile.string

            // An empty store name gets the "enter" hint, and one or two characters get the
            // "invalid" hint; "ab" passes the first check and fails the second.
            if (shopName.length < 1) {
                edtName.setHintDescRes(R.string.enter_store_name)
                return
            }

            if (shopName.length < 3) {
                edtName.setHintDescRes(R.string.invalid_store_name)
                return
            }

            if (userName.length < 1) {
                edtUserName.setHintDescRes(R.string.enter_username)
                return
            }


            // Spaces are checked before the pattern so that a name with spaces gets the specific
            // space message and not the general invalid one.
            if (userName.contains(" ")) {
                edtUserName.setHintDescRes(R.string.desc_error_space_in_username)
                return
            }

            // Only ASCII letters, digits and underscore are allowed; this runs before the length
            // check, so "a-b" reports invalid and not short.
            if (!userName.matches("[a-zA-Z0-9_]+".toRegex())) {
                edtUserName.setHintDescRes(R.string.desc_invalid_username)
                return
            }

            // A user name must have 5 to 20 characters; the upper bound comes from the field's
            // maxLength.
            if (userName.length < 5) {
                edtUserName.setHintDescRes(R.string.desc_short_username)
                return
            }

            if (pass1.length < 1) {
                edtPass1.setHintDescRes(R.string.hint_enter_password)
                return
            }

            // The password uses the same character set as the user name and the same minimum of 5
            // characters.
            if (!pass1.matches("[a-zA-Z0-9_]+".toRegex())) {
                edtPass1.setHintDescRes(R.string.hint_invalid_password)
                return
            }

            if (pass1.length < 5) {
                edtPass1.setHintDescRes(R.string.hint_short_password)
                return
            }

            // The repeat is compared by exact string equality, and only after pass1 has passed
            // every check.
            if (pass1 != pass2) {
                edtPass2.setHintDescRes(R.string.passwords_not_match)
                return
            }

            // The listener captures the values checked here, so the response handler stores what
            // was sent even if the fields are edited while the request is in flight.
            val listener = Response.Listener<String> { onSignUpResponse(userName, pass1, shopName, it) }
            val errorListener = Response.ErrorListener { onSignUpError(it) }

            val request = AddUserRequest(
                    "https://www.supermarket-app.example/app/supermarket/login/action.php", shopName, userName, pass1, mobile
                    , this@ActivitySignUp
                    , listener = listener, errorListener = errorListener)
            // A 10-second timeout with one retry and backoff multiplier 1, so the retry also waits
            // 10 seconds.
            request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1f))
            SupermarketApp.addRequest(request, "")
        
    }

    /**
     * Carries the checked field values and the activity as the POST form; the activity reference
     * exists so that getParams can reach its cropped image.
     */
    class AddUserRequest(
        url: String,
        private val name: String,
        private val userName: String,
        private val pass: String,
        private val mobile: String,
        private val activity: ActivitySignUp,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        url,
        listener,
        errorListener
    ) {
        /**
         * Starts from the common parameters built by AppUtils.buildRequestParams and adds action
         * "add_user" and the form fields; email is always sent empty.
         */
        override fun getParams(): MutableMap<String, String> {
            val map = AppUtils.buildRequestParams()

            map["action"] = "add_user"
            map["name"] = "$name"
            map["email"] = ""
            map["userName"] = "$userName"
            map["pass"] = "$pass"
            map["mobile"] = mobile
            map["device_model"] = "" + AppUtils.getDeviceName()

            // The image is attached only if croppedBitmap is set at the time Volley calls
            // getParams; it is sent as JPEG at quality 80, base64-encoded.
            if (activity.croppedBitmap != null) {
                map["base64string"] = AppUtils.encodeBitmapToBase64(
                		activity.croppedBitmap!!,
                        android.graphics.Bitmap.CompressFormat.JPEG, 80)
            }


            return map
        }
    }

    /**
     * Branches on the server's "massage" value; any string not listed here shows the
     * undefined-error message.
     */
    private fun onSignUpResponse(userName: String, pass1: String, name: String, data: String) {

        val respObj = AppUtils.parseJsonObject(data)
        val msg = Extensions.getJsonString(respObj, "massage")
        when (msg) {
            "signInSuccessful" -> {

                // The account limit is checked a second time here, because the session may have
                // changed after the form was opened.
                if (SessionManager.isLoggedIn() && SessionManager.getAccountCount() >= 10) {
                    AppUtils.showToastRes(this, R.string.maximum_store_limit)
                    finish()
                    return
                }

                // Clears the cached database, currency and premium status so that the next screen
                // reloads for the new account.
                SupermarketApp.setDatabase(null)
                SupermarketApp.setCurrency(null)

                PremiumManager.clearPremiumStatus()

                // For the "Quest" user, logout may start another activity and restore a saved
                // account; the session values written below overwrite whatever it restored.
                if (SessionManager.isQuest()) {
                    SessionManager.logout(self)
                }


                // A new sign-up is never a marketer session; addAccount puts this account at the
                // front of the saved list.
                SessionManager.setLogAsMarketer(false)
                val shopCode = Extensions.getJsonString(respObj, "shop_code")
                val token = Extensions.getJsonString(respObj, "token")
                SessionManager.setUserName(userName)
                SessionManager.setPassword(pass1)
                SessionManager.setShopCode(shopCode)
                SessionManager.setToken(token)
                SessionManager.setStoreName(name)
                SessionManager.addAccount(userName, edtName.string, pass1, shopCode, token, false)
                SupermarketApp.createUserDirectory(userName)

                // Writes user_name into SettingTable only when no value is stored there, so an
                // existing value is kept.
                val settingTable = SettingTable
				val value = settingTable.getLargeString("user_name", "")
                if (value.isEmpty())
                    settingTable.putString("user_name", SessionManager.getUserName())

                finish()
            }

            "userNameExist" -> {
                // The name is taken, so the form stays open with the field animated and hinted for
                // a new attempt.
                AnimationHelper.playLoadedAnimation(self, edtUserName)
                edtUserName.setHintDescRes(R.string.desc_already_username_exist)

                bottomView.showCenterTextOnUiThread()
            }

            "errorInServer" -> {
                AppUtils.showMessage(this, getString(R.string.text_error_in_server))

                bottomView.showCenterTextOnUiThread()
            }
            else -> {
                AppUtils.showMessage(this, getString(R.string.text_undefined_error))

                bottomView.showCenterTextOnUiThread()
            }
        }
    }

    /**
     * Network or HTTP failures end here; the error is shown and the bottom view is put back to its
     * text state.
     */
    private fun onSignUpError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)

        bottomView.showCenterTextOnUiThread()
    }


}
