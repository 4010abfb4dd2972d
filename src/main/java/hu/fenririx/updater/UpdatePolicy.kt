/*
 * The rules that a descriptor and a downloaded APK must meet before FenririxUpdaterModule trusts
 * them. Each rule that fails throws IllegalArgumentException with a short message for the user.
 */
package hu.fenririx.updater

import java.net.URI

object UpdatePolicy {
  private val hex = Regex("[0-9a-fA-F]{64}")

  fun release(packageName: String, appPackage: String, versionCode: Long, url: String, sha256: String, size: Long) {
    require(packageName == appPackage) { "A frissítés más alkalmazáshoz tartozik." }
    require(versionCode > 0) { "Hibás verziószám a frissítési leíróban." }
    val uri = runCatching { URI(url) }.getOrNull()
    require(uri != null && uri.scheme == "https" && uri.host == "updates.example") { "Nem megbízható letöltési cím." }
    require(hex.matches(sha256)) { "Hibás ellenőrzőösszeg a frissítési leíróban." }
    require(size > 0) { "Hibás méret a frissítési leíróban." }
  }

  fun identity(
    candidatePackage: String, appPackage: String, candidateCode: Long, descriptorCode: Long,
    currentCode: Long, currentSigners: Set<String>, candidateSigners: Set<String>
  ) {
    require(candidatePackage == appPackage) { "A frissítés más alkalmazás csomagja." }
    require(candidateCode == descriptorCode) { "A frissítés verziója eltér a leírótól." }
    require(candidateCode > currentCode) { "A frissítés nem újabb a telepített verziónál." }
    require(candidateSigners.isNotEmpty() && candidateSigners == currentSigners) { "A frissítés aláírása nem egyezik az alkalmazáséval." }
  }
}
