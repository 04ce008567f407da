/*
 * Shows one theme's items in a list fragment. It picks a row adapter by theme and, for one theme
 * when a build flag allows it, shows a search box that filters rows by title. The companion
 * factories store items, theme and subcategory in fields; onSaveInstanceState writes them to the
 * bundle and onCreateView reads them back. onCreateView sets the adapter, onActivityCreated styles
 * the dividers by theme, and tapping a row hides the keyboard and opens a detail fragment through
 * the hosting MainActivity. ItemsAdapter keeps the full list plus a filtered copy that its filter
 * swaps in, while HighlightsAdapter shows its list unfiltered.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class ListFragment : androidx.fragment.app.ListFragment() {
    /**
     * Typed as Any because highlights mix events and infos; it may be null until onCreateView
     * replaces a missing list with an empty one.
     */
    private var items: List<Any>? = null
    /**
     * Decides the adapter, the divider style and whether search is shown; it is compared with
     * literal theme names and with the highlights label resource.
     */
    private var theme: String? = null
    /**
     * Set in onCreateView and used to build adapters and to run the detail transaction, so it is
     * null before the view exists.
     */
    private var activity: MainActivity? = null
    /**
     * Only assigned when the search layout is shown, so being non-null is what tells
     * onListItemClick that a keyboard may be open.
     */
    private var editText: EditText? = null
    /**
     * Kept across recreation under the "SUBCATEGORY" key.
     */
    var subcategory: String? = null

    private fun setArrayItemInfo(itemInfo: ArrayList<Any>?) {
        items = itemInfo
    }

    private fun setTheme(theme: String) {
        this.theme = theme
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys here must match those read in onCreateView, and every element of items must be
        // Parcelable for this cast to hold.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container nothing is inflated and the fragment has no view.
        container ?: return null

        val view = inflater.inflate(R.layout.listview, container, false)
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        activity = getActivity() as MainActivity
        // Theme and subcategory come back from the bundle, and the saved "ITEMS" list when the
        // recreated fragment has none of its own.
        if (savedInstanceState != null) {
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
            items = items ?: savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS") as ArrayList<Any>?
        }

        // An empty list lets the adapters and the size log below run without null checks.
        if (items == null) {
            items = ArrayList()
        }

        Log.d("LISTA", "SIze: " + items!!.size)

        var adapter: ListAdapter
        // With a null theme no adapter is set, so the list shows nothing.
        if (theme != null) {

            // For example, a theme equal to the highlights label gets a HighlightsAdapter, and any
            // other theme, such as "Contactos", gets an ItemsAdapter.
            adapter = if (theme == getString(R.string.highlights_label)) {
                HighlightsAdapter(activity!!, items!!)
            } else
                ItemsAdapter(activity!!, items!!)
            listAdapter = adapter
        }

        val search_layout = view.findViewById<LinearLayout>(R.id.search_layout)
        // Search needs both the build flag and the "Contactos" theme; in every other case the
        // layout is removed from view.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            search_layout.visibility = View.VISIBLE
            editText = view.findViewById(R.id.inputSearch)
            editText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
                override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                    // The adapter must be an ItemsAdapter here; this holds because only the
                    // highlights theme gets a HighlightsAdapter and "Contactos" is not that theme.
                    val adapter = listView.adapter
                    (adapter as ItemsAdapter).filter.filter(cs.toString())
                }

                override fun afterTextChanged(arg0: Editable) {}
            })
        } else {
            search_layout.visibility = View.GONE
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // "Classificação" keeps the default divider but 5 dp tall, "Oradores" gets a transparent 5
        // dp gap, the highlights theme keeps the list defaults, and all other themes get no
        // divider.
        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme != getString(R.string.highlights_label)) {
            listView.dividerHeight = 0
        }

        listView.isScrollContainer = false

        super.onActivityCreated(savedInstanceState)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // The keyboard is hidden only when a search field exists, using its window token.
        if (editText != null) {
            val inputManager =
                getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        val args = Bundle()
        // The position indexes the adapter's current list, which after a search is the filtered
        // one, so the item matches the row that was tapped.
        val selectedItem = listView.adapter.getItem(position) as InfoItem

        args.putInt("id", selectedItem.id)
        args.putString("theme", theme)
        args.putString("type", "InfoItem")

        val detailFragment = InfoDetailFragment()
        detailFragment.arguments = args
        // The detail fragment receives only the item id, the theme and the type; it must look the
        // item up again by id.
        activity!!.performTransaction(detailFragment)
    }

    private fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    /**
     * Adapter for plain InfoItem rows. It can be filtered by title, ignoring case and accents.
     */
    inner class ItemsAdapter(private val context: Context, private val itemsAdaptor: List<Any>) :
        BaseAdapter(), Filterable {
        /**
         * Created lazily by getFilter and then reused.
         */
        private var itemsFilter: ItemsFilter? = null
        /**
         * The list that rows are drawn from; it starts as the full list and is replaced whenever
         * filter results are published.
         */
        private var itemsAdaptorFiltered: List<Any>? = null
        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        /**
         * Ids are positions, so the same item gets a different id after filtering.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            if (this.itemsFilter == null) {
                itemsFilter = ItemsFilter()
            }
            return itemsFilter as ItemsFilter
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            val row = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.listview_item, parent, false)

            // Every item in this adapter is expected to be an InfoItem.
            val infoItem = getItem(position) as InfoItem?

            //download bitmap
            try {
                // An SQLException while filling the image is printed and skipped, so the row still
                // gets its text.
                Utils.fillImageView(
                    this@ListFragment,
                    row.findViewById<View>(R.id.image) as ImageView,
                    infoItem!!,
                    false,
                    false,
                    false
                )
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            //set title
            val textView = row.findViewById<TextView>(R.id.title)
            textView.text = infoItem!!.title

            //set subtitle
            val subtitle = infoItem.subtitle
            // A null or empty subtitle becomes INVISIBLE rather than GONE, so its space stays in
            // the row layout.
            if (subtitle == null || subtitle.isEmpty()) {
                val subtitleView = row.findViewById<TextView>(R.id.subtitle)
                subtitleView.visibility = View.INVISIBLE
            } else {
                val subtitleView = row.findViewById<TextView>(R.id.subtitle)
                subtitleView.text = subtitle
                subtitleView.visibility = View.VISIBLE
            }
            val dataView = row.findViewById<TextView>(R.id.date)
            dataView.text = infoItem.startDate


            //set likes
            if (infoItem is InfoItem) {
                val numLikes = row.findViewById<TextView>(R.id.likes)
                numLikes.text = infoItem.n_likes.toString()
            }

            return row
        }

        private inner class ItemsFilter : Filter() {
            /**
             * Matches runs of Unicode combining marks, which is what NFD splits accents into.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            /**
             * Example: haystack "Câmara Municipal" and needle "CAMARA" both lose accents and case,
             * giving "camara municipal" and "camara", so the result is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                return removeAccents(haystack).lowercase()
                    .contains(removeAccents(needle).lowercase())
            }

            internal fun removeAccents(string: String): String {
                // "normalize" (decompose) combined characters
                val normalized = Normalizer.normalize(string, Normalizer.Form.NFD)
                // remove all previously separated (decomposed) accents/diacritics
                return ACCENTS_PATTERN.matcher(normalized).replaceAll("")
            }

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val collator = Collator.getInstance()
                collator.strength = Collator.NO_DECOMPOSITION

                /* IF THERE IS SOME FILTERING */
                if (constraint != null && constraint.isNotEmpty()) {
                    val tempList = ArrayList<Any>()

                    //loop through results using constraint

                    for (item in itemsAdaptor) {
                        // Each item must be an InfoItem with a non-null title.
                        val value = (item as InfoItem).title!!
                        if(containsIgnoreCaseAndAccents(value,constraint.toString())){
                            tempList.add(item)
                        }
                    }

                    results.count = tempList.size
                    results.values = tempList
                } else {
                    // Set original values
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }
                return results
            }

            /**
             * The Filter class calls this on the UI thread after performFiltering, so the shown
             * list is swapped and redrawn there.
             */
            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                itemsAdaptorFiltered = filterResults.values as ArrayList<Any>
                notifyDataSetChanged()
            }
        }

        /**
         * Starts by showing every item and creates the filter up front through the getter.
         */
        init {
            itemsAdaptorFiltered = itemsAdaptor
            filter
        }
    }

    /**
     * Adapter for highlight rows, which may be InfoItems or other Items; it has no filter.
     */
    inner class HighlightsAdapter(private val context: Context, private val itemsAdaptor: List<Any>) :
        BaseAdapter() {
        private var itemsAdaptorFiltered: List<Any>? = null
        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates the highlight row layout, not the one ItemsAdapter uses.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.listview_item_highlight, parent, false)

            // Highlights hold events as well as infos, so the row reads the common Item.
            val infoItem = getItem(position) as Item?

            //download bitmap
            try {
                Utils.fillImageView(
                    this@ListFragment,
                    row.findViewById<View>(R.id.image) as ImageView,
                    infoItem!!,
                    false,
                    false,
                    false
                )
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            //set title
            val textView = row.findViewById<TextView>(R.id.title)
            if (infoItem is InfoItem) {
                textView.text = infoItem.title
                textView.visibility = View.VISIBLE
            } else {
                textView.text = infoItem!!.title
                textView.visibility = View.VISIBLE
            }
            val date = row.findViewById<TextView>(R.id.date)
            // The date size is set in pixels from a dimension resource on every bind, overriding
            // the layout's size.
            date.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.row_text_normal)
            )
            date.text = infoItem!!.startDate

            val likes_icon = row.findViewById<ImageView>(R.id.likes_icon)
            val numLikes = row.findViewById<TextView>(R.id.likes)
            // Only InfoItems show the like icon and count; for other Items both are GONE, and they
            // are made visible again when a recycled row shows an InfoItem.
            if (infoItem is InfoItem) {
                likes_icon.visibility = View.VISIBLE
                numLikes.visibility = View.VISIBLE
                // The heart is set on every bind, so a recycled row never keeps a full heart
                // from an item the user liked.
                if (Utils.userLikesItem(infoItem)) {
                    likes_icon.setImageResource(R.drawable.heart_full)
                } else {
                    likes_icon.setImageResource(R.drawable.baseline_favorite_border_24px)
                }
                numLikes.text = infoItem.n_likes.toString()
            } else {
                likes_icon.visibility = View.GONE
                numLikes.visibility = View.GONE
            }
            return row
        }

        /**
         * Highlights are shown exactly as given, with no filtering.
         */
        init {
            itemsAdaptorFiltered = itemsAdaptor
        }
    }

    companion object {
        /**
         * Fields are set directly on the new instance; the caller then attaches it, and later
         * recreation depends on onSaveInstanceState.
         */
        fun newInstance(
            itemInfo: ArrayList<Any>?,
            theme: String,
            subcategory: String?
        ): ListFragment {
            // State is stored in fields, not fragment arguments; when the system recreates the
            // fragment, onCreateView reads it back from the saved state.
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)
            f.setSubCategory(subcategory)
            return f
        }

        /**
         * Same as the other factory, but subcategory stays null.
         */
        fun newInstance(itemInfo: ArrayList<Any>, theme: String): ListFragment {
            val f = ListFragment()
            f.setTheme(theme)
            f.setArrayItemInfo(itemInfo)
            return f
        }
    }
}
