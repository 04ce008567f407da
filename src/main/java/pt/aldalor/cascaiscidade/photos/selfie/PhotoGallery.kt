/*
 * Reads the file paths of the app's Pictures subfolder into a list and shows them in a
 * three-column grid of square cells loaded with Glide. An empty view is shown whenever that list
 * is empty. A tap passes the cell's adapter position to ImagePager, which relies on the same
 * listing order. refreshView lets ImagePager drop a deleted path and redraw the grid and the empty
 * view.
 */
package pt.aldalor.cascaiscidade.photos.selfie

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.selfie.ImagePager

/**
 * Grid of the selfies saved in the public Pictures folder under the app's name. A tap opens
 * ImagePager on that photo; the list is read the same way ImagePager reads it, so the positions
 * match.
 */
class PhotoGallery : Fragment() {

    /**
     * Kept in the order listFiles returns; an index here is the position ImagePager receives.
     */
    private val images = ArrayList<String>()
    private var grid: RecyclerView? = null
    private var empty: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.photo_gallery, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), requireActivity())

        // Read before the adapter is attached, and again each time the view is recreated, so
        // photos taken meanwhile show up.
        fetchPhotoPaths()

        empty = rootView.findViewById(R.id.empty)
        grid = rootView.findViewById(R.id.photo_grid)
        grid!!.layoutManager = GridLayoutManager(activity, COLUMNS)
        grid!!.adapter = GalleryAdapter()
        showEmptyIfNeeded()

        return rootView
    }

    private fun fetchPhotoPaths() {
        // The list is a field that outlives the view, so clearing it avoids duplicate entries on a
        // re-read.
        images.clear()
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        // Only entries with an extension are photos, as in ImagePager.
        folder.listFiles()?.forEach {
            // "IMG_1.jpg" is kept, while an entry named "thumbs" is skipped.
            if (it.name.contains(".")) {
                images.add(it.path)
            }
        }
    }

    /**
     * Called by ImagePager after it deletes the photo at path.
     */
    fun refreshView(path: String) {
        // Removes by value; an unknown path leaves the list unchanged, but the grid still
        // refreshes.
        images.remove(path)
        // grid is null before onCreateView, so a call then only updates the list.
        grid?.adapter?.notifyDataSetChanged()
        showEmptyIfNeeded()
    }

    private fun showEmptyIfNeeded() {
        empty?.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class GalleryAdapter : RecyclerView.Adapter<GalleryAdapter.VH>() {

        inner class VH(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val imageView = ImageView(parent.context)
            // Square cells, one column of the screen width each.
            val side = parent.resources.displayMetrics.widthPixels / COLUMNS
            /**
             * On a 1080 px wide screen each cell is 360 px high, and its width fills the grid
             * column.
             */
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val margin = Utils.dpToPx(1, parent.context)
            /**
             * A 1 dp padding on every side leaves a 2 dp gap between neighbouring photos.
             */
            imageView.setPadding(margin, margin, margin, margin)
            return VH(imageView)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Tied to the fragment, so Glide stops the loads with its lifecycle; the placeholder
            // shows until the file is decoded.
            Glide.with(this@PhotoGallery)
                .load(File(images[position]))
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.image_not_found))
                .into(holder.imageView)

            holder.imageView.setOnClickListener {
                val pager = ImagePager()
                // adapterPosition is read at tap time, so it reflects removals made after the cell
                // was bound.
                pager.arguments = Bundle().apply { putInt("PagerPosition", holder.adapterPosition) }
                (activity as MainActivity).performTransaction(pager)
            }
        }

        override fun getItemCount(): Int = images.size
    }

    companion object {
        /**
         * Used both for the span count and for the cell height, which keeps cells square.
         */
        private const val COLUMNS = 3
    }
}
