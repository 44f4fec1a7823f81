// Plain stand-in for the Flutter embedding's reply to a method call (obfuscated as m5.k_2); the embedding is
// not served by any registry this project reaches. Only the members that the app calls.
package m5

interface k_2 {
    fun success(result: Any?)
    fun notImplemented()
}
