/*
 * Sends the user name and password as form parameters of a Volley POST with action readMyAccount,
 * added on top of the base parameters from AppUtils.buildRequestParams.
 */
package tools.activity.login

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

internal class ReadAccountRequest(private val userName: String, private val password: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        // Setting these keys replaces any entry of the same name already in the base map.
        params["action"] = "readMyAccount"
        params["userName"] = "" + userName
        params["password"] = "" + password
        return params
    }

}
