/*
 * Builds the POST request that asks the shop endpoint for all comments. It sends the base
 * parameters plus action get_all_comments and the stored session credentials, and hands the raw
 * response string to the listener.
 */
package tools.activity.onlineshop

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils
import tools.activity.login.SessionManager

class GetCommentsRequest(
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(
    Request.Method.POST,
    "https://www.shopapi.example/app/supermarket/online_shop/action.php",
    listener,
    errorListener
) {
    protected override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.getBaseParams()
        params.put("action", "get_all_comments")
        params.put("username", SessionManager.userName)
        params.put("password", SessionManager.password)
        return params
    }
}
