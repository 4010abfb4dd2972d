/*
 * The start: plays the Android host under Robolectric. It creates the module, gives it the
 * application as reactContext, calls its jobs by name through its definition and prints each
 * result or error message.
 */
package hu.fenririx.updater

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val module = FenririxUpdaterModule().apply { appContext.reactContext = RuntimeEnvironment.getApplication() }
    val definition = module.definition()
    for (job in listOf("current")) println("$job: ${definition.call(job)}")
  }
}
