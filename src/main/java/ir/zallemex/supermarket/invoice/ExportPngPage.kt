package ir.zallemex.supermarket.invoice

import android.widget.LinearLayout

import tools.BackgroundTask2

class ExportPngPage (private val lytAllOfPage: LinearLayout,private val activity: ActivityInvoiceA4,
                     private val pageNum: Int): () -> Unit
{
    // Draws the page onto the shared canvas, then saves it and continues in the background
    override operator fun invoke() {

        // The canvas is shared by every page, so this page is drawn before its save is queued.
        lytAllOfPage.draw(activity.canvas!!)

        // The save step comes first and the next-page step second, so pages are chained one at a
        // time.
        BackgroundTask2(
            activity,
            ExportPngSavePage(pageNum,activity),
            ExportPngNextPage(activity,pageNum)
        )

    }

}
