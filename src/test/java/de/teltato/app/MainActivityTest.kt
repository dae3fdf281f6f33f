/*
 * Robolectric tests of MainActivity's list, pins, taps, long-press menus and open-URL intents,
 * each with the site from startSite running. The screen is read through the shared helpers screen
 * and row, and shortcut state through ShortcutManager's dynamic shortcuts. Checks that wait on
 * background work, such as the catalogue refresh or shortcut updates, poll with settle instead of
 * asserting at once.
 */
package de.teltato.app

import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = startSite()

    @After fun stop() = site.close()

    /**
     * Dynamic shortcut ids are service links, as the pin test expects.
     */
    private fun dynamicIds() = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.map { it.id }

    @Test fun listsCategoriesServicesAndBadgesThenRefreshed() {
        val main = launchMain().get()
        val shown = screen(main)
        // The first category header comes first, then that category's first two services.
        assertEquals(listOf("\uD83D\uDCAC Communication", "Social", "Photos"), shown.take(3))
        assertEquals("Highly available", row(main, "DNS").findViewById<TextView>(R.id.service_badges).text)
        assertEquals(View.GONE, row(main, "NTP").findViewById<TextView>(R.id.service_badges).visibility)
        // Status shows only after refresh replaces the bundled catalogue; ServiceCatalogTest
        // likewise finds it in the served catalogue but not in the bundled one.
        assertTrue(settle { "Status" in screen(main) })
    }

    @Test fun pinMovesServiceToFavoritesAndShortcuts() {
        val main = launchMain().get()
        row(main, "Paste").findViewById<View>(R.id.btn_pin).performClick()
        // Pinning moves Paste into a Favorites section above the first category.
        assertEquals(listOf("Favorites", "Paste", "\uD83D\uDCAC Communication"), screen(main).take(3))
        val prefs = app.getSharedPreferences("teltato_prefs", 0)
        assertEquals(setOf("https://paste.example"), prefs.getStringSet("pinned_services", null))
        assertTrue(settle { dynamicIds() == listOf("https://paste.example") })
        row(main, "Paste").findViewById<View>(R.id.btn_pin).performClick()
        // Unpinning the only pin removes the Favorites header, and the stored set becomes empty
        // rather than absent.
        assertFalse("Favorites" in screen(main))
        assertEquals(emptySet<String>(), prefs.getStringSet("pinned_services", null))
        assertTrue(settle { dynamicIds().isEmpty() })
    }

    @Test fun tapOpensServiceInWebActivity() {
        val main = launchMain().get()
        row(main, "QR").performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://qr.services.example", started.getStringExtra("URL"))
    }

    @Test fun longPressMenuOffersServiceSpecificEntries() {
        val main = launchMain().get()
        fun menu(name: String): List<String> { row(main, name).performLongClick(); return items(latestAlert()) }
        val common = listOf("Open in browser", "Copy link", "Share link", "Add to home screen")
        // DNS gets two extra entries, and STUN and NTP get one each, all ahead of the four common
        // ones; Paste gets only the common ones.
        assertEquals(listOf("DNS setup", "More info") + common, menu("DNS"))
        assertEquals(listOf("Copy addresses") + common, menu("STUN"))
        assertEquals(listOf("Copy addresses") + common, menu("NTP"))
        assertEquals(common, menu("Paste"))
    }

    @Test fun openUrlExtraOpensServiceOnCreateAndNewIntent() {
        val open = Intent(Intent.ACTION_VIEW).putExtra(ShortcutHelper.EXTRA_OPEN_URL, "https://paste.example")
        val controller = launchMain(open)
        assertEquals("https://paste.example", shadowOf(controller.get()).nextStartedActivity.getStringExtra("URL"))
        // newIntent on the running activity must open the second URL, which covers onNewIntent as
        // well as onCreate.
        controller.newIntent(Intent(open).putExtra(ShortcutHelper.EXTRA_OPEN_URL, "https://qr.services.example"))
        assertEquals("https://qr.services.example", shadowOf(controller.get()).nextStartedActivity.getStringExtra("URL"))
    }
}
