/*
 * Shows the detail screen for one news item. onCreateView loads the NewsItem by its id from the
 * saved state or the arguments and sets up the navigation bar. It then calls setLayout, which
 * hides the fields this screen does not use, registers a scroll listener and fills the image
 * slider and the text content. item and theme are lateinit and are assigned in onCreateView before
 * the other methods read them. The item's HTML body is wrapped in a styled page and loaded into a
 * WebView.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.sql.SQLException

import com.j256.ormlite.dao.Dao
import pt.aldalor.backend.database.tables.NewsItem
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FONT_PATH
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.MAX_DOTS_SLIDER
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class NewsDetailFragment: Fragment() {

    /**
     * Assigned once in onCreateView and then read by the slider, content, web view and
     * onSaveInstanceState; onCreateView can return before assigning it, which is why
     * onSaveInstanceState checks isInitialized.
     */
    private lateinit var item: NewsItem

    private lateinit var theme: String
    /**
     * Kept so that onDestroyView removes the same listener instance that setLayout added.
     */
    private var onScrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    // The scroll listener sits on the window's tree observer, so it is taken off with the view.
    override fun onDestroyView() {
        onScrollListener?.let { view?.findViewById<ScrollView>(R.id.scroll_view_list)?.viewTreeObserver?.removeOnScrollChangedListener(it) }
        super.onDestroyView()
    }

    // The arguments are cleared once read, so the id is kept here for a recreated fragment.
    override fun onSaveInstanceState(outState: Bundle) {
        if (this::item.isInitialized) outState.putInt("id", item.id)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // With no container nothing is inflated and setLayout never runs.
        if(container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        // Saved state takes priority over the arguments, because the arguments are already empty
        // after a recreation; if both are null, the view is dropped and null is returned.
        try{

            (savedInstanceState ?: arguments)?.let {
                // The item is read by its id; with no stored row an empty one stands in.
                item = App.getInstance().database.getDao<Dao<NewsItem, Int>, NewsItem>(NewsItem::class.java).queryForId(it.getInt("id")) ?: NewsItem()
                // Clearing the arguments after this read means any later recreation depends on the
                // id that onSaveInstanceState stored.
                arguments!!.clear()

                // The same theme string is passed to the navigation bar and later sent as the
                // "Theme" extra to FullScreenImage.
                theme = "Info"
                Utils.navigationBar(rootView, theme, App.getInstance().mainActivity)
            } ?: return null

        }catch(e: Exception){

            // Every branch shows the same error toast and prints the stack trace; after that,
            // execution continues on to setLayout.
            when {
                e is SQLException -> {
                    Toast.makeText(App.getInstance().mainActivity,
                            resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                e is IllegalStateException -> {
                    Toast.makeText(App.getInstance().mainActivity,
                            resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                else -> {
                    Toast.makeText(App.getInstance().mainActivity,
                            resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }
        }

        // The !! throws if the fragment is not attached to an activity.
        val activity = activity!!

        setLayout(rootView, activity)
        return rootView
    }

    private fun setWebview(webView: WebView) {

        // The safe-browsing setting is only touched on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.setSafeBrowsingEnabled(false)
        }

        // A null or empty body hides the web view completely, so no empty page is shown.
        if (item.htmlEditor == null || item.htmlEditor!!.isEmpty()) {
            webView.visibility = View.GONE
        }
        else {
            val htmlEditor = item.htmlEditor
            // The page's CSS registers the app font from its android_res path and limits images to
            // the view's width with automatic height. For example, an 800 px wide image in a 360
            // px view is drawn 360 px wide and keeps its aspect ratio.
            var cssFileData = "<html><head><style type=\"text/css\">@font-face {"
            cssFileData += "font-family: MyFont;src: url(\"file:///android_res/$FONT_PATH\")}"
            cssFileData += "body {font-family: MyFont;font-size: small;} img{display: inline;height: auto;max-width: 100%;}"
            cssFileData += "</style></head><body>"
            cssFileData += htmlEditor
            cssFileData += "</body></html>"

            webView.visibility = View.VISIBLE
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // With a null base URL, the HTML string is loaded directly and decoded as UTF-8.
            webView.loadDataWithBaseURL(null, cssFileData, "text/html", "utf-8", null)
            // Turning this off leaves the scrolling to the surrounding ScrollView.
            webView.isScrollContainer = false
        }
    }

    /**
     * The detail_view layout contains fields for other kinds of detail; here only the agenda
     * container is shown and the unrelated rows and bars are hidden.
     */
    private fun setLayout(v: View, activity: Activity){

        v.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.location).visibility = View.GONE
        v.findViewById<TextView>(R.id.distance).visibility = View.GONE
        v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
        v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
        v.findViewById<TextView>(R.id.subtitle).visibility = View.GONE
        v.findViewById<TextView>(R.id.subtitle_main).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.detail_view_bottom_bar).visibility = View.GONE

        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)

        val onScrollListener = object: ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // Reading resources throws when the fragment is detached, so callbacks that arrive
                // after detaching return early.
                if (!isAdded) return

                var scrollY = scrollView.scrollY
                // The scroll is clamped to the range 0 to slider height plus 50. For example, with
                // a 200 px slider, a scroll of 400 becomes 250 and a scroll of -5 becomes 0.
                val imageViewHeight = resources.getDimension(R.dimen.slider_height_small).toInt() + 50 // slider_height
                scrollY = Math.min(Math.max(scrollY, 0), imageViewHeight)
            }
        }
        // The listener is registered on the tree observer and removed in onDestroyView.
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        this.onScrollListener = onScrollListener

        // Both of these read item, which onCreateView has already assigned.
        configImageSlider(v)
        setContent(v)

        return
    }

    private fun configImageSlider(rootView: View) {

        val slider = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(slider)
        // Auto cycling is stopped, so slides change only when the user swipes.
        slider.stopAutoCycle()

        try {
            val database = App.getInstance().database
            val images = database.lookupImagesFor(item)

            if (images.size > 0) {
                for (image in images) {

                    // Each image gets its own slide, created through Utils.newSlider with the
                    // fragment's activity.
                    val initialSlider = Utils.newSlider(activity!!, image, true)
                    val sliderButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    // With several images, each slide opens its own image in full screen and the
                    // shared button is made unclickable. With a single image, the button opens
                    // that image instead.
                    if (images.size > 1) {
                        sliderButton.isClickable = false;
                        initialSlider.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                            override fun onSliderClick(baseSliderView: BaseSliderView) {
                                // Images without a sourceLink ignore clicks.
                                if (image.sourceLink != null) {
                                    val i = Intent(activity, FullScreenImage::class.java)
                                    i.putExtra("ImagePath", image.sourceLink)
                                    i.putExtra("Theme", theme)
                                    startActivity(i)
                                }
                            }
                        })
                    } else {
                        sliderButton.isClickable = true;
                        sliderButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (image.sourceLink != null) {
                                    val i = Intent(activity, FullScreenImage::class.java)
                                    i.putExtra("ImagePath", image.sourceLink)
                                    i.putExtra("Theme", theme)
                                    startActivity(i)
                                }
                            }
                        })
                    }
                    slider.addSlider(initialSlider)
                }
                // A single image hides the indicator and turns off swiping. More than
                // MAX_DOTS_SLIDER images replace the dots with a text counter.
                if ((images.size == 1)) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    slider.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    // For example, with 7 slides the counter starts as "1/7".
                    customPageIndicator.text = "1/".plus(slider.sliderCount)

                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        override fun onPageSelected(position: Int) {
                            // position starts at zero, so the slide at position 2 of 7 shows
                            // "3/7".
                            customPageIndicator.text = (position + 1).toString().plus("/").plus(slider.sliderCount)
                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }
                    })
                }
            }
            else {
                // With no images, one placeholder slide is shown, with no indicator and no
                // swiping.
                slider.addSlider(DefaultSliderView(activity!!)
                        .image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                )
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                slider.disableInteractions()
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    private fun setContent(rootView: View) {

        val itemTitle = rootView.findViewById<TextView>(R.id.title_main)
        itemTitle.text = item.title
        itemTitle.visibility = View.VISIBLE

        // The category label copies the toolbar title text that Utils.navigationBar set earlier in
        // onCreateView.
        rootView.findViewById<TextView>(R.id.category).text =
                rootView.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(R.id.title).text
        rootView.findViewById<TextView>(R.id.title_main).text = item.title

        // The web view is set up last, so it receives the item's body after the title and category
        // have been filled in.
        setWebview(rootView.findViewById<WebView>(R.id.web))
    }

}
