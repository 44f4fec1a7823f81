/*
 * Runs MainActivity under Robolectric and checks what the app does through the method channel that
 * the Flutter side would use. It covers the notification channels the app makes and reports, the
 * links it hands over, the apps and settings screens it starts, and saving, sharing and printing
 * the page its web view shows. Print requests land in PrintServiceShadow's shared job list, which
 * is emptied before each test. Started activities are read back one at a time from the activity's
 * shadow.
 */
package com.symezo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.NotificationManager.IMPORTANCE_NONE
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import n5.o_2
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintServiceShadow::class])
class MainActivityTest {
    /**
     * Taken from the test application, so it sees both the channels the activity creates and those
     * a test makes before start.
     */
    private val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    private val jobs = PrintServiceShadow.jobs

    /**
     * The job list lives in a companion object and outlives each test, so it is emptied here.
     */
    @Before
    fun clear() = jobs.clear()

    /**
     * setup drives the activity through create, start and resume before a test reads anything from
     * it.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /**
     * Arguments are passed as one map, as the Flutter side sends them; the result is whatever the
     * handler answered, or null if it never replied.
     */
    private fun MainActivity.call(method: String, vararg arguments: Pair<String, Any?>) = channel!!.call(method, mapOf(*arguments))

    /**
     * Loads the page into the web view the activity shows, so pdf and print have a page to work
     * on.
     */
    private fun showing(page: String) = start().get().apply { MainActivity.findWebView(window.decorView)!!.loadUrl(page) }

    /**
     * Each read takes the next started intent off the queue, so a second call sees the next
     * intent, or null when there is none.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun startCreatesTheChannels() {
        start()
        val (orders, promo) = listOf("orders", "promo").map { nm.getNotificationChannel(it) }
        // The orders channel is expected to be high importance, with a sound and vibration; promo
        // is expected to be low importance, silent and without vibration.
        assertEquals(listOf("Orders", "News about your orders", IMPORTANCE_HIGH, true, true, 1), listOf(orders.name,
            orders.description, orders.importance, orders.sound != null, orders.shouldVibrate(), orders.lockscreenVisibility))
        assertEquals(listOf("Offers", "Offers and promotions", IMPORTANCE_LOW, false, false),
            listOf(promo.name, promo.description, promo.importance, promo.sound != null, promo.shouldVibrate()))
    }

    @Test
    fun startKeepsAChannelThatExists() {
        // A channel the user already has, here renamed and switched off, must be left as it is and
        // reported as off.
        nm.createNotificationChannel(NotificationChannel("orders", "Mine", IMPORTANCE_NONE))
        val state = start().get().call("notifyState") as Map<*, *>
        assertEquals(listOf("Mine", "off"), listOf(nm.getNotificationChannel("orders").name, state["orders"]))
    }

    @Test
    fun initialLinkIsGivenOnce() {
        val app = start(view("https://shop.symezo.com/orders/7")).get()
        // The launch link is consumed by the first call, so the second call answers null.
        assertEquals(listOf("https://shop.symezo.com/orders/7", null), listOf(app.call("initialLink"), app.call("initialLink")))
    }

    @Test
    fun onlyHttpsSymezoLinksCount() {
        // Each of these must be rejected: a plain http link, a host that only starts with the
        // app's domain, and a host that ends with it but has no dot before it.
        for (link in listOf("http://symezo.com/a", "https://symezo.com.evil.example/a", "https://notsymezo.com/a")) {
            assertFalse(link, MainActivity.isSymeZoUrl(link))
        }
    }

    @Test
    fun linkWhileRunningGoesToFlutter() {
        val controller = start()
        val sent = mutableListOf<Pair<String, Any?>>()
        controller.get().channel!!.flutterSide = { method, arguments -> sent.add(method to arguments) }
        // Only the VIEW intent is forwarded as a link; the SEND intent with the same URI sends
        // nothing.
        controller.newIntent(view("https://symezo.com/offers"))
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://symezo.com/offers")))
        assertEquals(listOf("link" to "https://symezo.com/offers"), sent)
    }

    @Test
    fun openExternalStartsAnotherApp() {
        val app = start().get()
        assertEquals(true, app.call("openExternal", "uri" to "https://example.org/a"))
        val started = app.started()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/a", Intent.FLAG_ACTIVITY_NEW_TASK),
            listOf(started.action, started.dataString, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
        // The parsed intent is expected to be started with its component cleared to null, while
        // the same action with no component answers false.
        assertEquals(true, app.call("openExternal", "uri" to "intent:#Intent;action=a.b.C;component=a/.B;end"))
        assertEquals(listOf("a.b.C", null), app.started().let { listOf(it.action, it.component) })
        assertEquals(false, app.call("openExternal", "uri" to "intent:#Intent;action=a.b.C"))
    }

    @Test
    fun notifySettingsOpensTheChannelOrTheApp() {
        val app = start().get()
        assertEquals(true, app.call("notifySettings", "channel" to "orders"))
        val channel = app.started()
        // Given a channel id, the app opens that channel's settings page for this package; given
        // none, it opens the app's notification settings.
        assertEquals(listOf(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, "com.symezo.app", "orders"), listOf(channel.action,
            channel.getStringExtra(Settings.EXTRA_APP_PACKAGE), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID)))
        assertEquals(true, app.call("notifySettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.started().action)
    }

    @Test
    fun notifyStateReadsTheChannels() {
        // For channels as the app makes them, orders reads sound, promo reads quiet and
        // notifications are enabled.
        assertEquals(mapOf("enabled" to true, "orders" to "sound", "promo" to "quiet"), start().get().call("notifyState"))
    }

    @Test
    fun notifyStateFollowsTheUsersSettings() {
        // Channels made before start keep these settings, so the state follows them. Orders at low
        // importance reads quiet, promo at high importance but with no sound still reads quiet,
        // and notifications switched off give enabled false.
        nm.createNotificationChannel(NotificationChannel("orders", "Orders", IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("promo", "Offers", IMPORTANCE_HIGH).apply { setSound(null, null) })
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(mapOf("enabled" to false, "orders" to "quiet", "promo" to "quiet"), start().get().call("notifyState"))
    }

    @Test
    fun pdfSavesOrSharesTheShownPage() {
        // FileProvider keeps its path settings per authority in this static cache, and clearing it
        // makes them be built again for this test's application and its cache directory.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val app = showing("https://app.symezo.com/orders/7")
        // In the expected file name, the " / " in "Order 7 / May" becomes one hyphen and the
        // remaining space becomes another, giving Order-7-May.pdf.
        assertEquals(true, app.call("pdf", "name" to "Order 7 / May", "mode" to "save"))
        assertEquals("Saved to Downloads: Order-7-May.pdf", ShadowToast.getTextOfLatestToast())
        // A blank name falls back to the app's default name. The started intent carries the SEND
        // intent, with the file's content URI, in its EXTRA_INTENT.
        assertEquals(true, app.call("pdf", "name" to "  ", "mode" to "share"))
        val send = app.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "content://com.symezo.app.files/pdf/SymeZo.pdf"),
            listOf(send.action, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()))
        // The shared file holds what the web view's print adapter wrote, so it begins with the PDF
        // header.
        assertEquals("%PDF", File(app.cacheDir, "pdf/SymeZo.pdf").readText().take(4))
    }

    @Test
    fun printSendsTheShownPageOnA4() {
        val app = showing("https://app.symezo.com/orders/7")
        // Names are trimmed, a blank name becomes the default name, and both jobs ask for ISO A4.
        assertEquals(listOf(true, true), listOf(app.call("print", "name" to " Order 7 "), app.call("print", "name" to " ")))
        assertEquals(listOf("Order 7" to "ISO_A4", "SymeZo" to "ISO_A4"), jobs)
    }

    @Test
    fun pdfAndPrintNeedASymezoPage() {
        val app = showing("https://example.org/orders/7")
        // On a page outside the app's domain, both calls answer false and leave nothing behind: no
        // pdf folder in the cache and no print job.
        assertEquals(listOf(false, false), listOf(app.call("pdf", "name" to "a"), app.call("print", "name" to "a")))
        assertEquals(listOf(false, 0), listOf(File(app.cacheDir, "pdf").exists(), jobs.size))
    }

    @Test
    fun pdfFallsBackToThePrintDialog() {
        // A 300-character name still answers true for save, but the expected result is a print job
        // under the full name on A4 rather than a saved file.
        val name = "x".repeat(300)
        assertEquals(true, showing("https://symezo.com/").call("pdf", "name" to name, "mode" to "save"))
        assertEquals(listOf(name to "ISO_A4"), jobs)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // An unknown method name reaches the handler's notImplemented answer.
        assertEquals(o_2.NOT_IMPLEMENTED, start().get().call("refund"))
    }
}
