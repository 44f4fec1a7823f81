// Plain stand-in for the Flutter embedding's method channel (obfuscated as n5.o_2). The Flutter side can't run
// here: whoever plays it hears the app's calls through `flutterSide` and makes its own with `call`. Values pass
// as they are, with no message codec.
package n5

import m5.k_2

class o_2(val name: String) {
    var flutterSide: ((method: String, arguments: Any?) -> Any?)? = null
    var methodCallHandler: ((call: l, result: k_2) -> Unit)? = null

    fun a(method: String, arguments: Any?, reply: k_2?) {
        val side = flutterSide
        // This stub answers before returning, whereas Flutter's channel delivers replies
        // asynchronously, later, on the platform thread.
        if (side == null) reply?.notImplemented() else side(method, arguments).let { reply?.success(it) }
    }

    fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        methodCallHandler?.invoke(l(method, arguments), object : k_2 {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}
