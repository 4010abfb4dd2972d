/*
 * Stand-in for androidx.core's FileProvider (not served here): <cache-path> roots only, files
 * opened for reading.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
  companion object {
    private fun roots(context: Context, authority: String): Map<String, File> {
      val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
      val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")!!
      val roots = mutableMapOf<String, File>()
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "cache-path")
          roots[parser.getAttributeValue(null, "name")] = File(context.cacheDir, parser.getAttributeValue(null, "path")).canonicalFile
      }
      return roots
    }

    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
      val path = file.canonicalPath
      val root = roots(context, authority).entries.first { path.startsWith(it.value.path + File.separator) }
      return Uri.Builder().scheme("content").authority(authority).appendPath(root.key)
        .appendEncodedPath(Uri.encode(path.substring(root.value.path.length + 1), "/")).build()
    }
  }

  override fun onCreate() = true

  /**
   * Always opens the file read-only, whatever mode is asked, unlike androidx FileProvider, which
   * honours the mode.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val root = roots(context!!, uri.authority!!).getValue(uri.pathSegments[0])
    return ParcelFileDescriptor.open(File(root, uri.pathSegments.drop(1).joinToString("/")), ParcelFileDescriptor.MODE_READ_ONLY)
  }

  /**
   * Gives null here, where androidx FileProvider derives a MIME type from the file's extension.
   */
  override fun getType(uri: Uri) = null
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
