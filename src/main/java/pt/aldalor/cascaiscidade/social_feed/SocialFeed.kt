/*
 * Shows a scrolling social feed in a ListFragment, either the public feed or only the logged
 * user's own posts, depending on the "isPersonalFeed" argument. onCreateView builds the header and
 * buttons. onResume and pull-to-refresh both call updateFeedItems, which asks the back office for
 * a token, then fetches posts and installs a fresh ListAdapter on the UI thread. ListAdapter binds
 * each FeedElement to a row. Its like and comment buttons call the back office, change the model
 * in place and rebind, while the options popup leads to the edit or delete flow. Login state is
 * read throughout from the "UserId_" preference, where -1 means no session.
 */
package pt.aldalor.cascaiscidade.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.microsoft.appcenter.utils.HandlerUtils

import java.util.Calendar

import pt.aldalor.backend.services.APIInterface.FeedComment
import pt.aldalor.backend.services.APIInterface.FeedElement
import pt.aldalor.backend.services.APPROVED
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.backend.services.NOT_APPROVED
import pt.aldalor.backend.services.PENDING
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

/**
 * The fragment owns the feed mode and the refresh logic, and hands itself and its root view to
 * each ListAdapter so a delete from a row can trigger a full reload.
 */
class SocialFeed : ListFragment() {

    /**
     * Set once per view creation from the arguments, then read later inside the asynchronous feed
     * callbacks and passed to every adapter, so it decides both which endpoint is called and
     * whether approval labels appear.
     */
    internal var isPersonalFeed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val bundle = this.arguments
        // A missing bundle or a missing key both yield false, so the public feed is the default.
        isPersonalFeed = bundle != null && bundle.containsKey("isPersonalFeed") && bundle.getBoolean("isPersonalFeed")

        val rootView = inflater.inflate(R.layout.social_feed, container, false)

        // Change title in case it is the user's personal feed
        var feedType = getString(R.string.feed)
        // Personal mode swaps the title to the "mypost" string and drops the top bar; the public
        // feed keeps both.
        if(isPersonalFeed) {
            feedType = getString(R.string.mypost)
            // Hide the top bar in case it is personal feed
            rootView.findViewById<RelativeLayout>(R.id.topbar).visibility = View.GONE
        }

        Utils.navigationBar(rootView, feedType, activity!!)

        // Onclick on back button
        rootView.findViewById<LinearLayout>(R.id.back_bt).setOnClickListener {
            // Pops the fragment back stack, returning to whatever screen pushed this one.
            activity!!.supportFragmentManager.popBackStack()
        }

        rootView.findViewById<LinearLayout>(R.id.add_post).setOnClickListener {
            // The host must be a MainActivity for this cast to succeed; the permission check runs
            // before NewPost is pushed.
            Utils.checkPhotoPermissions(this)
            (activity as MainActivity).performTransaction(NewPost())
        }

        // Get user profile data
        if(App.instance.preferences.getInt("UserId_", -1) != -1) {
            // The header name and photo only appear for a stored user id; guests get the else
            // branch, which hides the add-post button so they cannot start a post.
            rootView.findViewById<TextView>(R.id.user_name).text = App.instance.preferences.getString("Username", "")
            val user_photo = App.instance.preferences.getString("ProfilePicture", "")
            // The login_template placeholder shows while the stored photo loads, including when
            // the stored value is empty.
            Glide.with(context!!).load(user_photo).apply(RequestOptions().centerCrop().placeholder(R.drawable.login_template)).into(rootView.findViewById(R.id.profile_image))

        } else {
            rootView.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        }

        return rootView
    }

    override fun onResume() {
        super.onResume();
        // Passes the fragment's own view and no refresh control, so every return to this screen
        // reloads the feed and there is no spinner to stop.
        updateFeedItems(view, null)
    }

    /**
     * The token request always comes first, and its response value is never examined; the feed
     * request starts inside its callback either way. rootView is dereferenced with !! once data
     * arrives, so callers must pass a non-null view. refreshCustom may be null when no spinner
     * needs stopping.
     */
    fun updateFeedItems(rootView: View?, refreshCustom: SwipeRefreshCustom?) {

        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if(isPersonalFeed) {
                    // Personal branch: fetches only the logged user's posts; apart from the
                    // endpoint and the empty-list message it matches the public branch below.
                    App.instance.backOffice.getFeedByUser(object: Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            // Views may only be touched on the UI thread, and isAdded guards
                            // against the fragment having been detached while the request was in
                            // flight, when activity!! and getString would fail.
                            HandlerUtils.runOnUiThread {
                                if(isAdded) {
                                    if(refreshCustom != null) {
                                        // The spinner stops whether the load succeeded or not.
                                        refreshCustom.isRefreshing = false
                                    }

                                    // Any List counts as success and is cast unchecked to
                                    // FeedElement items; null or any other type falls to the
                                    // no_internet message.
                                    if(response != null && response is List<*>) {
                                        val items = response as List<FeedElement>
                                        // Each load builds a new adapter around the received list
                                        // instead of updating the old one.
                                        listAdapter = ListAdapter(isPersonalFeed, items, activity!!, this@SocialFeed, rootView!!)

                                        // If list response is empty
                                        if (response.isNotEmpty()) {
                                            rootView.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                                        } else {
                                            // An empty but valid list shows the "no personal
                                            // publishes" text rather than an error.
                                            rootView.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_personal_publishes_yet)
                                            rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                        }

                                    } else {
                                        rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_internet)
                                        rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }, 0, 100)
                } else {
                    // Public branch: same flow as the personal one, with the public-feed endpoint
                    // and its own empty message.
                    App.instance.backOffice.getFeedPosts(object: Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            HandlerUtils.runOnUiThread {
                                if (isAdded) {
                                    if (refreshCustom != null) {
                                        refreshCustom.isRefreshing = false
                                    }

                                    if (response != null && response is List<*>) {
                                        val items = response as List<FeedElement>
                                        listAdapter = ListAdapter(isPersonalFeed, items, activity!!, this@SocialFeed, rootView!!)

                                        // If list response is empty
                                        if (response.isNotEmpty()) {
                                            rootView.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                                        } else {
                                            rootView.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_publishes_yet)
                                            rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                        }

                                    } else {
                                        rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_internet)
                                        rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }, 0, 100)
                }
            }
        })
    }

    /**
     * Wires pull-to-refresh once the ListFragment's list view exists, since listView is only
     * available after the view is created.
     */
    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(createdView, savedInstanceState)
        // Keeps the swipe gesture from stealing scrolls: refresh is enabled only while the first
        // row is visible and its top edge is not above the list. For example, with row 0 scrolled
        // 20px up its top is -20, so refresh is disabled and the drag scrolls the list instead.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // An empty list has no child 0, so 0 is used and refresh stays enabled.
                val topRowVerticalPosition = if (listView.childCount == 0) 0 else listView.getChildAt(0).top
                createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).isEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0
            }
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
        // Passing the refresh control lets the feed callback stop the spinner when data arrives.
        createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).setOnRefreshListener { updateFeedItems(createdView, createdView.findViewById<SwipeRefreshCustom>(R.id.refresh)) }
    }

    companion object {

        /**
         * Shows a one-button dialog with the login_needed text; OK only closes it.
         */
        internal fun UserNeedsAuthenticationDialog(context: Context) {
            AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.login_needed))
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .show()
        }

        /**
         * Checks the key "UserId_", the one the rest of this file reads for the logged user.
         */
        internal fun checkUserHasSession(): Boolean {
            // With the -1 default, a missing key and a stored -1 both count as no session.
            return App.instance.preferences.getInt("UserId_", -1) != -1
        }
    }

    /**
     * Binds a fixed, read-only list of FeedElement. Rows are recycled through convertView, so the
     * helpers set visibility and click listeners in both branches where they can. The fragment and
     * its root view are kept only so the options popup can reload the feed after a delete.
     */
    class ListAdapter(private val isPersonalFeed: Boolean, private val elements: List<FeedElement>, internal val context: Activity, private val fragment: SocialFeed, private val mainview: View) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Reuses a recycled row when the ListView offers one and inflates a new one otherwise.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.social_feed_item, parent, false)

            val model = getItem(position)

            // Show/Hide options menu (Edit or Delete)
            if(model.user_id == App.instance.preferences.getInt("UserId_", -1)) {
                // The edit/delete icon shows only on posts whose user_id equals the stored user
                // id; for a guest that id is -1.
                view.findViewById<ImageView>(R.id.options).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.options).visibility = View.GONE
            }

            view.findViewById<TextView>(R.id.text).text = model.text

            // If it is not personal feed
            if(!isPersonalFeed) {
                // The approval label never appears in the public feed.
                view.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
            } else {
                // If already approved
                if(model.state == APPROVED) {
                    // In the personal feed an approved post hides the label, while the owner's
                    // pending or rejected post shows the matching text.
                    view.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
                } else if(model.user_id == App.instance.preferences.getInt("UserId_", -1)) {
                    if (model.state == PENDING) {
                        view.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.waiting_for_approval)
                    } else if (model.state == NOT_APPROVED) {
                        view.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.not_approved)
                    }
                    view.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE
                }
            }

            // Display post date and time
            view.findViewById<TextView>(R.id.post_date).text = model.date

            // Like count
            view.findViewById<TextView>(R.id.likes).text = if (model.likes > 0) model.likes.toString() + " " + context.getString(R.string.likes) else context.getString(R.string.no_likes)
            // Read once here for the comment request; the comment button checks for a session
            // before this value is used.
            val userId = App.instance.preferences.getInt("UserId_", -1)

            // Like image change
            toggleLike(model.liked, view)

            // Load post image
            loadPostImage(model, view)

            // Load user profile picture and name
            loadPostUserPhoto(model, view)
            // The name is followed by a space and the localized "shared" word.
            view.findViewById<TextView>(R.id.post_user_name).text = model.user_name + " " + context.getString(R.string.shared)

            // Show all or part of the comments
            showComments(model, view)

            // Attached on every bind, so a recycled row's buttons always act on the current model.
            setLikeAndCommentButtons(view, model, userId)

            // Edit/Delete opening options
            view.findViewById<ImageView>(R.id.options).setOnClickListener {
                // The popup is anchored below the options icon of this row.
                val optionsView : ImageView= view.findViewById(R.id.options)
                OptionsDialog(optionsView, context, model, mainview, fragment)
            }

            return view
        }

        /**
         * The like button is tinted by the model's liked flag, and its click toggles the like
         * through the back office. For both like and comment, a null response means success and
         * any non-null response is shown as a connection error. Both buttons check connectivity
         * first, then the session, and only then call the server.
         */
        private fun setLikeAndCommentButtons(view: View, model: FeedElement, userId: Int) {
            // Like button
            if(model.liked){
                view.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                view.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context, R.color.white))
            }
            view.findViewById<ImageView>(R.id.like_post).setOnClickListener {
                if (Utils.isOnline(context)) {
                    // If logged user
                    if(SocialFeed.checkUserHasSession()) {

                        // A post the user already likes is unliked; otherwise it is liked.
                        if(model.liked) {
                            App.instance.backOffice.dislikePost(model.post_id, App.instance.preferences.getInt("UserId_", -1), object : Listener<Any?> {
                                override fun onResponse(response: Any?) {

                                    HandlerUtils.runOnUiThread {
                                        if(response == null && view != null) {
                                            // The model is changed in place instead of refetched,
                                            // and notifyDataSetChanged rebinds the row so the
                                            // count text and the liked/not_liked images follow.
                                            // For example, likes 3 and liked true become 2 and
                                            // false, giving "2" plus the likes word; going from 1
                                            // to 0 shows the no_likes text instead.
                                            model.likes--
                                            model.liked = false
                                            view.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context, R.color.white))
                                            notifyDataSetChanged()
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            })

                        } else {
                            App.instance.backOffice.likePost(model.post_id, App.instance.preferences.getInt("UserId_", -1), object : Listener<Any?> {
                                override fun onResponse(response: Any?) {

                                    HandlerUtils.runOnUiThread {
                                        if(response == null && view != null) {
                                            // Mirror of the unlike path: the count goes up by one
                                            // and liked flips to true before the row is rebound.
                                            model.likes++
                                            model.liked = true
                                            // This tint lasts only until the rebind, where
                                            // setLikeAndCommentButtons applies colorAccent again
                                            // because liked is now true.
                                            view.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context, R.color.preto_transp))
                                            notifyDataSetChanged()
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            })
                        }
                    // If not a logged user
                    } else {
                        // Guests get the login prompt instead of a request.
                        UserNeedsAuthenticationDialog(context)
                    }
                } else {
                    // Offline use gets a dialog here, while a failed request gets only a toast.
                    AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.no_internet))
                            .setNeutralButton(context.getString(R.string.ok), null)
                            .show()
                }
            }

            // Comment button
            view.findViewById<ImageView>(R.id.comment_post).setOnClickListener {
                if (Utils.isOnline(context)) {
                    if (SocialFeed.checkUserHasSession()) {

                        val inflater = LayoutInflater.from(context)
                        // The row is passed as parent only for layout parameters; the box is not
                        // attached to it but shown inside the dialog.
                        val viewComment = inflater.inflate(R.layout.social_feed_comment_box, view as ViewGroup, false)

                        viewComment.findViewById<EditText>(R.id.comment_box).addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

                            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

                            override fun afterTextChanged(editable: Editable) {
                                // Caps the comment at 300 characters. Deleting inside
                                // afterTextChanged calls the watcher again, so pasting text that
                                // reaches 305 characters trims one trailing character per call
                                // down to 300, and the final call shows "300/300". The removed
                                // character is always the last one, wherever the insertion
                                // happened.
                                if (editable.length > 300) {
                                    editable.delete(editable.length - 1, editable.length)
                                } else {
                                    viewComment.findViewById<TextView>(R.id.character_count).text = editable.length.toString() + "/300"
                                }
                            }
                        })

                        AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.new_comment))
                                .setView(viewComment)
                                .setPositiveButton(context.getString(R.string.comment)) { dialog, _ ->
                                    val commentBox = viewComment.findViewById<EditText>(R.id.comment_box)
                                    // Only a truly empty string is refused; a comment made only of
                                    // spaces is still sent.
                                    val comment = commentBox.text.toString()

                                    // Check for empty comment
                                    if (comment.isEmpty()) {
                                        AlertDialog.Builder(context)
                                                .setMessage(context.getString(R.string.write_something))
                                                .setNeutralButton(context.getString(R.string.close), null)
                                                .show()
                                    } else {
                                        // Send the new comment
                                        App.instance.backOffice.commentPost(model.post_id, userId, comment, object : Listener<Any?> {

                                            // On success the comment is put at index 0 of the
                                            // model, built from the stored profile photo and name
                                            // and the current time formatted with
                                            // BackOffice.dateAndTimeFormat, so after the rebind it
                                            // appears as the first comment slot without a refetch.
                                            override fun onResponse(response: Any?) {

                                                HandlerUtils.runOnUiThread {
                                                    if(response == null) {
                                                        val userPhoto = App.instance.preferences.getString("ProfilePicture", "")
                                                        val userName = App.instance.preferences.getString("Username", "")

                                                        val format = BackOffice.dateAndTimeFormat
                                                        val date = format.format(Calendar.getInstance().time)

                                                        model.comments.add(0, FeedComment().setComment(0, userPhoto, viewComment.findViewById<EditText>(R.id.comment_box).text.toString(), userName, date))
                                                        notifyDataSetChanged()

                                                    } else {
                                                        Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                                    }
                                                    // The dialog closes whether the send succeeded or
                                                    // failed.
                                                    dialog.dismiss()
                                                }
                                            }
                                        })
                                    }
                                }
                                .setNegativeButton(context.getString(R.string.cancelar), null)
                                .show()
                    } else {
                        UserNeedsAuthenticationDialog(context)
                    }
                } else {
                    AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.no_internet))
                            .setNeutralButton(context.getString(R.string.ok), null)
                            .show()
                }
            }
        }

        /**
         * Shows at most two comments, taken from indexes 0 and 1, so a comment just posted locally
         * appears first. With more than two comments a "see all" link shows the total: for 5
         * comments the text is the see_all_comments string followed by "5)". Its click passes the
         * whole list as a parcelable array to PostComments.
         */
        private fun showComments(model: FeedElement, view: View) {
            if (model.comments.isNotEmpty()) {
                // Show status
                view.findViewById<LinearLayout>(R.id.comment1).visibility = View.VISIBLE

                view.findViewById<TextView>(R.id.comment1_text).text = model.comments[0].text
                view.findViewById<TextView>(R.id.comment1_date).text = model.comments[0].created

                // Load user image
                Glide.with(context)
                        .load(model.comments[0].user_photo)
                        .apply(RequestOptions().centerCrop())
                        .into(view.findViewById(R.id.comment1_userphoto))

                // If it has more comments
                if (model.comments.size > 1) {
                    view.findViewById<LinearLayout>(R.id.comment2).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.comment2_text).text = model.comments[1].text
                    view.findViewById<TextView>(R.id.comment2_date).text = model.comments[1].created

                    // Load user image
                    Glide.with(context).load(model.comments[1].user_photo).apply(RequestOptions().centerCrop()).into(view.findViewById(R.id.comment2_userphoto))

                } else {
                    // Exactly one comment leaves the second slot hidden.
                    view.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE
                }

                // Two or fewer comments are all visible already, so the link is hidden.
                if (model.comments.size > 2) {
                    view.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.see_all_comments) + model.comments.size + ")"
                    view.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE

                    view.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener {
                        val bundle = Bundle()
                        bundle.putParcelableArray("Comments", model.comments.toTypedArray())
                        val fragment = PostComments()
                        fragment.arguments = bundle
                        (context as MainActivity).performTransaction(fragment)
                    }
                } else {
                    view.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.GONE
                }
            } else {
                // With no comments both slots hide and the link area is reused to show the
                // no_comments text.
                view.findViewById<LinearLayout>(R.id.comment1).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE

                // Show that there are no comments
                view.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.no_comments)
                // Replaces any listener left from a recycled row, so the empty-state text cannot
                // open an old post's comments.
                view.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener { }
            }
        }

        /**
         * Liked and not-liked are two separate images; exactly one of them is visible after each
         * call.
         */
        private fun toggleLike(liked: Boolean, view: View) {
            if(liked) {
                view.findViewById<ImageView>(R.id.liked).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.not_liked).visibility = View.GONE
            } else {
                view.findViewById<ImageView>(R.id.liked).visibility = View.GONE
                view.findViewById<ImageView>(R.id.not_liked).visibility = View.VISIBLE
            }
        }

        /**
         * The poster's photo is center-cropped into the row's avatar view.
         */
        private fun loadPostUserPhoto(model: FeedElement, view: View) {
            Glide.with(context)
                    .load(model.user_photo)
                    .apply(RequestOptions().centerCrop())
                    .into(view.findViewById(R.id.post_user_photo))
        }

        /**
         * With a photo, the image and a progress bar both show and a tap opens FullScreenImage
         * with the photo path. Both listener callbacks return true, which tells Glide not to set
         * the result itself: on failure the image and progress are hidden, and on success the
         * drawable is set by hand. Without photo, the image, progress and tap are cleared for
         * recycled rows.
         */
        private fun loadPostImage(model: FeedElement, view: View) {
            // Set image
            if (!model.photo.isNullOrEmpty()) {
                view.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.image).setOnClickListener {
                    val intent = Intent(context, FullScreenImage::class.java)
                    intent.putExtra("ImagePath", model.photo)
                    context.startActivity(intent)
                }
                Glide.with(context)
                        .load(model.photo)
                        .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                        .listener(object : RequestListener<Drawable> {

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                view.findViewById<ImageView>(R.id.image).visibility = View.GONE
                                view.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                                Log.e("image", "failed")
                                return true
                            }

                            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                view.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                                view.findViewById<ImageView>(R.id.image).setImageDrawable(resource)
                                Log.e("image", "success")
                                return true
                            }
                        })
                        .into(view.findViewById(R.id.image))

            } else {
                // Clears a tap listener a recycled row may still carry from a post that had a
                // photo.
                view.findViewById<ImageView>(R.id.image).visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                view.findViewById<ImageView>(R.id.image).setOnClickListener { }
            }
        }

        override fun getItem(position: Int): FeedElement {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            // Uses the post id as the row id, so ids stay tied to posts rather than positions.
            return elements[position].post_id.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }

        /**
         * Labels come from the same edit and delete strings that the click listener compares
         * against; the popup drops down under the anchor, 4px to the left.
         */
        fun OptionsDialog(view: View, activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed) {
            popupWindow(arrayOf(fragment.getString(R.string.edit), fragment.getString(R.string.delete)), -1, activity, item, rootView, fragment).showAsDropDown(view, -4, 0)
        }

        /**
         * Builds a focusable popup, 160dp wide and as tall as its content, whose content is a
         * plain ListView of the given labels. The item click listener receives the popup so it can
         * dismiss it before acting.
         */
        fun popupWindow(popUpContents: Array<String>, colorId: Int, activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed): PopupWindow {
            // CREATING A POPUP
            val wm = activity.windowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val popUp = PopupWindow(activity)

            // ListView as a popup content.
            val listView = ListView(activity)
            listView.adapter = popupAdapter(popUpContents, activity)
            listView.onItemClickListener = OptionsDropdownOnItemClickListener(popUp, activity, item, rootView, fragment)
            popUp.isFocusable = true
            popUp.width = Utils.dpToPx(160, activity)
            popUp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Setting the ListView as a popup content view.
            popUp.contentView = listView

            return popUp
        }

        private fun popupAdapter(contentArray: Array<String>, context: Context): ArrayAdapter<String> {
            // getView is overridden, so the simple_list_item_1 layout is never inflated; each call
            // builds a new white 18sp TextView with 8dp vertical and 10px horizontal padding and
            // ignores convertView.
            return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentArray) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View  {
                    val item = getItem(position)
                    val tv = TextView(context)
                    tv.text = item
                    tv.textSize = 18f
                    tv.setPadding(10, Utils.dpToPx(8, context), 10, Utils.dpToPx(8, context))
                    tv.setTextColor(Color.WHITE)

                    return tv
                }
            }
        }

        /**
         * Decides the action by comparing the clicked row's text with the localized edit and
         * delete strings, so it only works with labels built from those same resources.
         */
        class OptionsDropdownOnItemClickListener(private val popupWindow: PopupWindow, val activity: Activity, val item: FeedElement, val rootView: View, val fragment: SocialFeed) : AdapterView.OnItemClickListener {
            override fun onItemClick(adapter: AdapterView<*>, view: View, position: Int, id: Long) {
                val content = (view as TextView).text
                if (content == activity.getString(R.string.delete)) {
                    popupWindow.dismiss()
                    deletePost(activity, item, rootView, fragment)
                }

                if (content == activity.getString(R.string.edit)) {
                    popupWindow.dismiss()
                    editPost(activity, item)
                }
            }

            /**
             * Hands the post's text and id to the next screen through shared preferences under
             * "PostComment" and "PostId", then pushes EditPost; the cast again requires a
             * MainActivity host.
             */
            private fun editPost(activity: Activity, item: FeedElement) {
                App.instance.preferences.edit()
                        .putString("PostComment", item.text)
                        .putInt("PostId", item.post_id)
                        .apply()

                // Perform fragment transaction
                (activity as MainActivity).performTransaction(EditPost())
            }

            /**
             * Asks for confirmation first. On yes, it sends the post id with the stored user id to
             * the back office. A null response reloads the whole feed through the owning fragment,
             * and anything else shows a connection-error toast.
             */
            private fun deletePost(activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed) {
                // Confirmação

                AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.delete_post))
                        .setNegativeButton(activity.getString(R.string.nao), null)
                        .setPositiveButton(activity.getString(R.string.sim)) { dialog, which ->
                            dialog.dismiss()

                            App.instance.backOffice.deletePost(item.post_id, App.instance.preferences.getInt("UserId_", -1), object : Listener<Any?> {

                                override fun onResponse(response: Any?) {

                                    HandlerUtils.runOnUiThread {
                                        if(response == null && rootView != null) {
                                            // The adapter's list is read-only, so the deleted post
                                            // is removed by a full reload with the fragment's root
                                            // view and no spinner, not by editing the list.
                                            fragment.updateFeedItems(rootView, null)
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            })
                        }
                        .show()
            }
        }
    }
}
