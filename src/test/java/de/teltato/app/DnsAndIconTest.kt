/*
 * Robolectric tests of the DNS setup dialog reached through a service's long-press menu, and of
 * IconCache fetching from the site started by startSite. The DNS tests read the dialog's title,
 * rows and checked position. They set Settings.Global private DNS values to make the status line
 * and the preselected row follow them. The icon tests check that a served logo arrives and is then
 * cached, and that a broken or missing logo neither calls back nor gets cached.
 */
package de.teltato.app

import android.content.ClipboardManager
import android.content.DialogInterface
import android.provider.Settings
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.teltato.stubs.CatalogSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DnsAndIconTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test starts its own site and stop closes it.
     */
    private val site = startSite()

    @After fun stop() = site.close()

    private fun dnsSetup(main: MainActivity): AlertDialog {
        row(main, "DNS").performLongClick()
        val menu = latestAlert()
        // Entry 0 of the DNS menu is DNS setup, as MainActivityTest's menu list also expects.
        menu.listView.performItemClick(null, 0, 0)
        return latestAlert()
    }

    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test fun dnsSetupShowsStatusAndVariantsThenCopiesAndOpensSettings() {
        val main = launchMain().get()
        val dialog = dnsSetup(main)
        // The title carries the heading and, on a second line, the private DNS status: off when no
        // Settings.Global value has been set.
        assertEquals("DNS setup\n" + app.getString(R.string.dns_status_off), title(dialog))
        assertEquals(listOf("Normal\nresolver.example", "Clean\nclean.resolver.example",
            "Hard\nhard.resolver.example", "Blank\nblank.resolver.example"), items(dialog))
        val row = dialog.listView.adapter.getItem(1) as Spanned
        // Exactly one RelativeSizeSpan lies after the newline, showing rows are built as two-line
        // texts.
        assertEquals(1, row.getSpans(row.indexOf('\n'), row.length, RelativeSizeSpan::class.java).size)
        assertEquals(0, dialog.listView.checkedItemPosition)

        // Row 3, Blank, is chosen; the positive button must then copy its host and open the
        // wireless settings.
        dialog.listView.performItemClick(null, 3, 3)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(0)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("blank.resolver.example", clip)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun dnsSetupNamesActiveOrOtherHost() {
        // Hostname mode with a host that is in the list preselects that row: index 2 for
        // hard.resolver.example.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "hard.resolver.example")
        val main = launchMain().get()
        val active = dnsSetup(main)
        assertEquals("DNS setup\n" + app.getString(R.string.dns_status_active, "hard.resolver.example"), title(active))
        assertEquals(2, active.listView.checkedItemPosition)
        active.dismiss()

        // A host not in the list gives the other-host status, and the checked row falls back to 0.
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.other.example")
        val other = dnsSetup(main)
        assertEquals("DNS setup\n" + app.getString(R.string.dns_status_other, "dns.other.example"), title(other))
        assertEquals(0, other.listView.checkedItemPosition)
    }

    @Test fun servedIconIsLoadedThenCached() {
        val url = "https://catalog.example/assets/img/logos/social.png"
        var loaded: android.graphics.Bitmap? = null
        IconCache.load(app, url) { loaded = it }
        assertTrue(settle { loaded != null })
        assertNotNull(IconCache.get(app, url))
    }

    /** Real decoding, so a broken file fails as it does on a device. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun brokenOrMissingIconGivesNothing() {
        val assets = Files.createTempDirectory("assets").toFile()
        File(assets, "broken.png").writeText("not an image")
        CatalogSite(File("stubs/services.json"), assets).use { broken ->
            CatalogSite.redirect(broken)
            var called = false
            for (name in listOf("broken.png", "missing.png")) {
                val url = "https://catalog.example/assets/$name"
                IconCache.load(app, url) { called = true }
                // Each URL, broken and missing alike, gets a full wait without the callback
                // firing, and leaves nothing in either cache.
                assertFalse(settle(1000) { called })
                assertNull(IconCache.get(app, url))
            }
        }
    }
}
