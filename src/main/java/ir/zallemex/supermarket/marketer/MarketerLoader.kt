/*
 * Fetches one marketer's record from the server with a POST and hands it to a callback supplied by
 * the caller as a ColumnSpec. loadMarketer sets up two Volley listeners and queues a
 * MarketerRequest. The success listener parses the reply through populateMarketer, and the error
 * listener shows the Volley error. MarketerRequest.getParams supplies the action, the marketer id
 * and the session's credentials.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.DB.DbTableHelper
import tools.DB.Records.ColumnSpec
import tools.Extensions
import tools.activity.login.SessionManager

object MarketerLoader : DbTableHelper() {
    /**
     * Maps the reply's fields onto ColumnSpec: marketer_id to index, username to value name, name
     * to key, phone to label and info to hint. The callback runs only from here, so a network
     * error never reaches it.
     */
    private fun populateMarketer(onResponeInterface: (ColumnSpec) -> Unit, response: String) {
        val result = AppUtils.parseJsonObject(response)
        val columnSpec = ColumnSpec()
        columnSpec.index = Extensions.getJsonLong(result, "marketer_id")
        columnSpec.setValueName(Extensions.getJsonString(result, "marketer_username"))
        columnSpec.setKey(Extensions.getJsonString(result, "marketer_name"))
        columnSpec.setLabel(Extensions.getJsonString(result, "marketer_phone"))
        columnSpec.hint = Extensions.getJsonString(result, "info")
        onResponeInterface(columnSpec)
    }

    private fun showError(context: Activity, error: VolleyError) {
        AppUtils.showVolleyError(context, error)
    }

    fun loadMarketer(
        activity: Activity,
        id: Long, work: (ColumnSpec) -> Unit
    ) {
        val listener = Response.Listener<String> { response ->
            populateMarketer(
                onResponeInterface = work,
                response
            )
        }
        val errorListener = Response.ErrorListener { error ->
            showError(
                activity,
                error
            )
        }
        val stringRequest =
            MarketerRequest(
                "https://www.market-server.example/app/supermarket/actions.php",
                id, listener, errorListener
            )
        // The first attempt waits 25 s and is retried once. Volley's DefaultRetryPolicy adds
        // timeout × multiplier on each retry, so with 1.0 the second attempt waits 50 s.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                25000, 1,
                1.0f
            )
        )
        SupermarketApp
            .addToRequestQueue(stringRequest, "")
    }


    class MarketerRequest(
        url: String?, private val id: Long,
        listener: Response.Listener<String>, errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST, url, listener,
        errorListener
    ) {

        /**
         * Extends the params that AppUtils builds with the action readMarketer, the id as text,
         * and the session user name and password.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "readMarketer"
            params["marketer_id"] = "" + id
            params["username"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            return params
        }
    }
}
