/*
 * Tests the Login activity's sign-in and registration fragments under Robolectric. Each test fills
 * form fields, clicks, and then reads the error label, the latest toast, the stored preferences
 * and the next started activity. login() builds a fresh Login for each test. profile() and
 * register() look up whichever fragment sits in main_container_login, so they only work after the
 * transaction that put it there has run. idle(2000) and idle(3500) follow actions whose effects
 * come later, such as replies to submitted forms and the delayed return from registration to the
 * sign-in form. Facebook sign-in is driven by calling its callback directly with a made-up Graph
 * answer. Google sign-in is followed only as far as the started intent and a cancelled result.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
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

/** J3 sign in and J4 register, on the Login activity that LoadingScreen opens without a session (the pending account: LoadingScreenTest). */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppJobTest() {

    /**
     * setup() takes the activity through create, start and resume until it is visible; idle() then
     * lets pending work finish before the test touches it.
     */
    private fun login(): Login = Robolectric.buildActivity(Login::class.java).setup().get().also { idle() }

    /**
     * The cast throws if the container holds another fragment, such as UserRegister after
     * register().
     */
    private fun Login.profile(): UserProfile = supportFragmentManager.findFragmentById(R.id.main_container_login) as UserProfile

    /**
     * Fills the sign-in form, submits it, waits, and returns the error label text; on a successful
     * sign-in that text is ignored by the callers.
     */
    private fun Login.submit(email: String, password: String): String {
        val root = profile().requireView()
        root.findViewById<EditText>(R.id.form_email).setText(email)
        root.findViewById<EditText>(R.id.form_password).setText(password)
        root.findViewById<View>(R.id.submit).performClick()
        idle(2000)
        return root.findViewById<TextView>(R.id.error).text.toString()
    }

    @Test
    fun signInWithTheFormOpensTheMainScreen() {
        val activity = login()
        // The cases run in order on the same form: a malformed email, an empty password, a known
        // email with a wrong password and an unknown email each put their own message in the error
        // label.
        assertEquals(activity.getString(R.string.invalid_email), activity.submit("ana@", "x"))
        assertEquals(activity.getString(R.string.no_password), activity.submit("ana@example.com", ""))
        assertEquals(activity.getString(R.string.invalid_password), activity.submit("ana@example.com", "errada12"))
        assertEquals(activity.getString(R.string.dados_invalidos), activity.submit("ninguem@example.com", "errada12"))

        // The right password for the known account stores user id 1 under UserId_, shows the login
        // toast and starts MainActivity.
        activity.submit("ana@example.com", "ana12345")
        assertEquals(1, App.instance.preferences.getInt("UserId_", -1))
        assertEquals(activity.getString(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewFacebookAccountOpensTheMainScreen() {
        val activity = login()
        // Facebook's answer to the "me" request, for a person the back office doesn't know yet
        val me = JSONObject("""{"id": "10001", "name": "Rita Costa", "email": "rita.costa@example.com"}""")
        // The token's user id "10001" matches the id in the JSON answer; permissions and dates are
        // left null.
        val token = AccessToken("fb-token", "app", "10001", null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // The Graph request itself is skipped: its completion is called directly, with the JSON
        // given both as the object and as the raw text. The result reaches a FacebookLoginCallback
        // built on the current sign-in fragment.
        FacebookMeRequestCallback(FacebookLoginCallback(activity.profile()), LoginResult(token, setOf(), setOf()))
            .onCompleted(me, GraphResponse(null, null, me.toString(), me))
        idle(2000)
        assertEquals(activity.getString(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
        // Only checks that some id was stored, since the new account's id is not a fixed value
        // here.
        assertTrue(App.instance.preferences.getInt("UserId_", -1) != -1)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun forgotPasswordDialogSendsTheReset() {
        val activity = login()
        activity.profile().requireView().findViewById<View>(R.id.forgot_password).performClick()
        idle()
        // This is the framework AlertDialog, unlike the androidx one used in the settings test.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(R.id.edit_text)
        field.setText("ninguem@example.com")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        // An unknown address gives the no-account toast and leaves the dialog open for another
        // try.
        assertEquals(activity.getString(R.string.forgot_password_no_account), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // The same known address with spaces around it still succeeds, so it must be trimmed
        // before use; success closes the dialog.
        field.setText(" ana@example.com ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        assertEquals(activity.getString(R.string.forgot_password_success), ShadowToast.getTextOfLatestToast())
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun googleButtonStartsTheSignInIntent() {
        val activity = login()
        activity.profile().requireView().findViewById<View>(R.id.google_login).performClick()
        // This is non-null only if the click started an activity for a result.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(signIn)
        // this device has no Play Services: the answer leaves the form usable
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        idle()
        // After the cancelled result the loading bar must be hidden; loadingBar is nullable, and
        // !! fails the test if it was never created.
        assertTrue(!activity.profile().loadingBar!!.isShowing)
    }

    /**
     * Clicks the register link and returns the root view of the UserRegister fragment that
     * replaces the sign-in form; the cast fails if that switch did not happen.
     */
    private fun Login.register(): View {
        profile().requireView().findViewById<View>(R.id.register).performClick()
        idle()
        return (supportFragmentManager.findFragmentById(R.id.main_container_login) as UserRegister).requireView()
    }

    @Test
    fun registerFromTheLoginReturnsToIt() {
        val activity = login()
        val root = activity.register()
        fun send(name: String, email: String, password: String): String {
            root.findViewById<EditText>(R.id.form_username).setText(name)
            root.findViewById<EditText>(R.id.form_email).setText(email)
            root.findViewById<EditText>(R.id.form_password).setText(password)
            root.findViewById<View>(R.id.submit).performClick()
            idle(2000)
            return root.findViewById<TextView>(R.id.error).text.toString()
        }
        // A two-letter name and a five-character password each give their minimum-length message,
        // and an address that is already taken gives email_already_exists.
        assertEquals(activity.getString(R.string.name_minimum), send("Ri", "rita@example.com", "segredo1"))
        assertEquals(activity.getString(R.string.password_minimum), send("Rita", "rita@example.com", "12345"))
        assertEquals(activity.getString(R.string.email_already_exists), send("Ana", "ana@example.com", "segredo1"))

        // A new valid account shows the registered toast and sets Registro; after a further 3500
        // ms the container holds the sign-in fragment again.
        send("Rita", "rita@example.com", "segredo1")
        assertEquals(activity.getString(R.string.login_registado), ShadowToast.getTextOfLatestToast())
        assertTrue(App.instance.preferences.getBoolean("Registro", false))
        idle(3500)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container_login) is UserProfile)
    }

    @Test
    fun leavingRightAfterRegisteringKeepsTheLogin() {
        val activity = login()
        val root = activity.register()
        root.findViewById<EditText>(R.id.form_username).setText("Rui")
        root.findViewById<EditText>(R.id.form_email).setText("rui@example.com")
        root.findViewById<EditText>(R.id.form_password).setText("segredo1")
        root.findViewById<View>(R.id.submit).performClick()
        idle(2000)
        assertEquals(activity.getString(R.string.login_registado), ShadowToast.getTextOfLatestToast())
        // Going back right after the registered toast must still end with the sign-in fragment in
        // the container and must not finish the activity.
        activity.supportFragmentManager.popBackStack()
        idle(3500)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container_login) is UserProfile)
        assertTrue(!activity.isFinishing)
    }
}
