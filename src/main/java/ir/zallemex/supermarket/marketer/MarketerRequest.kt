/*
 * A Volley POST request that asks the server for the current user's marketers. getParams adds the
 * action readMyMarketer and the session's stored user name and password to the base parameters
 * from AppUtils.buildRequestParams.
 */
package ir.zallemex.supermarket.marketer

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class MarketerRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "readMyMarketer"
        params["userName"] = "${SessionManager.userName}"
        params["password"] = "${SessionManager.password}"
        return params
    }
}
