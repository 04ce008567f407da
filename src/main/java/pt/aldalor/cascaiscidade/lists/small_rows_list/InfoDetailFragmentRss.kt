/*
 * Shows the detail screen for an InfoItem handed over in the fragment arguments, on top of
 * DetailFragment. onCreateView reads the theme and the parcelled item, then passes the inflated
 * view to setLayout. setContent fills the title, the address or route line, the agenda date, the
 * distance link, the price, the duration and the web content, and hides each block that has no
 * data. Tapping the distance opens a Maps fragment, with a route id for routes or coordinates for
 * other items.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.option.Social
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.map.Maps

class InfoDetailFragmentRss: DetailFragment() {
    private var social_links: List<Social>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is inflated and the fragment shows nothing.
        if (container == null) return null
        val v = inflater.inflate(R.layout.detail_view, container, false)
        try {
            // Missing arguments also end with a null view, before setLayout runs.
            val args = arguments ?: return null
            args.getInt("id")
            theme = args.getString("theme", "")
            // The !! throws if the arguments carry no "item" parcelable.
            item = args.getParcelable<InfoItem>("item")!!
            // Items opened under the notifications theme take their own category name as the
            // theme, so later checks such as the "Agenda" test below see the real category.
            if (theme == getString(R.string.notifications) && item is InfoItem) {
                theme = (item as InfoItem).categoryName
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        setLayout(v, activity!!)
        return v
    }


    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val item = this.item as InfoItem

        rootView.findViewById<TextView>(R.id.title_main).apply {
            text = item.title
            visibility = View.VISIBLE
        }
        var location = ""
        val subtitle: String

        // Route items show a fixed "see route" text instead of an address, and a null address
        // becomes an empty string.
        if (item.categoryName == "Route") {
            location = getString(R.string.details_see_route)
            subtitle = getString(R.string.details_route)
        } else {
            location = item.address ?: ""
            subtitle = getString(R.string.details_address)
        }


        // The category label copies whatever text the toolbar title shows at this moment.
        rootView.findViewById<TextView>(R.id.category).text = rootView.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(R.id.title).text
        rootView.findViewById<TextView>(R.id.title_main).text = item.title
        rootView.findViewById<TextView>(R.id.subtitle_main).text = item.subtitle
        rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.subtitle).text = subtitle
        rootView.findViewById<TextView>(R.id.location).text = location
        // The date row appears only under the "Agenda" theme; for any other theme its whole
        // container is hidden.
        if(theme == "Agenda"){
            rootView.findViewById<TextView>(R.id.agenda_label).text = Utils.getDataDetail(item)
        }else{
            rootView.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.GONE
        }
        // Utils.distances is read by item id, and a stored distance of exactly 0.0 hides the
        // distance link.
        if (Utils.distances[item.id] != 0.0) {
            // The " >" suffix marks the distance text as a link to the map.
            rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).text = Utils.getDistanceString(item.id) + " >"
            rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).setOnClickListener {
                val frg = Maps()
                val args = Bundle()
                args.putBoolean("mapa", false)
                // Routes go to the map by id alone; other items pass parsed coordinates plus their
                // own id.
                if (item.categoryName == "Route") {
                    args.putInt("idRoute", item.id)
                } else {
                    // Drop the last two characters and use '.' as the decimal separator
                    args.putDouble("latitude", item.latitude!!.substring(0, item.latitude!!.length - 2).replace(",", ".").toDouble())
                    // The !! on latitude and longitude throws if either is null when the link is
                    // tapped.
                    args.putDouble("longitude", item.longitude!!.substring(0, item.longitude!!.length - 2).replace(",", ".").toDouble())
                    args.putInt("infoId", item.id)
                }
                frg.arguments = args
                App.instance.mainActivity.performTransaction(frg)
            }
        } else {
            rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.distance).visibility = View.GONE
        }

        val price = rootView.findViewById<TextView>(R.id.average_price)
        val averagePrice = item.avgPrice
        // The price shows only when it is set and above zero, for example 12.5 gives "12.5€";
        // otherwise its whole container is hidden.
        if ((averagePrice != null) &&(averagePrice > 0)) {
            price.text = averagePrice.toString() + "€"
            price.visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
        }


        val duration = rootView.findViewById<TextView>(R.id.duration)
        if (item.duration > 0) {
            // The duration is split into hours and zero-padded minutes, so 135 gives 2h15m and 5
            // gives 0h05m.
            duration.text = String.format("%dh%02dm", item.duration / 60, item.duration % 60)
        } else {
            rootView.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
        }

        Utils.setWebview(rootView.findViewById<WebView>(R.id.web), item)

        checkAndHideSocialNetworks(rootView)
        App.instance.database.lookupFirstImageFor(item)
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val item = this.item as InfoItem
    }
    /**
     * Finds the social icon cards and hides the social networks label.
     */
    private fun checkAndHideSocialNetworks(rootView: View) {
        val facebook_icon = rootView.findViewById<CardView>(R.id.facebook_icon)
        val instagram_icon = rootView.findViewById<CardView>(R.id.instagram_icon)
        val youtube_icon = rootView.findViewById<CardView>(R.id.youtube_icon)
        val twitter_icon = rootView.findViewById<CardView>(R.id.twitter_icon)
        val booking_icon = rootView.findViewById<CardView>(R.id.booking_icon)
        val hadvisor_icon = rootView.findViewById<CardView>(R.id.hadvisor_icon)

        val whatsappicon = rootView.findViewById<CardView>(R.id.whatsapp_icon)

        rootView.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
    }

    /**
     * A null link leaves the icon as it was; otherwise a tap opens the link through an ACTION_VIEW
     * intent and the icon is made visible.
     */
    private fun attachLinkToSocialIcon(socialIcon: CardView, link: String?) {
        if (link != null) {
            socialIcon.setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                startActivity(browserIntent)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }

    private fun whatsApp(socialIcon: CardView, number: String?) {
        if (number != null) {
            socialIcon.setOnClickListener {
                // The phone number is put into the WhatsApp send URL as given, without any
                // reformatting.
                val url = "https://api.whatsapp.com/send?phone=$number"
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }

}
