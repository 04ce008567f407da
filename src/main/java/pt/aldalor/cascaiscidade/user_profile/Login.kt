/*
 * Login screen activity that shows a UserProfile fragment in the language stored in preferences
 * and moves on to MainActivity once the user is marked approved. attachBaseContext applies the
 * locale before any layout is inflated, onCreate shows the form, and startUserProfileFrag chooses
 * between leaving for MainActivity and keeping the form.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade._libraries.ContextWrapper
import java.util.Locale

class Login : AppCompatActivity() {
    /**
     * Runs before onCreate, so resources load in the stored language; "pt" is used when none is
     * set.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // commitAllowingStateLoss lets this commit go through even after the state was saved, at
        // the cost of losing it if the activity is then restored.
        supportFragmentManager.beginTransaction().replace(R.id.main_container_login, UserProfile()).commitAllowingStateLoss()
        // commit() writes the flag synchronously, unlike the apply() calls elsewhere.
        App.instance.preferences.edit().putBoolean("Entrada", false).commit()

        supportFragmentManager.beginTransaction().apply {
            add(R.id.main_container, UserProfile(), "Login")
            addToBackStack("Login")
        }
    }

    fun startUserProfileFrag() {
        // An approved user goes straight to the main screen; otherwise the transaction below is
        // never committed, so the login form stays as it is (a custom login has just shown the
        // pending message on it).
        if (App.instance.preferences.getBoolean("Approved_", false)) {
            startMainActivity()
        } else {
            // Pops every back stack entry down to and including the one named "UserProfile";
            // nothing is popped if no such entry exists.
            supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().apply {
                add(R.id.main_container, UserProfile(), "Login")
                addToBackStack("Login")
            }
        }
    }

    private fun startMainActivity() {
        // Wrapped so callers on any thread can use it; the preference change, the new intent and
        // finish all run on the UI thread.
        runOnUiThread {
            App.instance.preferences.edit().remove("ChangingLanguage").apply()
            startActivity(Intent(this, MainActivity::class.java).apply {
                // Extras that started this activity are forwarded to MainActivity, and finish()
                // keeps Login out of the back stack.
                if (intent != null && intent.extras != null) {
                    putExtras(intent.extras!!)
                }
            }.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            finish()
        }
    }
}
