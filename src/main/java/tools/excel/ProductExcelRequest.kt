/*
 * Builds the POST request for the product Excel file link. AppUtils.buildRequestParams supplies
 * the shared fields, and fixed action and key parameters are added to them.
 */
package tools.excel

import com.android.volley.Request
import com.android.volley.Response
import network.ServerRequest
import tools.AppUtils

class ProductExcelRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    ServerRequest(Request.Method.POST, "https://www.shop-app.example/app/supermarket/actions.php", listener, errorListener)  {
    override fun getParams(): MutableMap<String, String> {

        val params = AppUtils.buildRequestParams()

        params["action"]="getContactUs"
        params["key"]="productExcelFileNew"

        return params

    }
}
