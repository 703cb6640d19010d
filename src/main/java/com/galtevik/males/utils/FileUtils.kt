package com.galtevik.males.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FileUtils {

    /**
     * A file:// uri gives its path; a content:// uri gives the MediaStore DATA column, or, when the
     * provider has none, a copy of its stream in the cache dir.
     */
    fun getPath(context: Context, uri: Uri): String {
        // A file uri without a path gives an empty string.
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path ?: ""
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                // The DATA value is used only when the column exists, a row is there and the value
                // is non-empty. Otherwise the stream is copied.
                if (index >= 0 && it.moveToFirst() && !it.getString(index).isNullOrEmpty()) return it.getString(index)
            }
        } catch (e: Exception) {
            // no DATA column: copied below
        }
        // The timestamp keeps copies from overwriting each other. The extension is always .jpg,
        // whatever the content.
        val file = File(context.cacheDir, "upload_" + System.currentTimeMillis() + ".jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        // When openInputStream returns null, nothing is written, yet this path is still returned.
        return file.absolutePath
    }
}
