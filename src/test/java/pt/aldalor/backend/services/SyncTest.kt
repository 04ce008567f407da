/*
 * Drives BackOffice's content sync against the test server and then inspects the database and
 * preferences that the answers fill. All calls report to the shared listener of StandInTest.
 * awaitResponses(n) runs the main looper until n answers have arrived in total and fails on any
 * other count, so later waits in the same test count the earlier answers too. Some tests start a
 * second server on edited data, or point BackOffice at a bad URL, to reach paging, ordering,
 * deletion and error paths.
 */
package pt.aldalor.backend.services

import android.content.SharedPreferences
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import java.io.File

/**
 * The start-up sync and the refreshes, from BackOffice through the stand-in back office to the
 * database and preferences.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest : StandInTest() {

    @Test
    fun startUpSyncFillsTheDatabaseAndPreferences() {
        val backOffice = backOffice()
        // getToken answers 0 rather than null and stores MY_TOKEN; removing that answer makes the
        // later count cover only the content calls.
        backOffice.getToken(listener)
        awaitResponses(1)
        assertEquals(0, responses.removeAt(0))
        assertNotNull(preferences.getString("MY_TOKEN", null))

        // The calls LoadingScreen.performUpdates makes, with its themes.
        val themes = listOf("Sobre", "Noticias", "Artigos", "Contactos", "Comer", "Dormir", "Visitar", "Eventos", "Route", "PontosRoteiro")
        backOffice.getTags(listener, 0, 100)
        backOffice.getPublicity(listener, 0, 100)
        themes.forEach { backOffice.getSubcategories(listener, it, 0, 100); backOffice.getInfos(listener, it, 0, 100) }
        backOffice.getCalendar(listener, 0, 100)
        listOf("Comer", "Visitar", "Route").forEach { backOffice.getInterestPoints(listener, 0, 100, it); backOffice.getFilesByCategory(it); backOffice.getReports(listener, it) }
        backOffice.getFilesByCategory("Images360")
        backOffice.getParamsItem(listener)
        backOffice.getStoreLink()
        backOffice.getDynamicMenus(listener)
        // 31 = 2 (tags, publicity) + 20 (subcategories and infos for each of the 10 themes) + 1
        // (calendar) + 6 (places and reports for 3 categories) + 1 (params) + 1 (menus);
        // getFilesByCategory and getStoreLink take no listener, so their effects show only in the
        // database and preferences.
        awaitResponses(31)
        assertTrue(responses.all { it == null })

        val db = backOffice.database
        // The theme is sent as "Noticias", but the rows are filtered by the category "Notícias";
        // the four news items must come back in id order.
        assertEquals(listOf(111, 112, 113, 115), db.getInfoItemsFiltered("category", "Notícias", DBHelper.NO_LIMIT, "id", true).map { it.id })
        assertTrue(db.getHighlights(DBHelper.NO_LIMIT).map { it.id }.containsAll(listOf(112, 115, 201)))
        // The first image of info 111 must link to the local server.
        assertTrue(db.lookupFirstImageFor(db.infoDao.queryForId(111)).sourceLink.startsWith("http://localhost"))
        assertEquals(listOf(201, 202, 203, 204), db.calendarDao.queryForAll().map { it.id })
        assertEquals(listOf(301, 302), db.interestPointsDao.queryForEq("categoryName", "Comer").map { it.id })
        assertTrue(db.interestPointsDao.queryForId(301).n_likes > 0)
        assertEquals(listOf(401, 402, 403), db.tagDao.queryForAll().map { it.id })
        // Every 360 item synced from "Images360" must have its file on disk.
        assertTrue(db.get360Items().filter { it.category == "Images360" }.all { File(it.filePath).exists() })
        assertTrue(db.queryForActivePublicityWithType(false, -1).isNotEmpty())
        assertEquals("https://example.org/formulario", preferences.getString("PARAMS_WEBVIEWLINK", null))
        assertNotNull(preferences.getString("STORE_LINK", null))
        assertTrue(preferences.getString("DynamicMenus", "")!!.contains("Bilhetes"))
        // The date key for the "Noticias" theme is written by the sync.
        assertNotNull(preferences.getString("LastInfoNoticias", null))
    }

    @Test
    fun reportsReachThePlacesOfEveryPageWhicheverAnswerComesFirst() {
        // "Comer" gets 100 more copies of place 301, so its places come in two pages; likes on the second
        val paged = serverWith { data ->
            val pois = data.getAsJsonArray("pois")
            // Adding copies with ids 1001 to 1100 gives "Comer" 102 places, more than the page
            // size of 100, so the places come in two pages.
            val place = pois.map { it.asJsonObject }.first { it["id"].asInt == 301 }
            (1001..1100).forEach { id -> pois.add(place.deepCopy().apply { addProperty("id", id) }) }
            // Place 1099 gets one like and 1100 gets two, from users 1 and 2, so both counts
            // belong to places on the second page.
            listOf(1099 to 1, 1100 to 1, 1100 to 2).forEach { (id, user) ->
                data.getAsJsonArray("likes").add(JsonObject().apply { addProperty("kind", "poi"); addProperty("itemId", id); addProperty("userId", user) })
            }
        }
        try {
            // sent together, as LoadingScreen.performUpdates does
            val backOffice = backOffice(paged.baseUrl())
            backOffice.getInterestPoints(listener, 0, 100, "Comer")
            backOffice.getReports(listener, "Comer")
            awaitResponses(2)
            // Expected likes are 2, 1 and 2 for 301, 1099 and 1100, whichever of the two calls
            // answers first.
            assertEquals(listOf(2, 1, 2), listOf(301, 1099, 1100).map { backOffice.database.interestPointsDao.queryForId(it).n_likes })
        } finally {
            paged.stop()
        }
    }

    @Test
    fun pagesAreFollowedAndTheDateSavedOnlyAfterTheLast() {
        val backOffice = backOffice()
        val countWhenDateSaved = mutableListOf<Long>()
        // Records the info row count at each write of "LastInfoNoticias"; with a page size of 1, a
        // single recorded 4 means the date was saved once, after all four news pages.
        val dateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "LastInfoNoticias") countWhenDateSaved.add(backOffice.database.infoDao.countOf())
        }
        preferences.registerOnSharedPreferenceChangeListener(dateListener)
        backOffice.getInfos(listener, "Noticias", 0, 1)
        awaitResponses(1)
        assertNull(responses.single())
        assertEquals(listOf(4L), countWhenDateSaved)

        // A later refresh asks only for what changed since that date, so a local edit stays.
        val news = backOffice.database.infoDao.queryForId(111)
        news.title = "Editada"
        backOffice.database.infoDao.update(news)
        backOffice.getInfos(listener, "Noticias", 0, 1)
        // The shared list still holds the first answer, so the second refresh is awaited as answer
        // number 2.
        awaitResponses(2)
        assertEquals("Editada", backOffice.database.infoDao.queryForId(111).title)
    }

    @Test
    fun deletedRecordsLeaveTheDatabase() {
        val backOffice = backOffice()
        // Rows 114 and 205 are created only locally; after a full refresh of infos and calendar,
        // both must be gone.
        backOffice.database.infoDao.create(InfoItem().also { it.id = 114 })
        backOffice.database.calendarDao.create(CalendarItem().also { it.id = 205 })
        backOffice.getInfos(listener, "Noticias", 0, 100)
        backOffice.getCalendar(listener, 0, 100)
        awaitResponses(2)
        assertNull(backOffice.database.infoDao.queryForId(114))
        assertNull(backOffice.database.calendarDao.queryForId(205))
    }

    @Test
    fun serverErrorAndUnreachableServerEachAnswerOnce() {
        // Appending "missing/" to the base URL makes the server answer with an error; the answer
        // is non-null and the theme's date stays unsaved.
        backOffice(server.baseUrl() + "missing/").getInfos(listener, "Noticias", 0, 100)
        awaitResponses(1)
        assertNotNull(responses[0])
        assertNull(preferences.getString("LastInfoNoticias", null))

        // Nothing listens on port 1, so the call fails to connect, and it must still answer
        // exactly once, with a non-null value.
        backOffice("http://localhost:1/").getCalendar(listener, 0, 100)
        awaitResponses(2)
        assertNotNull(responses[1])
    }
}
