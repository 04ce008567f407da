/*
 * Shows every info item of one theme as a list of rows, each with an image slider, a web view body
 * and a title. The fragment reads the theme from its arguments, loads the matching items from the
 * local database and hands them to the inner adapter, which builds each row. Pull-to-refresh
 * checks connectivity, asks the back office for a token, may show an update dialog, and then
 * performUpdates calls getInfos for the theme and reruns the same database query into the adapter.
 * Network callbacks touch views only while the fragment is still added, and post that work to the
 * UI thread.
 */
package pt.aldalor.cascaiscidade.lists

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.ListFragment
import com.microsoft.appcenter.utils.HandlerUtils
import java.sql.SQLException
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.MAX_DOTS_SLIDER
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class DetailedList : ListFragment() {
    private lateinit var swipe: SwipeRefreshCustom
    private var activity: MainActivity? = null
    /**
     * Raw list of the current theme's items; replaced on each refresh and passed on to the
     * adapter, which keeps its own reference.
     */
    private var items: List<*>? = null
    private var theme: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null)
            return null

        // set view and activity variables
        val view = inflater.inflate(R.layout.listview_default, container, false)
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = getActivity() as MainActivity

        swipe = view.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom

        // fill list with correspondent items
        theme = arguments!!.getString("INFO_THEME")

        Utils.navigationBar(view, theme!!, activity!!)

        // Items of this theme's category, sorted ascending by orderValue, with no limit.
        items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)

        // The adapter is built once here; refreshes swap its data through setData rather than
        // creating a new adapter.
        listAdapter = ItemsAdapter(activity!!, items!!)

        // Offline refreshes only show a toast and stop the spinner; online ones go through the
        // token request first.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                App.instance.backOffice.getToken(Listener<Any> {
                    // The callback can arrive after the fragment is detached, when requireView and
                    // the activity would no longer be usable, so it is dropped then.
                    if (isAdded) {
                        HandlerUtils.runOnUiThread(Runnable {
                            // An Int result goes to showUpdateDialog with performUpdates as the
                            // dialog's callback; if the dialog is not shown the update runs at
                            // once, otherwise the spinner stops and the update waits on the
                            // dialog. Any non-Int or null result updates at once.
                            if (it != null && it is Int) {
                                if (!Utils.showUpdateDialog(it.toInt(), activity!!, { _, _ -> performUpdates() }, requireView().findViewById(R.id.update_available)))
                                    performUpdates()
                                else
                                    swipe.isRefreshing = false
                            } else
                                performUpdates()
                        })
                    }
                })
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }


        return view
    }

    /**
     * Ignores the getInfos result and reads the database again, so the list shows whatever the
     * call stored locally; the spinner is stopped only here on this path.
     */
    fun performUpdates() {
        App.instance.backOffice.getInfos(Listener<Any> { _ ->
            if (isAdded) {
                HandlerUtils.runOnUiThread(Runnable {
                    swipe.isRefreshing = false
                    items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)
                    // onCreateView always sets an adapter, so the first branch is the usual one;
                    // the second only rebuilds it if the adapter was cleared.
                    if (listAdapter != null)
                        (listAdapter as ItemsAdapter).setData(items!!)
                    else
                        listAdapter = ItemsAdapter(activity!!, items!!)
                })
            }
        }, theme!!, 0, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The list view is handed to the refresh layout as its scrollable child only while
        // refreshing is enabled.
        if (swipe.isEnabled)
            swipe.setMyScrollableView(listView)
    }

    /**
     * Inner so that row click handlers can use the fragment's activity and startActivity.
     */
    inner class ItemsAdapter(private val context: Context,
                             itemsAdaptor: List<*>) : BaseAdapter() {
        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list gives zero rows.
            return items?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            // Position must lie within the current list; getView casts the result to InfoItem.
            return items!![position]
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so ids are not stable when setData changes the list.
            return position.toLong()
        }

        /**
         * Swapping the reference and notifying makes the list view call getView again for visible
         * rows.
         */
        fun setData(itemsAdaptor: List<*>) {
            this.items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row still shows the previous item, so every part of it is rebound below,
            // not only on first inflate.
            var converterView = convertView
            if (converterView == null) {
                val inflater = LayoutInflater.from(context)
                converterView = inflater.inflate(R.layout.detailed_list_item, parent, false)
            }

            val item = getItem(position) as InfoItem

            // Slider setup runs before the web view and title are filled.
            configImageSlider(converterView!!, item)

            Utils.setWebview(converterView.findViewById<View>(R.id.web) as WebView, item)

            val tv = converterView.findViewById<View>(R.id.title) as TextView
            tv.text = item.title
            // Set visible on every bind so the title always shows, whatever state the recycled row
            // was left in.
            tv.visibility = View.VISIBLE

            return converterView
        }

        @SuppressLint("SetTextI18n")
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val imageSlider = rootView.findViewById<View>(R.id.image_slider) as SliderLayout
            // Rows are recycled, so sliders, listeners, dots and the page counter from a previous
            // item must be cleared before rebuilding.
            imageSlider.removeAllSliders()
            // Defaults for each bind: dots visible, text counter and gradient hidden; the image
            // count then changes these.
            imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible)
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE
            imageSlider.findViewById<View>(R.id.gradient).visibility = View.GONE
            Utils.resizeSliderPageIndicators(imageSlider)

            imageSlider.stopAutoCycle()
            var images: List<Image>? = null
            try {
                // A SQLException here skips the rest of the setup, so the slider stays empty and
                // the parent keeps whatever visibility the recycled row had.
                images = App.instance.database.lookupImagesFor(item)
                if (images!!.isNotEmpty()) {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.VISIBLE
                    for (image in images) {
                        val newSlider = Utils.newSlider(activity!!, image, true)
                        val sliderBt = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                        // With several images the fullscreen button is disabled and each page
                        // handles its own click; with one image the button takes the click. Either
                        // way a click opens the item's website if it can be opened, otherwise the
                        // image's sourceLink full screen, otherwise nothing.
                        if (images.size > 1) {
                            sliderBt.isClickable = false
                            newSlider.setOnSliderClickListener {
                                if (item.website != null && Utils.canOpenLink(item.website)) {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.website))
                                    startActivity(browserIntent)
                                } else {
                                    if (image.sourceLink != null) {
                                        val intent = Intent(getActivity(), FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.sourceLink)
                                        startActivity(intent)
                                    }
                                }
                            }
                        } else {
                            sliderBt.isClickable = true
                            sliderBt.setOnClickListener {
                                if (item.website != null && Utils.canOpenLink(item.website)) {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.website))
                                    startActivity(browserIntent)
                                } else {
                                    if (image.sourceLink != null) {
                                        val intent = Intent(getActivity(), FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.sourceLink)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                        imageSlider.addSlider(newSlider)
                    }

                    // One image: no dots and no swiping. More than MAX_DOTS_SLIDER images: dots
                    // are replaced by a text counter. Any count in between keeps the dots.
                    if (images.size == 1) {
                        imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        imageSlider.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                        val pageCount = rootView.findViewById<View>(R.id.customPageIndicator) as TextView
                        pageCount.visibility = View.VISIBLE
                        // Starts at the first page, e.g. "1/12" for twelve slides.
                        pageCount.text = "1/" + imageSlider.sliderCount
                        imageSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                            }

                            override fun onPageSelected(position: Int) {
                                // Positions are zero-based, so selecting position 2 of 12 slides
                                // shows "3/12".
                                val index = position + 1
                                pageCount.text = index.toString() + "/" + imageSlider.sliderCount
                            }

                            override fun onPageScrollStateChanged(state: Int) {

                            }
                        })
                    }
                } else
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.GONE

            } catch (e: SQLException) {
                // The error is only printed; the row is still returned by getView with the reset
                // slider state.
                e.printStackTrace()
            }

        }
    }
}
