/*
 * Shows the detail screen for one database row, which is either an InterestPoint or an InfoItem.
 * onCreateView reads the id, theme and type from saved state or from the arguments, loads the row
 * through the matching DAO into the inherited item field, and then calls setLayout. setContent
 * fills the inflated view according to the row's type: title, address or route label, a distance
 * link into the map, tag chips, price, duration, web content and social icons. The social icons
 * are wired by small helpers that open ACTION_VIEW intents on tap. The item and theme fields are
 * shared with DetailFragment.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.option.Social
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.database.tables.tag.TagInterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.map.Maps

class InfoDetailFragment : DetailFragment() {

    private lateinit var social_links: List<Social>

    // The arguments are cleared once read, so a loaded item's id, theme and type are kept here
    // for a recreated fragment.
    override fun onSaveInstanceState(outState: Bundle) {
        // A zero id means no row was loaded, so nothing is saved and a recreated fragment falls
        // back to its (already cleared) arguments.
        if (item.id != 0) {
            outState.putInt("id", item.id)
            outState.putString("theme", theme)
            // These two type strings must match exactly the ones compared in onCreateView, or the
            // row is not reloaded after recreation.
            outState.putString("type", if (item is InterestPoint) "InterestPoint" else "InfoItem")
        }
        super.onSaveInstanceState(outState)
    }


    /**
     * Returns null when there is no container or no bundle. When loading fails, it still returns
     * the inflated but unfilled view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        try {

            // Saved state takes priority over the arguments, so a recreated fragment reads what
            // onSaveInstanceState wrote rather than the cleared arguments.
            val bundle = savedInstanceState ?: arguments
            // Debug logging of the bundle's size in a readable unit. It has no effect on the
            // screen.
            Log.d("TAMANHO info", Formatter.formatFileSize(context, Utils.getBundleSizeInBytes(bundle).toLong()))
            if (bundle == null) {
                return null
            }
            val id = bundle.getInt("id")
            theme = bundle.getString("theme", "")
            val type = bundle.getString("type", "")

            // Arguments are cleared once read so the fragment does not keep them in its saved
            // state; id, theme and type must be read before this line. onSaveInstanceState keeps
            // them for a recreated fragment.
            bundle.clear()

            // An unknown or empty type matches neither branch and leaves item unchanged.
            if(type=="InterestPoint") {
                this.item = App.instance.database.interestPointDao.queryForId(id)
            }

            if(type=="InfoItem") {
                this.item = App.instance.database.infoDao.queryForId(id)
            }
            // When the screen is opened under the notifications theme, an interest point takes its
            // own category name as the theme instead.
            if(theme==this.getString(R.string.notifications))
            {
                if(item is InterestPoint)
                {
                    theme=(item as InterestPoint).categoryName
                }
            }

        } catch (ex: Exception) {
           // All three branches do the same thing: show the generic error toast and print the
           // stack trace. The exception is swallowed, so the code goes on to the null check below.
           if(ex is SQLException){
               Toast.makeText(
                   App.instance.mainActivity,
                   resources.getString(R.string.error_message),
                   Toast.LENGTH_SHORT
               ).show()

               ex.printStackTrace()
           }else if(ex is IllegalStateException){
               Toast.makeText(
                   App.instance.mainActivity,
                   resources.getString(R.string.error_message),
                   Toast.LENGTH_SHORT
               ).show()
               ex.printStackTrace()
           }else{
               Toast.makeText(
                   App.instance.mainActivity,
                   resources.getString(R.string.error_message),
                   Toast.LENGTH_SHORT
               ).show()
               ex.printStackTrace()
           }
        }
        // Layout is built only when a row was actually loaded. Otherwise the bare inflated view is
        // returned.
        if(this.item != null) {
            setLayout(rootView, requireActivity())
        }

        return rootView

    }
    /**
     * Fills the detail view for the loaded row. The base content is set first, so every view
     * change below overrides it.
     */
    override fun setContent(rootView: View) {
        // element holds the row as an Item only when it is an InterestPoint or an InfoItem. The
        // non-null assertions on the title and web view require one of those two types.
        var element: Item? = null

        super.setContent(rootView)

        if (item is InterestPoint) {
            element=item
        }

        if (item is InfoItem) {
            element=item
        }
        rootView.findViewById<TextView>(R.id.title_main).apply {
            text = element!!.title
            visibility = View.VISIBLE
        }

        if (item is InterestPoint) {
            element=item
            var address= ""
            var address_title=""

            // Routes have no street address, so the address slot shows a "see route" text under a
            // route heading instead.
            if ((item as InterestPoint).categoryName=="Route")
            {
                address=this.getString(R.string.details_see_route)
                address_title= this.getString(R.string.details_route)
            }
            else{
                // A null address is shown as an empty string.
                address=(item as InterestPoint).address ?:""
                address_title= this.getString(R.string.details_address)
            }

            // The category is copied from the toolbar title's text as it stands at this point, so
            // that title has to be set before this runs.
            rootView.findViewById<TextView>(R.id.category).apply {
                text = rootView.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(
                    R.id.title).text
            }
            rootView.findViewById<TextView>(R.id.subtitle_main).apply {
                text = (item as InterestPoint).subtitle
            }
            rootView.findViewById<TextView>(R.id.subtitle).apply {
                text = address_title
            }
            rootView.findViewById<TextView>(R.id.location).apply {
                text = address
            }
            rootView.findViewById<TextView>(R.id.title_main).apply {
                    text = (item as InterestPoint).title
            }
            rootView.findViewById<LinearLayout>(R.id.agenda_container).apply {
                visibility = View.GONE
            }

            // The distance link appears only when Utils.distances holds a non-zero entry for this
            // id. A missing entry or 0.0 hides it.
            if(Utils.distances[(item as InterestPoint).id]!=0.0 && Utils.distances[(item as InterestPoint).id]!=null) {
                rootView.findViewById<TextView>(R.id.distance).apply {
                    text = Utils.getDistanceString((item as InterestPoint).id) + " >"
                }

                // Tapping the distance opens Maps with "mapa" false. A route passes its id as
                // idRoute. Any other point passes its coordinates and its id as infoId.
                rootView.findViewById<TextView>(R.id.distance).setOnClickListener{
                    val myFragment = Maps()
                    val bundle = Bundle()
                    bundle.putBoolean("mapa", false)

                    if ((item as InterestPoint).categoryName=="Route")
                    {
                        bundle.putInt("idRoute", (item as InterestPoint).id)
                    } else{
                        // Coordinates are stored as strings. The last two characters are dropped,
                        // commas become dots, and the rest is parsed. For example, "38,69741200"
                        // becomes 38.697412. Strings that are too short or not numeric throw here,
                        // inside the click handler.
                        bundle.putDouble("latitude", ((item as InterestPoint).latitude).substring(0,(item as InterestPoint).latitude.length-2).replace(",", ".").toDouble())
                        bundle.putDouble("longitude", ((item as InterestPoint).longitude).substring(0,(item as InterestPoint).longitude.length-2).replace(",", ".").toDouble())
                        bundle.putInt("infoId", (item as InterestPoint).id)
                    }

                    myFragment.arguments = bundle
                    App.instance.mainActivity.performTransaction(myFragment)
                }
            }
            else{
                rootView.findViewById<TextView>(R.id.distance).apply {
                    visibility = View.GONE
                }
            }

            // Tag links are read from the join table by interestPoint_id, and each tag is then
            // fetched by its id. Every join row adds its own chip, so duplicate links give
            // duplicate chips.
            val tagInterestPoints: List<TagInterestPoint> = App.instance.database.tagInterestPointsDao.queryForEq("interestPoint_id", (item as InterestPoint).id)
            if (tagInterestPoints.isEmpty())
            {
                rootView.findViewById<TextView>(R.id.tags_label).apply {
                    visibility = View.GONE
                }
            }else{
                tagInterestPoints.forEach {
                    App.instance.database.tagDao.queryForEq("id", it.tag.id).forEach { tag: Tag ->

                        val inflatedView: View = layoutInflater.inflate(R.layout.tag_layout, null)
                        inflatedView.findViewById<TextView>(R.id.tag_text).text = tag.name
                        // tag.color must be a format that Color.parseColor accepts, such as
                        // "#3F51B5". Any other value throws IllegalArgumentException.
                        inflatedView.findViewById<LinearLayout>(R.id.tag_layout).backgroundTintList = ColorStateList.valueOf(Color.parseColor(tag.color))
                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        // The margin is in pixels, not dp, so the gap between chips varies with
                        // screen density.
                        params.setMargins(0, 0, 15, 0)
                        inflatedView.layoutParams = params
                        inflatedView.setOnClickListener {
                            Utils.startTagDetail(App.instance.mainActivity, tag)
                        }
                        // Chips are appended to the container, so this assumes a freshly inflated
                        // root each time.
                        rootView.findViewById<LinearLayout>(R.id.tag_container).addView(inflatedView)
                    }
                }
            }

            // A null or non-positive price hides the whole price row. Otherwise the value is shown
            // with a euro sign, for example 12.5 becomes "12.5€".
            if ((item as InterestPoint).avgPrice == null || (item as InterestPoint).avgPrice!! <=0.0)
            {
                rootView.findViewById<LinearLayout>(R.id.average_price_container).apply {
                    visibility = View.GONE
                }
            }
            else{
                rootView.findViewById<TextView>(R.id.average_price).apply {
                    text = (item as InterestPoint).avgPrice.toString()+"€"
                    visibility=View.VISIBLE
                }
            }

            if ((item as InterestPoint).duration != null && (item as InterestPoint).duration > 0) {
                rootView.findViewById<TextView>(R.id.duration).apply {
                        // The duration is treated as total minutes: 135 is shown as "2h15m", and
                        // 65 as "1h05m".
                        text = String.format("%dh%02dm", (item as InterestPoint).duration / 60, (item as InterestPoint).duration % 60)
                        }

            }
            else {
                rootView.findViewById<LinearLayout>(R.id.duration_container).apply {
                    visibility = View.GONE
                }
            }

        }
        // Info items have no tags, price or duration, so those sections are hidden entirely.
        if (element is InfoItem) {
            rootView.findViewById<TextView>(R.id.tags_label).apply {
                visibility = View.GONE
            }
            rootView.findViewById<LinearLayout>(R.id.tag_container).apply {
                visibility = View.GONE
            }
            rootView.findViewById<LinearLayout>(R.id.average_price_container).apply {
                visibility = View.GONE
            }
            rootView.findViewById<LinearLayout>(R.id.duration_container).apply {
                visibility = View.GONE
            }
        }

            rootView.findViewById<WebView>(R.id.web).apply {
                // The web view's content is derived from the row itself by Utils.setWebview.
                Utils.setWebview(this, element!!)
            }

        // This runs after all fields are set: social icons first, then the upper menu from the
        // base class, then the image lookup for the row.
        checkAndHideSocialNetworks(rootView)
        super.setUpperMenu(rootView)
        App.instance.database.lookupFirstImageFor(element)
    }

    /**
     * Only delegates to the base implementation.
     */
    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
    }

    /**
     * Only interest points have links. For an InfoItem, nothing here changes. For each of the
     * seven links, a null or empty value hides its icon, while a non-empty value wires the icon
     * and shows the social networks label. The label is never hidden here, so with no links it
     * keeps the visibility the layout gives it.
     */
    private fun checkAndHideSocialNetworks(rootView: View) {
        if (item is InterestPoint) {

            val facebookIcon: CardView = rootView.findViewById(R.id.facebook_icon)
            val instagramIcon: CardView = rootView.findViewById(R.id.instagram_icon)
            val youtubeIcon: CardView = rootView.findViewById(R.id.youtube_icon)
            val twitterIcon: CardView = rootView.findViewById(R.id.twitter_icon)
            val bookingIcon: CardView = rootView.findViewById(R.id.booking_icon)
            val hadvisorIcon: CardView = rootView.findViewById(R.id.hadvisor_icon)
            val whatsappIcon: CardView = rootView.findViewById(R.id.whatsapp_icon)
            val socialNetworksText : TextView = rootView.findViewById(R.id.social_networks_label)

            if((item as InterestPoint).facebookUrl != null){
                if((item as InterestPoint).facebookUrl !=""){
                    attachLinkToSocialIcon(facebookIcon, (item as InterestPoint).facebookUrl)
                    socialNetworksText.visibility = View.VISIBLE

                }else{
                    facebookIcon.visibility = View.GONE
                }
            }else{
                facebookIcon.visibility = View.GONE
            }
            if((item as InterestPoint).instagramUrl != null){
                if((item as InterestPoint).instagramUrl !=""){
                    attachLinkToSocialIcon(instagramIcon, (item as InterestPoint).instagramUrl)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    instagramIcon.visibility = View.GONE
                }
            }else{
                instagramIcon.visibility = View.GONE
            }
            if((item as InterestPoint).youtubeUrl != null){
                if((item as InterestPoint).youtubeUrl !=""){

                    // The YouTube field is treated as a channel name, not a full URL, and is
                    // handled by its own helper.
                    youtubeIcon(youtubeIcon, (item as InterestPoint).youtubeUrl)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    youtubeIcon.visibility = View.GONE
                }
            }else{
                youtubeIcon.visibility = View.GONE
            }
            if((item as InterestPoint).twitterUrl != null){
                if((item as InterestPoint).twitterUrl !=""){
                    attachLinkToSocialIcon(twitterIcon, (item as InterestPoint).twitterUrl)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    twitterIcon.visibility = View.GONE
                }
            }else{
                twitterIcon.visibility = View.GONE
            }
            if((item as InterestPoint).bookingUrl != null){
                if((item as InterestPoint).bookingUrl !=""){
                    attachLinkToSocialIcon(bookingIcon, (item as InterestPoint).bookingUrl)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    bookingIcon.visibility = View.GONE
                }
            }else{
                bookingIcon.visibility = View.GONE
            }
            if((item as InterestPoint).tripAdvisorUrl != null){
                if((item as InterestPoint).tripAdvisorUrl !=""){
                    attachLinkToSocialIcon(hadvisorIcon, (item as InterestPoint).tripAdvisorUrl)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    hadvisorIcon.visibility = View.GONE
                }
            }else{
                hadvisorIcon.visibility = View.GONE
            }

            if((item as InterestPoint).whatsappNumber != null){
                if((item as InterestPoint).whatsappNumber !="") {

                    // The WhatsApp field is a phone number, not a URL, and is turned into a link
                    // by its own helper.
                    whatsApp(whatsappIcon, (item as InterestPoint).whatsappNumber)
                    socialNetworksText.visibility = View.VISIBLE
                }else{
                    whatsappIcon.visibility = View.GONE
                }
            }else{
                whatsappIcon.visibility = View.GONE
            }

        }
    }

    /**
     * Opens the link with a generic ACTION_VIEW intent, so whichever installed app handles that
     * URI scheme receives it. If no app can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    private fun attachLinkToSocialIcon(socialIcon: CardView, link: String?) {
        if(link != null) {
            socialIcon.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(link)
                startActivity(intent)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }

/**
 * The number is inserted into the send URL exactly as stored, without any formatting, so it must
 * already be in the form that the service expects.
 */
private fun whatsApp(socialIcon: CardView, link: String?) {
    if (link != null) {
        socialIcon.setOnClickListener {
            val url = "https://api.whatsapp.com/send?phone=$link"

            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        }
        socialIcon.visibility = View.VISIBLE
    }
        }

/**
 * Both URLs are built before the null check. When channelName is null, no listener is attached and
 * the icon is left as it is. Any exception from the first launch, including no matching app,
 * triggers the second launch, which opens the web channel page.
 */
private fun youtubeIcon(socialIcon: CardView, channelName: String?) {
    val urlYoutube = "https://www.youtube.com/channel/$channelName"
    val urlYoutubeInapp = "vnd.youtube.com/channel/$channelName"
    if (channelName != null) {
        socialIcon.setOnClickListener {
            // Try the YouTube app first, fall back to the browser
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlYoutubeInapp)))
            } catch (ex: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlYoutube)))
            }
            socialIcon.visibility = View.VISIBLE
        }
    }
}
}
