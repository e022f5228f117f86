package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A form POST to the app's backend whose answer (plain text or JSON text) is handed to the
 * listener as a String. Subclasses give the form fields by overriding {@link #getParams()}, most
 * starting from {@code AppUtils.buildRequestParams()}. The backend writes Persian text, so an
 * answer without a charset in its Content-Type is read as UTF-8, not Volley's ISO-8859-1.
 * Written in Java so that Kotlin subclasses may declare the listener and getParams() types with
 * or without nullability, as the callers do.
 */
public class JsonPostRequest extends StringRequest {

    public JsonPostRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
