/*
 * Shows the details of one tag. The tag id comes from saved state or the fragment arguments, and
 * the tag is loaded through the tag DAO. The fragment then builds the navigation bar, the image
 * slider, the title and an HTML description in a web view. The fields item and theme are filled in
 * onCreateView and must be set before setLayout, setContent or the slider click handlers run. The
 * arguments are cleared after the first read, so onSaveInstanceState writes the id back for
 * recreation. The scroll listener added in setLayout is removed in onDestroyView.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.sql.SQLException

import kotlin.math.max
import kotlin.math.min

import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.FONT_PATH
import pt.aldalor.cascaiscidade.MAX_DOTS_SLIDER
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

/**
 * Tag details view.
 */
class TagDetailFragment : Fragment() {

    // Model fields.
    private lateinit var item: Tag
    /**
     * Holds the tag's name, used as the navigation bar title and sent as the "Theme" extra to the
     * full-screen image screen.
     */
    private lateinit var theme: String
    /**
     * Keeps the exact listener instance so onDestroyView can remove it; it stays null when the tag
     * failed to load and setLayout never ran.
     */
    private var scrollViewListener: ViewTreeObserver.OnScrollChangedListener? = null

    // The scroll listener sits on the window's tree observer, so it is taken off with the view.
    override fun onDestroyView() {
        // When setLayout never ran, the field is null and nothing is removed.
        scrollViewListener?.let { view?.findViewById<ScrollView>(R.id.scroll_view_list)?.viewTreeObserver?.removeOnScrollChangedListener(it) }
        super.onDestroyView()
    }

    // The arguments are cleared once read, so the id is kept here for a recreated fragment.
    override fun onSaveInstanceState(outState: Bundle) {
        // The guard avoids reading an uninitialized item after a failed load; then no id is saved,
        // and a recreation falls back to the already cleared arguments.
        if (this::item.isInitialized) outState.putInt("id", item.id)
        super.onSaveInstanceState(outState)
    }

    /**
     * {@inheritDoc}.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment.
        if (container == null) {
            // Without a parent container nothing is inflated, so the fragment has no view.
            return null
        }
        val view = inflater.inflate(R.layout.tag_detail_view, container, false)
        try {

            // Saved state is checked first, because the arguments no longer hold the id after the
            // first creation.
            val b = savedInstanceState ?: arguments
            Log.d("TAMANHO info", Formatter.formatFileSize(context, Utils.getBundleSizeInBytes(b).toLong()))
            // Returning here leaves the inflated view unused and the fragment without a view.
            if (b == null) {
                return null
            }

            // Bundle.getInt returns 0 when the key is absent, so a bundle without "id" queries id
            // 0.
            val id = b.getInt("id")
            // Arguments are cleared once the id is read; a recreated fragment reads it from its
            // saved state.
            requireArguments().clear()
            // Any exception before this assignment leaves item uninitialized. That includes
            // requireArguments throwing IllegalStateException when the fragment has no arguments.
            item = App.instance.database.tagDao.queryForId(id)
            theme = item.name
            Utils.navigationBar(view, theme, App.instance.mainActivity)
        } catch (e: Exception) {
            // Every branch shows the same short error toast and prints the trace; the view is
            // still returned below, just without setLayout.
            if (e is SQLException) {
                Toast.makeText(
                    App.instance.mainActivity, resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()

            } else if (e is IllegalStateException) {
                Toast.makeText(
                    App.instance.mainActivity, resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()

            } else {
                Toast.makeText(
                    App.instance.mainActivity, resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            }
        }
        // Only a loaded tag gets the slider, the scroll listener and the content; otherwise the
        // bare inflated layout is returned.
        if (this::item.isInitialized) {
            // requireActivity throws if the fragment is not attached to an activity.
            val activity = requireActivity()
            setLayout(view, activity)
        }
        return view
    }

    /**
     * Sets the content fields.
     *
     * @param rootView root view of the fragment
     */
    fun setContent(rootView: View) {
        // item must already be loaded; this method is public, and calling it before onCreateView
        // set item throws UninitializedPropertyAccessException.
        val tvTitle = rootView.findViewById<TextView>(R.id.tag_title)
        tvTitle.text = item.name

        val web = rootView.findViewById<WebView>(R.id.web)
        setWebview(web)

    }

    /**
     * Sets up the scroll listener, the image slider and the content.
     *
     * @param v root view of the fragment
     * @param activity host activity
     */
    private fun setLayout(v: View, activity: Activity) {

        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)

        val scrollViewListener = ViewTreeObserver.OnScrollChangedListener {
            // Fragment resources need an attached context, so the check keeps a late scroll event
            // from throwing after detach.
            if (isAdded) {
                val scrollY = scrollView.scrollY
                val newImageSize =
                    this@TagDetailFragment.resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                val newTop = min(max(scrollY, 0), newImageSize)
            }
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollViewListener)
        // Stored in the field so onDestroyView removes this same instance.
        this.scrollViewListener = scrollViewListener

        configImageSlider(v)
        setContent(v)

    }

    /**
     * Fills the image slider with the tag's first image, or a placeholder when there is none.
     *
     * @param rootView root view of the fragment
     */
    private fun configImageSlider(rootView: View) {

        val sliderView = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(sliderView)
        // Auto cycling is stopped so the slider never pages on its own.
        sliderView.stopAutoCycle()


        try {
            val db = App.instance.database
            // The single lookup result is wrapped in a list so the loop and count checks below
            // handle it.
            val imageArr = listOf(db.lookupFirstImageFor(item))
            if (imageArr.count() > 0) {
                for (image in imageArr) {
                    // activity!! throws NullPointerException if the fragment is detached when the
                    // slider is built.
                    val sliderImageView = Utils.newSlider(activity!!, image, true)


                    val fullScreenButton: View = rootView.findViewById(R.id.slider_fullscreen_bt)

                    if (imageArr.count() > 1) {
                        fullScreenButton.isClickable = false
                        sliderImageView.setOnSliderClickListener { slider ->
                            if (image.sourceLink != null) {
                                val fullScreenIntent = Intent(activity, FullScreenImage::class.java)
                                fullScreenIntent.putExtra("ImagePath", image.sourceLink)
                                fullScreenIntent.putExtra("Theme", theme)
                                startActivity(fullScreenIntent)
                            }
                        }
                    } else {
                        // With one image, the full-screen button handles taps instead of the
                        // slider.
                        fullScreenButton.isClickable = true
                        fullScreenButton.setOnClickListener {
                            // Nothing happens when the image has no source link; otherwise
                            // FullScreenImage gets the link as "ImagePath" and the tag name as
                            // "Theme".
                            if (image.sourceLink != null) {
                                val fullScreenIntent = Intent(activity, FullScreenImage::class.java)
                                fullScreenIntent.putExtra("ImagePath", image.sourceLink)
                                fullScreenIntent.putExtra("Theme", theme)
                                startActivity(fullScreenIntent)
                            }
                        }
                    }

                    sliderView.addSlider(sliderImageView)
                }

                if (imageArr.count() == 1) {
                    // A single page gets no dots, and interactions are disabled so it cannot be
                    // swiped.
                    sliderView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderView.disableInteractions()

                } else if (imageArr.count() > MAX_DOTS_SLIDER) {
                    sliderView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                    val customPageIndicatorTV = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicatorTV.visibility = View.VISIBLE
                    customPageIndicatorTV.text = "1/" + sliderView.sliderCount

                    sliderView.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageSelected(position: Int) {
                            // Positions are zero-based, so position 2 of 12 slides shows "3/12".
                            customPageIndicatorTV.text = (position + 1).toString() + "/" + sliderView.sliderCount
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }
            } else {
                // With no image, a center-cropped placeholder fills the slider with indicators
                // hidden and swiping disabled.
                sliderView.addSlider(
                    DefaultSliderView(activity!!)
                        .image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                )
                sliderView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                sliderView.disableInteractions()
            }
        } catch (e: SQLException) {
            // A database error during the image lookup is only printed; the slider keeps whatever
            // was added before the failure.
            e.printStackTrace()
        }

    }

    /**
     * Load and change the properties of the Webview with the reception of the html.
     *
     * @param webView web view showing the tag description
     */
    private fun setWebview(webView: WebView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The safeBrowsingEnabled setting exists from API 26, so older devices skip this line.
            webView.settings.safeBrowsingEnabled = false
        }

        // A null or empty description hides the web view entirely.
        if (item.description != null && item.description!!.isNotEmpty()) {
            var html = item.description
            html =
                "<html><head><style type=\"text/css\">" + "@font-face {" + "font-family: MyFont;" + "src: url(\"file:///android_res/" + FONT_PATH + "\")}" + "body {" + "font-family: MyFont;" + "font-size: small;" + "}" + " img{display: inline;" + "height: auto;" + "max-width: 100%;" + "}" + "</style></head>" + "<body>" + html + "</body></html>"
            webView.visibility = View.VISIBLE

            // SINGLE_COLUMN layout makes the content fit the web view's width.
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // No base URL is given, and the page is loaded as UTF-8 HTML text.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            // Turning off the scroll container lets the outer ScrollView scroll the description
            // along with the rest of the layout.
            webView.setScrollContainer(false)
        } else {
            webView.visibility = View.GONE
        }
    }

}
