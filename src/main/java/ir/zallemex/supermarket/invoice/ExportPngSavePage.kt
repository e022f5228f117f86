package ir.zallemex.supermarket.invoice

import tools.AppUtils

class ExportPngSavePage (private val pageNum: Int, private val activity: ActivityInvoiceA4): () -> Unit {
    override operator fun invoke() {

        // The page number keeps file names distinct when several pages are saved within the same
        // timestamp.
        val fileName = "Invoice_${AppUtils.getFileSafeTimestamp()}_$pageNum.jpg"
        activity.pendingUri = ActivityInvoiceA4.createImageUri(
            activity.self,
            activity.bitmap,
            fileName
        )
        // Collects one URI per page.
        activity.selectedImageUris!!.add(activity.pendingUri)

    }

}
