/*
 * Lists the account's signed-in sessions and lets the user remove any session except the current
 * one. onResume calls loadSessions each time the screen comes back; it clears lytAll and posts a
 * ReadSessionsRequest, and onSessionsLoaded turns each JSON entry into a row through createRow. A
 * row's remove button asks for confirmation, then removeSession posts a RemoveSessionRequest, and
 * on success CreateRowAction reloads the list. Pull-to-refresh also reloads.
 */
package tools.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ViewFactory

class ActivitySessions : ActivityRoot() {

    /**
     * Reading and removing sessions both post to this one endpoint; the action field in each
     * request picks the operation.
     */
    private val serverUrl = "https://www.store-backend.example/app/supermarket/login/action.php"

    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_only_root)
        setTitle(getString(R.string.title_activity_sessions))
        lytAll = findViewById(R.id.lytAll)
        val bottomView = bottomView
        bottomView.hide()
        // With no network the screen closes at once, before the refresh listener is attached.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.no_internet_connection))
            finish()
            return
        }
        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    /**
     * Loading in onResume, not onCreate, means the list is fetched again every time the screen
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        loadSessions()
    }

    private fun confirmRemove(token: String) {
        removeSession(this, token, CreateRowAction(this))
    }

    /**
     * The network check comes before the popup, so the user is never asked to confirm a removal
     * that could not be sent.
     */
    private fun onRemoveClicked(token: String, v: View) {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, SupermarketApp.getContext().getString(R.string.no_internet_connection))
            return
        }
        PopUps.showDefaultPopUp(
                self, getString(R.string.areYouSure),
                getString(R.string.alert_sessionDeleteConfirmation)) { confirmRemove(token) }
    }

    /**
     * Each array element must be a JSONObject or the cast throws. Rows follow array order, except
     * that the entry with current_device equal to 1 goes first; for example, with entries marked 0
     * and 1, the second one appears on top.
     */
    private fun onSessionsLoaded(response: String) {
        val jsonArray = AppUtils.parseJsonArray(response)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.get(i) as JSONObject
            val token = Extensions.getJsonString(obj, "token")
            val deviceModel = Extensions.getJsonString(obj, "device_model")
            val lastSeen = Extensions.getJsonString(obj, "last_seen")
            val mLastSeen = AppUtils.formatLastSeen(lastSeen, withTime = false)
            val ip = Extensions.getJsonString(obj, "ip")
            val currentDevice = Extensions.getJsonInt(obj, "current_device")
            val isCurrentDevice = currentDevice == 1
            createRow(token, deviceModel, ip, mLastSeen, isCurrentDevice)
        }
        val w = window
        AppUtils.setWindowDecorStyle(w.decorView as ViewGroup)
    }

    private fun onSessionsError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
    }

    /**
     * The no-network check closes the screen here too, including when this is called from refresh
     * or after a removal.
     */
    fun loadSessions() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.no_internet_connection))
            finish()
            return
        }
        // Old rows are removed before the request, so reloading replaces the list and does not add
        // duplicate rows.
        lytAll.removeAllViews()
        val url = serverUrl
        val listener = Response.Listener<String> { response -> onSessionsLoaded(response) }
        val errorListener = Response.ErrorListener { error -> onSessionsError(error) }
        val request = ReadSessionsRequest(url, listener, errorListener)
        request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addRequest(request, "")
    }

    private fun onRefresh() {
        // The spinner stops at once; the list refills only when the response arrives.
        swipeRefresh.isRefreshing = false
        loadSessions()
    }

    /**
     * The row is inflated with no parent and gets LinearLayout.LayoutParams only when it is added
     * to lytAll, so the cast at the end works only after addView.
     */
    fun createRow(token: String, deviceModel: String, ip: String, lastSeen: String, currentDevice: Boolean) {
        val itemView = getLayoutInflater().inflate(R.layout.check_box_item, null)
        val itemCheckBox = itemView.findViewById<View>(R.id.itemHeaderChkBox)
        itemCheckBox.visibility = View.GONE
        val lytInfo = itemView.findViewById<LinearLayout>(R.id.lytAll)
        if (currentDevice) {
            ViewFactory.createTextView(self, lytInfo, "$deviceModel (${getString(R.string.current)})")
                    .tag = "m"
        } else {
            ViewFactory.createTextView(self, lytInfo, deviceModel)
                    .tag = "m"
        }
        val mLastSeen = getString(R.string.last_action) + " : " + lastSeen
        ViewFactory.createTextView(self, lytInfo, mLastSeen)
        ViewFactory.createTextView(self, lytInfo, ip)
        ViewFactory.applyLayoutDividers(self, lytInfo)
        val tRemove = itemView.findViewById<TextView>(R.id.btnDelete)
        tRemove.text = getString(R.string.remove)
        tRemove.setTextColor(getColorCompat(R.color.red_deep))
        tRemove.setOnClickListener { view -> onRemoveClicked(token, view) }
        // The current device's row goes to index 0, and its remove button is made INVISIBLE rather
        // than GONE, so it keeps its space and the row lines up with the others.
        if (currentDevice) {
            tRemove.visibility = View.INVISIBLE
            lytAll.addView(itemView, 0)
        } else {
            lytAll.addView(itemView)
        }
        val layoutParams = itemView.layoutParams as LinearLayout.LayoutParams
        // Margins are in pixels: 20 on the left, top and right, and 0 at the bottom.
        layoutParams.setMargins(20, 20, 20, 0)
    }

    companion object {

        /**
         * The response body is ignored, so any successful reply runs endWork.
         */
        private fun invokeEndWork(endWork: () -> Unit, @Suppress("UNUSED_PARAMETER") response: String) {
            endWork.invoke()
        }

        private fun showError(activity: Activity, error: VolleyError) {
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * The user name, password and shop code are read from SessionManager when the params are
         * built, and tokenForRemove names the session to remove.
         */
        private class RemoveSessionRequest(url: String, private val token: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
            : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "removeSession"
                params["userName"] = SessionManager.getUserName()
                params["password"] = "" + SessionManager.getPassword()
                params["shopCode"] = "" + SessionManager.getShopCode()
                params["tokenForRemove"] = token
                return params
            }
        }

        /**
         * This is in the companion object, so it can be called with any Activity; on error the
         * message is only shown and endWork is not called, so the list is not reloaded.
         */
        fun removeSession(activity: Activity, token: String, endWork: () -> Unit) {
            val url = "https://www.store-backend.example/app/supermarket/login/action.php"
            val listener = Response.Listener<String> { response -> invokeEndWork(endWork, response) }
            val errorListener = Response.ErrorListener { error -> showError(activity, error) }
            val request = RemoveSessionRequest(url, token, listener, errorListener)
            request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
            SupermarketApp.addRequest(request, "")
        }
    }

}
