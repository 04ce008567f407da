/*
 * Robolectric tests that fill the database through the same BackOffice parsing and writing the
 * sync uses, then check DBHelper's queries. setUp clears the DBHelper singleton and builds a
 * Backend, whose database each test then uses. The info helper parses item JSON, converts its
 * dates and writes it. The at helper makes dates relative to the current time, so the date-window
 * tests hold whenever they run.
 */
package pt.aldalor.backend.database

import android.content.Context
import android.os.Parcel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.ImageItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageTag
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.services.BackOffice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The database as the screens read it, filled the way the sync writes it.
 */
@RunWith(RobolectricTestRunner::class)
class DBHelperTest {

    private lateinit var backOffice: BackOffice
    private lateinit var db: DBHelper
    private val gson = Gson()
    /**
     * Same pattern as the dates in the test JSON, so at() produces values the parser accepts.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

    @Before
    fun setUp() {
        // Resets the private static instance by reflection so DBHelper is not reused from an
        // earlier test.
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val context = RuntimeEnvironment.getApplication()
        backOffice = Backend(context, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)).backOffice
        db = backOffice.database
    }

    /**
     * Converts the dates before writing, as the sync does, and returns the item so a test can
     * query its links.
     */
    private fun info(json: String) = gson.fromJson(json, InfoItem::class.java).also { backOffice.parseDate(it); backOffice.writeItemToDatabase(it) }

    /**
     * at(2) is now plus 2 × 86,400,000 ms. The Long literal makes the multiplication Long, so
     * large offsets cannot overflow Int.
     */
    private fun at(daysFromNow: Int) = day.format(Date(System.currentTimeMillis() + daysFromNow * 86_400_000L))

    @Test
    fun infoItemsComeBackFilteredOrderedWithImagesOptionsAndTags() {
        db.tagDao.create(gson.fromJson("""{"id":4,"name":"Mar","color":"#0000FF"}""", Tag::class.java))
        // Image 11 (orderValue 2) is listed before image 10 (orderValue 1), so the later
        // assertions prove the ordering is done by the query.
        val news = info("""{"ID":1,"title":"Regata","CATEGORY":"Noticias","ORDER_VALUE":2,"CREATED_ON":"2021-03-05T10:00:00",
            "OPTIONS":[{"name":"youtube","value":"abc"}],"TAGS_many":[{"id":4}],
            "Images_many":[{"id":11,"image":"http://h/b.png","orderValue":2},{"id":10,"image":"http://h/a.png","orderValue":1}]}""")
        info("""{"ID":2,"title":"Feira","CATEGORY":"Noticias","ORDER_VALUE":1}""")
        // Has no ORDER_VALUE and is expected after the ordered items in the ascending listing.
        info("""{"ID":3,"title":"Sem ordem","CATEGORY":"Noticias"}""")
        // A different category, which the filter must drop.
        info("""{"ID":4,"title":"Praia","CATEGORY":"Visitar","ORDER_VALUE":1}""")

        // The filter value carries an accent while the stored CATEGORY does not, and the expected
        // result shows they still match.
        val listed = db.getInfoItemsFiltered("category", "Notícias", DBHelper.NO_LIMIT, InfoItem.ORDER_VALUE, true)
        assertEquals(listOf("Feira", "Regata", "Sem ordem"), listed.map { it.title })
        // A limit of 1 caps the same query at one row.
        assertEquals(1, db.getInfoItemsFiltered("category", "Notícias", 1, InfoItem.ORDER_VALUE, true).size)

        // Ordered by orderValue, so a.png (1) comes before b.png (2) despite the reverse input
        // order.
        assertEquals(listOf("http://h/a.png", "http://h/b.png"), db.lookupImagesFor(news).map { it.sourceLink })
        assertEquals(10, db.lookupFirstImageFor(news).id)
        // An item with no images yields null rather than an empty result.
        assertNull(db.lookupFirstImageFor(db.infoDao.queryForId(2)))
        // parseDate turned CREATED_ON into this display form of startDate.
        assertEquals("Fri, 5 Mar 2021 10:00:00", db.infoDao.queryForId(1).startDate)
        assertEquals(listOf("abc"), db.infoDao.queryForId(1).optionsStored.map { it.value })
        // The TAGS_many entry produced exactly one tag-to-item link row.
        assertEquals(1, db.tagInfoDao.queryForEq("tag_id", 4).single().infoItem.id)

        // Written again without one image, the item loses that link.
        info("""{"ID":1,"title":"Regata","CATEGORY":"Noticias","Images_many":[{"id":11,"image":"http://h/b.png"}]}""")
        // news still holds id 1, so the lookup reads the links as rewritten.
        assertEquals(listOf(11), db.lookupImagesFor(news).map { it.id })
    }

    @Test
    fun highlightsMergeInfosAndEventsNewestFirst() {
        info("""{"ID":1,"title":"Velha","HIGHLIGHTED":"true","LAST_UPDATE_ON":"2021-01-01T00:00:00"}""")
        info("""{"ID":2,"title":"Normal","LAST_UPDATE_ON":"2021-06-01T00:00:00"}""")
        val event = gson.fromJson("""{"ID":7,"title":"Concerto","HIGHLIGHTED":"true","DATE":"2021-03-01T21:00:00"}""", CalendarItem::class.java)
        backOffice.parseDate(event)
        backOffice.writeItemToDatabase(event)

        // "Normal" is not highlighted. The event dated March sorts before the info updated in
        // January, so the events' and infos' dates are compared on one scale.
        assertEquals(listOf("Concerto", "Velha"), db.getHighlights(DBHelper.NO_LIMIT).map { it.title })
    }

    @Test
    fun calendarKeepsUpcomingEventsInStartOrder() {
        // Pairs are id to day offset: 6 is three days past, 7 is tomorrow and 8 is in two days,
        // inserted out of order.
        listOf(8 to 2, 6 to -3, 7 to 1).forEach { (id, days) ->
            val event = gson.fromJson("""{"ID":$id,"title":"E$id","DATE":"${at(days)}"}""", CalendarItem::class.java)
            backOffice.parseDate(event)
            backOffice.writeItemToDatabase(event)
        }
        // With true, the past event 6 is excluded, and the rest come back in start order; -1L sets
        // no limit.
        assertEquals(listOf(7, 8), db.getCurrentCalendarEvents(-1L, true).map { it.id })
        assertEquals(listOf(6, 7, 8), db.getCurrentCalendarEvents(-1L, false).map { it.id })
        // A limit of 1 keeps only the earliest start, the past event 6.
        assertEquals(listOf(6), db.getCurrentCalendarEvents(1L, false).map { it.id })
    }

    @Test
    fun onlyActiveBannersInsideTheirDatesAreShown() {
        // Sets the type and the image URL before inserting, as the query depends on both.
        fun ad(id: Int, active: Boolean, start: Int, end: Int, banner: Boolean = false) = gson.fromJson(
            """{"id":$id,"active":$active,"banner":$banner,"orderValue":$id,"startDate":"${at(start)}","endDate":"${at(end)}",
                "adType":{"key":"image"},"adImage":{"imageUrl":"http://h/ad$id.png"}}""", Publicity::class.java)
            .also { it.setType(); it.seturlImage(); db.publicityDao.create(it) }
        // Cases: 1 is active and current, 2 is inactive, 3 starts in two days, 4 ended two days
        // ago, and 5 is a current banner.
        ad(1, true, -1, 5)
        ad(2, false, -1, 5)
        ad(3, true, 2, 5)
        ad(4, true, -9, -2)
        ad(5, true, -1, 5, banner = true)

        // Only ad 1 passes the active, date and non-banner checks together.
        assertEquals(listOf(1), db.queryForActivePublicityWithType(false, -1).map { it.id })
        assertEquals(listOf(5), db.queryForActivePublicityWithType(true, -1).map { it.id })
    }

    @Test
    fun nearestPointsWithinTheDistanceNearestFirst() {
        // Distances are set directly instead of being computed from a location.
        listOf(1 to 900.0, 2 to 100.0, 3 to 5000.0).forEach { (id, distance) ->
            val point = gson.fromJson("""{"id":$id,"name":"P$id"}""", InterestPoint::class.java)
            point.distance = distance
            db.interestPointsDao.create(point)
        }
        // 5000 m exceeds the 1000 m radius; the rest come back nearest first.
        assertEquals(listOf(2, 1), db.getNearestPOIs(1000, -1).map { it.id })
        assertEquals(listOf(2), db.getNearestPOIs(1000, 1).map { it.id })
    }

    @Test
    fun categoryFilesAreFoundByTheThemeWithoutAccents() {
        val file = gson.fromJson("""{"id":3,"name":"Capa","image":"http://h/capa.png"}""", ImageItem::class.java)
        // Stored with the accents stripped; the lookup below uses the accented name and still
        // finds it.
        file.category = BackOffice.stripAccents("Notícias")
        db.imageItemDao.create(file)

        assertEquals("http://h/capa.png", db.getCategoryFiles("Notícias")[0].sourceLink)
        assertTrue(db.getCategoryFiles("Visitar").isEmpty())
    }

    @Test
    fun likesAreKeptPerUserAndItemType() {
        val item = info("""{"ID":5,"title":"Museu"}""")
        assertFalse(db.userLikesItem(item, 9))
        db.likeItem(item, 9)
        // A second like of the same item by the same user adds no row, as the count of 1 confirms.
        db.likeItem(item, 9)
        assertTrue(db.userLikesItem(item, 9))
        assertFalse(db.userLikesItem(item, 10))
        // Same id but another item type, so it does not match the info item's like.
        assertFalse(db.userLikesItem(CalendarItem().also { it.id = 5 }, 9))
        assertEquals(1, db.userLikesDao.countOf())

        // Disliking the calendar item leaves the info item's like in place.
        db.dislikeItem(CalendarItem().also { it.id = 5 }, 9)
        assertTrue(db.userLikesItem(item, 9))
        db.dislikeItem(item, 9)
        assertFalse(db.userLikesItem(item, 9))
    }

    @Test
    fun clearingUnusedImagesKeepsEveryImageOfATagAndOfASubcategory() {
        val tag = gson.fromJson("""{"id":4,"name":"Mar","Images_many":[{"id":21,"image":"http://h/b.png","orderValue":2},
            {"id":20,"image":"http://h/a.png","orderValue":1}]}""", Tag::class.java)
        // as the tags' sync writes them
        db.tagDao.createOrUpdate(tag)
        // Writes the image rows and the image-tag link rows that keep these images in use.
        tag.images.forEach { db.imageDao.createOrUpdate(it); db.imageTagDao.createOrUpdate(ImageTag(tag, it)) }
        backOffice.writeItemToDatabase(gson.fromJson("""{"ID":51,"title":"Praias","Images_many":[{"id":23,"image":"http://h/c.png"}]}""", SubCategoryItem::class.java))
        // Image 24 has no tag, item or subcategory link, so the cleanup should remove it.
        db.imageDao.create(Image(24, "http://h/d.png", null, null))

        db.clearUnusedImages()
        // Only the unlinked image 24 is gone.
        assertEquals(listOf(20, 21, 23), db.imageDao.queryForAll().map { it.id }.sorted())
        // an image never downloaded has no local file, and its row still goes
        db.imageDao.delete(db.imageDao.queryForId(21))
        assertNull(db.imageDao.queryForId(21))
    }

    @Test
    fun infosAndPointsComeBackWholeFromAParcel() {
        // Writes, rewinds to position 0 so the read starts at the beginning, reads, then recycles
        // the parcel.
        fun <T> reparcel(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
            val parcel = Parcel.obtain()
            write(parcel)
            parcel.setDataPosition(0)
            return read(parcel).also { parcel.recycle() }
        }
        info("""{"ID":6,"title":"Museu","CATEGORY":"Visitar","CATEGORY_NAME":"Museus","CITY":"Cascais","ADDRESS":"Rua 1","AVG_PRICE":12.5,"LIKES":3}""")
        // Parcels the stored row, not the parsed object, so the fields survive both the database
        // and the parcel.
        val info = reparcel({ db.infoDao.queryForId(6).writeToParcel(it, 0) }) { InfoItem.CREATOR.createFromParcel(it) }
        assertEquals(listOf<Any?>("Visitar", "Museus", "Cascais", "Rua 1", 12.5, 3), listOf(info.category, info.categoryName, info.city, info.address, info.avgPrice, info.likes))

        backOffice.writeItemToDatabase(gson.fromJson("""{"id":7,"name":"Farol","categoryName":"Visitar","city":"Cascais","averagePrice":8.0,
            "highlighted":true,"endDate":"2021-03-05T10:00:00","gpx":"farol.gpx"}""", InterestPoint::class.java))
        val stored = db.interestPointsDao.queryForId(7)
        assertEquals(7, stored.id)
        val point = reparcel({ stored.writeToParcel(it, 0) }) { InterestPoint.CREATOR.createFromParcel(it) as InterestPoint }
        // endDate comes back as the raw string it was given, not reformatted like the info items'
        // dates.
        assertEquals(listOf<Any?>("Visitar", "Cascais", 8.0, true, "2021-03-05T10:00:00", "farol.gpx"),
            listOf(point.categoryName, point.city, point.avgPrice, point.highlighted, point.endDate, point.gpx))
    }
}
