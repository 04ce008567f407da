/*
 * Shows the items of one theme as tabbed pages, one ListFragment per subcategory, with
 * swipe-to-refresh that pulls fresh data from the back office. onCreateView sets up views and
 * state, starts update() when online, and calls getInfo() to build pages from the local database
 * right away. update() fetches a token, may show an update dialog, then performUpdates() requests
 * highlights or theme infos. On a null response it clears the page state and calls getInfo()
 * again. The fragments list is shared by the adapter, the tab titles and the page-change listener.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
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
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.microsoft.appcenter.utils.HandlerUtils
import java.sql.SQLException
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.MagicViewPager
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.main_menu.ARTIGOS_THEME
import pt.aldalor.cascaiscidade.main_menu.NEWS_THEME

class ViewPagerWithListTabLayout : Fragment() {

    private var viewPager: MagicViewPager? = null
    private var v: View? = null
    /**
     * Assigned only in getInfo(), so performUpdates() relies on getInfo() having run before it.
     */
    private lateinit var pageAdapter : MyPageFragmentAdapter
    private var fragments: ArrayList<ListFragment>? = null
    /**
     * Maps subcategory id to that subcategory's items. Id 0 is used when an item is not an
     * InfoItem or has no subcategory. Being a LinkedHashMap, tabs follow the order in which ids
     * first appear in the query results.
     */
    private var infos: MutableMap<Int, ArrayList<*>>? = null
    private var hostActivity: Activity? = null
    /**
     * -1 means no page has been scrolled to yet; otherwise it holds the last position seen by
     * onPageScrolled, restored after a rebuild.
     */
    private var currentPagerPosition: Int = 0
    private var theme: String? = null

    private var progressLoad: ProgressDialog? = null
    private lateinit var preferences: SharedPreferences

    private var swipeLayout: SwipeRefreshCustom? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Read with !! here and later, so the fragment must be created with an INFO_THEME
        // argument.
        theme = arguments!!.getString("INFO_THEME")

        this.v = inflater.inflate(R.layout.lists_viewpagertablayout, container, false)
        viewPager = v!!.findViewById(R.id.viewpager)
        hostActivity = activity

        preferences = App.instance.getPreferences()
        fragments = ArrayList()
        infos = LinkedHashMap()

        swipeLayout = v!!.findViewById(pt.aldalor.cascais.R.id.swipe_container)
        progressLoad = ProgressDialog(hostActivity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)

        // Reset so the first getInfo() does not force a page selection.
        currentPagerPosition = -1

        //adjust navigation bar
        if (theme == NEWS_THEME || theme == ARTIGOS_THEME){
            val myToolBar: View = v!!.findViewById<View>(R.id.toolbar)
            myToolBar.visibility = View.GONE
        }else{
            Utils.navigationBar(v!!, theme!!, hostActivity!!)
        }

        // Only the network refresh needs a connection; getInfo() below still builds pages from the
        // local database when offline.
        if (Utils.isOnline(hostActivity!!)) {
            update()
        }

        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(hostActivity!!)) {
                update()
            } else {
                Toast.makeText(hostActivity,getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        // Runs right after update() starts, because update() is asynchronous; its callback later
        // rebuilds the pages from updated data.
        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return v
    }

    private fun update() {
        App.instance.getBackOffice().getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The callback may arrive after the fragment is detached, when hostActivity, view
                // and getString() would no longer be usable.
                if (isAdded) {
                    HandlerUtils.runOnUiThread {
                        // An Int response goes to Utils.showUpdateDialog, whose button action is
                        // performUpdates(). If the dialog is shown (true), the spinner stops and
                        // refreshing waits for that button. Any other response refreshes at once.
                        if (response != null && response is Int) {
                            if (Utils.showUpdateDialog(response, hostActivity!!, { _: DialogInterface, _: Int -> performUpdates() }, view!!.findViewById<TextView>(pt.aldalor.cascaiscidade.R.id.update_available))) swipeLayout!!.isRefreshing = false
                            else performUpdates()
                        }
                        else performUpdates()
                    }
                }
            }
        })
    }

    internal fun performUpdates() {
        // The highlights label selects a separate request path; every other theme uses getInfos
        // with the theme name.
        if (theme == getString(R.string.highlights_label)) {
            Utils.performHighlightsRequests(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        HandlerUtils.runOnUiThread {
                            swipeLayout!!.isRefreshing = false
                        }

                        // Both collections are cleared before getInfo() runs. Otherwise getOrPut
                        // would append to the old lists, duplicating items and pages.
                        if (response == null) { //correu bem
                            fragments!!.clear()
                            infos!!.clear()
                            HandlerUtils.runOnUiThread { pageAdapter.notifyDataSetChanged() }
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            HandlerUtils.runOnUiThread { Toast.makeText(hostActivity,getString(R.string.error_message),Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            })
        } else {
            App.instance.getBackOffice().getInfos(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        HandlerUtils.runOnUiThread {
                            swipeLayout!!.isRefreshing = false
                        }

                        if (response == null) { //correu bem
                            fragments!!.clear()
                            infos!!.clear()
                            HandlerUtils.runOnUiThread { pageAdapter.notifyDataSetChanged() }
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            HandlerUtils.runOnUiThread { Toast.makeText(hostActivity,getString(R.string.error_message),Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            }, theme!!, 0, 100)
        }
    }

    @Throws(SQLException::class)
    internal fun getInfo() {
        // The wait layout is set after show(), once the dialog's window exists.
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        // The first theme in THEMES_ARRAY_NOT_PARSED and the other non-highlight themes make the
        // same query and differ only in the final boolean argument.
        val items: List<Item> = if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            App.instance.getDatabase().getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", false)
        } else {
            if (theme == getString(R.string.highlights_label)) {
                App.instance.getDatabase().getHighlights(DBHelper.NO_LIMIT)
            } else {
                App.instance.getDatabase().getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
            }
        }

        theme == getString(R.string.highlights_label)

        // One page per subcategory id, titled with the subcategory's name.
        for (item in items) (infos!!.getOrPut((item as? InfoItem)?.subcategoryId ?: 0) { ArrayList<Any>() } as ArrayList<Any>).add(item)
        // Example: items with subcategory ids 5, 3, 5 give infos {5: [a, c], 3: [b]} and two
        // pages, with 5 first. The title falls back to the id as text when the subcategory row or
        // its title is missing.
        for (subcategory in infos!!.keys) {
            val name = App.instance.database.subcategoryDao.queryForId(subcategory)?.title ?: subcategory.toString()
            fragments!!.add(ListFragment.newInstance(infos!![subcategory] as ArrayList<Any>?, theme!!, name))
        }

        // With no items, one empty, untitled page is added so the pager still has content.
        if (infos!!.keys.size == 0)
            fragments!!.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        // A new adapter is created on childFragmentManager for each rebuild.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Points the swipe layout at the visible page's list so a pull-to-refresh respects
            // that list's scroll position. It only does this once the page's view exists.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (fragments != null) {
                    if (fragments!!.size > 0) {
                        if (fragments!![position] != null) {
                            if (fragments!![position].view != null) {
                                if (fragments!![position].listView != null) {
                                    swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                                }
                            }
                        }
                    }
                }
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is enabled only when the pager is idle, so a horizontal swipe does not
                // start a refresh.
                swipeLayout!!.setEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }
        })
        if (progressLoad != null) {
            if (progressLoad!!.isShowing) {
                progressLoad!!.dismiss()
            }
        }
        // Example: if the user was on page 2 before a refresh, the rebuilt pager opens on page 2
        // again.
        if (currentPagerPosition != -1) {
            viewPager!!.currentItem = currentPagerPosition
        }
        val tabLayout = v!!.findViewById<TabLayout>(R.id.tab_layout)
        // Tab titles come from MyPageFragmentAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Reads the shared fragments list on every call, so clearing it and calling
     * notifyDataSetChanged makes the count 0 until getInfo() refills it.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // An empty string is returned when there are no fragments.
            return if (fragments!!.size>0) fragments!![position].subcategory else ""
        }
    }
}
