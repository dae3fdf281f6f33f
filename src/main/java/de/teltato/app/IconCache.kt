/*
 * Fetches service logos by URL, looking first in an in-memory LRU of bitmaps, then in a file under
 * cacheDir/icons named by the SHA-256 of the URL, then on the network. load does the disk and
 * network steps on a two-thread pool and hands the bitmap back through a main-looper Handler,
 * while get reads only the two caches, on the caller's thread. A download that decodes is written
 * to disk and memory, so later calls for that URL skip the network.
 */
package de.teltato.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Service logos: kept in memory and on disk under `cacheDir`, downloaded on a background thread
 * when neither holds them.
 */
object IconCache {

    /**
     * A body over 1,048,576 bytes makes readLimited return null, so such a logo is neither decoded
     * nor stored.
     */
    private const val MAX_BYTES = 1024 * 1024

    /**
     * Holds up to 64 bitmaps counted as entries, not bytes, as sizeOf is left at its default; the
     * least recently used is evicted first.
     */
    private val memory = LruCache<String, Bitmap>(64)
    private val worker = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** Calls [onLoaded] on the main thread with the logo; never for a blank URL or a failed load. */
    fun load(context: Context, url: String, onLoaded: (Bitmap) -> Unit) {
        if (url.isBlank()) return
        // A memory hit calls back at once on the caller's thread, not through the Handler.
        memory.get(url)?.let { onLoaded(it); return }
        val app = context.applicationContext
        worker.execute {
            // Disk first, then network; if both give null the task ends with no callback, so a
            // caller keeps whatever its view already shows.
            val bitmap = fromDisk(app, url) ?: download(app, url) ?: return@execute
            main.post { onLoaded(bitmap) }
        }
    }

    /** What is already cached, in memory or on disk; never the network. */
    fun get(context: Context, url: String): Bitmap? {
        if (url.isBlank()) return null
        return memory.get(url) ?: fromDisk(context.applicationContext, url)
    }

    /**
     * A file that exists but does not decode gives null here, and load then falls through to
     * download, which overwrites the file on success.
     */
    private fun fromDisk(context: Context, url: String): Bitmap? {
        val file = file(context, url)
        if (!file.exists()) return null
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        memory.put(url, bitmap)
        return bitmap
    }

    /**
     * Any exception, such as a malformed URL, a timeout, or an I/O error while writing the file,
     * becomes null.
     */
    private fun download(context: Context, url: String): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            // Any status but 200 gives null without reading the body; bytes are written only after
            // they decode, so a non-image body never reaches the disk cache.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else ServiceCatalog.readLimited(conn.inputStream, MAX_BYTES)?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { bitmap ->
                    file(context, url).apply { parentFile?.mkdirs() }.writeBytes(bytes)
                    memory.put(url, bitmap)
                }
            }
        } finally {
            // Runs whether reading succeeded or threw.
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private fun file(context: Context, url: String): File {
        // The URL becomes a fixed 64-character hex name, usable as a file name whatever characters
        // the URL holds.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "icons"), hash)
    }
}
