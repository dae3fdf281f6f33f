/*
 * Runs the app under Robolectric from a plain main method and prints what a user would see,
 * steered by system properties. main runs the Host class through JUnitCore, prints any failure
 * traces and exits with 0 or 1. Host.run either launches MainActivity and prints its views,
 * optionally long-pressing a row and tapping a menu entry, or shares text or a file to
 * ShareActivity. For a share it runs once per picked link plus a final share with no pick,
 * printing the picker, the started WebActivity and what it filled or offered.
 */
package de.teltato.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.util.function.Supplier

/**
 * The start: does the host's part for the app under Robolectric, with the catalogue site
 * stand-in (stubs/) running. Without properties it launches MainActivity as a launcher does and
 * prints the screen. With -Dshare.text=… or -Dshare.file=… it shares to ShareActivity as the share
 * sheet does, prints the picker, picks each link of -Dshare.pick (comma-separated, one share
 * each), prints what WebActivity loaded and filled / offered, and prints the picker once more.
 * With -Dpress=<service name> it long-presses that row, prints the menu, taps the entry
 * -Dmenu.pick and prints the dialog it opens.
 */
object Start {

    @JvmStatic
    fun main(args: Array<String>) {
        // Running through JUnitCore gives Host the Robolectric runner and its Android environment,
        // which a bare main does not have.
        val result = JUnitCore().run(Host::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code lets a calling script tell success from failure.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Host {
        @Test
        fun run() {
            // use closes the site when run ends, including on the early return below.
            startSite().use {
                val text = System.getProperty("share.text").orEmpty()
                val file = System.getProperty("share.file").orEmpty()
                if (text.isEmpty() && file.isEmpty()) {
                    val main = launchMain().get()
                    // Gives background work, such as the catalogue refresh, time to finish before
                    // the screen is printed.
                    settle(2000)
                    println("== MainActivity")
                    printViews(main.window.decorView, "")
                    System.getProperty("press").orEmpty().takeIf { it.isNotEmpty() }?.let { press(main, it) }
                    return
                }
                val picks = System.getProperty("share.pick").orEmpty().split(',').filter { it.isNotBlank() }
                // The extra empty pick adds one final share that picks nothing; for
                // share.pick=paste,qr that is three shares, the last printing the picker with the
                // recents the first two made.
                for (pick in picks + "") share(text, file, pick)
            }
        }

        private fun press(main: MainActivity, name: String) {
            // row throws when no service has that name; runCatching turns that into a printed line
            // instead of a test failure.
            val row = runCatching { row(main, name) }.getOrNull() ?: return println("== No service $name")
            row.performLongClick()
            val menu = printDialog("Menu") ?: return
            val entry = System.getProperty("menu.pick").orEmpty()
            // An entry not in the menu stops here, after the menu has been printed.
            val index = items(menu).indexOf(entry).takeIf { it >= 0 } ?: return
            println("== Picked $entry")
            menu.listView.performItemClick(null, index, index.toLong())
            settle(2000)
            // Only a new dialog is printed; if the entry opened none, the latest dialog is still
            // the menu.
            if (ShadowDialog.getLatestDialog() !== menu) printDialog("Dialog")
            println(latestToast())
        }

        private fun printDialog(name: String): AlertDialog? {
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
            println("== $name: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            val list = dialog.listView
            for (i in 0 until list.adapter.count) {
                // Single-choice lists mark the checked row with (x), so the DNS setup dialog shows
                // its preselected resolver.
                val mark = if (list.choiceMode == android.widget.ListView.CHOICE_MODE_SINGLE)
                    (if (list.checkedItemPosition == i) "(x) " else "( ) ") else ""
                // Newlines become " | " so two-line rows print on one line.
                println("  " + mark + list.adapter.getItem(i).toString().replace("\n", " | "))
            }
            return dialog
        }

        private fun share(text: String, file: String, pick: String) {
            val intent = Intent(Intent.ACTION_SEND)
            if (file.isNotEmpty()) {
                val f = File(file)
                // The file is offered as a content URI whose stream the shadow resolver supplies
                // from disk, so ShareActivity reads it through the content resolver.
                val uri = Uri.parse("content://host.files/" + Uri.encode(f.name))
                shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                    .registerInputStreamSupplier(uri, Supplier { f.inputStream() })
                // probeContentType can return null for an unknown type; application/octet-stream
                // is used then.
                intent.setType(Files.probeContentType(f.toPath()) ?: "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            }
            val share = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
            settle(2000)
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            // No showing dialog means ShareActivity ended without a picker, for example on an
            // unreadable file; the toast line tells why.
            if (dialog == null || !dialog.isShowing) {
                println("== ShareActivity shows no picker; ${latestToast()}")
                return
            }
            println("== Share picker")
            println(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            val list = dialog.listView
            for (i in 0 until list.adapter.count) {
                // Rows are printed from their views, not their items, so icon and pin state show
                // too.
                println("  " + texts(list.adapter.getView(i, null, list)).joinToString(" | "))
            }
            if (pick.isEmpty()) return
            val index = (0 until list.adapter.count).firstOrNull {
                (list.adapter.getItem(it) as? Pair<*, *>)?.second.let { s -> (s as? Service)?.link?.contains(pick) == true }
            } ?: return println("== No target $pick")
            println("== Picked $pick")
            list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
            settle(2000)
            println(latestToast())
            val started = shadowOf(share).nextStartedActivity ?: return println("nothing started")
            open(started)
        }

        private fun open(intent: Intent) {
            println("== WebActivity ${intent.getStringExtra("URL")}")
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            val view = web.findViewById<WebView>(R.id.webview)
            val shadow = shadowOf(view)
            println("loaded: ${shadow.lastLoadedUrl}")
            // The page finishes loading, then asks for a file, as a page with a form would.
            shadow.webViewClient.onPageFinished(view, shadow.lastLoadedUrl)
            shadow.lastEvaluatedJavascript?.let { println("filled by: $it") }
            // A missing chrome client (null) and false both print as the page default.
            val offered = shadow.webChromeClient?.onShowFileChooser(view,
                ValueCallback<Array<Uri>> { uris -> println("file chooser gets: ${uris.joinToString()}") }, null)
            if (offered != true) println("file chooser: page default")
        }

        private fun latestToast(): String =
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { "toast: $it" } ?: "no toast"

        /**
         * ImageViews become markers: the pin button by its selected state, any other image by
         * whether a drawable is set.
         */
        private fun texts(view: View): List<String> = when (view) {
            is TextView -> if (view.visibility == View.VISIBLE && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
            is ImageView -> listOf(when {
                view.id == R.id.btn_pin -> if (view.isSelected) "[pinned]" else "[pin]"
                view.drawable != null -> "[icon]"
                else -> "[no icon]"
            })
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun printViews(view: View, indent: String) {
            // An invisible or gone view is skipped along with everything under it.
            if (view.visibility != View.VISIBLE) return
            when {
                // A direct child of items_container is a header or service row and prints as one
                // line of its texts; other views are walked down.
                view is ViewGroup && view.parent is ViewGroup && (view.parent as View).id == R.id.items_container ->
                    return println(indent + texts(view).joinToString(" | "))
                view is TextView -> if (view.text.isNotEmpty()) println(indent + view.text)
                view is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it), indent) }
            }
        }
    }
}
