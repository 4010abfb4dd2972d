/*
 * The device's part, named in robolectric.properties: Robolectric cannot map an APK into memory,
 * so every file counts as incremental and the framework's signature verifier reads it plainly;
 * SigningInfo runs the framework's code, so verified signers reach PackageInfo.signingInfo.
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
