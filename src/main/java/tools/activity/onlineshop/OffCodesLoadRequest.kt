/*
 * A Volley POST request that asks the shop server for the stored off codes. Its parameters carry
 * the action name and the logged-in user's credentials, and the raw string reply goes to the
 * listener passed in.
 */
package tools.activity.onlineshop

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class OffCodesLoadRequest(
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener)
    : JsonPostRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/online_shop/action.php", responseListener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        // "get_off_code" selects the read operation at the endpoint this class shares with
        // OffCodesUpdateRequest; keys set here replace any same-named entries from
        // buildRequestParams.
        params["action"] = "get_off_code"
        params["username"] = SessionManager.userName
        params["password"] = SessionManager.getPassword()
        return params
    }

}
