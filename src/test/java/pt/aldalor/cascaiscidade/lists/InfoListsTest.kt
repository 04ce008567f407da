/*
 * Robolectric tests for home-screen lists: articles in a pager with a tab per subcategory,
 * contacts with a search box, a news detail opened by id, and the heart icons of the highlights
 * list. fromHome syncs, opens the main activity, taps a home button and returns the view of the
 * fragment then shown. The highlights test builds its list directly and checks that a recycled row
 * shows its own item's like state.
 */
package pt.aldalor.cascaiscidade.lists

import android.view.View
import android.widget.EditText
import androidx.fragment.app.ListFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.NewsDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithListTabLayout

/** J21: the articles (a tab per subcategory) and the contacts (with search), from the home screen's buttons. */
@RunWith(RobolectricTestRunner::class)
class InfoListsTest : AppJobTest() {

    private fun fromHome(button: Int): View {
        sync()
        main().findViewById<View>(button).performClick()
        idle()
        // shown()!! fails at once if the tap left no fragment shown.
        return shown()!!.requireView()
    }

    @Test
    fun articlesShowATabPerSubcategoryAndOpenTheirArticles() {
        val root = fromHome(R.id.articles_button)
        val articles = shown() as ViewPagerWithListTabLayout
        val tabs = root.findViewById<TabLayout>(R.id.tab_layout)
        // The tab titles are checked in order, one tab per subcategory.
        assertEquals(listOf("História", "Natureza"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Setting currentItem selects the second tab, as a tap on it would.
        root.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        idle()
        // The pager keeps neighbouring pages alive, so the visible page is picked as the resumed
        // one whose menu is visible; single fails unless exactly one matches.
        val page = articles.childFragmentManager.fragments.filterIsInstance<ListFragment>().single { it.isResumed && it.isMenuVisible }
        // Only the two titles of interest are kept, so the page must list the nature article and
        // not the history one.
        assertEquals(listOf("Aves da serra"), texts(page.listView).filter { it == "Aves da serra" || it == "A história da Cidadela" })
        page.listView.performItemClick(page.listView.getChildAt(0), 0, 0)
        idle()
        assertTrue(texts((shown() as InfoDetailFragment).requireView()).contains("Aves da serra"))
    }

    @Test
    fun contactsAreListedAndTheSearchNarrowsThem() {
        val root = fromHome(R.id.contacts_button)
        val rows = (shown() as ViewPagerWithList).childFragmentManager.fragments.filterIsInstance<ListFragment>().single().listView
        assertEquals(2, rows.adapter.count)
        root.findViewById<EditText>(R.id.inputSearch).setText("bomb")
        idle()
        // The lowercase query "bomb" keeps the row "Bombeiros", so the search ignores case; the
        // other contact is filtered out, leaving 1 of 2.
        assertEquals(1, rows.adapter.count)
        assertTrue(texts(rows).toString(), texts(rows).contains("Bombeiros"))
    }

    @Test
    fun newsDetailOpensOnTheIdItIsGiven() {
        sync()
        main()
        // The detail is opened directly with only an "id" argument of 1.
        val news = open(NewsDetailFragment().apply { arguments = android.os.Bundle().apply { putInt("id", 1) } })
        assertTrue(news.isResumed && news.view != null)
    }

    /** Highlights: a row recycled from an item Ana likes shows the empty heart for one she doesn't. */
    @Test
    fun highlightsRowsShowTheirOwnItemsHeart() {
        sync()
        logIn()
        // The user's likes are requested from the back office, and idle lets the reply be stored
        // before the list is built.
        backOffice.getUserLikes(1)
        idle(2000)
        main()
        val highlights = ArrayList<Any>(App.instance.database.getHighlights(-1))
        val rows = open(pt.aldalor.cascaiscidade.lists.small_rows_list.ListFragment.newInstance(highlights, App.instance.mainActivity.getString(R.string.highlights_label), null)).listView
        // Items that are not InfoItem map to null, so indexOf finds positions only among the info
        // items.
        val ids = (0 until rows.adapter.count).map { (rows.adapter.getItem(it) as? pt.aldalor.backend.database.tables.InfoItem)?.id }
        val liked = rows.adapter.getView(ids.indexOf(112), null, rows)
        val heart = { row: View -> org.robolectric.Shadows.shadowOf(row.findViewById<android.widget.ImageView>(R.id.likes_icon).drawable).createdFromResId }
        assertEquals(R.drawable.heart_full, heart(liked))
        // The liked row is passed back as convertView for item 115, forcing reuse; the heart must
        // switch to the empty border icon.
        assertEquals(R.drawable.baseline_favorite_border_24px, heart(rows.adapter.getView(ids.indexOf(115), liked, rows)))
    }
}
