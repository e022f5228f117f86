/*
 * A Volley POST request that sends the off-code list to the shop server. Its parameters carry the
 * same action, username and password keys as OffCodesLoadRequest, plus the JSON text that
 * saveOffCodes builds, under "off_code".
 */
package tools.activity.onlineshop

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class OffCodesUpdateRequest(
        private val offCodesJson: String,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener)
    : JsonPostRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/online_shop/action.php", responseListener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        // "update_off_code" selects the write operation, and the keys set here overwrite any
        // same-named entries in the map from buildRequestParams.
        params["action"] = "update_off_code"
        params["username"] = SessionManager.userName
        params["password"] = SessionManager.getPassword()
        // The JSON array string is sent unchanged as a single parameter value.
        params["off_code"] = offCodesJson.toString()
        return params
    }

}
