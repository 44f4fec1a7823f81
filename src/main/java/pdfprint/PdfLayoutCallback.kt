/*
 * Turns a print adapter's layout result into a PDF file. When layout finishes, it opens the file
 * for writing, dropping any old content, and asks the adapter to write every page into it. Every
 * ending, whether of layout or of the write, goes through finish, so each layout result leads to
 * exactly one onFinish and one done call.
 */
package pdfprint

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File

/** يكتب كل صفحات المحوّل في [file] بعد انتهاء التخطيط، ثم يُبلّغ [done] بالنجاح أو الفشل. */
class PdfLayoutCallback(
    private val file: File,
    private val adapter: PrintDocumentAdapter,
    private val done: (Boolean) -> Unit,
) : PrintDocumentAdapter.LayoutResultCallback() {

    override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
        val fd = try {
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY,
            )
        } catch (e: Exception) {
            // If the file can't be opened, no write is tried and the layout counts as failed.
            return finish(null, false)
        }
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<PageRange>?) = finish(fd, true)
            override fun onWriteFailed(error: CharSequence?) = finish(fd, false)
            override fun onWriteCancelled() = finish(fd, false)
        })
    }

    override fun onLayoutFailed(error: CharSequence?) = finish(null, false)

    override fun onLayoutCancelled() = finish(null, false)

    /**
     * The descriptor, when one was opened, is closed before onFinish and done run, so the file is
     * complete by the time done sees true.
     */
    private fun finish(fd: ParcelFileDescriptor?, ok: Boolean) {
        fd?.close()
        adapter.onFinish()
        done(ok)
    }
}
