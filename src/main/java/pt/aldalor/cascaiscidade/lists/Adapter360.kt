/*
 * Shows ImageItem records as cards in a RecyclerView. Each card loads its image from sourceLink
 * through Glide, shows the item's name and the 360 icon, and hides the subtitle, report bar, likes
 * and distance. onCreateViewHolder sizes each inflated card from the main activity's screen
 * metrics, and onBindViewHolder fills it in. Tapping a card starts the Image360 activity with the
 * item's filePath in the "file" extra. updateList replaces the backing list with a copy of the
 * given one.
 */
package pt.aldalor.cascaiscidade.lists

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.ImageItem
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.Image360
import pt.aldalor.cascaiscidade.R

class Adapter360(
    private var myDataset: List<ImageItem>, private val theme : String? = App.instance.resources.getString(
        R.string.essencial)) :
    RecyclerView.Adapter<Adapter360.MyViewHolder>() {

    /**
     * Looks up the card's child views once per inflated card, so binding reuses them instead of
     * searching again.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val essencial_title: TextView = view.findViewById(R.id.essencial_title)
        val essencial_subtitle: TextView = view.findViewById(R.id.essencial_subtitle)
        val icon360: ImageView = view.findViewById(R.id.icon360)
        val name : TextView
        val image : ImageView
        val distance : TextView
        val likes : TextView
        init {
            name = view.findViewById(R.id.tag_name)
            image = view.findViewById(R.id.tag_image)
            distance = view.findViewById(R.id.distance)
            likes = view.findViewById(R.id.likes_main)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.essencial_card, parent, false) as CardView

        val res = App.instance.mainActivity.resources
        val displayMetrics = res.displayMetrics
        val params = view.layoutParams
        // On a 1920 by 1080 pixel screen, cards come out 606 pixels high ((1920-100)/3) and 980
        // wide, so about three fit on screen at once.
        params.height = (displayMetrics.heightPixels-100)/(3)
        params.width = displayMetrics.widthPixels-100
        view.layoutParams = params

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Visibility is reset on every bind because recycled holders keep whatever the previous
        // item set.
        holder.image.visibility = View.VISIBLE
        holder.icon360.visibility = View.VISIBLE
        holder.essencial_subtitle.visibility=View.GONE
        holder.view.findViewById<LinearLayout>(R.id.report_bar).visibility=View.GONE

        val url : String? = myDataset[position].sourceLink

        // When url is null or the load fails, Glide leaves the placeholder showing, since no error
        // or fallback drawable is set.
        Glide.with(holder.image.context)
            .load(url)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found)
            ).into(holder.image)


        holder.essencial_title.apply {
            // A null name is shown as an empty string.
            text = myDataset[position].name?.toString() ?: ""
        }
        holder.view.findViewById<LinearLayout>(R.id.likes_layout).visibility=View.GONE
        holder.view.findViewById<TextView>(R.id.distance).visibility=View.GONE

        // The listener captures the position from bind time, so the tap opens the item that was at
        // that index when the card was bound.
        holder.itemView.setOnClickListener {
            val intent = Intent(App.instance.mainActivity, Image360::class.java)
            intent.putExtra("file", myDataset[position].filePath)
            holder.view.context.startActivity(intent)
        }
    }



    override fun getItemCount() = myDataset.size

    /**
     * Copying into a new ArrayList means later changes to newlist do not reach the adapter's data.
     */
    fun updateList(newlist : List<ImageItem>){
        val tempArray = ArrayList<ImageItem>()
        tempArray.addAll(newlist)
        myDataset = tempArray
    }




}
