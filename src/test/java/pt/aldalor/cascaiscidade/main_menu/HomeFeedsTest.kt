/*
 * Robolectric tests for the home screen's pager pages and the screens their last "see more" rows
 * open. The pages covered are news, the playlist web view, tweets and videos, plus the mood and
 * category cards. home syncs, opens the main activity and returns the shown MainMenu; page selects
 * a pager index and returns the single resumed page's row container. Several tests tap through to
 * a detail or list, check its texts, and use activityBack to pop the back stack between steps. The
 * last tests check that a recreated player keeps one player fragment and that a late answer after
 * recreation does not replace the menu.
 */
package pt.aldalor.cascaiscidade.main_menu

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.items_ratings.ItemComments
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardListFragmentSubCategory
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.cascaiscidade.social_networks.Twitter
import pt.aldalor.cascaiscidade.social_networks.youtube.Youtube
import pt.aldalor.cascaiscidade.social_networks.youtube.YoutubeDetail
import pt.aldalor.cascaiscidade.social_networks.youtube.YoutubeDetailActivity

/** J6 home with its top five pages, and the screens their "see more" rows open (J21, J25, J26, J27). */
@RunWith(RobolectricTestRunner::class)
class HomeFeedsTest : AppJobTest() {

    private fun home(): MainMenu { sync(); main(); return shown() as MainMenu }

    /** Shows the pager's page as a tap on its tab does, and returns the page's rows container. */
    private fun page(home: MainMenu, index: Int, wait: Long = 1000): ViewGroup {
        // Setting currentItem selects the page as a tab tap would; wait is longer for pages that
        // load remote content.
        home.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = index
        idle(wait)
        // Only the page on screen is resumed, so single fails if the pager resumed none or
        // several.
        val pages = home.childFragmentManager.fragments.filter { it.isResumed }
        return pages.single().requireView().findViewById(R.id.child_container)
    }

    private fun ViewGroup.rowWith(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }

    @Test
    fun newsPageListsTheNewestNewsAndOpensThemAndTheirList() {
        val home = home()
        val news = page(home, 0)
        val titles = listOf("Festival de verão anunciado", "Mercado renovado reabre", "Praias com bandeira azul", "Novas ciclovias na marginal")
        // The filter keeps the four current titles and the withdrawn title; the expected list
        // leaves the withdrawn one out, so it must not be shown and the rest must appear in this
        // order.
        assertEquals(titles, texts(news).filter { it in titles || it == "Notícia retirada" })

        // each row shows its own likes: Ana likes this one
        assertEquals("1", news.rowWith("Praias com bandeira azul").findViewById<TextView>(R.id.likes).text.toString())
        assertEquals("0", news.rowWith("Novas ciclovias na marginal").findViewById<TextView>(R.id.likes).text.toString())

        news.rowWith("Praias com bandeira azul").performClick()
        idle()
        val detail = shown() as InfoDetailFragment
        assertTrue(texts(detail.requireView()).contains("Praias com bandeira azul"))
        // the report bar asks the news item's own report
        assertEquals("1", detail.requireView().findViewById<TextView>(pt.aldalor.cascais.R.id.likes).text.toString())
        assertEquals("0", detail.requireView().findViewById<TextView>(R.id.comments).text.toString())
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        activityBack()
        // The last child of the page is its "see more" row.
        news.getChildAt(news.childCount - 1).performClick()
        idle()
        val list = shown() as ViewPagerWithList
        assertTrue(texts(list.requireView()).toString(), texts(list.requireView()).containsAll(listOf("Novas ciclovias na marginal", "Praias com bandeira azul")))
        val rows = list.childFragmentManager.fragments.filterIsInstance<androidx.fragment.app.ListFragment>().single().listView
        // The full news list has four rows; position 1 is the beach-flag news.
        assertEquals(4, rows.adapter.count)
        rows.performItemClick(rows.getChildAt(1), 1, 0)
        idle()
        assertTrue(texts((shown() as InfoDetailFragment).requireView()).contains("Praias com bandeira azul"))
    }

    @Test
    fun aCommentOnANewsItemIsListedAndCountedInItsReport() {
        sync()
        logIn()
        main()
        page(shown() as MainMenu, 0).rowWith("Festival de verão anunciado").performClick()
        idle()
        (shown() as InfoDetailFragment).requireView().findViewById<View>(R.id.comment_button_top).performClick()
        idle(2000)
        val comments = shown() as ItemComments
        comments.requireView().findViewById<View>(pt.aldalor.cascais.R.id.comment_text).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.comment_edittext)!!.setText("Vou com a família na sexta")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        // No toast means the comment was sent without an error message.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertTrue(texts(comments.requireView()).contains("Vou com a família na sexta"))

        // Two pops go back from the comments to the detail and then to the home menu.
        activityBack()
        activityBack()
        page(shown() as MainMenu, 0).rowWith("Festival de verão anunciado").performClick()
        idle()
        // The detail opened again counts the new comment.
        assertEquals("1", (shown() as InfoDetailFragment).requireView().findViewById<TextView>(R.id.comments).text.toString())
    }

    @Test
    fun categoryCardOpensThatCategorysPlacesAndMoodCardItsTag() {
        val home = home()
        val moods = home.requireView().findViewById<RecyclerView>(R.id.mood_list)
        assertEquals(3, moods.adapter!!.itemCount)
        val mood = texts(moods.findViewHolderForAdapterPosition(0)!!.itemView)
        moods.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // The mood card opens its tag, whose screen contains every text of the card.
        assertTrue(mood.toString(), texts((shown() as pt.aldalor.cascaiscidade.lists.small_rows_list.TagDetailFragment).requireView()).containsAll(mood))
        activityBack()

        val categories = home.requireView().findViewById<RecyclerView>(R.id.category_list)
        assertEquals(3, categories.adapter!!.itemCount)
        categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val list = shown() as CardListFragmentSubCategory
        val shownTexts = texts(list.requireView())
        // The second category card lists the lighthouse but not the restaurant, so places are
        // filtered by category.
        assertTrue(shownTexts.toString(), shownTexts.contains("Farol de Santa Marta") && !shownTexts.contains("Restaurante O Pescador"))
    }

    @Test
    fun aMoodCardRecycledForATagWithoutPictureShowsThePlaceholder() {
        val moods = home().requireView().findViewById<RecyclerView>(R.id.mood_list)
        val card = moods.findViewHolderForAdapterPosition(0) as pt.aldalor.cascaiscidade.lists.MoodAdapter.MyViewHolder // Natureza, with a picture
        // Three seconds of idle time let the first card's picture load before it is checked.
        idle(3000)
        assertTrue(card.image.drawable.toString(), shadowOf(card.image.drawable).createdFromResId != R.drawable.image_not_found)
        (moods.adapter as pt.aldalor.cascaiscidade.lists.MoodAdapter).onBindViewHolder(card, 2) // Mar, without one
        assertEquals(R.drawable.image_not_found, shadowOf(card.image.drawable).createdFromResId)
    }

    @Test
    fun spotifyPageLoadsTheSyncedPlaylist() {
        val spotify = page(home(), 1)
        val web = spotify.findViewById<WebView>(R.id.webview)
        // The web view loads the playlist address taken from the synced data.
        assertEquals("https://example.org/spotify/playlist", shadowOf(web).lastLoadedUrl)

        // a picture of the page that does not load, as the web view reports it, leaves the player in place
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://tracker.example.org/pixel.gif")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // The same web view is still in the page, so the error did not replace the player.
        assertEquals(web, spotify.findViewById<WebView>(R.id.webview))
    }

    @Test
    fun twitterPageShowsTweetsAndSeeMoreOpensTheTimeline() {
        val tweets = page(home(), 2, 3000)
        assertTrue(texts(tweets).toString(), texts(tweets).any { it.contains("Hoje há concerto na baía") })

        // The last child is the "see more" row that opens the full timeline.
        tweets.getChildAt(tweets.childCount - 1).performClick()
        idle(3000)
        val timeline = shown() as Twitter
        val rows = timeline.listView
        assertTrue(rows.adapter.count > 0)
        assertTrue(texts(timeline.requireView()).toString(), texts(timeline.requireView()).any { it.contains("Hoje há concerto na baía") })
    }

    @Test
    fun youtubePageShowsTheChannelsVideosOpensOneAndTheFullList() {
        val videos = page(home(), 3, 3000)
        assertTrue(texts(videos).toString(), texts(videos).containsAll(listOf("Roteiro da Costa", "Farol de Santa Marta")))
        // Videos of another channel are left out.
        assertTrue(!texts(videos).contains("Outro canal"))

        videos.rowWith("Concerto na Baía").performClick()
        val started = shadowOf(App.instance.mainActivity).nextStartedActivity
        assertEquals(YoutubeDetailActivity::class.java.name, started.component!!.className)
        // The tapped video's id travels in the "videoId" extra.
        assertEquals("standin0002", started.getStringExtra("videoId"))
        // turning the device keeps one player
        val player = Robolectric.buildActivity(YoutubeDetailActivity::class.java, started).setup().recreate().get()
        idle()
        assertEquals(1, player.supportFragmentManager.fragments.filterIsInstance<YouTubePlayerSupportFragment>().size)

        videos.getChildAt(videos.childCount - 1).performClick()
        idle(3000)
        val list = shown() as Youtube
        val rows: ListView = list.listView
        // the home's five, then the channel's next page (one video) once, as the last row shows
        assertEquals(6, rows.adapter.count)
        assertTrue(texts(list.requireView()).toString(), texts(list.requireView()).contains("Roteiro da Costa"))
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        idle()
        assertTrue(shown() is YoutubeDetail)
    }

    @Test
    fun youtubeSeeMoreAnsweredAfterTheScreenIsRecreatedIsLetGo() {
        sync()
        // The controller is kept so the activity can be recreated while the videos request is
        // still pending.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val videos = page(shown() as MainMenu, 3, 3000)
        videos.getChildAt(videos.childCount - 1).performClick()
        // a rotation, say, before the videos come
        controller.recreate()
        idle(3000)
        // After the late answer arrives, the recreated activity still shows MainMenu, so the
        // answer does not open the videos list.
        assertTrue(shown() is MainMenu)
    }

    private fun activityBack() {
        // popBackStack is asynchronous; idle runs it before the next step reads the shown
        // fragment.
        App.instance.mainActivity.supportFragmentManager.popBackStack()
        idle()
    }
}
