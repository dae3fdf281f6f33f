/*
 * Builds the category and service lists the app shows from a JSON catalogue. `load` prefers the
 * copy cached in `filesDir` and falls back to the bundled raw resource. `refresh` fetches the API
 * on a background thread with a conditional request. Only after `parse` accepts the payload does
 * it replace the cache and ETag files and post the result to the main looper. Both paths go
 * through `parse`, so the file `refresh` writes is exactly what the next `load` reads; the ETag is
 * sent only while that cache file exists.
 */
package de.teltato.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The service catalogue: the res/raw/services snapshot that ships with the app,
 * optionally overridden by a copy refreshed from the public API.
 *
 * Title markers are lifted out into per-service boolean flags instead of being
 * printed as decoration. Titles and descriptions default to the base values;
 * English values (nameEn/descEn) are taken when the app runs in English. Only
 * services whose URL resolves to an https:// target are kept.
 */
object ServiceCatalog {

    const val API_URL = "https://catalog.example/api.php?path=services"

    /**
     * `absolute`, `logoUrl` and the `moreInfo` link append paths directly after this trailing
     * slash, which is why relative links have their leading '/' trimmed.
     */
    private const val SITE = "https://catalog.example/"
    private const val CACHE_FILE = "service_catalog.json"
    private const val ETAG_FILE = "service_catalog.etag"

    // Marker emoji in the snapshot's titles, one per flag.
    private const val FLAG_HA = "\u26A1" // ⚡
    /**
     * Either marker sets `needsAccount`.
     */
    private val FLAG_ACCOUNT = listOf("\uD83D\uDD10", "\uD83D\uDD12") // 🔐 / 🔒 account required
    private const val FLAG_RECOMMENDED = "\uD83D\uDCE2" // 📢
    private const val FLAG_SHUTDOWN = "\u23F3" // ⏳ service will be shut down

    // A valid catalogue carries at least this many services. If parsing yields
    // fewer, the payload is truncated or damaged, and the categories parsed so far
    // are never handed to the UI as a real catalogue.
    private const val MIN_SERVICES = 20

    // Title markers to strip (emoji, variation selector, zero-width joiner).
    private val STRIP = Regex("[\\x{2300}-\\x{23FF}\\x{2600}-\\x{27BF}\\x{1F300}-\\x{1FAFF}\\x{FE0F}\\x{200D}]")

    // Bare relative link in the snapshot -> path on the main site.
    private val RELATIVE_PATH = Regex("/?[A-Za-z0-9][A-Za-z0-9._~/-]*")

    // Logos pointing at the backend host are served from the main site instead.
    private val WP_HOST = Regex("""^https?://backend\.catalog\.example/""", RegexOption.IGNORE_CASE)

    /**
     * Cached or bundled catalogue, without any network access.
     * Empty = the bundled snapshot is unreadable or invalid.
     */
    fun load(context: Context): List<Category> {
        // Only the first locale counts, and any language other than "de" selects the English
        // texts.
        val en = isEnglish(context)
        // A cache that exists but fails `parse` falls through to the bundled snapshot rather than
        // producing an empty list.
        cacheFile(context).takeIf { it.exists() }?.readText()?.let { parse(it, en)?.let { cat -> return cat } }
        val json = try {
            context.resources.openRawResource(R.raw.services).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
        return parse(json, en) ?: emptyList()
    }

    /**
     * Refresh from the API in the background. Sends the cached ETag, writes the
     * fresh copy atomically and hands it back on the main thread. Never throws.
     */
    fun refresh(context: Context, onChanged: (List<Category>) -> Unit) {
        // The thread captures only the application context, not the context passed in.
        val app = context.applicationContext
        val en = isEnglish(context)
        thread {
            try {
                val cache = cacheFile(app)
                val etagFile = File(app.filesDir, ETAG_FILE)
                // Without a cache file no ETag is sent, so a lost cache forces a full download
                // instead of a 304 with nothing to fall back on.
                val etag = if (cache.exists() && etagFile.exists()) etagFile.readText().trim() else ""

                val conn = URL(API_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                if (etag.isNotEmpty()) conn.setRequestProperty("If-None-Match", etag)
                val (newEtag, json) = try {
                    // A 304 ends the refresh only when an ETag was actually sent; every early
                    // return still runs the `finally` disconnect, and `onChanged` is not called.
                    if (conn.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && etag.isNotEmpty()) return@thread
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) return@thread
                    val newEtag = conn.getHeaderField("ETag")
                    // A body larger than `MAX_BYTES` yields null and abandons the refresh.
                    val bytes = readLimited(conn.inputStream, MAX_BYTES) ?: return@thread
                    newEtag to String(bytes, Charsets.UTF_8)
                } finally {
                    conn.disconnect()
                }
                // Parsing happens before any file is written, so a payload that `parse` rejects
                // never replaces the cache.
                val categories = parse(json, en) ?: return@thread
                // Only rewrite the file when the content actually changed.
                if (!cache.exists() || cache.readText() != json) {
                    // The thread id in the temp name keeps concurrent refreshes from sharing one
                    // temp file. If the rename fails, the temp file is removed and the old cache
                    // stays.
                    val tmp = File(cache.parentFile, "$CACHE_FILE.${Thread.currentThread().id}.tmp")
                    tmp.writeText(json)
                    if (!tmp.renameTo(cache)) tmp.delete()
                }
                // A response without an ETag deletes the stored one, so the next request is
                // unconditional.
                if (!newEtag.isNullOrBlank()) etagFile.writeText(newEtag) else etagFile.delete()
                // Runs after every accepted 200 response, even when the content matched the cache.
                Handler(Looper.getMainLooper()).post { onChanged(categories) }
            } catch (t: Throwable) {
                // Offline, timeout, broken payload — the catalogue on disk stays untouched.
            }
        }
    }

    private const val MAX_BYTES = 2 * 1024 * 1024

    /**
     * Reads in 16 KiB chunks and checks the limit before writing. With the 2 MiB limit, 2,090,000
     * bytes buffered plus a 16,384-byte chunk returns null. `use` closes the stream on every path.
     */
    fun readLimited(input: InputStream, maxBytes: Int): ByteArray? = input.use { stream ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var read = stream.read(buf)
        while (read >= 0) {
            // A body of exactly `maxBytes` is still accepted.
            if (out.size() + read > maxBytes) return null
            out.write(buf, 0, read)
            read = stream.read(buf)
        }
        out.toByteArray()
    }

    private fun isEnglish(context: Context): Boolean =
        context.resources.configuration.locales[0].language != "de"

    internal fun cacheFile(context: Context) = File(context.filesDir, CACHE_FILE)

    /** Null when the payload is malformed or holds too few services. */
    fun parse(json: String, english: Boolean): List<Category>? {
        try {
            val cats = mutableListOf<Category>()
            var total = 0
            // A missing `categories` or `services` array throws and is turned into null by the
            // catch below.
            val categories = JSONObject(json).getJSONArray("categories")
            for (i in 0 until categories.length()) {
                val cat = categories.getJSONObject(i)
                val out = mutableListOf<Service>()
                val services = cat.getJSONArray("services")
                for (j in 0 until services.length()) {
                    val s = services.getJSONObject(j)
                    val rawTitle = s.str("title")
                    val url = absolute(s.str("url"))
                    // `absolute` returns "" for unusable links, so those services are dropped here
                    // along with blank titles.
                    if (rawTitle.isBlank() || !url.startsWith("https://")) continue

                    val moreInfo = s.str("moreInfo")
                    val nameEn = s.str("nameEn")
                    // Flags are read from `rawTitle`, not the localized name, so an English name
                    // without markers still gets the base title's flags.
                    val name = if (english && nameEn.isNotBlank()) nameEn else rawTitle
                    val logo = logoUrl(s.str("logo"))
                    val descEn = s.str("descEn")
                    val desc = if (english && descEn.isNotBlank()) descEn else s.str("desc")

                    out.add(Service(
                        name = stripFlags(name),
                        iconUrl = logo,
                        description = desc,
                        link = url,
                        detailUrl = if (moreInfo.isBlank()) "" else "${SITE}service-$moreInfo",
                        highlyAvailable = rawTitle.contains(FLAG_HA),
                        needsAccount = FLAG_ACCOUNT.any { rawTitle.contains(it) },
                        recommended = rawTitle.contains(FLAG_RECOMMENDED),
                        shuttingDown = rawTitle.contains(FLAG_SHUTDOWN),
                        isNew = s.optBoolean("isNew", false),
                    ))
                }
                // Categories left without services are omitted and add nothing to `total`.
                if (out.isNotEmpty()) {
                    total += out.size
                    val catName = cat.str("nameEn").let { if (english && it.isNotBlank()) it else cat.str("name") }
                    val icon = cat.str("icon")
                    cats.add(Category(if (icon.isBlank()) catName else "$icon $catName", out))
                }
            }
            // Too few services means a truncated or damaged payload.
            return if (total >= MIN_SERVICES) cats else null
        } catch (t: Throwable) {
            return null
        }
    }

    /**
     * `isNull` covers both a missing key and a JSON null, so a null value becomes "" rather than
     * text.
     */
    private fun JSONObject.str(key: String): String =
        if (isNull(key)) "" else optString(key, "").trim()

    /** Relative snapshot links live on the main site; anything else stays untrusted. */
    private fun absolute(url: String): String = when {
        // Links with any other scheme fail the relative pattern because ':' is not in its
        // character class, so they map to "". For example, "/faq" becomes `SITE` + "faq".
        url.startsWith("https://") -> url
        RELATIVE_PATH.matches(url) -> SITE + url.trimStart('/')
        else -> ""
    }

    /** Logo value -> shippable URL; empty for blank values and foreign schemes. */
    private fun logoUrl(logo: String): String = when {
        logo.isBlank() -> ""
        logo.contains(WP_HOST) -> logo.replace(WP_HOST, SITE)
        logo.startsWith("https://") -> logo
        "://" in logo || logo.startsWith("//") -> ""
        logo.startsWith("assets/") -> SITE + logo
        else -> "${SITE}assets/img/logos/$logo"
    }

    /** Strip only the known markers, collapse the whitespace they left behind. */
    private fun stripFlags(name: String): String =
        STRIP.replace(name, "").replace(Regex("\\s{2,}"), " ").trim()
}
