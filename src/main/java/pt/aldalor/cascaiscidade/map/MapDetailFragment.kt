/*
 * Builds the detail screen for one interest point loaded from the local database, on top of the
 * shared layout driven by DetailFragment. onCreateView reads "id" and "theme" from the arguments,
 * stores the loaded record in the inherited item, then hands the view to setLayout. The overrides
 * setContent and setBottomButtons cast item to InterestPoint, so they depend on that load having
 * happened first. setContent fills the title, the address or route label, a distance link that
 * opens the Maps fragment, tags, price, duration, web content and social links. Each social icon
 * is shown only for a non-empty value.
 */
package pt.aldalor.cascaiscidade.map

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.lists.small_rows_list.DetailFragment

class MapDetailFragment() : DetailFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is built at all.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(pt.aldalor.cascaiscidade.R.layout.detail_view, container, false)
        try {
            val bundle = arguments
            // With no arguments there is no id to look up, so no view is returned.
            if (bundle == null)
                return null
            val id = bundle.getInt("id")
            setTheme(bundle.getString("theme").toString())
            // An SQLException here is only printed; the layout is still built below with whatever
            // item holds.
            item = App.instance.database.interestPointsDao.queryForId(id)
        } catch (ex: SQLException){
            ex.printStackTrace()
        }

        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        val activity = requireActivity()
        setLayout(view, activity)
        return view
    }


    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val interestPoint = item as InterestPoint
        // Title
        val itemTitle = rootView.findViewById(R.id.title_main) as TextView
        itemTitle.text = interestPoint.title
        itemTitle.visibility = View.VISIBLE
        // Route or Address
        val address : String
        val label : String
        // Routes are told apart by the exact category text "Route"; they show a fixed "see route"
        // text and route label instead of a street address.
        if(interestPoint.categoryName == "Route") {
            address = getString(R.string.details_see_route)
            label = getString(R.string.details_route)
        }
        else {
            // A null address is shown as empty text.
            address = interestPoint.address ?: ""
            label = getString(R.string.details_address)
        }


        val category = rootView.findViewById<TextView>(R.id.category)
        val toolbar = rootView.findViewById<LinearLayout>(R.id.toolbar)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.title)
        // Copies the toolbar's current title into the category field, so that title must already
        // be set by the time this runs.
        category.text = toolbarTitle.text
        rootView.findViewById<TextView>(R.id.title_main).text = interestPoint.title
        rootView.findViewById<TextView>(R.id.subtitle_main).text = interestPoint.subtitle
        rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.subtitle).text = label
        rootView.findViewById<TextView>(R.id.location).text = address
        rootView.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.GONE




        // A distance of 0.0 hides the distance row; any other value shows it with a trailing " >"
        // and makes it open the map.
        if (Utils.distances[interestPoint.id] != 0.0) {
            rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).text = Utils.getDistanceString(interestPoint.id) + " >"

                rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {

                        // The map fragment always gets "mapa" = false; a route passes only
                        // "idRoute", any other point passes its coordinates and "infoId".
                        val newMapsFragment = Maps()
                        val b = Bundle()
                        b.putBoolean("mapa", false)
                        if(interestPoint.categoryName == "Route")
                        {
                            b.putInt("idRoute", interestPoint.id)

                        }

                        else {
                            // Coordinates are stored as text: the last two characters are dropped
                            // and a decimal comma becomes a dot, e.g. "38,7000ab" gives "38,7000",
                            // then "38.7000", then 38.7. A string shorter than two characters, or
                            // a remainder that is not a number, throws.
                            b.putDouble(
                                "latitude",
                                interestPoint.latitude.substring(0, interestPoint.latitude.length - 2).replace(",", ".").toDouble()
                            )
                            b.putDouble(
                                "longitude",
                                interestPoint.longitude.substring(0, interestPoint.longitude.length - 2).replace(",", ".").toDouble()
                            )
                            b.putInt("infoId", interestPoint.id)
                        }
                        newMapsFragment.setArguments(b)
                        // Replaces the current screen with the map through the main activity.
                        App.instance.getMainActivity().performTransaction(newMapsFragment)
                    }
                })




        } else {
            rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).visibility = View.GONE
        }

        // Tags
        val tagInterestPoints = App.instance.database.tagInterestPointsDao.queryForEq("interestPoint_id", interestPoint.id)
        // Tags are reached through link rows matched on interestPoint_id; with no links the tags
        // label is hidden.
        if (tagInterestPoints.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
        } else {
            for (tagInterestPoint in tagInterestPoints) {
                val tagDao = App.instance.database.tagDao
                // Each link row's tag is fetched by id; every matching row is added as its own
                // chip.
                val tags = tagDao.queryForEq("id", tagInterestPoint.tag.id)
                for (tag in tags) {
                    // The chip is inflated without a parent, so its layout params, including a 15
                    // px right margin, are set by hand below.
                    val tagLayout = layoutInflater.inflate(R.layout.tag_layout, null)
                    tagLayout.findViewById<TextView>(R.id.tag_text).text = tag.name
                    // Color.parseColor throws IllegalArgumentException if the stored colour string
                    // is not recognised.
                    tagLayout.findViewById<LinearLayout>(R.id.tag_layout).backgroundTintList = ColorStateList.valueOf(Color.parseColor(tag.color))
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.setMargins(0, 0, 15, 0)
                    tagLayout.layoutParams = params
                    rootView.findViewById<LinearLayout>(R.id.tag_container).addView(tagLayout)
                }
            }
        }
        // Preço médio
        val averagePriceTextView = rootView.findViewById(R.id.average_price) as TextView

        // Only a positive price is shown, with a euro sign appended; null or zero hides the whole
        // price row.
        if (interestPoint.avgPrice != null && interestPoint.avgPrice > 0) {
            averagePriceTextView.text = interestPoint.avgPrice.toString() + "€"
            averagePriceTextView.visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
        }
        // Duração
        val durationText = rootView.findViewById(R.id.duration) as TextView
        if (interestPoint.duration > 0) {

            // Duration is in minutes: 135 gives 2 and 15, shown as "2h15m"; 65 gives "1h05m"
            // because minutes are padded to two digits.
            val hours = interestPoint.duration / 60
            val minutes = interestPoint.duration % 60
            durationText.text = String.format("%dh%02dm", hours, minutes)

        } else {
            rootView.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
        }
        val webView = rootView.findViewById(R.id.web) as WebView

        // Loading the web view is left to Utils, which receives the whole interest point.
        Utils.setWebview(webView, interestPoint)

        checkAndHideSocialNetworks(rootView)
        super.setUpperMenu(rootView)



        // Looks up the first image
        App.instance.database.lookupFirstImageFor(interestPoint)
    }

    /**
     * Goes through seven link fields in turn: a null or empty value hides its icon, and a
     * non-empty one attaches a click handler and shows the "social networks" label. The label is
     * never hidden here, so with no links it keeps the visibility set in the layout.
     */
    private fun checkAndHideSocialNetworks(rootView: View) {
        val interestPoint = item as InterestPoint
        val facebookIcon =  rootView.findViewById<CardView>(R.id.facebook_icon)
        val instagramIcon =  rootView.findViewById<CardView>(R.id.instagram_icon)
        val youtubeIcon =  rootView.findViewById<CardView>(R.id.youtube_icon)
        val twitterIcon =  rootView.findViewById<CardView>(R.id.twitter_icon)
        val bookingIcon =  rootView.findViewById<CardView>(R.id.booking_icon)
        val hadvisorIcon = rootView.findViewById<CardView>(R.id.hadvisor_icon)
        val whatsappIcon = rootView.findViewById<CardView>(R.id.whatsapp_icon)
        val socialNetworksLabelTextView =  rootView.findViewById<TextView>(R.id.social_networks_label)
        if (interestPoint.facebookUrl != null) {
            if (interestPoint.facebookUrl != "") {
                attachLinkToSocialIcon(facebookIcon, interestPoint.facebookUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else { facebookIcon.visibility = View.GONE }
        } else {
            facebookIcon.visibility = View.GONE
        }
        if (interestPoint.instagramUrl != null) {
            if (interestPoint.instagramUrl != "") {
                attachLinkToSocialIcon(instagramIcon, interestPoint.instagramUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else{ instagramIcon.visibility = View.GONE }
        } else {
            instagramIcon.visibility = View.GONE
        }
        if (interestPoint.youtubeUrl != null) {
            if (interestPoint.youtubeUrl != "") {
                // The YouTube field holds a channel name that youtubeIcon builds into URLs, not a
                // full link.
                youtubeIcon(youtubeIcon, interestPoint.youtubeUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else{ youtubeIcon.visibility = View.GONE }
        } else {
            youtubeIcon.visibility = View.GONE
        }
        if (interestPoint.twitterUrl != null) {
            if (interestPoint.twitterUrl != "") {
                attachLinkToSocialIcon(twitterIcon, interestPoint.twitterUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            }else{ twitterIcon.visibility = View.GONE }
        } else {
            twitterIcon.visibility = View.GONE
        }
        if (interestPoint.bookingUrl != null) {
            if (interestPoint.bookingUrl != "") {
                attachLinkToSocialIcon(bookingIcon, interestPoint.bookingUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else { bookingIcon.visibility = View.GONE }
        } else {
            bookingIcon.visibility = View.GONE
        }
        if (interestPoint.tripAdvisorUrl != null) {
            if (interestPoint.tripAdvisorUrl != "") {
                // The tripAdvisorUrl field drives the icon with id hadvisor_icon.
                attachLinkToSocialIcon(hadvisorIcon, interestPoint.tripAdvisorUrl)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else { hadvisorIcon.visibility = View.GONE }
        } else {
            hadvisorIcon.visibility = View.GONE
        }
        if (interestPoint.whatsappNumber != null) {
            if (interestPoint.whatsappNumber != "") {
                // The WhatsApp field holds a phone number, which whatsApp turns into a link.
                whatsApp(whatsappIcon, interestPoint.whatsappNumber)
                socialNetworksLabelTextView.visibility = View.VISIBLE
            } else { whatsappIcon.visibility = View.GONE }
        } else {
            whatsappIcon.visibility = View.GONE
        }
    }

    /**
     * Opens the link with ACTION_VIEW; startActivity throws ActivityNotFoundException if no
     * installed app handles the URI.
     */
    private fun attachLinkToSocialIcon(socialIcon: CardView, link: String?) {
        if (link != null) {
            socialIcon.setOnClickListener {

                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                startActivity(i)
            }
            // The icon is made visible when the handler is attached, not only when it is clicked.
            socialIcon.visibility = View.VISIBLE
        }
    }
    private fun whatsApp(socialIcon: CardView,link: String?) {
        if (link != null) {
            socialIcon.setOnClickListener {
                // The stored number is placed into the query string as it is, with no formatting.
                val url = "https://api.whatsapp.com/send?phone=$link"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)

            }
            socialIcon.visibility = View.VISIBLE
        }
    }
    private fun youtubeIcon(socialIcon: CardView,channelName: String?){
        // Both URLs are built before the null check, but neither is used unless channelName is
        // non-null.
        val urlYoutube = "https://www.youtube.com/channel/$channelName"
        val urlYoutubeInapp = "vnd.youtube.com/channel/$channelName"
        if (channelName != null) {
            socialIcon.setOnClickListener {
                // Tries the app-style URI first; any exception it throws falls back to the web
                // channel URL.
                try {
                    val youtubeApp = Intent(Intent.ACTION_VIEW, Uri.parse(urlYoutubeInapp))
                    startActivity(youtubeApp)
                } catch (e: Exception) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlYoutube))
                    startActivity(i)
                }
                socialIcon.visibility = View.VISIBLE
            }
        }
    }

    override fun setBottomButtons(v: View) {
        // Runs the base class's button setup first; the tint and hiding below then act on the
        // views it prepared.
        super.setBottomButtons(v)
        val youtubeImage = v.findViewById<ImageView>(R.id.youtube_icon_image)
        // Tints the YouTube image gray with SRC_ATOP, which keeps the image's shape but replaces
        // its colour.
        youtubeImage.drawable.setColorFilter(resources.getColor(R.color.gray), android.graphics.PorterDuff.Mode.SRC_ATOP)
        val likes = v.findViewById<View>(R.id.likes_icon)
        // Hides the parent of the likes icon, so the whole group that holds it disappears, not
        // just the icon.
        val likesGroup = likes.parent as View
        likesGroup.visibility=View.GONE



    }

}
