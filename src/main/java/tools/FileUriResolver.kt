package tools

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** A picked document (content or file Uri) as a file the app can read by path. */
object FileUriResolver {

    /** The Uri's file; content is copied into the cache directory under its display name. */
    @JvmStatic
    fun from(activity: Activity, uri: Uri?): File {
        if (uri == null) throw FileNotFoundException("no uri")
        if (uri.scheme == null || uri.scheme == "file") return File(uri.path ?: throw FileNotFoundException("" + uri))
        var name = "picked_file"
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && !cursor.isNull(index)) name = cursor.getString(index)
            }
        }
        val target = File(activity.cacheDir, File(name).name)
        val input = activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("" + uri)
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target
    }
}
