// The app's start (see the README): does the part of the hosts, Android and the Flutter side, and prints what the
// app asks of them.
package com.symezo.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Downloads
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintServiceShadow::class])
class Start {
    @Test
    fun start() {
        // System properties drive the run. link is the launch URI, page is a URL to load in the
        // web view, and calls is a semicolon-separated list of channel calls; without link, the
        // activity starts as a launcher would start it.
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val app = controller.get()
        app.getSystemService(NotificationManager::class.java).notificationChannels.forEach { println("made: $it") }
        // Calls the app sends toward Flutter are printed rather than answered by a real Flutter
        // side.
        app.channel!!.flutterSide = { method, arguments -> println("to Flutter: $method $arguments") }
        System.getProperty("page")?.let { MainActivity.findWebView(app.window.decorView)!!.loadUrl(it) }
        var toasts = 0
        var downloads = 0
        // The split uses only semicolons followed by an even number of quotes. For pdf
        // {"name":"a;b"}; notifyState, the semicolon inside the name stays put and two calls
        // result.
        val calls = System.getProperty("calls").orEmpty().split(Regex(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) // not in quotes
        for (item in calls.map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $item")
            // Appending an empty string gives a second part even when there is no space, so
            // notifyState yields method notifyState with an empty rest, which is passed on as null
            // arguments. Otherwise, rest is parsed as a JSON object and turned into a map.
            val (method, rest) = item.split(' ', limit = 2).plus("").let { it[0] to it[1].trim() }
            // view acts as a link that arrives while the app runs, through a new intent, rather
            // than as a channel call.
            if (method == "view") controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            else println("reply: " + app.channel!!.call(method, rest.ifEmpty { null }?.let { JSONObject(it) }
                ?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }))
            // Drains every intent started during the call; the sequence ends at the first null.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: ${describe(it)}") }
            // Toasts and downloads accumulate across calls, so the counters skip what an earlier
            // call already printed.
            val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
            shown.drop(toasts).forEach { println("toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
            toasts = shown.size
            val columns = arrayOf(Downloads._ID, Downloads.RELATIVE_PATH, Downloads.DISPLAY_NAME)
            // Positioning the cursor at downloads minus one makes moveToNext land on the first
            // unseen row; with none seen yet, that position is -1, before the first row.
            app.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, columns, null, null)!!.use { c ->
                c.moveToPosition(downloads - 1)
                while (c.moveToNext()) {
                    val bytes = app.contentResolver.openInputStream(Uri.withAppendedPath(Downloads.EXTERNAL_CONTENT_URI, c.getString(0)))!!
                        .use { it.readBytes().size }
                    println("saved: ${c.getString(1)}/${c.getString(2)}, $bytes bytes")
                }
                downloads = c.count
            }
        }
    }

    /**
     * Extras that are themselves intents, such as EXTRA_INTENT, are described in turn and nested
     * in braces.
     */
    private fun describe(intent: Intent): String = "{${intent.action} ${intent.dataString.orEmpty()} ${intent.type.orEmpty()} " +
        "${intent.extras?.let { e -> e.keySet().associateWith { e.get(it).let { v -> if (v is Intent) describe(v) else v } } }}}"
}
