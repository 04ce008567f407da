/*
 * Shows the detail screen for a subcategory on top of DetailFragment. onCreateView loads the
 * SubCategoryItem from the database by the "id" argument, stores the theme, and passes the
 * inflated view to setLayout. setContent shows the title, sets the subtitle's visibility and then
 * builds the upper menu.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R

class InfoDetailFragmentSubCategory: DetailFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val v = inflater.inflate(R.layout.detail_view, container, false)
        try {
            val args = arguments ?: return null
            val id = args.getInt("id")
            // The !! throws if the arguments carry no "theme" string.
            theme = args.getString("theme")!!
            item = App.instance.database.subcategoryDao.queryForId(id)
        } catch (e: SQLException) {
            // A failed lookup is only logged, and setLayout still runs below.
            e.printStackTrace()
        }
        setLayout(v, requireActivity())
        return v
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val item = this.item as SubCategoryItem

        rootView.findViewById<TextView>(R.id.title_main).apply {
            text = item.title
            visibility = View.VISIBLE
        }
        val subtitle = rootView.findViewById<TextView>(pt.aldalor.cascais.R.id.subtitle)
        val location: String = ""
        // The location is always empty here, so the subtitle ends up hidden.
        if (location.isEmpty())
            subtitle.visibility = View.GONE
        else {
            subtitle.text = location
            subtitle.visibility = View.VISIBLE
        }
        // The upper menu is set up only after the title and subtitle are filled.
        super.setUpperMenu(rootView)
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        val item = this.item as SubCategoryItem
    }
}
