/*
 * Inflates main_menu, then wires up its parts in onViewCreated. The four top-five fragments go
 * into a pager with tabs, each button sends a new fragment to MainActivity.performTransaction, and
 * two horizontal lists show the category cards and every stored tag. The pager is also kept in a
 * field, so that as a ViewPagerListener this fragment can switch the pager's swipe interception
 * off and on while a page's web view is touched.
 */
package pt.aldalor.cascaiscidade.main_menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import pt.aldalor.biovilla.lists.CategoriesAdapter
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.CalendarMain
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Sugestions
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade._libraries.TouchyWebView
import pt.aldalor.cascaiscidade.lists.MoodAdapter
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.cascaiscidade.main_menu.top_five.News
import pt.aldalor.cascaiscidade.main_menu.top_five.Spotify
import pt.aldalor.cascaiscidade.main_menu.top_five.Twitter
import pt.aldalor.cascaiscidade.main_menu.top_five.Youtube
import pt.aldalor.cascaiscidade.networking.Networking
import pt.aldalor.cascaiscidade.notifications.NotificationsHistory
import pt.aldalor.cascaiscidade.photos.selfie.TakeAPhoto
import pt.aldalor.cascaiscidade.social_feed.PreSocialFeed

/**
 * Home screen: the top five pages (news, Spotify, Twitter, YouTube) in a pager with tabs, a row of
 * buttons to the other screens, the POI category cards and the mood cards.
 */
class MainMenu : Fragment(), TouchyWebView.ViewPagerListener {
    /**
     * Used by the swipe callbacks below. It is null until the view is created, so those callbacks
     * then do nothing.
     */
    private var viewPager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as MainActivity

        // New page fragments are made each time the view is created. Spotify gets this fragment as
        // its swipe listener.
        val pages = listOf<Fragment>(News(), Spotify.newInstance(this), Twitter(), Youtube())
        // The titles are in the same order as pages, so index i gives the tab label for page i.
        val titles = listOf(getString(R.string.news), getString(R.string.spotify), getString(R.string.twitter_label), getString(R.string.youtube))
        viewPager = view.findViewById(R.id.viewpager)
        // The pages are nested, so the child manager owns them. With this behaviour only the page
        // on screen is resumed, while the others stay started.
        viewPager!!.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = pages[position]
            override fun getCount() = pages.size
            override fun getPageTitle(position: Int) = titles[position]
        }
        // The tabs take their labels from getPageTitle and keep their selection in step with the
        // pager.
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)

        view.findViewById<View>(R.id.calendar_button).setOnClickListener { activity.performTransaction(CalendarMain()) }
        view.findViewById<View>(R.id.roteiro_button).setOnClickListener { activity.performTransaction(Roteiro()) }
        view.findViewById<View>(R.id.articles_button).setOnClickListener {
            // The theme reaches the tabbed list through its INFO_THEME argument.
            activity.performTransaction(ViewPagerWithListTabLayout().apply { arguments = Bundle().apply { putString("INFO_THEME", ARTIGOS_THEME) } })
        }
        view.findViewById<View>(R.id.contacts_button).setOnClickListener {
            activity.performTransaction(ViewPagerWithList().apply { arguments = Bundle().apply { putString("INFO_THEME", CONTACTS_THEME) } })
        }
        view.findViewById<View>(R.id.feed_button).setOnClickListener { activity.performTransaction(PreSocialFeed()) }
        view.findViewById<View>(R.id.networking_button).setOnClickListener { activity.performTransaction(Networking()) }
        view.findViewById<View>(R.id.selfies_button).setOnClickListener {
            // When the permission check returns false, this tap opens nothing.
            if (Utils.checkPhotoPermissions(this)) activity.performTransaction(TakeAPhoto())
        }
        view.findViewById<View>(R.id.notifications_button).setOnClickListener {
            val notifications = NotificationsHistory()
            // INFO_THEME carries the title shown by the history screen.
            notifications.arguments = Bundle().apply { putString("INFO_THEME", getString(R.string.notifications)) }
            activity.performTransaction(notifications)
        }
        view.findViewById<View>(R.id.sugestions_button).setOnClickListener { activity.performTransaction(Sugestions()) }

        view.findViewById<RecyclerView>(R.id.category_list).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = CategoriesAdapter()
        }
        view.findViewById<RecyclerView>(R.id.mood_list).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Reads every row of the Tag table when the view is built, so tags stored later appear
            // only after the view is created again.
            adapter = MoodAdapter(App.instance.database.tagDao.queryForAll())
        }
    }

    // While the Spotify web view is touched the pager leaves the gesture to it.
    override fun stopPagerSwipe() {
        // Sets the disallow-intercept flag on the pager and its parents. For the rest of the
        // gesture, sideways moves then reach the web view instead of turning the page. The
        // framework clears the flag again at the next touch down.
        viewPager?.requestDisallowInterceptTouchEvent(true)
    }

    override fun allowPagerSwipe() {
        // Clears the flag at release or cancel, so the next drag can turn the page.
        viewPager?.requestDisallowInterceptTouchEvent(false)
    }
}
