package tools

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Lets the user pick a picture from the gallery and returns it to the caller as a file path in
 * the extra "picturePath" (RESULT_OK), or RESULT_CANCELED when nothing was picked.
 */
class GalleryUtil : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            try {
                startActivityForResult(Intent.createChooser(intent, null), PICK_IMAGE)
            } catch (e: Exception) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data?.data != null) {
            try {
                val file = FileUriResolver.from(this, data.data)
                setResult(RESULT_OK, Intent().putExtra("picturePath", file.absolutePath))
            } catch (e: Exception) {
                setResult(RESULT_CANCELED)
            }
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val PICK_IMAGE = 1
    }
}
