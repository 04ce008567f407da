/*
 * Shows a vertical card list of database records chosen by the "theme" argument: interest points
 * for the locais theme, tags for the desafios theme, and interest points of the matching category
 * otherwise. onCreateView loads and orders the records into items, hands them to EssencialAdapter,
 * and wires the RecyclerView with a vertical layout manager and the top-down card spacing from
 * CardViewUtils. onSaveInstanceState stores the theme, the subcategory and, for most themes, the
 * items themselves. timeToGetMoreData reads the adapter and layout manager that onCreateView set,
 * so it only works after the view exists.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.lists.EssencialAdapter

class CardListFragmentSubCategory : Fragment() {

    private var themeID = -1
    private var categoryID = 0
    private var page = 0
    private val records = 200

    private lateinit var theme: String
    private var tagKey: String? = null
    private var productTag: String? = null
    private var subcategory: String? = null

    private var viewAdapterMood: RecyclerView.Adapter<*>? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>

    private lateinit var  items: MutableList<Any>

    private lateinit var recyclerView: RecyclerView
    private lateinit var see_all_refresh: SwipeRefreshCustom
    private lateinit var empty_view: View
    private lateinit var item_list: androidx.recyclerview.widget.RecyclerView
    val tagFilters: MutableList<Int> = mutableListOf()
    var subCat = false


    /**
     * Items are saved as parcelables only when the theme is neither image360 nor desafios; the
     * unchecked cast expects items to be an ArrayList whose elements are Parcelable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (theme != "image360") {
            if (theme != App.instance.mainActivity.getString(R.string.desafios)) {
                outState.putParcelableArrayList("ITEMS", items as ArrayList<Parcelable>)
            }
        }
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // check if our container is not null
        if (container == null) {
            return null
        }

        Utils.calculateDistances()
        // get our arguments
        val bundle = requireArguments()

        // read the theme from the arguments
        theme = bundle.getString("theme", "")

        // The theme is compared with localized string resources, so the branch chosen follows the
        // device language's text for locais and desafios.
        var list: List<Any>
        if (theme == App.instance.mainActivity.getString(R.string.locais)) {
            list = App.instance.database.interestPointsDao.queryForAll()
        } else if (theme == App.instance.mainActivity.getString(R.string.desafios)) {
            list = App.instance.database.tagDao.queryForAll()
        } else {
            list = App.instance.database.interestPointsDao.queryForEq("categoryName", theme)
        }
        // Every list except the tag list is treated as InterestPoint and ordered by orderVal,
        // highest first; for example orderVal values 5, 9, 1 end up as 9, 5, 1. toMutableList
        // gives the mutable list that items expects.
        if (theme != App.instance.mainActivity.getString(R.string.desafios)) { //order items
            list = (list as List<InterestPoint>).sortedByDescending { it.orderVal }.toMutableList()
        }
        items = list as MutableList<Any>

        // retrieve the root view
        val root = inflater.inflate(R.layout.cardlist, container, false)
        item_list = root.findViewById(R.id.card_list)
        empty_view = root.findViewById(pt.aldalor.cascais.R.id.empty)

        // Add empty message if list is empty
        if (items.size == 0) {
            val emptyView = root.findViewById<View>(pt.aldalor.cascais.R.id.empty) as TextView
            emptyView.visibility = View.VISIBLE  //SHOW empty view
        }

        // Restored values replace those read above, but items was already loaded from the argument
        // theme, so only the adapter and navigation bar below use the restored theme.
        if (savedInstanceState != null) {
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        val toolbar = root.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true

        viewManager = LinearLayoutManager(context)
        viewAdapterEssencial = EssencialAdapter(items, theme, true)

        // Setup tags
        var tagLayout = root.findViewById<LinearLayout>(R.id.tag_container)
        tagLayout.visibility = View.GONE

        val manager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)

        recyclerView = root.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.card_list).apply {
            // improve performance setting this to true
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify the viewAdapter
            adapter = viewAdapterEssencial
        }
        recyclerView.apply {
            isNestedScrollingEnabled = false
        }
        // This vertical LinearLayoutManager replaces viewManager set inside apply;
        // timeToGetMoreData casts the layout manager to LinearLayoutManager, so it must stay one.
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())

        Utils.navigationBar(root, theme, requireActivity())
        return root // return the view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    // Whether the list is scrolled to its last item
    private fun timeToGetMoreData(): Boolean {
        val totalItemCount: Int = recyclerView.adapter!!.itemCount
        if (totalItemCount == 0) return false
        val layoutManager: androidx.recyclerview.widget.LinearLayoutManager = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        val lastComplete: Int = layoutManager.findLastCompletelyVisibleItemPosition()
        return lastComplete == recyclerView.adapter!!.itemCount - 1
    }
}
