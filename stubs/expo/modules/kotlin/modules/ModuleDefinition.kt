/*
 * Stand-in for the Expo runtime (expo-modules-core): the builder that ModuleDefinition { } opens,
 * and the host's side of it, which calls a function by its name with the JavaScript's arguments.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  private val functions = mutableMapOf<String, Function<*>>()
  private val asyncFunctions = mutableMapOf<String, Function<*>>()

  fun Name(name: String) {
    this.name = name
  }

  /** A synchronous function; its lambda takes the JavaScript's arguments in order. */
  fun <R> Function(name: String, body: Function<R>) {
    functions[name] = body
  }

  /** An asynchronous function; its lambda's last parameter is the promise it settles. */
  fun AsyncFunction(name: String, body: Function<Unit>) {
    asyncFunctions[name] = body
  }

  /** Calls the Function [name] as JavaScript would and returns its result, null for none. */
  fun call(name: String, vararg args: Any?): Any? =
    invoke(functions.getValue(name), args.toList()).takeUnless { it == Unit }

  /** Calls the AsyncFunction [name]; the returned promise holds its outcome once it settles. */
  fun callAsync(name: String, vararg args: Any?): Promise =
    Promise().also { invoke(asyncFunctions.getValue(name), args.toList() + it) }

  private fun invoke(body: Function<*>, a: List<Any?>): Any? = when (body) {
    is Function0<*> -> body()
    is Function1<*, *> -> (body as (Any?) -> Any?)(a[0])
    is Function2<*, *, *> -> (body as (Any?, Any?) -> Any?)(a[0], a[1])
    is Function3<*, *, *, *> -> (body as (Any?, Any?, Any?) -> Any?)(a[0], a[1], a[2])
    is Function4<*, *, *, *, *> -> (body as (Any?, Any?, Any?, Any?) -> Any?)(a[0], a[1], a[2], a[3])
    else -> throw IllegalArgumentException("unsupported arity")
  }
}
