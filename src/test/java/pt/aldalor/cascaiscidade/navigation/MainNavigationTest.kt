/*
 * Drives the main activity's navigation through taps and back presses, checking which fragment is
 * shown and which bars and buttons are visible. It also covers the form tab before and after a
 * sync, the search dialog's filtering and opening of a result, the detail image in its own
 * activity, and the suggestion form handed to a mail app. Taps go through the tap helper, so every
 * click is followed by idle(), and the @After hook stops the detail screen's banner timer.
 */
package pt.aldalor.cascaiscidade.navigation

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.FullScreenImage
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Sugestions
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.WebviewSimple
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.main_menu.MainMenu
import pt.aldalor.cascaiscidade.main_menu.More
import pt.aldalor.cascaiscidade.map.Maps

/**
 * J7 bottom navigation, burger and back; J8 search; J28 the form page; J19 the full-screen image;
 * J31 suggestions by e-mail.
 */
@RunWith(RobolectricTestRunner::class)
class MainNavigationTest : AppJobTest() {

    /**
     * Runs idle() after each click, before any assert reads the screen.
     */
    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }


    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The banner timer of a detail screen runs on a real thread; it must not outlive the test. */
    @After
    fun stopBannerTimer() {
        // mainActivity is nullable here, so the stop is skipped when no activity was set.
        App.instance.mainActivity?.stopBanners()
    }

    @Test
    fun bottomNavigationBurgerAndBack() {
        val activity = main()
        assertTrue(shown() is MainMenu)

        activity.tap(R.id.action_mapa)
        assertTrue(shown() is Maps)
        // While the map is shown the bottom bar is hidden, and it returns only after back.
        assertFalse(activity.visible(R.id.bottom_navigation))
        activity.onBackPressed()
        idle()
        assertTrue(shown() is MainMenu)
        assertTrue(activity.visible(R.id.bottom_navigation))

        activity.tap(R.id.burger_menu)
        assertTrue(shown() is More)
        assertFalse(activity.visible(R.id.burger_menu))
        // While the burger menu is open, its button is replaced by the cross that closes it.
        assertTrue(activity.visible(R.id.burger_menu_cross))
        activity.tap(R.id.burger_menu_cross)
        assertTrue(shown() is MainMenu)
        assertTrue(activity.visible(R.id.burger_menu))

        // on the home screen the first back only warns
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        // There is no idle before these asserts: the warning toast is already posted when
        // onBackPressed returns, and the activity is still alive.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun formTabOpensTheServerLinkOrSaysUnavailable() {
        val activity = main()
        activity.tap(R.id.action_form)
        // Before sync() this tab only shows a toast and stays on home; after the sync the same tab
        // opens a page.
        assertEquals("Temporariamente Indisponível", ShadowToast.getTextOfLatestToast())
        assertTrue(shown() is MainMenu)

        sync()
        activity.tap(R.id.action_home)
        activity.tap(R.id.action_form)
        val page = shown() as WebviewSimple
        assertTrue(texts(page.requireView()).contains("Formulário"))
        val web = page.requireView().findViewById<WebView>(R.id.webview)
        assertEquals("https://example.org/formulario", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun searchFiltersPointsByTitleAndOpensTheOne() {
        sync()
        val activity = main()
        activity.tap(R.id.action_search)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val bar = dialog.findViewById<SearchView>(R.id.search_bar)
        val list = dialog.findViewById<RecyclerView>(R.id.search_list)

        bar.setQuery("zzz", false)
        idle()
        // A query that matches no title empties the list and hides the separator.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.search_separator).visibility)

        // An upper-case query still finds the one place, so matching ignores case.
        bar.setQuery("FAROL", false)
        idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.search_separator).visibility)
        // The dialog's list is never laid out on its own, so it is measured and laid out by hand;
        // until then getChildAt returns no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        val row = list.getChildAt(0)
        assertTrue(texts(row).contains("Farol de Santa Marta"))

        row.performClick()
        idle()
        assertFalse(dialog.isShowing)
        val detail = shown() as InfoDetailFragment
        assertTrue(texts(detail.requireView()).contains("Farol de Santa Marta"))
    }

    @Test
    fun detailImageOpensFullScreen() {
        sync()
        val activity = main()
        Utils.startDetailFragment(activity, App.instance.database.interestPointsDao.queryForId(311), "Visitar", "InterestPoint")
        idle()
        shown()!!.requireView().findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        // The tap starts FullScreenImage as a new activity rather than a fragment, so the intent
        // is read from the shadow activity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("ImagePath")!!.endsWith("/images/blue.png"))

        // The viewer is built from that same intent, so it loads the path the detail passed.
        val viewer = Robolectric.buildActivity(FullScreenImage::class.java, intent).setup().get()
        idle(2000)
        assertNotNull(viewer.findViewById<ImageView>(R.id.image).drawable)
        viewer.findViewById<View>(R.id.back_bt).performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun suggestionIsMailedToTheServerAddress() {
        sync()
        logIn()
        val activity = main()
        (shown() as MainMenu).requireView().findViewById<View>(R.id.sugestions_button).performClick()
        idle()
        val form = (shown() as Sugestions).requireView()
        // After logIn() the name field is prefilled from the logged-in user.
        assertEquals("Ana Silva", form.findViewById<EditText>(R.id.nomeEdit).text.toString())

        form.findViewById<View>(R.id.submit).performClick()
        assertEquals(activity.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast())
        // An empty suggestion is refused with a toast, and no mail activity is started.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())

        form.findViewById<EditText>(R.id.sugestaoEdit).setText("Mais bancos no jardim")
        form.findViewById<View>(R.id.submit).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The started activity is a chooser; the mail intent itself is in its EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:turismo@example.org", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Mais bancos no jardim"))

        // coming back from the mail app closes the form
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(shown() is MainMenu)
    }
}
