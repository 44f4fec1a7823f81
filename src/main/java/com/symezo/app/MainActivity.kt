/*
 * Hosts an app screen built on d_2 and gives it native services through an o_2 object made in
 * onCreate, whose handler passes every call to handleMethodCall. That dispatcher switches on
 * call.a and answers through result. It hands out and then clears the launch link, opens outside
 * links, and opens or reports notification settings. It also prints the visible WebView or exports
 * it as a PDF. A PDF export is written to the cache, and deliverPdf then saves it, shares it or
 * falls back to the print dialog. Links that arrive later in onNewIntent go out through the same
 * channel field, so they are forwarded only after onCreate has set it.
 */
package com.symezo.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import pdfprint.PdfLayoutCallback

import c5.d_2

import java.io.File

import m5.k_2

import n5.l
import n5.o_2

/**
 * Extends d_2. Its own work is the channel setup and notification channels in onCreate and link
 * forwarding in onNewIntent, while all call handling lives in the companion.
 */
class MainActivity : d_2() {

    companion object {
        const val NONE = Activity.RESULT_CANCELED

        /** يبحث في شجرة العرض عن أول WebView ظاهر. */
        fun findWebView(v: View): WebView? {
            // Searches depth-first in child order. isShown is true only when the view and all its
            // ancestors are visible and attached, so a hidden WebView is skipped even if it comes
            // first. Returns null when no shown WebView exists.
            if (v is WebView && v.isShown) return v
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    findWebView(v.getChildAt(i))?.let { return it }
                }
            }
            return null
        }

        /**
         * Accepts only https URLs whose host is the fixed domain itself or ends with a dot
         * followed by that domain. A null string, a missing host, plain http, or a host that
         * merely ends with the domain text without the dot all return false.
         */
        fun isSymeZoUrl(url: String?): Boolean {
            val u = url?.toUri() ?: return false
            val host = u.host ?: return false
            return u.scheme == "https" && (host == "symezo.com" || host.endsWith(".symezo.com"))
        }

        /**
         * يُسلّم ملف PDF: إن فشل التوليد يُفتح حوار طباعة النظام، وإلا يُحفظ في التنزيلات
         * («save») أو يُشارك الملف.
         */
        fun deliverPdf(
            made: Boolean,
            activity: MainActivity,
            jobName: String,
            wv: WebView,
            attrs: PrintAttributes,
            mode: String,
            file: File,
        ) {
            // When generation failed, the page still goes to the system print dialog with the same
            // job name and attributes, so the user can print or save from there.
            if (!made) {
                val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                pm.print(jobName, wv.createPrintDocumentAdapter(jobName), attrs)
                return
            }
            // Saving to the shared Downloads collection needs the API 29 MediaStore columns. On
            // older versions a "save" request falls through to the share path below.
            if (mode == "save" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                        put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                        put(
                            MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/SymeZo"
                        )
                    }
                    // A null Uri from insert is turned into an exception so it reaches the catch
                    // and shows the failure toast, like any stream error.
                    val uri = activity.contentResolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values,
                    ) ?: throw IllegalStateException()
                    activity.contentResolver.openOutputStream(uri)?.use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    }
                    Toast.makeText(
                        activity, activity.getString(R.string.pdf_saved, file.name), Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    Toast.makeText(activity, R.string.pdf_failed, Toast.LENGTH_LONG).show()
                }
                return
            }
            // The authority is the package name plus ".files". getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.files", file
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app temporary read access to the content Uri, since the
                // file sits in private cache storage.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(send, null))
        }

        /** معالج نداءات القناة: روابط عميقة + إعدادات الإشعارات + فتح روابط خارجية + PDF وطباعة. */
        fun handleMethodCall(activity: MainActivity, call: l, result: k_2) {
            when (call.a) {
                "initialLink" -> {
                    // The link is returned only for an ACTION_VIEW launch whose data passes
                    // isSymeZoUrl; otherwise the result is null.
                    val link = activity.intent?.dataString?.takeIf {
                        activity.intent?.action == Intent.ACTION_VIEW && isSymeZoUrl(it)
                    }
                    // يُستهلك مرة واحدة.
                    activity.intent?.data = null
                    result.success(link)
                }
                "openExternal" -> {
                    val uri = call.a("uri") as String? ?: ""
                    val ok = try {
                        // For intent: URIs, the parsed intent loses its explicit component and
                        // selector and gains CATEGORY_BROWSABLE. It can then resolve only to
                        // activities that declare themselves browsable.
                        val intent = if (uri.startsWith("intent:")) {
                            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                                .addCategory(Intent.CATEGORY_BROWSABLE).apply { component = null; selector = null }
                        } else {
                            Intent(Intent.ACTION_VIEW, uri.toUri())
                        }
                        // NEW_TASK lets the target run in its own task rather than stacked on this
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        true
                    } catch (e: Exception) {
                        false
                    }
                    result.success(ok)
                }
                "notifySettings" -> {
                    val channelId = (call.a("channel") as String?).orEmpty()
                    val ok = try {
                        // Picks the most specific screen. With an id on API 26+ it opens that
                        // channel's settings; without an id on API 26+ it opens the app's
                        // notification settings; before API 26 it opens the app details page.
                        val intent = when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId.isNotEmpty() ->
                                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            else -> Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                "package:${activity.packageName}".toUri(),
                            )
                        }
                        activity.startActivity(intent)
                        true
                    } catch (e: Exception) {
                        false
                    }
                    result.success(ok)
                }
                "notifyState" -> {
                    val nm = activity.getSystemService(NotificationManager::class.java)
                    val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    val channels = mutableMapOf<String, Any>("enabled" to enabled)
                    // Channels exist only from API 26, so older devices get a map holding just
                    // "enabled".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        for (id in listOf("orders", "promo")) {
                            // A missing channel is skipped and its key is left out of the map.
                            val ch = nm.getNotificationChannel(id) ?: continue
                            // "off" is checked first so it wins. A channel at IMPORTANCE_HIGH with
                            // a sound gives "sound", one at IMPORTANCE_LOW or with no sound gives
                            // "quiet", and one at IMPORTANCE_NONE gives "off". A typical result is
                            // {enabled=true, orders=sound, promo=quiet}.
                            channels[id] = when {
                                ch.importance == NotificationManager.IMPORTANCE_NONE -> "off"
                                ch.sound == null || ch.importance < NotificationManager.IMPORTANCE_DEFAULT -> "quiet"
                                else -> "sound"
                            }
                        }
                    }
                    result.success(channels)
                }
                // يُولّد PDF من الصفحة الظاهرة إلى ملف مؤقت ثم يحفظه («save») أو يشاركه («share»).
                "pdf" -> {
                    val name = call.a("name") as String? ?: "SymeZo"
                    val mode = call.a("mode") as String? ?: "share"
                    val wv = findWebView(activity.window.decorView)
                    // Only a visible WebView on an accepted URL is exported; otherwise nothing is
                    // generated and false is returned.
                    val ok = wv != null && isSymeZoUrl(wv.url)
                    if (ok) {
                        // Each run of path characters or whitespace becomes one dash, dashes at
                        // the edges are trimmed, and a blank result falls back to the default
                        // name. "  /report: " becomes "-report-" and then "report". "***" becomes
                        // "-", then empty, then the default.
                        val base = name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "-").trim('-').trim()
                            .ifBlank { "SymeZo" }
                        val out = File(activity.cacheDir, "pdf").apply { mkdirs() }
                        // The folder is emptied first, so the cache holds only the newest export
                        // and an older file with the same name is replaced.
                        out.listFiles()?.forEach { it.delete() }
                        val file = File(out, "$base.pdf")
                        Toast.makeText(activity, R.string.pdf_making, Toast.LENGTH_SHORT).show()
                        // A4 at 300 dpi with no margins. The same attributes are reused if
                        // deliverPdf falls back to the print dialog.
                        val a4 = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(
                                PrintAttributes.Resolution("pdf", "pdf", 300, 300)
                            )
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build()
                        val adapter = wv.createPrintDocumentAdapter(base)
                        val done = { made: Boolean ->
                            deliverPdf(made, activity, base, wv, a4, mode, file)
                        }
                        try {
                            // The adapter is driven directly instead of through PrintManager.
                            // onStart runs first, then onLayout with no old attributes,
                            // cancellation signal or extras. PdfLayoutCallback receives the file,
                            // the adapter and done.
                            adapter.onStart()
                            adapter.onLayout(null, a4, null, PdfLayoutCallback(file, adapter, done), null)
                        } catch (e: Throwable) {
                            done(false)
                        }
                    }
                    // ok is reported at once and only means that export began. Saving or sharing
                    // happens only when done runs.
                    result.success(ok)
                }
                // الطباعة (A4) عبر طابعة النظام.
                "print" -> {
                    val name = call.a("name") as String? ?: "SymeZo"
                    val wv = findWebView(activity.window.decorView)
                    var ok = false
                    if (wv != null && isSymeZoUrl(wv.url)) {
                        // Only trimmed, with the default used when blank. Unlike the pdf branch,
                        // path characters are kept because this is only a job name.
                        val jobName = name.trim().ifBlank { "SymeZo" }
                        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val attrs = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .build()
                        // Here the system print dialog handles layout, so only the A4 media size
                        // is preset.
                        pm.print(jobName, wv.createPrintDocumentAdapter(jobName), attrs)
                        ok = true
                    }
                    result.success(ok)
                }
                else -> result.notImplemented()
            }
        }
    }

    // القناة التي تُبلَّغ عبرها الروابط الواردة.
    var channel: o_2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is set here, so calls are served only after onCreate, and each call receives
        // this activity.
        channel = o_2("symezo/app").apply {
            methodCallHandler = { call, result -> handleMethodCall(this@MainActivity, call, result) }
        }
        // أندرويد يحتاج قنوات للإشعارات لتظهر في إعدادات النظام.
        // قناتان: «orders» مهمة بصوت واهتزاز، و«promo» هادئة بلا صوت.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // Each channel is created only when no channel with that id exists, so later launches
            // make no change to an existing one.
            if (nm.getNotificationChannel("orders") == null) {
                val orders = NotificationChannel(
                    "orders",
                    getString(R.string.channel_orders),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = getString(R.string.channel_orders_desc)
                    enableVibration(true)
                    // Uses the default notification ringtone with notification usage. notifyState
                    // reports this channel as "sound" while its importance stays at default or
                    // above.
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build(),
                    )
                    // VISIBILITY_PUBLIC shows the full notification content on the lock screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(orders)
            }
            if (nm.getNotificationChannel("promo") == null) {
                val promo = NotificationChannel(
                    "promo",
                    getString(R.string.channel_promo),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = getString(R.string.channel_promo_desc)
                    enableVibration(false)
                    // With no sound, notifyState reports this channel as "quiet" at most.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(promo)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the same acceptance rule as initialLink; any other intent is ignored.
        val link = intent.dataString?.takeIf {
            intent.action == Intent.ACTION_VIEW && isSymeZoUrl(it)
        }
        // channel is null until onCreate assigns it, and the ?. call then skips forwarding.
        if (link != null) channel?.a("link", link, null)
    }
}
