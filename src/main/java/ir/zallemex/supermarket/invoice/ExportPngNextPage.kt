package ir.zallemex.supermarket.invoice

class ExportPngNextPage (private val activity: ActivityInvoiceA4,private val pageNum: Int): () -> Unit {
    override operator fun invoke() {
        // If pages remain, export the next one. Otherwise several pages open the images dialog,
        // and a single page is picked directly.
        if (activity.lytRoot.childCount > pageNum) {
            activity.exportPng(pageNum + 1)
        } else if (pageNum > 1) {
            ActivityInvoiceA4.onImagesDialogRequested(activity)
        } else {
            activity.pendingUri?.let { ActivityInvoiceA4.onImagePicked(activity, it) }
        }
    }

}
