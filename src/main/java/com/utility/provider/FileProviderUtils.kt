/*
 * Hands out an asset's content:// Uri through the FileProvider that AndroidManifest.xml declares.
 */
package com.utility.provider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileProviderUtils {
    /** Copies the asset folder/name to the same path under filesDir; a missing one throws. */
    fun getUriFromAsset(context: Context, name: String, folder: String): Uri {
        val dir = File(context.filesDir, folder)
        dir.mkdirs()
        val file = File(dir, name)
        context.assets.open("$folder/$name").use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
}
