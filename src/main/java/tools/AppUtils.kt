package tools

import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.activity.login.SessionManager

object AppUtils {

    class ExceptionReportRequest(
        endpointUrl: String,
        private val errorMessage: String?,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, endpointUrl, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "exeption"
            params["error"] = "" + errorMessage
            params["username"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            return params
        }
    }

    class ContactEmailRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Email
            return params
        }
    }

    class ContactWebsiteRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Website
            return params
        }
    }

    class ContactGooglePlayRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = "google_download_link"
            return params
        }
    }

    class ContactWhatsAppRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["key"] = ContactLinks.WhatsAppDirect
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactTelegramDirectRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["key"] = ContactLinks.TelegramDirect
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactTelegramRequest(
        private val countryCode: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            if (countryCode == "afganestan") {
                params["key"] = ContactLinks.TelegramChannelAfghanestan
            } else {
                params["key"] = ContactLinks.TelegramChannel
            }
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactInstagramRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Instagram
            return params
        }
    }
}
