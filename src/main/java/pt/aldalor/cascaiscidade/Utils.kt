/*
 * Collects the app's shared helpers in one singleton: fragment navigation that wraps arguments in
 * a Bundle and hands the fragment to MainActivity.performTransaction or a fragment manager,
 * toolbar and update-banner setup, Glide image loading with a local-file cache, bitmap and QR code
 * building, runtime permission checks, date and distance formatting, and back-office requests
 * wrapped in listener objects. Most helpers read the global App.instance for preferences,
 * database, back office and main activity, so App must be initialised before any of them runs.
 * showUpdateDialog writes the UPDATE_PRIORITY preference that both navigationBar variants read
 * back to colour the banner. calculateDistances fills the distances map, and getDistanceString
 * formats entries from it later.
 */
package pt.aldalor.cascaiscidade

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.StrictMode
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.sql.SQLException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlin.math.roundToInt

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascais2021.calendar.CalendarDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.AboutFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardListFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardListFragmentSubCategory
import pt.aldalor.cascaiscidade.lists.small_rows_list.CategoryListFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.DetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragmentSubCategory
import pt.aldalor.cascaiscidade.lists.small_rows_list.SeeAllFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.TagDetailFragment
import pt.aldalor.cascaiscidade.main_menu.CONTACTS_THEME
import pt.aldalor.cascaiscidade.main_menu.More
import pt.aldalor.cascaiscidade.map.Maps
import pt.aldalor.cascaiscidade.photos.selfie.PhotoAddSticker
import pt.aldalor.cascaiscidade.photos.selfie.PhotoGallery
import pt.aldalor.cascaiscidade.photos.selfie.TakeAPhoto
import pt.aldalor.cascaiscidade.selfie.ImagePager
import pt.aldalor.cascaiscidade.user_profile.ConfigurationFragment
import pt.aldalor.cascaiscidade.user_profile.UserProfile
import pt.aldalor.cascaiscidade.user_profile.UserRegister
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView

object Utils {
    /**
     * Module-internal shared state starting at 0. The atomic type lets several threads increment
     * it without lost updates; nothing in this object reads or changes it.
     */
    internal var receivedResponses = AtomicInteger(0)
    /**
     * Module-internal flag starting at true, atomic so that a write from one thread is seen by
     * readers on other threads; nothing in this object reads or changes it.
     */
    internal val success = AtomicBoolean(true)



    /**
     * Renders an item's markup inside a small HTML page that loads the app font from assets and
     * caps image width at the column. An InfoItem takes its markup from htmlEditor and any other
     * Item from description. Null or empty markup hides the view (GONE) instead of loading an
     * empty page, so callers need no check of their own.
     */
    fun setWebview(webView: WebView, item: Item) {
        // The safe-browsing setting exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webView.settings.safeBrowsingEnabled = false

        if (item is InfoItem) {
            val body = if (item.htmlEditor != null && item.htmlEditor.isNotEmpty())
                "<html><head><style type=\"text/css\">" +
                        "@font-face {font-family: MyFont;src: url(\"file:///android_asset/$FONT_PATH\")}" +
                        "body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>" +
                        "${item.htmlEditor}</body></html>"
            else
                null

            if (body != null) {
                webView.visibility = View.VISIBLE
                webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                // With a null base URL the page gets a blank origin, so relative links or image
                // paths in the markup have nothing to resolve against; only absolute URLs and the
                // asset font load.
                webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)
                // Turning off scroll-container behaviour leaves scrolling to the parent layout,
                // which holds the web view together with the rest of the detail page.
                webView.isScrollContainer = false
            } else
                webView.visibility = View.GONE
        } else {
            // Same wrapper as the InfoItem branch, filled from description instead of htmlEditor.
            val body = if (item.description != null && item.description.isNotEmpty()) "<html><head><style type=\"text/css\">" +
                    "@font-face {font-family: MyFont;src: url(\"file:///android_asset/$FONT_PATH\")}" +
                    "body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>" +
                    "${item.description}</body></html>" else null
            if (body != null) {
                webView.visibility = View.VISIBLE
                webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)
                webView.isScrollContainer = false
            } else
                webView.visibility = View.GONE
        }
    }

    /**
     * Each call builds a new empty map, so callers can add entries without affecting other
     * callers.
     */
    fun getAnalyticsMap(): HashMap<String, String> = hashMapOf()

    /**
     * Stores the key with an empty string as its value, e.g. getAnalyticsMap("Open") gives
     * {Open=""}.
     */
    fun getAnalyticsMap(key : String) : HashMap<String, String>
            = getAnalyticsMap(key, "")

    /**
     * Creates a new map and puts the single pair in it; getAnalyticsMap("a", "b") gives {a=b}.
     */
    fun getAnalyticsMap(key : String, value : String): HashMap<String, String> {
        return getAnalyticsMap().also {
            it[key] = value
        }
    }

    /**
     * Sets the toolbar title of the activity and the update warning
     * * **/
    fun navigationBar(activity: Activity, theme: String) {
        // Turns a theme key into the visible title: the contacts constant becomes the localized
        // label, the underscored Ludoteca key gets spaces, and any other theme string is shown
        // unchanged.
        val title = when (theme) {
            CONTACTS_THEME -> activity.getString(R.string.contacts_label)
            "Ludoteca_e_Ludobiblioteca" -> "Ludoteca e Ludobiblioteca"
            else -> theme
        }
        val font = ResourcesCompat.getFont(activity, R.font.mavenpro_bold)
        // The title view is searched inside R.id.toolbar, so the activity layout must contain a
        // toolbar with a title view; if either is missing, the text assignment below throws.
        val titleView = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleView.text = title
        titleView.setTypeface(font, Typeface.BOLD)
        // The title and the back button both trigger onBackPressed, so tapping either one leaves
        // the screen.
        titleView.setOnClickListener { activity.onBackPressed() }
        activity.findViewById<View>(R.id.back_bt).setOnClickListener { activity.onBackPressed() }

        val updateAvailableView = activity.findViewById<TextView>(R.id.update_available)
        // Reads the level last saved by showUpdateDialog. When nothing has been saved yet, the
        // UPDATE_DISABLED default hides the banner.
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE
            // NORMAL and CRITICAL get their own colours. Any other level that is not disabled
            // falls to the else branch and gets the forced-update colour.
            when (updatePriority) {
                UPDATE_NORMAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            // Tapping the banner opens the store page through goToGoogleStore.
            updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        } else {
            updateAvailableView.visibility = View.GONE
        }
    }

    /**
     * Sets the toolbar title inside the given view and the update warning
     * * **/
    @JvmName("navigationBarOfView")
    fun View.navigationBar(theme: String, activity: Activity) = navigationBar(this, theme, activity)

    /**
     * View-based version for fragment layouts. Unlike the activity version, it also maps
     * "image360" to its localized label, has no contacts case, and sets the typeface without the
     * BOLD style. Only the back button inside the toolbar is wired, and the title is not
     * clickable.
     */
    fun navigationBar(v: View, theme: String, activity: Activity) {
        val title = when (theme) {
            "Ludoteca_e_Ludobiblioteca" -> "Ludoteca e Ludobiblioteca"
            "image360" -> activity.getString(R.string.images_360)
            else -> theme
        }
        val font = ResourcesCompat.getFont(activity, R.font.mavenpro_bold)
        val titleView = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        titleView.text = title
        titleView.typeface = font
        // The back button is looked up inside the toolbar of the given view, not in the whole
        // activity, so several fragments on screen each wire their own button.
        v.findViewById<View>(R.id.toolbar).findViewById<View>(R.id.back_bt).setOnClickListener { activity.onBackPressed() }

        // Same banner logic as the activity version, but the update view is found in the given
        // root view.
        val updateAvailableView = v.findViewById<TextView>(R.id.update_available)
        val updatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updatePriority != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE
            when (updatePriority) {
                UPDATE_NORMAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        } else {
            updateAvailableView.visibility = View.GONE
        }
    }

    /**
     * Only the item's id, theme and type go into the arguments, not the item itself. A
     * CalendarItem opens CalendarDetailFragment; every other Item opens InfoDetailFragment.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?, type: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        bundle.putString("type", type)
        var fragment: Fragment = InfoDetailFragment()
        if (item is CalendarItem)
            fragment = CalendarDetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Sends both the id and the whole item as a Parcelable, so DetailFragment receives the data
     * without looking it up by id.
     */
    fun startNewsFragment(activity: MainActivity, item: InfoItem) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putParcelable("item", item)
        val fragment = DetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    fun startFilteredListFragment(activity: MainActivity, itemList: List<InterestPoint>, theme: String?) {
        val bundle = Bundle()
        // putParcelableArrayList needs an ArrayList, and the cast throws ClassCastException if the
        // caller passes a different List implementation, so callers must pass an ArrayList.
        bundle.putParcelableArrayList("itemList", itemList as ArrayList<InterestPoint>)
        // Logs the list size under the "TAMANHO" tag for debugging.
        Log.d("TAMANHO", itemList.size.toString())
        bundle.putString("theme", theme)
        val fragment: Fragment = CardListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * List screen driven by filters rather than a ready list. The category name doubles as the
     * "theme" argument, and the defaults pass tagKey "" and themeID 0 when the caller gives no tag
     * or theme.
     */
    fun startFilteredListFragment(
        activity: MainActivity,
        productCategory: String,
        productCategoryID: Int,
        tagKey: String? = "",
        themeID: Int = 0
    ) {
        val bundle = Bundle()
        bundle.putString("theme", productCategory)
        bundle.putInt("productcategoryID", productCategoryID)
        bundle.putString("tagKey", tagKey)
        bundle.putInt("themeID", themeID)
        val fragment: Fragment = CardListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Opens the subcategory list with only the theme name as its argument.
     */
    fun startFilteredListFragmentSubcategoy(activity: MainActivity, theme: String) {
        val bundle = Bundle()
        bundle.putString("theme", theme)
        val fragment: Fragment = CardListFragmentSubCategory()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Same id and theme arguments as startDetailFragment, but always opens the subcategory detail
     * fragment, whatever the item's subtype.
     */
    fun startDetailFragmentSubCategory(activity: MainActivity, item: Item, theme: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        val fragment: Fragment = InfoDetailFragmentSubCategory()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Reuses CardListFragment with the fixed "image360" theme, the key that navigationBar(v, ...)
     * turns into the localized 360-images title.
     */
    fun startListFragmentImage360(activity: MainActivity) {
        val bundle = Bundle()
        bundle.putString("theme", "image360")
        val fragment: Fragment = CardListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * The tag detail fragment gets only the tag id.
     */
    fun startTagDetail(activity: MainActivity, tag: Tag) {
        val bundle = Bundle()
        bundle.putInt("id", tag.id)
        val fragment: Fragment = TagDetailFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * The theme may be null; it is stored as a null string argument.
     */
    fun startCategoryListFragment(activity: MainActivity, theme: String?) {
        val bundle = Bundle()
        bundle.putString("theme", theme)
        val fragment: Fragment = CategoryListFragment()
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    fun startSeeAllFragment(activity: MainActivity, theme: String, filter: String? = "") {
        val fragment: Fragment = SeeAllFragment()
        val bundle = Bundle()
        // The "filter" key is added only for a non-empty filter, so for null or "" the fragment
        // finds no filter key at all instead of an empty value.
        if (!filter.isNullOrEmpty())
            bundle.putString("filter", filter)
        bundle.putString("theme", theme)
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * The "mapa" flag is always true when the map is opened from here.
     */
    fun startMapFragment(activity: MainActivity) {
        val fragment: Fragment = Maps()
        val bundle = Bundle()
        bundle.putBoolean("mapa", true)
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Opens the settings screen with the theme for its title.
     */
    fun startConfigurationFragment(activity: MainActivity, theme: String) {
        val fragment: Fragment = ConfigurationFragment()
        val bundle = Bundle()
        bundle.putString("theme", theme)
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Opens the about screen with the theme for its title.
     */
    fun startAboutFragment(activity: MainActivity, theme: String) {
        val fragment: Fragment = AboutFragment()
        val bundle = Bundle()
        bundle.putString("theme", theme)
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * Formats doubles with up to two decimals, other values as text
     * * **/
    fun format(number: Any?): String {
        // The "0.0#" pattern keeps one to two decimals: 3.0 gives "3.0", 3.14159 gives "3.14", 2.5
        // gives "2.5". Digits and separator follow the default locale, so a Portuguese locale
        // gives "3,14". Any other type, including Float, uses toString, and null gives "null".
        return if (number is Double) DecimalFormat("0.0#").format(number) else number.toString()
    }

    /**
     * Creates a QR code bitmap with the given text
     * * **/
    @Throws(WriterException::class)
    fun createQRCode(text: String, activity: Activity): Bitmap? {
        // Asks ZXing for a square QR matrix 130 dp wide, converted to pixels with the activity's
        // density, e.g. 390 px at density 3.0. Each module then becomes one pixel: set modules
        // black, the rest white. ZXing throws IllegalArgumentException for empty text, which this
        // method turns into a null result; other encoding failures propagate as WriterException.
        val result: BitMatrix
        try {
            result = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity), null)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val width = result.width
        val height = result.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // The pixel array is row-major, so each row starts at y times width; with width 390,
            // row 2 starts at index 780.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        // ARGB_8888 stores the opaque black and white values exactly.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, dpToPx(130, activity), 0, 0, width, height)
        return bitmap
    }

    /**
     * Parses html text, with the legacy mode where available
     * **/
    @Suppress("DEPRECATION")
    private fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and later need an explicit mode; LEGACY keeps the spacing between block
            // elements that the older single-argument call produces.
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            // Before API 24 only the single-argument form exists, so the deprecation warning is
            // suppressed for this branch.
            Html.fromHtml(html)
        }

    /**
     * Use this to get data from bd of model Tag
     * * **/
    fun getValueFromTags(tags: ForeignCollection<Tag>?, id: Int): Tag? {
        // Linear scan that returns the first tag whose id matches. A null collection or no match
        // both give null.
        tags?.forEach { if (it.id == id) return it }
        return null
    }

    /**
     * Use this to get data from bd of model Image
     * * **/
    fun getValueFromImages(images: ForeignCollection<Image>?, id: Int): Image? {
        // Same scan over images: the first image with the id, or null when the collection is null
        // or has no match.
        images?.forEach { if (it.id == id) return it }
        return null
    }

    /**
     * get the youtube Id from youtube link.
     * */
    fun getYoutubeIdFrom(youtubeLink: String): String? {
        // The greedy leading ".*" makes the match start after the last "v=" in the text. The id
        // then runs up to the next &, ?, backslash or slash, so "...watch?v=abc123&t=10" gives
        // "abc123". Links with no "v=" parameter give null.
        val pat = Pattern.compile("^.*v=([^&?\\\\/]+).*$")
        val m = pat.matcher(youtubeLink)
        return if (m.find()) m.group(1) else null
    }

    /**
     * Use this to start youtube applications with full screen only
     * * **/
    fun startYoutubeWithFullscreenMainMenu(activity : Activity, value : String?, videoButton: ImageView) {
        // With no link, or a link without an id, the button is hidden, so it is visible only when
        // there is something to play.
        if (value.isNullOrEmpty())
            videoButton.visibility = View.GONE
        else {
            val idVideo = getYoutubeIdFrom(value)

            if (idVideo.isNullOrEmpty())
                videoButton.visibility = View.GONE
            else {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener {

                    // Arguments after the video id: start at 0 ms, autoplay on, lightbox off, so
                    // the video plays full screen in the standalone player.
                    val intent = YouTubeStandalonePlayer.createVideoIntent(activity, "Your Api Key Goes Here", idVideo, 0, true, false)
                    try {
                        activity.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        // When no activity can play the intent, the exception is only logged and
                        // the tap has no visible effect.
                        ex.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Use this to start youtube applications with options. Can be with fullscreen mode or normal mode
     * * **/
    fun startYoutubeWithFullscreenOption(activity : Activity,value : String?, videoButton: ImageView, videoButtonParent: View) {
        // Unlike the main-menu version, the button stays visible and switches to the inactive icon
        // when there is no playable id. The click listener goes on the parent view, so the whole
        // area reacts to taps.
        if (value.isNullOrEmpty())
            videoButton.setImageResource(R.drawable.loud_inactive)
        else {
            val idVideo = getYoutubeIdFrom(value)

            if (idVideo.isNullOrEmpty())
                videoButton.setImageResource(R.drawable.loud_inactive)
            else {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
                    builder.setTitle(activity.getString(R.string.select_video_mode))
                    // The chosen index decides the player: 0 opens the watch page with
                    // ACTION_VIEW, handled by any app or browser that accepts it, and any other
                    // index opens the standalone full-screen player.
                    builder.setItems(videoModeChoices){ dialog, which ->
                        try {
                            /** value 0 -> Normal mode Youtube,Value 1 -> fullscreen mode Youtube **/
                            if(which == 0){
                                val intent =Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$idVideo"))
                                activity.startActivity(intent)
                            }else{
                                val intent =YouTubeStandalonePlayer.createVideoIntent(activity, "Your Api Key Goes Here", idVideo, 0, true, false)
                                activity.startActivity(intent)
                            }

                        } catch (ex: ActivityNotFoundException) {
                            ex.printStackTrace()
                            // When no app can handle either intent, the user gets a toast instead
                            // of a silent failure.
                            Toast.makeText(activity,R.string.youtube_app,Toast.LENGTH_SHORT).show()
                        }

                    }
                    val dialog = builder.create()
                    // The dialog's window attributes are adjusted for multi-window mode before the
                    // dialog is shown; when the window is null, this step is skipped.
                    dialog.window?.let { MultiWindowSupport.setMode(it.attributes, activity) }

                    dialog.show()
                }
            }
        }
    }

    /**
     * for the slider to create a new view with the image
     * * **/
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView  {
        // A null image gets the not-found drawable. A non-null image with a null or empty
        // sourceLink gets neither a URL nor a drawable, so that slider shows no picture.
        val simpleSlider = DefaultSliderView(context)
        if (image != null) {
            val sourceLink = image.sourceLink
            if (sourceLink != null && sourceLink.isNotEmpty())
                // The not-found drawable serves both while loading and on failure.
                simpleSlider.setUrl(sourceLink, R.drawable.image_not_found, R.drawable.image_not_found)
        } else
            simpleSlider.image(R.drawable.image_not_found)

        // CenterCrop fills the slider and cuts the overflow; CenterInside shows the whole picture,
        // leaving empty bands if needed.
        if (centerCrop) simpleSlider.scaleType = BaseSliderView.ScaleType.CenterCrop
        else simpleSlider.scaleType = BaseSliderView.ScaleType.CenterInside

        return simpleSlider
    }

    /**
     * for the slider to create a new view with the image in the form of url
     * * **/
    fun newSlider(context: Context, imageUrl: String?, centerCrop: Boolean): BaseSliderView  {
        val simpleSlider = DefaultSliderView(context)
        // Plain let, not ?.let, so the block also runs for null and does the null and empty check
        // itself, falling back to the not-found drawable.
        imageUrl.let {
            if (it != null && it.isNotEmpty()) simpleSlider.setUrl(it, R.drawable.image_not_found, R.drawable.image_not_found)
            else simpleSlider.image(R.drawable.image_not_found)
        }

        if (centerCrop) simpleSlider.scaleType = BaseSliderView.ScaleType.CenterCrop
        else simpleSlider.scaleType = BaseSliderView.ScaleType.CenterInside

        return simpleSlider
    }

    /**
     * Load image in imageView through Glide. If goToFullscreen is true adds an on click listener in the image to call the fullscreen page.
     * The imageView will be hidden if hideIfNullImage is true and there is no image
     * @param fragment the fragment the image loads for
     * @param imageView reference
     * @param item the item with image link
     * @param goToFullscreen if can go to fullscreen page
     * @param hideIfNullImage if should hide the imageView if null
     * @param isCircle to crop in circle
     **/
    @Throws(SQLException::class)
    fun fillImageView(
        fragment: Fragment,
        imageView: ImageView,
        item: Any?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        // Finds the first image stored for the item; lookupFirstImageFor is the call that can
        // throw the declared SQLException. Glide.with(fragment) ties the request to the fragment's
        // lifecycle, so the load stops when the fragment is destroyed.
        val image = App.instance.database.lookupFirstImageFor(item)

        if (image != null) {
            //Common settings for ImageView
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            // Circle crop is used for round avatars and center crop for everything else; both
            // modify the options object before it is applied below.
            if (isCircle)
                options.circleCrop()
            else
                options.centerCrop()
            Glide.with(fragment)
                .load(image.sourceLink)
                .apply(options)
                .into(imageView)

            if (goToFullscreen) {
                imageView.setOnClickListener {
                    // Opens ImagePager on top of whatever fragment is currently in main_container,
                    // passing a one-element list with this image under "imageArray".
                    Utils.createFragment(App.instance.mainActivity.supportFragmentManager.findFragmentById(R.id.main_container), ImagePager().also { imagePagerFragment ->
                        imagePagerFragment.arguments = bundleOf("imageArray" to mutableListOf(image))
                    })
                }
            }
            imageView.visibility = View.VISIBLE
        } else {
            // When there is no image and hiding is requested, circle views become INVISIBLE and
            // keep their space in the layout, while other views become GONE and collapse. Without
            // hiding, the not-found drawable is shown.
            if (hideIfNullImage) {
                if (isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            }
            else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }

    }


    /**
     * Load image in imageView through Glide. If goToFullscreen is true adds an on click listener in the image to call the fullscreen page.
     * The imageView will be hidden if hideIfNullImage is true and there is no image
     * @param fragment the fragment the image loads for
     * @param imageView reference
     * @param imagelink the image link
     * @param goToFullscreen if can go to fullscreen page
     * @param hideIfNullImage if should hide the imageView if null
     * @param isCircle to crop in circle
     **/
    @Throws(SQLException::class)
    fun fillImageViewRatting(
        fragment: Fragment,
        imageView: ImageView,
        imagelink: String?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        // Same flow as fillImageView, but it takes the link directly: null or "" counts as no
        // image, and the placeholder is the user drawable instead of not-found.
        if (imagelink == null || imagelink == "") {
            if (hideIfNullImage) {
                if (isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            }
            else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }

        } else {
            //Common settings for ImageView
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.user)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            if (isCircle)
                options.circleCrop()
            else
                options.centerCrop()
            Glide.with(fragment)
                .load(imagelink)
                .apply(options)
                .into(imageView)

            if (goToFullscreen) {
                imageView.setOnClickListener {
                    // Here "imageArray" holds the link string rather than an Image object, so
                    // ImagePager receives a list of String from this call.
                    Utils.createFragment(App.instance.mainActivity.supportFragmentManager.findFragmentById(R.id.main_container), ImagePager().also { imagePagerFragment ->
                        imagePagerFragment.arguments = bundleOf("imageArray" to mutableListOf(imagelink))
                    })
                }
            }
            imageView.visibility = View.VISIBLE
        }

    }

    @Throws(SQLException::class)
    fun fillImageViewSelfie(activity : Activity, imageView: ImageView, item: Any, goToFullscreen: Boolean) {
        // Looks for a local copy first. When the saved path exists on disk, the file is shown.
        // Otherwise the bitmap is downloaded, shown, written to internal storage, and its path is
        // recorded against the sourceLink so the next call finds the file. Both path and
        // sourceLink must be non-null, or the not-found drawable is shown.
        val  image = App.instance.database.lookupFirstImageFor(item)

        if (image?.path != null && image.sourceLink != null) {
            // The double-bang is covered by the null check on path just above.
            val imageLocal = getImageFile(image.path!!)

            if (imageLocal != null) {
                Glide.with(activity)
                    .load(imageLocal)
                    .apply(RequestOptions().centerInside().dontAnimate().placeholder(R.color.white))
                    .into(imageView)
            } else {
                Glide.with(activity).asBitmap()
                    .load (image.sourceLink)
                    .apply(RequestOptions().priority(Priority.HIGH).placeholder(R.color.white).dontAnimate())
                    .into(object : SimpleTarget<Bitmap>() {
                        // Glide calls this on the main thread once the download finishes, so the
                        // view update, file write and database update below all run there.
                        override fun onResourceReady(bitmap: Bitmap, transitionIn: Transition<in Bitmap>?) {
                            imageView.setImageBitmap(bitmap)

                            // The image's id becomes the file name with an empty extension, so
                            // JPEG is used and each image keeps its own file.
                            var imagepath: String? = saveToInternalStorage(activity,bitmap,image.id.toString(),"")

                            // saveToInternalStorage returns a path even when writing failed.
                            // Passing it through getImageFile turns a missing file into a null
                            // path, which is then what gets stored.
                            imagepath = getImageFile(imagepath!!)?.absolutePath

                            // Records the local path against the source link, so the next call for
                            // this image takes the local-file branch above.
                            App.instance.database.picturesDao.addPathLocalInPicturesTable(imagepath,image.sourceLink)
                        }

                    })
            }

            // The cast assumes a FragmentActivity; fullscreen opens ImagePager over the fragment
            // in main_container with this image.
            if (goToFullscreen) {
                imageView.setOnClickListener {
                    Utils.createFragment((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_container), ImagePager().also { imagePagerFragment ->
                        imagePagerFragment.arguments = bundleOf("imageArray" to mutableListOf(image))
                    })
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    @Throws(SQLException::class)
    fun fillPublicity(activity: Activity ,imageView: ImageView, publicityItem: Publicity, goToFullscreen: Boolean) {

        // Without an image URL the not-found drawable is shown and no click behaviour is added.
        if (publicityItem.geturlImage() != null) {
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .dontAnimate()
                .placeholder(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()
            // The load is skipped when the activity is already finishing, so Glide never starts a
            // request for an activity that is going away.
            if (!activity.isFinishing)
                Glide.with(activity)
                    .load(publicityItem.geturlImage())
                    .apply(options)
                    .into(imageView)


            if (goToFullscreen) {
                imageView.setOnClickListener {
                    // The popup only works inside MainActivity, because it needs MainActivity's
                    // fragment lookup; taps elsewhere do nothing.
                    if (activity !is MainActivity)
                        return@setOnClickListener
                    // Transparent full-screen dialog that closes on back or on a touch outside its
                    // content.
                    val dialog = Dialog(activity, R.style.Theme_Transparent)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.setCancelable(true)
                    dialog.setContentView(R.layout.dialog_publicity)
                    // A null url makes this cast throw when the image is tapped, before the dialog
                    // is shown.
                    val url = publicityItem.url as String
                    dialog.findViewById<View>(R.id.webview).setOnClickListener {
                        // Tapping the web view area opens WebviewSimple with the publicity URL on
                        // top of the current fragment, then closes the popup so it is not left
                        // over the new page.
                        activity.createFragment(activity.getFragmentById(MainActivity.currentFragmentId, true),
                            WebviewSimple().also { fragment ->
                                fragment.arguments = bundleOf("URL" to url)
                            })

                        dialog.dismiss()
                    }

                    dialog.show()
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Creates the camera folder if it doesn't exist
     * * **/
    fun fixMediaDir() {
        // Ensures DCIM/Camera exists under the external storage root; mkdirs failing is ignored,
        // and callers see the result only when they try to write there.
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaStorageDir = File(sdcard, "DCIM/Camera")
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
        }
    }

    /**
     * Use to check text has a link
     * * **/
    fun canOpenLink(potentialUrl : String?) : Boolean {
        // matches() needs the whole text to be a URL, so a bare host name without a scheme can
        // pass while a sentence that contains a URL fails. Null gives false.
        return potentialUrl != null && Patterns.WEB_URL.matcher(potentialUrl).matches()
    }

    /**
     * Returns the file at path, or null if it doesn't exist
     * * **/
    fun getImageFile(path: String): File? {
        // Only existence is checked, so a directory path also returns a non-null File.
        val file = File(path)
        if (!file.exists()) return null
        return file
    }

    /**
     * Use to resize sliderpageindicator
     * * **/
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        // The selected and unselected dots get the same size, so the indicator does not grow when
        // the page changes.
        slider.pagerIndicator.setDefaultSelectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
        slider.pagerIndicator.setDefaultUnselectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
    }

    /**
     * Converts dp to pixels
     * * **/
    fun dpToPx(dp: Int, context: Context?): Int {
        // A null context gives density 0, so the result is 0. Math.round rounds half up: 130 dp at
        // density 3.0 gives 390 px, and 1 dp at 2.625 gives 3.
        val density: Float = context?.resources?.displayMetrics?.density ?: 0F
        return Math.round(dp.toFloat() * density)
    }

    /**
     * Use to get orientation original image
     * * **/
    fun getCameraPhotoOrientation(context: Context, imageUri: Uri, imagePath: String): Int {
        // Reads the EXIF orientation tag from the file at imagePath; the URI only receives a
        // change notification first. Only the three pure rotations map to degrees. Normal, flipped
        // or transposed values and any exception, such as a missing file, give 0.
        var rotate = 0
        try {
            context.contentResolver.notifyChange(imageUri, null)
            val imageFile = File(imagePath)

            val exif = ExifInterface(imageFile.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            }

            Log.i("RotateImage", "Exif orientation: $orientation")
            Log.i("RotateImage", "Rotate value: $rotate")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }

    /**
     * Use to get rotate bitmap
     * * **/
    fun rotateBitmap(bMap: Bitmap, orientation: Int): Bitmap {
        // A non-zero angle rotates with a matrix and bilinear filtering, which swaps width and
        // height for 90 and 270. An angle of 0 scales to the same size, so the caller always gets
        // back a bitmap of the expected orientation.
        Log.d("Time", "Rotate init" + System.currentTimeMillis())
        return if (orientation != 0) {
            val matrix = Matrix().also { it.postRotate(orientation.toFloat()) }
            Bitmap.createBitmap(bMap, 0, 0, bMap.width, bMap.height, matrix, true)
        } else {
            Bitmap.createScaledBitmap(bMap, bMap.width, bMap.height, true)
        }
    }

    /**
     * Removes the html tags from text
     * * **/
    fun stripHtml(html: String): String {
        // toString drops all spans and keeps the decoded text, e.g. "<b>Hi</b> &amp; bye" becomes
        // "Hi & bye"; block tags can leave extra newlines.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    /**
     * Use to get value insample size
     * * **/
    fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        // outWidth and outHeight are only set after a decode with inJustDecodeBounds, so callers
        // must run that first.
        val width = options.outWidth
        var inSampleSize = 1

        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                && halfWidth / inSampleSize > reqWidth
            ) {
                // Doubles while half the size, divided by the current factor, still exceeds both
                // requests. For 4000x3000 requested at 1000x750: halves are 2000x1500, factor 1
                // passes, factor 2 gives 1000 which is not greater than 1000, so the result is 2
                // and the decoded image is 2000x1500.
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Use to resize bitmap
     * * **/
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        val matrix = Matrix()
        var result: Bitmap? = null
        if (source != null) {
            // FILL scales each axis on its own, so the aspect ratio is not kept: 400x200 into
            // 100x100 scales x by 0.25 and y by 0.5.
            matrix.setRectToRect(RectF(0F, 0F, source.width.toFloat(), source.height.toFloat()), RectF(0F, 0F, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            result = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            // The source is recycled, so callers must not draw or reuse it after this call. A null
            // source gives null.
            source.recycle()
        }
        return result
    }

    /**
     * Use to show dialog
     * * **/
    fun getDialog(activity : Activity, message: String, clickListener: DialogInterface.OnClickListener): AlertDialog.Builder {
        // The dialog is shown here, before returning; calling show on the returned builder creates
        // a second dialog. It cannot be cancelled, so the OK button is the only way out.
        val builder = AlertDialog.Builder(activity)

        with(builder)
        {
            setMessage(message).setTitle("Aviso").setPositiveButton("Ok", clickListener).setCancelable(false)
            show()
        }

        return builder
    }

    /**
     * Use to show dialog
     * * **/
    fun showDialog(activity : Activity, message: String, flag: Int): AlertDialog.Builder {
        // The flag and activity go to ShowDialogClickListener, which handles the OK tap.
        return getDialog(activity, message, ShowDialogClickListener(flag, activity))
    }


    /**
     * Use this to change the background of the top bar
     * * **/
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        // rootView must contain the top bar, arrow, title and separator views; a missing
        // background view makes the alpha reads below throw.
        val elevationView = rootView.findViewById<View>(R.id.topBarBg)
        val toolBarCenterIcon = rootView.findViewById<ImageView>(R.id.topbar_arrow)
        val toolBarTitle = rootView.findViewById<TextView>(R.id.title)
        if (elevationView != null) {
            elevationView.alpha = alpha
        }

        // At or above MAX_VISIBILITY_TOP_BAR the separator line appears below the bar; lower
        // alphas hide it.
        if (elevationView.alpha >= MAX_VISIBILITY_TOP_BAR) {
            val separator = rootView.findViewById<View>(R.id.toolbar_separator)
            separator.visibility = View.VISIBLE
        } else {
            val separator = rootView.findViewById<View>(R.id.toolbar_separator)
            separator.visibility = View.GONE
        }
        // Above 0.6 the arrow and title turn green (42, 161, 77) so they stay readable on the
        // mostly opaque bar; at 0.6 or below they stay white over the content. For example, alpha
        // 0.7 gives green and 0.5 gives white.
        if (elevationView.alpha > .6f) {
            toolBarCenterIcon.setColorFilter(Color.argb(255, 42, 161, 77))
            toolBarTitle.setTextColor(Color.argb(255, 42, 161, 77))
        } else {
            toolBarCenterIcon.setColorFilter(Color.argb(255, 255, 255, 255))
            toolBarTitle.setTextColor(Color.argb(255, 255, 255, 255))
        }
    }


    /**
     * Returns true if all the permissions were granted
     * **/
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        // Any denied entry makes the result false. An empty array returns true.
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }


    /**
     * Opens the app details in the device settings
     * **/
    fun startInstalledAppDetailsActivity(context: Activity?) {
        // A null activity starts nothing.
        if (context == null) {
            return
        }

        val intent = Intent()

        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + context.packageName)
        // New task, no history and excluded from recents: the settings screen opens on its own
        // task and is not kept when the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    /**
     * Checks the storage permissions and requests the missing ones
     * * **/
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        // activity!! throws if the fragment is not attached. A false result means the request
        // dialog was started, not that the user refused; the answer arrives later in the
        // fragment's onRequestPermissionsResult with STORAGE_PERMISSIONS.
        val writeExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (writeExternalStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readExternalStoragePermission == PackageManager.PERMISSION_DENIED){
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // Only the missing permissions are requested, so when write is granted and read is not,
        // the dialog asks for read alone.
        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), STORAGE_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Checks the calendar permissions and requests the missing ones
     * * **/
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        // Same flow for calendar read and write, answered under CALENDAR_PERMISSIONS; true only
        // when both are already granted.
        val writeCalendarPermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.WRITE_CALENDAR)
        val readCalendarPermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.READ_CALENDAR)

        val listPermissionsNeeded = ArrayList<String>()
        if (writeCalendarPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_CALENDAR)
        }
        if (readCalendarPermission == PackageManager.PERMISSION_DENIED){
            listPermissionsNeeded.add(android.Manifest.permission.READ_CALENDAR)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), CALENDAR_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Checks the location permission and requests it if missing
     * * **/
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        // requireActivity throws IllegalStateException when detached. Only fine location is
        // checked and requested, under LOCATION_PERMISSIONS.
        val accessFineLocationPermission =
            ContextCompat.checkSelfPermission(fragment.requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()
        if (accessFineLocationPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), LOCATION_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Use to check that the service is running
     * * **/
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        // Compares fully qualified class names against every running service the system reports;
        // the manager cast assumes the service is available.
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Checks the storage permissions and requests the missing ones with the given request code
     * * **/
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        // Activity version with a caller-chosen request code; the answer goes to the activity's
        // onRequestPermissionsResult with that code.
        val writeExternalStoragePermission =
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readExternalStoragePermission =
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (writeExternalStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readExternalStoragePermission == PackageManager.PERMISSION_DENIED){
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            activity.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }
        return true
    }

    /**
     * Checks the camera and location permissions and requests the missing ones
     * * **/
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        // Camera plus fine location for photo capture, requested together under PHOTO_PERMISSIONS.
        val cameraPermission =
            ContextCompat.checkSelfPermission(fragment.requireActivity(), android.Manifest.permission.CAMERA)
        val accessLocationPermission =
            ContextCompat.checkSelfPermission(fragment.requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }
        if (accessLocationPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Checks the camera and storage permissions and requests the missing ones
     * * **/
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        // Camera, write and read storage, all requested in one dialog under PHOTO_PERMISSIONS;
        // true only when all three are already granted.
        val cameraPermission =
            ContextCompat.checkSelfPermission(fragment.requireActivity(), android.Manifest.permission.CAMERA)
        val writeExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }

        if (writeExternalStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readExternalStoragePermission == PackageManager.PERMISSION_DENIED){
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Use to hide device keyboard
     * * **/
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // check if no view has focus:
        val currentFocusedView = activity.currentFocus
        // With nothing focused, a new unattached View stands in, whose window token is null, so
        // there is no null view to dereference.
        inputManager.hideSoftInputFromWindow((currentFocusedView ?: View(activity)).windowToken, 0)
    }

    /**
     * Use to valid email
     * * **/
    fun validEmail(email: String): Boolean {
        val matcher = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
            .matcher(email)

        return matcher.find()
    }

    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val cameraPermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.CAMERA)
        val writeExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readExternalStoragePermission =
            ContextCompat.checkSelfPermission(fragment.activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }

        if (writeExternalStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readExternalStoragePermission == PackageManager.PERMISSION_DENIED){
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }
        return true
    }

    /**
     * Use to show image of glide
     * * **/
    fun loadImageGlide(imageView : ImageView, loading : ProgressBar, image: Image) {
        // Both targets are built up front. A local file at image.path goes to ShowImageTarget;
        // otherwise the remote bitmap goes to SaveAndShowImageTarget, which also receives the
        // image. The progress bar is handed to both targets.
        val showTarget = ShowImageTarget(imageView, loading)

        val saveAndShowTarget = SaveAndShowImageTarget(imageView, loading, image)

        // The existence check runs again when the load starts, so a file deleted in between makes
        // Glide fail rather than switch to the network.
        if (getImageFile(image.path) != null)
            Glide.with(imageView.context)
                .load(getImageFile(image.path))
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(showTarget)
        else
            Glide.with(imageView.context)
                .asBitmap()
                .load(image.sourceLink)
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(saveAndShowTarget)
    }

    /**
     * Use to do back office process in background
     * * **/
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {
        // One wrapper listener is shared by every request started for this theme, so
        // BackOfficeRequestsListener sees all of their responses.
        val listenerInfo : Listener<Any> = BackOfficeRequestsListener(listener)

        // Info items are always requested, with arguments 0 and 100.
        App.instance.backOffice.getInfos(listenerInfo, theme, 0, 100)

        // Interest points are added only when the theme equals the localized "locais" string, and
        // tags only for "desafios". The comparison uses resource strings, so the theme must be in
        // the same language as the app's resources.
        if (theme == App.instance.mainActivity.resources.getString(R.string.locais)) {
            App.instance.backOffice.getInterestPoints(listenerInfo, 0, 100, theme)
        }
        if (theme == App.instance.mainActivity.resources.getString(R.string.desafios)) {
            App.instance.backOffice.getTags(listenerInfo, 0, 100)
        }
    }

    /**
     * Use to show dialog login needed in back office
     * * **/
    fun showLoginNeededDialog(current: Fragment) {
        // Framework dialog with a single OK button that only dismisses it; back cannot close it.
        android.app.AlertDialog.Builder(current.activity)
            .setMessage(current.getString(R.string.login_needed))
            .setPositiveButton(current.getString(R.string.ok), null)
            .setCancelable(false)
            .show()
    }

    /**
     * Use to do animation and check if the user can like item in back office
     * * **/
    fun likeItem(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: InfoItem) {
        // A stored "UserId_" of -1 means nobody is logged in, and only the login dialog appears.
        val userId = App.instance.preferences.getInt("UserId_", -1)
        if (userId == -1)
            showLoginNeededDialog(fragment)
        else {
            // The log line runs a database lookup only to print whether the user already likes the
            // item.
            Log.d("userliked", "${userLikesItem(item)}")

            // The pulse animation and filled heart appear at once, before the server answers;
            // InfoItemLikeListener receives the views, item and user so it can update them when
            // the response arrives.
            likeIcon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse))
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)

            App.instance.backOffice.postItemLike(InfoItemLikeListener(likesNum, likeIcon, item, userId, fragment), userId, item)
        }
    }

    /**
     * Same flow as likeItem for interest points, posted through postInterestPointLike with
     * InterestPointLikeListener.
     */
    fun likeInterestPoint(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: InterestPoint) {
        val userId = App.instance.preferences.getInt("UserId_", -1)
        if (userId == -1)
            showLoginNeededDialog(fragment)
        else {
            Log.d("userliked", "${userLikesInterestPoint(item)}")

            likeIcon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse))
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)

            App.instance.backOffice.postInterestPointLike(InterestPointLikeListener(likesNum, likeIcon, item, userId, fragment), userId, item)
        }
    }

    /**
     * Use to check if the user likes the item
     * * **/
    fun userLikesItem(item: Item) : Boolean {
        // Logged-out users never count as liking anything; otherwise the database is asked about
        // this user and item.
        val userId = App.instance.preferences.getInt("UserId_", -1)
        return if (userId != -1)
            App.instance.database.userLikesItem(item, userId)
        else
            false
    }

    /**
     * Use to check if the user likes the item without logged in on the app
     * * **/
    fun experienceUserLikesItem(item: InfoItem) : Boolean {
        // Likes without login are kept in the "userPoiLikes" string set as ids in text form, e.g.
        // id 42 is stored as "42".
        return App.instance.preferences.getStringSet("userPoiLikes", mutableSetOf())!!.contains(item.id.toString())
    }

    /**
     * Use to check if the user likes the interest point
     * * **/
    fun userLikesInterestPoint(item: InterestPoint) : Boolean {
        val userId = App.instance.preferences.getInt("UserId_", -1)
        return if (userId != -1)
            App.instance.database.userLikesInterestPoint(item, userId)
        else
            false
    }

    fun isOnline(context : Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A network that is only connecting also counts as online. This says a network exists, not
        // that the internet answers; isInternetAvailable adds a live probe for that.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    fun getImageBase64(bitmap: Bitmap): String {
        //bitmap to byte[]
        var byteArrayBitmapStream = ByteArrayOutputStream()

        // Starts at quality 100 and lowers it by 15 until the JPEG fits MB_3: 100, 85, 70, and so
        // on. Each retry re-encodes from the original bitmap, so losses do not add up across
        // rounds.
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream)

        // lower the quality until the image fits the size limit
        while (byteArrayBitmapStream.size() > MB_3) {
            byteArrayBitmapStream = ByteArrayOutputStream()
            quality -= 15
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream)
        }

        val bytes = byteArrayBitmapStream.toByteArray()

        // DEFAULT adds line breaks inside the Base64 text, so the receiver must accept wrapped
        // Base64.
        val encoded: String = Base64.encodeToString(bytes, Base64.DEFAULT)

        return encoded
    }

    //Save to Internal Storage
    fun saveToInternalStorage(
            context: Context,
            bitmapImage: Bitmap,
            name: String,
            extension: String
    ): String {
        // getDir creates the folder in app-private storage when it is missing; the platform names
        // it with an "app_" prefix.
        val cw = ContextWrapper(context)

        // imageDir folder in the app private data
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        //Create imageDir
        val mypath = File(directory, "image_$name.$extension")

        var fos: FileOutputStream? = null

        try {
            // Append is false, so a file with the same name is overwritten. Name "42" with
            // extension "" gives "image_42.", written as JPEG.
            fos = FileOutputStream(mypath, false)

            // Use the compress method to save the image
            // if the name is the same, the current file will be recreated
            when (extension) {
                "png" -> bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
                else -> bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: Exception) {
            // Write errors are only logged. The path is returned even when nothing was written, so
            // callers must check that the file exists, as fillImageViewSelfie does through
            // getImageFile.
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return mypath.absolutePath
    }

    /**
     * Height comes before width in the parameters. The larger scale factor makes the image cover
     * the whole target, and the overflow is cut evenly on both sides.
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height
        // For 400x200 into 100x100: scale is max(0.25, 0.5) = 0.5, giving 200x100, left -50 and
        // top 0, so 50 px are cut from each side.
        val scale = Math.max(newWidth / sourceWidth.toFloat(), newHeight / sourceHeight.toFloat())

        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight
        val left = (newWidth - scaledWidth) / 2f
        val top = (newHeight - scaledHeight) / 2f

        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.config)
        Canvas(dest).drawBitmap(source, null as Rect?, targetRect, null as Paint?)
        return dest
    }

    /**
     * The output is 8 px larger on each axis, so the circle and its border sit 4 px in from every
     * edge. For a 100x60 bitmap: 108x68 output, centre (54, 34), radius 30.
     */
    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {
        val iWidth = bitmap.width
        val iHeight = bitmap.height

        val halfHeight = iHeight / 2
        val halfWidth = iWidth / 2

        val radius = Math.min(halfHeight, halfWidth)

        val margin = 8

        val output = Bitmap.createBitmap(iWidth + margin, iHeight + margin, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true

        val canvas = Canvas(output)

        // Starts from fully transparent pixels, so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0)

        paint.style = Paint.Style.FILL

        canvas.drawCircle(
                halfWidth.toFloat() + margin / 2,
                halfHeight.toFloat() + margin / 2,
                radius.toFloat(),
                paint
        )

        // only keep the bitmap inside the circle
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        // Under SRC_IN the bitmap is kept only where the circle was drawn. It is offset by 4 px so
        // it lines up with the circle's centre.
        canvas.drawBitmap(bitmap, margin / 2.toFloat(), margin / 2.toFloat(), paint)

        // The transfer mode is cleared so the border stroke below draws normally.
        paint.xfermode = null

        // white border around the circle
        paint.style = Paint.Style.STROKE
        // With a null context the border keeps Paint's default black, and dpToPx gives 0, which
        // Android draws as a one-pixel hairline.
        if (context != null)
            paint.color = context.resources.getColor(android.R.color.white)
        paint.strokeWidth = dpToPx(1, context).toFloat()

        canvas.drawCircle(
                halfWidth.toFloat() + margin / 2,
                halfHeight.toFloat() + margin / 2,
                radius.toFloat(),
                paint
        )

        return output
    }

    /**
     * Use this to check if item has coordinates
     * @param item the item with coordenates.
     * @return true if the latitude and longitude is not null or empty
     * **/
    fun itemHasValidCoordinates(item: InterestPoint) : Boolean {
        // Checks only that both strings are present and non-empty; a value that is not a number,
        // such as "abc", still passes.
        val latitude 			= item.latitude
        val longitude 			= item.longitude
        return 	!(latitude == null || latitude.isEmpty() ||
                longitude == null || longitude.isEmpty())
    }

    /**
     * Use to resize image
     * @param image original Bitmap
     * @param maxWidth max width
     * @param maxHeight max height
     * **/
    fun resizeMaxWidth(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // A zero or negative bound returns the original bitmap unchanged.
        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            // Bounds wider than the image keep maxHeight and derive the width; otherwise they keep
            // maxWidth and derive the height. For example, a 1000x100 bitmap in 200x100 bounds
            // gives 200x20.
            if (ratioMax > ratioBitmap) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            // Bitmaps smaller than the bounds are scaled up too: 50x50 in 200x100 gives 100x100.
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        }
        return image
    }


    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            // Any installed package resolves; NameNotFoundException means it is missing, and the
            // method returns false.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)

            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        // Any result other than SUCCESS returns false. When the user can fix it, the error dialog
        // is shown with PLAY_SERVICES_RESOLUTION_REQUEST, so the outcome comes back to the
        // activity's result callback.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(
                    activity, result,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            }
            return false
        }
        return true
    }

    fun isInternetAvailable(context : Context): Boolean {
        var isConnected = false
        // Without a network, the method returns false at once, with no probe.
        val connected = isOnline(context)
        if (connected) {
            // StrictMode is relaxed on the calling thread because the probe below does blocking
            // network I/O; the thread's own policy is put back before this call returns.
            val policy = StrictMode.getThreadPolicy()
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            return try {
                // The probe address can be overridden through a system property; otherwise the
                // built-in default is used.
                val url = URL(System.getProperty("connectivity.probe.url", "http://clients3.google.com/generate_204"))
                val urlc = url.openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android")
                urlc.setRequestProperty("Connection", "close")
                // Connect and read timeouts of 1.5 s each, so the calling thread can block for
                // about 3 s at most.
                urlc.connectTimeout = 1500
                urlc.readTimeout = 1500
                urlc.connect()
                // Only an empty 204 reply counts as internet. A portal page that answers 200 with
                // content gives false, and so does any exception, because isConnected is still
                // false.
                isConnected = urlc.responseCode == 204 && urlc.contentLength == 0
                isConnected
            } catch (e: Exception) {
                isConnected
            } finally {
                StrictMode.setThreadPolicy(policy)
            }
        }
        return false
    }

    fun formatMyHour(time: Long): String {
        val date = Date(time)
        // Formats the epoch milliseconds with the shared hourFormat.
        return hourFormat.format(date)
    }

    @Throws(ParseException::class)
    fun formatMyDate(dateString: String): Date {
        // The shared dateFormat is switched to UTC on every call, so the text is read as UTC and
        // the setting stays for other users of dateFormat. Unparseable text throws ParseException.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }

    /**
     * Moves the view up with an animation
     * * **/
    fun slideUp(view: View) {
        // Moves the view 150 px up, in pixels not dp, over 500 ms.
        val animate = TranslateAnimation(0f, 0f, 0f, -150f)
        animate.duration = 500
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // The translation is not kept after the animation; the view is hidden when it
                // ends, so it looks as if it slid away.
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(animate)
    }

    @Throws(ParseException::class)
    fun formatMyLastUpdate(dateString: String): String {
        // Parses the text as UTC through formatMyDate, then joins the hour and day formats with a
        // space.
        val date = formatMyDate(dateString)
        return hourFormat.format(date) + " " + dayFormat.format(date)
    }

    @Suppress("DEPRECATION")
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        // managedQuery ties the cursor to the activity's lifecycle. The "_data" column must exist
        // or getColumnIndexOrThrow throws, and with no rows moveToFirst fails and getString
        // throws.
        val cursor = context.managedQuery(contentUri, arrayOf("_data"), null, null, null)
        val columnIndex = cursor.getColumnIndexOrThrow("_data")
        cursor.moveToFirst()
        return cursor.getString(columnIndex)
    }

    /**
     * Returns a new image file in the app pictures folder, or null if it can't be created
     * * **/
    fun getOutputMediaFile(type: Int, context: Context): File? {
        // Builds a folder named after the app under the public Pictures directory, creating it
        // when missing.
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            context.resources.getString(R.string.app_name)
        )
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("photo", "APP_PREFERENCES failed to create directory")
            return null
        }
        // Names follow IMG_yyyyMMdd_HHmmss.jpg at one-second resolution, so two calls in the same
        // second get the same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Only type 1 produces a file; every other type gives null.
        if (type == 1) {
            return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        }
        return null
    }

    fun convertToBitmap(data: ByteArray): Bitmap {
        // Decodes the whole array as one image.
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Shows the update warning and, for critical updates, the update dialog
     * @return true if the dialog was prepared for a critical or forced update
     * * **/
    fun showUpdateDialog(
        updateValue: Int,
        activity: Activity,
        updatesListener: (DialogInterface, Int) -> Unit,
        updateAvailableView: TextView
    ): Boolean {
        // The banner's click listener is set whatever the level, so a banner made visible later
        // still opens the store.
        updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        // The previous level is read before the new one is saved, so the comparison below uses the
        // level from the last call.
        val lastUpdatePriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()

        // Disabled hides the banner, and normal shows it in the non-critical colour; neither shows
        // a dialog, and both return false.
        if (updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE
            return false
        }
        if (updateValue == UPDATE_NORMAL) {
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
            return false
        }

        // From here the level is critical or forced: both share the title and the update button,
        // which opens the store.
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(R.string.updates_dialog))
            .setPositiveButton(activity.getString(R.string.update)) { _, _ -> goToGoogleStore(activity) }
        updateAvailableView.visibility = View.VISIBLE
        // Critical offers a continue button that runs the caller's listener. Every other level
        // offers exit, which finishes the activity, leaving the user the choice of updating or
        // leaving.
        if (updateValue == UPDATE_CRITICAL) {
            builder.setMessage(activity.getString(R.string.updates_normal))
            builder.setNegativeButton(activity.getString(R.string.continue_string), updatesListener)
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
        } else {
            builder.setMessage(activity.getString(R.string.updates_forced))
            builder.setNegativeButton(activity.getString(R.string.exit)) { _, _ -> activity.finish() }
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
        }
        // The dialog appears only when the level rose since the last call. The same critical level
        // on the next launch shows just the banner, and the method still returns true.
        if (updateValue > lastUpdatePriority) {
            builder.setCancelable(false).create().show()
        }
        return true
    }

    fun goToGoogleStore(activity: Activity) {
        val preferences: SharedPreferences = App.instance.preferences
        // A STORE_LINK preference overrides the default market link built from the app's package
        // name.
        val storeLink = preferences.getString("STORE_LINK", "market://details?id=" + activity.applicationContext.packageName)
        Log.e("BO", "App package: $storeLink")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        // Reads the deprecated integer versionCode; if the app's own package cannot be found, 1 is
        // returned.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
    }

    /**
     * Gives the view the screen height left by the status bar, bottom navigation, slider and tabs
     * * **/
    fun setContentWithLeftSpace(activity: Activity, view: View) {
        // Needs SCREEN_HEIGHT saved in preferences; with the -1 default nothing changes.
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            // The status bar height comes from the platform's "android" package, and the bottom
            // navigation height from the app's own resources; either one counts as 0 when its
            // identifier is not found.
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (statusBarId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(statusBarId)
            }
            val bottomNavigationId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            var bottomNavigationHeight = 0
            if (bottomNavigationId > 0) {
                bottomNavigationHeight = activity.resources.getDimensionPixelSize(bottomNavigationId)
            }
            // Posting to the main looper applies the height on the UI thread after the current
            // work, so the view already has layout params. For 2000 screen, 168 navigation, 600
            // slider, 144 tabs and 72 status bar, the view gets 1016 px.
            Handler(Looper.getMainLooper()).post {
                view.layoutParams.height = screenHeight - bottomNavigationHeight - sliderHeight - tabHeight - statusBarHeight
                view.requestLayout()
            }
        }
    }

    /**
     * Returns the screen height left by the status bar, bottom navigation, slider and tabs, or -1 if unknown
     * * **/
    fun getLeftSpace(activity: Activity, view: View): Int {
        // Same sum as setContentWithLeftSpace, returned immediately instead of applied; -1 means
        // the screen height was never saved.
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 0
            val bottomNavigationId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            val bottomNavigationHeight = if (bottomNavigationId > 0) activity.resources.getDimensionPixelSize(bottomNavigationId) else 0
            return screenHeight - bottomNavigationHeight - sliderHeight - tabHeight - statusBarHeight
        }
        return -1
    }

    /**
     * Distances of the interest points to the user, by interest point id
     * **/
    val distances = mutableMapOf<Int, Double>()

    /**
     * Use this to calculate the distances of interest points to user location
     * **/
    fun calculateDistances() {
        // Walks every interest point through the DAO iterator. With a usable location, each point
        // gets its distance in metres saved to the database and a rounded display value in the
        // distances map.
        val location = getLastKnownLocation(App.instance.mainActivity)
        val iter = App.instance.database.interestPointsDao.iterator()
        while (iter.hasNext()) {
            val pontoi = iter.next()
            // A null location and the 0,0 location that getLastKnownLocation returns without
            // permission are both treated as having no location, giving 0.0 for every point.
            if (location != null && (location.latitude != 0.0 || location.longitude != 0.0)) {
                val pointLocation = Location("")
                Log.d("Ponto", pontoi.title + " --- " + pontoi.categoryName)
                // Comma decimals are turned into points before parsing, so "38,69" becomes 38.69.
                // Text that is not a number throws NumberFormatException out of the method, and
                // later points are not computed.
                if (pontoi.latitude.contains(",")) {
                    pointLocation.latitude = pontoi.latitude.replace(",", ".").toDouble()
                }
                if (pontoi.longitude.contains(",")) {
                    pointLocation.longitude = pontoi.longitude.replace(",", ".").toDouble()
                }
                if (!pontoi.latitude.contains(",") && !pontoi.longitude.contains(",")) {
                    pointLocation.latitude = pontoi.latitude.toDouble()
                    pointLocation.longitude = pontoi.longitude.toDouble()
                }

                pontoi.distance = getDistance(location, pointLocation).toDouble()
                // The distance in metres is written back to the point's row, one database update
                // per point.
                App.instance.database.interestPointsDao.update(pontoi)

                val distance = getDistance(location, pointLocation)
                // Kilometres round to tenths here: 1234 m gives 12.34, which rounds to 12, so 1.2.
                // Miles multiply the metres, so 1234 m gives about 0.767.
                val distancia = if (App.instance.preferences.getString("Measure", "km") == "mi") {
                    (distance * 0.00062137).toFloat()
                } else {
                    (distance / 100).roundToInt().toFloat() / 10
                }

                // Rounds to one decimal again, which fixes the miles value: 0.767 becomes 0.8.
                distances[pontoi.id] = (distancia * 10).roundToInt() / 10.0

            } else {
                distances[pontoi.id] = 0.0
            }
        }
    }

    /**
     * Use this to showing distance in kilometers or miles
     * @param id is the identification of item value
     * **/
    fun getDistanceString(id : Int) : String {
        // A missing id or 0.0 gives "". Otherwise the number comes with the unit from "Measure",
        // e.g. 1.2 with the default gives "1.2 km".
        distances[id]?.let { distance ->
            return if (distance == 0.0)
                ""
            else
                "${distance} ${App.instance.preferences.getString("Measure", "km")}"
        }

        return ""
    }

    fun getLastKnownLocation(context: Context): Location? {
        // Both coarse and fine location permission must be granted; otherwise a 0,0 location is
        // returned instead of null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val mLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val network_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // the most recent of both locations
            return if ((gps_loc?.time ?: 0L) - (network_loc?.time ?: 0L) > 0L)
                gps_loc
            else
                network_loc
        } else {
            val defaultLoc = Location("")
            defaultLoc.longitude = 0.0
            defaultLoc.latitude = 0.0
            return defaultLoc
        }
    }

    fun getDistance(loc1: Location, loc2: Location): Float {
        // Straight-line distance in metres between the two points.
        return loc1.distanceTo(loc2)
    }


    fun getHora(dateString: String, rss: Boolean): String {
        val inputFormat: SimpleDateFormat
        if (!rss)
            // The Z is a quoted literal, so the text is read in the device time zone, not as UTC;
            // "...T14:05:00.000Z" gives "14:05".
            inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        else
            inputFormat = SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US)
        val outputFormat = SimpleDateFormat("HH:mm")
        return try {
            val date = inputFormat.parse(dateString)
            val cal = Calendar.getInstance()
            cal.time = date
            cal.get(Calendar.HOUR_OF_DAY)
            cal.get(Calendar.MINUTE)
            outputFormat.format(date)
        } catch (e: ParseException) {
            // Text that does not match the chosen pattern gives "".
            e.printStackTrace()
            ""
        }
    }

    fun getDiaSemana(dateString: String): String {
        // Same literal-Z input as getHora, read in the device time zone; the output is the day and
        // a short month name in the device locale, e.g. "05 Mar" in English.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val outputFormat = SimpleDateFormat("dd MMM")
        return try {
            val date = inputFormat.parse(dateString)
            val cal = Calendar.getInstance()
            cal.time = date

            cal.get(Calendar.DAY_OF_WEEK)
            cal.get(Calendar.DAY_OF_MONTH)
            outputFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * getting data for the detail page
     * @param item object info item
     * @return date for detail page
     */
    @Suppress("DEPRECATION")
    fun getDataDetail(item: InfoItem): String {
        // The result has the form "dd MMM yyyy | HH:mm " with a trailing space; on failure it is
        // "".
        var dataS = ""

        val longDateFormat = SimpleDateFormat("dd MMM yyyy")
        val timeFormat = SimpleDateFormat("HH:mm ")

        try {
            // Commas are removed before the string goes to the deprecated Date(String)
            // constructor. That constructor throws IllegalArgumentException, not ParseException,
            // on bad input, which this catch handles.
            dataS = longDateFormat.format(Date(item.getStartDate().replace(",", "")))
            dataS += " | " + timeFormat.format(Date(item.getStartDate().replace(",", "")))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            dataS = ""
        }

        return dataS
    }

    /**
     * getting data for the tab page
     * @param item object info item
     * @return date for tab page
     */
    @Suppress("DEPRECATION")
    fun getDataTab(item: InfoItem): String {
        // Gives a short month and two-digit year; the empty default is returned when the date
        // cannot be read.
        var dataS = ""

        val monthFormat = SimpleDateFormat("MMM yy")

        try {
            dataS = monthFormat.format(Date(item.getStartDate().replace(",", "")))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return dataS
    }

    /**
     * Converts a text date to milliseconds
     * @param dateString date in text
     * @return date in milliseconds, or 0 if it can't be parsed
     */
    fun dateToMiliseconds(dateString: String): Long {
        var dateL: Long = 0
        // Same literal-Z pattern as the other ISO parsers, so the text is read in the device time
        // zone. 0 signals a failed parse.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        try {
            val date = format.parse(dateString)
            val c = Calendar.getInstance()
            c.time = date
            dateL = c.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateL
    }

    /**
     * Use to get rss image
     * * **/
    fun getImagemRss(description: String): String {
        // Takes only the first img tag whose src follows directly, in double quotes: <img
        // src="a.jpg" alt=""> gives a.jpg, while <img class="x" src="a.jpg"> does not match.
        val pattern = Pattern.compile("<img src=\"([^\"]+)")
        val matcher = pattern.matcher(description)

        var imageUrl: String? = ""

        if (matcher.find()) {
            imageUrl = matcher.group(1)
            println(imageUrl)
        }

        // imageUrl starts as an empty string, so the result is "" when no img tag is found.
        return imageUrl!!
    }


    /**
     * Use to get bundle size
     * * **/
    fun getBundleSizeInBytes(bundle: Bundle?): Int {
        // Measures the bundle as a marshalled Parcel, which includes type headers, so the size
        // exceeds the raw data. A null bundle still writes a null marker and gives a small
        // non-zero size.
        val parcel = Parcel.obtain()
        parcel.writeValue(bundle)
        val bytes = parcel.marshall()
        parcel.recycle()

        return bytes.size
    }

    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionValue: String) {
    }

    fun startYoutubeWithFullscreenOption(activity: Activity, item: InfoItem, videoButton: ImageView, videoButtonParent: View, optionValue: String) {
    }

    /**
     * Parses a color text, with or without the leading #
     * @param color the color text
     * @param context activity to get the default color
     * @return the color, or the default row color if the text is null or invalid
     */
    fun getColor(color: String?, context : Activity ) : Int {
        // A missing # is added: "FF0000" becomes "#FF0000" and parses to red. Named colours such
        // as "red" become "#red", fail to parse, and fall back to the default.
        color?.let {
            val theColor = if (!it.startsWith("#")) "#$it" else it
            try {
                return Color.parseColor(theColor)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        // Used for null or unparseable text.
        return context.resources.getColor(R.color.back_row_color)
    }

    /**
     * Returns false for the fragments that are shown without the banner
     * @param frag the fragment to check
     */
    fun isFragmentWithBanner(frag : Fragment) : Boolean {
        // Ten fragment types are shown without the banner. The is checks also match subclasses of
        // those types.
        return  (frag !is ImagePager &&
                frag !is Maps &&
                frag !is More &&
                frag !is PhotoAddSticker &&
                frag !is PhotoGallery &&
                frag !is TakeAPhoto &&
                frag !is WebviewSimple &&
                frag !is UserProfile &&
                frag !is UserRegister &&
                frag !is Sugestions)
    }

    /**
     * Use to get Device Model
     * * **/
    fun getDevice(): String {
        // Joins manufacturer, model and product with spaces, then "| API " and the SDK level.
        return Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT+ " | API "+Build.VERSION.SDK_INT
    }

    /**
     * Verify if notification details item is available in database, and if the device is online.
     * @param activity activity to know which fragment to save id value
     * @param senderIntentId intent keyword accroding to the item we wana open (interest point or calendar)
     * @param id id of the point on the notification sent to the app
     * @param type theme of interestpoint query
     * **/
    fun checkIfNotifIDExistsInBD(activity: Activity, senderIntentId: String, id: Int, type : String?) {

        // A null type is a calendar event (notification type 1), opened when it is stored.
        if (type == null) {
            // A calendar event missing from the database is ignored, so the notification opens
            // nothing.
            App.instance.database.calendarDao.queryForId(id)?.let { startDetailFragment(activity as MainActivity, it, activity.getString(R.string.calendar_label), null) }
        }
        // A blank type does nothing, with no dialog and no message.
        if (type != null && type.isNotBlank()) {
            // A stored interest point opens at once. Otherwise a progress dialog waits, and
            // NotifIdCheckCancelListener handles the case where the user cancels it with back.
            if (App.instance.database.interestPointsDao.queryForId(id) != null) {
                startDetailViewFromIntent(activity, senderIntentId, id, type)
            } else {
                val progress = ProgressDialog(activity)
                progress.isIndeterminate = true
                progress.setCancelable(true)
                // Back cancels the wait, but a touch outside does not, so a stray tap cannot
                // dismiss it.
                progress.setCanceledOnTouchOutside(false)
                progress.show()
                // The custom layout is set after show because ProgressDialog builds its own
                // content when first shown, which would replace a layout set earlier.
                progress.setContentView(R.layout.wait)

                progress.setOnCancelListener(
                    NotifIdCheckCancelListener(
                        progress,
                        activity
                    )
                )

                // Offline users get a toast while the wait dialog stays open.
                if (!isOnline(activity)) {
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Change fragment to show Detail view
     * @param activity activity to get mainActivity and call performTransaction
     * @param senderIntentId intent keyword accroding to the item we wana open (interest point or calendar)
     * @param id id of the point on the notification sent to the app
     * @param type theme of interestpoint query
     * **/
    fun startDetailViewFromIntent(activity: Activity, senderIntentId: String, id: Int, type: String?) {
        val bundle = Bundle()
        val fragment : Fragment = InfoDetailFragment()

        bundle.putString("theme", type)
        bundle.putString("type", "InterestPoint")
        // The id is stored under the caller's key rather than "id", so InfoDetailFragment must
        // read it with the same keyword; the type is always "InterestPoint".
        bundle.putInt(senderIntentId, id)
        fragment.arguments = bundle
        (activity as MainActivity).performTransaction(fragment)
    }

    /**
     * Use to generate hash password
     * **/
    fun hashGenerator(userID: String, guid: String?): String {
        return try {
            // A new 24-byte random salt on each call gives different output for the same input, so
            // two results cannot be compared as strings.
            val random = SecureRandom()
            val salt = ByteArray(24)
            random.nextBytes(salt)

            // A null guid is appended as the text "null".
            val passphrase = userID + guid

            val passphraseChars = passphrase.toCharArray()
            val hash = generateKey(passphraseChars, salt)
            val iterations = 1000

            // Output has the form iterations:salt:hash, Base64 without line breaks. The 1000 here
            // must match the count inside generateKey; any exception gives "".
            iterations.toString() + ":"+
                    Base64.encodeToString(salt, Base64.NO_WRAP) + ":"+
                    Base64.encodeToString(hash.encoded, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }


    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generateKey(passphraseOrPin: CharArray, salt: ByteArray): SecretKey {
        // Number of PBKDF2 hardening rounds to use. Larger values increase
        // computation time.
        val iterations = 1000

        // Generate a 192 bit key
        val outputKeyLength = 192

        // PBKDF2 with HMAC-SHA1 at 1000 rounds and a 192-bit output, so the key's encoded form is
        // 24 bytes.
        val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val keySpec = PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength)
        return secretKeyFactory.generateSecret(keySpec)
    }


    fun createFragment(current: Fragment?, nextFragment: Fragment) {
        // A null current fragment matches no branch, so nothing happens.
        when (current) {
            is Fragment -> {
                // A fragment that is not added has no usable fragment manager, so nothing is
                // shown.
                if (current.isAdded) {
                    val fragmentManager = current.fragmentManager!!
                    // add, not replace, keeps the current fragment underneath. The back stack
                    // entry lets Back remove the new one, and commitAllowingStateLoss commits even
                    // after the state was saved, at the cost of losing the change if the activity
                    // is later restored.
                    fragmentManager.beginTransaction()
                        .add(R.id.main_container, nextFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Same flow as createFragment, but it targets the main_container_login container.
     */
    fun createFragmentRegister(current : Fragment?, nextFragment: Fragment) {
        when(current) {
            is Fragment -> {
                if (current.isAdded) {
                    val fragmentManager = current.fragmentManager!!
                    fragmentManager.beginTransaction()
                        .add(R.id.main_container_login, nextFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                }
            }
        }

    }

    /**
     * Main Highlights and Calendar of the interests
     * @param listener listener who will listen to the backoffice response
     */
    fun performHighlightsRequests(listener: Listener<Any>) {
        // A single wrapper listener receives both responses, since highlights and calendar are
        // requested together with arguments 0 and 100.
        val listenerHighlights : Listener<Any> = HighlightsRequestsListener(listener)
        App.instance.backOffice.getHighlights(listenerHighlights, null, 0, 100)
        App.instance.backOffice.getCalendar(listenerHighlights, 0, 100)
    }

    /**
     * Sixteen fixed names; a constant's name is its text, so renaming one changes that text.
     */
    enum class AnalyticsAppCenter {
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login
    }

}
