package tools.activity.login

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

internal class ReadAccountRequest(private val userName: String, private val password: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "readMyAccount"
        params["userName"] = "" + userName
        params["password"] = "" + password
        return params
    }

}
