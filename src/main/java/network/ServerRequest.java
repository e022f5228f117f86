package network;

import com.android.volley.Response;

/**
 * A form POST to the app's backend with a plain-text answer, the same request as
 * {@link JsonPostRequest} (ProductExcelRequest reads the answer as a link to open).
 */
public class ServerRequest extends JsonPostRequest {

    public ServerRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
