/*
 * Shows the stored calendar events as a tabbed pager with one page per day, and refreshes them
 * from the back office on pull-to-refresh or when the screen opens online. onCreateView sets up
 * the shared state and calls getAgenda. getAgenda reads events from the local database, groups
 * them into agendas and dates, builds one Calendar page per day into fragments, and wires the
 * ViewPager, tabs and scroll listeners. update passes the getToken response to
 * Utils.showUpdateDialog before performUpdates fetches the calendar. On success, performUpdates
 * clears the three collections and getAgenda rebuilds everything.
 */
package pt.aldalor.cascaiscidade

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascais2021.calendar.Calendar
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

class CalendarMain : Fragment() {

    private lateinit var v: View
    // Same form as the day keys: the stored start date ("dd MMM yyyy") without its year.
    private val sdf = SimpleDateFormat("dd MMM", Locale.getDefault())
    /**
     * One page per day, in the same order as dates; the adapter reads this list directly.
     */
    private lateinit var fragments: ArrayList<Calendar>
    /**
     * Maps a day key to that day's events; the TreeMap sorts its keys, but page order follows
     * dates, not this map.
     */
    private lateinit var agendas: MutableMap<String, ArrayList<CalendarItem>>
    /**
     * Day keys in the order first seen from the database; index i here is page i.
     */
    private lateinit var dates: ArrayList<String>
    /**
     * Pager index to reopen at the end of getAgenda, with -1 meaning none; onPageScrolled keeps it
     * current, so a refresh reopens the same index.
     */
    private var currentPagerPosition: Int = -1
    private lateinit var activity: Activity
    private lateinit var swipeLayout: SwipeRefreshCustom
    /**
     * Stays empty here and is passed to each day page.
     */
    private var colorTab = ""
    private var theme: String? = null
    private lateinit var pageAdapter: MyPageFragmentAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.calendar_main, container, false)

        activity = getActivity() as Activity
        fragments = ArrayList()
        agendas = TreeMap()
        dates = ArrayList()

        swipeLayout = v.findViewById(R.id.swipe_container_calendar)
        // An offline refresh stops the spinner at once, since no callback will arrive to do it.
        swipeLayout.setOnRefreshListener {
            if (Utils.isOnline(activity)) update()
            else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout.isRefreshing = false
            }
        }
        theme = getString(R.string.calendar_label)
        // When arguments exist, INFO_THEME replaces the default label, and theme becomes null if
        // that key is absent.
        if (arguments != null) theme = arguments!!.getString("INFO_THEME")
        getAgenda()
        currentPagerPosition = -1

        // Without network, only the events already in the database are shown.
        if (Utils.isOnline(activity)) update()

        v.findViewById<View>(R.id.toolbar).visibility = View.GONE

        return v
    }

    private fun update() {
        App.getInstance().backOffice.getToken(object : Listener<Any>{
            override fun onResponse(response: Any?) {
                // The callback can arrive after the fragment is detached, when getString or
                // requireView would throw.
                if (isAdded) {
                    if (response != null && response is Int) {
                        // If showUpdateDialog returns false, the calendar fetch runs now; if it
                        // returns true, the spinner stops and the dialog's callback runs
                        // performUpdates. A response that is not an Int skips the dialog.
                        if (!Utils.showUpdateDialog(response, activity, { _, _ -> performUpdates() }, requireView().findViewById(R.id.update_available))) performUpdates()
                        else swipeLayout.isRefreshing = false
                    } else performUpdates()
                }
            }
        })
    }

    internal fun performUpdates() {
        App.getInstance().backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.isRefreshing = false
                    // A null response means success here; the pager is emptied before getAgenda
                    // rebuilds it with a new adapter.
                    if (response == null) {
                        fragments.clear()
                        agendas.clear()
                        dates.clear()
                        pageAdapter.notifyDataSetChanged()
                        try {
                            getAgenda()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, 0, 100)
    }

    private fun getAgenda() { // groups the stored calendar events by day and builds one page per day
        for (event in App.getInstance().database.getCurrentCalendarEvents(DBHelper.NO_LIMIT, false)) {
            // drop the last five characters of the start date to get the day key
            val date = event.startDate.substring(0, event.startDate.length - 5)
            // Example: events on 05 Jun, 05 Jun and 06 Jun give agendas {05 Jun: 2 events, 06 Jun:
            // 1} and dates [05 Jun, 06 Jun]; dates grows only on a new key, so it stays the same
            // size as agendas.
            if (agendas.containsKey(date)) {
                val dayEvents = agendas[date]!!
                dayEvents.add(event)
                agendas[date] = dayEvents
            } else {
                val dayEvents = ArrayList<CalendarItem>()
                dayEvents.add(event)
                agendas[date] = dayEvents
                dates.add(date)}
        }
        for (i in 0 until agendas.size) {
            val fragment = Calendar.newInstance(agendas[dates[i]]!!, dates[i], theme, colorTab)
            fragments.add(fragment)
        }
        // With no events, a single empty page with a null date is shown, so the pager always has
        // at least one page.
        if (agendas.keys.size == 0)
            fragments.add(Calendar.newInstance(ArrayList(), null))
        val mViewPager = v.findViewById<ViewPager>(R.id.viewpager)
        // set the adapter to the page viewer

        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        mViewPager.adapter = pageAdapter

        // open the requested day, or show the empty state if it has no events
        if (arguments != null && arguments!!.containsKey("SelectedDay")) {
            val date = arguments!!.getString("SelectedDay")
            var dateOk = false
            // Every page is checked, so if several match, the last one stays selected; with no
            // match, the empty-state view replaces the swipe layout.
            for (i in 0 until fragments.size) {
                if (fragments[i].date == date) {
                    dateOk = true
                    mViewPager.currentItem = i
                }
            }
            if (!dateOk) {
                v.findViewById<View>(R.id.no_content_available).visibility = View.VISIBLE
                swipeLayout.visibility = View.GONE
            }
        }

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                try {
                    // Hands the visible page's list to swipeLayout; any exception is dropped,
                    // leaving the previous list in place.
                    if (fragments.size > 0 && fragments[position].view != null && fragments[position].listView != null)
                        swipeLayout.setMyScrollableView(fragments[position].listView!!)

                    currentPagerPosition = position
                } catch (ignored: Exception) {
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is enabled only while the pager is idle, so a horizontal swipe
                // between days cannot start a refresh.
                swipeLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageSelected(position: Int) {
            }
        })

        val tabLayout = v.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(mViewPager)
        // Posted so the tab bar is measured first; a width below the stored SCREEN_WIDTH (1080 if
        // unset) gives fixed, filling tabs, and otherwise the tabs scroll.
        tabLayout.post {
            if (tabLayout.width < App.getInstance().preferences.getInt("SCREEN_WIDTH", 1080)) {
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            } else tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
        if (dates.size >= 1) {
            // Today's key uses the default locale, so it matches only if the stored dates use the
            // same month abbreviations; this runs after the SelectedDay step, so today's page
            // takes its place when found.
            val currentDate = sdf.format(Date())
            if (dates.contains(currentDate)) // today has events, so open its page
                for (i in 0 until dates.size) {
                    if (dates[i] == currentDate) {
                        mViewPager.currentItem = i
                        currentPagerPosition = i
                        break
                    }
                }
        }
        // On a rebuild after refresh, this returns to the index last scrolled to.
        if (currentPagerPosition != -1) mViewPager.currentItem = currentPagerPosition
    }

    /**
     * Pages come straight from fragments, so that list must not change without
     * notifyDataSetChanged.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (fragments.size > 0)
                // Tab titles are the day keys, such as "05 Jun".
                fragments[position].date
            else ""
        }
    }
}
