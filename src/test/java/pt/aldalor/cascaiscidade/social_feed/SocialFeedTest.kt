/*
 * Exercises the social feed under Robolectric. feed() signs in, opens the feed from the home
 * screen and picks the wall or my-posts tab, and row() finds a post's view by its text. wall()
 * asks backOffice directly for the posts, so each test can compare the screen with the server's
 * data after likes, comments, edits, deletes and new posts. idle(2000) after each click gives the
 * network replies time to land before the asserts.
 */
package pt.aldalor.cascaiscidade.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import java.io.File

/** J32: the social feed, from the home's feed button. */
@RunWith(RobolectricTestRunner::class)
class SocialFeedTest : AppJobTest() {

    /**
     * button is the tab's view id (btmural or btmypub). The final idle(2000) lets the feed load
     * before the shown fragment is cast to SocialFeed; the cast throws if another screen is on
     * top.
     */
    private fun feed(button: Int): Pair<MainActivity, SocialFeed> {
        logIn()
        val activity = main()
        activity.findViewById<View>(R.id.feed_button).performClick()
        idle()
        shown()!!.requireView().findViewById<View>(button).performClick()
        idle(2000)
        return activity to shown() as SocialFeed
    }

    /**
     * Idles first so pending updates reach the list. It then looks among the ListView's laid-out
     * children and falls back to building every adapter view, so rows off screen are still found.
     * singleOrNull lets the first pass miss, while single in the second pass fails the test on
     * zero or duplicate matches.
     */
    private fun SocialFeed.row(text: String): View {
        idle()
        return (0 until listView.childCount).map { listView.getChildAt(it) }.singleOrNull { it.findViewById<TextView>(R.id.text).text == text }
            ?: (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView) }.single { it.findViewById<TextView>(R.id.text).text == text }
    }

    /**
     * Calls backOffice.getFeedPosts through answers(1) with 0 and 100, takes its single reply as a
     * list, and keeps each FeedElement's text in the order the server returns them.
     */
    private fun wall(): List<String?> =
        answers(1) { backOffice.getFeedPosts(it, 0, 100) }.single().let { it as List<*> }.map { (it as APIInterface.FeedElement).text }

    @Test
    fun wallListsApprovedPostsAndTheUserLikesAndComments() {
        val (activity, feed) = feed(R.id.btmural)
        val list = feed.listView
        // The shown list must equal the server's list item by item. It must hold known approved
        // posts but none of the texts used by the pending and refused posts.
        val shownPosts = (0 until list.adapter.count).map { (list.adapter.getItem(it) as APIInterface.FeedElement).text }
        assertEquals(wall(), shownPosts)
        assertTrue(shownPosts.toString(), shownPosts.containsAll(listOf("Feira amanhã no jardim!", "Alguém para a corrida da marginal?")))
        assertTrue(shownPosts.none { it == "À espera de aprovação." || it == "Publicação recusada." })

        // Rows are looked up again after each idle because the adapter may rebuild them. After one
        // like, the count reads "1 " followed by the likes string.
        feed.row("Alguém para a corrida da marginal?").findViewById<ImageView>(R.id.like_post).performClick()
        idle(2000)
        assertEquals("1 " + activity.getString(R.string.likes), feed.row("Alguém para a corrida da marginal?").findViewById<TextView>(R.id.likes).text.toString())

        // The comment dialog's positive button sends the comment; the row's first comment slot
        // must then hold the new text.
        feed.row("Alguém para a corrida da marginal?").findViewById<ImageView>(R.id.comment_post).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.comment_box).setText("Eu vou")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        assertEquals("Eu vou", feed.row("Alguém para a corrida da marginal?").findViewById<TextView>(R.id.comment1_text).text.toString())

        // ver_mais opens PostComments for that post, whose list must hold 3 comments.
        feed.row("Feira amanhã no jardim!").findViewById<View>(R.id.ver_mais).performClick()
        idle()
        val comments = shown() as PostComments
        assertEquals(3, comments.listView.adapter.count)
    }

    @Test
    fun myPostsShowTheirStateAndCanBeEditedAndDeleted() {
        val (activity, feed) = feed(R.id.btmypub)
        // My posts include the pending one, whose waiting label is visible with the
        // waiting_for_approval text.
        val waiting = feed.row("À espera de aprovação.").findViewById<TextView>(R.id.waiting_for_approval)
        assertEquals(View.VISIBLE, waiting.visibility)
        assertEquals(activity.getString(R.string.waiting_for_approval), waiting.text.toString())

        // Opens a row's options popup, finds the item whose text equals the label's string, and
        // clicks it at that index. single fails the test if the label is missing or repeated.
        fun option(text: String, label: Int) {
            feed.row(text).findViewById<View>(R.id.options).performClick()
            // latestPopupWindow is the popup that the options click just showed; its content is
            // read as a ListView.
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
            val index = (0 until menu.adapter.count).single { menu.adapter.getItem(it) == activity.getString(label) }
            menu.performItemClick(menu.adapter.getView(index, null, menu), index, 0)
            idle()
        }
        option("Pôr do sol na baía.", R.string.edit)
        val edit = shown() as EditPost
        val field = edit.requireView().findViewById<EditText>(R.id.comment_text)
        assertEquals("Pôr do sol na baía.", field.text.toString())
        field.setText("Pôr do sol em Cascais.")
        edit.requireView().findViewById<View>(R.id.add_post).performClick()
        idle(2000)
        assertEquals(activity.getString(R.string.success_post_edit), ShadowToast.getTextOfLatestToast())
        assertTrue(wall().contains("Pôr do sol em Cascais."))

        // an edit answered after the user has left the screen
        feed.updateFeedItems(feed.requireView(), null)
        idle(2000)
        // After the reload the row carries the edited text, so its options are found by that text.
        option("Pôr do sol em Cascais.", R.string.edit)
        (shown() as EditPost).requireView().apply { findViewById<EditText>(R.id.comment_text).setText("Pôr do sol no Guincho.") }.findViewById<View>(R.id.add_post).performClick()
        // Popping the back stack right after the submit leaves EditPost before its reply arrives,
        // yet the wall must still show the second edit.
        activity.supportFragmentManager.popBackStack()
        idle(2000)
        assertTrue(wall().contains("Pôr do sol no Guincho."))

        // Reloads again so the row shows the latest text before the delete option is picked.
        feed.updateFeedItems(feed.requireView(), null)
        idle(2000)
        option("Pôr do sol no Guincho.", R.string.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the delete is confirmed, neither the server nor the adapter may keep any post
        // starting with the edited prefix.
        idle(2000)
        assertTrue(wall().none { it.orEmpty().startsWith("Pôr do sol") })
        assertTrue((0 until feed.listView.adapter.count).none { (feed.listView.adapter.getItem(it) as APIInterface.FeedElement).text.orEmpty().startsWith("Pôr do sol") })
    }

    @Test
    fun newPostNeedsFiveCharactersThenReachesTheWall() {
        val (activity, feed) = feed(R.id.btmural)
        // add_post on the feed opens NewPost.
        feed.requireView().findViewById<View>(R.id.add_post).performClick()
        idle()
        val post = shown() as NewPost
        val root = post.requireView()
        // a gallery app that answers without a picture
        root.findViewById<View>(R.id.add_photo).performClick()
        // Item 1 of the source dialog is the gallery. The pick intent is found by skipping other
        // started activities, and the empty result Intent carries no picture.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        val pick = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_PICK }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent())
        idle()
        // a camera app that answers with an Intent: the photo it wrote is shown
        val photo = File.createTempFile("camera", ".png").apply { outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The capture intent gets an activity that resolves it, and the resolver's cursor returns
        // the temp file's path for any column, so a path query on the empty result lands on that
        // PNG.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        shadowOf(activity.contentResolver).setCursor(object : BaseCursor() {
            override fun getColumnIndexOrThrow(columnName: String) = 0
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = photo.path
        })
        root.findViewById<View>(R.id.add_photo).performClick()
        // Item 0 is the camera. The result Intent carries no data, yet an image must be shown
        // afterwards.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        val capture = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        assertTrue(root.findViewById<ImageView>(R.id.chosen_photo).drawable != null)
        // Three characters are below the five-character minimum, so the submit shows the
        // minimum_caracthers alert instead of posting.
        root.findViewById<EditText>(R.id.comment_text).setText("Olá")
        root.findViewById<View>(R.id.add_post).performClick()
        assertEquals(activity.getString(R.string.minimum_caracthers), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())

        // Eleven characters pass. After the reply the success toast shows, the feed is back on
        // top, and the new post heads the server's list.
        root.findViewById<EditText>(R.id.comment_text).setText("Olá Cascais")
        root.findViewById<View>(R.id.add_post).performClick()
        idle(2000)
        assertEquals(activity.getString(R.string.success_post), ShadowToast.getTextOfLatestToast())
        assertTrue(shown() is SocialFeed)
        assertEquals("Olá Cascais", wall().first())
    }
}
