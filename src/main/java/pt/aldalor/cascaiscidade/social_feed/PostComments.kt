/*
 * Shows a read-only list of the comments passed in the fragment arguments as a parcelable array
 * under "Comments". onCreateView inflates the layout, sets the navigation bar, turns the array
 * into a list and hands it to ListAdapter. The adapter then binds each comment's text, creation
 * date and user photo into a row, reusing rows the list recycles.
 */
package pt.aldalor.cascaiscidade.social_feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.services.APIInterface.FeedComment
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class PostComments : ListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.social_feed_post_comments, container, false)

        Utils.navigationBar(v, getString(R.string.comments), activity!!)

        // The array must be present under "Comments"; if it is missing, the !! on the next line
        // throws a NullPointerException.
        val comments = arguments?.getParcelableArray("Comments") as Array<FeedComment>?

        val commentList = comments!!.toList()

        // The activity is the context the adapter uses both to inflate rows and for Glide.
        val listAdapter = ListAdapter(commentList, requireActivity())

        setListAdapter(listAdapter)

        return v
    }

    class ListAdapter(private val elements: List<FeedComment>, private val context: Context) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val result: View
            // A recycled row is rebound rather than inflated again, so every field below must be
            // set on each call to avoid showing stale data.
            if (convertView == null) {
                result = LayoutInflater.from(context).inflate(R.layout.social_feed_comment, parent, false)
            } else {
                result = convertView
            }

            val element: FeedComment = getItem(position)

            result.findViewById<TextView>(R.id.comment_text).text = element.text
            result.findViewById<TextView>(R.id.comment_date).text = element.created
            var comment_userphoto = element.user_photo
            // With an empty or placeholder photo, the image view is cleared, so a recycled row does
            // not keep the photo of a previous comment.
            if(comment_userphoto != "" && comment_userphoto != "https://media.example/filesevent/2036_photo.jpg")
                Glide.with(context).load(element.user_photo).apply(RequestOptions().centerCrop()).into(result.findViewById(R.id.comment_userphoto))
            else
                Glide.with(context).clear(result.findViewById<ImageView>(R.id.comment_userphoto))


            return result
        }



        override fun getItem(position: Int): FeedComment {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            // The position serves as the id, so an id follows the row slot, not the comment it
            // holds.
            return position.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }
    }

}
