/*
 * Handles the Facebook login outcome for the profile screen. On success it asks the Graph API for
 * the user's id, name and email and hands the reply to FacebookMeRequestCallback. On cancel or
 * error it re-enables the login buttons, and on error it also shows a toast.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import pt.aldalor.cascaiscidade.R

class FacebookLoginCallback (val profile: UserProfile) :
    FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {

        Log.d("fb_login_sdk", "callback success")
        val request = GraphRequest.newMeRequest(
            loginResult.accessToken,FacebookMeRequestCallback(this, loginResult) )

        val parameters = Bundle()
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel")
        profile.enableDisableLoginsButton(profile.rootView, true)
    }

    override fun onError(error: FacebookException) {
        Log.e("fb_login_sdk", "callback onError " + error.message)
        // An error whose message is the disconnected-network text, or contains CONNECTION_FAILURE,
        // shows the no-internet message. Any other error shows the generic login error.
        var msg: String = profile.getString(R.string.login_error)
        msg = when {
            error.message == "net::ERR_INTERNET_DISCONNECTED" -> {
                profile.getString(R.string.no_internet)
            }
            error.message!!.contains("CONNECTION_FAILURE") -> {
                profile.getString(R.string.no_internet)
            }
            else -> {
                profile.getString(R.string.login_error)
            }
        }
        profile.enableDisableLoginsButton(profile.rootView, true)
        Toast.makeText(profile.activity, msg, Toast.LENGTH_SHORT).show()
    }
}
