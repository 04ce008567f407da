/*
 * Shows the interest points of one category as a vertical list, ordered or cut down by a filter
 * mode, above a horizontal strip of tag cards that narrow it further. onCreateView resolves the
 * theme and filter from arguments or saved state, loads the list through getFilteredItemList and
 * wires both RecyclerViews through setRecyclerView. Tapping a tag card toggles its id in
 * tagFilters, which the fragment and TagFilterAdapter share, and calls refreshItemList to rebuild
 * and redisplay the list. Pull-to-refresh runs the back-office requests for the theme and, on a
 * null response, reloads the list the same way.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.cascaiscidade.lists.EssencialAdapter

class SeeAllFragment : Fragment() {

    private lateinit var item_list: RecyclerView
    /**
     * The points currently shown, replaced on every reload and tag change.
     */
    private lateinit var items: List<InterestPoint>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewAdapterMood: RecyclerView.Adapter<*>

    private lateinit var theme: String
    private lateinit var filter: String
    private lateinit var empty_view: View

    /**
     * Ids of the tags selected in the strip, written by TagFilterAdapter clicks and read by
     * refreshItemList; it is not put into the saved state, so a recreated fragment starts with
     * none selected.
     */
    val tagFilters = mutableListOf<Int>()

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast holds only while items is an ArrayList of Parcelable points; filtered lists are
        // built with toMutableList, which yields an ArrayList. Without a view nothing was read yet.
        if (this::items.isInitialized) {
            outState.putParcelableArrayList("ITEMS", items as java.util.ArrayList<out Parcelable>)
            outState.putString("THEME", theme)
            outState.putString("FILTER", filter)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before the container check, so it is called even when no view is created.
        Utils.getLastKnownLocation(context!!)
        if (container == null) {
            return null
        }

        // Resolution order is arguments, then saved state, then the value this instance already
        // holds, else empty; an empty filter falls into the nearest-first branch of
        // getFilteredItemList.
        theme = requireArguments().getString("theme") ?: savedInstanceState?.getString("THEME") ?: if (this::theme.isInitialized) theme else ""
        filter = requireArguments().getString("filter") ?: savedInstanceState?.getString("FILTER") ?: if (this::filter.isInitialized) filter else ""

        // Arguments are cleared once read, so a later onCreateView on the same instance keeps its
        // theme and filter, and a recreated one takes them from the saved state.
        requireArguments().clear()
        // All tags, unfiltered, feed the horizontal strip.
        val tagSet = App.instance.database.tagDao.queryForAll()

        items = getFilteredItemList(theme)

        val root = inflater.inflate(R.layout.see_all_list, container, false)

        item_list = root.findViewById(R.id.item_list)
        empty_view = root.findViewById<View>(pt.aldalor.cascais.R.id.empty)
        val recyclerMoodView = root.findViewById<RecyclerView>(R.id.tag_list)

        // The title shows the theme with underscores turned into spaces.
        Utils.navigationBar(root, theme.replace("_", " "), App.instance.mainActivity)

        viewManager = LinearLayoutManager(this.context)
        // The adapter gets its own copy of the list; later changes reach it only through
        // updateList in refreshItemList.
        viewAdapterEssencial = EssencialAdapter(items.toMutableList(), theme.replace("_", " "), true)
        // The tag adapter holds this fragment so it can read and change tagFilters and trigger
        // refreshItemList.
        viewAdapterMood = TagFilterAdapter(tagSet, this@SeeAllFragment)

        setRecyclerView(recyclerMoodView, viewAdapterMood, true)
        setRecyclerView(root.findViewById<RecyclerView>(R.id.item_list), viewAdapterEssencial)

        val swipeRefreshCustom: SwipeRefreshCustom = root.findViewById<SwipeRefreshCustom>(R.id.see_all_refresh)
        swipeRefreshCustom.setMyScrollableView(item_list)
        swipeRefreshCustom.setOnRefreshListener {
            Log.d("Refresh", "Going to refresh")

            if (Utils.isOnline(requireActivity())) {
                Utils.performBackOfficeRequests(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The callback can arrive after the fragment is detached; isAdded then
                        // skips all UI work, including stopping the spinner.
                        if (isAdded) {
                            HandlerUtils.runOnUiThread {

                                swipeRefreshCustom.isRefreshing = false
                                // Null means the requests succeeded; the string error shows a
                                // toast, and any other response only stops the spinner.
                                if (response == null) {

                                    // refreshItemList reads items again after
                                    // Utils.calculateDistances, so the list finally shown is the
                                    // one read after that call, with the selected tags applied.
                                    items = getFilteredItemList(theme)

                                    Utils.calculateDistances()
                                    refreshItemList()

                                    viewAdapterEssencial.notifyDataSetChanged()
                                } else if (response == "error") {
                                    Toast.makeText(
                                        activity, getString(R.string.error_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                }, theme)
            } else {
                Toast.makeText(
                    requireActivity(), getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
                // No request was started, so the spinner is stopped here at once.
                swipeRefreshCustom.isRefreshing = false
            }
        }

        return root
    }

    /**
     * Reads the category's points by categoryName and shapes them by the filter field rather than
     * a parameter, so filter must be set first. For example, distances 3, 1, 2 under nearby sort
     * descending to 3, 2, 1, reverse to 1, 2, 3, and take(5) keeps all three, nearest first.
     */
    private fun getFilteredItemList(theme: String): List<InterestPoint> {
        var mItems = App.instance.database.interestPointsDao.queryForEq("categoryName", theme)

        return when (filter) {
            "highlight" -> {
                // The ten most liked points, most liked first.
                mItems = mItems.sortedByDescending { it.n_likes }.take(10).toMutableList()
                mItems
            }
            "voted" -> {
                // The five best rated points, best first.
                mItems = mItems.sortedByDescending { it.averageRating }.take(5).toMutableList()
                mItems
            }
            "nearby" -> {
                // Lists of zero or one point skip the sort; descending and then reversed gives
                // nearest first.
                if (mItems.size > 1) {
                    mItems.sortByDescending { it.distance }
                }
                mItems = mItems.asReversed().take(5).toMutableList()
                mItems
            }
            "" -> {
                if (mItems.size > 1) {
                    mItems.sortByDescending { it.distance }
                }
                // No limit: the whole category, nearest first.
                mItems = mItems.asReversed().toMutableList()
                mItems
            }
            // Unknown filter: plain category list, unsorted
            else -> App.instance.database.interestPointsDao.queryForEq("categoryName", theme)
        }
    }

    /**
     * Gives a RecyclerView a new linear manager in the chosen direction, the adapter, centered
     * wrap-content layout params and the spacing decoration for that direction.
     */
    private fun setRecyclerView(
        recyclerView: RecyclerView,
        viewAdapter: RecyclerView.Adapter<*>,
        horizontal: Boolean = false
    ) {
        val layoutManager = if (horizontal) {
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        with(recyclerView) {
            setHasFixedSize(true)

            // The later assignment replaces viewManager, so each list ends with its own manager.
            this.layoutManager = viewManager
            adapter = viewAdapter
            isNestedScrollingEnabled = false
            this.layoutManager = layoutManager
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            layoutParams = params

            if (horizontal) addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
            else addItemDecoration(CardViewUtils.Companion.TopDownCardList())

        }
    }

    /**
     * Rebuilds items from the filter and, when tags are selected, keeps only points carrying at
     * least one of them. With tags 3 and 7 selected and a point carrying both, it is added once
     * per tag and distinct leaves one copy. The result follows tag and tag-info order rather than
     * the filter's sort order, and the filter's take limits apply before tag matching.
     */
    private fun refreshItemList() {

        items = getFilteredItemList(theme)

        val tmpList = mutableListOf<InterestPoint>()
        if (tagFilters.isNotEmpty()) {
            for (tagId in tagFilters) {
                val tagInfo = App.instance.database.tagInfoDao.queryForEq("tag_id", tagId)
                for (pair in tagInfo) {
                    // Matches by id against the filtered list, so points outside the filter are
                    // never added.
                    val filteredInfo = items.filter { it.id == pair.infoItem.id }
                    tmpList.addAll(filteredInfo)
                }
            }
            items = tmpList.distinct().toMutableList()
        }

        // An empty result hides the list and shows the empty view instead.
        if (items.isNullOrEmpty()) {
            item_list.visibility = View.GONE
            empty_view.visibility = View.VISIBLE
        } else {
            item_list.visibility = View.VISIBLE
            empty_view.visibility = View.GONE
        }
        (viewAdapterEssencial as EssencialAdapter).updateList(items)
        viewAdapterEssencial.notifyDataSetChanged()
    }

    /**
     * Binds one card per tag; selection lives in the fragment's tagFilters, not in the adapter.
     */
    class TagFilterAdapter(
        private val myDataset: List<Tag>,
        private val fragment: SeeAllFragment
    ) :
        RecyclerView.Adapter<TagFilterAdapter.MyViewHolder>() {

        class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tag_name)
            val image: ImageView = view.findViewById(R.id.tag_image)
            val gradient: View = view.findViewById(R.id.gradient)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            val cardView = LayoutInflater.from(parent.context)
                .inflate(R.layout.mood_card, parent, false) as CardView

            return MyViewHolder(cardView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.name.text = myDataset[position].name
            holder.image.setBackgroundResource(R.drawable.gradient)
            holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)

            val image = App.instance.database.lookupFirstImageFor(myDataset[position])
            if (image != null) {
                Glide.with(holder.image.context)
                    .load(image.sourceLink)
                    .apply(
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_not_found)
                    )
                    .into(holder.image)
            } else {
                // Clearing the Glide request keeps a recycled card from later showing the previous
                // tag's picture when this tag has no image.
                Glide.with(holder.image.context).clear(holder.image)
                holder.image.setImageDrawable(null)
            }
            // A recycled card shows this tag's own selection, not the last tag's.
            holder.view.findViewById<View>(R.id.selected_tag).visibility =
                if (fragment.tagFilters.contains(myDataset[position].id)) View.VISIBLE else View.GONE

            holder.itemView.setOnClickListener {
                // The marker's visibility decides the toggle; the position captured at bind time
                // stays valid because myDataset is not changed in this adapter.
                if (holder.view.findViewById<View>(R.id.selected_tag).visibility == View.GONE) {
                    fragment.tagFilters.add(myDataset[position].id)
                    holder.view.findViewById<View>(R.id.selected_tag).visibility = View.VISIBLE
                } else {
                    // The id is removed as a value, so the first equal entry goes, not the element
                    // at that index.
                    fragment.tagFilters.remove(myDataset[position].id)
                    holder.view.findViewById<View>(R.id.selected_tag).visibility = View.GONE
                }
                // Every tap rebuilds the list with the new selection.
                fragment.refreshItemList()
            }
        }

        override fun getItemCount() = myDataset.size
    }
}
