/*
 * A Volley POST request whose parameters are the shared set from buildRequestParams, plus action
 * "remove_all_data" and the session user name and password.
 */
package ir.zallemex.supermarket

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class RemoveAllDataRequest internal constructor(url: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val map = AppUtils.instance.buildRequestParams()
        // Setting "action" here replaces any value buildRequestParams already put under that key.
        map["action"] = "remove_all_data"
        // Concatenating with "" sends a null value as the text "null".
        map["username"] = "" + SessionManager.getUserName()
        map["password"] = "" + SessionManager.getPassword()
        return map
    }
}
