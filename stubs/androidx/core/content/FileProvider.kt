// Stand-in for androidx.core.content.FileProvider (androidx.core is not served on Maven Central): the content provider
// the manifest declares for shared files, and getUriForFile, which maps a file under one of the provider's configured
// roots (its meta-data android.support.FILE_PROVIDER_PATHS, here <cache-path>) to content://<authority>/<name>/<path>.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        throw UnsupportedOperationException("The app does not query its FileProvider")

    override fun getType(uri: Uri): String? = throw UnsupportedOperationException("The app does not ask its FileProvider for types")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /** The content URI of [file]; throws IllegalArgumentException when no configured root holds it. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val packageManager = context.packageManager
            val info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val path = file.canonicalPath
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "cache-path") continue
                val name = parser.getAttributeValue(null, "name")
                val root = File(context.cacheDir, parser.getAttributeValue(null, "path") ?: "").canonicalPath
                if (path == root || path.startsWith("$root/")) {
                    val relative = path.removePrefix(root).removePrefix("/")
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
