/*
 * Tests the signed-in user's profile screen under Robolectric. profile() logs in, opens the
 * networking menu and taps the profile entry, returning the activity and the UserProfile fragment.
 * The tests check the shown data, the edit mode flagged by EDITING_PROFILE in preferences, logout,
 * the photo upload through onActivityResult, and that back while editing cancels the edit instead
 * of leaving. While editing, the logout button acts as save, and its label returns to the logout
 * string after a save.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** J5: my profile, opened from the home's networking menu as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppJobTest() {

    private fun profile(): Pair<MainActivity, UserProfile> {
        logIn()
        val activity = main()
        activity.findViewById<View>(R.id.networking_button).performClick()
        idle()
        shown()!!.requireView().findViewById<View>(R.id.perfil).performClick()
        idle(2000)
        return activity to shown() as UserProfile
    }

    @Test
    fun profileShowsTheUserAndSavesAnEdit() {
        val (activity, profile) = profile()
        val root = profile.requireView()
        // texts() gathers the view's texts, so the name, email and phone only need to appear
        // somewhere on screen.
        val shownTexts = texts(root)
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf("Ana Silva", "ana@example.com", "+351 910 000 001")))
        assertNotNull(root.findViewById<ImageView>(R.id.qr_code).drawable)

        // editInfo enters edit mode and sets EDITING_PROFILE; in that mode the logout button
        // saves.
        root.findViewById<Button>(R.id.editInfo).performClick()
        assertTrue(App.instance.preferences.getBoolean("EDITING_PROFILE", false))
        // Two letters are below the name minimum, so the save only shows the name_minimum toast.
        root.findViewById<EditText>(R.id.usernameEdit).setText("Al")
        root.findViewById<Button>(R.id.logout).performClick()
        assertEquals(activity.getString(R.string.name_minimum), ShadowToast.getTextOfLatestToast())

        // A valid name is saved after the reply. It must reach preferences and the shown texts,
        // and the button label goes back to logout.
        root.findViewById<EditText>(R.id.usernameEdit).setText("Ana Sofia")
        root.findViewById<Button>(R.id.logout).performClick()
        idle(2000)
        assertEquals("Ana Sofia", App.instance.preferences.getString("Username", null))
        assertTrue(texts(root).toString(), texts(root).contains("Ana Sofia"))
        assertEquals(activity.getString(R.string.logout), root.findViewById<Button>(R.id.logout).text.toString())
    }

    @Test
    fun logoutEndsTheSessionAndClosesTheMainScreen() {
        val (activity, profile) = profile()
        // Outside edit mode the same button logs out: a toast shows, MainActivity finishes, and
        // UserId_ is cleared so the default -1 is read.
        profile.requireView().findViewById<Button>(R.id.logout).performClick()
        idle()
        assertEquals(activity.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals(-1, App.instance.preferences.getInt("UserId_", -1))
    }

    @Test
    fun photoFromTheGalleryIsUploaded() {
        val (activity, profile) = profile()
        // Granted before the browse click so it goes straight to the source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "android.permission.READ_MEDIA_IMAGES")
        profile.requireView().findViewById<View>(R.id.browse_photo).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is the gallery, which starts an ACTION_PICK for a result.
        shadowOf(dialog).clickOnItem(1)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // a cancelled camera changes nothing
        profile.onActivityResult(2, Activity.RESULT_CANCELED, null)
        assertTrue(profile.requireView().findViewById<View>(R.id.browse_photo).isEnabled)

        // A 40 by 20 PNG is registered as the stream behind the picked content URI, so the
        // fragment can read the image through the content resolver.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        // Request code 1 with the URI as data is the gallery answer. After the upload the
        // photo_updated toast shows and the browse button is enabled again.
        profile.onActivityResult(1, Activity.RESULT_OK, Intent().setData(picked))
        idle(3000)
        assertEquals(activity.getString(R.string.photo_updated), ShadowToast.getTextOfLatestToast())
        assertTrue(profile.requireView().findViewById<View>(R.id.browse_photo).isEnabled)
    }

    @Test
    fun backWhileEditingCancelsTheEditAndStays() {
        val (activity, profile) = profile()
        val root = profile.requireView()
        // The stored name is kept so the test can check that back discards the typed name: field
        // text, visibility, flag and preference must all return to their earlier state.
        val name = App.instance.preferences.getString("Username", null)
        root.findViewById<Button>(R.id.editInfo).performClick()
        root.findViewById<EditText>(R.id.usernameEdit).setText("Outra")
        activity.onBackPressed()
        idle()
        assertTrue(shown() === profile)
        assertEquals(name, root.findViewById<EditText>(R.id.usernameEdit).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.usernameEdit).visibility)
        assertTrue(!App.instance.preferences.getBoolean("EDITING_PROFILE", true))
        assertEquals(name, App.instance.preferences.getString("Username", null))
    }

    @Test
    fun backWhileEditingAProfileOpenedAloneCancelsTheEditAndStays() {
        logIn()
        val activity = main()
        // startUserProfileFrag opens the profile directly rather than through the networking menu.
        // Back while editing must still keep this same fragment shown.
        activity.startUserProfileFrag()
        idle(2000)
        val profile = shown() as UserProfile
        profile.requireView().findViewById<Button>(R.id.editInfo).performClick()
        activity.onBackPressed()
        idle()
        assertTrue(shown() === profile)
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.usernameEdit).visibility)
    }
}
