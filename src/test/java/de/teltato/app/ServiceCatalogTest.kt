/*
 * Tests ServiceCatalog's loading, parsing, refresh and size-limited reading under Robolectric. The
 * site is given a temp copy of stubs/services.json, which tests rewrite to change what refresh
 * receives. catalog builds a one-category JSON from the given services plus numbered filler ones,
 * which lets a test cross the minimum-size rule: 19 filler alone are rejected.
 */
package de.teltato.app

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiceCatalogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A temp copy, so tests can overwrite what is served without touching stubs/services.json.
     */
    private val served = File.createTempFile("catalog", ".json").apply { writeBytes(File("stubs/services.json").readBytes()) }
    private val site = startSite(served)

    @After fun stop() = site.close()

    private fun svc(title: String, url: String = "https://a.example", extra: String = "") =
        """{"title":"$title","url":"$url"$extra}"""

    /**
     * filler defaults to 20 services with distinct links, enough for a payload to pass the size
     * check unless a test lowers it.
     */
    private fun catalog(vararg services: String, filler: Int = 20) =
        """{"categories":[{"name":"Eins","nameEn":"One","icon":"X","services":[""" +
            (services.toList() + (1..filler).map { svc("S$it", "https://s$it.example") }).joinToString(",") + "]}]}"

    @Test fun bundledCatalogueHoldsEveryShareTarget() {
        val links = ServiceCatalog.load(app).flatMap { it.services }.map { it.link }
        assertTrue(links.size >= 20)
        // Share targets with an empty link are skipped; each other target's link must appear in
        // the bundled catalogue.
        ShareActivity.TARGETS.map { it.link }.filter { it.isNotEmpty() }.forEach { assertTrue(it, it in links) }
    }

    @Test fun parseLiftsMarkersMakesLinksAbsoluteAndDropsUnusable() {
        val json = catalog(
            svc("\u26A1 Fast \uD83D\uDD10 \uD83D\uDCE2 \u23F3", "/faq", ""","moreInfo":"fast","logo":"f.png""""),
            svc("Plain \uD83D\uDD12", "http://x.example"), svc(" "), svc("Ftp", "ftp://x.example"),
        )
        // true selects English texts, and the category name joins icon and nameEn: "X One".
        val category = ServiceCatalog.parse(json, true)!!.single()
        assertEquals("X One", category.name)
        // Of the four given services only Fast remains: Plain, the blank title and the ftp link
        // are dropped, leaving 1 + 20 filler = 21.
        assertEquals(21, category.services.size)
        val fast = category.services[0]
        assertEquals(Service("Fast", "https://catalog.example/assets/img/logos/f.png", "", "https://catalog.example/faq",
            "https://catalog.example/service-fast", highlyAvailable = true, needsAccount = true,
            recommended = true, shuttingDown = true), fast)
    }

    @Test fun parsePicksEnglishUnlessGerman() {
        val json = catalog(svc("Titel", extra = ""","nameEn":"Title","desc":"Text","descEn":"Text en""""))
        // true picks nameEn and descEn; false keeps title and desc.
        assertEquals("Title/Text en", ServiceCatalog.parse(json, true)!![0].services[0].let { "${it.name}/${it.description}" })
        assertEquals("Titel/Text", ServiceCatalog.parse(json, false)!![0].services[0].let { "${it.name}/${it.description}" })
    }

    @Config(qualifiers = "de")
    @Test fun loadUsesGermanTextsInGerman() {
        assertEquals("Kurznachrichten im Fediverse", ServiceCatalog.load(app).flatMap { it.services }.first().description)
    }

    @Test fun parseRejectsShortOrBrokenPayload() {
        // Both a payload of only 19 services and truncated JSON give null.
        assertNull(ServiceCatalog.parse(catalog(filler = 19), true))
        assertNull(ServiceCatalog.parse("{\"categories\":[", true))
    }

    private fun refresh(): List<Category>? {
        var got: List<Category>? = null
        ServiceCatalog.refresh(app) { got = it }
        // settle's result is ignored, so a null after the wait means refresh delivered nothing.
        settle(2000) { got != null }
        return got
    }

    @Test fun refreshWritesCacheThenGets304() {
        val first = refresh()!!
        assertTrue(first.flatMap { it.services }.any { it.name == "Status" })
        val cache = ServiceCatalog.cacheFile(app)
        assertEquals(served.readText(), cache.readText())
        // The ETag file sits in filesDir; the second refresh must give null and leave both the
        // cache and the ETag unchanged.
        val etag = File(app.filesDir, "service_catalog.etag").readText()
        assertNull(refresh())
        assertEquals(served.readText(), cache.readText())
        assertEquals(etag, File(app.filesDir, "service_catalog.etag").readText())
    }

    @Test fun rejectedPayloadLeavesCache() {
        refresh()!!
        val before = ServiceCatalog.cacheFile(app).readText()
        // Rejected payloads, whether too short or broken, must not overwrite the cache written by
        // the first refresh.
        served.writeText(catalog(filler = 19))
        assertNull(refresh())
        served.writeText("{\"categories\":[")
        assertNull(refresh())
        assertEquals(before, ServiceCatalog.cacheFile(app).readText())
    }

    @Test fun readLimitedRefusesOverLimit() {
        val limit = 2 * 1024 * 1024
        // A stream of exactly the limit is read whole, and one byte more gives null, so the limit
        // is inclusive.
        assertArrayEquals(ByteArray(limit), ServiceCatalog.readLimited(ByteArrayInputStream(ByteArray(limit)), limit))
        assertNull(ServiceCatalog.readLimited(ByteArrayInputStream(ByteArray(limit + 1)), limit))
    }

    @Test fun loadPrefersCacheAndFallsBackWhenDamaged() {
        val cache = ServiceCatalog.cacheFile(app)
        cache.writeText(served.readText())
        assertTrue(ServiceCatalog.load(app).flatMap { it.services }.any { it.name == "Status" })
        // A damaged cache makes load fall back to the bundled catalogue, which lacks Status but
        // still holds at least 20 services.
        cache.writeText("damaged")
        val bundled = ServiceCatalog.load(app).flatMap { it.services }
        assertFalse(bundled.any { it.name == "Status" })
        assertTrue(bundled.size >= 20)
    }
}
