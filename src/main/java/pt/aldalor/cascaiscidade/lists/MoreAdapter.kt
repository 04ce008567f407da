/*
 * Builds the rows of one list from three sources laid end to end: fixed menu names, dynamic menus
 * from the API, and trailing names. getCount and getItem split a position into one of these
 * ranges. getView makes the same split to pick a label and a click action for each freshly
 * inflated row. getView first stores the row's views in member fields. setItem then sets the
 * label, hides the left image and attaches the click handler through those fields, so it must run
 * only after that lookup in the same getView call. Clicks open fragments or activities through the
 * app's main activity.
 */
package pt.aldalor.cascaiscidade.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.WebviewSimple
import pt.aldalor.cascaiscidade._libraries.augmented_reality.ARActivity

class MoreAdapter(
    private val context: Context,
    private val menus: List<String>,
    private val dynamicMenus: List<APIInterface.DynamicMenus>,
    private val lastMenus: List<String>,
    val frag: Fragment
) : BaseAdapter() {
    /**
     * These are overwritten at the start of every getView call with the new row's views, and
     * setItem reads them from here.
     */
    private lateinit var left_image: ImageView
    private lateinit var left_button: TextView
    private lateinit var button_container: RelativeLayout
    private lateinit var vertical_seperator: View
    private lateinit var horizontal_seperator: View

    override fun getCount() =
        menus.size + dynamicMenus.size + lastMenus.size

    // Positions run through menus, then dynamicMenus, then lastMenus
    override fun getItem(position: Int): Any {
        // With 3 menus, 2 dynamic menus and 2 last menus, position 4 gives dynamicIndex 1 and
        // returns dynamicMenus[1], while position 6 gives diff 1 and returns lastMenus[1]. A
        // position of getCount or more throws from lastMenus.
        if(position <= menus.size - 1) return menus[position]
        val dynamicIndex = position - menus.size
        if(dynamicIndex <= dynamicMenus.size - 1) return dynamicMenus[dynamicIndex]
        val diff = dynamicIndex - dynamicMenus.size

        return lastMenus[diff]
    }

    /**
     * Every row reports the same id, 0.
     */
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inf = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new row is inflated on every call, and convertView is not reused.
        val rowView = inf.inflate(R.layout.hamburger_menu_list_item, null)

        left_image = rowView.findViewById(R.id.left_image)
        left_button = rowView.findViewById(R.id.left_button)
        button_container = rowView.findViewById(R.id.button_container)
        vertical_seperator = rowView.findViewById(R.id.vertical_seperator)
        horizontal_seperator = rowView.findViewById(R.id.horizontal_seperator)

        // Odd positions such as 1 and 3 lose the vertical separator, while even positions keep it.
        if (position % 2 != 0) vertical_seperator.visibility = View.GONE

        // This is the same split as getItem, and it decides which of the three ranges this row
        // comes from.
        if(position <= menus.size - 1){
            val name = menus[position]

            // Names are compared with localized strings from the main activity, so a menus entry
            // that matches none of these branches gets no label and no click handler.
            if(name == App.instance.mainActivity.getString(R.string.desafios)) {
                setItem(App.instance.mainActivity.getString(R.string.desafios), R.drawable.onde_comer, View.OnClickListener {
                    Utils.startFilteredListFragmentSubcategoy(App.instance.mainActivity, App.instance.mainActivity.getString(R.string.desafios))
                })
            } else if(name == App.instance.mainActivity.getString( R.string.locais)) {
                setItem(App.instance.mainActivity.getString( R.string.locais), R.drawable.onde_comer, View.OnClickListener {
                    Utils.startFilteredListFragmentSubcategoy(App.instance.mainActivity, App.instance.mainActivity.getString( R.string.locais))
                })
            } else if(name == App.instance.mainActivity.getString( R.string.mapa_label)) {
                // The label shown here comes from R.string.map, not from the mapa_label string
                // that matched.
                setItem(App.instance.mainActivity.getString(R.string.map), R.drawable.map, View.OnClickListener {
                    Utils.startMapFragment(App.instance.mainActivity)
                })
            } else if (name == App.instance.mainActivity.getString(R.string.images_360)) {
                setItem(App.instance.mainActivity.getString(R.string.images_360), R.drawable.imagens_360, View.OnClickListener {
                    Utils.startListFragmentImage360(App.instance.mainActivity)
                })
            } else if(name == App.instance.mainActivity.getString( R.string.RA)) {
                // The label uses RA_all rather than the matched RA string, and the AR activity
                // starts only if the camera and location permission check on frag returns true.
                setItem(App.instance.mainActivity.getString( R.string.RA_all), R.drawable.if_glasses, View.OnClickListener {
                    if(Utils.checkCameraAndLocationPermissions(frag))
                        App.instance.mainActivity.startActivity(Intent(App.instance.mainActivity, ARActivity::class.java))
                })
            }

        } else {
            val dynamicIndex = position - menus.size

            if(dynamicIndex <= dynamicMenus.size - 1) {
                val dynMenu = dynamicMenus[dynamicIndex]
                // Passing a String thumbnail selects the String overload of setItem, which has no
                // configurations separator check.
                setItem( dynMenu.name ?: "", dynMenu.imageThumbnail?: "", View.OnClickListener {
                    val bundle = Bundle()
                    // A null name gives an empty title, as on the label; the click throws if url is
                    // null.
                    bundle.putString("INFO_THEME", (dynMenu.name ?: "").uppercase())
                    bundle.putString("URL", dynMenu.url!!)

                    val frag = WebviewSimple()
                    frag.arguments = bundle
                    App.instance.mainActivity.performTransaction(frag)
                })

            } else {
                val diff = dynamicIndex - dynamicMenus.size
                val name = lastMenus[diff]

                // A name that matches neither configurations nor about leaves the row without a
                // label or a handler.
                if(name == App.instance.mainActivity.getString( R.string.configurations_label)) {
                    setItem(App.instance.mainActivity.getString( R.string.configurations_label), R.drawable.configuracoes, View.OnClickListener {
                        Utils.startConfigurationFragment(App.instance.mainActivity, App.instance.mainActivity.getString( R.string.configurations_label))
                    })
                } else if(name == App.instance.mainActivity.getString( R.string.details_about)) {
                    setItem(App.instance.mainActivity.getString( R.string.details_about), R.drawable.informacoes, View.OnClickListener {
                        // Element 0 is read on each click, so this throws if
                        // THEMES_ARRAY_NOT_PARSED is empty.
                        Utils.startAboutFragment(App.instance.mainActivity, BuildConfig.THEMES_ARRAY_NOT_PARSED[0])
                    })
                }
            }
        }

        return rowView
    }

    private fun setItem(label: String, icon: Int, listener: View.OnClickListener) {
        // Both overloads hide the left image, but only this one shows the horizontal separator,
        // and only for the configurations label.
        left_image.visibility = View.GONE
        if(label == App.instance.mainActivity.getString(R.string.configurations_label))
            horizontal_seperator.visibility = View.VISIBLE
        left_button.text = label

        // The handler is attached to button_container rather than to the row view itself.
        button_container.setOnClickListener { v -> listener.onClick(v) }
    }
    private fun setItem(label: String, url: String, listener: View.OnClickListener) {
        left_image.visibility = View.GONE

        left_button.text = label

        button_container.setOnClickListener { v -> listener.onClick(v) }
    }
}
