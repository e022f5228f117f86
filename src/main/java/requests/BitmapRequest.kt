package requests

import com.android.volley.toolbox.ImageRequest

/**
 * The leftover name of Volley's image request: `BitmapRequest(url, listener, maxWidth, maxHeight,
 * decodeConfig, errorListener)` is `ImageRequest`'s constructor of those arguments.
 */
typealias BitmapRequest = ImageRequest
