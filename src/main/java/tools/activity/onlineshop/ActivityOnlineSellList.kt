/*
 * Shows the signed-in user's online sales list from the shop server, with a text filter and
 * pull-to-refresh. onCreate wires the views, the adapter and a search watcher, and then calls
 * loadSellList. loadSellList clears both lists, shows a loading dialog and queues a Volley POST
 * built by PayListRequest. The success handler parses a JSON array into SellItem objects in
 * arrayAll and copies them into arrayToShow, which is the only list the adapter reads. Filtering
 * always rebuilds arrayToShow from arrayAll, so a search covers only rows from the last completed
 * load.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo

import org.json.JSONArray
import org.json.JSONException

import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView

class ActivityOnlineSellList : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var edtSearch: EditText
    lateinit var mAdapter: SellListAdapter

    /**
     * Holds every row from the latest response. It is cleared at the start of each load, and
     * filtering only reads it.
     */
    lateinit var arrayAll: ArrayList<SellItem>
    /**
     * Holds the rows currently on screen, and the adapter's count and bindings come from here.
     * Every change to it is followed by notifyDataSetChanged so the RecyclerView never indexes
     * past its end.
     */
    lateinit var arrayToShow: ArrayList<SellItem>

    // -------------------------------------------------------------
    // Data Model
    // -------------------------------------------------------------
    inner class SellItem {
        // onItemClick ignores ids of zero or less, so a row keeping the default 0 does nothing
        // when tapped.
        var buySellId: Long = 0L
        var amount: Double = 0.0
        // When this stays empty, the row shows a fixed notice in place of a payment code.
        var payCode: String = ""
        var addDate: String = ""
        var info: String = ""
    }

    // -------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_sell_list)

        edtSearch = findViewById(R.id.edt_search)
        // swipeRefresh is inherited from ActivityRoot, and a pull reloads the whole list from the
        // server.
        swipeRefresh.setOnRefreshListener { onRefresh() }

        // Both lists must exist before the adapter and the watcher below can read them.
        arrayAll = ArrayList()
        arrayToShow = ArrayList()

        edtSearch.hint = getString(R.string.search)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        mAdapter = SellListAdapter()
        recyclerView.adapter = mAdapter

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Reads the field itself rather than the Editable argument; both give the same
                // current text here.
                val key = edtSearch.text.toString()

                // An empty query restores every loaded row without running the match loop.
                if (key.isEmpty()) {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                    return
                }

                arrayToShow.clear()
                // Notifies right after clearing so the view drops stale rows before the list is
                // refilled.
                mAdapter.notifyDataSetChanged()

                for (item in arrayAll) {
                    // Does a case-sensitive substring match on the amount, date and pay code.
                    // toPlainString avoids exponent notation, so an amount of 1.0E7 becomes
                    // "10000000" and matches a query of "100". The contains check skips the same
                    // object if it were already added.
                    if ((java.math.BigDecimal.valueOf(item.amount).toPlainString().contains(key) ||
                                item.addDate.contains(key) ||
                                item.payCode.contains(key)) &&
                        !arrayToShow.contains(item)
                    ) {
                        arrayToShow.add(item)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }
        })

        // The load starts only after the adapter and the watcher exist, because the response
        // handler notifies the adapter.
        loadSellList()
    }

    // -------------------------------------------------------------
    // Adapter
    // -------------------------------------------------------------
    inner class SellListAdapter : RecyclerView.Adapter<SellListAdapter.SellItemViewHolder>() {

        inner class SellItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: LinearLayout = view.findViewById(R.id.ll_main)
            val priceText: TextView = view.findViewById(R.id.tv_price)
            val payCodeText: TextView = view.findViewById(R.id.tv_pay_code)
            val infoText: TextView = view.findViewById(R.id.tv_info)

            init {
                // item_sell is a shared row layout, and its check box area and count are hidden
                // for this list.
                view.findViewById<View>(R.id.ll_check).visibility = View.GONE
                view.findViewById<View>(R.id.tv_count).visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellItemViewHolder {
            val v = LayoutInflater.from(self)
                .inflate(R.layout.item_sell, parent, false)
            return SellItemViewHolder(v)
        }

        override fun getItemCount(): Int = arrayToShow.size

        override fun onBindViewHolder(holder: SellItemViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(holder: SellItemViewHolder, position: Int) {
            val item = arrayToShow[position]
            holder.priceText.text = Html.fromHtml(
                PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency
            )

            // Separators are stripped from a real pay code. An empty code shows the fixed notice,
            // with any digits turned into Latin digits.
            val payCode = if (item.payCode.isNotEmpty()) {
                Extensions.stripSeparators(Extensions.cleanText(item.payCode))
            } else {
                Extensions.toLatinDigits("پرداخت انجام نشده")
            }
            holder.payCodeText.text = Html.fromHtml("کد پرداخت: $payCode")

            val addDate = AppUtils.formatAddDate(item.addDate)
            // info is rendered as HTML, so markup such as <br> inside it takes effect, and the
            // formatted date goes on its own line.
            holder.infoText.text = Html.fromHtml("${item.info}<br>$addDate")

            holder.layout.setOnClickListener { onItemClick(item) }

            // A long press copies info with <br> turned into newlines. Returning true consumes the
            // event, so the click listener does not also fire.
            holder.layout.setOnLongClickListener {
                AppUtils.copyToClipboard(
                    this@ActivityOnlineSellList,
                    item.info.replace("<br>", "\n")
                )
                true
            }

            AppUtils.animateView(holder.layout)
        }

        private fun onItemClick(item: SellItem) {
            if (item.buySellId > 0L) {
                BuySellRepo.openBuySell(this@ActivityOnlineSellList, item.buySellId)
            }
        }
    }

    // -------------------------------------------------------------
    // Load List
    // -------------------------------------------------------------
    fun loadSellList() {
        // With no network, no request is sent and the current rows stay on screen. Only the
        // refresh spinner is stopped.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.err_no_internet)
            swipeRefresh.isRefreshing = false
            return
        }

        swipeRefresh.isRefreshing = true
        // Both lists are emptied before the request, so the handler can append to arrayAll without
        // duplicating rows from an earlier load.
        arrayToShow.clear()
        arrayAll.clear()
        mAdapter.notifyDataSetChanged()

        // The same dialog goes to both callbacks, so whichever one runs dismisses it.
        val loadingDialog = AppUtils.showLoadingDialog(self)

        val reqSellList = PayListRequest(
            Response.Listener { response -> handleSellList(loadingDialog, response) },
            Response.ErrorListener { error -> handleError(loadingDialog, error) }
        )

        // Each attempt waits up to 25 seconds, and the request is retried once before the error
        // listener runs.
        reqSellList.setRetryPolicy(
            DefaultRetryPolicy(
                25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        SupermarketApp.addToRequestQueue(reqSellList, "")
    }

    private fun handleSellList(loadingDialog: Dialog, response: String) {
        // The server sends the literal "error" in place of JSON when it refuses the request. That
        // case shows a popup rather than attempting a parse.
        if (response == "error") {
            PopUps.showDefaultPopUp(this, getString(R.string.info), getString(R.string.err_send_data))
            swipeRefresh.isRefreshing = false
            AppUtils.dismissSafely(loadingDialog)
            return
        }

        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(loadingDialog)

        try {
            // Any element that is not an object, or a response that is not an array, throws
            // JSONException. The catch below turns that into a toast.
            val jArray = JSONArray(response)

            for (i in 0 until jArray.length()) {
                val item = SellItem()
                val j = jArray.getJSONObject(i)

                // The AppUtils getters read each field by key; the adapter assumes each one yields
                // a non-null value.
                item.buySellId = AppUtils.getLongFromJson(j, "buy_sell_id")
                item.amount = AppUtils.getDoubleFromJson(j, "amount")
                item.addDate = AppUtils.getStringFromJson(j, "add_date")
                item.payCode = AppUtils.getStringFromJson(j, "pay_code")
                item.info = AppUtils.getStringFromJson(j, "info")
                arrayAll.add(item)
            }

            swipeRefresh.isRefreshing = false
            // The filter is not reapplied here, so any text already in the search box is ignored
            // until it changes again.
            arrayToShow.addAll(arrayAll)
            mAdapter.notifyDataSetChanged()

        } catch (e: JSONException) {
            swipeRefresh.isRefreshing = false
            AppUtils.showToastRes(this, R.string.err_send_data)
            AppUtils.dismissSafely(loadingDialog)
        }
    }

    private fun handleError(loadingDialog: Dialog, error: VolleyError) {
        // Error display is left to AppUtils.showVolleyError, and then the dialog and the spinner
        // are cleared, as in the other handlers.
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(loadingDialog)
        swipeRefresh.isRefreshing = false
    }

    private fun onRefresh() {
        loadSellList()
    }

    // -------------------------------------------------------------
    // Request
    // -------------------------------------------------------------
    class PayListRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        JsonPostRequest(
            Request.Method.POST,
            "https://www.shop-server.example/app/supermarket/online_shop/action.php",
            listener,
            errorListener
        ) {
        /**
         * Volley sends these entries as the POST form body. The action name selects the pay list
         * on the server, and the stored session credentials identify the user.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "pay_list"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            return params
        }
    }
}
