/*
 * Backs a list view with InfoItems. getView builds a mood_card for the item at a position, fills
 * in its title, description and first stored image, and wires a tap to the filtered list for that
 * item's title and id.
 */
package pt.aldalor.biovilla.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.cascais.R
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.Utils

/**
 * CategoryListAdapter is an extension of the BaseAdapter class that shows each info item as a
 * card; clicking a card opens the filtered list for that item
 */
class CategoryListAdapter(
        private val context: Context, private val myDataset: List<InfoItem>) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return myDataset[position]
    }

    override fun getItemId(position: Int): Long {
        // The item's own id serves as the row id.
        return myDataset[position].id.toLong()
    }

    override fun getCount(): Int {
        return myDataset.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        var view = view
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A new mood_card is inflated on every call, so the view handed in is never reused.
        view = mInflater.inflate(R.layout.mood_card, null)

        //Get the other fields from the view so we can change them
        val name = view.findViewById<TextView>(R.id.tag_name)
        val subtitle = view.findViewById<TextView>(R.id.tag_name_subtitle)
        val imagem = view.findViewById<ImageView>(R.id.tag_image)
        val gradient = view.findViewById<View>(R.id.gradient)
        val mood_container = view.findViewById<LinearLayout>(R.id.mood_container)

        //Assign the name and the subcategory
        name.text = myDataset[position].title

        subtitle.setVisibility(View.VISIBLE)
        subtitle.text = myDataset[position].description
        gradient.setBackgroundResource(R.drawable.detailview_gradient)

        // When no image is found, the ImageView keeps what the layout gives it.
        val image = App.instance.database.lookupFirstImageFor(myDataset[position])
        if (image != null) {
            val url = image.url
            Glide.with(context).load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(imagem)
        }

        mood_container.setOnClickListener {
            val title = myDataset[position].title
            val id = myDataset[position].id

            // Passes the tapped item's title and id.
            Utils.startFilteredListFragment(App.instance.mainActivity,title,id)

        }
        return view
    }
}
