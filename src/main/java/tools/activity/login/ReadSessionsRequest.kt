/*
 * Builds the POST fields for the readSessions action that ActivitySessions.loadSessions sends. The
 * user name, password and shop code are read from SessionManager when the params are built, and a
 * charset field is added with the value utf-8.
 */
package tools.activity.login

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

internal class ReadSessionsRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        params["charset"] = "utf-8"
        params["action"] = "readSessions"
        params["userName"] = SessionManager.getUserName()
        params["password"] = "" + SessionManager.getPassword()
        params["shopCode"] = "" + SessionManager.getShopCode()
        return params
    }
}
