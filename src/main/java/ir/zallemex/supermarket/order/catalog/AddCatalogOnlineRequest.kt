/*
 * POST request that asks the server to add one catalog online, sending the base parameters from
 * AppUtils.buildRequestParams plus an action name, the catalog id and the session's username and
 * password; the response text goes to the listener, where showBottomSheet turns it into a link.
 */
package ir.zallemex.supermarket.order.catalog

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class AddCatalogOnlineRequest(
    private val catalogId: Long,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : JsonPostRequest(
    Request.Method.POST,
    "https://www.shopapp.example/app/supermarket/extra/catalog.php",
    listener,
    errorListener
) {
    override fun getParams(): MutableMap<String, String> {
        val map = AppUtils.buildRequestParams()
        map.put("action", "add_catalog_online")
        map.put("catalog_id", catalogId.toString() + "")
        map.put("username", SessionManager.getUserName())
        map.put("password", SessionManager.getPassword())

        return map
    }
}
