/*
 * Fetches the server's HTML pages, scripts and stylesheet with admin credentials. It checks that
 * each page shows live status or refers to the script and API route it depends on. page() requires
 * a 200 answer before returning the body.
 */
package net.quatavik.android.sendsmsapi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : ServerTest() {
    private fun page(path: String): String = get(path).let { assertEquals(200, it.first); it.second }

    @Test
    fun homePageShowsStatusAndTheSimBlocks() {
        val html = page("/")
        // Battery and carrier text come from the values set in Phone.boot.
        assertTrue(html.contains("80% (charging)") && html.contains("Stub carrier 1"))
        // One SIM: the slot 0 block is shown and the slot 1 block is hidden.
        assertTrue(html.contains("style=\"display:block\"") && html.contains("style=\"display:none\""))
        // Pages need credentials just as the API does.
        assertEquals(401, get("/", auth = null).first)
    }

    @Test
    fun sendSmsPageOffersOnlyTheSimsPresent() {
        val html = page("/sendsms.html")
        assertTrue(html.contains("/api/v1/sendsms"))
        // The send form hides the slot that has no SIM in the same way.
        assertTrue(html.contains("display:block") && html.contains("display:none"))
    }

    @Test
    fun importCsvPageLoadsItsScript() {
        assertTrue(page("/importcsv.html").contains("/js/importcsv.js"))
        // The script must call the import endpoint.
        assertTrue(page("/js/importcsv.js").contains("/api/v1/importcsv"))
    }

    @Test
    fun logsPageLoadsItsScript() {
        assertTrue(page("/logs.html").contains("/js/logs.js"))
        assertTrue(page("/js/logs.js").contains("/api/v1/logs"))
    }

    @Test
    fun selfTestSmsPageLoadsItsScript() {
        assertTrue(page("/selftestsms.html").contains("/js/selftestsms.js"))
        assertTrue(page("/js/selftestsms.js").contains("/api/v1/addselftestsms"))
        assertTrue(page("/style.css").isNotEmpty())
    }
}
