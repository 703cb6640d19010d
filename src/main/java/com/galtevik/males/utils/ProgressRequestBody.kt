/*
 * Streams the file into the sink in 2048-byte chunks. After each chunk it posts the running
 * percentage, and after the last it posts onFinish, all to the main looper in that order.
 */
package com.galtevik.males.utils

import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

/**
 * A file request body that reports upload progress to [callbacks] on the main thread.
 */
class ProgressRequestBody(private val file: File, private val callbacks: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }

    override fun contentType(): MediaType? = MediaType.parse("image/*")

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        val buffer = ByteArray(2048)
        val handler = Handler(Looper.getMainLooper())
        var uploaded = 0L
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                // Integer percent of bytes written: 2048 of 5000 gives 40. A zero length skips the
                // division and reports 100.
                val percentage = if (total > 0) (100 * uploaded / total).toInt() else 100
                handler.post { callbacks.onProgressUpdate(percentage) }
                read = input.read(buffer)
            }
        }
        // Posted after every progress post, so the main thread sees onFinish last.
        handler.post { callbacks.onFinish() }
    }
}
