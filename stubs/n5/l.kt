// Plain stand-in for the Flutter embedding's method call (obfuscated as n5.l): the method's name, `a`, and
// one argument of the call's map of arguments, `a(key)`.
package n5

class l(val a: String, private val arguments: Any?) {
    /**
     * Non-map arguments give null here; Flutter reads JSONObject arguments and throws
     * ClassCastException for others.
     */
    fun a(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
