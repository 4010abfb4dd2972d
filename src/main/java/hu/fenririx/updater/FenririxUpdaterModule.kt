/*
 * An Expo native module that keeps the running app up to date from a single HTTPS host. It fetches
 * a small JSON descriptor and passes its fields to UpdatePolicy.release, reports whether the
 * descriptor's version code is higher than the installed one, and streams the APK into the cache
 * directory. Every downloaded APK goes through verify, which checks its size and SHA-256 and then
 * passes the package name, version and signer hashes to UpdatePolicy.identity. Download must run
 * before install, because install reads the update.apk and manifest.json that download leaves
 * behind.
 */
package hu.fenririx.updater

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FenririxUpdaterModule : Module() {
  private val origin = "https://updates.example"
  private val context: Context get() = requireNotNull(appContext.reactContext)
  /**
   * Both installed() and getPackageArchiveInfo use these flags, so signers() reads the same kind
   * of signer data for the installed app and for the candidate APK.
   */
  private val flags
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun installed() =
    context.packageManager.getPackageInfo(context.packageName, flags)

  private fun code(p: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else (@Suppress("DEPRECATION") p.versionCode.toLong())

  private fun sha(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Each signer is reduced to a lowercase hex SHA-256 of its certificate bytes; a package with no
   * signer data yields an empty set.
   */
  private fun signers(p: PackageInfo): Set<String> {
    val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners
      else @Suppress("DEPRECATION") p.signatures
    return values?.map { sha(it.toByteArray()) }?.toSet() ?: emptySet()
  }

  // Only plain HTTPS to the update host is accepted, without redirects.
  private fun connection(address: String): HttpsURLConnection {
    val url = URL(address)
    if (url.protocol != "https" || url.host != "updates.example" || url.port != -1 ||
      url.userInfo != null || url.query != null || url.ref != null
    ) throw IllegalArgumentException("Nem megbízható frissítési cím.")
    return (url.openConnection() as HttpsURLConnection).apply {
      connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
    }
  }

  private fun manifest(): JSONObject {
    val conn = connection("$origin/downloads/android/latest.json")
    try {
      if (conn.responseCode != 200) throw IllegalArgumentException("A frissítési szolgáltatás most nem érhető el (${conn.responseCode}).")
      val out = ByteArrayOutputStream()
      conn.inputStream.use { input ->
        val buffer = ByteArray(4096)
        // Stops reading once the descriptor exceeds its size cap.
        while (out.size() <= 32768) {
          val read = input.read(buffer)
          if (read < 0) break
          out.write(buffer, 0, read)
        }
      }
      if (out.size() > 32768) throw IllegalArgumentException("Hibás frissítési leíró.")
      val m = JSONObject(String(out.toByteArray(), Charsets.UTF_8))
      // If this call throws, the descriptor is not returned, and the finally block still
      // disconnects.
      UpdatePolicy.release(
        m.getString("packageName"), context.packageName, m.getLong("versionCode"),
        m.getString("url"), m.getString("sha256"), m.getLong("size")
      )
      return m
    } finally { conn.disconnect() }
  }

  /**
   * Missing notes become an empty string, and notes are cut to 2000 characters; "available" is
   * true only when the descriptor's version code is strictly higher than the installed one.
   */
  private fun info(m: JSONObject) = mapOf(
    "versionCode" to m.getLong("versionCode"),
    "versionName" to m.getString("versionName"),
    "notes" to m.optString("notes").take(2000),
    "size" to m.getLong("size"),
    "available" to (m.getLong("versionCode") > code(installed()))
  )

  /**
   * mkdirs runs on every call, so the directory is recreated if the cache was cleared.
   */
  private fun directory() = File(context.cacheDir, "fenririx-updates").apply { mkdirs() }

  private fun verify(file: File, m: JSONObject) {
    // The cheap length check runs before hashing the whole file.
    if (file.length() != m.getLong("size")) throw IllegalArgumentException("Hiányos frissítés.")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65536)
      while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    // The digest is lowercase hex, so a descriptor hash written in uppercase never matches.
    if (actual != m.getString("sha256")) throw IllegalArgumentException("A frissítés ellenőrzőösszege hibás.")
    val candidate = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
      ?: throw IllegalArgumentException("Érvénytelen APK.")
    val current = installed()
    UpdatePolicy.identity(candidate.packageName, context.packageName, code(candidate), m.getLong("versionCode"), code(current), signers(current), signers(candidate))
  }

  override fun definition() = ModuleDefinition {
    Name("FenririxUpdater")
    Function("current") {
      val p = installed(); mapOf("versionName" to p.versionName, "versionCode" to code(p))
    }
    AsyncFunction("check") Coroutine { -> withContext(Dispatchers.IO) { info(manifest()) } }
    AsyncFunction("download") Coroutine { -> withContext(Dispatchers.IO) {
      val m = manifest(); if (m.getLong("versionCode") <= code(installed()))
        throw IllegalArgumentException("Már a legújabb verzió fut.")
      // The APK is written under a temporary name and renamed only after verify passes, so
      // update.apk only ever appears after passing verify.
      val target = File(directory(), "update.apk"); val partial = File(directory(), "update.part")
      val conn = connection(m.getString("url"))
      // The finally block also deletes update.part; after a successful rename that file no longer
      // exists, so the delete only matters on failure.
      try {
        if (conn.responseCode != 200) throw IllegalArgumentException("Nem sikerült letölteni a frissítést.")
        conn.inputStream.use { input -> partial.outputStream().use { output ->
          val buffer = ByteArray(65536); var written = 0L
          while (true) {
            val read = input.read(buffer); if (read < 0) break
            // Bytes are counted before they are written, so an oversized body stops early; a short
            // body is caught by the size check in verify.
            written += read; if (written > m.getLong("size")) throw IllegalArgumentException("Túl nagy frissítés.")
            output.write(buffer, 0, read)
          }
        } }
        // require throws if an old update.apk cannot be deleted, which stops the rename from
        // failing silently.
        verify(partial, m); require(!target.exists() || target.delete())
        require(partial.renameTo(target))
        // The saved descriptor is what install verifies against later.
        File(directory(), "manifest.json").writeText(m.toString()); info(m)
      } finally { conn.disconnect(); partial.delete() }
    } }
    AsyncFunction("install") Coroutine { -> withContext(Dispatchers.IO) {
      val file = File(directory(), "update.apk")
      // The cached file is checked again before it is handed over; if download never ran, reading
      // manifest.json throws.
      verify(file, JSONObject(File(directory(), "manifest.json").readText()))
      // Without the unknown-sources permission, only the settings screen opens and "permission" is
      // returned, so install has to be called again once the permission is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "permission"
      } else {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // The read-grant flag lets the system installer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        "installer"
      }
    } }
  }
}
