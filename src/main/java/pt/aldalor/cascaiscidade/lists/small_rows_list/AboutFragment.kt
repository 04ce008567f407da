/*
 * Builds an "about" screen for one info item chosen by theme: a title bar, an image slider, a
 * "FAQ" label and an HTML body in a WebView. onCreateView reads "theme" from the saved state or
 * the arguments and loads the first InfoItem whose category equals it; only after both fields are
 * set does setLayout run. setLayout then registers a scroll listener, fills the slider and sets
 * the content. Both configImageSlider and setWebview read the item field, and the slider's click
 * handlers also pass the theme field on. The listener is kept in a field so onDestroyView can
 * remove it, and the theme is written to saved state for recreation.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.annotation.SuppressLint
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

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.FONT_PATH
import pt.aldalor.cascaiscidade.MAX_DOTS_SLIDER
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class AboutFragment : Fragment() {
    /**
     * Assigned only inside onCreateView's try block; when no row matches the theme an empty
     * InfoItem() is used, so the screen is still laid out.
     */
    private lateinit var item: InfoItem
    private lateinit var theme: String
    /**
     * Holds the listener added in setLayout so the same instance can be removed in onDestroyView;
     * null until setLayout has run.
     */
    private var scrollchanged: ViewTreeObserver.OnScrollChangedListener? = null

    // The scroll listener sits on the window's tree observer, so it is taken off with the view.
    override fun onDestroyView() {
        scrollchanged?.let { view?.findViewById<ScrollView>(R.id.scroll_view_list)?.viewTreeObserver?.removeOnScrollChangedListener(it) }
        super.onDestroyView()
    }

    // The arguments are cleared once read, so the theme is kept here for a recreated fragment.
    override fun onSaveInstanceState(outState: Bundle) {
        // theme stays unset when onCreateView returned early or failed before reading it, so the
        // guard avoids an UninitializedPropertyAccessException.
        if (this::theme.isInitialized) outState.putString("theme", theme)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("JavascriptInterface", "ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container nothing is inflated and the fragment shows no view.
        container ?: return null
        val rootView = inflater.inflate(R.layout.tag_detail_view, container, false)
        try {

            // Saved state is preferred over the arguments, because on recreation only the saved
            // bundle still holds "theme".
            val args = savedInstanceState ?: arguments
            Log.d("TAMANHO info", Formatter.formatFileSize(context, Utils.getBundleSizeInBytes(args).toLong()))
            if (args != null) {
                // A missing "theme" key throws NullPointerException here, and requireArguments()
                // below throws IllegalStateException when the fragment has no arguments; both land
                // in the catch.
                theme = args.getString("theme")!!
                // The arguments are emptied once read; a recreated fragment reads "theme" from its
                // saved state instead.
                requireArguments().clear() // limpa o bundle

                //fill the item with info
                val matches = App.instance.database.infoDao.queryForEq("category", theme)
                // When several rows share the category only the first is shown.
                item = if (matches.isNotEmpty()) {
                    matches[0]
                } else {
                    InfoItem()
                }

                Utils.navigationBar(rootView, resources.getString(R.string.about_us), App.instance.mainActivity)
            } else {
                return null // caso nao haja argumentos.
            }
        } catch (e: Exception) {
            // Every branch shows the same error toast and prints the stack trace, so the exception
            // type only changes which branch runs.
            when (e) {
                is SQLException -> {
                    Toast.makeText(App.instance.mainActivity, resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                is IllegalStateException -> {
                    Toast.makeText(App.instance.mainActivity, resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                else -> {
                    Toast.makeText(App.instance.mainActivity, resources.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }
        }
        // If the try failed before item was assigned, only the bare inflated view is returned.
        if (this::item.isInitialized) {
            setLayout(rootView, requireActivity())
        }

        return rootView
    }

    //Define the content
    fun setContent(rootView: View) {

        //title
        val title = rootView.findViewById<TextView>(R.id.tag_title)
        // The title view is hidden; the heading comes from the navigation bar set up in
        // onCreateView.
        title.visibility = View.GONE

        //faq label
        val faqTitle: TextView = rootView.findViewById(R.id.about_label)
        faqTitle.text = "FAQ"

        //webview
        val contentView: WebView = rootView.findViewById(R.id.web)
        setWebview(contentView)
    }

    private fun setLayout(v: View, a: Activity) {

        val scrollView: ScrollView = v.findViewById(R.id.scroll_view_list)

        // Clamps the scroll offset into 0..endScroll. For example, a slider_height_small of 200 px
        // gives endScroll 250, so a scrollY of 300 becomes 250 and -5 becomes 0. isAdded() skips
        // this once the fragment is detached, since resources would then be unavailable.
        val scrollchanged = object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                if (isAdded()) {
                    var scrollY = scrollView.getScrollY() // For ScrollView
                    val endScroll =
                        resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                    scrollY = Math.min(Math.max(scrollY, 0), endScroll)
                }
            }
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollchanged)
        // The local val shadows the field, so the instance is copied into the field explicitly for
        // onDestroyView.
        this.scrollchanged = scrollchanged


        //init slider
        configImageSlider(v)

        //init content
        setContent(v)
    }


    private fun configImageSlider(rootView: View) {
        val sliderLayout: SliderLayout = rootView.findViewById(R.id.slider)
        Utils.resizeSliderPageIndicators(sliderLayout)
        // Auto cycling is stopped, so pages change only when the user swipes.
        sliderLayout.stopAutoCycle()


        try {
            val list = App.instance.database.lookupImagesFor(item)

            // There are three cases. Several images make each slide open full screen and disable
            // the fullscreen button. One image is opened through that button instead. No images
            // show a placeholder.
            if (list.size > 0) {
                for (image in list) {
                    // activity!! throws if the fragment is no longer attached to an activity.
                    val textSliderView = Utils.newSlider(activity!!, image, true)

                    // full screen
                    val full_screen = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                    // With several images, each slide carries its own link, so the click goes on
                    // the slide rather than on the single shared button.
                    if (list.size > 1) {
                        full_screen.isClickable = false
                        textSliderView.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                            override fun onSliderClick(slider: BaseSliderView) {
                                if (image.sourceLink != null)
                                    image.sourceLink.also { imagePath ->

                                        val intent = Intent(activity, FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", imagePath)
                                        intent.putExtra("Theme", theme)
                                        // The image link and the current theme go to
                                        // FullScreenImage as the "ImagePath" and "Theme" extras.
                                        startActivity(intent)
                                    }
                            }
                        })
                    } else {
                        // With exactly one image the loop runs once, so this listener is set only
                        // once.
                        full_screen.isClickable = true
                        full_screen.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (image.sourceLink != null)
                                    image.sourceLink.also { imagePath ->
                                        val intent = Intent(activity, FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", imagePath)
                                        intent.putExtra("Theme", theme)
                                        startActivity(intent)
                                    }
                            }
                        })
                    }
                    sliderLayout.addSlider(textSliderView)
                }

                // A single image needs no paging, so the indicator is hidden and swiping is turned
                // off.
                if (list.size == 1) {
                    sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderLayout.disableInteractions()
                } else if (list.size > MAX_DOTS_SLIDER) {
                    // Above MAX_DOTS_SLIDER pages the dots are replaced by a text counter; for
                    // example, 12 images start at "1/12".
                    sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customPageIndicator: TextView = rootView.findViewById(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    customPageIndicator.text = "1/" + sliderLayout.sliderCount
                    sliderLayout.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            // position is zero-based, so the fourth page (position 3) of 12 shows
                            // "4/12".
                            customPageIndicator.text = (position + 1).toString() + "/" + sliderLayout.sliderCount
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    })
                }
            } else {
                // With no images the slider holds one cropped placeholder slide, with the
                // indicator hidden and no interaction.
                val image = R.drawable.image_not_found
                val defaultSliderView = DefaultSliderView(activity!!)
                sliderLayout.addSlider(defaultSliderView
                    .image(image)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop))
                sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                sliderLayout.disableInteractions()
            }
        } catch (e: SQLException) {
            // A database failure is only logged, and the slider keeps whatever slides were added
            // before the exception.
            e.printStackTrace()
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    //set webview content
    private fun setWebview(webView: WebView) {
        // safeBrowsingEnabled exists only from API 26 (Android O), so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = false
        }
        // A null or empty htmlEditor hides the WebView entirely, leaving only the slider and
        // label.
        if ((item.htmlEditor != null) && (item.htmlEditor.isNotEmpty())) {
            var text = ""

            text = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_res/" + FONT_PATH + "\")}body {font-family: MyFont;font-size: small;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>"

            val closingTags = "</body></html>"
            val myHtmlString = text + item.htmlEditor + closingTags
            webView.visibility = View.VISIBLE
            // SINGLE_COLUMN lays the content out in one column that fits the screen width.
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            // The page string is loaded directly with a null base URL, UTF-8 encoding and no
            // history URL.
            webView.loadDataWithBaseURL(null, myHtmlString, "text/html", "utf-8", null)
            webView.setScrollContainer(false)
        } else {
            webView.visibility = View.GONE
        }
    }


}
