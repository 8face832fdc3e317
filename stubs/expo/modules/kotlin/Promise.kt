/*
 * Stand-in for the Expo runtime (expo-modules-core), which needs React Native's native runtime and
 * can't run here. The host hands one of these to an AsyncFunction and reads its outcome afterwards.
 */
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set
  var cause: Throwable? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
    isSettled = true
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    this.cause = cause
    isSettled = true
  }
}
