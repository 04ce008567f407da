/*
 * Shows the interest points stored under the category in theme, lets the user narrow them by
 * duration with a seek bar, and reloads them from the back office on a swipe down. onCreateView
 * loads items from the database first, then sets up the toolbar, the RecyclerView with an
 * EssencialAdapter, the seek bar and the swipe refresh, because the adapter is built from items.
 * The progress field is shared state: the seek bar listener writes it and getFilteredItemList
 * reads it, so every list refresh, including the one after a swipe, uses the bar's latest value.
 * The adapter keeps its own list, which changes only through updateList followed by
 * notifyDataSetChanged.
 */
package pt.aldalor.cascaiscidade.main_menu

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.LOCATION_PERMISSIONS
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.lists.EssencialAdapter
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardViewUtils

class Roteiro : Fragment() {
    /**
     * Category name used both to query the stored points and as the argument of the first
     * back-office request on refresh.
     */
    internal var theme = BuildConfig.THEMES_ARRAY_NOT_PARSED[8]
    /**
     * Passed only to the second back-office request, which is made after the first one answers
     * with null.
     */
    internal var route_point_theme = BuildConfig.THEMES_ARRAY_NOT_PARSED[9]
    /**
     * Every point loaded for theme, unfiltered; the adapter only ever gets copies, so reassigning
     * or changing this list shows nothing until updateList is called.
     */
    internal lateinit var items: MutableList<InterestPoint>
    private var subcategory: String? = null
    /**
     * Last seek bar value; getFilteredItemList treats anything above 5 as no limit.
     */
    private var progress = 0

    // Preferences
    private lateinit var preferences: SharedPreferences

    // Recycler View
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    internal lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        preferences = App.instance.preferences

        // queryForEq returns the rows whose categoryName column equals theme, or an empty list if
        // there are none.
        items = App.instance.database.getInterestPointsDao().queryForEq("categoryName", theme).toMutableList()
        Utils.calculateDistances()
        val v = inflater.inflate(R.layout.fragment_roteiro, container, false)

        // Since we need location permissions, we check everytime the view is open if they are granted.
        Utils.checkLocationPermissions(this)

        // Bar has to be clickable, so it doesn't let the buttons from main menu work
        setupNavigationBar(v)

        // Setups the cards, RecyclerView and respective adapter
        setupRecyclerView(v)

        // Setups Seeker Bar
        setupSeekerBar(v)

        // Setups Refresh when the user tries to go further from most top position of the page
        setupSwipeRefresh(v)
        return v
    }

    private fun setupNavigationBar(v: View) {
        // Bar has to be clickable, so it doesn't let the buttons from main menu work
        val toolbar = v.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true

        // We only the bar but no arrow (in this case)
        val topbar_arrow = toolbar.findViewById<ImageView>(R.id.topbar_arrow)
        topbar_arrow.visibility = View.GONE

        // Title of the page description
        val title = toolbar.findViewById<TextView>(R.id.title)
        title.text = resources.getString(R.string.roteiro_label)
    }

    private fun setupRecyclerView(v: View) {
        val ctx = context
        viewManager = LinearLayoutManager(ctx)

        // Specify an adapter
        viewAdapterEssencial = EssencialAdapter(items.toMutableList(), null, true)

        // Recycler view + list
        val layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)

        val recyclerView: RecyclerView = v.findViewById(R.id.roteiro_list)
        recyclerView.setHasFixedSize(true)

        // viewManager is set first and then replaced by the vertical layoutManager below, which is
        // the one the list keeps.
        recyclerView.layoutManager = viewManager
        // The adapter starts with a copy of every item rather than getFilteredItemList, so the
        // duration filter applies only after the bar first changes.
        recyclerView.adapter = viewAdapterEssencial

        this.recyclerView = recyclerView
        this.recyclerView.isNestedScrollingEnabled = false
        this.recyclerView.layoutManager = layoutManager
        this.recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())
    }

    private fun setupSeekerBar(v: View) {
        val filterBtn = v.findViewById<ImageView>(R.id.roteiro_filter_btn)
        val duration = v.findViewById<TextView>(R.id.roteiro_duration)
        val seekBar = v.findViewById<SeekBar>(R.id.roteiro_seekbar)
        // Seeded from the bar's starting value so getFilteredItemList has a bound before the user
        // moves the bar.
        progress = seekBar.progress

        filterBtn.setOnClickListener {
            // Read before toggling so that progress matches the bar when it is shown again.
            progress = seekBar.progress
            if (seekBar.visibility == View.GONE) {
                seekBar.visibility = View.VISIBLE
                seekBar.progress = progress
            }
            else {
                seekBar.visibility = View.GONE
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                // Written before getFilteredItemList below, because that method reads this field
                // and not the parameter.
                progress = progressValue

                // Anything above 5 means no time limit
                if (progress > 5) {
                    duration.text = resources.getString(R.string.roteiro_sem_limites)
                }
                else {
                    // Values 0 to 5 are shown as the number itself, e.g. 3 shows "3", while 6 or
                    // more shows the no-limit string.
                    duration.text = progressValue.toString()
                }
                // Refresh list
                val list = getFilteredItemList()

                // When no point matches, the list is hidden and the empty text is shown instead;
                // any match swaps them back.
                if (list.isEmpty()) {
                    v.findViewById<RecyclerView>(R.id.roteiro_list).visibility = View.GONE
                    v.findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                }
                else {
                    v.findViewById<RecyclerView>(R.id.roteiro_list).visibility = View.VISIBLE
                    v.findViewById<TextView>(R.id.empty).visibility = View.GONE
                }
                (viewAdapterEssencial as EssencialAdapter).updateList(list)
                viewAdapterEssencial.notifyDataSetChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }


    private fun setupSwipeRefresh(v: View) {
        val refresh = v.findViewById<SwipeRefreshCustom>(R.id.see_all_refresh)
        // Works on top of the list
        refresh.setMyScrollableView(v.findViewById<View>(R.id.roteiro_list))
        // Two back-office requests run in sequence: theme first, then route_point_theme only if
        // the first answers null. The stored list is reloaded only after the second also answers
        // null.
        refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("Refresh", "Going to refresh")

                // Check for internet connectivity
                if (Utils.isOnline(requireActivity())) {
                    // Gets data and sets the view to display the right view
                    Utils.performBackOfficeRequests(object: Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // Check if fragment was not attached for any reason. If so, discard response.
                            if (isAdded) {
                                // A null response counts as success here and starts the second
                                // request.
                                if (response == null) {
                                    Utils.performBackOfficeRequests(object: Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            // The spinner is stopped before the response is
                                            // checked, so it ends for every outcome of the second
                                            // request. UI changes go through
                                            // HandlerUtils.runOnUiThread, while the database query
                                            // and filtering run on the callback's own thread.
                                            HandlerUtils.runOnUiThread { refresh.isRefreshing = false }
                                            if (response == null) {
                                                // items is again every route, and the adapter gets
                                                // the ones the bar's current value shows.
                                                items = App.instance.database.getInterestPointsDao().queryForEq("categoryName", theme).toMutableList()
                                                // Filtered with the bar's current progress, so a
                                                // swipe keeps the user's duration choice.
                                                val shown = getFilteredItemList()
                                                HandlerUtils.runOnUiThread { (viewAdapterEssencial as EssencialAdapter).updateList(shown); viewAdapterEssencial.notifyDataSetChanged() }
                                            }
                                            else if (response == "error") {
                                                Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }, route_point_theme)
                                }
                                else if (response == "error" ) {
                                    // An error from the first request stops the spinner here and
                                    // skips the second request.
                                    refresh.isRefreshing = false
                                    Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }, theme)
                }
                else {
                    // When offline, no request is made and the spinner is stopped at once.
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    refresh.isRefreshing = false
                }
            }
        })
    }

    /**
     * Keeps the points whose duration divided by 60 is at most progress. For example, with
     * progress 2 a point with duration/60 of 2 passes and one of 3 is dropped, while with progress
     * 6 every point passes. An empty items list gives an empty result.
     */
    internal fun getFilteredItemList(): MutableList<InterestPoint> {
        // Anything above 5 means no time limit
        return items.filter({ x -> progress > 5 || (x.duration/60) <= progress }).toMutableList()
    }

    /**
     * Only a denied LOCATION_PERMISSIONS result gives feedback, as a short toast; the list stays
     * as it is.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result with any other request code is ignored.
        if (requestCode == LOCATION_PERMISSIONS && !Utils.checkGrantedPermissions(grantResults)) {
            Toast.makeText(activity, getString(R.string.acess_denied), Toast.LENGTH_SHORT).show()
        }
    }
}
