/*
 * Shows the comments of one info item or calendar event in a pull-to-refresh list, and lets the
 * stored user post and delete their own comments. onViewCreated reads the item kind and id from
 * the fragment arguments, sets up an empty CommentsAdapter and starts performUpdates. The list is
 * reloaded after a pull, a successful post or a successful delete. Backend Listener callbacks are
 * applied only while isAdded holds, and load results go through updateView on the UI thread. The
 * stored user id, -1 when nobody is logged in, drives the header state, the comment dialog and the
 * adapter's per-row delete buttons.
 */
package pt.aldalor.cascaiscidade.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

class ItemComments : ListFragment() {
    /**
     * Name read from the INFO_THEME argument and passed to Utils.navigationBar; it stays null
     * until onViewCreated runs.
     */
    private var theme: String? = null
    /**
     * Read from InfoId or CalendarId depending on isInfoType; every backend call below
     * force-unwraps it, so it must be set in onViewCreated before any load, post or delete.
     */
    var itemID: Int? = null
    /**
     * Selects the info or the calendar endpoints for loading, posting and deleting; it holds its
     * default until the IsInfoType argument is read.
     */
    var isInfoType = true
    lateinit var swipe: SwipeRefreshCustom

    /**
     * Host activity cast in onViewCreated, so the fragment must be hosted by MainActivity or the
     * cast throws.
     */
    private var activity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (container == null) {
            return null
        }

        return inflater.inflate(R.layout.listview_default_comment, container, false)

    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        activity = this.getActivity() as MainActivity

        swipe = v.findViewById<SwipeRefreshCustom>(pt.aldalor.cascais.R.id.swipe_container)
        // Hands the ListFragment's list view to the custom swipe layout as its scrollable child.
        swipe.setMyScrollableView(this.listView)

        // The arguments bundle is required; without it this force-unwrap throws before any view
        // setup.
        theme = arguments!!.getString("INFO_THEME")

        isInfoType = arguments!!.getBoolean("IsInfoType")
        itemID = if (isInfoType) {
            arguments!!.getInt("InfoId")
        } else {
            arguments!!.getInt("CalendarId")
        }


        Utils.navigationBar(v, theme!!, activity!!)

        // -1 means no logged-in user; the same value gates the comment dialog and is compared with
        // each comment's user_id in the adapter.
        val userId = App.getInstance().preferences!!.getInt("UserId_", -1)

        // Starts empty so the list can render at once; updateView later swaps in the loaded
        // comments.
        listAdapter = CommentsAdapter(activity!!, ArrayList<Any>(), userId)
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    // A refresh first asks the backend for the token, whose response may be an Int
                    // that is passed to the update check.
                    App.getInstance().backOffice!!.getToken(object: Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (isAdded) {

                                if (response != null && response is Int) {
                                    // If the returned flag is true, the refresh spinner stops and
                                    // reloading is left to the passed listener, which calls
                                    // performUpdates; if it is false, the list reloads right away.
                                    Utils.showUpdateDialog(response,
                                        activity!!,
                                        { _, _ -> performUpdates(userId, true) },
                                        this@ItemComments.view!!.findViewById(R.id.update_available)
                                    ).run {
                                        if (!this) {
                                            performUpdates(userId, true)
                                        } else {
                                            swipe.isRefreshing = false
                                        }
                                    }
                                } else {
                                    // Any other response, including null, reloads the list
                                    // directly.
                                    performUpdates(userId, true)
                                }


                            }
                        }
                    })




                } else {
                    // An offline pull ends here, and the spinner is cleared so it does not keep
                    // turning.
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }

            }

        })

        // The first load runs on every view creation, scrolling to the top.
        performUpdates(userId, true)

        val text = v.findViewById<TextView>(pt.aldalor.cascais.R.id.comment_text)
        val image = v.findViewById<ImageView>(R.id.comment_image)
        // Shared by the compose icon and text: a logged-out user gets the login prompt, and anyone
        // else gets a dialog to write a comment.
        val clickAction = View.OnClickListener {
            if (userId == -1) {
                Utils.showLoginNeededDialog(this)
            } else {
                val view = layoutInflater.inflate(R.layout.layout_comment_view, null)
                val comment = view.findViewById<EditText>(R.id.comment_edittext)
                val caracCount = view.findViewById<TextView>(R.id.caracteres_count)
                //show dialog view
                val mDialog = AlertDialog.Builder(activity!!)
                    .setView(view)
                    .setPositiveButton(getString(R.string.send), { _, _ -> })
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .create()
                // The dialog has to be shown before getButton can return its positive button.
                mDialog.show()

                // Override the send button so the dialog stays open until the comment is posted
                val button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // It stays disabled until the text watcher counts at least five characters.
                button.isEnabled = false
                // The listener is replaced after show so a failed post keeps the dialog and its
                // text open; only a successful response closes it.
                button.setOnClickListener(
                    { _ ->
                        val userComment = comment.text.toString().trim()
                        // The spinner is non-cancelable, so the send button cannot be pressed
                        // again while the post is pending.
                        val loadingBar = ProgressDialog(activity!!)
                        loadingBar.isIndeterminate = true
                        loadingBar.setCancelable(false)
                        loadingBar.show()
                        loadingBar.setContentView(R.layout.wait)

                        if (isInfoType) {
                            App.getInstance().backOffice!!.postInfoComment(object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    if (isAdded) {
                                        loadingBar.dismiss()

                                        // A null response means success, which closes the dialog
                                        // and reloads the list scrolled to the top; any other
                                        // value shows an error toast and leaves the dialog open.
                                        if (response == null) {
                                            mDialog.dismiss()
                                            performUpdates(userId, true)
                                        }
                                        else {
                                            Toast.makeText(activity!!, getText(R.string.error_message), Toast.LENGTH_SHORT).show()

                                        }
                                    }

                                }

                            }, userId, itemID!!, userComment)
                        } else {
                            // This is the same flow as the info branch, sent to the calendar
                            // endpoint.
                            App.getInstance().backOffice!!.postCalendarComment(object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    if (isAdded) {
                                        loadingBar.dismiss()

                                        if (response == null) {
                                            mDialog.dismiss()
                                            performUpdates(userId, true)
                                        }
                                        else {
                                            Toast.makeText(activity!!, getText(R.string.error_message), Toast.LENGTH_SHORT).show()

                                        }
                                    }

                                }

                            }, userId, itemID!!, userComment)
                        }


                    })


                comment.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(c: CharSequence?, start: Int, count: Int, after: Int) {}

                    // For example, typing "Hi!" gives length 3, so the button stays disabled and
                    // the counter reads 3/250; a fifth character enables sending.
                    override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
                        val length = if (c != null) {
                            c.length
                        } else {
                            0
                        }
                        button.isEnabled = (length >= 5)
                        caracCount.text = "$length/250"
                    }

                    override fun afterTextChanged(c: Editable?) {}
                })
            }
        }

        // In the logged-out header, the no-session label, default picture and gray tint all apply,
        // and both controls stay clickable so they lead to the login prompt.
        if (userId == -1) {
            v.findViewById<TextView>(pt.aldalor.cascais.R.id.user_name).text = getString(R.string.no_session)
            fetchDefaultUserPicture(v.findViewById<ImageView>(R.id.user_image))

            val gray = resources.getColor(R.color.gray)

            image.clearColorFilter()
            image.setColorFilter(gray)
            text.setTextColor(gray)

            image.setOnClickListener(clickAction)
            text.setOnClickListener(clickAction)
        } else {
            // The logged-in header shows the stored Username and profile picture, tinted with the
            // accent color.
            val username = App.getInstance().preferences!!.getString("Username", "")
            v.findViewById<TextView>(pt.aldalor.cascais.R.id.user_name).text = username
            fetchUserPicture(v.findViewById<ImageView>(R.id.user_image))

            val color = resources.getColor(R.color.colorAccent)

            image.clearColorFilter()
            image.setColorFilter(color)
            text.setTextColor(color)

            image.setOnClickListener(clickAction)
            text.setOnClickListener(clickAction)

        }


    }

    /**
     * Shows a spinner and asks the endpoint chosen by isInfoType for the comments of itemID; both
     * branches hand the result to updateView, which dismisses the spinner. Cancelling the spinner
     * runs the activity's back action rather than only closing it. goToTop is true after the first
     * load, refreshes and posts, and false after a delete so the scroll position is kept.
     */
    fun performUpdates(userId: Int, goToTop: Boolean) {
        //background progress loading
        val progressLoad = ProgressDialog(activity!!)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener { requireActivity().onBackPressed() }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)



        if (isInfoType) {
            App.getInstance().backOffice!!.getInfoComments(object: Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId, goToTop)
                }

            }, itemID!!)
        } else {
            App.getInstance().backOffice!!.getCalendarComments(object: Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId, goToTop)
                }

            }, itemID!!)
        }

    }

    /**
     * The work is posted to the UI thread. While the fragment is added, the refresh indicator and
     * spinner are always cleared, but the list changes only while the fragment is visible. A List
     * response replaces the adapter data. Anything else, including null, shows an error toast. A
     * new adapter is built only if the current one is not a CommentsAdapter.
     */
    private fun updateView(response: Any?, progressLoad: ProgressDialog, userId: Int, goToTop: Boolean) {
        if (isAdded) {

            HandlerUtils.runOnUiThread {
                swipe.isRefreshing = false

                progressLoad.dismiss()
                if (isVisible) {
                    if (response != null && response is List<*>) {
                        if (listAdapter != null && listAdapter is CommentsAdapter) {
                            (listAdapter!! as CommentsAdapter).setData(response)
                            (listAdapter!! as CommentsAdapter).notifyDataSetChanged()

                            // The selection is posted so it runs after the list has processed the
                            // data change.
                            if(goToTop) {
                                //move to the top of the list
                                listView.post { listView.setSelectionAfterHeaderView() }
                            }
                        } else {
                            listAdapter = CommentsAdapter(activity!!, response, userId)
                        }
                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()


                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Clears any tint before loading, so the user's photo is not shaded by a color filter. The
     * stored ProfilePicture URL is then loaded circle-cropped and disk-cached, with the login
     * template shown as placeholder.
     */
    private fun fetchUserPicture(userPhoto: ImageView) {
        val pictureUrl = App.getInstance().preferences!!.getString("ProfilePicture", "")

        userPhoto.colorFilter = null
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()

        Glide.with(this).load(pictureUrl).apply(
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()
        ).into(userPhoto)
    }

    /**
     * Runs the same Glide request as fetchUserPicture but leaves the view's color filter
     * untouched; it is used for the logged-out header.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView) {
        val pictureUrl = App.getInstance().preferences!!.getString("ProfilePicture", "")

        Glide.with(this).load(pictureUrl).apply(
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()
        ).into(userPhoto)
    }

    /**
     * Called from the adapter's delete confirmation. A spinner blocks the screen while the
     * endpoint chosen by isInfoType deletes commentId for userId. A null response means success
     * and reloads without scrolling to the top; any other value shows an error toast. Cancelling
     * the spinner runs the activity's back action.
     */
    fun deleteComment(commentId: Int, userId: Int) {
        //background progress loading
        val progressLoad = ProgressDialog(activity!!)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener {
            activity!!.onBackPressed()
        }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if (isInfoType) {
            App.getInstance().backOffice!!.deleteInfoComment(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        progressLoad.dismiss()
                        if (response == null) {
                            performUpdates(userId, false)
                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()

                        }
                    }
                }

            }, commentId, userId)
        } else {
            App.getInstance().backOffice!!.deleteCalendarComment(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        HandlerUtils.runOnUiThread {
                            progressLoad.dismiss()
                            if (response == null) {
                                performUpdates(userId, false)

                            } else {
                                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()

                            }
                        }
                    }
                }

            }, commentId, userId)
        }
    }

    /**
     * Binds APIInterface.Comment objects to list rows. userId is the value the fragment read at
     * setup, and it decides which rows show the pending-approval label and a delete button. The
     * class is inner so rows can call deleteComment and tie Glide requests to the fragment.
     */
    inner class CommentsAdapter ( private val context: Context,  itemsAdaptor :List<*>, val userId:Int):BaseAdapter() {

        /**
         * The setter is private, so outside code can replace the list only through setData, which
         * also refreshes the view.
         */
        private var items: List<*> =itemsAdaptor
            private set

        override fun getCount(): Int {
            return if (items!=null) items.size else 0
        }

        /**
         * Elements are cast to Comment in getView, so the list passed in must hold only Comment
         * objects.
         */
        override fun getItem(position: Int): Any? {
            return items[position]
        }

        fun setData(itemsAdaptor: List<*>){
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // inflate the layout
            if (convertView == null) {
                // A row is inflated only when no recycled view is passed in; otherwise the old row
                // is rebound in place.
                convertView = LayoutInflater.from(context).inflate(R.layout.itemcomments_list_item, parent, false)
            }

            // configure the view for this Comment
            val comment = getItem(position) as APIInterface.Comment

            // The request is tied to the fragment's lifecycle, so loads stop when the fragment
            // goes away.
            Glide.with(this@ItemComments).load(comment.picture).apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()
            ).into(convertView!!.findViewById<ImageView>(R.id.user_image))

            convertView.findViewById<TextView>(pt.aldalor.cascais.R.id.date).text = comment.createdOn
            convertView.findViewById<TextView>(R.id.comment).text = comment.text

            // Approved comments hide the pending label, and an unapproved comment shows it only
            // when the current user wrote it.
            if (comment.approved) {
                convertView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
            } else if(comment.user_id==userId) {
                convertView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE
            }

            val removeBt = convertView.findViewById<ImageView>(R.id.remove_bt)

            // Only the author's own comments get a delete button, and it asks for confirmation
            // before calling deleteComment with the comment's id.
            if(comment.user_id==userId){

                removeBt.visibility = View.VISIBLE

                removeBt.setOnClickListener {
                    AlertDialog.Builder(activity!!)
                        .setTitle(R.string.delete_comment)
                        .setMessage(R.string.confirm_delete_comment)
                        .setPositiveButton(R.string.yes,  { _, _ ->
                            deleteComment(comment.commentId, userId)
                        })
                        .setNegativeButton(R.string.no, null)
                        .show()
                }

            }
            else{
                removeBt.visibility= View.GONE
            }

            return convertView
        }
    }


}
