/*
 * Shows the user's sales-cooperation account: the list of commission and payout transactions, the
 * balance, the invite code, the sub-user count and the bank card used for payouts. Data loads
 * through one POST request whose JSON reply fills the shared transactions list, the balance and
 * minimum-withdraw fields and the card fields, and then refreshes the adapter. Withdraw requests
 * and card edits read those same fields, so their checks only have real data after a successful
 * load. All three requests go to the same url and are told apart by their "action" parameter.
 */
package tools.activity.login

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import org.json.JSONException
import org.json.JSONObject

import tools.AppUtils
import tools.KeyboardUtils
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.calender.JalaliDate
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import v0.SheetDialog

class ActivitySalesCooperation : ActivityRoot() {

    private var recyclerView: MyRecyclerView? = null
    /**
     * Created in onCreate before the first load, because loadTransactions and parseTransactions
     * both call notifyDataSetChanged on it.
     */
    private lateinit var adapter: TransactionAdapter
    /**
     * Backing list for TransactionAdapter; loadTransactions empties it and parseTransactions
     * appends one item per JSON entry.
     */
    val transactions = ArrayList<TransactionItem>()
    private val url = "https://www.shop-backend.example/app/supermarket/actions.php"
    /**
     * Last card number known to be stored on the server; applyCardInfo compares new input against
     * it and against ownerName to skip requests that change nothing.
     */
    private var cardNumber = ""
    private var ownerName = ""
    private var inventCodeView: TextView? = null
    private var subUsersView: TextView? = null
    private var balanceView: TextView? = null
    private var progressDialog: Dialog? = null
    /**
     * Withdrawable balance from the last load; it stays 0 until a response arrives.
     */
    private var allCash = 0L
    /**
     * Stays 0 until a load succeeds, and requestWithdraw does nothing while it is 0.
     */
    private var minWithdraw = 0L
    /**
     * Set only in parseTransactions; the copy and share buttons that read it get their listeners
     * in that same method, after this field is set.
     */
    private lateinit var inventCode: String
    // Review states of the bank card, as sent in the server's "is_accept" field
    private val statusVerified = 2
    private val statusUnchecked = 1
    private val statusPending = 3
    private var statusUnregistered = 0
    /**
     * Starts at 0, the same value as statusUnregistered, so before any load the card counts as not
     * registered.
     */
    private var cardStatus = 0

    /**
     * One row of the list; payout true marks a paid-out withdrawal, false marks earned commission.
     */
    class TransactionItem {
        var id = 0L
        var amount = 0L
        /**
         * Jalali date formatted as year/month/day without zero padding, built in
         * parseTransactions.
         */
        lateinit var date: String
        /**
         * Text after the first space of the server's date field, shown unchanged apart from
         * Persian digits.
         */
        lateinit var time: String
        var trackingCode = ""
        var payout = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_cooperation)

        recyclerView = findViewById(R.id.recycler_view)
        inventCodeView = findViewById(R.id.inventCode)
        subUsersView = findViewById(R.id.subUsers)
        balanceView = findViewById(R.id.balance)
        setToolbarTitle("همکاری در فروش")
        findViewById<TextView>(R.id.fragment_title).setText(R.string.saleCooperationDesc)
        findViewById<View>(R.id.btn_action).setOnClickListener { v -> onWithdrawClick(v) }

        // recyclerView is nullable, so each call on it is guarded.
        if (recyclerView != null) {
            recyclerView!!.setHasFixedSize(true)
        }
        if (recyclerView != null) {
            recyclerView!!.setLayoutManager(LinearLayoutManager(this))
        }
        adapter = TransactionAdapter()
        if (recyclerView != null) {
            recyclerView!!.setAdapter(adapter)
        }

        swipeRefresh.setOnRefreshListener { onRefresh() }
        findViewById<View>(R.id.detailsButton).setOnClickListener { v -> onShowBottomSheetClick(v) }

        // First load on open; later loads come from pull-to-refresh.
        loadTransactions()

    }

    private fun onWithdrawClick(view: View) {
        requestWithdraw()
    }

    private fun onRefresh() {
        loadTransactions()
    }

    private fun onShowBottomSheetClick(view: View) {
        showBottomSheet()
    }

    /**
     * Body for the read call: the shared base parameters plus the action name and the session's
     * user name and password.
     */
    class TransactionsRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "readTransactions"
            params["userName"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            return params
        }
    }

    /**
     * Runs on a successful reply: it fills the list, the balance and invite views and the card
     * fields, then stops the refresh spinner and the progress dialog whether or not parsing threw
     * a JSONException.
     */
    private fun parseTransactions(response: String) {
        try {
            val json = JSONObject(response)
            val array = AppUtils.getJsonArray(json, "transactions")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val item = TransactionItem()
                item.id = AppUtils.getLongFromJson(obj, "id")
                item.amount = AppUtils.getLongFromJson(obj, "amount")
                item.trackingCode = AppUtils.getStringFromJson(obj, "tracking_code")
                // Only the value 1 counts as payout; any other value is shown as commission.
                item.payout = AppUtils.getIntFromJson(obj, "is_payout") == 1
                // Expects a date part, a space and a time part; the date part is split on "-" into
                // year, month and day.
                val date = AppUtils.getStringFromJson(obj, "date").split(" ")
                val dateSplitGregorian = date[0].split("-")
                val dateJalali = JalaliDate()
                // Month minus one before setDate, so month 3 goes in as 2; the Jalali month read
                // back in the next line is printed as it comes.
                dateJalali.setDate(dateSplitGregorian[0].toInt(), dateSplitGregorian[1].toInt() - 1, dateSplitGregorian[2].toInt())
                item.date = dateJalali.year.toString() + "/" + dateJalali.month.toString() + "/" + dateJalali.day.toString()
                item.time = date[1]
                transactions.add(item)
            }

            allCash = AppUtils.getLongFromJson(json, "allCash")
            minWithdraw = AppUtils.getLongFromJson(json, "min_withdraw_money")
            // A zero balance hides the whole acquisition view instead of showing 0.
            if (allCash != 0L) {
                findViewById<View>(R.id.acquisition).visibility = View.VISIBLE
                balanceView!!.setText(Html.fromHtml(PriceFormatter.formatPlain(allCash)))
            } else {
                findViewById<View>(R.id.acquisition).visibility = View.GONE
            }
            inventCode = AppUtils.getStringFromJson(json, "inventCode")
            inventCodeView!!.setText(Html.fromHtml(AppUtils.wrapBold("" + inventCode)))
            subUsersView!!.setText(Html.fromHtml(AppUtils.wrapBold("" + AppUtils.getIntFromJson(json, "subUsers"))))
            // Attached only after a successful parse, so copying never reads inventCode before it
            // is set.
            findViewById<View>(R.id.copy).setOnClickListener { v -> onCopyInventCode(v) }

            // Card fields are kept for the withdraw checks and to pre-fill the card dialog.
            val cardInfo = AppUtils.getJsonObject(json, "card_info")
            cardNumber = AppUtils.getStringFromJson(cardInfo, "card_num")
            ownerName = AppUtils.getStringFromJson(cardInfo, "owner_name")
            cardStatus = AppUtils.getIntFromJson(cardInfo, "is_accept")

            findViewById<View>(R.id.share).setOnClickListener { v -> onShareInvite(v) }
            adapter.notifyDataSetChanged()
        } catch (e: JSONException) {
            adapter.notifyDataSetChanged()
            e.printStackTrace()
            AppUtils.showMessage(this, getString(R.string.errorMessage))
        }
        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(progressDialog)
    }

    private fun onCopyInventCode(v: View) {
        AppUtils.copyToClipboard(this, inventCode)
        AppUtils.showMessage(this, getString(R.string.copyFinish))
    }

    private fun onShareInvite(v: View) {
        AppUtils.shareText(this, "از لینک زیر میتونی توی اپلیکیشن مدیریت فروشگاه ثبت نام کنی و فروشگاهتو هوشمند مدیریت کنی.\n" + inventCode)
    }

    /**
     * Error path for the read request; it ends both loading indicators so the screen is not left
     * in a loading state.
     */
    private fun onTransactionsError(error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        AppUtils.showVolleyError(this, error)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Clears the list, shows a progress dialog and sends the read request; parseTransactions or
     * onTransactionsError finishes the work.
     */
    fun loadTransactions() {
        if (!SessionManager.isLoggedIn()) {
            return
        }
        // Offline: the spinner is stopped here because the reply handlers that would stop it never
        // run.
        if (!AppUtils.isNetworkConnected()) {
            swipeRefresh.isRefreshing = false
            AppUtils.showMessage(this, getString(R.string.internetError))
            return
        }
        // Old rows are removed before sending, so each successful load rebuilds the list instead
        // of adding to it.
        transactions.clear()
        adapter.notifyDataSetChanged()
        progressDialog = AppUtils.showProgressDialog(this)
        val responseListener = Response.Listener<String> { response -> parseTransactions(response) }
        val errorListener = Response.ErrorListener { error -> onTransactionsError(error) }
        val request = TransactionsRequest(url, responseListener, errorListener)
        val socketTimeout = 15000
        // 15-second timeout, one retry, backoff multiplier 1, so the retry also waits 15 seconds.
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        request.setRetryPolicy(policy)
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Inner class so it can read the activity's transactions list and use the activity as the
     * context.
     */
    inner class TransactionAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            internal var cardView = itemView.findViewById<CardView>(R.id.card_view)
            internal var priceView = itemView.findViewById<TextView>(R.id.price)
            internal var codeView = itemView.findViewById<TextView>(R.id.trackingCode)
            internal var detailView = itemView.findViewById<TextView>(R.id.details)
            internal var trackingView = itemView.findViewById<TextView>(R.id.tracking)
            internal var statusBar = itemView.findViewById<TextView>(R.id.btnDelete)

            /**
             * Tracking view is hidden once per holder; bindItem never shows it again.
             */
            init {
                trackingView.visibility = View.GONE
                AppUtils.showSheet(cardView)
            }

        }

        /**
         * Each branch sets colors and codeView visibility both ways, because holders are recycled
         * and a payout row's settings would otherwise remain on a commission row.
         */
        fun bindItem(viewHolder: TransactionViewHolder, position: Int) {
            val item = transactions[position]

            // Payout: deposit label, tracking code shown, green bar and silver detail background.
            if (item.payout) {
                viewHolder.priceView.setText(Html.fromHtml("واریز: " + PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency))
                viewHolder.codeView.setText(Html.fromHtml("کد رهگیری: " + AppUtils.wrapBold(item.trackingCode)))
                viewHolder.statusBar.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bootstrapGreen))
                viewHolder.codeView.visibility = View.VISIBLE
                viewHolder.detailView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bootstrapSilver))
            } else {
                // Commission: commission label, orange bar, white detail background and no
                // tracking code.
                viewHolder.priceView.setText(Html.fromHtml("پورسانت: " + PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency))
                viewHolder.statusBar.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bootstrapOrange))
                viewHolder.codeView.visibility = View.GONE
                viewHolder.detailView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.bootstrapWhite))
            }

            // Date and time go through the Persian-digit replacement before display.
            viewHolder.detailView.text = "تاریخ: " + AppUtils.replaceDigitsWithPersian(item.date) + "  " + "ساعت: " + AppUtils.replaceDigitsWithPersian(item.time)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val v = LayoutInflater.from(this@ActivitySalesCooperation).inflate(R.layout.list_item_transaction, parent, false)
            return TransactionViewHolder(v)
        }

        override fun getItemCount(): Int {
            return transactions.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as TransactionViewHolder, position)
        }

    }

    /**
     * Sends a new card number and owner name; on "ok" the local card fields and status are updated
     * without reloading.
     */
    fun applyCardInfo(dialog: Dialog?, cardNum: String, name: String) {
        if (!SessionManager.isLoggedIn()) {
            return
        }
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.internetError))
            return
        }
        // Input equal to the stored values closes the dialog with no request.
        if (cardNum == cardNumber && name == ownerName) {
            AppUtils.dismissSafely(dialog)
            return
        }
        // Checked after validateAndSubmitCard's length check, so input must pass both.
        if (!AppUtils.isValidCardNumber(cardNum)) {
            AppUtils.showMessage(this, "شماره کارت نامعتبر میباشد")
            return
        }

        progressDialog = AppUtils.showProgressDialog(this)
        val responseListener = Response.Listener<String> { response ->
            if (response == "ok") {
                // Disables the withdraw button and clears its listener until the screen is loaded
                // again.
                findViewById<View>(R.id.btn_action).isEnabled = false
                findViewById<View>(R.id.btn_action).setOnClickListener(null)
                PopUps.showDefaultPopUp(this, "ثبت اطلاعات", "اطلاعات کارت بانکی با موفقیت ثبت شد.")
                AppUtils.dismissSafely(dialog)
                cardNumber = cardNum
                ownerName = name
                // A newly saved card starts as not yet reviewed, which blocks withdrawals in
                // requestWithdraw.
                cardStatus = statusUnchecked

            } else if (response == "error") {
                // Replies other than "ok" or "error" show no popup but still stop the spinner and
                // dialog below.
                PopUps.showDefaultPopUp(this, "خطا در ثبت اطلاعات", "ثبت اطلاعات حساب بانکی با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
            }
            swipeRefresh.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
        }
        // Network or server failure: closes the progress dialog and shows the Volley error; the
        // card dialog stays open.
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            AppUtils.dismissSafely(progressDialog)
            AppUtils.showVolleyError(this, error)
            swipeRefresh.isRefreshing = false
        }
        val request = ApplyCardRequest(cardNum, name, url, responseListener, errorListener)
        val socketTimeout = 15000
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        request.setRetryPolicy(policy)
        SupermarketApp.addToRequestQueue(request, "")

    }

    /**
     * Body for the card call: the base parameters, the session credentials and the card number and
     * name held by this request.
     */
    class ApplyCardRequest(private val cardNum: String, private val name: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "applyCardInfo"
            params["userName"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            params["cardNum"] = "" + cardNum
            params["name"] = "" + name
            return params
        }
    }

    /**
     * Checks run in order: minimum known, balance, login, network, then card status; only after
     * all pass is the request sent.
     */
    fun requestWithdraw() {
        // 0 means no load has succeeded or the server sent no minimum; the tap is ignored with no
        // message.
        if (minWithdraw == 0L) {
            return
        }
        // For example a balance of 40000 against a minimum of 50000 shows the minimum-amount
        // message and stops here.
        if (allCash < minWithdraw) {
            AppUtils.showMessage(this, "حداقل مبلغ برداشتی " + PriceFormatter.formatNumber(minWithdraw) + " تومان میباشد")
            return
        }
        if (!SessionManager.isLoggedIn()) {
            return
        }
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.internetError))
            return
        }
        // Only statuses 1, 3 and 0 are blocked; 2 and any other value pass on to the request.
        if (cardStatus == statusUnchecked) {
            AppUtils.showMessage(this, "شماره کارت شما بررسی نشده است.")
            return
        }
        if (cardStatus == statusPending) {
            AppUtils.showMessage(this, "شماره کارت شما تایید نشده است.")
            return
        }
        if (cardStatus == statusUnregistered) {
            AppUtils.showMessage(this, "شماره کارت ثبت نشده است.")
            return
        }


        progressDialog = AppUtils.showProgressDialog(this)
        // On "ok" the button is disabled and the title text changes to the pending-withdrawal
        // string.
        val responseListener = Response.Listener<String> { response ->
            if (response == "ok") {
                findViewById<View>(R.id.btn_action).isEnabled = false
                findViewById<View>(R.id.btn_action).setOnClickListener(null)
                PopUps.showDefaultPopUp(this, "ثبت درخواست", "درخواست شما برای تسویه حساب با موفقیت ثبت شد.")
                val textView = findViewById<View>(R.id.fragment_title) as TextView
                textView.setText(R.string.btnWithdrawPending)
            } else if (response == "error") {
                PopUps.showDefaultPopUp(this, "خطا در ثبت درخواست", "درخواست  تسویه حساب با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
            }
            swipeRefresh.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
        }
        val errorListener = Response.ErrorListener { error ->
            AppUtils.dismissSafely(progressDialog)
            AppUtils.showVolleyError(this, error)
            swipeRefresh.isRefreshing = false
        }
        val request = WithdrawRequest(url, responseListener, errorListener)
        val socketTimeout = 15000
        // Zero retries, unlike the other two requests, so Volley sends a withdrawal at most once
        // even after a timeout.
        val policy = DefaultRetryPolicy(socketTimeout, 0, 1f)
        request.setRetryPolicy(policy)
        SupermarketApp.addToRequestQueue(request, "")

    }

    /**
     * Body for the withdraw call: the base parameters, the action name and the session
     * credentials, with no amount.
     */
    class WithdrawRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "askWithraw"
            params["userName"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            return params
        }
    }

    /**
     * Builds the details sheet with a single option that opens the card dialog.
     */
    fun showBottomSheet() {

        val view = layoutInflater.inflate(R.layout.fragment_cooperation_details, null)
        val titleView = view.findViewById<TextView>(R.id.fragment_title)
        titleView.text = getText(R.string.cooperationBottomSheetTitle)

        val optionsContainer = view.findViewById<LinearLayout>(R.id.options_container)

        val sheetDialog = SheetDialog(this)

        AppUtils.showOptionsSheet(rootActivity, optionsContainer, getString(R.string.employees_list_bottom_sheet_placeholder), getString(R.string.cardInfoOption)) {
            showCardInfoDialog()
        }

        AppUtils.showBottomSheet(rootActivity, sheetDialog, view)

    }

    /**
     * Opens the card form; its header text depends on cardStatus and its fields are pre-filled
     * with the stored card.
     */
    fun showCardInfoDialog() {

        val customLayout = layoutInflater.inflate(R.layout.dialog_insert_card_info, null)
        val alertDialog = PopUps.createDialog(this, customLayout)

        val title = customLayout.findViewById<TextView>(R.id.title)
        val cardNumberEditText: MyEditText = customLayout.findViewById(R.id.cardDesc)
        val ownerNameEditText: MyEditText = customLayout.findViewById(R.id.bankNameDesc)

        // The dialog is only shown while the activity is not finishing.
        if (!isFinishing) {
            alertDialog.show()
        }

        cardNumberEditText.setBgColorRes(R.color.bootstrapGreen)
        ownerNameEditText.setBgColorRes(R.color.bootstrapGreen)

        cardNumberEditText.setHintDesc(getString(R.string.cardNumberDesc))
        ownerNameEditText.setHintDesc(getString(R.string.ownerNameDesc))

        // Each of the four known statuses gets its own header; any other value leaves the layout's
        // default title.
        if (cardStatus == statusUnregistered) {
            title.text = "لطفا اطلاعات زیر را به دقت وارد کنید و منتظر تایید آن بمانید.\nسپس میتوانید موجودی خود را برداشت کنید."
        } else if (cardStatus == statusVerified) {
            title.text = "اطلاعات شما تایید شده است.\nدر صورت تغییر باید تا تایید مجدد اطلاعات صبر کنید."
        } else if (cardStatus == statusPending) {
            title.text = "اطلاعات شما تایید نشده است.\nلطفا اطلاعات خود را بررسی و مجدد اقدام کنید."
        } else if (cardStatus == statusUnchecked) {
            title.text = "اطلاعات شما بررسی نشده است.\nلطفا تا بررسی اطلاعات خود صبر کنید."
        }

        customLayout.findViewById<View>(R.id.view).setOnClickListener { v -> dismissDialog(alertDialog, v) }
        // Submit goes through validateAndSubmitCard, which then calls applyCardInfo with the same
        // dialog so it can be closed on success.
        customLayout.findViewById<View>(R.id.btnSubmitProfile).setOnClickListener { v -> validateAndSubmitCard(alertDialog, cardNumberEditText, ownerNameEditText, v) }
        KeyboardUtils.showKeyboard(cardNumberEditText.editText)

        // Pre-filling lets an unchanged submit hit the equality check in applyCardInfo and just
        // close.
        if (cardNumber.isNotEmpty()) {
            cardNumberEditText.setText(cardNumber)
        }
        if (ownerName.isNotEmpty()) {
            ownerNameEditText.setText(ownerName)
        }

        AppUtils.showSheet(customLayout as ViewGroup)

    }

    private fun dismissDialog(alertDialog: Dialog, v: View) {
        alertDialog.dismiss()
    }

    /**
     * Local input checks before applyCardInfo; a failure shows a message and keeps the dialog
     * open.
     */
    private fun validateAndSubmitCard(alertDialog: Dialog, cardNumberEditText: MyEditText, ownerNameEditText: MyEditText, v: View) {
        // Digits are normalized and dashes removed, so four dash-separated groups of four (19
        // characters) become 16.
        val num = AppUtils.normalizeDigits(cardNumberEditText.getString()).replace("-", "")
        val name = ownerNameEditText.getString()
        // Exactly 16 characters are needed after cleanup; other lengths get the enter-card
        // message.
        if (num.length != 16) {
            AppUtils.showMessage(this, "لطفا شماره کارت را وارد کنید")
            return
        }
        // Names shorter than four characters are rejected.
        if (name.length < 4) {
            AppUtils.showMessage(this, "لطفا نام دارنده کارت را وارد کنید")
            return
        }
        applyCardInfo(alertDialog, num, name)
    }
}
