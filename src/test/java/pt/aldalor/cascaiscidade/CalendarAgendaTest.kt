/*
 * Opens the agenda through the home screen's calendar button after a sync, takes the Calendar page
 * that the pager is showing, and checks its rows, the event detail and the add/remove toggle.
 * DeviceCalendar is registered for CalendarContract.AUTHORITY and keeps what it last inserted and
 * deleted in static fields, which persist across tests; a test that changes id resets it in
 * finally. todaysAgenda runs main, sync and an optional setup step before the click, so rows
 * created in that step exist when the agenda loads. The database outlives each test, so rows added
 * here are deleted in finally.
 */
package pt.aldalor.cascaiscidade

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.cascais2021.calendar.Calendar
import pt.aldalor.cascais2021.calendar.CalendarDetailFragment

/** J20: the agenda by day from the home screen, an event's detail, and adding it to the device calendar. */
@RunWith(RobolectricTestRunner::class)
class CalendarAgendaTest : AppJobTest() {

    /** The device calendar: takes the inserted event and gives it id 7, and deletes any event asked. */
    class DeviceCalendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        /**
         * Records the values and answers with the uri plus the id, or null when id is null, which
         * stands for a device that created no event.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? { inserted = values; return id?.let { Uri.withAppendedPath(uri, it) } }
        /**
         * Records the uri and reports one deleted row.
         */
        override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int { deleted = uri; return 1 }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * Static, so the test reads what the app sent after the calls return.
         */
        companion object { var inserted: ContentValues? = null; var deleted: Uri? = null; var id: String? = "7" }
    }

    /**
     * The before step runs after the sync and before the calendar button is clicked.
     */
    private fun todaysAgenda(before: () -> Unit = {}): Calendar {
        // The app syncs after LoadingScreen has set its language as the default locale, which the stored dates follow.
        val activity = main()
        sync()
        before()
        activity.findViewById<View>(R.id.calendar_button).performClick()
        idle(2000)
        val pager = (shown() as CalendarMain).requireView().findViewById<ViewPager>(R.id.viewpager)
        // instantiateItem on the current item returns the page fragment the pager is showing,
        // which is today's page.
        return pager.adapter!!.instantiateItem(pager, pager.currentItem) as Calendar
    }

    @Test
    fun agendaOpensOnTodayAfterAnEventStillStoredFromYesterday() {
        // Yesterday is now minus 86,400,000 ms (one day); the event ends 3,600,000 ms (one hour)
        // later, and its start date uses the default locale's "dd MMM yyyy", as the synced dates
        // do.
        val yesterday = System.currentTimeMillis() - 86_400_000
        val begin = { App.instance.database.calendarDao.create(pt.aldalor.backend.database.tables.CalendarItem().apply {
            setId(299); setTitle("Ontem"); beginTimeInMillis = yesterday; endTimeInMillis = yesterday + 3_600_000
            startDate = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(java.util.Date(yesterday)); startHour = "10:00"
        }); Unit }
        try {
            val today = todaysAgenda(before = begin)
            // Even with an earlier stored event, the agenda must open on today's page and list the
            // concert.
            assertTrue(texts(today.listView).toString(), texts(today.listView).contains("Concerto na Baía"))
        } finally {
            App.instance.database.calendarDao.deleteById(299) // the database outlives the test
        }
    }

    @Test
    fun todaysTabListsTodaysEventAndOpensIt() {
        val today = todaysAgenda()
        val rows: ListView = today.listView
        assertTrue(texts(rows).toString(), texts(rows).containsAll(listOf("Concerto na Baía", "Baía de Cascais", "21:00 - 23:00")))
        // Clicking the first row must replace the agenda with CalendarDetailFragment for that
        // event.
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        idle()
        val detail = shown() as CalendarDetailFragment
        assertTrue(texts(detail.requireView()).toString(), texts(detail.requireView()).contains("Concerto na Baía"))
    }

    @Test
    fun calendarToggleAddsTheEventKeepsItsIdAndRemovesIt() {
        // Both calendar permissions are granted and the provider is registered, so the toggle
        // reaches DeviceCalendar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        val rows = todaysAgenda().listView
        rows.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar).performClick()
        idle()
        assertEquals("Concerto na Baía", DeviceCalendar.inserted!!.getAsString(CalendarContract.Events.TITLE))
        assertEquals("Baía de Cascais", DeviceCalendar.inserted!!.getAsString(CalendarContract.Events.EVENT_LOCATION))
        assertEquals(App.instance.mainActivity.getString(R.string.created_calendar_event), ShadowToast.getTextOfLatestToast())
        // The id 7 from the returned uri is stored as event 201's calendarEventId; the second
        // click deletes the uri ending in that id and resets it to 0.
        assertEquals(7, App.instance.database.calendarDao.queryForId(201).calendarEventId)

        rows.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar).performClick()
        idle()
        assertEquals("content://com.android.calendar/events/7", DeviceCalendar.deleted.toString())
        assertEquals(App.instance.mainActivity.getString(R.string.deleted_calendar_event), ShadowToast.getTextOfLatestToast())
        assertEquals(0, App.instance.database.calendarDao.queryForId(201).calendarEventId)
    }

    @Test
    fun deviceWithoutACalendarLeavesTheEventOut() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        // With insert returning null, calendarEventId must stay 0.
        DeviceCalendar.id = null // the provider inserts nothing
        try {
            todaysAgenda().listView.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar).performClick()
            idle()
            assertEquals(0, App.instance.database.calendarDao.queryForId(201).calendarEventId)
        } finally {
            DeviceCalendar.id = "7"
        }
    }

    @Test
    fun rowReusedForAnEventNotInTheCalendarShowsThePlainIcon() {
        // Copies event 201 as 298, with calendarEventId 9, to make a row that counts as already
        // added.
        val added = { App.instance.database.calendarDao.queryForId(201).let { it.setId(298); it.setTitle("Adicionado"); it.calendarEventId = 9; App.instance.database.calendarDao.create(it) }; Unit }
        try {
            val today = todaysAgenda(before = added)
            val adapter = today.listAdapter!!
            val rowOfAdded = (0 until adapter.count).first { (adapter.getItem(it) as pt.aldalor.backend.database.tables.CalendarItem).calendarEventId == 9 }
            // The added row's view is built first and then reused for the other of the two rows,
            // e.g. index 1 when the added row is 0, and it must switch back to the plain calendar
            // icon.
            val row = adapter.getView(rowOfAdded, null, today.listView)
            val icon = adapter.getView(1 - rowOfAdded, row, today.listView).findViewById<ImageView>(R.id.addToGoogleCalendar)
            assertEquals(R.drawable.calendar, shadowOf(icon.drawable).createdFromResId)
        } finally {
            App.instance.database.calendarDao.deleteById(298)
        }
    }

    @Test
    fun selectedDayOpensItsPageWhenTodayHasNoEvents() {
        main()
        sync()
        val calendar = App.instance.database.calendarDao
        val concert = calendar.queryForId(201)
        // Removing the concert leaves today with no events.
        calendar.deleteById(201)
        try {
            // Dropping the last five characters turns "dd MMM yyyy" into "dd MMM", the form the
            // pager's titles take.
            val day = calendar.queryForId(204).startDate.dropLast(5)
            val pager = open(CalendarMain().apply { arguments = bundleOf("SelectedDay" to day) }).requireView().findViewById<ViewPager>(R.id.viewpager)
            assertEquals(day, pager.adapter!!.getPageTitle(pager.currentItem))
        } finally {
            // createOrUpdate puts the concert back for later tests.
            calendar.createOrUpdate(concert)
        }
    }
}
