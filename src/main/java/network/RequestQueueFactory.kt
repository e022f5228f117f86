package network

import android.content.Context
import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

/**
 * Builds the app's one Volley queue. Every request goes through a HurlStack whose UrlRewriter
 * sends it to the server named by the Java system property `supermarket.server` (a base URL such
 * as "http://127.0.0.1:8080"): scheme, host and port are taken from it, and a path it has is put
 * before the request's own path. With the property unset the code's own URLs stay.
 */
object RequestQueueFactory {

    const val SERVER_PROPERTY = "supermarket.server"

    fun newRequestQueue(context: Context): RequestQueue {
        return Volley.newRequestQueue(context, HurlStack(HurlStack.UrlRewriter { url -> rewriteUrl(url) }))
    }

    /**
     * The URL to fetch for one of the app's own URLs; read at every call, so a setting made after
     * the queue was built still counts. Also for image loads that don't go through the queue.
     */
    @JvmStatic
    fun rewriteUrl(url: String): String {
        val base = System.getProperty(SERVER_PROPERTY)
        if (base.isNullOrBlank()) return url
        val server = Uri.parse(base.trim())
        val original = Uri.parse(url)
        if (server.scheme == null || server.encodedAuthority == null || original.scheme == null) return url
        val basePath = (server.encodedPath ?: "").trimEnd('/')
        return original.buildUpon()
            .scheme(server.scheme)
            .encodedAuthority(server.encodedAuthority)
            .encodedPath(basePath + (original.encodedPath ?: ""))
            .build()
            .toString()
    }
}
