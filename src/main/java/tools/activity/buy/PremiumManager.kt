package tools.activity.buy

import android.app.Activity
import android.content.SharedPreferences
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import network.JsonPostRequest
import org.json.JSONObject
import tools.AppUtils
import tools.activity.login.SessionManager

/**
 * The plan of the logged-in account. Nothing here unlocks by itself: every answer comes from the
 * account data the server last sent for this user (readMyAccount: `day_end_server`,
 * `day_end_local`, `sku` and, where the server sends them, the bought features `store_count`,
 * `marketer_count`, `sms_panel`, `online_shop`, `advanced_product`, `shipping_control`; `sku` may
 * also hold those as JSON, as the payment answer writes it). A user the server never answered for
 * is a free user: one store, no SMS panel, no online shop, the free limits of the lists.
 *
 * The same preferences hold the login session (SessionManager) and the app lock.
 */
object PremiumManager {
    val instance get() = this

    private const val STATUS_KEY = "premium_status"
    private const val SERVER_URL = "http://www.supermarket-app.example/app/supermarket/login/action.php"

    fun getPreferences(): SharedPreferences = SupermarketApp.getPreferences()
    fun getPrefs(): SharedPreferences = getPreferences()
    @get:JvmName("preferencesValue") val preferences: SharedPreferences get() = getPreferences()

    private fun statusKey() = SessionManager.getUserName() + STATUS_KEY

    /** The stored account answer of the current user; empty when none was stored. */
    private fun status(): JSONObject {
        val text = getPreferences().getString(statusKey(), "") ?: ""
        if (text.isEmpty()) return JSONObject()
        return try { JSONObject(text) } catch (e: Exception) { JSONObject() }
    }

    /** The bought features: keys of the answer itself, else of `sku` when it holds JSON. */
    private fun feature(key: String): Int {
        val json = status()
        if (json.has(key)) return json.optInt(key, if (json.optBoolean(key, false)) 1 else 0)
        val sku = json.optString("sku", "")
        if (sku.startsWith("{")) {
            return try {
                val plan = JSONObject(sku)
                plan.optInt(key, if (plan.optBoolean(key, false)) 1 else 0)
            } catch (e: Exception) { 0 }
        }
        return 0
    }

    /** Keeps the account answer of the server (readMyAccount) for the current user. */
    fun saveStatus(response: String) {
        val json = try { JSONObject(response) } catch (e: Exception) { return }
        getPreferences().edit().putString(statusKey(), json.toString()).apply()
        // A marketer's answer carries the permissions the owner gave them.
        if (SessionManager.isLogAsMarketer() && json.has("permitions")) {
            val permitions = json.optJSONObject("permitions")
                ?: try { JSONObject(json.optString("permitions")) } catch (e: Exception) { null }
            if (permitions != null) MarketerPermissions.load(permitions)
        }
    }

    fun clearPremiumStatus() {
        getPreferences().edit().remove(statusKey()).apply()
    }

    /**
     * Asks the server for the current account and stores its plan; `onDone` runs afterwards on
     * the main thread, also when the server could not be reached (the stored plan stays then).
     */
    fun checkPremium(showMessage: Boolean, activity: Activity, onDone: () -> Unit = {}) {
        if (!SessionManager.isLoggedIn() || SessionManager.isQuest()) {
            onDone()
            return
        }
        val userName = SessionManager.getUserName()
        val password = SessionManager.getPassword()
        val request = object : JsonPostRequest(Request.Method.POST, SERVER_URL,
            Response.Listener<String> { response ->
                // The answer is kept only while the same user is still logged in.
                if (userName == SessionManager.getUserName()) {
                    if (response.trim().startsWith("{")) saveStatus(response)
                    else if (showMessage) AppUtils.showToast(activity, response)
                }
                onDone()
            },
            Response.ErrorListener { error ->
                if (showMessage) AppUtils.showVolleyError(activity, error)
                onDone()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "readMyAccount"
                params["userName"] = userName
                params["password"] = password
                return params
            }
        }
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        SupermarketApp.addRequest(request, "")
    }

    fun refreshStatus(showMessage: Boolean, activity: Activity) = checkPremium(showMessage, activity)

    fun dayEndServer(): Int = status().optInt("day_end_server", 0)
    fun dayEndLocal(): Int = status().optInt("day_end_local", 0)

    fun isPremiumServer(): Boolean = dayEndServer() > 0
    fun isPremiumLocal(): Boolean = dayEndLocal() > 0
    fun isPremium(): Boolean = isPremiumServer() || isPremiumLocal()

    /** Local days that no bought plan stands behind: the trial the server gives. */
    fun isTrial(): Boolean = isPremiumLocal() && status().optString("sku", "").isEmpty()

    /** A local plan bought without end (subscription_duration 8). */
    fun isPremiumLocalUnlimited(): Boolean = isPremiumLocal() && feature("subscription_duration") == 8

    fun isSmsPanel(): Boolean = isPremium() && feature("sms_panel") > 0
    fun getIsSmsPanel(): Boolean = isSmsPanel()
    fun isSmsPanelEnabled(): Boolean = isSmsPanel()
    fun isOnlineShop(): Boolean = isPremiumServer() && feature("online_shop") > 0
    /** Catalogs are published through the server. */
    fun isCatalog(): Boolean = isPremiumServer()
    fun isAdvancedProduct(): Boolean = isPremium() && feature("advanced_product") > 0
    fun isShippingControl(): Boolean = isPremium() && feature("shipping_control") > 0

    /** One store is free; each bought store adds one. */
    fun getMaxStore(): Int = 1 + (if (isPremium()) feature("store_count") else 0)
    fun getMaxMarketer(): Int = if (isPremium()) feature("marketer_count") else 0
    fun hasMultipleStores(): Boolean = getMaxStore() > 1
    fun hasMultiStore(): Boolean = hasMultipleStores()

    // The same answers read as properties.
    @get:JvmName("premiumServerValue") val isPremiumServer: Boolean get() = isPremiumServer()
    @get:JvmName("premiumLocalValue") val isPremiumLocal: Boolean get() = isPremiumLocal()
    @get:JvmName("premiumValue") val isPremium: Boolean get() = isPremium()
    @get:JvmName("smsPanelValue") val isSmsPanel: Boolean get() = isSmsPanel()
    @get:JvmName("onlineShopValue") val isOnlineShop: Boolean get() = isOnlineShop()
    @get:JvmName("catalogValue") val isCatalog: Boolean get() = isCatalog()
    @get:JvmName("advancedProductValue") val isAdvancedProduct: Boolean get() = isAdvancedProduct()
    @get:JvmName("shippingControlValue") val isShippingControl: Boolean get() = isShippingControl()
    @get:JvmName("maxStoreValue") val maxStore: Int get() = getMaxStore()
}

/** The older screens' name for the session preferences. */
object PrefsHolder {
    fun prefs(): SharedPreferences = PremiumManager.getPreferences()
    /** After the user changed: the stored plan belongs to the previous one. */
    fun refresh() = PremiumManager.clearPremiumStatus()
}
