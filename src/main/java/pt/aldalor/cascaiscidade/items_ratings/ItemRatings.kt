/*
 * Shows the ratings other users gave one item and lets the signed-in user set their own 0–5 star
 * rating in the top bar. onCreateView reads the fragment arguments, sets up the progress dialog
 * and pull-to-refresh, then calls performUpdates. performUpdates fetches ratings from the info or
 * agenda endpoint, chosen by isInfo. It puts the current user's own rating into ratingStars and
 * the top bar, and gives every other rating to RatingsAdapter. The active flag is false while a
 * request is in flight and becomes true after a successful response. Star taps are wired only when
 * active is true, and each tap recolours the stars and sends the value through postRating.
 */
package pt.aldalor.cascaiscidade.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

class ItemRatings : ListFragment() {
    /**
     * Null until performUpdates sets it to false, which happens in onCreateView before any click
     * can arrive, so the !! read in setStarsClickListener finds a value.
     */
    private var active: Boolean? = null
    private var theme: String? = null
    private var itemID: Int? = null
    /**
     * Rebuilt as a new list on every load response; it holds every rating except the current
     * user's own.
     */
    private var items: MutableList<APIInterface.Rating>? = null
    private var progressLoad: ProgressDialog? = null

    private var isInfo: Boolean? = null
    /**
     * The current user's own rating: 0 means no rating, and 1 to 5 is the number of full stars in
     * the top bar; star clicks compare against it.
     */
    private var ratingStars: Int? = null

    private var activity: MainActivity? = null
    private lateinit var swipe: SwipeRefreshCustom

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container no view is returned, and none of the setup below runs.
        if(container == null) {
            return null
        }
        return inflater.inflate(R.layout.listview_default_rating, container, false).apply root@{
            findViewById<LinearLayout>(R.id.toplist).apply {
                findViewById<TextView>(R.id.title).text = getString(R.string.avaliacao)
                // Cleared to 0 before loading, so the top bar shows no stars until a response
                // contains the user's own rating.
                ratingStars = 0
                try {
                    Utils.fillImageViewRatting(this@ItemRatings, this@root.findViewById(R.id.image), App.instance.preferences.getString("ProfilePicture", ""), false, false, true)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // -1 is the default when no user id is stored, and it is treated as not
                        // signed in.
                        if(App.instance.preferences.getInt("UserId_", -1) == -1){
                            Utils.showLoginNeededDialog(this@ItemRatings)
                        } else {
                            // Star listeners are attached at the moment of this tap, based on the
                            // current active value; if a load was still running, the stars get
                            // null listeners and the bar must be tapped again once the load
                            // finishes.
                            setStarsClickListener(this@apply)
                        }
                    }
                })
            }

            activity = getActivity() as MainActivity
            swipe = findViewById(R.id.swipe_container)

            // The !! requires an arguments bundle; for missing keys, Bundle returns null for the
            // theme, 0 for the id and false for Is_Info.
            theme = arguments!!.getString("INFO_THEME")
            itemID = arguments!!.getInt("InfoId")
            isInfo = arguments!!.getBoolean("Is_Info")

            Utils.navigationBar(this,theme!!,activity!!)

            // Cancelling the wait dialog (for example with back) leaves the screen through the
            // activity's back handling.
            progressLoad = ProgressDialog(activity).apply {
                isIndeterminate = true
                setCancelable(true)
                setOnCancelListener { activity!!.onBackPressed() }
            }

            swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (Utils.isOnline(activity!!)) {
                        // An Int response is passed to Utils.showUpdateDialog. If that returns
                        // false, the refresh goes ahead at once. If it returns true, the spinner
                        // stops and performUpdates runs only from the dialog callback. Any other
                        // response refreshes directly.
                        App.instance.backOffice.getToken(object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                // The token callback can arrive after the fragment is detached,
                                // and views or getString must not be touched then.
                                if (isAdded) {
                                    if(response != null && response is Int) {
                                        val updateAvailable = getView()!!.findViewById<TextView>(R.id.update_available)
                                        if (!Utils.showUpdateDialog(response, activity!!, { dialog, which ->  performUpdates(this@root) }, updateAvailable)) {
                                            performUpdates(this@root)
                                        } else {
                                            swipe.isRefreshing = false
                                        }
                                    } else {
                                        performUpdates(this@root)
                                    }
                                }
                            }
                        })
                    } else {
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        swipe.isRefreshing = false
                    }
                }
            })
            //deixar o swipe atualizado com a API do projeto
            performUpdates(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // listView exists only after onCreateView has returned its view, which is why it is handed
        // to the swipe container here.
        swipe.setMyScrollableView(listView)
    }

    /**
     * v must be the fragment's root view, since the user's own stars and date are written into its
     * top bar.
     */
    fun performUpdates(v: View) {
        // Stays false until a successful response, so a tap on the bar in the meantime removes the
        // star listeners.
        active = false
        if(progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        // The two branches differ only in the endpoint and in the field read for the user's stars:
        // ratingValue for info, rating for agenda.
        if(isInfo!!) {
           App.instance.backOffice.getRatingsInfo(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        // Replaced even when the response fails, but the adapter is swapped only
                        // on success.
                        items = ArrayList()

                        if (response != null && response is List<*>) {
                            active = true
                            for (rating in response) {
                                if (rating is APIInterface.Rating) {
                                    // Example: stored user id 7 and response [A(user 3), B(user
                                    // 7)] gives a list showing A, while B sets the top bar stars
                                    // and date. When not signed in, -1 matches no rating unless a
                                    // rating carries user_id -1.
                                    if (App.instance.preferences.getInt("UserId_", -1) != rating.user_id) {
                                        items!!.add(rating)
                                    } else {
                                        ratingStars = rating.ratingValue
                                        colorStars(v.findViewById<LinearLayout>(R.id.toplist))
                                        v.findViewById<TextView>(pt.aldalor.cascais.R.id.date).text = rating.lastUpdt
                                    }
                                }
                            }
                            //Atualizar adaptador
                            setListAdapter(RatingsAdapter(activity!!, items!!))
                            //Escondendo a progressDialog
                            if(progressLoad?.isShowing() == true) {progressLoad?.dismiss();}
                        } else {
                            // On failure active stays false, so the stars cannot be wired until a
                            // later load succeeds.
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },itemID!!)
        } else {
            App.instance.backOffice.getRatingsAgenda(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        items = ArrayList()

                        if (response != null && response is List<*>) {
                            active = true
                            for (rating in response) {
                                if (rating is APIInterface.Rating) {
                                    if (App.instance.preferences.getInt("UserId_", -1) != rating.user_id) {
                                        items!!.add(rating)
                                    } else {
                                        ratingStars = rating.rating
                                        colorStars(v.findViewById<LinearLayout>(R.id.toplist))
                                        v.findViewById<TextView>(pt.aldalor.cascais.R.id.date).text = rating.lastUpdt
                                    }
                                }
                            }
                            //Atualizar adaptador
                            setListAdapter(RatingsAdapter(activity!!, items!!))
                            //Escondendo a progressDialog
                            if(progressLoad?.isShowing() == true) {progressLoad?.dismiss();}
                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },itemID!!)
        }
    }

    /** Adaptor */
    inner class RatingsAdapter(private val context: Context, private val itemsAdaptor: List<APIInterface.Rating>) : BaseAdapter(), Filterable {
        /**
         * getCount, getItem and getView all read this list; it starts as the full list and
         * publishResults replaces it.
         */
        private var itemsAdaptorFiltered: List<APIInterface.Rating?>? = itemsAdaptor
        private var ratingsFilter: RatingsFilter? = null

        init {
            // Creates the filter eagerly; getFilter returns the same instance from then on.
            getFilter()
        }

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered!!.size
            } else {
                0
            }
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) {
                itemsAdaptorFiltered!![position]
            } else {
                null
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            if (ratingsFilter == null) {
                ratingsFilter = RatingsFilter()
            }
            return ratingsFilter!!
        }

        /**
         * Rows are recycled through convertView, so every field below is set again on each call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            //Recolhendo a view ou fazendo inflate da mesma
            val rowView: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.listview_rating, parent, false)

            //Obter dados da lista
            val obj = itemsAdaptorFiltered!![position]

            //Não fazemos qualquer verificação à lista, uma vez que a mesma é constituída apenas por objetos do tipo Rating
            val rating = obj as APIInterface.Rating


            //Metendo os dados dentro da view criada ou recolhida dos parâmetros
            //IMAGE
            try {
                // A failed image load is only logged; the name, date and stars are still filled.
                rowView.findViewById<ImageView>(R.id.image).let { image ->
                    Utils.fillImageViewRatting(this@ItemRatings, image, rating.picture, false, false,true)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }


            //NAME
            rowView.findViewById<TextView>(R.id.title).text = rating.name

            //DATE
            rowView.findViewById<TextView>(pt.aldalor.cascais.R.id.date).text = rating.lastUpdt

            //STARS
            colorStars(rowView,rating.rating)

            //A view é então retornada
            return rowView
        }

        private inner class RatingsFilter : Filter() {
            /**
             * After NFD normalisation, accents become separate combining marks, and this pattern
             * removes them.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Example: haystack "Café Central" and needle "cafe" both lose their accents and are
             * lowercased, and "cafe central" contains "cafe", so the result is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val h = removeAccents(haystack).lowercase(Locale.getDefault())
                val n = removeAccents(needle).lowercase(Locale.getDefault())
                return h.contains(n)
            }

            internal fun removeAccents(string: String): String {
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFD)).replaceAll("")
            }

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                val collator: Collator = Collator.getInstance().also { it.strength = Collator.PRIMARY }

                // A null or empty constraint publishes the whole unfiltered list.
                if (constraint != null && constraint.isNotEmpty()) {
                    val itemsFiltered: MutableList<APIInterface.Rating> = ArrayList()

                    //Filtrar os valores da nossa lista
                    for (rating in itemsAdaptor) {
                        // Each rating is read as an InfoItem and matched by its title; the title
                        // must not be null because of the !!.
                        val title = (rating as InfoItem).title
                        if (containsIgnoreCaseAndAccents(title!!, constraint.toString())) {
                            itemsFiltered.add(rating)
                        }
                    }

                    //Contagem dos resultados
                    filterResults.count = itemsFiltered.size

                    //Valor dos resultados (aqui colocamos as avaliações que fizeram match com a string)
                    filterResults.values = itemsFiltered
                } else {
                    //Contagem dos resultados
                    filterResults.count = itemsAdaptor.size

                    //Valor dos resultados (todos os itens)
                    filterResults.values = itemsAdaptor
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The published list becomes the adapter's source, and notifyDataSetChanged
                // redraws the rows.
                itemsAdaptorFiltered = filterResults.values as ArrayList<APIInterface.Rating?>
                notifyDataSetChanged()
            }
        }
    }

    /** Fill all items star rating*/
    private fun colorStars(view: View, rating: Int) {
        var i = 1
        while (i <= rating) {
            view.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i,
                "id", getActivity()!!.packageName)
            ).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            view.findViewById<ImageView>(resources.getIdentifier("ratingIcon" + i,
                "id", getActivity()!!.packageName)
            ).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Same colouring as the two-argument overload, but it reads ratingStars, which must be
     * non-null.
     */
    private fun colorStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName)).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            topview.findViewById<ImageView>(
                resources.getIdentifier("ratingIcon" + i, "id", getActivity()!!.packageName)
            ).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Both loops set the empty star, and together they cover icons 1 to 5, so all five end up
     * empty whatever ratingStars holds.
     */
    private fun clearStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            topview.findViewById<ImageView>(
                resources.getIdentifier("ratingIcon" + i, "id", getActivity()!!.packageName)
            ).setImageResource(R.drawable.star)
            i++
        }
        while (i <= 5) {
            topview.findViewById<ImageView>(
                resources.getIdentifier("ratingIcon" + i, "id", getActivity()!!.packageName)
            ).setImageResource(R.drawable.star)
            i++
        }
    }

    /** Listener Stars To Rate Event */
    private fun setStarsClickListener(topview: View) {
        //Ação do clique nas star ratings
        val starClickListener = object : View.OnClickListener {
            // Each star's tag holds its number as text, and toInt throws otherwise. Tapping the
            // star equal to the current rating clears it to 0 and posts 0; any other tap sets and
            // posts that star's number. Example: the current rating is 3; tapping star 3 posts 0,
            // and tapping star 5 posts 5.
            override fun onClick(v: View) {
                if (ratingStars == null || ratingStars != 0) {
                    if (ratingStars != null && ratingStars == v.tag.toString().toInt()) {
                        ratingStars = 0
                        clearStars(topview)
                        postRating(ratingStars!!)
                    } else {
                        ratingStars = v.tag.toString().toInt()
                        colorStars(topview)
                        postRating(ratingStars!!)
                    }
                } else {
                    ratingStars = v.tag.toString().toInt()
                    colorStars(topview)
                    postRating(ratingStars!!)
                }
            }
        }

        //Setar o clique nas star ratings
        if(active!!) {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(starClickListener)
        } else {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }

    /**
     * The stored user id, itemID and the new value are sent. While the post is pending, active is
     * false, so a tap on the bar removes the star listeners.
     */
    private fun postRating(rating: Int) {
        active = false
        if(progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        if(isInfo!!) {
            App.instance.backOffice.postItemRatingInfo(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        // The response is handled on the UI thread before the dialog is dismissed
                        // or a toast is shown.
                        HandlerUtils.runOnUiThread(object : Runnable {
                            override fun run() {
                                // For the info endpoint, a null response restores active and
                                // closes the dialog; any other response shows the error toast.
                                if (response == null) {
                                    active = true
                                    if(progressLoad?.isShowing() == true) {progressLoad?.dismiss();}
                                } else {
                                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }
                }
            },App.instance.preferences.getInt("UserId_", -1), itemID!!,rating)
        } else {
            App.instance.backOffice.postItemRatingAgenda(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        HandlerUtils.runOnUiThread(object : Runnable {
                            override fun run() {
                                // For the agenda endpoint, a non-null response restores active and
                                // closes the dialog; a null response shows the error toast.
                                if (response != null) {
                                    active = true
                                    if(progressLoad?.isShowing() == true) {progressLoad?.dismiss();}
                                } else {
                                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }
                }
            },App.instance.preferences.getInt("UserId_", -1),itemID!!,rating)
        }
    }
}
