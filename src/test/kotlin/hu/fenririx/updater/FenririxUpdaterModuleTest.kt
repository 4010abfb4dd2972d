/*
 * Runs FenririxUpdaterModule's current, check, download and install jobs by name under
 * Robolectric, against a local HTTPS host that serves target/test-site. Before each test the
 * installed app's signer is set from UpdateHost's keystore. The site is published once, by
 * stubs/publish for version 2, and reused while latest.json exists. Refusal cases edit latest.json
 * for a single download and compare the message string that call returns in place of a thrown
 * exception. Install is checked in the order the module needs: fail before any download, then ask
 * for the unknown-sources permission, then open the package installer.
 */
package hu.fenririx.updater

import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updatehost.UpdateHost

@RunWith(RobolectricTestRunner::class)
class FenririxUpdaterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val definition = FenririxUpdaterModule().apply { appContext.reactContext = app }.definition()
  private val latest = File("target/test-site/downloads/android/latest.json")
  private val updates get() = File(app.cacheDir, "fenririx-updates")
  private lateinit var server: HttpsServer

  @Before
  fun publish() {
    // Publishes only when latest.json is missing, and setup fails unless the script exits with 0.
    if (!latest.exists()) assertEquals(0, ProcessBuilder("stubs/publish", "2", "2.0.0", "Teszt.", "target/test-site").start().waitFor())
    installSigner()
    server = UpdateHost.start(File("target/test-site"))
  }

  @After
  fun stop() = server.stop(0)

  /**
   * Runs one download against the edited descriptor and then writes back the original text, so
   * each refusal case starts from the unchanged file. The restore always runs, because call turns
   * an Exception into its message instead of throwing.
   */
  private fun download(edit: (JSONObject) -> Unit): Any? {
    val text = latest.readText()
    latest.writeText(JSONObject(text).apply(edit).toString())
    return definition.call("download").also { latest.writeText(text) }
  }

  @Test
  fun currentReportsTheInstalledVersionFromTheManifest() {
    assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1L), definition.call("current"))
  }

  @Test
  fun checkReportsThePublishedVersionAsAvailable() {
    val info = definition.call("check") as Map<*, *>
    assertEquals(listOf(2L, "2.0.0", true), listOf(info["versionCode"], info["versionName"], info["available"]))
  }

  @Test
  fun downloadLeavesTheVerifiedApkAndItsDescriptor() {
    // A successful download returns the same map as check.
    assertEquals(definition.call("check"), definition.call("download"))
    val descriptor = JSONObject(File(updates, "manifest.json").readText())
    // The stored APK's length must equal the size field in the saved manifest.json.
    assertEquals(descriptor.getLong("size"), File(updates, "update.apk").length())
  }

  @Test
  fun downloadRefusesWhatReleaseStatusVersionSizeHashOrSignerRejects() {
    assertEquals("A frissítés más alkalmazáshoz tartozik.", download { it.put("packageName", "hu.other") })
    assertEquals("Nem sikerült letölteni a frissítést.", download { it.put("url", "https://updates.example/missing.apk") })
    assertEquals("Már a legújabb verzió fut.", download { it.put("versionCode", 1) })
    assertEquals("Hiányos frissítés.", download { it.put("size", it.getLong("size") + 1) })
    assertEquals("A frissítés ellenőrzőösszege hibás.", download { it.put("sha256", "0".repeat(64)) })
    // Comes after the other cases: it swaps the installed signer for three arbitrary bytes, so the
    // unedited descriptor's APK no longer matches it.
    installSigner(byteArrayOf(1, 2, 3))
    assertEquals("A frissítés aláírása nem egyezik az alkalmazáséval.", download {})
    // Shows that no update.apk is left behind by any of the refused downloads.
    assertFalse(File(updates, "update.apk").exists())
  }

  @Test
  fun installOpensTheSettingsScreenThenTheInstallerOnlyAfterADownload() {
    // Before any download, install fails with an I/O message for the missing file.
    assertEquals(true, (definition.call("install") as String).endsWith("(No such file or directory)"))
    definition.call("download")
    // With installing unknown apps not yet allowed, install answers "permission" and opens the
    // unknown-sources settings for this package.
    assertEquals("permission", definition.call("install"))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:hu.fenririx.mobile"), listOf(settings.action, settings.dataString))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installer", definition.call("install"))
    val installer = shadowOf(app).nextStartedActivity
    // Only the read-grant bit of flags is compared, so other flags on the intent do not affect the
    // check.
    assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
      listOf(installer.action, installer.type, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
    // The content URI must stream exactly the bytes of the downloaded update.apk.
    assertArrayEquals(File(updates, "update.apk").readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
  }
}
