/*
 * Hosts the notification history screen with a HistoryAdapter that starts empty. It fetches the
 * history from App.instance.backOffice when the view is created and on each swipe-to-refresh, then
 * fills the adapter with the result. A progress dialog covers each fetch, and cancelling it leaves
 * the screen through the activity's back handling.
 */
package pt.aldalor.cascaiscidade.notifications

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import java.util.ArrayList
import java.util.Collections

import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.RecyclerViewEmptySupport
import pt.aldalor.cascaiscidade._libraries.SwipeRefreshCustom

class NotificationsHistory : Fragment() {
    private var swipe: SwipeRefreshCustom? = null
    private var historyAdapter: HistoryAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With no container the fragment creates no view.
        if (container == null) {
            return null
        }

        val layout: View = inflater.inflate(R.layout.notifications_history, container, false)

        // The arguments must exist and hold "INFO_THEME"; otherwise requireArguments or the !!
        // throws.
        val theme = requireArguments().getString("INFO_THEME")
        Utils.navigationBar(layout, theme!!, requireActivity())

        //swipe
        swipe = layout.findViewById(R.id.swipe_container)

        // The adapter starts empty and is filled by update.
        historyAdapter = HistoryAdapter(requireActivity(), ArrayList())
        val recyclerView: RecyclerViewEmptySupport = layout.findViewById(R.id.item_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = historyAdapter
        // The swipe and the first load both go through update, so both show the progress dialog
        // and replace the whole list.
        swipe!!.setOnRefreshListener { update(recyclerView) }
        update(recyclerView)

        return layout
    }

    private fun update(recyclerView: RecyclerViewEmptySupport) {

        val progress = ProgressDialog(activity)
        progress.isIndeterminate = true
        progress.setCancelable(true)
        progress.setCanceledOnTouchOutside(false)
        progress.show()
        progress.setContentView(R.layout.wait)
        // Only a back press can cancel, since touches outside the dialog are ignored.
        progress.setOnCancelListener {
            progress.dismiss()
            requireActivity().onBackPressed()
        }

        App.instance.backOffice
            .getNotificationHistory(
                object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The answer can arrive after the fragment is detached, and this check
                        // keeps it from touching views or the activity then.
                        if (isAdded) {
                            swipe!!.isRefreshing = false
                            progress.dismiss()
                            // A non-list response still stops the refresh and dismisses the
                            // dialog, but leaves the list as it was.
                            if (response != null && response is List<*>) {
                                // Sorted newest first: when rhs is older the comparator returns
                                // -1, so an item at 2000 ms comes before one at 1000 ms.
                                val notificationList = response as MutableList<NotificationObj>
                                // newest first
                                Collections.sort(
                                    notificationList,
                                    Comparator<NotificationObj> { lhs, rhs ->
                                        if (rhs.timeInMillis < lhs.timeInMillis) -1
                                        else if (rhs.timeInMillis == lhs.timeInMillis) 0
                                        else 1
                                    })
                                (recyclerView.adapter as HistoryAdapter).setItems(notificationList)
                            }
                        }
                    }
                })
    }
}
