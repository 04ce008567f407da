package pt.aldalor.cascaiscidade.lists

import android.app.AlertDialog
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

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

/**
 * Adapter for the search results list; every row opens the detail view for its InterestPoint and
 * dismisses the enclosing dialog when one is given.
 */
class SearchAdapter(private var myDataset: List<InterestPoint>, private val alert: AlertDialog?) : RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

    // Provide a reference to the views for each data item
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val search_item_title: TextView?
        val search_item_img: ImageView?

        init {
            search_item_title = view.findViewById(R.id.search_item_title)
            search_item_img = view.findViewById(R.id.search_item_img)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder  {
        // create a new view
        val context = parent.context
        val lay = LayoutInflater.from(context)
            .inflate(R.layout.search_item, parent, false) as LinearLayout
        return MyViewHolder(lay)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.search_item_img!!.visibility=View.VISIBLE
        // This lookup runs on the UI thread for every bind, so it costs one database query each
        // time a row scrolls into view.
        val image = App.instance.database.lookupFirstImageFor(myDataset[position])

        // When no image is found the placeholder is shown, so a recycled row drops the picture
        // it showed before.
        if (image != null) {
            val url = image.sourceLink
            Glide.with(holder.search_item_img.context).load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.search_item_img)
        } else {
            Glide.with(holder.search_item_img.context).clear(holder.search_item_img)
            holder.search_item_img.setImageResource(R.drawable.image_not_found)
        }

        holder.search_item_title!!.text = myDataset[position].title

        holder.itemView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view : View): Unit {
                // alert is nullable; without a dialog there is nothing to dismiss.
                alert?.dismiss()
                // Underscores in the category name become spaces, e.g. "beach_bars" becomes
                // "beach bars".
                Utils.startDetailFragment(App.instance.mainActivity, myDataset[position], myDataset[position].categoryName.replace("_", " "), "InterestPoint")
            }
        })

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return myDataset.size
    }

    /**
     * The caller's list is copied, so later changes to newList do not reach the adapter. Nothing
     * is redrawn here; the caller has to notify the adapter.
     */
    fun updateList(newList: List<InterestPoint>) {
        myDataset = java.util.ArrayList()
        (myDataset as java.util.ArrayList<InterestPoint>).addAll(newList)

    }

}
