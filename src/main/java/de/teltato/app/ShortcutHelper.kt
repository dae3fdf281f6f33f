package de.teltato.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import java.util.concurrent.Executors

/**
 * TeltaTo uses two kinds of launcher shortcut:
 *
 *  - "dynamic" shortcuts: ranked entries for the user's favorite services plus a few of the
 *    most recently shared targets.
 *  - user-pinned shortcuts: "Create Shortcut" puts a launcher icon on the home screen that
 *    opens the service in [MainActivity].
 *
 * All shortcut work runs on a background worker and failures are only logged.
 */
object ShortcutHelper {

    /** Intent extra carrying the service link a shortcut should open. */
    const val EXTRA_OPEN_URL = "OPEN_URL"

    private const val CATEGORY_SHARE_FILE = "de.teltato.app.SHARE_FILE"
    private const val CATEGORY_SHARE_TEXT = "de.teltato.app.SHARE_TEXT"
    private const val KEY_SHARE_RECENT = "share_recent"
    private const val MAX_DYNAMIC = 4
    private const val SHARE_PREFIX = "share:"
    private const val MAX_SHARE = 3

    /** Whether the launcher supports pinning (the "Create Shortcut" entry point). */
    fun canPinToHomeScreen(context: Context): Boolean =
        ShortcutManagerCompat.isRequestPinShortcutSupported(context)

    // Favorites last handed in by the main screen; null until then.
    @Volatile private var lastFavorites: List<Service>? = null

    private val worker = Executors.newSingleThreadExecutor()

    /** Refresh the dynamic shortcuts (ranked favorites + recent share targets) from the main screen. */
    fun updateFavorites(context: Context, favorites: List<Service>) {
        lastFavorites = favorites
        publish(context.applicationContext)
    }

    /** Shortcut id of the share target for [link]. */
    fun shareShortcutId(link: String): String = SHARE_PREFIX + link

    /** Recently shared-to links, most recent first. */
    fun recentShareLinks(context: Context): List<String> =
        (context.getSharedPreferences("teltato_prefs", Context.MODE_PRIVATE)
            .getString(KEY_SHARE_RECENT, "") ?: "")
            .split('\n')
            .filter { !it.isBlank() }

    /**
     * ShareActivity's entry point: record [link] as the most recent share target and refresh the
     * shortcut list.
     */
    fun reportShareUsed(context: Context, link: String) {
        val app = context.applicationContext
        val recent = (listOf(link) + recentShareLinks(app).filter { it != link }).take(5)
        app.getSharedPreferences("teltato_prefs", Context.MODE_PRIVATE).edit()
            .putString(KEY_SHARE_RECENT, recent.joinToString("\n")).apply()
        publish(app)
    }

    private fun publish(appContext: Context) {
        worker.execute {
            try {
                val quota = ShortcutManagerCompat.getMaxShortcutCountPerActivity(appContext)

                // Catalog services keyed by their link.
                val byLink = ServiceCatalog.load(appContext)
                    .flatMap { it.services }
                    .associateBy { it.link }
                val pinned = appContext
                    .getSharedPreferences("teltato_prefs", Context.MODE_PRIVATE)
                    .getStringSet("pinned_services", emptySet()) ?: emptySet()

                // 1. Ranked dynamic favorites first (last known favorites, or the pinned services as fallback).
                val dynamic = (lastFavorites ?: byLink.values.filter {
                    it.link in pinned
                })
                    .take(minOf(MAX_DYNAMIC, quota))
                    .mapIndexed { i, s -> build(appContext, s, i) }

                // 2. Share entries for recently shared-to services, in the remaining slots.
                val shareTargets = recentShareLinks(appContext).mapNotNull { l -> byLink[l] }
                val shareCandidates = shareTargets.take(maxOf(0, minOf(MAX_SHARE, quota - dynamic.size)))
                val shares = shareCandidates.mapIndexed { i, s -> buildShare(appContext, s, i + 10) }

                // 3. Publish both groups together.
                ShortcutManagerCompat.setDynamicShortcuts(appContext, dynamic + shares)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun buildShare(context: Context, service: Service, rank: Int): ShortcutInfoCompat {
        val link = service.link
        val categories = mutableSetOf<String>()
        if (ShareActivity.acceptsText(link)) categories += CATEGORY_SHARE_TEXT
        if (ShareActivity.acceptsFiles(link)) categories += CATEGORY_SHARE_FILE

        return builder(context, service, shareShortcutId(link), rank)
            .setCategories(categories)
            .build()
    }

    /**
     * Pin a homescreen shortcut that opens the service. The launcher installs it asynchronously;
     * some launchers show a confirmation prompt first.
     */
    fun pinToHomeScreen(context: Context, service: Service) {
        val app = context.applicationContext
        worker.execute {
            try {
                ShortcutManagerCompat.requestPinShortcut(app, build(app, service, 0), null)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun build(context: Context, service: Service, rank: Int): ShortcutInfoCompat {
        return builder(context, service, service.link, rank).build()
    }

    /**
     * Shared shortcut builder for both the dynamic entries and the user pins. The icon comes from
     * IconCache, falling back to the app launcher icon.
     */
    private fun builder(
        context: Context,
        service: Service,
        id: String,
        rank: Int,
    ): ShortcutInfoCompat.Builder {
        val open = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_OPEN_URL, service.link)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

        val bitmap = IconCache.get(context, service.iconUrl)
        val icon = bitmap?.let { IconCompat.createWithAdaptiveBitmap(adaptive(it)) }
            ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)

        return ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(shortLabel(service.name))
            .setLongLabel(service.name)
            .setIcon(icon)
            .setIntent(open)
            .setRank(rank)
    }

    /** Cuts names longer than 25 chars without splitting a surrogate pair. */
    private fun shortLabel(name: String): String =
        if (name.length <= 25) name else name.substring(0, if (Character.isHighSurrogate(name[24])) 24 else 25)
            .trimEnd()

    /**
     * Wrap a favicon in a 216px adaptive-icon canvas: the logo is scaled to fit half the canvas
     * size and centered on the background color.
     */
    private fun adaptive(logo: Bitmap): Bitmap {
        val size = 216
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val target = size * 0.5f // inner safe zone
        val scale = minOf(
            target / logo.width.toFloat(),
            target / logo.height.toFloat(),
        )
        val w = (logo.width * scale).toInt()
        val h = (logo.height * scale).toInt()
        val left = (size - w) / 2
        val top = (size - h) / 2
        canvas.drawBitmap(logo, null, Rect(left, top, left + w, top + h), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
