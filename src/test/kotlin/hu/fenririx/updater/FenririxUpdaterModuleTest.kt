package hu.fenririx.updater

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FenririxUpdaterModuleTest {
  private val definition = FenririxUpdaterModule().apply { appContext.reactContext = RuntimeEnvironment.getApplication() }.definition()

  @Test
  fun currentReportsTheInstalledVersionFromTheManifest() {
    assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1L), definition.call("current"))
  }
}
