/*
 * Shows the SMS panel: a paged list of sent messages loaded from the server, a remaining-credit
 * line, and buttons to open the draft screen or pick persons who are then sent a balance SMS one
 * at a time. loadSmsList posts the current page, skips any message whose id is already in
 * messages, raises page and refreshes SmsAdapter. The adapter's extra last row loads the next
 * page, while swipe-to-refresh clears the list and starts again at page 0. Tapping a message row
 * calls loadCheckSms, which fetches that single message and shows its details in a popup. Sending
 * works through selectedPersons from the front and removes each person only after SmsPanel reports
 * success, so a failed run can resume with those still left.
 */
package tools.sms_panel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import v0.SheetDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import network.JsonPostRequest
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList

class ActivitySmsPanel : ActivityRoot() {

    /**
     * Collects every page loaded so far. Duplicate messageIds are dropped when a page is merged,
     * and the adapter reads this list directly by position.
     */
    val messages = ArrayList<SmsMessage>()
    /**
     * Index of the next page to request, sent as the part parameter. It rises by one only after a
     * successful response and goes back to 0 only in resetAndReload.
     */
    var page = 0
        private set
    /**
     * Ids of persons still waiting for a balance SMS. The send loop removes the head after each
     * success, and closing the send dialog empties the list, which stops the loop.
     */
    lateinit var selectedPersons : ArrayList<Long>


    // UI
    lateinit var txtRemining: TextView
    lateinit var lytAll : LinearLayout
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: SmsAdapter

    // ---------------- MODEL ----------------
    class SmsMessage {
        var messageId: Long = 0
        var messageText: String = ""
        var mobile: String = ""
        var draftKey: String = ""
        var cost: Double = 0.0
        /**
         * Treated as seconds by the display code, which multiplies by 1000 before formatting; 0
         * means not set.
         */
        var sendDateTime: Long = 0L
        var deliveryDateTime: Long = 0L
        /**
         * Numeric state from the list response. loadCheckSms reads the same key as a string for
         * its popup, and no list row shows it.
         */
        var deliveryState: Int = 0
        var personId: Long = 0
    }

    // ---------------- REFRESH ----------------
    private fun resetAndReload() {
        // Clearing first is needed because loadSmsList skips ids that are already present; without
        // it, refreshed messages would be dropped and the old objects would keep their old state.
        messages.clear()
        page = 0
        loadSmsList()
    }

    // ---------------- LOAD LIST ----------------
    fun loadSmsList() {
        // The loading dialog is dismissed in both the success listener and the error listener, so
        // it closes whatever the outcome.
        val dialog = AppUtils.showLoadingDialog(this)
        val listener = Response.Listener<String> { response ->
            AppUtils.dismissSafely(dialog)
            swipeRefresh.setRefreshing(false)

            val json = AppUtils.parseJsonObject(response)

            // Credit is read from every page response, so the header always shows the most
            // recently returned value.
            val remain = Extensions.getJsonDouble(json, "remining_sms")
            txtRemining.text = Html.fromHtml(" اعتبار باقیمانده: ${PriceFormatter.formatPlain(remain)} پیامک")

            val arr = Extensions.getJsonArray(json, "array")

            for (i in 0 until arr.length()) {
                val obj = arr[i] as JSONObject
                val id = Extensions.getJsonLong(obj, "messageId")

                // Linear scan for each item: with n messages already loaded, a page of k items
                // costs about n·k comparisons. This stops overlapping pages from showing the same
                // message twice.
                if (messages.any { it.messageId == id }) continue

                val msg = SmsMessage().apply {
                    messageId = id
                    messageText = Extensions.getJsonString(obj, "messageText")
                    mobile = Extensions.getJsonString(obj, "mobile")
                    draftKey = Extensions.getJsonString(obj, "draft_key")
                    cost = Extensions.getJsonDouble(obj, "cost")
                    sendDateTime = Extensions.getJsonLong(obj, "sendDateTime")
                    deliveryDateTime = Extensions.getJsonLong(obj, "deliveryDateTime")
                    deliveryState = Extensions.getJsonInt(obj, "deliveryState")
                    personId = Extensions.getJsonLong(obj, "person_id")
                }
                messages.add(msg)
            }
            // Raised once per successful response, even when the array is empty or every item was
            // a duplicate, so the next request asks for the following page.
            page++
            mAdapter.notifyDataSetChanged()

        }

        val error = Response.ErrorListener { e ->
            AppUtils.dismissSafely(dialog)
            swipeRefresh.setRefreshing(false)
            AppUtils.showVolleyError(this, e)
        }

        val request = object : JsonPostRequest(
            Request.Method.POST,
            "https://www.store-server.example/app/supermarket/sms.php",
            listener,
            error
        ) {
            // Volley calls getParams when it builds the request body, so part carries the value of
            // page at send time.
            override fun getParams(): MutableMap<String, String> {
                return AppUtils.buildRequestParams().apply {
                    put("action", "sms_list")
                    put("part", "" + page)
                    put("username", SessionManager.getUserName())
                    put("password", SessionManager.getPassword())
                }
            }
        }

        // A 180000 ms timeout with zero retries and a multiplier of 1.0: the POST is sent once and
        // may wait up to three minutes before the error listener runs.
        request.setRetryPolicy(DefaultRetryPolicy(
            180000, 0, 1.0F
        ))

        SupermarketApp.addToQueue(request, "")

    }

    /**
     * Starts a send run and also serves as the retry action. It opens one persistent dialog that
     * the per-person loop below keeps reusing.
     */
    fun showSendDialog() {
        if (selectedPersons.size == 0) {
            PopUps.showDefaultPopUp(this, "توجه", "شخصی انتخاب نشده است.")
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_simple, null)
        val dialog = PopUps.createDialog(this, view)
        dialog.setCanceledOnTouchOutside(false)
        if (!isFinishing) dialog.show()

        view.findViewById<TextView>(R.id.txtTitle).setText(R.string.gozaresh_tasvyeh_hesab)
        view.findViewById<View>(R.id.btnPositive).visibility = View.GONE

        view.findViewById<TextView>(R.id.txtNegative).setText(R.string.close)
        // Closing dismisses the dialog and also empties selectedPersons. A send that is already in
        // flight then finds the list empty in its callback and stops the chain.
        view.findViewById<View>(R.id.txtNegative)
            .setOnClickListener { dialog.dismiss()
                selectedPersons.clear()
            }

        showDebtSendDialog(dialog, view)

        AppUtils.applyLayoutDirection(view as ViewGroup)
    }

    /**
     * Sends to the head of selectedPersons and, on success, removes it and calls itself with the
     * same dialog. Example with [5, 8]: it sends to 5 and removes it, sends to 8 and removes it,
     * and then the empty check shows the success popup and dismisses. On failure the head stays in
     * the list and the dialog closes; the retry button then reruns showSendDialog, starting with
     * that same person.
     */
    private fun showDebtSendDialog(dialog: Dialog, view: View) {

        if (selectedPersons.size == 0) {
            PopUps.showDefaultPopUp(this, "توجه", "ارسال با موفقیت انجام شد.")
            dialog.dismiss()
            return
        }

        val textView : TextView = view.findViewById<TextView>(R.id.txtMessage)

        val personId = selectedPersons[0]

        textView.text = "ارسال به: ${Person.getName(personId)}"

        SmsPanel.sendDebtSms(this,personId) { success ->
            if (success) {

                if (selectedPersons.size == 0) return@sendDebtSms

                // remove(element) deletes the first matching id, which is the head that was just
                // sent.
                selectedPersons.remove(selectedPersons[0])
                showDebtSendDialog(dialog, view)

            } else {
                PopUps.showDefaultPopUp(
                    this,
                    "توجه",
                    "ارسال با خطا مواجه شد.",
                    "ارسال دوباره",
                    "",
                    null,
                    null,
                    Runnable{showSendDialog()}
                )
                dialog.dismiss()
            }

        }

    }


    // ---------------- CHECK ONE ----------------
    fun loadCheckSms(messageId: Long) {
        // Fetches one message by id through CheckSmsRequest and shows its fields as multi-line
        // text in a popup.
        val dialog = AppUtils.showLoadingDialog(this)
        val listener = Response.Listener<String> { response ->
            Log.i("ewfewfwef",response)
            AppUtils.dismissSafely(dialog)
            swipeRefresh.setRefreshing(false)

            val json = AppUtils.parseJsonObject(response)

            val text = Extensions.getJsonString(json, "messageText")
            val send = Extensions.getJsonLong(json, "sendDateTime")
            val delivery = Extensions.getJsonLong(json, "deliveryDateTime")
            // Read as a string here and shown unchanged as the state line.
            val state = Extensions.getJsonString(json, "deliveryState")
            val cost = Extensions.getJsonDouble(json, "cost")

            // Scaled from seconds to milliseconds; a value of 0 or less leaves the field blank.
            // For example, 120 becomes 120000 ms, while 0 prints nothing.
            val sendTime =
                if (send>0) {
                    AppUtils.formatTimestamp(send * 1000)
                }else {
                    ""
                }
            val deliveryTime =
                if (delivery>0) {
                    AppUtils.formatTimestamp(delivery * 1000)
                }else{
                    ""
                }

            var details = ""
            details += Extensions.cleanText("متن پیام: ") + "\n$text\n"
            details += "--------------------------------------------------\n"
            details += Extensions.cleanText("زمان ارسال: ") + "${sendTime}\n"
            details += Extensions.cleanText("زمان دریافت: ") + "${deliveryTime}\n"
            details += Extensions.cleanText("وضعیت: ") + "$state\n"
            // Cost is formatted as a number and labelled in SMS units, the same unit as the
            // remaining-credit header.
            details += Extensions.cleanText("هزینه: ") + "${PriceFormatter.formatNumber(cost)} پیامک \n"



            PopUps.showDefaultPopUp(this, "اطلاعات تکمیلی", details)
        }

        val error = Response.ErrorListener { e ->
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, e)
        }

        val request = CheckSmsRequest(messageId,listener, error)

        request.setRetryPolicy(DefaultRetryPolicy(
            180000, 0, 1.0F
        ))

        SupermarketApp.addToQueue(request, "")

    }


    // ----------------- ACTIVITY ------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_panel)
        setToolbarTitle("سامانه پیامکی")

        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }


        // Created before any button callback or send loop can read it.
        selectedPersons = ArrayList<Long>()

        lytAll = findViewById<LinearLayout>(R.id.layoutAll)


        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        mAdapter = SmsAdapter()
        recyclerView.adapter = mAdapter

        // ----------------- Swipe Refresh ------------------
        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener {
            resetAndReload()
        }

        loadSmsList()


        lytAll.setGravity(Gravity.CENTER)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        // Index 0 puts the header block ahead of the views that lytAll already holds from the
        // layout.
        lytAll.addView(layout,0)

        // اعتبار ها
        txtRemining = ViewFactory.createTextView(this,null,"",R.color.textPrimary,AppUtils.getDimensionPx(R.dimen.TEXT_SIZE_BODY_MEDIUM),Gravity.CENTER)
        layout.addView(txtRemining)
        txtRemining.setPadding(30, 30, 30, 30)

        // ارسال پیام
        MyBtn(
            this, layout,
            MyBtn.getTypeLabel(),
            getString(R.string.draft),
            R.string.awesome_send_solid
        ) {
            startActivity(Intent(this, ActivitySmsPanelDraft::class.java))
        }

        // دکمه انتخاب اشخاص
        MyBtn(
            this, layout,
            MyBtn.getTypeLabel(),
            getString(R.string.select_person),
            R.string.awesome_person_solid
        ) {
            // The permission is checked again at tap time, separately from the check in onCreate.
            if (!MarketerPermissions.isAdmin()) {
                AppUtils.showToastRes(this, R.string.permission_error)
            } else {

                // The current selection is passed in. The callback replaces it with the returned
                // ids and asks for confirmation before showSendDialog starts sending. For example,
                // picking three persons puts 3 in place of the # in the question.
                ActivitySelectList.startSelection(this,"person",0L,selectedPersons) {

                    selectedPersons.clear()

                    selectedPersons.addAll(it)

                    val message = "آیا برای ارسال پیامک مانده حساب به # شخص مطمئن هستید؟".replace(
                        "#", Extensions.toLatinDigits(Extensions.cleanText(it.size.toString()))
                    )

                    PopUps.showDefaultPopUp(this, "توجه", message, "بله", "خیر", null, null,Runnable{showSendDialog()})

                }

            }
        }

        val textPreviews = ViewFactory.createTextView(this, null, this.getString(R.string.hesabrasi_preview_info), R.color.textPrimary, AppUtils.getDimensionPx(R.dimen.TEXT_SIZE_BODY_SMALL), Gravity.CENTER)
        layout.addView(textPreviews)
        textPreviews.setPadding(30, 30, 30, 5)

        // The bottom bar's right text opens the options sheet built in showBottomSheet.
        bottomView.show()
        bottomView.txtRight.setOnClickListener { showBottomSheet(this) }

    }

    // ------------------- ADAPTER --------------------
    inner class SmsAdapter : RecyclerView.Adapter<SmsAdapter.SmsViewHolder>() {

        inner class SmsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val container: LinearLayout = view.findViewById(R.id.container)
            private val avatarView: RoundedImageView = view.findViewById(R.id.imgAvatar)
            val titleView: TextView = view.findViewById(R.id.txtName)
            private val subtitleView: TextView = view.findViewById(R.id.txtSubtitle)
            val timeView: TextView = view.findViewById(R.id.txtTime)
            private val descriptionView: TextView = view.findViewById(R.id.txtDescription)

            init {
                titleView.tag = "m"
                // The status view is hidden on every row, because this list carries no per-row
                // status.
                view.findViewById<View>(R.id.txtStatus).visibility = View.GONE
                AppUtils.applyLayoutDirection(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmsViewHolder {

            if (messages.size == 0){
                val view = LayoutInflater.from(this@ActivitySmsPanel)
                    .inflate(R.layout.item_list, parent, false)
                return SmsViewHolder(view)
            }

            if (viewType == messages.size) {

                val txtLoadMore = ViewFactory.createHintTextView(this@ActivitySmsPanel, "test")

                return SmsViewHolder(txtLoadMore)
            }
            val view = LayoutInflater.from(this@ActivitySmsPanel)
                .inflate(R.layout.item_list, parent, false)
            return SmsViewHolder(view)
        }

        /**
         * One extra row after the messages acts as the load-more button. With an empty list this
         * still gives one row, which onBindViewHolder leaves unbound.
         */
        override fun getItemCount(): Int {
            return messages.size + 1
        }

        override fun onBindViewHolder(holder: SmsViewHolder, position: Int) {

            if (messages.size == 0) return

            if (position == messages.size) {
                // آخرین آیتم - بارگذاری بیشتر
                holder.titleView.text = "بیشتر"
                holder.titleView.gravity = Gravity.CENTER
                holder.timeView.text = ""
                // Each tap requests the page currently held in page, and new rows are appended by
                // the response listener.
                holder.container.setOnClickListener {
                    loadSmsList()
                }
                return
            }else{
                // Gravity is set in both branches because holders are recycled, so a row that was
                // last used for load-more must get its alignment back.
                holder.titleView.gravity = Gravity.RIGHT
            }

            val msg = messages[position]
            // The three checks give precedence to debt, then recive, then sell; any other key
            // gives no label. For example, draftKey "recive" yields the receive label, because
            // finalTxt overrides only for debt.
            val draft =
                if (msg.draftKey == "sell") {
                    "(فروش)"
                } else {
                    ""
                }
            val debtOrRecive =
                if (msg.draftKey == "recive") {
                    "(دریافت)"
                } else {
                    draft
                }
            val finalTxt =
                if (msg.draftKey == "debt") {
                    "(مانده حساب)"
                } else {
                    debtOrRecive
                }

            // The title joins the person's name, the mobile number and the label, with spaces
            // removed from the label, and is parsed as HTML.
            holder.titleView.text = Html.fromHtml(Person.getName(msg.personId) + " | " + msg.mobile + " " + Extensions.removeSpaces(finalTxt))

            // Same seconds-to-milliseconds scaling and zero check as in loadCheckSms.
            val sendTime = AppUtils.formatTimestamp(msg.sendDateTime * 1000)

            // The relative-time text is built only for a positive time. A 0 leaves the time line
            // empty, even though sendTime has already been formatted.
            val testTime = if (msg.sendDateTime > 0) "زمان ارسال: ${AppUtils.wrapSmall("(${AppUtils.formatDateTimeAgo(sendTime)})")}" else ""

            holder.timeView.text = Html.fromHtml(testTime)

            // The listener is replaced on every bind so that a recycled row opens the message it
            // currently shows.
            holder.container.setOnClickListener {
                loadCheckSms(msg.messageId)
            }
        }
    }

    /**
     * Request for looking up a single message. messageId is captured at construction and sent with
     * action check_sms and the session credentials to the same endpoint as the list.
     */
    private class CheckSmsRequest (
        val messageId: Long,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST,
        "https://www.store-server.example/app/supermarket/sms.php",
        listener,
        errorListener){

        override fun getParams(): MutableMap<String, String> {
            return AppUtils.buildRequestParams().apply {
                put("action", "check_sms")
                put("messageId", messageId.toString())
                put("username", SessionManager.getUserName())
                put("password", SessionManager.getPassword())
            }
        }

    }

    /**
     * Builds an options sheet with one row that opens the draft screen and then dismisses the
     * sheet.
     */
    fun showBottomSheet(activity: Activity) {
        val sheetDialog = SheetDialog(activity)

        val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)

        view.findViewById<TextView>(R.id.txtSheetTitle).text = activity.getText(R.string.options)

        val layoutBottomSheet = view.findViewById<LinearLayout>(R.id.layoutAll)

        AppUtils.addRowView(activity,layoutBottomSheet,activity.getString(R.string.draft),activity.getString(R.string.awesome_draft)) {

            val intent = Intent(activity,ActivitySmsPanelDraft::class.java)
            activity.startActivity(intent)

            sheetDialog.dismiss()

        }

        AppUtils.showBottomSheet(activity,sheetDialog,view)

    }


}
