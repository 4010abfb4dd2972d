/*
 * Device part (robolectric.properties): the framework's APK signature verifier reads files plainly,
 * as Robolectric cannot map them, and its SigningInfo keeps the verified signers.
 */
package hu.fenririx.device

import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
  companion object {
    @JvmStatic @Implementation
    fun isIncrementalFileFd(fd: FileDescriptor?) = true
  }
}

@Implements(SigningInfo::class)
class FrameworkSigningInfo
