/*
 * Each call breaks exactly one rule of UpdatePolicy.release or identity and keeps the other
 * arguments valid. refused passes only if that call throws IllegalArgumentException.
 */
package hu.fenririx.updater

import org.junit.Assert.assertThrows
import org.junit.Test

class UpdatePolicyTest {
  private val app = "hu.fenririx.mobile"
  private val url = "https://updates.example/downloads/android/fenririx-2.apk"
  private val sha = "ab".repeat(32)
  private val key = setOf("k")
  private fun refused(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java, block) }

  @Test
  fun releaseRefusesEachBrokenField() {
    refused { UpdatePolicy.release(app, app, 0, url, sha, 10) }
    refused { UpdatePolicy.release(app, app, 2, "http://updates.example/a.apk", sha, 10) }
    refused { UpdatePolicy.release(app, app, 2, "https://evil.example/a.apk", sha, 10) }
    // The value is still 64 characters long, so only the non-hex "g" fails the pattern.
    refused { UpdatePolicy.release(app, app, 2, url, sha.drop(1) + "g", 10) }
    refused { UpdatePolicy.release(app, app, 2, url, sha, 0) }
  }

  @Test
  fun identityRefusesEachMismatch() {
    refused { UpdatePolicy.identity("hu.other", app, 2, 2, 1, key, key) }
    refused { UpdatePolicy.identity(app, app, 3, 2, 1, key, key) }
    refused { UpdatePolicy.identity(app, app, 1, 1, 1, key, key) }
    // Equal signer sets are still refused when they are empty.
    refused { UpdatePolicy.identity(app, app, 2, 2, 1, emptySet(), emptySet()) }
  }
}
