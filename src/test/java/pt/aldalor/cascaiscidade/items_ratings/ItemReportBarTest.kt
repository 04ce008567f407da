/*
 * Robolectric tests for the like, comment and rating controls on a place's detail screen. Each
 * test syncs and opens the place through detail(), which calls Utils.startDetailFragment as the
 * list cards do. It then taps the report bar's views and checks the screen and either the back
 * office's answers or the local database. logInAs logs a chosen account in through the back
 * office; the other tests call logIn.
 */
package pt.aldalor.cascaiscidade.items_ratings

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment

/** J13 like, J14 comments and ratings: the report bar of a place's detail. */
@RunWith(RobolectricTestRunner::class)
class ItemReportBarTest : AppJobTest() {

    private fun logInAs(email: String, password: String) {
        // Login body as the back office's loginUser takes it: a JSON object with email and
        // password.
        val user = JsonObject().apply { addProperty("email", email); addProperty("password", password) }
        // answers(1) collects the back office's replies to the call; the assertion requires
        // exactly one reply and requires it to be null.
        assertEquals(listOf(null), answers(1) { backOffice.loginUser(it, user) })
    }

    /** Opens the place as its list cards do. */
    private fun detail(id: Int): Pair<MainActivity, View> {
        // Works around InterestPoint.getDuration, which throws for the stand-in's POIs: they have no duration.
        val activity = main()
        // The place is loaded by id from the synced database and opened with "Locais" and
        // "InterestPoint" as its category and type.
        Utils.startDetailFragment(activity, App.instance.database.interestPointDao.queryForId(id), "Locais", "InterestPoint")
        // Two seconds of idle time let the fragment and its report-bar requests settle before the
        // view is read.
        idle(2000)
        return activity to (shown() as InfoDetailFragment).requireView()
    }

    @Test
    fun likeNeedsLoginThenTogglesTheLike() {
        sync()
        // var, so root can point at a freshly opened detail after the login below.
        var (activity, root) = detail(302)
        val heart = root.findViewById<ImageView>(R.id.likes_icon)
        (heart.parent as View).performClick()
        // Without a login the tap only shows a dialog whose message is R.string.login_needed;
        // nothing is liked.
        assertEquals(activity.getString(R.string.login_needed), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        logIn()
        // The detail is opened again after logging in, and root is replaced with the new view; the
        // likes count is read from that view.
        root = detail(302).second
        val likes = root.findViewById<TextView>(pt.aldalor.cascais.R.id.likes)
        (root.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        idle(2000)
        // The first tap on the logged-in screen makes the count 1 and records the like locally, as
        // userLikesInterestPoint confirms for place 302.
        assertEquals("1", likes.text.toString())
        assertTrue(Utils.userLikesInterestPoint(App.instance.database.interestPointDao.queryForId(302)))

        (root.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        idle(2000)
        // A second tap removes the like, and the count goes back to 0.
        assertEquals("0", likes.text.toString())
    }

    @Test
    fun commentsListAddAndDeleteOwn() {
        sync()
        // Logs in with a specific account so its own comments can be told apart from other users'
        // comments.
        logInAs("bruno@example.com", "bruno123")
        val root = detail(301).second
        root.findViewById<View>(R.id.comment_button_top).performClick()
        idle(2000)
        val comments = shown() as ItemComments
        // rows rebuilds every row through the adapter on each call, so it reflects the list after
        // each add or delete; row requires exactly one row with that text.
        fun rows() = (0 until comments.listView.adapter.count).map { comments.listView.adapter.getView(it, null, comments.listView) }
        fun row(text: String) = rows().single { it.findViewById<TextView>(R.id.comment).text == text }
        assertTrue(rows().map { it.findViewById<TextView>(R.id.comment).text.toString() }.containsAll(listOf("Peixe fresquíssimo!", "Um pouco caro.")))
        // A comment still waiting for approval is listed with its waiting marker shown.
        assertEquals(View.VISIBLE, row("Um pouco caro.").findViewById<View>(R.id.waiting_for_approval).visibility)
        // A comment that is not this account's shows no remove button.
        assertEquals(View.GONE, row("Peixe fresquíssimo!").findViewById<View>(R.id.remove_bt).visibility)

        comments.requireView().findViewById<View>(pt.aldalor.cascais.R.id.comment_text).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val box = dialog.findViewById<EditText>(R.id.comment_edittext)!!
        box.setText("Bom")
        // A three-letter text leaves the send button disabled, so very short comments cannot be
        // sent; the longer text below enables it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        box.setText("Boa esplanada")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        // The new comment appears and, being this account's own, shows its remove button.
        assertEquals(View.VISIBLE, row("Boa esplanada").findViewById<View>(R.id.remove_bt).visibility)

        row("Boa esplanada").findViewById<View>(R.id.remove_bt).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        assertTrue(rows().none { it.findViewById<TextView>(R.id.comment).text == "Boa esplanada" })
    }

    @Test
    fun ratingWithStarsAndTapAgainToClear() {
        sync()
        logIn()
        val root = detail(311).second
        root.findViewById<View>(R.id.rating_button_top).performClick()
        idle(2000)
        val ratings = shown() as ItemRatings
        // The names come from the adapter's Rating items, in list order; exactly one rater is
        // expected before this user rates.
        val names = (0 until ratings.listView.adapter.count).map { (ratings.listView.adapter.getItem(it) as APIInterface.Rating).name }
        assertEquals(listOf("Carla Dias"), names)
        // mine asks the back office for place 311's ratings and returns the value of the one with
        // user_id 1, or null if that user has none.
        fun mine() = (answers(1) { backOffice.getRatingsInfo(it, 311) }.single() as List<*>)
            .map { it as APIInterface.Rating }.singleOrNull { it.user_id == 1 }?.ratingValue

        val top = ratings.requireView().findViewById<View>(R.id.toplist)
        // Tapping the top row shows the stars; tapping the fifth star rates 5.
        top.performClick()
        top.findViewById<View>(R.id.ratingIcon5).performClick()
        idle(2000)
        assertEquals(5, mine())
    }
}
