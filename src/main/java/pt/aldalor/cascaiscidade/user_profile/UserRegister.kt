/*
 * Shows a registration form and submits a new account to the back office. The submit handler
 * checks connectivity and the name, email and password lengths, and only then calls registerUser.
 * registerUser builds a JSON body from the form, device details and optional coordinates passed as
 * fragment arguments, and shows a blocking progress dialog while it waits. The response callback
 * hides the dialog on the UI thread, then either stores a preference flag and leaves the screen
 * after three seconds, or shows an error. A second link opens the privacy policy page in a web
 * view when its URL is stored in preferences.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.utils.HandlerUtils
import org.json.JSONException
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.WebviewSimple

/**
 * Registration screen; it expects to run inside an activity, because several handlers use
 * activity!! and will throw if the fragment is detached.
 */
class UserRegister : Fragment() {
    /**
     * Created in onCreateView; null until then, so enableDisableRegisterButton does nothing before
     * the view exists.
     */
    private var loadingBar: ProgressDialog? = null

    override fun onDestroyView() {
        // Pairs with the "Enter" event sent in onCreateView, so each visit to the screen logs an
        // enter and an exit.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)
        //Analytics
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))
        // Navigation Bar
        Utils.navigationBar(rootView, getString(R.string.register_label), activity!!)
        // Submit button
        rootView.findViewById<View>(R.id.submit).setOnClickListener {
            // The event is logged on every tap, even when validation fails and nothing is sent.
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))
            val name = rootView.findViewById<TextView>(R.id.form_username).getText().toString()
            val email = rootView.findViewById<TextView>(R.id.form_email).getText().toString()
            val password = rootView.findViewById<TextView>(R.id.form_password).getText().toString()

            // Minimum lengths are 6 characters for the password and 3 for the name. For example,
            // name "Ana" passes and "Al" fails.
            val isEmailValid = Utils.validEmail(email)
            val isPasswordValid = password.length >= 6
            val isNameValid = name.length >= 3
            val errorText = rootView.findViewById<TextView>(R.id.error)

            // Verify if internet is offline or the values are not following the requirements
            if (!Utils.isOnline(activity!!) || !isEmailValid || !isPasswordValid || !isNameValid) {
                // Exactly one message is shown, chosen in this order: offline, name, email,
                // password. With a valid name "Ana" and email but password "12345", the
                // password_minimum text appears.
                errorText.visibility = View.VISIBLE
                when {
                    !Utils.isOnline(activity!!) -> errorText.setText(getString(R.string.no_internet))
                    !isNameValid -> errorText.setText(getString(R.string.name_minimum))
                    !isEmailValid -> errorText.setText(getString(R.string.invalid_email))
                    else -> errorText.setText(getString(R.string.password_minimum))
                }
            }
            else {
                // The error is hidden right after the call returns; a failure reply shows it again
                // later from the response callback.
                registerUser(email, name, password, null, rootView)
                errorText.visibility = View.GONE
            }
        }

        // The field is captured once here and reused by the touch listener.
        val formPass = rootView.findViewById<View>(R.id.form_password) as EditText

        rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Pressing and holding the eye control reveals the password, and releasing hides
                // it again. Each change of transformation method would move the cursor, so the
                // previous position is read first and restored afterwards.
                if (event.action == MotionEvent.ACTION_UP) {
                    val pos = formPass.selectionStart
                    formPass.transformationMethod = PasswordTransformationMethod.getInstance()
                    Selection.setSelection(formPass.text, pos)
                    return true
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    val pos = formPass.selectionStart
                    formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(formPass.text, pos)
                    return true
                }
                // Returning false for other actions such as MOVE or CANCEL lets them pass on. A
                // CANCEL therefore does not hide the password again.
                return false
            }
        })

        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        // A non-cancelable dialog blocks the form until enableDisableRegisterButton(true) runs in
        // the response callback.
        loadingBar!!.setCancelable(false)

        val preferences = App.getInstance().preferences

        rootView.findViewById<View>(R.id.private_policy).setOnClickListener {
            // An empty or missing URL preference means there is no policy to show, so the
            // not_available toast is shown instead.
            if(preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "") {
                if (Utils.isOnline(activity!!)) {
                    val bundle = Bundle()
                    bundle.putString("INFO_THEME", getString(R.string.private_policy))
                    bundle.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE", ""))
                    val webviewSimple = WebviewSimple()
                    webviewSimple.arguments = bundle
                    // Inside the Login activity the page goes over the login container.
                    if (activity is MainActivity) (activity as MainActivity).performTransaction(webviewSimple)
                    else Utils.createFragmentRegister(this, webviewSimple)
                } else {
                    Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }
        }
        return rootView
    }

    /**
     * picture is null from the only call here, so "image" is sent as an empty string.
     */
    private fun registerUser(email: String, name: String, password: String, picture: String?, rootView: View) {
        // The dialog is shown before the request and is dismissed only inside the response
        // callback. If no callback arrives, the screen stays blocked.
        enableDisableRegisterButton(false)
        val user = JsonObject()
        try {
            user.addProperty("email", email)
            user.addProperty("name", name)
            user.addProperty("password", password)

            if (picture == null)
                user.addProperty("image", "")
            else
                user.addProperty("image", picture)

            user.addProperty("deviceType", "android")
            // This may be null when no NotificationCode preference is stored. The property is then
            // added with a null value.
            user.addProperty("deviceToken",
                    App.getInstance().preferences.getString("NotificationCode", null))
            user.addProperty("loginType", "custom")
            val device = getDevice()
            val androidVersion = Companion.androidVersion
            val versionCode = getVersionCode(requireActivity())
            // Joins three descriptions with " | ". For example, manufacturer "Maker", model
            // "Model", product "Product", SDK 30 and versionCode 12 give "Maker Model Product |
            // API 30 | Code version 12".
            user.addProperty("appVersion", "$device | $androidVersion | $versionCode")
            // Latitude and longitude come only from the fragment arguments.
            putCoordinatesIfExists(user)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d("UserRegister", "Register $email")
        App.getInstance().backOffice.registerUser(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // The callback may arrive after the fragment was removed; getString and activity
                // would then fail, so the reply is dropped.
                if (!isAdded) return

                // The listener may be called off the main thread, and view and dialog changes must
                // run on the UI thread.
                HandlerUtils.runOnUiThread(Runnable {
                    enableDisableRegisterButton(true)
                    // A null response means success; any non-null value is treated as an error.
                    if (response == null)
                    //Sucesso
                    {
                        // commit() writes synchronously, so the flag is stored before the delayed
                        // back navigation runs.
                        App.getInstance().preferences.edit().putBoolean("Registro", true).commit()
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_LONG).show()

                        // Wait 3 seconds so the success toast is seen before leaving the
                        // registration screen. Nothing is done if the fragment is detached by then.
                        Handler(Looper.getMainLooper()).postDelayed({ activity?.onBackPressed() }, 3000)

                    } else {
                        // Only the exact string "conflict" maps to the email-already-exists
                        // message. Every other value, including non-string objects, shows the
                        // generic error.
                        val error: String = when (response) {
                            "conflict" -> getString(R.string.email_already_exists)
                            else -> getString(R.string.error)
                        }
                        val errorText = rootView.findViewById<TextView>(R.id.error)
                        errorText.text = error
                        errorText.visibility = View.VISIBLE
                    }

                })
            }
        }, user)
    }

    // Shows or hides the loading dialog while registering
    internal fun enableDisableRegisterButton(enabled: Boolean) {
        // Opening again while already showing calls show() once more; closing checks isShowing so
        // that dismiss is not called on a hidden dialog.
        if (loadingBar != null) {
            if (!enabled) {
                loadingBar!!.show()
                // The custom layout is set after show(), replacing the default dialog content with
                // the wait layout.
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing){
                    loadingBar!!.dismiss()
                }
            }
        }
    }

    private fun putCoordinatesIfExists(user: JsonObject) {
        val permissionCheck: Int = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)

        Log.d("UserRegister", "Permissao de localização: ${permissionCheck == PackageManager.PERMISSION_GRANTED}")

        // When arguments exist but lack "Lat" or "Long", getString returns null and those
        // properties are added as null.
        if (arguments != null) {
            user.addProperty("latitude", arguments!!.getString("Lat"))
            user.addProperty("longitude", arguments!!.getString("Long"))
        }
    }

    companion object {
        /**
         * Returns "Code version <n>" when the package is found, or the literal text "null"
         * otherwise. In both cases a string always goes into appVersion.
         */
        fun getVersionCode(context: Context): String {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                "Code version " + packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "null"
            }
        }

        fun getDevice(): String {
            // Joined with single spaces, for example "Maker Model Product".
            return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
        }

        /**
         * Computed on each read from the running SDK level, for example "API 30".
         */
        val androidVersion: String
            get() = "API " + Build.VERSION.SDK_INT
    }
}
