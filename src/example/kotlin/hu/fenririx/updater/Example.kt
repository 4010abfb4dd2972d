/*
 * The start: serves target/site, signs the installed app with the stand-in key, runs each job and
 * prints its result and what install started.
 */
package hu.fenririx.updater

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updatehost.UpdateHost

/**
 * Gives this app's Robolectric package record one signer built from the certificate bytes, by
 * default the "updates" certificate in UpdateHost's keystore.
 */
fun installSigner(certificate: ByteArray = UpdateHost.keys.getCertificate("updates").encoded) {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
    SigningInfo(3, listOf(Signature(certificate)), null, null)
}

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val definition = FenririxUpdaterModule().apply { appContext.reactContext = app }.definition()
    installSigner()
    val server = UpdateHost.start(File("target/site"))
    try {
      // call returns a thrown exception's message instead of throwing, so every job prints a line.
      // The first install runs before installing unknown apps is allowed.
      for (job in listOf("current", "check", "download", "install")) println("$job: ${definition.call(job)}")
      // nextStartedActivity removes the intent it returns, so the later read sees only what the
      // second install started.
      println("  ${shadowOf(app).nextStartedActivity?.run { "$action $data" }}")
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
      println("install: ${definition.call("install")}")
      shadowOf(app).nextStartedActivity?.run {
        // Reading through the content resolver shows that the shared file can be opened through
        // the URI the installer gets.
        val bytes = app.contentResolver.openInputStream(data!!)!!.use { it.readBytes().size }
        println("  $action $type flags=0x${Integer.toHexString(flags)} $data, $bytes bytes")
      }
    } finally { server.stop(0) }
  }
}
