package tools

import android.graphics.pdf.PdfDocument
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Writes laid-out views into a PDF file, one view a page at the view's own size.
 */
object PdfExporter {

    /**
     * Told once the file is written, or of the error that stopped it.
     */
    interface TableManager {
        fun onSaved(savedPDFFile: File)
        fun onError(exception: Exception)
    }

    fun exportViews(pages: List<View>, file: File, callback: TableManager) {
        val document = PdfDocument()
        try {
            for ((index, page) in pages.withIndex()) {
                val pageInfo = PdfDocument.PageInfo.Builder(
                    page.width.coerceAtLeast(1), page.height.coerceAtLeast(1), index + 1
                ).create()
                val pdfPage = document.startPage(pageInfo)
                page.draw(pdfPage.canvas)
                document.finishPage(pdfPage)
            }
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { out -> document.writeTo(out) }
            document.close()
            callback.onSaved(file)
        } catch (e: Exception) {
            document.close()
            callback.onError(e)
        }
    }
}
