/*
 * Lets the signed-in user edit their name, password, mobile number and profile picture. onCreate
 * builds the form and calls fetchAccount, and the ReadAccountRequest response fills the fields in
 * onAccountLoaded, which is the point where the save button gets its click listener. A tap runs
 * submitEdit, which checks the fields locally and sends an EditAccountRequest. onEditResult then
 * handles the server's reply string and, on success, stores the new password and name in
 * SessionManager. A picture picked through the import dialog comes back cropped in
 * onActivityResult and is kept in croppedBitmap, which EditAccountRequest uploads and the success
 * path writes to the local profile image file.
 */
package tools.activity.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.yalantis.ucrop.UCrop
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityEditMyAccount : ActivityRoot(), View.OnClickListener {

    /**
     * fetchAccount and submitEdit both post to this one endpoint, and the action field each
     * request sets tells the server which operation to run.
     */
    private var serverUrl = "https://www.store-backend.example/app/supermarket/login/action.php"
    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    lateinit var txtUserName: FormFieldView
    lateinit var edtPass: MyEditText
    lateinit var edtMobile: MyEditText
    lateinit var imgUser: ImageView
    lateinit var btnSignIn: View
    /**
     * userName and password are taken from SessionManager in onCreate; EditAccountRequest also
     * reads userName directly from this activity.
     */
    lateinit var userName: String
    lateinit var password: String
    private var progressDialog: Dialog? = null

    /**
     * Handles the readMyAccount reply; dismissing the dialog first means the spinner closes even
     * if parsing below throws.
     */
    private fun onAccountLoaded(response: String) {
        AppUtils.dismissDialog(progressDialog)
        val jsonObject = AppUtils.parseJsonObject(response)
        val name = jsonObject.getString("name")
        val userName = jsonObject.getString("userName")
        val pass = jsonObject.getString("password")
        val mobile = jsonObject.getString("mobile")
        txtUserName.setTextContent(userName)
        edtName.setText(name)
        edtPass.setText(pass)
        edtMobile.setText(mobile)
        // btnSignIn gets its listener only here, after the fields hold the stored values, so
        // nothing can be saved before the account has loaded.
        btnSignIn.setOnClickListener(this)

        SessionManager.loadProfileImage(this, imgUser, false)
    }

    private fun onAccountError(error: VolleyError) {
        AppUtils.dismissDialog(progressDialog)
        AppUtils.showVolleyError(this, error)
    }

    /**
     * A progress dialog is shown only when a request is actually queued, and both callbacks
     * dismiss it; with no network only a toast appears, and the form stays empty with the save
     * button inactive.
     */
    private fun fetchAccount(userName: String, password: String) {
        if (AppUtils.isNetworkConnected()) {
            progressDialog = AppUtils.showProgressDialog(this)
            val url = serverUrl
            val listener = Response.Listener<String> { response -> onAccountLoaded(response) }
            val errorListener = Response.ErrorListener { error -> onAccountError(error) }
            val request = ReadAccountRequest(userName, password, url, listener, errorListener)
            // In Volley's policy the first attempt times out after 10 s and there is one retry; a
            // multiplier of 1.0 doubles the timeout, so the retry waits 20 s.
            request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
            SupermarketApp.addRequest(request, "")
        } else {
            AppUtils.showToastRes(this, R.string.alert_no_network_connection)
        }
    }

    /**
     * The listener captures pass and name from submitEdit, so on success the session stores
     * exactly what was sent; a null reply or any unrecognised string gets the cannot-edit toast,
     * and every non-success branch gives btnSignIn its listener back after submitEdit cleared it.
     */
    private fun onEditResult(pass: String, name: String, response: String?) {
        if (response == null) {
            AppUtils.showToastRes(this, R.string.alert_cannot_edit)
            btnSignIn.setOnClickListener(this)
        } else when (response) {
            "errorInServer" -> {
                AppUtils.showMessage(this, getString(R.string.error_in_server))
                btnSignIn.setOnClickListener(this)
            }
            "editSuccessful" -> {
                SessionManager.setPassword(pass)
                SessionManager.setStoreName(name)
                // RESULT_OK tells the caller the account changed; finish() only schedules
                // teardown, so the image save below still runs in this call.
                setResult(Activity.RESULT_OK, Intent())
                finish()
                // Writes the picture that was just uploaded to the image directory under
                // profileImageName, so the local profile image matches what the server received.
                if (croppedBitmap != null ) {
                    val mBitmap = croppedBitmap!!
                    AppUtils.saveBitmapToFile(mBitmap, (SupermarketApp.getImageDirectory() + SupermarketApp.profileImageName))
                }
            }
            "userNotExist" -> {
                AppUtils.showToastRes(this, R.string.alert_user_not_exists)
                btnSignIn.setOnClickListener(this)
            }
            else -> {
                AppUtils.showToastRes(this, R.string.alert_cannot_edit)
                btnSignIn.setOnClickListener(this)
            }
        }
    }

    /**
     * Network or timeout failures also give the button its listener back, so the user can try
     * again.
     */
    private fun onEditError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
        btnSignIn.setOnClickListener(this)
    }

    /**
     * Checks run in order and stop at the first failure, so only one hint shows at a time and
     * nothing is sent; for example, name "Al" gets the three-character hint, while name "Ali" with
     * password "1234" gets the five-character hint. The mobile field is not checked.
     */
    fun submitEdit() {
        val name = edtName.string
        val pass = edtPass.string
        val mobile = edtMobile.string
        return if (name.length < 1) {
            edtName.showErrorOnUi(getString(R.string.hint_enter_name))
        } else if (name.length < 3) {
            edtName.setHintDescRes(R.string.hint_desc_at_least_three_char)

        } else if (pass.length < 1) {
            edtPass.setHintDescRes(R.string.hint_desc_enter_password)
        } else if (pass.length < 5) {
                edtPass.setHintDescRes(R.string.hint_desc_at_least_five_char)
        } else {
            // Removing the listener stops a second submit while this one is in flight; each
            // failure path in onEditResult and onEditError sets it again.
            btnSignIn.setOnClickListener(null)
            if (AppUtils.isNetworkConnected()) {
                val url = serverUrl
                val listener = Response.Listener<String> { response -> onEditResult(pass, name, response) }
                val errorListener = Response.ErrorListener { error -> onEditError(error) }
                val request = EditAccountRequest( name, this, pass, mobile.toString(), url, listener, errorListener)
                // The first attempt times out after 15 s, and the single retry after 30 s.
                request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
                SupermarketApp.addRequest(request, "")
            } else {
                AppUtils.showToastRes(this, R.string.alert_no_network_connection)
                btnSignIn.setOnClickListener(this)
                return
            }
        }
    }

    /**
     * Only a successful crop that returns data is handled; a cancelled crop leaves croppedBitmap
     * and the shown picture unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val resultUri = UCrop.getOutput(data)

                isImageCropped = true

                // Decodes the cropped image from its output Uri; EditAccountRequest sends this
                // bitmap with the next save.
                croppedBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                imgUser.setImageBitmap(croppedBitmap)
            }
        }
    }

    /**
     * btnSignIn is the only view given this listener, so any other id does nothing.
     */
    override fun onClick(v: View) {
        return when (v.id) {
            R.id.btnSignIn -> submitEdit()
            else -> {
            }
        }
    }

    /**
     * Views are added to lytAll in creation order, so the form reads picture, name, user name,
     * password, mobile; fetchAccount comes last because onAccountLoaded writes into these views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_only_root)
        setTitle(getString(R.string.edit_my_account))
        titleResId = R.string.drawerItem_my_profile
        btnSignIn = findViewById(R.id.btnSignIn)
        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.bottomView1).visibility = View.INVISIBLE
        userName = SessionManager.getUserName()
        password = SessionManager.getPassword()
        disableSwipeRefresh()
        // Tapping the picture opens the import dialog, and the cropped result returns through
        // onActivityResult.
        imgUser = MyImageView(self, lytAll, onClick = { PopUps.showImportImageDialog(this) }).img
        edtName = MyEditText(self, lytAll, "", getString(R.string.enter_your_name), true, maxLength = 30)
        txtUserName = FormFieldView(self, lytAll, "", true, title = getString(R.string.enter_user_name), maxLength = 50)
        txtUserName.input.tag = "en"
        edtPass = MyEditText(self, lytAll, "", getString(R.string.enter_password), true, maxLength = 30)
        edtPass.editText.tag = "en"
        edtPass.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtMobile = MyEditText(self, lytAll, "", getString(R.string.enter_mobile), true, inputType = MyEditText.integerMode, maxLength = 30)
        fetchAccount(userName, password)
        AppUtils.setWindowDecorStyle(window.decorView as ViewGroup)
    }
}
