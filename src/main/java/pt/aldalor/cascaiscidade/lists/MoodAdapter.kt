/*
 * Binds a list of Tag items to mood_card views. Each card shows the tag's name and its first
 * database image, and a tap opens that tag's detail screen. The list is fixed in the constructor,
 * and the adapter has no method to replace it.
 */
package pt.aldalor.cascaiscidade.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class MoodAdapter(private val myDataset: List<Tag>)
    : RecyclerView.Adapter<MoodAdapter.MyViewHolder>() {

    class MyViewHolder(val view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tag_name)
        val image: ImageView = view.findViewById(R.id.tag_image)
        val gradient : View = view.findViewById(R.id.gradient)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType:
        Int
    ): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.mood_card, parent, false) as ViewGroup
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        holder.name.text = this.myDataset[position].name
        // The gradient drawable is assigned, but the view is set to GONE on every bind, so no card
        // shows it.
        holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)
        holder.gradient.visibility = View.GONE


        // When the tag has no image, no load is started and the placeholder is shown instead.
        val img = App.instance.database.lookupFirstImageFor(this.myDataset[position])
        if(img!=null) {
            Glide.with(holder.image.context).load(img.sourceLink)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        } else {
            // Clearing cancels a load still pending from the tag this recycled holder showed
            // before, so that image cannot replace the placeholder.
            Glide.with(holder.image.context).clear(holder.image)
            holder.image.setImageResource(R.drawable.image_not_found)
        }

        holder.itemView.setOnClickListener {

            // A tap opens the detail screen for the tag at this position, using the app's main
            // activity.
            Utils.startTagDetail(App.instance.mainActivity,this.myDataset[position])

        }


    }

    override fun getItemCount() = this.myDataset.size
}
