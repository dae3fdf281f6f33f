/*
 * Robolectric tests of sharing into the app: ShareActivity's target picker, what it starts, and
 * how WebActivity then passes the shared text or files to the page. text and file build
 * ACTION_SEND intents; file registers a content URI whose stream either reads or throws
 * SecurityException. share starts ShareActivity and settles briefly, while picker and pick read
 * and tap the picker dialog's rows by service link. Further tests cover recent targets with
 * direct-share shortcuts, and the home-screen shortcut from MainActivity's menu.
 */
package de.teltato.app

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.function.Supplier

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = startSite()

    @After fun stop() = site.close()

    private fun text(t: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)

    private fun file(readable: Boolean = true): Intent {
        val uri = Uri.parse("content://other.app.files/photo.png")
        // The supplier runs on each open, so with readable false every read of the URI throws as
        // if no grant had been given.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri, Supplier {
            if (readable) "png".byteInputStream() else throw SecurityException("no grant")
        })
        return Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
    }

    private fun share(intent: Intent): ShareActivity =
        Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get().also { settle(300) }

    /** Picker rows: section headers as they are, targets by link. */
    private fun picker(): List<String> = items(latestAlert()).map { row ->
        if (row.startsWith("(")) row.substringAfter("link=").substringBefore(",") else row
    }

    private fun pick(activity: ShareActivity, link: String): Intent {
        val list = latestAlert().listView
        // Finds the row whose item is a Pair holding a Service with that link; first throws if
        // there is none, failing the test.
        val i = (0 until list.adapter.count).first { ((list.adapter.getItem(it) as? Pair<*, *>)?.second as? Service)?.link == link }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        return shadowOf(activity).nextStartedActivity
    }

    private fun clipboard() = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test fun sharedLinkListsLinkTargetsPinnedFirstAndOpensPrefill() {
        // Pinning pwpush should put it first in its Send section.
        app.getSharedPreferences("teltato_prefs", 0).edit().putStringSet("pinned_services", setOf("https://pwpush.services.example")).apply()
        val activity = share(text("Look https://news.example/a b"))
        // Only targets that take a link are listed, grouped under section headers, with a pinned
        // target leading its section.
        assertEquals(listOf("Post", "https://social.example", "Save", "https://bag.services.example",
            "https://linkding.services.example", "https://links.services.example", "Send",
            "https://pwpush.services.example", "https://paste.example", "Tools", "https://qr.services.example"), picker())
        val started = pick(activity, "https://bag.services.example")
        assertEquals("https://bag.services.example/bookmarklet?url=https%3A%2F%2Fnews.example%2Fa", started.getStringExtra("URL"))
    }

    @Test fun plainTextFillsOrOnlyCopies() {
        // This target gets the text as SHARED_TEXT for filling and also on the clipboard; the
        // links target below only copies.
        val started = pick(share(text("secret \"1\"\nline")), "https://pw.services.example")
        assertEquals("https://pw.services.example", started.getStringExtra("URL"))
        assertEquals("secret \"1\"\nline", started.getStringExtra("SHARED_TEXT"))
        assertEquals("secret \"1\"\nline", clipboard())
        val web = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        val view = web.findViewById<WebView>(R.id.webview)
        assertEquals("https://pw.services.example", shadowOf(view).lastLoadedUrl)
        // onPageFinished is called by hand; the evaluated script must contain the JSON-quoted
        // text, with its quotes and newline escaped.
        shadowOf(view).webViewClient.onPageFinished(view, "https://pw.services.example")
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains(JSONObject.quote("secret \"1\"\nline")))

        val copyOnly = pick(share(text("https://news.example/b")), "https://links.services.example")
        assertNull(copyOnly.getStringExtra("SHARED_TEXT"))
        assertEquals("https://news.example/b", clipboard())
    }

    @Test fun sharedImageGoesToFileTargetsAndTheFileChooserOnce() {
        val activity = share(file())
        // A shared image hides text targets such as Paste and shows file targets such as Photos.
        assertFalse("https://paste.example" in picker())
        assertTrue("https://photos.example" in picker())
        val started = pick(activity, "https://share.services.example")
        val web = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        val view = web.findViewById<WebView>(R.id.webview)
        val got = mutableListOf<List<Uri>>()
        val chooser = shadowOf(view).webChromeClient!!
        assertTrue(chooser.onShowFileChooser(view, ValueCallback { got += it.toList() }, null))
        assertEquals(listOf(listOf(Uri.parse("content://other.app.files/photo.png"))), got)
        // A second chooser request gets false, since the first used up the URIs.
        assertFalse(chooser.onShowFileChooser(view, ValueCallback { got += it.toList() }, null))
    }

    @Test fun unreadableFileToastsAndFinishes() {
        val activity = share(file(readable = false))
        // An unreadable URI ends the share with the no-access toast and finishes the activity.
        assertEquals(app.getString(R.string.share_files_no_access), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test fun recentTargetsAndDirectShareShortcuts() {
        pick(share(text("hello")), "https://paste.example")
        pick(share(text("hello")), "https://qr.services.example")
        share(text("hello"))
        // Recent lists the last picks newest first, above the sections.
        assertEquals(listOf("Recent", "https://qr.services.example", "https://paste.example"), picker().take(3))
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // Each recent pick becomes a dynamic shortcut with id "share:" plus its link and the
        // SHARE_TEXT category.
        assertTrue(settle { shortcuts.dynamicShortcuts.size == 2 })
        val paste = shortcuts.dynamicShortcuts.first { it.id == "share:https://paste.example" }
        assertEquals(setOf("de.teltato.app.SHARE_TEXT"), paste.categories)

        ShadowDialog.reset()
        // A share carrying a known shortcut id skips the picker and opens that target at once; the
        // reset above makes the null check see only dialogs from this share.
        val direct = share(text("hi").putExtra(Intent.EXTRA_SHORTCUT_ID, "share:https://paste.example"))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("https://paste.example", shadowOf(direct).nextStartedActivity.getStringExtra("URL"))
    }

    @Test fun addToHomeScreenPinsShortcutOpeningMain() {
        val main = launchMain().get()
        val icon = row(main, "Paste").findViewById<android.widget.ImageView>(R.id.service_icon)
        // The test waits for the row's logo before using its menu.
        assertTrue(settle { icon.drawable != null })
        row(main, "Paste").performLongClick()
        val menu = latestAlert()
        val i = items(menu).indexOf("Add to home screen")
        menu.listView.performItemClick(null, i, i.toLong())
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // Polls until the pinned shortcut appears.
        assertTrue(settle { shortcuts.pinnedShortcuts.isNotEmpty() })
        val intent = shortcuts.pinnedShortcuts.single().intent!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The shortcut opens MainActivity with the open-URL extra, which MainActivity turns into
        // opening the service.
        assertEquals("https://paste.example", intent.getStringExtra(ShortcutHelper.EXTRA_OPEN_URL))
    }
}
