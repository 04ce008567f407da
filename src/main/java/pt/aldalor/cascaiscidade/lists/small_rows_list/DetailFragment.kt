/*
 * Builds the detail screen for one item. setLayout adjusts sections to the theme, adds a scroll
 * listener, loads the item's HTML, fills the image slider, lets a subclass add content through
 * setContent, and then wires the bottom action buttons. setUpperMenu is a separate entry point: it
 * shows the like state and asks the back office for a comments, rating and likes report, saving
 * the returned like total to the local database. The item and theme must be set before either
 * entry point runs. The media player and scroll listener are released in the teardown callbacks.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.MAX_DOTS_SLIDER
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.STORAGE_PERMISSIONS
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.items_ratings.ItemComments
import pt.aldalor.cascaiscidade.items_ratings.ItemRatings
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

@Suppress("DEPRECATION")
open class DetailFragment : Fragment() {
    /**
     * Starts as an empty Item and can be overridden by subclasses. Every builder and listener
     * reads it, so it must hold the real item before setLayout or setUpperMenu is called.
     */
    protected open var item: Item = Item()
    /**
     * This is lateinit, so reading it before setTheme throws UninitializedPropertyAccessException.
     * setLayout compares it with the calendar label and with "Praia".
     */
    protected lateinit var theme: String
    /**
     * Kept so onDestroyView can remove the exact instance that setLayout registered.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    // The scroll listener sits on the window's tree observer, so it is taken off with the view.
    override fun onDestroyView() {
        // The safe calls skip the removal when the view or the scroll view is already gone.
        scrollListener?.let { view?.findViewById<ScrollView>(R.id.scroll_view_list)?.viewTreeObserver?.removeOnScrollChangedListener(it) }
        super.onDestroyView()
    }

    /**
     * The protected theme property already generates a JVM setter named setTheme(String), so this
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("setThemeValue")
    fun setTheme(theme: String) { this.theme = theme }

    /**
     * Order matters: the theme must be known before sections are hidden, and setContent runs after
     * the web view and slider are set up but before the bottom buttons are wired.
     */
    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)
        // The calendar theme shows the agenda container and hides the location, distance, social,
        // tag, subtitle, price, duration and report sections. Some ids come from the
        // pt.aldalor.cascais.R class rather than this module's R.
        if (theme == App.instance.mainActivity.getString(R.string.calendar_label)) {
            v.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.location).visibility = View.GONE
            v.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).visibility = View.GONE
            v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
            v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
            v.findViewById<TextView>(pt.aldalor.cascais.R.id.subtitle).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
        }
        // The string match is exact and case-sensitive; only the tag label and tag container are
        // hidden in this case.
        if (theme == "Praia") {
            v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.tag_container).visibility = View.GONE
        }
        val scrollView: ScrollView = v.findViewById(R.id.scroll_view_list)

        val listener =

            ViewTreeObserver.OnScrollChangedListener {
                // The listener can fire after the fragment is detached, and reading resources then
                // would throw, so the work is skipped in that case.
                if (this@DetailFragment.isAdded) {
                    val scroll = scrollView.scrollY
                    // Clamps the scroll offset to the range 0..(small slider height + 50). For
                    // example, with a 200px slider the limit is 250, so a scroll of -10 gives 0
                    // and a scroll of 400 gives 250.
                    val upperlimit =
                        resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                    val alpha = Math.min(Math.max(scroll, 0), upperlimit)
                }
            }


        // The same instance is stored in scrollListener so it can be removed later.
        scrollView.viewTreeObserver.addOnScrollChangedListener(listener)
        scrollListener = listener
        //Load item's html file into the Webview
        Utils.setWebview(v.findViewById(R.id.web), item)
        //Slider config
        configImageSlider(v)

        // Subclasses fill in their views here, after the base sections exist.
        setContent(v)

        //Buttons below the image
        setBottomButtons(v)

    }

    // Subclasses fill in the item-specific content
    protected open fun setContent(rootView: View) {

    }

    /**
     * The player is stopped only if it is playing and is then always released. mp is non-null only
     * between a sound-button tap and completion or a stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mp != null) {
            if (mp!!.isPlaying) {
                mp!!.stop()
            }
            mp!!.release()
        }
    }

    /**
     * The 100ms delay lets layout settle before the view scrolls to the top. getView() may be null
     * by the time the delay ends, and the safe calls handle that.
     */
    override fun onResume() {
        super.onResume()
        // Handler() with no argument binds to the calling thread's looper, which is the main
        // thread here.
        Handler().postDelayed({
            getView()?.findViewById<ScrollView>(R.id.scroll_view_list)?.scrollTo(0, 0)
        }, 100)
        Log.d("Detail", "OnResume")
    }

    /**
     * Auto-cycling is stopped first. Images are read from the local database, and the result
     * decides between three cases: no images, one image, or several images.
     */
    private fun configImageSlider(rootView: View) {
        val sliderLayout = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(sliderLayout)
        sliderLayout.stopAutoCycle()
        try {
            val images = App.instance.database.lookupImagesFor(item)
            if (images.size > 0) {
                for (image in images) {
                    // activity!! throws if the fragment is not attached when the slider is built.
                    val slider = Utils.newSlider(activity!!, image, true)
                    val button = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    // With several images, the overlay full-screen button is made unclickable and
                    // each slide opens its own image. With one image, the overlay button opens it
                    // instead. A null sourceLink makes the tap do nothing.
                    if (images.size > 1) {
                        button.isClickable = false
                        slider.setOnSliderClickListener {
                            if (image.sourceLink != null) {
                                val intent =
                                    Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)
                            }
                        }
                    } else {
                        // This branch is reached only when the list holds exactly one image, so it
                        // runs once and binds the button to that image.
                        button.isClickable = true
                        button.setOnClickListener {
                            if (image.sourceLink != null) {
                                val intent =
                                    Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)
                            }
                        }
                    }

                    sliderLayout.addSlider(slider)
                }

                // With one image, the dots are hidden and swiping is disabled. Above
                // MAX_DOTS_SLIDER images, the dots are replaced by a text counter. Any count in
                // between keeps the default dots.
                if (images.size == 1) {
                    sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderLayout.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) {
                    sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customIndicatorTextView =
                        rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customIndicatorTextView.visibility = View.VISIBLE
                    // The counter starts on the first page, so 12 images show "1/12".
                    customIndicatorTextView.text = "1/" + sliderLayout.sliderCount
                    sliderLayout.addOnPageChangeListener(object :
                        ViewPagerEx.OnPageChangeListener {
                        override fun onPageSelected(selectedPageId: Int) {
                            // The page index is zero-based, so selecting index 4 of 12 shows
                            // "5/12".
                            val pageNumber = "" + (selectedPageId + 1)
                            customIndicatorTextView.text = pageNumber + "/" + sliderLayout.sliderCount
                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {

                        }

                    })
                }

            } else {
                // An empty image list shows a single placeholder with no indicator and no swiping.
                sliderLayout.addSlider(
                    DefaultSliderView(activity!!).image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                )
                sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                sliderLayout.disableInteractions()
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Shares the item as plain text: the title, a blank line, the item's HTML reduced to text, and
     * the link if there is one.
     */
    private fun shareImage() {
        try {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.app_name) + " - " + item.title
                )
                // Html.fromHtml strips the markup; a null or empty html field becomes an empty
                // string.
                var html =
                    if (!item.html.isNullOrEmpty()) Html.fromHtml(item.html).toString() else ""
                // A link that is only whitespace is left out.
                if (item.link != null && item.link!!.trim().isNotEmpty()) {
                    html += "\n\nLink: " + item.link
                }
                // Example: title "X", empty html and link "a.pt" give "X\n\n\n\nLink: a.pt",
                // because the link adds "\n\nLink: a.pt" to an empty body and the title adds
                // "\n\n" before it.
                putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + html)
            }

            try {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_method)))
            } catch (nfe: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (unlikely: Exception) {
            // This outer catch covers failures while the intent itself is being built, such as
            // reading resources.
            unlikely.printStackTrace()
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Sharing only goes ahead when this request code matches and the grant check passes. Any other
     * code, or a denial, shows the storage message and opens the app's settings screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(
                activity,
                getString(R.string.storage_permission),
                Toast.LENGTH_LONG
            ).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }


    /**
     * Each action icon is tinted black when its field is present and gray when it is not. Gray
     * actions get no click listener, except share, which always has one.
     */
    protected open fun setBottomButtons(v: View) {
        //Setup share button
        val shareButton = v.findViewById<View>(R.id.share_button)
        shareButton.setOnClickListener {

            // shareImage runs right away only when the check returns true;
            // onRequestPermissionsResult can also start it later.
            if (Utils.checkStoragePermissions(this@DetailFragment)) {
                shareImage()
            }
        }

        //Open item link in browser
        val linkButton = v.findViewById<View>(R.id.link_button)
        if (!item.link.isNullOrEmpty()) {
            val linkIcon = v.findViewById<ImageView>(R.id.link_icon)
            linkIcon.drawable.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            linkButton.setOnClickListener {
                try {
                    val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(if (item.link.startsWith("http://") || item.link.startsWith("https://")) item.link else "http://" + item.link))
                    startActivity(intentBrowser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            val linkIcon = v.findViewById<ImageView>(R.id.link_icon)
            linkIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        }

        //Open item email
        if (!item.email.isNullOrEmpty()) {
            val mailIcon = v.findViewById<ImageView>(R.id.mail_icon)
            mailIcon.drawable.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.mail_button).setOnClickListener {
                // A mailto URI built with fromParts encodes the address, so only email apps match
                // ACTION_SENDTO.
                val emailIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", item.email, null)
                )
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"))
            }
        } else {
            val mailIcon = v.findViewById<ImageView>(R.id.mail_icon)
            mailIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        }

        //Call phone
        if (!item.phone.isNullOrEmpty()) {
            val callIcon = v.findViewById<ImageView>(R.id.call_icon)
            callIcon.drawable.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.call_btn).setOnClickListener {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:" + item.phone)
                // If CALL_PHONE is not granted, the permission is requested through the main
                // activity with request code 1 and no call is placed. The user has to tap again
                // after granting.
                if (ContextCompat.checkSelfPermission(
                        App.instance.mainActivity,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        App.instance.mainActivity,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        1
                    )
                } else {
                    startActivity(callIntent)
                }

            }
        } else {
            val callIcon = v.findViewById<ImageView>(R.id.call_icon)
            callIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        }

        //Play sound
        if (!item.audioFile.isNullOrEmpty()) {
            val soundIcon = v.findViewById<ImageView>(R.id.sound_icon)
            soundIcon.drawable.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.sound_button).setOnClickListener {
                // With no player, the first tap creates one, prepares it asynchronously, and
                // starts playback once it is ready. With an existing player, a tap stops it and
                // drops it, so the next tap starts again from a new player.
                if (mp == null) {
                    mp = MediaPlayer()
                    // setDataSource can throw for a bad path or URL; nothing here catches that.
                    mp!!.setDataSource(item.audioFile)
                    mp!!.prepareAsync()
                    mp!!.setOnPreparedListener { it.start() }
                    // A sound that played to its end drops the player, so the next tap plays it
                    // again.
                    mp!!.setOnCompletionListener { it.release(); mp = null }
                } else {
                    if (mp!!.isPlaying || this@DetailFragment.started) {
                        mp!!.stop()
                        mp = null
                        started = false
                    }
                }
            }
        } else {
            val soundIcon = v.findViewById<ImageView>(R.id.sound_icon)
            soundIcon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        }


    }

    /**
     * Checked and reset by the sound button together with isPlaying.
     */
    private var started: Boolean = false
    /**
     * Shared between the sound button, its completion callback and onDestroy.
     */
    private var mp: MediaPlayer? = null


    /**
     * Public entry point for the top bar; it must run after the view exists, because it looks up
     * views under rootView.
     */
    fun setUpperMenu(rootView: View) {
        getReport(rootView)
    }

    private fun getReport(rootView: View) {
        val likesIcon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesNum = rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.likes)

        // Only the filled state is set here; otherwise the layout's default heart stays.
        if (Utils.userLikesItem(item)) {
            likesIcon.setImageResource(R.drawable.heart_full)
        }

        // When offline, the comments and rating show "-", but the report request below is still
        // sent.
        if (!Utils.isOnline(activity!!)) {
            rootView.findViewById<TextView>(R.id.comments).text = "-"
            rootView.findViewById<TextView>(R.id.rating).text = "-"
        }

        // Likes are shown and made clickable only for InfoItem and InterestPoint. Any other item
        // type shows no count and gets no like handler.
        if (item is InfoItem) {
            likesNum.text = (item as InfoItem).n_likes.toString()
            (likesIcon.parent as View).setOnClickListener {
                Utils.likeItem(
                    this@DetailFragment,
                    likesIcon,
                    likesNum,
                    item as InfoItem
                )
            }
        }

        if (item is InterestPoint) {
            likesNum.text = (item as InterestPoint).n_likes.toString()
            (likesIcon.parent as View).setOnClickListener {
                Utils.likeInterestPoint(
                    this@DetailFragment,
                    likesIcon,
                    likesNum,
                    item as InterestPoint
                )
            }
        }

        // The report may arrive after the fragment is detached, in which case it is ignored. When
        // it does apply, the views are updated on the UI thread. The like total is written back to
        // the item and saved through its own DAO.
        val report = if (item is InfoItem) App.instance.backOffice::getInfoReport else App.instance.backOffice::getInterestPointReport
        // The chosen function reference is called with the listener and the item id; the report
        // type follows the item type.
        report(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (this@DetailFragment.isAdded) {
                    if (response != null) {
                        HandlerUtils.runOnUiThread {
                            (rootView.findViewById<TextView>(R.id.comments)).text =
                                (response as APIInterface.Report).totalComments.toString()
                            (rootView.findViewById<TextView>(R.id.rating)).text =
                                Utils.format(response.averageRating)
                            (rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.likes)).text =
                                response.totalLikes.toString()
                            // Copying item to a local value lets the type check smart-cast it,
                            // since the open property cannot be smart-cast.
                            val current = item
                            if (current is InfoItem) {
                                current.n_likes = response.totalLikes
                                App.instance.database.infoDao.update(current)
                            } else {
                                (item as InterestPoint).n_likes = response.totalLikes
                                val itemDao =
                                    App.instance.database.interestPointsDao
                                itemDao.update(item as InterestPoint)
                            }
                        }
                    } else {
                        // A null response only shows an error; the existing counts stay as they
                        // are.
                        Toast.makeText(
                            activity!!,
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        }, item.id
        )


        // Comments and ratings open their screens only when online; the listeners check this on
        // each tap.
        rootView.findViewById<View>(R.id.comment_button_top).setOnClickListener(commentListener)
        rootView.findViewById<View>(R.id.rating_button_top).setOnClickListener(ratingListener)
    }

    /**
     * Opens the comments screen for this item, passing its id and title as the theme. IsInfoType
     * is always true here.
     */
    private val commentListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val itemComments = ItemComments()
            val args = Bundle()
            args.putInt("InfoId", item.id)
            args.putBoolean("IsInfoType", true)
            args.putString("INFO_THEME", item.title)

            itemComments.arguments = args

            Utils.createFragment(
                this@DetailFragment,
                itemComments
            )
        } else {
            Toast.makeText(this@DetailFragment.activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }


    }

    /**
     * Opens the ratings screen with the same id and title arguments as comments. The flag key here
     * is "Is_Info", not "IsInfoType".
     */
    private val ratingListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val args = Bundle()
            val itemRatings =
                ItemRatings()

            args.putBoolean("Is_Info", true)
            args.putInt("InfoId", item.id)
            args.putString("INFO_THEME", item.title)

            itemRatings.arguments = args
            Utils.createFragment(
                this@DetailFragment,
                itemRatings
            )
        } else {
            Toast.makeText(this@DetailFragment.activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

}
