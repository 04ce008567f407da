/*
 * Shows a vertical card list of either 360 images read from the app database or interest points
 * passed in the arguments or restored from saved state. onCreateView picks the theme, loads the
 * matching data, builds the adapter and wires swipe-to-refresh. A refresh runs back-office
 * requests; on a null response it requeries interest points whose category name equals the theme
 * and pushes them into the adapter on the UI thread. onSaveInstanceState keeps theme, subcategory
 * and the points, so the fragment can rebuild after its arguments are cleared.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.database.tables.ImageItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.lists.Adapter360
import pt.aldalor.cascaiscidade.lists.EssencialAdapter

class CardListFragment : Fragment() {
    private lateinit var theme: String
    private lateinit var items: ArrayList<InterestPoint>
    private lateinit var itemsImage360: List<ImageItem>
    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private var subcategory: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // The image360 theme never assigns the lateinit items, so reading it there would throw;
        // its images are reloaded from the database instead.
        if(theme != "image360")
            outState.putParcelableArrayList("ITEMS",items)
        outState.putString("THEME",theme)
        outState.putString("SUBCATEGORY",subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container no view is inflated and nothing else is set up.
        container ?:  return null
        val view = inflater.inflate(R.layout.cardlist, container, false)
        val b = requireArguments()
        // The arguments are cleared below, so a recreated fragment takes its theme and points
        // from the saved state.
        theme = savedInstanceState?.getString("THEME") ?: b.getString("theme","")

        when (theme) {
            "image360" -> {
                itemsImage360 = App.instance.database.images360Item
                if (itemsImage360.isNotEmpty()) {
                    view.findViewById<View>(pt.aldalor.cascais.R.id.empty).visibility = View.GONE
                }
            }
            else -> {
                // Saved state wins over the "itemList" argument; if neither holds a list, the !!
                // throws.
                items = (savedInstanceState?.getParcelableArrayList("ITEMS") ?: b.getParcelableArrayList<InterestPoint>("itemList"))!!
                if (items.isNotEmpty()) {
                    view.findViewById<View>(pt.aldalor.cascais.R.id.empty).visibility = View.GONE

                }
            }
        }

        requireArguments().clear()

        // The subcategory only ever comes from saved state, so a fresh fragment keeps it null; the
        // theme read here is the same value already chosen above.
        if (savedInstanceState != null) {
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        Utils.navigationBar(view,theme,App.instance.mainActivity)

        view.findViewById<View>(R.id.toolbar).isClickable = true

        viewManager = LinearLayoutManager(context)
        viewAdapterEssencial = when (theme) {
            "image360" -> Adapter360(itemsImage360)
            else -> EssencialAdapter(items.toMutableList(),null,true)
        }

        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.card_list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapterEssencial
        }


        recyclerView.isNestedScrollingEnabled = false
        // This replaces viewManager set in the apply block, so the vertical mLayoutManager is the
        // one in effect.
        recyclerView.layoutManager = mLayoutManager
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())


        val swipeRefresh = view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh)
        swipeRefresh.myScrollableView = recyclerView
        swipeRefresh.setOnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            if (Utils.isOnline(requireActivity())) {
                Utils.performBackOfficeRequests(object : Listener<Any> {
                    override fun onResponse(data: Any?) {
                        // The response can arrive after the fragment is detached, when requireView
                        // and getString would throw.
                        if (!isAdded) return
                        // Posting to the main looper keeps the spinner change on the UI thread
                        // whichever thread delivers the response.
                        Handler(Looper.getMainLooper()).post {
                            swipeRefresh.isRefreshing = false
                        }
                        // A null response means the database is fresh; the string "error" shows a
                        // toast, and any other value is ignored.
                        if (data == null) {
                            val dbManager =App.instance.database
                            items =
                                ArrayList(dbManager.interestPointsDao.queryForEq("categoryName", theme))
                            if (items.isNotEmpty()) {
                                val view = requireView()
                                view.findViewById<View>(R.id.empty).visibility = View.GONE
                            }
                            HandlerUtils.runOnUiThread {
                                (viewAdapterEssencial as? EssencialAdapter)?.updateList(items)
                                viewAdapterEssencial.notifyDataSetChanged()
                            }

                        } else if (data == "error") {
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, theme)
            }
            else {
                // Offline, the spinner stops at once because no request will call back.
                Toast.makeText(requireActivity(),getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                swipeRefresh.isRefreshing = false
            }
        }
        return view
    }

}
