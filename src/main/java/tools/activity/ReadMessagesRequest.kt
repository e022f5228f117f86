package tools.activity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import tools.DisplayUtils
import tools.activity.login.Login

internal class ReadMessagesRequest(
    url: String?,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params =   DisplayUtils.baseParams()
        params["action"]          =   "readMessages"
        params["username"]        =   Login.userName + ""
        params["password"]        =   Login.password + ""
        return params
    }
}
