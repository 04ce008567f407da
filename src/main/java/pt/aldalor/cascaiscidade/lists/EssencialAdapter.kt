/*
 * Binds a mixed list of Tag and InterestPoint items to essencial_card views in a RecyclerView.
 * onCreateViewHolder inflates a card and, when vertical is set, resizes it from the screen size.
 * onBindViewHolder then fills the card for its position: an image looked up in the app database
 * and loaded with Glide, a title and subtitle, a distance for interest points, and a click that
 * opens the matching detail screen. updateList swaps the backing list that getItemCount and
 * binding read.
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
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class EssencialAdapter(
    private var myDataset: List<Any>,
    private val theme: String? = App.instance.resources.getString(R.string.essencial),
    private val vertical: Boolean = false,
) :
    RecyclerView.Adapter<EssencialAdapter.MyViewHolder>() {

    /**
     * Holds the card's child views, looked up once per inflated card so binding doesn't search the
     * view hierarchy again.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val essencial_title: TextView = view.findViewById(R.id.essencial_title_bottom)
        val essencial_subtitle: TextView = view.findViewById(R.id.essencial_subtitle)
        val name: TextView = view.findViewById(R.id.tag_name)
        val image: ImageView = view.findViewById(R.id.tag_image)
        val distance: TextView = view.findViewById(R.id.distance_card)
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
            // Worked example: on a 1080x2000 screen the card becomes 1080-100 = 980 wide and
            // (2000-100)/3 = 633 high, since integer division drops the remainder.
            params.height = (displayMetrics.heightPixels-100) / 3
            params.width = displayMetrics.widthPixels-100
            view.layoutParams = params
        }

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        if(itemCount > 0) {
            holder.image.visibility = View.VISIBLE
            // When no image is found, no Glide load is started for this holder and the placeholder
            // is shown.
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
                // Clearing cancels any Glide load still pending from the item this recycled holder
                // showed before, so that load cannot overwrite the placeholder set next.
                Glide.with(holder.image.context).clear(holder.image)
                holder.image.setImageResource(R.drawable.image_not_found)
            }

            // Any item that isn't a Tag is cast to InterestPoint, so the list may hold only these
            // two types; any other type throws ClassCastException here.
            if (this.myDataset[position] is Tag) {
                holder.essencial_title.text = (this.myDataset[position] as Tag).name ?: ""
                // The subtitle is blanked because a holder that last showed an interest point
                // would otherwise keep that point's subtitle.
                holder.essencial_subtitle.text = ""

                holder.itemView.setOnClickListener {

                    Utils.startTagDetail(
                        App.instance.mainActivity,
                        this.myDataset[position] as Tag
                    )

                }

            } else {
                holder.essencial_title.text =
                    (this.myDataset[position] as InterestPoint).title ?: ""
                holder.essencial_subtitle.text =
                    (this.myDataset[position] as InterestPoint).subtitle ?: ""
                val distance = Utils.getDistanceString((this.myDataset[position] as InterestPoint).id)
                // The distance is shown only when getDistanceString returns a non-empty string for
                // the point's id; otherwise the view is set to GONE so the card keeps no space for
                // it.
                if(distance!= ""){
                    holder.distance.text = distance
                    holder.distance.visibility = View.VISIBLE
                }
                else{
                    holder.view.findViewById<TextView>(pt.aldalor.cascais.R.id.distance_card).visibility = View.GONE
                }
                holder.itemView.setOnClickListener {


                    // Passes this adapter's theme (by default the essencial string resource) and
                    // the literal type label "InterestPoint" to the detail screen.
                    Utils.startDetailFragment(
                        App.instance.mainActivity,
                        this.myDataset[position] as InterestPoint,
                        theme,
                        "InterestPoint"
                    )

                }

            }

        }
    }

    override fun getItemCount() = this.myDataset.size


    /**
     * Copies the new points into a fresh list that replaces the backing one; the RecyclerView
     * redraws from it only after the adapter is notified of the change.
     */
    fun updateList(newList: List<InterestPoint>) {
        val list = ArrayList<Any>()
        list.addAll(newList)
        myDataset = list
    }

}
