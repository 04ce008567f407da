/*
 * Shows one agenda item on the shared detail layout. onCreateView reads the id and theme passed by
 * Calendar's list click, loads the item through calendarDao and hands the view to setLayout. The
 * setContent and setBottomButtons overrides add the title, likes, schedule and location, and
 * connect the item's video link to the sound button views.
 */
package pt.aldalor.cascais2021.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.cascais.R
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.lists.small_rows_list.DetailFragment

class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.detail_view, container, false)
        val args = getArguments()
        // Without arguments no view is returned.
        if (args == null) {
            return null
        }

        val id: Int = args.getInt("id")
        // A missing theme becomes the text "null", because toString is called on a nullable value.
        theme = args.getString("theme").toString()
        try {
            val calendarDao = App.instance.database.calendarDao
            // The query result is cast to Item for the base class field, and both overrides cast
            // it back to CalendarItem. If the query throws, the trace is printed and setLayout
            // still runs.
            item = calendarDao.queryForId(id) as Item
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(view, getActivity()!!)

        return view

    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        val itemCal = item as CalendarItem
        // The date row is hidden by hiding the parent of R.id.date; the schedule below shows the
        // date instead.
        val dateLayout = rootView.findViewById<View>(R.id.date).parent as View
        dateLayout.visibility = View.GONE

        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = itemCal.getTitle()
        title.visibility = View.VISIBLE

        val likes = rootView.findViewById<TextView>(R.id.likes)
        likes.text = itemCal.getLikes().toString()

        val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())

        // schedule always contains at least ", " and " - ", so it is never empty and the GONE
        // branch below is not reached; a blank start hour shows as "date,  - HH:mm".
        val schedule = itemCal.getStartDate() + ", " +
                itemCal.getStartHour() + " - " +
                sdfHours.format(Date(itemCal.getEndTimeInMillis()!!))

        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)
        if (schedule.length == 0)
            subtitle.visibility = View.GONE
        else {
            subtitle.text = schedule
            subtitle.visibility = View.VISIBLE
        }

        val link = itemCal.getLocation()
        // The location row is shown only for a non-empty location.
        if(link != null && link.length != 0) {
            val location = rootView.findViewById<TextView>(R.id.location)
            location.text = link
            location.visibility = View.VISIBLE
        }

    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val activity = getActivity()!!

        val link = (item as CalendarItem).getVideoLink()

        // The video link is attached to the sound_icon and sound_button views of the bottom bar.
        val icon = v.findViewById<ImageView>(R.id.sound_icon)
        val text = v.findViewById<View>(R.id.sound_button)

        Utils.startYoutubeWithFullscreenOption(activity, link, icon, text)

    }
}
