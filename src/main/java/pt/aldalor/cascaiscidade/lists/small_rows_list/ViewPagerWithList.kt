/*
 * Shows one theme's items as list pages in a ViewPager, first from the local database and then,
 * when online, after a remote refresh. onCreateView reads the theme, builds the views and calls
 * getInfo at once, so stored items appear right away. A pull to refresh, or the online check at
 * creation, goes through update, which asks for a token and may show an update dialog before
 * performUpdates fetches new data. After a successful fetch the fragments list and infos map are
 * cleared, and getInfo rebuilds them along with a new MyPageFragmentAdapter that reads the
 * fragments list directly.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import java.sql.SQLException
import java.util.TreeMap
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.main_menu.ARTIGOS_THEME

class ViewPagerWithList : Fragment() {
    private var activity: Activity? = null
    private var swipeLayout: SwipeRefreshCustom? = null

    /**
     * Set to -1 in onCreateView and updated as pages scroll; getInfo reopens this page after a
     * reload unless it is still -1.
     */
    private var currentPagerPosition: Int = 0
    /**
     * Holds one ListFragment per key of infos, in key order; the adapter takes its count and
     * titles straight from this list.
     */
    private var fragments: ArrayList<ListFragment>? = null
    /**
     * A TreeMap, so pages follow the sorted order of the subcategory labels used as keys.
     */
    private var infos: MutableMap<String, ArrayList<*>>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var preferences: SharedPreferences? = null
    private var progressLoad: ProgressDialog? = null
    private var rootView: View? = null
    private var theme: String? = null
    private var viewPager: ViewPager? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // onCreateView falls back to this value when the arguments carry no theme.
        outState.putString("INFO_THEME", theme)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments are cleared after reading, so a view that is created again keeps the
        // theme it had, and a recreated fragment takes it from its saved state.
        theme = arguments!!.getString("INFO_THEME") ?: savedInstanceState?.getString("INFO_THEME") ?: theme
        arguments!!.clear()

        rootView = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = rootView!!.findViewById<View>(R.id.viewpager) as ViewPager

        activity = this.getActivity()
        preferences = App.getInstance().preferences
        fragments = ArrayList()
        infos = TreeMap<String, ArrayList<*>>()
        swipeLayout = rootView!!.findViewById<View>(pt.aldalor.cascais.R.id.swipe_container) as SwipeRefreshCustom
        // Shown by getInfo with the wait layout while items are read; setCancelable(false) keeps
        // the back key from dismissing it before getInfo does.
        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)

        // -1 means no page has been scrolled yet, so the first getInfo leaves the pager on its
        // default page.
        currentPagerPosition = -1

        // The articles theme hides the toolbar. Any other theme gets a navigation bar built for
        // it, and a null theme throws here.
        if (theme == ARTIGOS_THEME) {
            rootView!!.findViewById<View>(R.id.toolbar).visibility = View.GONE
        } else {
            Utils.navigationBar(rootView!!, theme!!, activity!!)
        }

        // The remote refresh runs only when online. The database read below happens either way, so
        // stored items still show offline.
        if (Utils.isOnline(activity!!)) {
            update()
        }

        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    // Offline, no callback will arrive to stop the spinner, so it is stopped here.
                    swipeLayout!!.isRefreshing = false
                }
            }
        })

        // An SQLException from the database read is printed, and the view is still returned with
        // whatever pages were built.
        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return rootView
    }

    // Checks whether an app update is available before refreshing the content
    private fun update() {
        // A response that is an Int is treated as the available version; anything else, including
        // null, goes straight to performUpdates.
        val tokenListener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The response can arrive after the fragment has left its activity, when view,
                // activity and getString would fail.
                if (this@ViewPagerWithList.isAdded) {
                    if (response != null && response is Int) {
                        val version = response.toInt()
                        val view = this@ViewPagerWithList.view!!.findViewById<TextView>(R.id.update_available)

                        // If showUpdateDialog returns false, the refresh goes on at once. If it
                        // returns true, the spinner stops and performUpdates runs only from the
                        // dialog callback.
                        if (!Utils.showUpdateDialog(
                                version, this@ViewPagerWithList.activity!!,
                                { _, _ -> performUpdates() }, view
                            )
                        ) {
                            performUpdates()
                        } else {
                            swipeLayout!!.isRefreshing = false
                        }
                    } else {
                        performUpdates()
                    }
                }
            }
        }

        App.getInstance().backOffice.getToken(tokenListener)
    }

    internal fun performUpdates() {
        // Highlights use their own request helper, and every other theme fetches its items by name
        // through getInfos. Both listeners treat a null response as success.
        if (theme == getString(R.string.highlights_label)) {
            Utils.performHighlightsRequests(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (this@ViewPagerWithList.isAdded) {
                        swipeLayout!!.isRefreshing = false

                        // On success, the old pages and data are dropped and the adapter is
                        // notified before getInfo reads the updated database and builds a new
                        // adapter.
                        if (response == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()

                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            // A non-null response is treated as an error, and the current pages
                            // stay as they are.
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } else {
            val listenerInfos = object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (this@ViewPagerWithList.isAdded) {
                        swipeLayout!!.isRefreshing = false

                        if (response == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()

                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            App.getInstance().backOffice.getInfos(listenerInfos, theme!!, 0, 100)
        }
    }

    /**
     * Reads the theme's items from the database, stores them in infos and builds the fragments,
     * adapter and page listener from them. Each call appends to the fragments list, so callers
     * clear it first when reloading.
     */
    @Throws(SQLException::class)
    private fun getInfo() {
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        val listInfos: List<*>
        // The first entry of THEMES_ARRAY_NOT_PARSED is read sorted by orderValue with the last
        // flag false, while other non-highlight themes pass true.
        if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            listInfos = App.getInstance().database.getInfoItemsFiltered(
                "category", theme,
                DBHelper.NO_LIMIT, "orderValue", false
            )
        } else if (theme == getString(R.string.highlights_label)) {
            listInfos = App.getInstance().database.getHighlights(DBHelper.NO_LIMIT)
        } else {
            listInfos = App.getInstance().database.getInfoItemsFiltered(
                "category", theme, DBHelper.NO_LIMIT,
                "orderValue", true
            )
        }

        // All items go under the single no-subcategory label, so as filled here infos has one key
        // and the pager shows one page.
        infos!![getString(R.string.info_sem_subcategoria)] = listInfos as ArrayList<*>

        // Creates one page per key, in the TreeMap's sorted order, and each page is titled with
        // its key.
        for (subCategory in infos!!.keys) {
            fragments!!.add(ListFragment.newInstance(infos!![subCategory] as ArrayList<Any>?, theme!!, subCategory))
        }

        if (infos!!.keys.size == 0) {
            fragments!!.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        }

        // A new adapter over the same fragments list. It uses childFragmentManager, so the pages
        // belong to this fragment.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)

        viewPager!!.adapter = pageAdapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (fragments != null && fragments!!.size > 0) {
                    // A page's listView exists only once its view has been created. Until then,
                    // the swipe layout keeps the list it was given before.
                    if (fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null) {
                        swipeLayout!!.setMyScrollableView(fragments!![position].listView!!)
                    }
                }

                // Records the page being scrolled, so a later getInfo can reopen it after a
                // reload.
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull to refresh is enabled only while the pager is idle, so a sideways drag
                // between pages does not start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val pagerTabStrip = rootView!!.findViewById<View>(R.id.pagertabstrip) as PagerTabStrip
        // Tabs are hidden when there is a single page, which is the case with the one key filled
        // above.
        if (fragments!!.size <= 1) {
            pagerTabStrip.visibility = View.GONE
        } else {
            pagerTabStrip.visibility = View.VISIBLE
        }

        if (progressLoad != null) {
            if (progressLoad!!.isShowing) {
                progressLoad!!.dismiss()
            }
        }

        // After a reload the pager returns to the page last scrolled to. For example, if position
        // 1 was recorded before the refresh, page 1 is selected again.
        if (currentPagerPosition != -1) {
            viewPager!!.currentItem = currentPagerPosition
        }
    }

    /**
     * Reads the outer fragments list on every call, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            var ret: CharSequence? = ""
            if (fragments!!.size > 0) {
                // The tab title is the page's subcategory. An empty list yields "".
                ret = fragments!![position].subcategory
            }
            return ret
        }
    }
}
