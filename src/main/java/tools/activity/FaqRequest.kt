/*
 * Posts the FAQ request to the shop API. getParams adds action=faq to the shared parameters from
 * AppUtils.buildRequestParams, and the raw response goes to the given listeners.
 */
package tools.activity

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils

internal class FaqRequest internal constructor(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    JsonPostRequest(Request.Method.POST, "http://api.shop.example/app/supermarket/actions.php", listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = AppUtils.buildRequestParams();
        params["action"] = "faq";
        return params
    }
}
