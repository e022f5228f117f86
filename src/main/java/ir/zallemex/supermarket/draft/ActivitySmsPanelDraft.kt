/*
 * Lets an admin edit the header and footer text placed around three server-supplied SMS bodies
 * (sale, receipt and debt), preview each full message live, and send the draft to the server for
 * approval. onCreate checks admin rights, builds three collapsible sections and calls loadDraft,
 * which posts a "get" action; onDraftLoaded then fills the fields, the length limit, the bodies
 * and a status line per section. The save button goes through onExitConfirmed, which posts a "set"
 * action built by the inner request class, and onSaveResponse handles the reply. The body strings
 * and maxLength written by the load are read later by the three refresh methods.
 */
package ir.zallemex.supermarket.draft

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions

import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityViewAccount
import tools.activity.login.SessionManager
import tools.custom_views.CaptionBar
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivitySmsPanelDraft : ActivityRoot() {

    /**
     * Outer container for every section; loadDraft hides it and only a successful load shows it
     * again, so after a load error the form stays hidden.
     */
    lateinit var lytAll: LinearLayout


    lateinit var edtSellHeader: MyEditText
    lateinit var edtSellFooter: MyEditText
    lateinit var chkAttachDebtForSell: CheckBox
    lateinit var chkAttachLink: CheckBox
    lateinit var chkAttachDebtForRecive: CheckBox


    lateinit var edtReciveHeader: MyEditText
    lateinit var edtReciveFooter: MyEditText

    lateinit var edtDebtHeader: MyEditText
    lateinit var edtDebtFooter: MyEditText


    lateinit var txtSellPattern: TextView
    lateinit var txtSellStatus: TextView
    lateinit var txtRecivePattern: TextView
    lateinit var txtReciveStatus: TextView
    lateinit var txtDebtPattern: TextView
    lateinit var txtDebtStatus: TextView

    /**
     * Starting limit given to each edit box as it is built in onCreate; onDraftLoaded replaces it
     * with the server's "max_lenght" value and pushes that to all six boxes.
     */
    private var maxLength = 35

    /**
     * Fixed middle part of each preview, taken from the server's "sell_body", "recive_body" and
     * "debt_body"; it stays empty until the first successful load, so the previews show only
     * header and footer until then.
     */
    private var sellBody = ""
    private var reciveBody = ""
    private var debtBody = ""


    /**
     * Saving simply reuses the exit-confirmation path, so the bottom button and a confirmed exit
     * send the same save request.
     */
    private fun onSaveClicked(v: View?) {
        onExitConfirmed()
    }

    private fun onRefreshRequested() {
        loadDraft()
    }


    /**
     * Nested rather than inner, so it cannot read the activity's views; it sends only the action
     * name and the session credentials on top of the common parameters from AppUtils.
     */
    class DraftLoadRequest(
        listener: Response.Listener<String?>?,
        errorListener: Response.ErrorListener?
    ) : JsonPostRequest(
        Request.Method.POST,
        "https://www.sms-backend.example/app/supermarket/sms.php", listener, errorListener
    ) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = AppUtils.buildRequestParams()

            params["action"] = "get_sms_panel_draft"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password

            return params
        }

    }

    /**
     * Handles the reply to the load request: a plain "error" body shows a popup and closes the
     * screen; otherwise the reply is parsed as JSON and each section is filled from its own
     * sub-object. The length limit is applied and the previews rebuilt before the sections are
     * read.
     */
    private fun onDraftLoaded(wait: Dialog, response: String?) {

        swipeRefresh.isRefreshing = false

        AppUtils.dismissSafely(wait)

        if (response == "error") {

            val title = getString(R.string.dlg_title_error)
            val message = getString(R.string.error_in_server)

            PopUps.showDefaultPopUp(this, title, message)

            finish()

            return
        }



        lytAll.visibility = View.VISIBLE

        swipeRefresh.isRefreshing = false


        val json = AppUtils.parseJsonObject(response!!)


        maxLength = Extensions.getJsonInt(json, "max_lenght")

        sellBody = Extensions.getJsonString(json, "sell_body")
        reciveBody = Extensions.getJsonString(json, "recive_body")
        debtBody = Extensions.getJsonString(json, "debt_body")


        edtSellHeader.setMaxLenght(maxLength)
        edtReciveHeader.setMaxLenght(maxLength)
        edtDebtHeader.setMaxLenght(maxLength)

        edtSellFooter.setMaxLenght(maxLength)
        edtReciveFooter.setMaxLenght(maxLength)
        edtDebtFooter.setMaxLenght(maxLength)


        refreshSellPattern()
        refreshRecivePattern()
        refreshDebtPattern()


        var isSell = false

        // Each section gives its header and footer, an "is_valid" flag, an optional "message" and
        // its attach flags; the sale section alone carries "attach_link".
        val jsonSell = AppUtils.getJsonObject(json, "sell")


        // a section longer than an empty object means a draft was saved for it
        if (jsonSell.toString().length > 5) {

            isSell = true

            edtSellHeader.setText(Extensions.getJsonString(jsonSell, "header"))
            edtSellFooter.setText(Extensions.getJsonString(jsonSell, "footer"))

        }

        // Read even when the section is empty; the status chain below tests the saved flag first,
        // so these values only count once a draft exists.
        val sellValid = Extensions.getJsonString(jsonSell, "is_valid")

        val sellMessage = Extensions.getJsonString(jsonSell, "message")

        // Here the attach flags are compared in two ways, the link as an integer equal to 1 and
        // the debt flag as the string "1".
        val attachLink = Extensions.getJsonInt(jsonSell, "attach_link") == 1
        chkAttachLink.setCheckedImmediately(attachLink)

        chkAttachDebtForSell.setCheckedImmediately(Extensions.getJsonString(jsonSell, "attach_debt") == "1")


        // The status text is first reset to the preview's colour, so a green set by an earlier
        // load does not carry over when the state has changed.
        txtSellStatus.setTextColor(txtSellPattern.textColors)
        // Status order: no saved draft shows the instructions; is_valid "1" shows approved in
        // green; "0" shows not approved; any other value shows the server message if there is one,
        // or else a blank line. For example, is_valid "" with message "x" shows "x".
        if (!isSell) {

            txtSellStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")

        } else if (sellValid == "1") {


            // Only the approved state sets a colour; the other branches keep the default colour
            // applied before the checks.
            txtSellStatus.text = Html.fromHtml(Extensions.cleanText("تایید شده"))
            txtSellStatus.setTextColor(getColorCompat(R.color.colorGreen))


        } else if (sellValid == "0") {


            txtSellStatus.text = Html.fromHtml(Extensions.toLatinDigits(Extensions.cleanText("تایید نشده")))


        } else if (sellMessage.isNotEmpty()) {


            txtSellStatus.text = Html.fromHtml(Extensions.cleanText(Extensions.toLatinDigits(sellMessage)))


        } else {

            txtSellStatus.text = ""
        }


        var isRecive = false


        // Same handling as the sale section, without the link checkbox.
        val jsonRecive = AppUtils.getJsonObject(json, "recive")


        if (jsonRecive.toString().length > 5) {

            isRecive = true

            edtReciveHeader.setText(Extensions.getJsonString(jsonRecive, "header"))
            edtReciveFooter.setText(Extensions.getJsonString(jsonRecive, "footer"))

        }

        val reciveValid = Extensions.getJsonString(jsonRecive, "is_valid")

        val reciveMessage = Extensions.getJsonString(jsonRecive, "message")

        // The flag is read from "attach_debt" in the reply but sent back on save as
        // "debt_in_recive"; the sale section uses "debt_in_sell" in the same way.
        chkAttachDebtForRecive.setCheckedImmediately(Extensions.getJsonString(jsonRecive, "attach_debt") == "1")


        txtReciveStatus.setTextColor(txtRecivePattern.textColors)
        if (!isRecive) {

            txtReciveStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")

        } else if (reciveValid == "1") {


            txtReciveStatus.text = Html.fromHtml(Extensions.cleanText("تایید شده"))
            txtReciveStatus.setTextColor(getColorCompat(R.color.colorGreen))


        } else if (reciveValid == "0") {


            txtReciveStatus.text = Html.fromHtml(Extensions.toLatinDigits(Extensions.cleanText("تایید نشده")))


        } else if (reciveMessage.isNotEmpty()) {


            txtReciveStatus.text = Html.fromHtml(Extensions.cleanText(Extensions.toLatinDigits(reciveMessage)))


        } else {

            txtReciveStatus.text = ""
        }


        var isDebt = false

        // The debt section has no checkbox, so only its texts and status are read.
        val jsonDebt = AppUtils.getJsonObject(json, "debt")


        if (jsonDebt.toString().length > 5) {

            isDebt = true

            edtDebtHeader.setText(Extensions.getJsonString(jsonDebt, "header"))
            edtDebtFooter.setText(Extensions.getJsonString(jsonDebt, "footer"))

        }

        val debtValid = Extensions.getJsonString(jsonDebt, "is_valid")

        val debtMessage = Extensions.getJsonString(jsonDebt, "message")


        txtDebtStatus.setTextColor(txtDebtPattern.textColors)
        if (!isDebt) {

            txtDebtStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")

        } else if (debtValid == "1") {


            txtDebtStatus.text = Html.fromHtml(Extensions.cleanText("تایید شده"))
            txtDebtStatus.setTextColor(getColorCompat(R.color.colorGreen))


        } else if (debtValid == "0") {


            txtDebtStatus.text = Html.fromHtml(Extensions.toLatinDigits(Extensions.cleanText("تایید نشده")))


        } else if (debtMessage.isNotEmpty()) {


            txtDebtStatus.text = Html.fromHtml(Extensions.cleanText(Extensions.toLatinDigits(debtMessage)))


        } else {


            txtDebtStatus.text = ""
        }


    }

    /**
     * On a network failure the wait dialog is closed and the Volley error shown, but the screen
     * stays open with the form still hidden; pulling to refresh calls loadDraft again.
     */
    private fun onDraftLoadError(wait: Dialog, error: VolleyError) {

        swipeRefresh.isRefreshing = false

        AppUtils.dismissSafely(wait)

        AppUtils.showVolleyError(this, error)

    }


    /**
     * Inner, so getParams reads the current edit texts and checkbox states at the moment the
     * request asks for its parameters, not when the object is built.
     */
    private inner class MyJsonPostRequest(
        listener: Response.Listener<String?>?,
        errorListener: Response.ErrorListener?
    ) : JsonPostRequest(
        Request.Method.POST,
        "https://www.sms-backend.example/app/supermarket/sms.php", listener, errorListener
    ) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = AppUtils.buildRequestParams()

            params["action"] = "set_sms_panel_draft"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password


            params["sell_header"] = edtSellHeader.string
            params["sell_footer"] = edtSellFooter.string
            // Each checkbox is sent as "1" or "0"; a hidden link checkbox still sends its checked
            // state.
            params["debt_in_sell"] = if (chkAttachDebtForSell.isChecked) "1" else "0"

            params["attach_link"] = if (chkAttachLink.isChecked) "1" else "0"

            params["recive_header"] = edtReciveHeader.string
            params["recive_footer"] = edtReciveFooter.string
            params["debt_in_recive"] = if (chkAttachDebtForRecive.isChecked) "1" else "0"


            params["debt_header"] = edtDebtHeader.string
            params["debt_footer"] = edtDebtFooter.string


            return params
        }

    }

    /**
     * Checks the reply in order: the plain text "error", then "phone_number_not_verified", and
     * only then parses JSON; anything other than result "successful" shows the server's message,
     * or the generic server error when that message is empty. On an error the screen stays open so
     * the edits are not lost.
     */
    private fun onSaveResponse(wait: Dialog, response: String?) {

        AppUtils.dismissSafely(wait)


        swipeRefresh.isRefreshing = false


        if (response == "error") {

            val title = getString(R.string.dlg_title_error)
            val message = getString(R.string.error_in_server)

            PopUps.showDefaultPopUp(this, title, message)


            return

        }



        if (response == "phone_number_not_verified"){


            val title = getString(R.string.dlg_title_error)
            val message = "شماره موبایل شما در حساب کاربری تایید نشده. لطفا شماره موبایل خود را تایید کنید و دوباره تلاش کنید."

            // The button label leads to the account screen through onYes, so the user can verify
            // the phone number and then save again.
            PopUps.showDefaultPopUp(this, title, message,
                "برو به حساب کاربری", "",
                onYes = {

                    openAccountView()
                })

            return
        }



        val json = AppUtils.parseJsonObject(response!!)


        val result = Extensions.getJsonString(json, "result")
        val message = Extensions.getJsonString(json, "message")

        if (result != "successful") {



            val title = getString(R.string.dlg_title_error)
            val message2 = if (message.isNotEmpty()) message else getString(R.string.error_in_server)

            PopUps.showDefaultPopUp(this, title, message2)

            return

        }


        // The screen closes first, and the success popup is shown through runOnTopActivity on
        // whichever activity is then on top instead of on this one.
        finish()

        ActivityRoot.runOnTopActivity { activity: Activity ->

            PopUps.showDefaultPopUp(
                activity,
                getString(R.string.dlg_title_confirm),
                "پیش نویس با موفقیت ذخیره شد.\nلطفا تا تایید قالب منتظر بمانید."
            )
        }



    }

    private fun openAccountView(){

        val intent = Intent(this, ActivityViewAccount::class.java)

        startActivity(intent)


    }

    private fun onSaveError(wait: Dialog, error: VolleyError) {

        AppUtils.dismissSafely(wait)

        AppUtils.showVolleyError(this, error)

    }

    /**
     * Shows a wait dialog and hides the form until the reply arrives; both the first load in
     * onCreate and pull-to-refresh come through here.
     */
    fun  loadDraft(){

        val wait = AppUtils.showWaitDialog(this)

        lytAll.visibility = View.GONE


        val request = DraftLoadRequest(
            { response: String? ->
                onDraftLoaded(
                    wait,
                    response
                )
            })
        { error: VolleyError -> onDraftLoadError(wait, error) }

        // Volley's retry policy with a 180000 ms timeout and zero retries, so a slow server gets
        // up to three minutes and a failed request is never resent automatically.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                180000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        SupermarketApp.addToRequestQueue(request, "")


    }


    /**
     * Sends every field in one request; this runs both from the save button and from whatever exit
     * confirmation ActivityRoot shows.
     */
    override fun onExitConfirmed() {

        val wait = AppUtils.showWaitDialog(this)


        val request = MyJsonPostRequest(
            { response: String? ->
                onSaveResponse(
                    wait,
                    response
                )
            })
        { error: VolleyError -> onSaveError(wait, error) }

        request.setRetryPolicy(
            DefaultRetryPolicy(
                180000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        SupermarketApp.addToRequestQueue(request, "")


    }

    /**
     * The preview is header, server body and footer, each on its own line; with header "A", body
     * "B" and footer "C" the text is "A\nB\nC". The sale and receipt methods below build theirs
     * the same way.
     */
    fun refreshDebtPattern(){

        txtDebtPattern.text = edtDebtHeader.string +"\n"+ debtBody+ "\n"+ edtDebtFooter.string


    }

    fun refreshRecivePattern(){

        txtRecivePattern.text = edtReciveHeader.string +"\n"+ reciveBody+ "\n"+ edtReciveFooter.string


    }

    fun refreshSellPattern(){

        txtSellPattern.text = edtSellHeader.string +"\n"+ sellBody+ "\n"+ edtSellFooter.string


    }
    /**
     * When the isImageCropped flag from ActivityRoot is set, back opens the exit dialog instead of
     * leaving, which lets the user save through onExitConfirmed.
     */
    override fun onBackPressed() {

       if (isImageCropped){

           showExitDialog()

           return
       }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_p_5_scroll)


        lytAll = findViewById<View>(R.id.lytAll) as LinearLayout


        setPageTitle("متن پیش نویس سامانه پیامکی")
        setTitleResId(R.string.dlg_title_confirm)


        bottomView.txtRight.visibility = (View.GONE)



        // The check runs before any field is built; on the early return the lateinit views stay
        // unset and loadDraft is never called.
        if (!MarketerPermissions.isAdmin()) {

            showErrorAndFinish()

            return
        }


        ViewFactory.createTextView(self, lytAll,
            Extensions.cleanText("ابتدا موارد زیر را مطالعه نمایید."),
            gravity = Gravity.START)


        val textInfo = getString(R.string.strService_sms_need_info)

        val txtInfo = ViewFactory.createTextView(self, lytAll, textInfo, gravity = Gravity.START)

        // Size and padding come from numeric resource ids passed directly to the AppUtils helpers.
        txtInfo.textSize = AppUtils.getDimensionDp(2131165205)
        txtInfo.setBackgroundResource(R.drawable.shap_green_blur_down)

        val padding = AppUtils.getDimensionPx(2131165216).toInt()
        txtInfo.setPadding(padding, padding, padding, padding)


        val edtSellTitle: String = getString(2131953871)


        val c1 = CollapsibleLayout(this, lytAll, title = edtSellTitle, expanded = true)


        // Built with the default maxLength of 35, since the server limit is not known yet;
        // onDraftLoaded applies the real limit later.
        edtSellHeader = MyEditText(
            self, c1.lytBody, "",
            "ابتدای پیامک",
            inputType = 3,
            maxLength = maxLength
        )

        edtSellFooter = MyEditText(
            self, c1.lytBody, "",
            "انتهای پیامک",
            inputType = 3,
            maxLength = maxLength
        )


        // Default sample texts so the preview has content before the load; a section the server
        // returns with a saved draft overwrites them, while an empty section keeps them.
        edtSellHeader.setText("با تشکر از خرید شما")

        edtSellFooter.setText("فروشگاه سیب - 0912345678")


        chkAttachDebtForSell = ViewFactory.createCheckBox(this, c1.lytBody, "ضمیمه کردن بدهی کلی")


        chkAttachLink = ViewFactory.createCheckBox(this, c1.lytBody, "ضمیمه کردن لینک فاکتور")

        // The link checkbox is hidden on servers that are not premium, though its state is still
        // sent on save.
        if (!PremiumManager.isPremiumServer()){

            chkAttachLink.visibility = View.GONE
        }

        CaptionBar(this, c1.lytBody, color = getColorCompat(2131100472))

        ViewFactory.createTextView(this, c1.lytBody, Extensions.cleanText("نمونه پیامک فروش: "))


        txtSellPattern = ViewFactory.createTextView(this, c1.lytBody, "")


        CaptionBar(this, c1.lytBody, color = getColorCompat(2131100472))


        txtSellStatus = ViewFactory.createTextView(this, c1.lytBody, "", gravity = Gravity.CENTER)


        // Any edit to the header or footer rebuilds the sale preview, so it always shows the
        // current text around the last loaded body.
        edtSellHeader.setWorkWatcher {

            refreshSellPattern()
        }


        edtSellFooter.setWorkWatcher {

            refreshSellPattern()
        }


        val edtReciveTitle: String = getString(R.string.sms_panel_recive_header)


        val c2 = CollapsibleLayout(this, lytAll, title = edtReciveTitle, expanded = true)


        edtReciveHeader = MyEditText(
            self, c2.lytBody, "",
            "ابتدای پیامک",
            inputType = 3,
            maxLength = maxLength
        )

        edtReciveFooter = MyEditText(
            self, c2.lytBody, "",
            "انتهای پیامک",
            inputType = 3,
            maxLength = maxLength
        )

        edtReciveHeader.setText("با تشکر از پرداخت شما")

        edtReciveFooter.setText("فروشگاه سیب - 0912345678")


        chkAttachDebtForRecive = ViewFactory.createCheckBox(this, c2.lytBody, "ضمیمه کردن بدهی کلی")

        CaptionBar(this, c2.lytBody, color = getColorCompat(2131100472))


        ViewFactory.createTextView(this, c2.lytBody, Extensions.cleanText("نمونه پیامک دریافت: "))


        txtRecivePattern = ViewFactory.createTextView(this, c2.lytBody, "")


        CaptionBar(this, c2.lytBody, color = getColorCompat(2131100472))


        txtReciveStatus = ViewFactory.createTextView(this, c2.lytBody, "", gravity = Gravity.CENTER)


        edtReciveHeader.setWorkWatcher {

            refreshRecivePattern()
        }


        edtReciveFooter.setWorkWatcher {
            refreshRecivePattern()

        }


        val edtDebtTitle: String = getString(R.string.sms_panel_debt_header)


        val c3 = CollapsibleLayout(this, lytAll, title = edtDebtTitle, expanded = true)


        edtDebtHeader = MyEditText(
            self, c3.lytBody, "",
            "ابتدای پیامک",
            inputType = 3,
            maxLength = maxLength
        )

        edtDebtFooter = MyEditText(
            self, c3.lytBody, "",
            "انتهای پیامک",
            inputType = 3,
            maxLength = maxLength
        )


        edtDebtHeader.setText("با تشکر از شما")

        edtDebtFooter.setText("فروشگاه سیب - 0912345678")

        ViewFactory.createTextView(this, c3.lytBody, Extensions.cleanText("نمونه پیامک مانده حساب: "))


        txtDebtPattern = ViewFactory.createTextView(this, c3.lytBody, "")


        CaptionBar(this, c3.lytBody, color = getColorCompat(2131100472))


        txtDebtStatus = ViewFactory.createTextView(this, c3.lytBody, "", gravity = Gravity.CENTER)


        // Here the footer watcher is registered before the header watcher; both rebuild the same
        // debt preview, so the order has no effect.
        edtDebtFooter.setWorkWatcher {
            refreshDebtPattern()

        }


        edtDebtHeader.setWorkWatcher {

            refreshDebtPattern()
        }


        bottomView.cardView.setOnClickListener { v: View? ->
            onSaveClicked(v)
                }


        // Called after every view is built, because onDraftLoaded writes into all the edit boxes,
        // checkboxes and text views.
        loadDraft()

        // A pull to refresh runs the load again, which redoes the sections from the server and
        // overwrites edits that were not saved.
        swipeRefresh.setOnRefreshListener { onRefreshRequested() }

    }



}
