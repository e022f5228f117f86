/*
 * Shows the admin's list of marketers fetched from the server and lets the admin add a marketer,
 * up to a limit the server sets. onCreate stops early when there is no network or no admin rights.
 * Otherwise it wires the RecyclerView, pull-to-refresh and the bottom button, then calls
 * loadMarketers. That posts a MarketerRequest whose response goes to parseMarketers, which fills
 * the shared marketers list, stores maxMarketers and redraws a banner at the top of lytAll. The
 * adapter reads marketers directly, so each change to the list is followed by
 * notifyDataSetChanged.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityMarketerList : ActivityRoot() {
    /**
     * Shared by the adapter and parseMarketers; it is cleared at the start of every loadMarketers
     * call, so it stays empty while a request is in flight.
     */
    val marketers = ArrayList<MarketerItem>()
    private lateinit var adapter: MarketerAdapter
    /**
     * Set to true when the add screen is opened and never reset here, so after the first add every
     * later onResume reloads the list.
     */
    private var needsReload = false
    lateinit var recyclerView:MyRecyclerView
    lateinit var lytAll:LinearLayout
    /**
     * Limit read from the "max" field of the last response; it stays 0 until a response arrives,
     * so an add tap before then passes the check 0 >= 0 and shows the limit dialog.
     */
    private var maxMarketers = 0

    class MarketerItem {
        var id = 0L
        var name = ""
        var username = ""
        var lastSeen = ""
    }

    inner class MarketerAdapter : RecyclerView.Adapter<MarketerAdapter.MarketerViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MarketerViewHolder {
            val view = LayoutInflater.from(this@ActivityMarketerList).inflate(R.layout.view_list, viewGroup, false)
            return MarketerViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: MarketerViewHolder, position: Int) = bindMarketer(viewHolder, position)

        override fun getItemCount(): Int = marketers.size

        /**
         * Each row is built as a label plus a bold value through Html.fromHtml; both click
         * listeners capture this item, so a recycled holder has them replaced on every bind.
         */
        private fun bindMarketer(holder: MarketerViewHolder, position: Int) {
            val item = marketers[position]
            holder.nameView.text = Html.fromHtml(getString(R.string.name) + " : " + AppUtils.wrapBold(item.name))
            holder.usernameView.text = Html.fromHtml(getString(R.string.marketer_username) + " : " + AppUtils.wrapBold(item.username))
            holder.lastSeenView.text = Html.fromHtml(AppUtils.wrapSmall(item.lastSeen))
            holder.container.setOnClickListener {
                startActivity(Intent(self, ActivityViewMarketer::class.java).putExtra("marketer_id", item.id))
            }
            holder.actionView.setOnClickListener {
                ActivityViewMarketer.showBottomSheetForMarketer(self, item.id, item.username, item.name)
            }
        }

        inner class MarketerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = itemView.findViewById(R.id.lyt_body)
            val nameView: TextView = itemView.findViewById(R.id.text1)
            val usernameView: TextView = itemView.findViewById(R.id.text2)
            val lastSeenView: TextView = itemView.findViewById(R.id.text3)
            val actionView: TextView = itemView.findViewById(R.id.ripple2)
            val labelView: TextView = itemView.findViewById(R.id.text4)

            /**
             * Runs once per created holder rather than per bind, because the label text and layout
             * direction are the same for every row.
             */
            init {
                labelView.text = self.getString(R.string.marketer)
                AppUtils.applyLayoutDirection(container)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list_and_bottom_button)

        // Network is checked before admin rights; the returns are needed because finish only
        // schedules closing, and the rest of onCreate would still set up views and start a
        // request.
        when {
            !AppUtils.isNetworkConnected() -> {
                AppUtils.showToastRes(self, R.string.internet_error)
                finish()
                return
            }
            !MarketerPermissions.isAdmin() -> {
                showErrorAndFinish()
                return
            }
        }

        setToolbarTitle(getString(R.string.marketers))
        titleResId = R.string.supermarket_manager

        lytAll=findViewById(R.id.lyt_all)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MarketerAdapter()
        recyclerView.adapter = adapter
        // Pull-to-refresh uses the same loader; the spinner is turned off in the no-network, error
        // and success paths.
        swipeRefresh.setOnRefreshListener { loadMarketers() }

        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener {
            // Example: with max 3 and three loaded marketers, 3 >= 3 opens the limit dialog
            // instead of the add screen.
            if (marketers.size >= maxMarketers) {
                showLimitDialog(self,maxMarketers)
                return@setOnClickListener
            }
            // Set before leaving so that onResume, which runs when this screen comes back, fetches
            // the list again and shows the new marketer.
            needsReload = true
            startActivity(Intent(self, ActivityAddOrEditMarketer::class.java))
        }

        loadMarketers()
    }

    override fun onResume() {
        super.onResume()
        if (needsReload) {
            loadMarketers()
        }
    }

    fun showLimitDialog(activity: Activity, count: Int) {
        // The "%" in this template is replaced by the limit, so a count of 5 puts "5" in its
        // place; confirming opens the activation screen with onlyMaduals set.
        val message = activity.getString(R.string.maxNameYourMarketerers).replace("%", count.toString())
        val title = activity.getString(R.string.maxMarketerReeched)
        val wrappedTitle = AppUtils.wrapRed(title)
        PopUps.showDefaultPopUp(activity, wrappedTitle, message, activity.getString(R.string.apply),"") {
            startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
        }
    }

    fun loadMarketers() {
        if (!AppUtils.isNetworkConnected()) {
            swipeRefresh.isRefreshing = false
            AppUtils.showMessage(self, getString(R.string.internet_error))
            return
        }

        // Emptying the list and notifying at once removes stale rows while the request runs, and
        // keeps parseMarketers from appending to old data.
        marketers.clear()
        adapter.notifyDataSetChanged()

        val request = MarketerRequest(url, { response ->
            parseMarketers(response)
        }, { error ->
            swipeRefresh.isRefreshing = false
            AppUtils.showVolleyError(self, error)
        })

        // 15-second initial timeout with one retry; a backoff multiplier of 1 gives the retry the
        // same timeout.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    private fun parseMarketers(response: String) {
        val root = AppUtils.parseJsonObject(response)
        val array = AppUtils.getJsonArray(root, "array")

        // Read before the banner is built, so both the banner text and the add-button check use
        // the new limit.
        maxMarketers = Extensions.getJsonInt(root, "max")

        // Display max marketers info
        if (lytAll.getChildAt(0) is TextView) {
            // Only a TextView at index 0 is removed, which is the banner a previous load inserted,
            // so repeated loads do not stack banners.
            lytAll.removeViewAt(0)
        }

        // "٪" in the template is the placeholder for the limit
        val maxText = getString(R.string.maxMarketers).replace("٪", AppUtils.wrapBold("" + maxMarketers))
        val textView = ViewFactory.createTextView(self, text = maxText, gravity = Gravity.CENTER)
        textView.setPadding(30, 30, 30, 30)
        lytAll.addView(textView, 0)

        textView.setOnClickListener { startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true)) }

        // Rows are appended in the order the server's "array" gives them; no sorting happens here.
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            marketers.add(MarketerItem().apply {
                id = AppUtils.getLongFromJson(json, "id")
                name = AppUtils.getStringFromJson(json, "name")
                username = AppUtils.getStringFromJson(json, "marketer_username")
                // lastSeen is stored already labelled and formatted, so bindMarketer only wraps it
                // in small text.
                lastSeen = getString(R.string.lastSeen) + " : " + AppUtils.formatLastSeen(AppUtils.getStringFromJson(json, "last_seen"))
            })
        }

        // The spinner stops and the adapter refreshes only after every item has been added.
        swipeRefresh.isRefreshing = false
        adapter.notifyDataSetChanged()
    }

    private val url: String = "https://www.shop-backend.example/app/supermarket/actions.php"
}
