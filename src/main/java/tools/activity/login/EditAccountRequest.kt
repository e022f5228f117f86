/*
 * Builds the POST fields for the edit action that ActivityEditMyAccount.submitEdit sends. The
 * "password" field carries the password stored in the session, "pass" carries the new one typed in
 * the form, and the user name comes from the activity's userName field. The email field is always
 * sent empty. When the activity holds a croppedBitmap, it is added as a base64 JPEG at quality 80,
 * and the current time is saved in preferences under the user name followed by "imgEditTimeMilli".
 */
package tools.activity.login

import android.graphics.Bitmap
import com.android.volley.Request
import com.android.volley.Response
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import tools.AppUtils

internal class EditAccountRequest(
        private val name: String, private val account: ActivityEditMyAccount, private val pass: String, private val mobile: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "edit"
        params["name"] = "" + name
        params["email"] = ""
        params["userName"] = ""+account.userName
        params["password"] = ""+SessionManager.getPassword()
        params["pass"] = "" + pass
        params["mobile"] = "" + mobile
        val bitmap = account.croppedBitmap
        if (bitmap != null) {
            // Upload the new profile image and remember when it was changed
            val base64string = AppUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 80)
            params["base64string"] = base64string
            val prefs = SupermarketApp.getPreferences()
            prefs.edit().putLong(SessionManager.getUserName() + "imgEditTimeMilli", System.currentTimeMillis()).apply()
        }
        return params
    }

}
