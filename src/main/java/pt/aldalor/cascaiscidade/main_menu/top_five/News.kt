/*
 * Builds the news part of a "top five" panel once the fragment's view exists. The app database is
 * queried for news-category info items. The container then gets either a no-content placeholder or
 * one row per item followed by a "see more" row. Each item row opens that item's detail screen
 * through Utils.startDetailFragment, and the "see more" row asks MainActivity to go to the full
 * news section.
 */
package pt.aldalor.cascaiscidade.main_menu.top_five

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.sql.SQLException
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.main_menu.NEWS_THEME

class News : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.top_five_container, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first leaves the container holding only the rows added below, whatever the
        // inflated layout starts with.
        view.findViewById<LinearLayout>(R.id.child_container).removeAllViews()

        // The call is synchronous and runs on the main thread, filtering on category = NEWS_THEME
        // and passing 5 and the orderValue column, so the list is complete before any row is
        // built.
        val infoItems = App.instance.database.getInfoItemsFiltered("category", NEWS_THEME,
                5, "orderValue", false)

        //check if any item was returned
        if (infoItems.isEmpty()) {
            val item = layoutInflater.inflate(R.layout.layout_no_content_available, null)
            // activity!! throws if the fragment is detached; onViewCreated runs while it is
            // attached, so it holds here.
            Utils.setContentWithLeftSpace(activity!!, item)
            item.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            view.findViewById<LinearLayout>(R.id.child_container).addView(item)
        }
        else
        {
            // One row per returned item, kept in the order the database returned them.
            for (i in 0 until infoItems.size)
            {
                val item = layoutInflater.inflate(R.layout.listview_item, null)

                val infoItem = infoItems[i]

                // An SQLException while filling the image is only logged, so the row is still
                // added with the rest of its text.
                try {
                    Utils.fillImageView(this, item.findViewById<ImageView>(R.id.image), infoItem, false, false, false)
                } catch (ex: SQLException) {
                    ex.printStackTrace()
                }

                item.findViewById<TextView>(R.id.title).text = infoItem.title

                // INVISIBLE rather than GONE keeps the subtitle's space, so rows with and without
                // a subtitle keep the same layout.
                if (infoItem.subtitle.isNullOrEmpty())
                    item.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                else {
                    item.findViewById<TextView>(R.id.subtitle).text = infoItem.subtitle
                    item.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
                }

                item.findViewById<TextView>(R.id.likes).text = infoItem.n_likes.toString()
                item.findViewById<TextView>(R.id.date).text = infoItem.startDate

                //quando selecionado
                item.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Each listener captures its own infoItem, so every row opens the
                                // item it shows; the cast throws if the host activity is not a
                                // MainActivity.
                                Utils.startDetailFragment(activity as MainActivity, infoItem, NEWS_THEME, "InfoItem")
                            }

                        }
                )

                //add view
                view.findViewById<LinearLayout>(R.id.child_container).addView(item)
            }

            //acrescentar mais views
            val item = layoutInflater.inflate(R.layout.layout_see_more, null)
            // The "see more" row is added only in this branch, so it appears after the item rows
            // and never next to the placeholder.
            item.setOnClickListener(
                    object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            (activity as MainActivity).goToNews()
                        }
                    }
            )
            view.findViewById<LinearLayout>(R.id.child_container).addView(item)
        }

    }
}
