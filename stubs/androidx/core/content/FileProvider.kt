/*
 * Stand-in for androidx.core's FileProvider (androidx.core is not served here). It reads the
 * <cache-path> roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data names,
 * turns a file under one of them into content://<authority>/<name>/<path>, and opens such a URI
 * again for reading, as the installer does.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
  companion object {
    private fun roots(context: Context, authority: String): Map<String, File> {
      val info = requireNotNull(context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)) { "No provider for $authority" }
      val parser = requireNotNull(info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")) { "No paths for $authority" }
      val roots = mutableMapOf<String, File>()
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "cache-path")
          roots[parser.getAttributeValue(null, "name")] = File(context.cacheDir, parser.getAttributeValue(null, "path") ?: "").canonicalFile
      }
      return roots
    }

    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
      val path = file.canonicalPath
      val root = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.path + File.separator) }
        ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
      return Uri.Builder().scheme("content").authority(authority).appendPath(root.key)
        .appendEncodedPath(Uri.encode(path.substring(root.value.path.length + 1), "/")).build()
    }
  }

  override fun onCreate() = true

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val root = roots(requireNotNull(context), requireNotNull(uri.authority))[uri.pathSegments.firstOrNull()]
      ?: throw FileNotFoundException(uri.toString())
    val file = File(root, uri.pathSegments.drop(1).joinToString(File.separator)).canonicalFile
    if (!file.path.startsWith(root.path + File.separator)) throw SecurityException(uri.toString())
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun getType(uri: Uri): String? = null
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
