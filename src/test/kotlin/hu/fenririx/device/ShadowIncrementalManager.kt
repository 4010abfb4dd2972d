/*
 * The device's part under Robolectric, named in robolectric.properties. Robolectric cannot map an
 * APK into memory on this JVM, so IncrementalManager reports every file as incremental and the
 * framework's own APK signature verifier reads it with plain reads instead. SigningInfo runs the
 * framework's own code, so an APK's verified signers reach PackageInfo.signingInfo.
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
