package de.teltato.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat

import kotlin.concurrent.thread

/**
 * Handles the Android share sheet (SEND/SEND_MULTIPLE intents) by showing a
 * picker of web services to share to.
 */
class ShareActivity : BaseActivity() {
    enum class Kind { LINK, TEXT, IMAGE, PDF, FILE }
    enum class Section(val title: Int) {
        POST(R.string.share_section_post),
        SAVE(R.string.share_section_save),
        SEND(R.string.share_section_send),
        TOOLS(R.string.share_section_tools)
    }

    class Target(
        val link: String,
        val kinds: Set<Kind>,
        val section: Section,
        val action: Int,
        val prefill: ((String) -> String)? = null,
        val clipboardOnly: Boolean = false
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        val uris = candidateUris()
        if (uris.isEmpty()) {
            if (text == null) finish() else showTargets(text, emptyList(), emptyList())
            return
        }
        // Permission probing opens the stream; never do that on the main thread
        // and never touch a destroyed activity from it.
        thread {
            val readable = uris.filter { canRead(it) }
            val types = readable.map {
                (try { contentResolver.getType(it) } catch (_: Exception) { null }) ?: intent.type ?: ""
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (readable.isNotEmpty()) showTargets(null, readable, types)
                else if (text != null) showTargets(text, emptyList(), emptyList())
                else {
                    Toast.makeText(this, R.string.share_files_no_access, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    private fun kindOf(text: String?, types: List<String>): Kind =
        if (types.isNotEmpty()) when {
            types.all { it.startsWith("image/") } -> Kind.IMAGE
            types.all { it == "application/pdf" } -> Kind.PDF
            else -> Kind.FILE
        } else if (text != null && linkIn(text) != null) Kind.LINK else Kind.TEXT

    private fun showTargets(text: String?, uris: List<Uri>, types: List<String>) {
        val kind = kindOf(text, types)
        val services = ServiceCatalog.load(this).flatMap { it.services }
        val byLink = services.associateBy { it.link }
        val matched = TARGETS.filter { kind in it.kinds }
        val all = matched.mapNotNull { t -> byLink[t.link]?.let { t to it } }
        if (all.isEmpty()) { finish(); return }

        // An exact-target share shortcut skips the picker.
        val wanted = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
        all.find { ShortcutHelper.shareShortcutId(it.first.link) == wanted }?.let { (target, service) ->
            open(target, service, kind, text, uris)
            finish()
            return
        }

        val prefs = getSharedPreferences("teltato_prefs", MODE_PRIVATE)
        val pinned = prefs.getStringSet("pinned_services", emptySet()) ?: emptySet()

        // Recently used targets first.
        val recent = ShortcutHelper.recentShareLinks(this)
            .mapNotNull { link -> all.find { it.first.link == link } }
            .take(MAX_RECENT)
        val items = mutableListOf<Any>()
        if (recent.isNotEmpty()) {
            items.add(getString(R.string.share_section_recent))
            items.addAll(recent)
        }
        for (section in Section.values()) {
            val entries = all.filter { it.first.section == section && it !in recent }
                .sortedBy { if (it.first.link in pinned) 0 else 1 }
            if (entries.isNotEmpty()) {
                items.add(getString(section.title))
                items.addAll(entries)
            }
        }

        val builder = AlertDialog.Builder(this)
        val adapter = TargetAdapter(builder.context, items)
        val titleRes = when (kind) {
            Kind.LINK -> R.string.share_link_title
            Kind.TEXT -> R.string.share_text_title
            else -> R.string.share_files_title
        }
        builder
            .setTitle(titleRes)
            .setAdapter(adapter) { _, which ->
                val row = items[which]
                if (row is Pair<*, *>) open(row.first as Target, row.second as Service, kind, text, uris)
            }
            .setOnDismissListener { finish() }
            .show()
    }

    private fun linkIn(text: String): String? {
        // Bare domains ("example.com foo") are not share links — require a scheme.
        val m = Patterns.WEB_URL.matcher(text)
        if (!m.find()) return null
        val url = m.group()
        return if ((url.startsWith("https://") || url.startsWith("http://")) &&
            text.length - url.length <= 200) url else null
    }

    private fun webIntent(url: String) =
        Intent(this, WebActivity::class.java)
            .putExtra("URL", url)
            .putExtra("FROM_HOME_SERVICE", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun copy(label: String, text: String) {
        val clip = ClipData.newPlainText(label, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
    }

    private fun open(target: Target, service: Service, kind: Kind, text: String?, uris: List<Uri>) {
        ShortcutHelper.reportShareUsed(this, target.link)
        if (uris.isNotEmpty()) {
            openWithFiles(service, ArrayList(uris))
        } else if (text != null) {
            var t: String = text
            if (kind == Kind.LINK && target.link != MASTODON) linkIn(text)?.let { t = it }
            val prefill = target.prefill
            if (prefill != null) openUrl(prefill(t))
            else openWithText(service, t, !target.clipboardOnly)
        }
    }

    private fun openUrl(url: String) = startActivity(webIntent(url))

    private fun openWithText(target: Service, text: String, fill: Boolean) {
        copy(target.name, text)
        Toast.makeText(this, if (fill) R.string.share_text_copied else R.string.share_text_paste, Toast.LENGTH_SHORT).show()
        val intent = webIntent(target.link)
        if (fill) intent.putExtra("SHARED_TEXT", text.take(MAX_TEXT))
        startActivity(intent)
    }

    private fun openWithFiles(target: Service, uris: ArrayList<Uri>) {
        val intent = webIntent(target.link).putParcelableArrayListExtra("SHARED_URIS", uris)
        intent.clipData = ClipData.newRawUri(null, uris[0]).also { c ->
            uris.drop(1).forEach { c.addItem(ClipData.Item(it)) }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
            Toast.makeText(this, R.string.share_files_hint, Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.share_files_no_access, Toast.LENGTH_LONG).show()
        }
    }

    /** Content URIs shared with this activity, without this app's own
     *  providers (see [isOwnProvider]), capped at [MAX_FILES]. */
    private fun candidateUris(): List<Uri> {
        val raw = try {
            when (intent.action) {
                Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { listOf(it) }.orEmpty()
                Intent.ACTION_SEND_MULTIPLE ->
                    IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
                else -> emptyList()
            }
        } catch (_: Exception) { emptyList() }
        return raw.filter { it.scheme == "content" && !isOwnProvider(it) }.take(MAX_FILES)
    }

    /** Our own providers and authorities carrying credentials are not
     *  accepted as share sources. */
    private fun isOwnProvider(uri: Uri): Boolean {
        val authority = uri.authority ?: return true
        if ('@' in authority) return true // embedded credentials
        if (authority.startsWith(packageName)) return true
        // An authority that resolves to this app's package is ours as well.
        val resolved = try {
            packageManager.resolveContentProvider(authority, 0)?.packageName
        } catch (_: Exception) { null }
        return resolved == packageName
    }

    /** Probes read access by opening and closing the stream. */
    private fun canRead(uri: Uri) =
        try { contentResolver.openInputStream(uri)?.close(); true } catch (_: Exception) { false }

    private inner class TargetAdapter(private val ctx: Context, private val rows: List<Any>) : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getViewTypeCount() = 2
        override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1
        override fun isEnabled(position: Int) = rows[position] !is String
        override fun areAllItemsEnabled() = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(ctx)
            val row = rows[position]
            if (row is String) {
                val header = (convertView ?: inflater.inflate(R.layout.item_share_header, parent, false)) as TextView
                header.text = row
                return header
            }
            val (_, service) = row as Pair<Target, Service>
            val view = convertView ?: inflater.inflate(R.layout.item_share_target, parent, false)
            view.findViewById<TextView>(R.id.share_name).text = service.name
            // The per-target action tells the user what happens on a tap.
            view.findViewById<TextView>(R.id.share_action).setText(row.first.action)
            val icon = view.findViewById<ImageView>(R.id.share_icon)
            icon.setImageDrawable(null) // recycled views must not flash last row's icon
            icon.tag = service.iconUrl
            IconCache.load(ctx, service.iconUrl) { bmp ->
                // Only the row that is still bound to this service gets the
                // bitmap — a recycled view must not wear a stranger's icon.
                if (icon.tag == service.iconUrl) icon.setImageBitmap(bmp)
            }
            return view
        }
    }

    companion object {
        private const val MASTODON = "https://social.example"
        private const val MAX_FILES = 50
        private const val MAX_RECENT = 2
        private const val MAX_TEXT = 100000
        val TARGETS = listOf(
            Target(MASTODON, setOf(Kind.LINK, Kind.TEXT), Section.POST, R.string.share_act_post,
                { "$MASTODON/share?text=${enc(it)}" }),
            Target("https://photos.example", setOf(Kind.IMAGE), Section.POST, R.string.share_act_photo_post),

            Target("https://bag.services.example", setOf(Kind.LINK), Section.SAVE, R.string.share_act_read_later,
                { "https://bag.services.example/bookmarklet?url=${enc(it)}" }),
            Target("https://linkding.services.example", setOf(Kind.LINK), Section.SAVE, R.string.share_act_bookmark,
                { "https://linkding.services.example/bookmarks/new?url=${enc(it)}" }),
            Target("https://links.services.example", setOf(Kind.LINK), Section.SAVE, R.string.share_act_bookmark_paste, clipboardOnly = true),
            Target("https://my.services.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SAVE, R.string.share_act_cloud),

            Target("https://paste.example", setOf(Kind.LINK, Kind.TEXT), Section.SEND, R.string.share_act_encrypted),
            Target("https://pwpush.services.example", setOf(Kind.LINK, Kind.TEXT), Section.SEND, R.string.share_act_expiring),
            Target("https://pw.services.example", setOf(Kind.TEXT), Section.SEND, R.string.share_act_password),
            Target("https://share.services.example", setOf(Kind.TEXT, Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SEND, R.string.share_act_e2e),
            Target("https://send.services.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SEND, R.string.share_act_send_encrypted),
            Target("https://upload.services.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SEND, R.string.share_act_upload_link),
            Target("https://transfer.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SEND, R.string.share_act_quick_transfer),
            Target("https://drop.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.SEND, R.string.share_act_local_device),
            Target("https://img.services.example", setOf(Kind.IMAGE), Section.SEND, R.string.share_act_image_upload),
            Target("https://sign.services.example", setOf(Kind.PDF), Section.SEND, R.string.share_act_sign),

            Target("", setOf(Kind.LINK), Section.TOOLS, R.string.share_act_shorten),
            Target("https://translate.services.example", setOf(Kind.TEXT), Section.TOOLS, R.string.share_act_translate),
            Target("https://mozhi.services.example", setOf(Kind.TEXT), Section.TOOLS, R.string.share_act_translate_multi),
            Target("https://qr.services.example", setOf(Kind.LINK, Kind.TEXT), Section.TOOLS, R.string.share_act_qr),
            Target("https://pdf.services.example", setOf(Kind.PDF), Section.TOOLS, R.string.share_act_pdf_tools),
            Target("https://hat.services.example", setOf(Kind.IMAGE, Kind.PDF, Kind.FILE), Section.TOOLS, R.string.share_act_encrypt_file),
        )
        private val LINK_TEXT = setOf(Kind.LINK, Kind.TEXT)
        private val ALL_FILES = setOf(Kind.IMAGE, Kind.PDF, Kind.FILE)

        /**
         * Whether the target with this link accepts text (links or plain
         * text) / files.
         */
        fun acceptsText(link: String) = TARGETS.any { it.link == link && it.kinds.any { k -> k in LINK_TEXT } }

        fun acceptsFiles(link: String) = TARGETS.any { it.link == link && it.kinds.any { k -> k in ALL_FILES } }

        private fun enc(value: String) = Uri.encode(value)
    }
}
