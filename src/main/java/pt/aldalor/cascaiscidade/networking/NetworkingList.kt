/*
 * Shows a pull-to-refresh list of the other users from the back office, with expandable rows that
 * offer profile, call and email actions. onCreateView builds an empty user list, hands that same
 * list object to a UsersAdapter and, on a fresh start, shows a blocking progress dialog;
 * onViewCreated then starts update. update asks the back office for a token and either waits on an
 * update dialog or goes on to performUpdates, which refills the shared list on the UI thread and
 * dismisses the progress dialog. A row click stores the selected position in the adapter, which
 * redraws and toggles that row's detail panel.
 */
package pt.aldalor.cascaiscidade.networking

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

class NetworkingList : ListFragment {

    /**
     * Read directly by the adapter; performUpdates clears and refills this same instance rather
     * than replacing it, so notifyDataSetChanged is enough to show new data.
     */
    var allUsers: MutableList<User>? = null
    private var listAdapter: UsersAdapter? = null

    /**
     * Stays null when the view is rebuilt from saved state, so every use checks for null first.
     */
    private var progress: ProgressDialog? = null

    /**
     * Assigned in onCreateView; onViewCreated and the network callbacks read it, so it must not be
     * touched before the view exists.
     */
    lateinit var swipe: SwipeRefreshCustom

    /**
     * Mandatory fragment constructor with no arguments
     */
    constructor(){

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.listview_default, container, false)

        // The list and its adapter are made on every creation; the progress dialog only on a fresh
        // one, not after a state restore.
        allUsers = ArrayList()
        // The adapter holds a reference to allUsers, not a copy, so later changes to the list
        // reach it.
        setListAdapter(UsersAdapter(activity!!, allUsers))

        if (savedInstanceState == null){

            //prepare and show progress
            progress = ProgressDialog(activity)
            progress!!.isIndeterminate = true
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
            progress!!.setContentView(R.layout.wait)
            // Cancelling the wait dialog leaves the screen entirely instead of showing an empty
            // list.
            progress!!.setOnCancelListener{
                progress!!.dismiss()
                activity!!.onBackPressed()
            }
        }

        Utils.navigationBar(rootView, getString(R.string.rede), activity!!)

        this.swipe = rootView.findViewById(R.id.swipe_container)
        this.swipe.setOnRefreshListener {

            // When offline, update never runs, so the spinner has to be stopped here or it would
            // keep spinning.
            if(Utils.isOnline(activity!!)){
                update()
            }
            else{
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        if (swipe.isEnabled) {
            swipe.setMyScrollableView(listView)
        }

        // Runs on every view creation, including after a restore, since onCreateView has just
        // reset allUsers to an empty list.
        update()
    }

    private fun update() {

        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {

                // The answer can arrive after the fragment was detached, when activity!! and
                // getView()!! would throw.
                if(isAdded) {

                    HandlerUtils.runOnUiThread {

                        if (response is Int) {

                            // If Utils.showUpdateDialog returns false, users load at once; if it
                            // returns true, loading is left to the passed listener and the refresh
                            // spinner is stopped now.
                            if (!Utils.showUpdateDialog(response, activity!!,
                                            { _, _ -> performUpdates() },
                                            getView()!!.findViewById(R.id.update_available))) {

                                performUpdates()
                            } else {
                                swipe.isRefreshing = false
                            }
                        } else {

                            // Any response that is not an Int goes straight to loading users.
                            performUpdates()
                        }
                    }
                }
            }
        })
    }

    internal fun performUpdates(){

        // Offline or detached, this returns silently; the progress dialog and spinner are only
        // cleared inside the response callback below.
        if (Utils.isOnline(activity!!)) {

            if (isAdded) {

                App.instance.backOffice.getAllUsers(object : Listener<Any> {
                    override fun onResponse(response: Any?) {

                        if (isAdded) {

                            HandlerUtils.runOnUiThread {
                                // This is run on the UI thread
                                swipe.isRefreshing = false

                                if (response is List<*>) {

                                    // Cleared first so repeated refreshes do not pile up
                                    // duplicates; a non-list response leaves the previous entries
                                    // untouched.
                                    allUsers!!.clear()

                                    for (apiUser in response) {

                                        // Elements of any other type are skipped without notice.
                                        if (apiUser is APIInterface.User) {

                                            val currentUser = User()
                                            currentUser.id = apiUser.user_id
                                            currentUser.name = apiUser.name
                                            currentUser.email = apiUser.email
                                            currentUser.phone = apiUser.phone
                                            currentUser.picture = apiUser.picture

                                            // The signed-in user is left out: with 42 stored under
                                            // UserId_ and API ids 7, 42 and 9, the list ends as 7
                                            // and 9. With nothing stored the default -1 is
                                            // compared instead.
                                            if (currentUser.id != App.instance.preferences.getInt("UserId_", -1)) {
                                                allUsers!!.add(currentUser)
                                            }
                                        }
                                    }

                                    if (listView != null) {
                                        if (listView.adapter != null) {
                                            (listView.adapter as UsersAdapter).notifyDataSetChanged()
                                        }
                                    }

                                }

                                // Null after a restore, since the dialog is only built on a fresh
                                // creation.
                                if (progress != null) {
                                    progress!!.dismiss()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        (listView.adapter as UsersAdapter).setSelectedIndex(position)
    }

    /**
     * Inner class so its click handlers can call the fragment's startActivity and getString; it
     * also keeps the single selected position.
     */
    inner class UsersAdapter(val context: Context, private val data: List<User>?) : BaseAdapter() {

        /**
         * -1 matches no position, so at first every detail panel is hidden.
         */
        private var selectedIndex = -1

        fun getData(): List<User>? = data

        override fun getCount(): Int {
            // A null list shows as zero rows.
            return data?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return data?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, inView: View?, parent: ViewGroup): View {

            // Safe to force here only because getCount returns 0 for null data, so no rows are
            // requested.
            val user = data!![position]

            val rowView: View
            // Instantiate the custom view
            if (inView == null) {
                // Recycled rows are reused as they are; every visible button gets its listener set
                // again on each bind, so a reused row acts for its new user.
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                rowView = layoutInflater.inflate(R.layout.listview_item_networking, parent, false)
            } else {
                rowView = inView
            }

            //picture
            val image = rowView.findViewById<ImageView>(R.id.image)
            // Bound to the fragment's lifecycle, so loads stop when it goes away; images are
            // cropped to a circle.
            Glide.with(this@NetworkingList)
                    .load(user.picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(image)

            //name
            val nameTv = rowView.findViewById<TextView>(R.id.title)
            nameTv.text = user.name

            // see profile
            rowView.findViewById<View>(R.id.perfis_bt).setOnClickListener {

                // These key strings are what the detail screen receives, so renaming one here
                // changes what it gets.
                val args = Bundle()
                args.putString("nome", user.name)
                args.putString("empresa", user.option1)
                args.putString("cargo", user.option2)
                args.putString("foto", user.picture)
                args.putString("email", user.email)
                args.putString("telefone", user.phone)

                val nextFrag = UserDetail()
                nextFrag.setArguments(args)
                (context as MainActivity).performTransaction(nextFrag)
            }

            // phone bt
            val phoneBt = rowView.findViewById<View>(R.id.call_bt)
            // A null or empty phone hides the call button.
            if(user.phone == null || user.phone.isNullOrEmpty()){

                phoneBt.visibility = View.GONE
            }
            else {

                phoneBt.visibility = View.VISIBLE

                phoneBt.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    intent.data = Uri.parse("tel:" + user.phone)
                    startActivity(intent)
                }
            }

            // email bt
            val emailBt = rowView.findViewById<View>(R.id.email_bt)
            if(user.email == null || user.email.isNullOrEmpty()) {

                emailBt.visibility = View.GONE
            }
            else{

                emailBt.visibility = View.VISIBLE

                emailBt.setOnClickListener {
                    val  emailIntent = Intent(android.content.Intent.ACTION_SEND)
                    // EXTRA_EMAIL takes an array of addresses, hence the single-item array.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(user.email))
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // This MIME type narrows the chooser to apps that handle email.
                    emailIntent.type = "message/rfc822"
                    // With no matching app, a toast is shown instead of a crash.
                    try {
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.info_mail_chooser)))
                    } catch (ex: android.content.ActivityNotFoundException) {
                        Toast.makeText(activity, getString(R.string.compatible_apps),
                                Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // child details
            val childDetails = rowView.findViewById<View>(R.id.child)
            // The selected row flips its panel on each bind, based on its current visibility:
            // clicking row 3 sets selectedIndex to 3 and opens it, clicking row 3 again rebinds
            // and closes it.
            if (this.selectedIndex == position) {

                if (childDetails.visibility == View.GONE) {
                    childDetails.visibility = View.VISIBLE

                } else {
                    childDetails.visibility = View.GONE
                }
            }
            else {
                // Every other row is always collapsed.
                childDetails.visibility = View.GONE
            }

            return rowView
        }

        fun setSelectedIndex(index: Int) {
            this.selectedIndex = index
            // Redraws all rows so the old selection collapses and the new one toggles.
            notifyDataSetChanged()
        }
    }

}
