/*
 * Builds the POST request that sets one comment's status, posting to the same endpoint as
 * GetCommentsRequest and choosing the operation with action update_comment_status plus the session
 * credentials.
 */
package tools.activity.onlineshop

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils
import tools.activity.login.SessionManager

class UpdateCommentStatusRequest(
    private val commentId: Int,
    private val status: Int,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(
    Request.Method.POST,
    "https://www.shopapi.example/app/supermarket/online_shop/action.php",
    listener,
    errorListener
) {
    protected override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.getBaseParams()
        params.put("action", "update_comment_status")
        params.put("username", SessionManager.userName)
        params.put("password", SessionManager.password)
        // Both values are sent as decimal strings: comment 42 with status 3 becomes comment_id=42
        // and status=3.
        params.put("comment_id", commentId.toString())
        params.put("status", status.toString())
        return params
    }
}
