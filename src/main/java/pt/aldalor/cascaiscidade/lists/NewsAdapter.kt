/*
 * Shows InfoItem entries as news cards in a RecyclerView. onCreateViewHolder inflates a card and,
 * in vertical mode, sizes it from the screen. onBindViewHolder fills the card with the item's
 * first image from the app database through Glide, its title, and its HTML text as plain text,
 * then opens the news fragment on tap. updateList swaps in a copy of a new list.
 */
package pt.aldalor.cascaiscidade.lists

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class NewsAdapter(
    private var myDataset: List<InfoItem>,
    private val theme: String? = App.instance.resources.getString(R.string.news),
    private val vertical: Boolean = false
) :
    RecyclerView.Adapter<NewsAdapter.MyViewHolder>() {



    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.news_card, parent, false) as CardView
        // On a 1080 by 1920 pixel display, cards are (1920 - 100) / 3 = 606 pixels high and 1080 -
        // 100 = 980 wide, so about three cards fit in the screen height.
        if(vertical) {
            val size = App.instance.mainActivity.resources.displayMetrics
            val params = cardView.layoutParams
            params.height = (size.heightPixels - 100) / 3
            params.width = size.widthPixels - 100
            cardView.layoutParams = params
        }

        return MyViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        if(itemCount > 0) {
            // Throws if the card layout lacks tag_image; when no first image is found, the
            // placeholder is shown.
            val image = holder.image!!
            image.visibility = View.VISIBLE

            val firstImage = App.instance.database.lookupFirstImageFor(myDataset[position])
            firstImage?.let {
                val link = it.sourceLink

                // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk,
                // and the not-found drawable shows while the load runs.
                val glide = Glide.with(image.context)
                    .load(link)
                    .apply(
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_not_found)
                    )

                glide.into(image)
            } ?: run {
                // Clearing cancels any Glide load still bound to this recycled ImageView, so an
                // image from an earlier item cannot land on this card afterwards.
                Glide.with(image.context).clear(image)
                image.setImageResource(R.drawable.image_not_found)
            }

            // A null title becomes an empty string.
            val title = myDataset[position].title?:""

            holder.essencial_title.text = title.toString()
            // Html.fromHtml parses the markup, and toString drops the styling, leaving plain text.
            holder.essencial_subtitle.text = Html.fromHtml(myDataset[position].html).toString()

            // The item is read from myDataset at tap time using the bound position, so after
            // updateList a tap opens whatever item now sits at that index.
            holder.itemView.setOnClickListener {
                val news = myDataset[position]
                Utils.startNewsFragment(App.instance.mainActivity, news)

            }
        }
    }

    override fun getItemCount() = myDataset.size

    fun updateList(newList:List<InfoItem>)
    {
        // A fresh ArrayList is filled from newList so that later changes to the caller's list do
        // not reach the adapter, and no notify method is called here.
        myDataset = ArrayList<InfoItem>()
        (myDataset as ArrayList<InfoItem>).addAll(newList)
    }

    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view)
    {
        val essencial_title = view.findViewById<TextView>(R.id.essencial_title)
        val essencial_subtitle = view.findViewById<TextView>(R.id.essencial_subtitle)
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image: ImageView? = view.findViewById(R.id.tag_image)
    }
}
