/*
 * Shows a list of agenda items and lets each row add or remove a matching event in the device
 * calendar. A companion newInstance stores the list, blanking repeated start hours, before the
 * fragment is shown; onCreateView then wraps it in EventsAdapter, and onSaveInstanceState keeps it
 * across recreation under "ITEMS". For each row the adapter calls setCreateEventOnClick, which
 * checks the stored event id against the CalendarContract provider and wires a click to
 * addToCalendarClick. That method inserts or deletes the provider event and saves the changed id
 * through calendarDao. Tapping a row opens CalendarDetailFragment with the item id and theme.
 */
package pt.aldalor.cascais2021.calendar

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.ListFragment
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.cascais.R
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.CALENDAR_PERMISSIONS

class Calendar : ListFragment() {
    private var activity: Activity? = null
    private var cor = "#2E3092"
    var date: String? = null
    private var listCalendar: ArrayList<CalendarItem>? = null
    private var theme: String? = null

    /**
     * Saves the list with its start hours already blanked by setArrayList, so a recreated fragment
     * gets the same rows back in onCreateView without going through newInstance again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(
            "ITEMS",
            listCalendar
        )
        super.onSaveInstanceState(outState)
    }

    // Clears the start hour of items that repeat the previous item's start hour
    private fun setArrayList(myAgenda: ArrayList<CalendarItem>) {
        // The field keeps a reference to the caller's list, so the blanking below changes those
        // same CalendarItem objects. previousStart holds the hour that began the current run, so
        // hours 10:00, 10:00, 10:00, 11:00 become 10:00, "", "", 11:00. Lists of zero or one item
        // are left as they are.
        listCalendar = myAgenda
        if (myAgenda.size > 1) {
            var previousStart = listCalendar!![0].getStartHour()
            val size = listCalendar!!.size
            for (i in 1 until size) {
                if (listCalendar!![i].getStartHour() == previousStart) {
                    listCalendar!![i].setStartHour("")
                } else {
                    previousStart = listCalendar!![i].getStartHour()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when there is no container to attach to.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.listview_default, container, false)
        activity = getActivity()

        // After recreation the saved list replaces the field. On a first creation the list must
        // already have been set by newInstance, or the !! below throws.
        if(savedInstanceState != null){
            listCalendar = savedInstanceState.getParcelableArrayList(
                "ITEMS"
            )
        }

        listAdapter = EventsAdapter(
            activity!!, listCalendar!!
        )
        // The shared listview_default layout's toolbar is hidden and its swipe container is
        // disabled for this list.
        val layoutToolbar = view.findViewById<View>(R.id.toolbar)
        layoutToolbar.visibility = View.GONE
        val swipeLayout =
            view.findViewById<View>(R.id.swipe_container)
        swipeLayout.isEnabled = false
        return view
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val arguments = Bundle()
        // The detail fragment reloads the item from the database by this id and receives the theme
        // given to newInstance.
        arguments.putInt("id", listCalendar!![position].getId())
        arguments.putString("theme", theme)
        val fragment = CalendarDetailFragment()
        fragment.setArguments(arguments)
        (getActivity() as MainActivity).performTransaction(fragment)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the calendar permission request is handled here: if the grant is refused, a toast
        // is shown and the app's system settings screen is opened.
        if (requestCode == CALENDAR_PERMISSIONS) {
            if (!Utils.checkGrantedPermissions(grantResults)) {
                Toast.makeText(
                    getActivity(),
                    getString(R.string.storage_permission),
                    Toast.LENGTH_LONG
                ).show()
                Utils.startInstalledAppDetailsActivity(getActivity())
            }
        }
    }

    /**
     * Sets the row's calendar icon from the stored event id and wires its click. A non-zero id is
     * checked against the provider only when calendar permissions are granted. If no instance with
     * the item's title exists between its begin and end times, the id is reset to 0 and saved, so
     * the next click inserts rather than deletes. Without permission, a non-zero id shows as
     * active without any check.
     */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTimeInMillis = item.getBeginTimeInMillis()
        val endTimeInMillis = item.getEndTimeInMillis()
        if (item.getCalendarEventId() != 0) {
            if (Utils.checkCalendarPermissions(this)) {
                if (checkIfEventExistsInCalendar(beginTimeInMillis!!, endTimeInMillis!!, item.getTitle())) {
                    calendar.setImageResource(R.drawable.calendar_act)
                } else {
                    calendar.setImageResource(R.drawable.calendar)
                    item.setCalendarEventId(0)
                    try {
                        val calendarDao = App.instance.database.calendarDao
                        calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            } else {
                calendar.setImageResource(R.drawable.calendar_act)
            }
        } else {
            calendar.setImageResource(R.drawable.calendar)
        }
        // The click does nothing unless Utils.checkCalendarPermissions(this) returns true at that
        // moment.
        calendar.setOnClickListener {
            if (Utils.checkCalendarPermissions(this)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Toggles the provider event: a non-zero id deletes that event, and zero inserts a new one.
     * The icon, the toast and the stored item change only when the provider reports a deleted row
     * or returns a new id.
     */
    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        val cr = getActivity()!!.contentResolver

        if (item.getCalendarEventId() != 0) {
            val deleteUri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI,
                item.getCalendarEventId().toLong()
            )
            val rows = cr.delete(deleteUri, null, null)

            // If no row was deleted, the id, icon and saved item stay unchanged.
            if (rows > 0) {
                item.setCalendarEventId(0)
                Toast.makeText(
                    getActivity(),
                    getString(R.string.deleted_calendar_event),
                    Toast.LENGTH_SHORT
                ).show()
                calendar.setImageResource(R.drawable.calendar)
                try {
                    val calendarDao = App.instance.database.calendarDao
                    calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        } else {
            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, item.getBeginTimeInMillis())
            values.put(CalendarContract.Events.DTEND, item.getEndTimeInMillis())
            values.put(CalendarContract.Events.TITLE, item.getTitle())
            values.put(CalendarContract.Events.DESCRIPTION, item.getDescription())
            // The event location is written only when the item has one.
            if (item.getLocation() != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocation())
            }
            // getPrimaryCalendarId reads and closes the cursor from queryingCalendar, and yields 0
            // when no Google calendar qualifies.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            // The provider needs EVENT_TIMEZONE on insert; the device's default zone id is used.
            val timeZone = TimeZone.getDefault()
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)
            // The insert runs only when WRITE_CALENDAR is granted; otherwise the click has no
            // effect.
            if (ActivityCompat.checkSelfPermission(
                    getActivity()!!, Manifest.permission.WRITE_CALENDAR
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val uri = cr.insert(
                    CalendarContract.Events.CONTENT_URI,
                    values
                )
                // The provider returns the new event's URI, whose last path segment is the row id,
                // or null when it inserted nothing; the id is stored as an Int, so a value above
                // Int.MAX_VALUE would not round-trip.
                val eventId = uri?.lastPathSegment?.toLong() ?: 0L
                if (eventId != 0L) {
                    item.setCalendarEventId(eventId.toInt())
                    Toast.makeText(
                        getActivity(),
                        getString(R.string.created_calendar_event),
                        Toast.LENGTH_SHORT
                    ).show()
                    calendar.setImageResource(R.drawable.calendar_act)
                    try {
                        val calendarDao = App.instance.database.calendarDao
                        calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Picks a calendar id from rows in queryingCalendar's projection: index 0 is _ID, 1
     * ACCOUNT_NAME, 3 OWNER_ACCOUNT and 4 IS_PRIMARY. A row whose IS_PRIMARY is set is taken only
     * when it reads "1". A row whose IS_PRIMARY is null is taken when its account name equals its
     * owner account. The first match wins, and 0 comes back on no match, a null cursor or any
     * exception.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                if (cur.getString(4) != null) {
                    if (cur.getString(4) == "1") {
                        return cur.getLong(0)
                    }
                } else if (cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }
        return 0
    }

    /**
     * Queries the Calendars provider for calendars whose account type is com.google, with the five
     * columns that getPrimaryCalendarId reads by index. The Google accounts from AccountManager
     * are only logged and do not narrow the query.
     */
    private fun queryingCalendar(): Cursor? {
        val cr = getActivity()!!.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI

        val accounts =
            AccountManager.get(getActivity()).getAccountsByType("com.google")

        val accountNames = arrayOfNulls<String>(accounts.size)
        for (i in accounts.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            accountNames[i] = accounts[i].name
        }

        val selection = "((account_type = ?))"
        val selectionArgs = arrayOf("com.google")
        val projection = arrayOf(
            CalendarContract.Calendars._ID, //0
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,  //3
            CalendarContract.Calendars.IS_PRIMARY
        )

        return cr.query(uri, projection, selection, selectionArgs, null)
    }

    /**
     * The title is passed as the search text of CalendarContract.Instances.query. The result is
     * true when any instance in the begin–end range matches that text, not only one with the
     * stored event id. use closes the cursor.
     */
    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {
        val INSTANCE_PROJECTION =
            arrayOf(
                CalendarContract.Instances._ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_ID
            )
        val cur = CalendarContract.Instances.query(
            getActivity()!!.contentResolver,
            INSTANCE_PROJECTION,
            beginTime,
            endTime,
            title
        )
        return cur.use { it.count > 0 }
    }

    /**
     * Binds each CalendarItem to a calendar_listview_item row. onCreateView passes the fragment's
     * own list, so the adapter shows the same objects whose ids the click handlers change.
     */
    inner class EventsAdapter(
        private val context: Context,
        private val listCalendar: ArrayList<CalendarItem>
    ) :
        BaseAdapter() {
        /**
         * sdfOrigin parses the stored start date (dd MMM yyyy) and sdfDays reformats it as a short
         * weekday and day of month. Both use the default locale, so month names in stored dates
         * must match that locale for parse to succeed.
         */
        private val sdfOrigin = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        private val sdfDays = SimpleDateFormat("EE dd", Locale.getDefault())
        private val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getItem(position: Int): CalendarItem {
            return listCalendar[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the recycled row when the list supplies one and inflates a new row otherwise.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val convertView = convertView ?: (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            ).inflate(
                R.layout.calendar_listview_item, parent,
                false
            )
            val day = convertView
                .findViewById<TextView>(R.id.day)
            val date = convertView
                .findViewById<TextView>(R.id.date)
            val likes = convertView
                .findViewById<TextView>(R.id.likes)
            val title = convertView
                .findViewById<TextView>(R.id.title)
            val subtitle = convertView
                .findViewById<TextView>(R.id.subtitle)
            val addToGoogleCalendar = convertView
                .findViewById<ImageView>(R.id.addToGoogleCalendar)

            val item = listCalendar[position]

            // After setArrayList the start hour may be blank, giving text such as " - 14:30". The
            // end time always comes from the millis, so getEndTimeInMillis must not be null.
            date.text = item.getStartHour() + " - " + sdfHours.format(Date(item.getEndTimeInMillis()!!))
            title.text = item.getTitle()
            likes.text = item.getLikes().toString()
            if (item.getStartDate() != null && item.getStartDate().length != 0) {
                day.text = sdfDays.format(sdfOrigin.parse(item.getStartDate()))
            }
            subtitle.text = item.getLocation()

            subtitle.visibility = View.VISIBLE
            val layout =
                convertView.findViewById<LinearLayout>(R.id.backrow)
            // This runs on every bind, so a recycled row's icon and click listener are reset for
            // the item it now shows; it may also query the provider and write to the database.
            setCreateEventOnClick(addToGoogleCalendar, item)
            return convertView
        }

    }

    companion object {
        /**
         * Uses an empty theme and keeps the default colour. The fields are set only on this
         * instance, so after the system recreates the fragment only the saved list comes back.
         */
        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {
            val f = Calendar()
            f.setArrayList(myAgenda)
            f.theme = ""
            f.date = date
            return f
        }

        /**
         * Same as above, but the caller's theme and colour are also set, and they are likewise
         * lost on recreation.
         */
        fun newInstance(
            myAgenda: ArrayList<CalendarItem>,
            date: String?,
            theme: String?,
            color: String
        ): Calendar {
            val f = Calendar()
            f.setArrayList(myAgenda)
            f.date = date
            f.theme = theme
            f.cor = color
            return f
        }
    }
}
