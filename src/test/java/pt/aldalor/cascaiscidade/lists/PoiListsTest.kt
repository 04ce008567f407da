/*
 * Robolectric tests for the lists reached from the burger menu: places, challenges, 360 images and
 * About. They also cover a place's detail and tag, saved-state restore, the see-all tag filter and
 * the pull to refresh. moreRow opens the menu and taps the row with the given label.
 * RecyclerView.tap scrolls to a card before tapping it, because a holder exists only for bound
 * positions. Most tests then check the texts of the next shown fragment or the intent it started.
 */
package pt.aldalor.cascaiscidade.lists

import android.view.View
import androidx.fragment.app.ListFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.Image360
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.lists.small_rows_list.AboutFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardListFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardListFragmentSubCategory
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.SeeAllFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.TagDetailFragment

/** The burger menu's lists: places and challenges (J10) down to a POI (J12) and a tag (J15), 360 images (J18), About (J30). */
@RunWith(RobolectricTestRunner::class)
class PoiListsTest : AppJobTest() {

    /** Opens the burger menu and taps the row with that label. */
    private fun moreRow(label: String) {
        val activity = main()
        activity.findViewById<View>(R.id.burger_menu).performClick()
        idle()
        // The menu's first screen is a ListFragment; its rows are built through the adapter so any
        // row can be matched by its left_button text.
        val list = (shown() as ListFragment).listView
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
                .first { it.findViewById<android.widget.TextView>(R.id.left_button).text == label }
        // The click goes to the row's button_container, not the row view itself.
        row.findViewById<View>(R.id.button_container).performClick()
        idle()
    }


    private fun RecyclerView.tap(position: Int) {
        // The scroll and a short idle make the RecyclerView bind the position; otherwise
        // findViewHolderForAdapterPosition returns null and the !! fails.
        scrollToPosition(position)
        idle(200)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun placesListOpensAPlaceWhoseTagOpensTheTag() {
        sync()
        moreRow("Locais")
        val places = shown() as CardListFragmentSubCategory
        val cards = places.requireView().findViewById<RecyclerView>(R.id.card_list)
        // The synced category shows eight place cards.
        assertEquals(8, cards.adapter!!.itemCount)
        assertTrue(texts(places.requireView()).toString(), texts(places.requireView()).contains("Parque Marechal Carmona"))

        // Each position is scrolled into view and bound before its texts are read, and the first
        // card showing the restaurant wins; first fails if none does.
        val pescador = (0 until cards.adapter!!.itemCount).first {
            cards.scrollToPosition(it); idle(200)
            "Restaurante O Pescador" in texts(cards.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        cards.tap(pescador)
        val detail = shown() as InfoDetailFragment
        val shownTexts = texts(detail.requireView())
        // The detail shows the restaurant's title, a dish, its address and its tag.
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf("Restaurante O Pescador", "Peixe grelhado", "Rua das Flores 10", "Gastronomia")))

        val chips = detail.requireView().findViewById<android.view.ViewGroup>(R.id.tag_container)
        (0 until chips.childCount).map { chips.getChildAt(it) }.first { "Gastronomia" in texts(it) }.performClick()
        idle()
        val tag = shown() as TagDetailFragment
        assertTrue(texts(tag.requireView()).toString(), texts(tag.requireView()).contains("Gastronomia"))
    }

    @Test
    fun placeWithoutAnOrderOrADurationIsListedAndOpens() {
        sync()
        // Raw SQL clears duration and orderValue for place 301, so the list and the detail must
        // cope with both being null.
        App.instance.database.interestPointsDao.updateRaw("UPDATE InterestPoint SET duration = NULL, orderValue = NULL WHERE id = 301")
        moreRow("Locais")
        // All eight cards are still listed, so a null order does not drop a place.
        assertEquals(8, (shown() as CardListFragmentSubCategory).requireView().findViewById<RecyclerView>(R.id.card_list).adapter!!.itemCount)
        // The detail is opened directly with id, type and theme arguments, as Utils would pass
        // them.
        val detail = open(InfoDetailFragment().apply { arguments = androidx.core.os.bundleOf("id" to 301, "type" to "InterestPoint", "theme" to "Comer") })
        assertTrue(texts(detail.requireView()).toString(), texts(detail.requireView()).contains("Restaurante O Pescador"))
        // With no duration the duration row is hidden.
        assertEquals(View.GONE, detail.requireView().findViewById<View>(R.id.duration_container).visibility)
    }

    @Test
    fun challengesListShowsTheLiveTagsAndOpensOne() {
        sync()
        moreRow("Desafios")
        val cards = (shown() as CardListFragmentSubCategory).requireView().findViewById<RecyclerView>(R.id.card_list)
        assertEquals(3, cards.adapter!!.itemCount)
        // The first card's texts are read before the tap, so the tag screen can be checked to
        // contain all of them.
        val first = texts(cards.findViewHolderForAdapterPosition(0)!!.itemView)
        cards.tap(0)
        val tag = shown() as TagDetailFragment
        assertTrue(first.toString(), texts(tag.requireView()).containsAll(first))
    }

    @Test
    fun images360ListOpensTheViewerWithTheFile() {
        sync()
        moreRow("Imagens 360")
        val list = shown() as CardListFragment
        val cards = list.requireView().findViewById<RecyclerView>(R.id.card_list)
        assertTrue(texts(list.requireView()).toString(), texts(list.requireView()).containsAll(listOf("Baía 360", "Farol 360")))
        cards.tap(0)
        val started = shadowOf(App.instance.mainActivity).nextStartedActivity
        assertEquals(Image360::class.java.name, started.component!!.className)
        // The intent's "file" extra must name an existing, non-empty file called 360_611.
        val file = java.io.File(started.getStringExtra("file")!!)
        assertTrue(file.path, file.name == "360_611" && file.length() > 0)
        // the viewer shows the downloaded panorama (128 x 64)
        val viewer = org.robolectric.Robolectric.buildActivity(Image360::class.java, started).setup().get()
        val shownImage = (viewer.findViewById<android.widget.ImageView>(R.id.image).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        assertEquals(128 to 64, shownImage.width to shownImage.height)
    }

    @Test
    fun aboutShowsTheAboutItem() {
        sync()
        moreRow("Sobre")
        val about = shown() as AboutFragment
        assertTrue(texts(about.requireView()).toString(), texts(about.requireView()).containsAll(listOf("Sobre nós", "FAQ")))
        // The About page's HTML goes through loadDataWithBaseURL, so the shadow's last call holds
        // the page text.
        val page = shadowOf(about.requireView().findViewById<android.webkit.WebView>(R.id.web)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Cascais fica na costa, a oeste de Lisboa"))
    }

    /** A list or detail made again from its saved state (rotation, process restore) shows what it showed: its arguments are read once. */
    @Test
    fun listsAndDetailsComeBackFromTheirSavedState() {
        sync()
        // Contacts are opened first, so the list of shown screens begins with a screen that holds
        // a child list fragment.
        main().findViewById<View>(R.id.contacts_button).performClick()
        idle()
        val activity = App.instance.mainActivity
        val db = App.instance.database
        val place = db.interestPointsDao.queryForAll().first { it.title == "Restaurante O Pescador" }
        Utils.startListFragmentImage360(activity); idle()
        Utils.startAboutFragment(activity, BuildConfig.THEMES_ARRAY_NOT_PARSED[0]); idle()
        Utils.startDetailFragment(activity, place, place.categoryName, "InterestPoint"); idle()
        Utils.startTagDetail(activity, db.tagDao.queryForAll().first { it.name == "Gastronomia" }); idle()
        Utils.startSeeAllFragment(activity, place.categoryName); idle()
        // The first fragment in main_container is dropped; the rest are contacts plus the five
        // screens started above.
        val shownScreens = activity.supportFragmentManager.fragments.filter { it.id == R.id.main_container }.drop(1)
        val contactRows = shownScreens.first().childFragmentManager.fragments.filterIsInstance<ListFragment>()
        // Six screens plus the contacts' single row list give 7 fragments to restore.
        assertEquals(7, (shownScreens + contactRows).size)
        for (screen in shownScreens + contactRows) {
            // Each fragment's state is saved and given to a new instance of the same class with a
            // copy of its arguments; the restored view must show the same texts.
            val state = screen.requireFragmentManager().saveFragmentInstanceState(screen)
            // Bundle(it) copies the arguments, so the new instance does not share the original's
            // bundle.
            val again = open(screen.javaClass.newInstance().apply { arguments = screen.arguments?.let { android.os.Bundle(it) }; setInitialSavedState(state) })
            idle(2000)
            assertEquals(screen.javaClass.simpleName, texts(screen.requireView()), texts(again.requireView()))
        }
        // one kept without a view (no container) saves its state too
        val viewless = SeeAllFragment().apply { arguments = android.os.Bundle().apply { putString("theme", place.categoryName) } }
        // Added with no container, so the fragment has no view; the test passes if saving its
        // state below does not throw.
        activity.supportFragmentManager.beginTransaction().add(viewless, null).commitNow()
        activity.supportFragmentManager.saveFragmentInstanceState(viewless)
    }

    /** See-all's tag filter: a recycled card shows its own tag's selection and picture, not the last tag's. */
    @Test
    fun seeAllTagCardsShowTheirOwnTagWhenRecycled() {
        sync()
        main()
        Utils.startSeeAllFragment(App.instance.mainActivity, "Comer")
        idle()
        val tags = shown()!!.requireView().findViewById<RecyclerView>(R.id.tag_list)
        val holder = tags.findViewHolderForAdapterPosition(0) as SeeAllFragment.TagFilterAdapter.MyViewHolder
        // Tapping the first tag card selects it and shows its marker.
        holder.itemView.performClick()
        idle()
        val marker = holder.view.findViewById<View>(R.id.selected_tag)
        assertEquals(View.VISIBLE, marker.visibility)
        (tags.adapter as SeeAllFragment.TagFilterAdapter).onBindViewHolder(holder, 2) // "Mar", with no picture
        assertEquals("Mar", holder.name.text)
        assertEquals(View.GONE, marker.visibility)
        assertEquals(null, holder.image.drawable)
    }

    /** A pull on a card list of places shows the category's places as the database now holds them. */
    @Test
    fun aPullOnAPlaceCardListShowsTheReloadedPlaces() {
        sync()
        main()
        val first = App.instance.database.interestPointsDao.queryForEq("categoryName", "Comer").first()
        // The list starts with a single place, so a reload that shows more than one proves the
        // list was refilled.
        Utils.startFilteredListFragment(App.instance.mainActivity, arrayListOf(first), "Comer")
        idle()
        val view = shown()!!.requireView()
        val refresh = view.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.card_list_refresh)
        (androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle(3000)
        val places = App.instance.database.interestPointsDao.queryForEq("categoryName", "Comer").size
        assertTrue(places > 1)
        // After the refresh the card count equals what the database now holds for "Comer", which
        // is more than one.
        assertEquals(places, view.findViewById<RecyclerView>(R.id.card_list).adapter!!.itemCount)
    }
}
