/*
 * Stand-in for Expo's modules core (not served here): what the module uses, and the host's call by
 * name, giving a result or an exception's message.
 */
package expo.modules.kotlin.modules

import android.content.Context
import kotlinx.coroutines.runBlocking

class AppContext {
  var reactContext: Context? = null
}

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, suspend () -> Any?>) {
  /**
   * Returns a thrown exception's message as the result, whereas Expo rejects the JavaScript call's
   * promise with the error.
   */
  fun call(function: String): Any? = try { runBlocking { functions.getValue(function)() } } catch (e: Exception) { e.message }
}

class AsyncFunctionBuilder(private val name: String, private val functions: MutableMap<String, suspend () -> Any?>) {
  infix fun Coroutine(body: suspend () -> Any?) { functions[name] = body }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, suspend () -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, functions)
  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
