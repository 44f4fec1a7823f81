// Plain stand-in for the Flutter embedding's activity (obfuscated as c5.d_2). The Flutter engine can't run here,
// so onCreate puts on screen what it would draw: a window filled by the web view that the web-view plugin shows.
package c5

import android.app.Activity
import android.os.Bundle

open class d_2 : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(PluginWebView(this))
    }
}
