/*
 * Exercises BackOffice's account, like, comment, rating and post calls against the
 * BackOfficeServer that StandInTest starts, and checks each listener answer and what the login
 * leaves in SharedPreferences. Each test builds its own BackOffice, and most of them log in first
 * through logIn to get the user id that later calls send. Every call is asynchronous. answer()
 * makes one call, drives the main looper until the listener has fired once more, and returns that
 * answer. The tests read a null answer as success, and a string or object as an error or a result.
 * The tests rely on the server's seeded data: the login account, infos 111 and 302, and place 312.
 */
package pt.aldalor.backend.services

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.tables.InfoItem

/**
 * The account, likes, comments, ratings and social-feed calls against the stand-in back office,
 * with what each screen reads from them.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest : StandInTest() {

    /**
     * Builds the JSON body that both registerUser and loginUser take, with loginType fixed to
     * "custom"; the name only matters for registration.
     */
    private fun user(email: String, password: String, name: String = "Rita") = JsonObject().apply {
        addProperty("email", email)
        addProperty("name", name)
        addProperty("password", password)
        addProperty("loginType", "custom")
    }

    /**
     * Logs in with the seeded account, asserts a null answer and returns the id the login stored
     * under "UserId_", or -1 if nothing was stored.
     */
    private fun logIn(backOffice: BackOffice): Int {
        assertNull(answer { backOffice.loginUser(it, user("ana@example.com", "ana12345")) })
        return preferences.getInt("UserId_", -1)
    }

    @Test
    fun registerThenLogInWaitsForApproval() {
        val backOffice = backOffice()
        // The first registration answers null; a second one with the same email but another
        // password answers "conflict", so the email alone decides the clash.
        assertNull(answer { backOffice.registerUser(it, user("rita@example.com", "segredo1")) })
        assertEquals("conflict", answer { backOffice.registerUser(it, user("rita@example.com", "outra123")) })

        // A wrong password and an unknown email each answer a JSON-quoted message, hence the
        // escaped quotes, and neither writes "UserId_".
        assertEquals("\"Invalid login.\"", answer { backOffice.loginUser(it, user("rita@example.com", "errada12")) })
        assertEquals("\"App User not found.\"", answer { backOffice.loginUser(it, user("ninguem@example.com", "segredo1")) })
        assertEquals(-1, preferences.getInt("UserId_", -1))

        // a new account waits for the back office's approval: no session until then
        assertNull(answer { backOffice.loginUser(it, user("rita@example.com", "segredo1")) })
        // The right password answers null, yet stores only Approved_ false and the name; the
        // getBoolean default of true proves that false was actually written.
        assertEquals(-1, preferences.getInt("UserId_", -1))
        assertFalse(preferences.getBoolean("Approved_", true))
        assertEquals("Rita", preferences.getString("Username", null))

        // For an unknown email the answer's text contains "User not found"; for the registered one
        // it is null.
        assertTrue(answer { backOffice.postForgotPassword("ninguem@example.com", it) }.toString().contains("User not found"))
        assertNull(answer { backOffice.postForgotPassword("rita@example.com", it) })
    }

    @Test
    fun likeThenUnlikeAnInfo() {
        val backOffice = backOffice()
        val userId = logIn(backOffice)
        // Only the id is set, and that is all postItemLike needs here; calling it twice toggles
        // the like, so isLike flips from true to false and totalLikes drops by exactly one, e.g. 5
        // then 4.
        val item = InfoItem().also { it.id = 111 }
        val liked = answer { backOffice.postItemLike(it, userId, item) } as JsonObject
        assertTrue(liked.get("isLike").asBoolean)
        val unliked = answer { backOffice.postItemLike(it, userId, item) } as JsonObject
        assertFalse(unliked.get("isLike").asBoolean)
        assertEquals(liked.get("totalLikes").asInt - 1, unliked.get("totalLikes").asInt)
    }

    @Test
    fun commentListAndDelete() {
        val backOffice = backOffice()
        val userId = logIn(backOffice)
        assertNull(answer { backOffice.postInfoComment(it, userId, 302, "Muito bom") })
        // Comments are fetched by info id 302 and the new one is picked by its text; single()
        // fails unless exactly one matches.
        val comment = (answer { backOffice.getInfoComments(it, 302) } as List<*>)
            .map { it as APIInterface.Comment }.single { it.text == "Muito bom" }
        assertEquals(userId, comment.user_id)

        // Deleting takes both the comment's id and the user's id; the list fetched afterwards must
        // no longer hold the text.
        assertNull(answer { backOffice.deleteInfoComment(it, comment.commentId, userId) })
        assertTrue((answer { backOffice.getInfoComments(it, 302) } as List<*>).none { (it as APIInterface.Comment).text == "Muito bom" })
    }

    @Test
    fun ratingsAreAveragedIntoTheReport() {
        val backOffice = backOffice()
        val userId = logIn(backOffice)
        // The report is read before and after rating; posting a 1 must lower the average unless it
        // was 0.0, e.g. an average of 4.0 drops below 4.0 once the 1 counts.
        val before = answer { backOffice.getInterestPointReport(it, 312) } as APIInterface.Report
        assertNull(answer { backOffice.postItemRatingInfo(it, userId, 312, 1) })
        val after = answer { backOffice.getInterestPointReport(it, 312) } as APIInterface.Report
        assertTrue(after.averageRating < before.averageRating || before.averageRating == 0.0)
        assertEquals(1.0, (answer { backOffice.getRatingsInfo(it, 312) } as List<*>)
            .map { it as APIInterface.Rating }.single { it.user_id == userId }.rating.toDouble(), 0.0)
        // A place id with no data answers null from the report call.
        assertNull(answer { backOffice.getInterestPointReport(it, 99999) })
    }

    @Test
    fun postListLikeCommentEditAndDelete() {
        val backOffice = backOffice()
        val userId = logIn(backOffice)
        // addNewPost takes the body before the listener, unlike most calls here, and its answer
        // must be non-null.
        assertNotNull(answer { backOffice.addNewPost(JsonObject().apply { addProperty("text", "Olá Cascais") }, it) })
        // Fetches the first 20 of the user's own posts on each call, so every later check sees the
        // server's current state.
        fun mine() = (answer { backOffice.getFeedByUser(it, 0, 20) } as List<*>).map { it as APIInterface.FeedElement }
        val post = mine().single { it.text == "Olá Cascais" }

        assertNull(answer { backOffice.likePost(post.post_id, userId, it) })
        assertNull(answer { backOffice.commentPost(post.post_id, userId, "Primeiro!", it) })
        // The general wall must show the same post with liked true, one like and the one comment.
        val wall = (answer { backOffice.getFeedPosts(it, 0, 50) } as List<*>).map { it as APIInterface.FeedElement }
        val onWall = wall.single { it.post_id == post.post_id }
        assertTrue(onWall.liked)
        assertEquals(1, onWall.likes)
        assertEquals(listOf("Primeiro!"), onWall.comments.map { it.text })

        // The like is undone, then the text is edited through a JSON body; the edit shows in the
        // user's feed, and after deletePost the post is gone from it.
        assertNull(answer { backOffice.dislikePost(post.post_id, userId, it) })
        assertNull(answer { backOffice.editPost(post.post_id, userId, JsonObject().apply { addProperty("text", "Olá outra vez") }, it) })
        assertEquals("Olá outra vez", mine().single { it.post_id == post.post_id }.text)
        assertNull(answer { backOffice.deletePost(post.post_id, userId, it) })
        assertTrue(mine().none { it.post_id == post.post_id })
    }
}
