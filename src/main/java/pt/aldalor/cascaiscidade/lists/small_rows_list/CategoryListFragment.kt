/*
 * Shows one category of interest points. onCreateView reads the category from the arguments, loads
 * matching points from the app database and inflates the layout with a navigation bar titled by
 * the category. setRecyclerView narrows those items to a highlights, nearby or most-voted subset,
 * records the subset in a matching field and binds it to a horizontal list. Theme and subcategory
 * are kept across recreation through the saved state.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.lists.EssencialAdapter
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardViewUtils.Companion.LeftRightCardList

class CategoryListFragment : Fragment(){
    private lateinit var theme: String
    private var subcategory : String? = null
    private var highlight_items = ArrayList<InterestPoint>()
    private var voted_items = ArrayList<InterestPoint>()
    private var nearby_items = ArrayList<InterestPoint>()
    private lateinit var items: ArrayList<InterestPoint>
    private lateinit var viewManager: RecyclerView.LayoutManager


    /**
     * The keys here are upper case, unlike the "theme" argument key; onCreateView reads them back
     * when a saved bundle exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container nothing is loaded or inflated.
        if(container == null){ return null }
        // grab the theme
        val bundle = requireArguments()
        theme = bundle.getString("theme","")

        val dao  = App.instance.database.interestPointsDao
        // The query uses the argument theme; a restored theme replaces it only afterwards, so it
        // affects the title and the filter below but not this query.
        var interestPoints = dao.queryForEq("categoryName",theme )
        items = ArrayList(interestPoints)

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.categorycardlist, container, false)

        if(savedInstanceState != null) {
            // The !! throws if a saved bundle has no THEME entry.
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // replace the _ for ' ' in theme string
        val fixedTheme = theme.replace("_"," ")
        Utils.navigationBar(rootView, fixedTheme, App.instance.mainActivity)

        val buttonBack = rootView.findViewById<View>(R.id.toolbar)
        buttonBack.isClickable=true


    //---------------------------------RECYCLES SETUP--------------------------
        viewManager = LinearLayoutManager(this.context)
        // Keeps only items whose categoryName equals the current, possibly restored, theme.
        items = items.filter{ mapLocation -> mapLocation.categoryName == theme }.toCollection(ArrayList())

        return rootView
}

    private fun setRecyclerView(list: RecyclerView, text: TextView, seeMore:TextView, theme: String, command: String){
        // The theme parameter shadows the field.
        var aux = items.filter{ mapLocation -> mapLocation.categoryName == theme }.toMutableList()

        when(command) {
            "highlights" -> {
                // Highlights are the ten points with the most likes, so twelve matches yield ten.
                var sortedList: List<InterestPoint>? = aux.sortedByDescending { it.n_likes }.take(10)
                highlight_items.addAll(sortedList!!)
                if (sortedList.isNullOrEmpty()) sortedList = ArrayList()
                aux = sortedList.toMutableList()
            }
            "nearby" -> {
                // Sorting by descending distance and then reversing puts the closest first, so
                // take(5) keeps the five nearest.
                if (aux.size > 1) { aux.sortByDescending { it.distance } }
                var sortedList = aux.reversed().take(5)
                nearby_items.addAll(sortedList)
                if (sortedList.isNullOrEmpty()) sortedList = ArrayList()
                aux = sortedList.toMutableList()
            }
            "most_voted" -> {
                // Most voted keeps the five highest average ratings.
                var sortedList = aux.sortedByDescending { it.averageRating }.take(5)
                voted_items.addAll(sortedList)
                if (sortedList.isNullOrEmpty()) sortedList = ArrayList()
                aux = sortedList.toMutableList()
            }
        }

        // An empty subset hides the list and both labels, but the adapter is still attached.
        if(aux.isEmpty())disappearRecyclerVandLabel(list, text, seeMore )
        val viewManager = LinearLayoutManager(
            this.context, LinearLayoutManager.HORIZONTAL, false)
        list.setHasFixedSize(true)
        // This manager is replaced by the local horizontal one a few lines later, so the list
        // scrolls sideways.
        list.layoutManager = this.viewManager
        val viewAdapter = EssencialAdapter(aux.toMutableList())
        list.adapter = viewAdapter
        list.isNestedScrollingEnabled = false
        list.layoutManager = viewManager
        list.addItemDecoration(LeftRightCardList())
    }

    /**
     * GONE also frees the space these views took in the layout.
     */
    private fun disappearRecyclerVandLabel(list: RecyclerView, textview : TextView, seeMore: TextView){
        list.visibility = View.GONE
        textview.visibility = View.GONE
        seeMore.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
    }
}
