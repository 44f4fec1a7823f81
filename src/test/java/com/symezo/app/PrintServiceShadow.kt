// Plain stand-in for the system print service, which can't be had here: prints each job and keeps it for the tests.
package com.symezo.app

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric sends PrintManager.print here in tests whose Config lists this shadow.
 */
@Implements(PrintManager::class)
class PrintServiceShadow {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // The media size id is null when no attributes or no media size are given.
        jobs += name to attributes?.mediaSize?.id
        println("print job: $name on ${attributes?.mediaSize?.id}")
        // The caller always gets no PrintJob.
        return null
    }

    /**
     * Because it is static, jobs pile up across tests until they are cleared.
     */
    companion object {
        val jobs = mutableListOf<Pair<String, String?>>()
    }
}
