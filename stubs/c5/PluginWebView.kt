// Plain stand-in for the web-view plugin's web view: Chromium's print renderer can't run here, so its adapter
// writes a plain one-page PDF of the asked media size that names the page's URL and title.
package c5

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import java.io.FileOutputStream

class PluginWebView(context: Context) : WebView(context) {

    override fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        val lines = listOf(url.orEmpty(), title.orEmpty())
        var media = PrintAttributes.MediaSize.ISO_A4

        override fun onLayout(old: PrintAttributes?, attrs: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            media = attrs.mediaSize ?: media
            // This stub always reports one page and a changed layout, whatever the page holds,
            // whereas WebView's own adapter paginates the rendered content.
            callback.onLayoutFinished(PrintDocumentInfo.Builder("$documentName.pdf").setPageCount(1).build(), true)
        }

        override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?,
                             callback: WriteResultCallback) {
            val height = media.heightMils * 72 / 1000
            val text = lines.mapIndexed { i, line ->
                "BT /F1 12 Tf 36 ${height - 48 - 18 * i} Td (${line.replace(Regex("[\\\\()]"), "\\\\$0")}) Tj ET"
            }.joinToString("\n")
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${media.widthMils * 72 / 1000} $height] /Contents 4 0 R " +
                    "/Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${text.length} >>\nstream\n$text\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            val pdf = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
            val xref = pdf.length
            pdf.append("xref\n0 6\n0000000000 65535 f \n")
            offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
            pdf.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            FileOutputStream(destination.fileDescriptor).write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}
