/*
 * Shows a list of InterestPoint items as essencial_card views, each with its first database image
 * and its title, and opens a subcategory detail screen on click. onCreateViewHolder creates the
 * cards and, in vertical mode, sizes each to about a third of the screen height. onBindViewHolder
 * then reuses those cards for each position and resets the image and the title visibility every
 * time. updateList replaces the list that binding and getItemCount read.
 */
package pt.aldalor.cascaiscidade.lists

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

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class EssencialAdapterSubCategory(
    private var myDataset: List<InterestPoint>,
    private val theme: String = App.instance.resources.getString(R.string.essencial),
    private val vertical: Boolean = false
) :
    RecyclerView.Adapter<EssencialAdapterSubCategory.MyViewHolder>() {

    /**
     * Caches the card's child views once per inflation so each bind reads fields instead of
     * calling findViewById.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val essencial_title_bottom: TextView = view.findViewById(R.id.essencial_title_bottom)
        val essencial_subtitle: TextView = view.findViewById(R.id.essencial_subtitle)
        val name: TextView = view.findViewById(R.id.tag_name)
        val image: ImageView = view.findViewById(R.id.tag_image)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.essencial_card, parent, false) as CardView

        if (vertical) {


            val displayMetrics = App.instance.mainActivity.resources.displayMetrics
            val params = view.layoutParams
            // Worked example: a 1440x2560 screen gives a card 1340 wide and (2560-100)/3 = 820
            // high.
            params.height = (displayMetrics.heightPixels - 100) / 3
            params.width = displayMetrics.widthPixels - 100
            view.layoutParams = params
        }

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.image.visibility = View.VISIBLE
        val imgs = App.instance.database.lookupImagesFor(this.myDataset[position])


        // Only the url of the first image is used. When the lookup returns null or an empty list,
        // the placeholder drawable is loaded through Glide itself, which also replaces any request
        // still pending on this recycled view.
        if (imgs != null && imgs.size > 0) {
            Glide.with(holder.image.context).load(imgs[0].url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        } else {
            Glide.with(holder.image.context).load(R.drawable.image_not_found)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        }

        // A null or empty title hides the title view entirely rather than leaving a blank line on
        // the card.
        if (this.myDataset[position].title == "" || this.myDataset[position].title == null) {
            holder.essencial_title_bottom.visibility = View.GONE
        } else {
            holder.essencial_title_bottom.text =
                this.myDataset[position].title
            // Visibility must be restored here because a recycled holder may have been hidden for
            // an earlier untitled point.
            holder.essencial_title_bottom.visibility = View.VISIBLE
        }


        holder.itemView.setOnClickListener {


            // Opens the subcategory detail for the tapped point, passing this adapter's theme.
            Utils.startDetailFragmentSubCategory(
                App.instance.mainActivity,
                this.myDataset[position],
                theme
            )

        }


    }

    override fun getItemCount() = this.myDataset.size


    /**
     * The new points are copied into a fresh ArrayList, so later changes to the caller's list do
     * not reach this adapter.
     */
    fun updateList(newList: List<InterestPoint>) {
        val list = ArrayList<InterestPoint>()
        list.addAll(newList)
        myDataset = list
    }

}
