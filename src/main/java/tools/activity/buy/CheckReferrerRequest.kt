/*
 * Posts a referrer check to the buy actions endpoint. It sends the text in the given edit field as
 * the id, along with the logged-in user name.
 */
package tools.activity.buy

import com.android.volley.Request.Method
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText

class CheckReferrerRequest(
    private val editText: MyEditText,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(Method.POST, "https://www.storeapp.example/app/supermarket/buy/actions.php", listener, errorListener) {

    /**
     * The field's text is read when the request is sent, not when it is built, so edits made
     * before dispatch are included.
     */
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = AppUtils.buildRequestParams()
        params["action"] = "checkMoaref"
        params["id"] = editText.string
        params["username"] = "" + SessionManager.userName

        return params
    }
}
