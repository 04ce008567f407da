/*
 * Turns the Graph API reply into a social login. It reads the id, name and email, builds a picture
 * address from the id and calls the profile's loginSocial with the Facebook access token. A
 * missing id or name throws JSONException, which is only printed, so no login happens.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.util.Log
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import org.json.JSONException
import org.json.JSONObject

class FacebookMeRequestCallback(private val callback: FacebookLoginCallback, private val loginResult: LoginResult) :
    GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(jsonObject: JSONObject, response: GraphResponse) {
        Log.d("FB Response", response.toString())
        try {
            val id = jsonObject.getString("id")
            val name = jsonObject.getString("name")
            // Without a shared e-mail, a placeholder address is built from the Facebook id
            val email = if (!jsonObject.has("email")) {
                "${id.trim()}@facebook.com"
            } else {
                jsonObject.getString("email")
            }
            // The picture address is built from the id alone and asks for a 500 by 500 image, so
            // no extra Graph call is needed.
            val picture = "https://graph.facebook.com/$id/picture?height=500&width=500"

            Log.d(UserProfile.TAG, "---- FACEBOOK ----")
            Log.d(UserProfile.TAG, "Nome: $name")
            Log.d(UserProfile.TAG, "Email: $email")
            Log.d(UserProfile.TAG, "Link: $picture")
            callback.profile.loginSocial(email, UserProfile.FACEBOOK_LOGIN_TYPE, name, picture, loginResult.accessToken.token, "facebook")

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
