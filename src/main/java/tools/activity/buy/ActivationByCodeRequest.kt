/*
 * Builds the POST request that activates an account with an entered code on the store's buy
 * actions endpoint. Volley asks for its form fields, which combine the shared base parameters, the
 * session credentials and the code.
 */
package tools.activity.buy

import com.android.volley.Request.Method
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager

class ActivationByCodeRequest(private val code: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(
    Method.POST,
    "https://www.storeapp.example/app/supermarket/buy/actions.php",
    listener,
    errorListener
) {

    /**
     * Fields are built when Volley sends the request, so the SessionManager credentials current at
     * that moment are the ones used.
     */
    override fun getParams(): Map<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "activeByCode"
        params["username"] = SessionManager.userName
        params["password"] = SessionManager.password
        params["code"] = "" + code

        return params
    }
}
