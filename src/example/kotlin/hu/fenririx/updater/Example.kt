/*
 * The start: plays the Android host under Robolectric. It serves the folder that stubs/publish
 * wrote (target/site) with the update host stand-in, gives the installed app the stand-in key's
 * signer as the device's part, creates the module with the application as reactContext, calls its
 * jobs by name through its definition and prints each result or error message.
 */
package hu.fenririx.updater

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.KeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updatehost.UpdateHost

/** The certificate that stubs/publish signs updates with. */
val standInCertificate: ByteArray = KeyStore.getInstance("PKCS12").run {
  File("stubs/stand-in.p12").inputStream().use { load(it, "fenririx".toCharArray()) }; getCertificate("updates").encoded
}

/** The device's part: the installed app is signed with this certificate. */
fun installSigner(certificate: ByteArray = standInCertificate) {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
    SigningInfo(3, listOf(Signature(certificate)), null, null)
}

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    installSigner()
    val server = UpdateHost.start(File("target/site"))
    try {
      val module = FenririxUpdaterModule().apply { appContext.reactContext = RuntimeEnvironment.getApplication() }
      val definition = module.definition()
      for (job in listOf("current", "check", "download")) println("$job: ${definition.call(job)}")
    } finally { server.stop(0) }
  }
}
