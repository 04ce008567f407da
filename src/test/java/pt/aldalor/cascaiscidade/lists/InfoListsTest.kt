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
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithListTabLayout

/** J21: the articles (a tab per subcategory) and the contacts (with search), from the home screen's buttons. */
@RunWith(RobolectricTestRunner::class)
class InfoListsTest : AppJobTest() {

    private fun fromHome(button: Int): View {
        sync()
        main().findViewById<View>(button).performClick()
        idle()
        return shown()!!.requireView()
    }

    @Test
    fun articlesShowATabPerSubcategoryAndOpenTheirArticles() {
        val root = fromHome(R.id.articles_button)
        val articles = shown() as ViewPagerWithListTabLayout
        val tabs = root.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("História", "Natureza"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        root.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        idle()
        val page = articles.childFragmentManager.fragments.filterIsInstance<ListFragment>().single { it.isResumed && it.isMenuVisible }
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
        assertEquals(1, rows.adapter.count)
        assertTrue(texts(rows).toString(), texts(rows).contains("Bombeiros"))
    }
}
