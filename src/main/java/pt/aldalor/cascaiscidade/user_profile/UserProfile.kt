/*
 * Shows the account screen in one of two layouts: a login form offering Google, Facebook and
 * email/password sign-in, or a profile view with an edit mode, a contact QR code and photo upload.
 * Every login path builds a JSON user through getUserJson, which adds device data and the last
 * known location, and hands it to the back office together with a listener object that receives
 * this fragment. The Google API client is built in onCreate, connected in onStart and disconnected
 * in onStop, and it serves Google sign-in, sign-out and last-location lookups. onActivityResult
 * routes gallery, camera, Google and Facebook replies back into this fragment. A single
 * ProgressDialog, created at the end of onCreateView and dropped in onDestroyView, is the wait
 * indicator while requests run.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays

import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.WebviewSimple

/**
 * Registers itself as the connection callbacks of its own GoogleApiClient in onCreate. The
 * connection-failure callback below acts only on API_UNAVAILABLE.
 */
class UserProfile : Fragment(),
    GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Non-null only between the end of onCreateView and onDestroyView. enableDisableLoginsButton
     * skips the dialog while it is null.
     */
    internal var loadingBar: ProgressDialog? = null
    /**
     * Holds whichever of the two layouts onCreateView inflated. Every later findViewById goes
     * through it, so the ids that can be found depend on which branch ran.
     */
    lateinit var rootView: View
    /**
     * Filled lazily from the fused location API the first time registration or login needs it and
     * fine location is granted. Once it is set, it is reused and never refreshed.
     */
    private var mLastLocation: Location? = null
    lateinit var preferences: SharedPreferences
    /**
     * Created in setFacebookCallback during onCreate. onActivityResult forwards Facebook request
     * codes to it, so it has to exist before any Facebook result arrives.
     */
    private var callbackManager: CallbackManager? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * MediaStore entry that takeAPhoto creates as the camera's output target. It is read when the
     * capture result arrives, and the file behind it is deleted in onDestroyView.
     */
    private var uri: Uri? = null

    /**
     * Builds the Google client with the default sign-in options plus the email scope, and adds the
     * location API. The client is only connected later, in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set here, because onCreateView reads the lateinit preferences before anything
        // else.
        preferences = App.instance.preferences
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
            .addConnectionCallbacks(this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .addApi(LocationServices.API)
            .build()
        setFacebookCallback()
    }

    /**
     * Picks the layout from two stored values. A user id other than -1 together with a true
     * Entrada flag shows the signed-in profile, and anything else shows the login form. For
     * example, id 42 with Entrada false still shows the login form.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Analytics.trackEvent(
            Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login")
        )
        if (preferences.getInt("UserId_", -1) != -1 && preferences.getBoolean("Entrada", false)) {
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)
            // loadingBar is still null here because it is created at the end of onCreateView and
            // dropped in onDestroyView, so this call only hides the keyboard and shows no dialog.
            enableDisableLoginsButton(rootView, false)
            // Clears the pending-registration flag, so onResume never shows the pending message
            // over the profile layout.
            App.instance.preferences.edit().remove("Registro").commit()

            // Requests the stored user from the back office, keyed by a hash of the user id string
            // and the stored GUID. ProfileLoadListener receives this fragment so it can act on the
            // reply.
            App.instance.backOffice.getUser(
                ProfileLoadListener(this),
                Utils.hashGenerator(App.instance.preferences.getInt("UserId_", -1).toString(), App.instance.preferences.getString("GUID", null))
            )
            // Wires the profile buttons and fills the fields from preferences right away, without
            // waiting for the back-office reply.
            setupSignedLayout(rootView)
            Utils.navigationBar(rootView, getString(R.string.perfil), requireActivity())
            rootView.findViewById<LinearLayout>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.white, null))
        } else {
            rootView = inflater.inflate(R.layout.userprofile_login, container, false)
            // The login layout hides the toolbar that the profile layout recolours to white.
            rootView.findViewById<LinearLayout>(R.id.toolbar).visibility = View.GONE

            enableDisableLoginsButton(rootView, true)
            // Shows the wait state first, then launches the Google account picker.
            rootView.findViewById<View>(R.id.google_login).setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", GOOGLE_PLUS_LOGIN_TYPE)
                )
                enableDisableLoginsButton(rootView, false)
                // The chosen account comes back through onActivityResult under RC_SIGN_IN.
                val intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                startActivityForResult(intent, RC_SIGN_IN)
            }
            rootView.findViewById<View>(R.id.fb_login).setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", FACEBOOK_LOGIN_TYPE)
                )
                enableDisableLoginsButton(rootView, false)
                // The Facebook result also arrives in onActivityResult. There it is forwarded to
                // callbackManager, which calls the FacebookLoginCallback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
            }
            val formPassword = rootView.findViewById<EditText>(R.id.form_password)
            // The touch listener gets the password field so it can change how its text is shown
            // while the eye icon is pressed.
            rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(formPassword))
            rootView.findViewById<View>(R.id.submit).setOnClickListener {
                Analytics.trackEvent(
                    Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE)
                )
                checkLoginInput()
            }
            rootView.findViewById<View>(R.id.register).setOnClickListener { goToRegisterScreen() }
            // ForgotPasswordButtonListener receives this fragment and handles the whole
            // forgot-password flow.
            rootView.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordButtonListener(this))

            //Politica de privacidade

            rootView.findViewById<View>(R.id.private_policy).setOnClickListener {
                // The page needs two things: a non-empty privacy policy URL stored under
                // PARAMS_POLITICAPRIVACIDADE and a network connection. If either is missing, a
                // toast names which one.
                if (preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "") {
                    if (Utils.isOnline(requireActivity())) {
                        val args = Bundle()

                        args.putString(
                            "INFO_THEME", getString(
                                R.string.private_policy
                            )
                        )

                        args.putString(
                            "URL", preferences.getString(
                                "PARAMS_POLITICAPRIVACIDADE",
                                ""
                            )
                        )

                        val fragment = WebviewSimple()
                        fragment.arguments = args
                        // Inside the Login activity the page goes over the login container.
                        if (activity is MainActivity) (activity as MainActivity).performTransaction(fragment)
                        else Utils.createFragmentRegister(this, fragment)

                    } else {
                        Toast.makeText(
                            activity,
                            getString(R.string.need_internet), Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    Toast.makeText(
                        activity, getString(R.string.not_available), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // The login layout gets the login title in the navigation bar, while the profile
            // layout uses the profile title.
            Utils.navigationBar(rootView, getString(R.string.login_label), requireActivity())
        }
        // Marks the screen as shown at least once, whichever layout was chosen.
        preferences.edit().putBoolean("FIRST_TIME", false).apply()
        // Created last, after each branch's first enableDisableLoginsButton call, so those calls
        // never show the dialog.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        return rootView
    }

    /**
     * The signed-in branch removes Registro, so in practice this only touches the error view of
     * the login layout, for example after a registration that is still awaiting confirmation.
     */
    override fun onResume() {
        super.onResume()
        val pendingRegistration = preferences.getBoolean("Registro", false)
        if (pendingRegistration) {
            rootView.findViewById<TextView>(R.id.error).text = getString(R.string.pendente)
            rootView.findViewById<TextView>(R.id.error).visibility = View.VISIBLE
        }
    }

    /**
     * Passing false shows the wait dialog and passing true dismisses it if it is showing. Apart
     * from the dialog, the only effect is hiding the keyboard, which happens on every call even
     * when loadingBar is null.
     */
    internal fun enableDisableLoginsButton(rootView: View, enable: Boolean) {
        Utils.hideKeyboard(requireActivity())
        if (loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                // The custom wait layout replaces the dialog's default content. This works only
                // after show, once the dialog window exists.
                loadingBar!!.setContentView(R.layout.wait)
            } else if (loadingBar!!.isShowing) {
                loadingBar!!.dismiss()
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: no network, then an
     * invalid email, then an empty password. For example, an offline device with an empty email
     * shows only the no-internet message.
     */
    private fun checkLoginInput() {

        val email = rootView.findViewById<TextView>(R.id.form_email).text.toString()
        val password = rootView.findViewById<TextView>(R.id.form_password).text.toString()
        val errorMessage = rootView.findViewById<TextView>(R.id.error)

        if (!Utils.isOnline(requireActivity()) || !Utils.validEmail(email) || password.isEmpty()) {
            if (!Utils.isOnline(requireActivity()))
                errorMessage.text = getString(R.string.no_internet)
            else if (!Utils.validEmail(email))
                errorMessage.text = getString(R.string.invalid_email)
            else if (password.isEmpty())
                errorMessage.text = getString(R.string.no_password)
            errorMessage.visibility = View.VISIBLE
        } else {
            // Only input that passes all three checks reaches the back office.
            loginCustom(email, password, errorMessage, rootView)
        }
    }

    /**
     * Passes the last location to the register fragment as Lat and Long strings. When no location
     * is known and permission is missing, the fragment gets no arguments at all.
     */
    private fun goToRegisterScreen() {

        if (mLastLocation == null && ActivityCompat.checkSelfPermission(
                requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Read from the client synchronously. The value can still be null, and then no
            // coordinates are passed.
            @Suppress("DEPRECATION") mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }

        val registerFragment = UserRegister()
        mLastLocation?.let {
            val args = Bundle()
            args.putString("Lat", it.latitude.toString())
            args.putString("Long", it.longitude.toString())
            registerFragment.arguments = args
        }
        Utils.createFragmentRegister(this, registerFragment)
    }

    /**
     * Builds the login body shared by custom and social logins. socialNetwork is true for any type
     * other than CUSTOM_LOGIN_TYPE, so google+ and facebook both send true. Any exception is
     * printed, and the partly filled object is still returned.
     */
    private fun getUserJson(
        email: String, password: String, socialNetworkType: String,
        name: String, picture: String?, idToken: String?
    ): JsonObject {
        val user = JsonObject()
        try {
            user.addProperty("name", name)
            user.addProperty("email", email)
            user.addProperty("password", password)
            // deviceToken is JSON null when no notification code is stored, because Gson's
            // addProperty records a null string as JsonNull.
            user.addProperty("deviceToken", preferences.getString("NotificationCode", null))
            user.addProperty(
                "picture",
                picture
            )
            user.addProperty("deviceType", "android")
            user.addProperty("socialNetwork", socialNetworkType != CUSTOM_LOGIN_TYPE)
            user.addProperty("loginType", socialNetworkType)
            // Joins device, API level and version code with pipes, giving text such as
            // "<manufacturer> <model> <product> | API 33 | Code version 7".
            user.addProperty(
                "appVersion", (getDevice() +
                        " | " + getAndroidVersion() + " | " + getVersionCode(requireActivity()))
            )
            user.addProperty("token", idToken)
            // Coordinates go in last and only when available, so the same body may or may not
            // carry latitude and longitude.
            putCoordinatesIfExists(user)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return user
    }

    /**
     * Social logins always send the constant PASSWORD, never a typed one. mode picks the
     * back-office call, and any value other than facebook or google only shows a toast, with no
     * request sent.
     */
    internal fun loginSocial(
        email: String, socialNetworkType: String, name: String,
        picture: String?, idToken: String?, mode: String
    ) {
        val errorMessage = rootView.findViewById<TextView>(R.id.error)
        errorMessage.visibility = View.INVISIBLE
        // INVISIBLE rather than GONE keeps the message's space, so the form does not shift. The
        // invalid-data text is set in advance for this attempt.
        errorMessage.text = getString(R.string.dados_invalidos)
        val user = getUserJson(email, PASSWORD, socialNetworkType, name, picture, idToken)
        val loginSocialListener = SocialLoginListener(this)
        when (mode) {
            "facebook" -> App.instance.backOffice.facebookLogin(loginSocialListener, user)
            "google" -> App.instance.backOffice.googleLogin(loginSocialListener, user)
            else -> Toast.makeText(
                App.instance.mainActivity,
                App.instance.mainActivity.resources.getString(R.string.invalid_mode),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sends the name as the literal android, the picture as an empty string and a null token. The
     * wait dialog is shown first, and CustomLoginListener gets the error view and the root view to
     * report the outcome.
     */
    private fun loginCustom(email: String, password: String, errorMessage: TextView, rootView: View) {
        enableDisableLoginsButton(rootView, false)
        errorMessage.visibility = View.INVISIBLE
        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "", null)
        App.instance.backOffice.loginUser(CustomLoginListener(this, errorMessage, rootView), user)
    }

    /**
     * Adds latitude and longitude as numbers only when a location is available. With no permission
     * and no cached fix, the object has neither key.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        val hasPermission = ContextCompat.checkSelfPermission(
            requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION
        )
        // This log only records the permission state. The check that gates the lookup is made
        // again just below.
        Log.d(TAG, "Permissao de localização: ${hasPermission == PackageManager.PERMISSION_GRANTED}")
        // Asks only when nothing is cached, so the first fix obtained is the one every later login
        // sends.
        if (mLastLocation == null && ActivityCompat.checkSelfPermission(
                requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            @Suppress("DEPRECATION") mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }
        mLastLocation?.let {
            user.addProperty("latitude", it.latitude)
            user.addProperty("longitude", it.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    /**
     * Wires the profile screen and fills it from stored preferences. The logout and edit buttons
     * change role with edit mode: their labels, which editInfo and goBack set, decide what a click
     * does.
     */
    internal fun setupSignedLayout(view: View) {
        rootView.findViewById<Button>(R.id.logout).setOnClickListener {
            // A concluir label means edit mode is on, so the click saves. Any other label logs out
            // with type 1, which also tells the back office.
            if ((it as Button).text == getString(R.string.concluir)) {
                editInfo(false)
            } else {
                Logout(1)
            }
        }
        view.findViewById<Button>(R.id.editInfo).setOnClickListener {
            // An edit_information label means view mode, so the click starts editing. In edit mode
            // the label reads cancelar, and the click discards changes through goBack.
            if ((it as Button).text == getString(R.string.edit_information)) {
                editInfo(true)
            } else {
                goBack()
            }
        }
        view.findViewById<TextView>(R.id.delete_account).setOnClickListener(DeleteAccountClickListener(this))

        val username = view.findViewById<TextView>(R.id.username)
        val usernameEdit = view.findViewById<TextView>(R.id.usernameEdit)
        val storedUsername = preferences.getString("Username", "")
        // An empty stored value leaves the text the layout already had. The same rule applies to
        // email and phone below.
        if (storedUsername!!.isNotEmpty()) {
            username.text = storedUsername
            usernameEdit.text = storedUsername
        }
        val email = view.findViewById<TextView>(R.id.email)
        val emailEdit = view.findViewById<TextView>(R.id.emailEdit)
        val storedEmail = preferences.getString("Email", "")
        if (storedEmail!!.isNotEmpty()) {
            email.text = storedEmail
            emailEdit.text = storedEmail
        }
        val phoneNumber = view.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = view.findViewById<TextView>(R.id.phoneNumberEdit)
        val phone = preferences.getString("Phone", "")
        if (phone!!.isNotEmpty()) {
            phoneNumber.text = phone
            phoneNumberEdit.text = phone
        }
        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceEdit = rootView.findViewById<Switch>(R.id.traceSwitchEdit)

        // With networking on, the trace status reads yes or no from IsPublic, which counts as yes
        // when unset, and the switch stays hidden until edit mode. With networking off, both are
        // hidden.
        if (BuildConfig.HAS_NETWORKING) {
            val traceStatus = rootView.findViewById<TextView>(R.id.traceStatus)

            if (preferences.getBoolean("IsPublic", true)) {
                traceStatus.text = getString(R.string.yes)
            } else {
                traceStatus.text = getString(R.string.no)
            }
            traceStatusLayout.visibility = View.VISIBLE
            traceEdit.visibility = View.GONE
        } else {
            traceStatusLayout.visibility = View.GONE
            traceEdit.visibility = View.GONE
        }

        val userPhoto = view.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = view.findViewById<ImageView>(R.id.userphoto_edit)
        // Sets the template image before the Glide load starts. fetchUserPicture also uses it as
        // the placeholder for both photo views.
        userPhoto.setImageResource(R.drawable.login_template)
        fetchUserPicture(userPhoto)
        fetchUserPicture(userPhotoEdit)
        // Tapping the photo frame asks whether to take a new photo or pick one from the gallery.
        rootView.findViewById<FrameLayout>(R.id.browse_photo).setOnClickListener { photoPickMethodDialog() }

        // The vCard is built from the texts now on screen, so a field with an empty stored value
        // carries whatever the layout showed. For example, with no stored phone, the TEL line
        // holds the layout's default phone text.
        val text = "BEGIN:VCARD\n" +
                "VERSION:3.0\n" +
                "N:" + username.text.toString() + "\n" +
                "TEL:" + phoneNumber.text.toString() + "\n" +
                "EMAIL:" + email.text.toString() + "\n" +
                "END:VCARD"
        val qrCode = view.findViewById<ImageView>(R.id.qr_code)
        // A WriterException is only printed, and the QR view is left as it was.
        try {
            qrCode.setImageBitmap(Utils.createQRCode(text, requireActivity()))
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    /**
     * Item 0 takes a photo and item 1 opens the gallery, each only after permissions are granted.
     * Codes 11 and 12 let onRequestPermissionsResult resume the same choice once the user answers.
     * The dialog closes after either item.
     */
    private fun photoPickMethodDialog() {
        val dialogItemListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> if (Utils.checkPhotoPermissions(this@UserProfile, 11)) {
                    takeAPhoto()
                }
                1 -> if (Utils.checkPhotoPermissions(this@UserProfile, 12)) {
                    chooseFromGallery()
                }
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(requireActivity()).setItems(
            arrayOf<CharSequence>(
                getString(R.string.take_photo),
                getString(R.string.choose_from_gallery)
            ),
            dialogItemListener
        )
            .show()
    }

    /**
     * The picked image returns through onActivityResult under IMAGE_FROM_GALLERY.
     */
    private fun chooseFromGallery() {
        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        startActivityForResult(pickPhoto, IMAGE_FROM_GALLERY)
    }

    /**
     * Passing true swaps every display field for its edit field, relabels the buttons to cancel
     * and finish, and stores EDITING_PROFILE as true. Passing false validates before saving: a
     * trimmed name shorter than 3 characters, or an empty or invalid email, shows a toast and
     * stays in edit mode. For example, a two-letter name never reaches updateUser.
     */
    private fun editInfo(editing: Boolean) {

        val editButton = rootView.findViewById<Button>(R.id.editInfo)
        val logoutButton = rootView.findViewById<Button>(R.id.logout)
        val userPhoto = rootView.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView.findViewById<ImageView>(R.id.userphoto_edit)

        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)
        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)
        val traceStatus = rootView.findViewById<TextView>(R.id.traceStatus)
        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceEdit = rootView.findViewById<Switch>(R.id.traceSwitchEdit)

        if (editing) {
            // The trace switch can only be edited when networking is enabled.
            if (BuildConfig.HAS_NETWORKING) {
                traceStatusLayout.visibility = View.GONE
                traceEdit.visibility = View.VISIBLE
            } else {
                traceStatusLayout.visibility = View.GONE
                traceEdit.visibility = View.GONE
            }
            username.visibility = View.GONE
            usernameEdit.visibility = View.VISIBLE
            email.visibility = View.GONE
            emailEdit.visibility = View.VISIBLE
            phoneNumber.visibility = View.GONE
            phoneNumberEdit.visibility = View.VISIBLE
            userPhoto.visibility = View.GONE
            userPhotoEdit.visibility = View.VISIBLE
            editButton.text = resources.getString(R.string.cancelar)
            logoutButton.text = resources.getString(R.string.concluir)
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
        } else {
            if (usernameEdit.text.toString().trim().length < 3) {
                Toast.makeText(activity, getString(R.string.name_minimum), Toast.LENGTH_SHORT).show()
            } else if (emailEdit.text.toString().trim().isEmpty()
                || !Utils.validEmail(emailEdit.text.toString().trim())
            ) {
                Toast.makeText(activity, getText(R.string.invalid_email), Toast.LENGTH_SHORT).show()
            } else {
                updateUser(
                    editButton, logoutButton, userPhoto, userPhotoEdit, username, usernameEdit, email,
                    emailEdit, phoneNumber, phoneNumberEdit, traceStatus, traceStatusLayout, traceEdit
                )
            }
        }
    }

    /**
     * Sends the edited fields along with the stored picture URL, because the photo itself is
     * uploaded separately by PhotoUploadTask. IS_PUBLIC is false when no switch is passed, and
     * otherwise follows the switch. All the views go to UpdateUserListener, and nothing here
     * switches the screen back to view mode.
     */
    internal fun updateUser(
        editButton: Button, logoutButton: Button, userPhoto: ImageView,
        userPhotoEdit: ImageView, username: TextView, usernameEdit: EditText, email: TextView,
        emailEdit: EditText, phoneNumber: TextView, phoneNumberEdit: EditText, traceStatus: TextView,
        traceStatusLayout: LinearLayout, traceEdit: Switch?
    ) {
        // The wait dialog is shown before the request and stays up until the listener acts.
        enableDisableLoginsButton(rootView, false)

        val user = JsonObject()
        try {
            user.addProperty("Email", emailEdit.text.toString())
            user.addProperty("Name", usernameEdit.text.toString())
            user.addProperty("Employee_ID", 49)
            user.addProperty(
                "picture",
                preferences.getString("ProfilePicture", null)
            )
            user.addProperty("phoneNumber", phoneNumberEdit.text.toString())
            // A missing switch is treated as a private profile.
            if (traceEdit == null) {
                user.addProperty("IS_PUBLIC", false)
            } else {
                user.addProperty("IS_PUBLIC", traceEdit.isChecked)
            }
            App.instance.backOffice.updateUser(
                user, UpdateUserListener(
                    this, username, usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit,
                    userPhoto, userPhotoEdit, logoutButton, editButton, traceStatus, traceStatusLayout,
                    traceEdit
                )
            )
        } catch (e: Exception) {
            // A failure while building or sending the request is only printed.
            e.printStackTrace()
        }
    }

    /**
     * Discards edits by copying the displayed texts back into the edit fields and resetting the
     * switch from IsPublic. It then restores view-mode labels and visibility and clears
     * EDITING_PROFILE.
     */
    fun goBack() {
        val editButton = rootView.findViewById<Button>(R.id.editInfo)
        val logoutButton = rootView.findViewById<Button>(R.id.logout)
        val username = rootView.findViewById<TextView>(R.id.username)
        val usernameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView.findViewById<TextView>(R.id.email)
        val emailEdit = rootView.findViewById<EditText>(R.id.emailEdit)
        val phoneNumber = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumberEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)
        val traceStatusEdit = rootView.findViewById<Switch>(R.id.traceSwitchEdit)
        val traceStatusLayout = rootView.findViewById<LinearLayout>(R.id.traceStatusLayout)

        traceStatusEdit.isChecked = preferences.getBoolean("IsPublic", true)

        usernameEdit.setText(username.text)
        emailEdit.setText(email.text)
        phoneNumberEdit.setText(phoneNumber.text)
        editButton.text = resources.getString(R.string.edit_information)
        logoutButton.setText(R.string.logout)
        if (BuildConfig.HAS_NETWORKING) {
            traceStatusEdit.visibility = View.GONE
            traceStatusLayout.visibility = View.VISIBLE
        } else {
            traceStatusEdit.visibility = View.GONE
            traceStatusLayout.visibility = View.GONE
        }
        username.visibility = View.VISIBLE
        usernameEdit.visibility = View.GONE
        email.visibility = View.VISIBLE
        emailEdit.visibility = View.GONE
        phoneNumber.visibility = View.VISIBLE
        phoneNumberEdit.visibility = View.GONE
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    /**
     * Loads the stored ProfilePicture URL into the given view with a circular crop, showing the
     * template placeholder while it loads. DiskCacheStrategy.ALL keeps both the downloaded data
     * and the transformed image on disk.
     */
    internal fun fetchUserPicture(userPhoto: ImageView) {
        val photoUrl = preferences.getString("ProfilePicture", "")
        Glide.with(this).load(photoUrl).apply(
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template).circleCrop()
        ).into(userPhoto)
    }

    /**
     * Dispatches by request code. Gallery and camera results become a bitmap passed to
     * changeUserPhoto, RC_SIGN_IN goes to Google handling, and any other code reaches the Facebook
     * callback manager only when the SDK claims it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            // The gallery result is ignored when no URI comes back or the stream cannot be
            // decoded.
            IMAGE_FROM_GALLERY -> if (data?.data != null) {
                val selectedImage = data.data
                try {
                    //image stream
                    val imageStream = requireActivity().contentResolver.openInputStream(selectedImage!!)
                    //convert stream to bitmap
                    val yourSelectedImage = BitmapFactory.decodeStream(imageStream)
                    if (yourSelectedImage != null) changeUserPhoto(yourSelectedImage)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }

            REQUEST_IMAGE_CAPTURE -> if (resultCode == Activity.RESULT_OK) try {
                // uri is set by takeAPhoto before the camera starts; a cancelled capture is
                // ignored.
                val myImage = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, requireActivity()))
                changeUserPhoto(myImage)

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }


            // Google sign-in results are read only when Play Services is available; otherwise the
            // wait dialog is dismissed and the buttons enabled again.
            RC_SIGN_IN -> if (isGooglePlayServicesAvailable(activity)) {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                // A success logs in to the back office. A status of SIGN_IN_CANCELLED just
                // restores the screen. Any other failure, including a null result, shows an error
                // and signs out of Google when the client is connected.
                if (result != null && result.isSuccess) {
                    (handleGoogleSignInResult(result.signInAccount))
                } else {
                    if (result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                        enableDisableLoginsButton(rootView, true)
                    } else {
                        Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                        enableDisableLoginsButton(rootView, true)
                        if (mGoogleApiClient!!.isConnected) Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultLogger)
                    }
                }
            } else enableDisableLoginsButton(rootView, true)

            else -> if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                // The callback manager then calls the registered FacebookLoginCallback.
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Requests 11 and 12 come from photoPickMethodDialog, and a grant repeats the action the user
     * picked. A denial, or any other request code, shows the permission toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults)) {
            takeAPhoto()
        } else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults)) {
            chooseFromGallery()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates an empty MediaStore image entry, stores its URI in uri and asks the camera to write
     * there. If no app can handle the capture, no activity starts, and the entry stays until
     * onDestroyView deletes the file behind uri.
     */
    fun takeAPhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        // The title joins the app name and the current milliseconds, for example "<app
        // name>_Photo_1700000000000", so each capture gets a distinct title.
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis())
        uri = requireActivity().contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        if (intent.resolveActivity(requireActivity().packageManager) != null)
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    /**
     * An image wider than it is tall is replaced by a copy rotated by 90 through
     * Utils.rotateBitmap, and portrait or square images are sent unchanged. For example, a
     * 4000x3000 image is sent rotated and a 3000x4000 one is sent as is. The rotated copy is made
     * up front even when it goes unused.
     */
    private fun changeUserPhoto(selectedImage: Bitmap) {
        val browsePhotoBtn = rootView.findViewById<FrameLayout>(R.id.browse_photo)
        val rotatedBitmap = Utils.rotateBitmap(selectedImage, 90)
        var bitmapToSend = selectedImage
        // The photo button stays disabled until PhotoUploadTask finishes, which prevents a
        // second upload from starting.
        browsePhotoBtn.isEnabled = false
        // Shows the wait dialog for the duration of the upload.
        enableDisableLoginsButton(rootView, false)
        Log.d("BITMAP", " " + selectedImage.width + "/" + selectedImage.height)
        if (bitmapToSend.width > bitmapToSend.height) {
            bitmapToSend = rotatedBitmap
        }

        // PhotoUploadTask receives this fragment, the photo button and the chosen bitmap.
        PhotoUploadTask(this, browsePhotoBtn, bitmapToSend).execute()
    }

    /**
     * The availability check always runs against the hosting activity. The parameter is used only
     * as the owner of the error dialog that appears for user-resolvable problems. Returns true
     * only on SUCCESS.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity?): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(requireActivity())
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        } else {
            // Logs the Play Services version code that the client library expects.
            Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE.toString())
        }
        return true
    }

    /**
     * Passes the account's id token with type google+ and mode google, so loginSocial calls the
     * back office's Google login. The photo URL is sent only when the account has one, and null
     * otherwise.
     */
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        if (acct != null) {
            // The email is asserted non-null; an account without a display name sends an empty
            // name.
            val name = acct.displayName ?: ""
            val email = acct.email!!
            var imgUrl: String? = null
            if (acct.photoUrl != null) {
                imgUrl = acct.photoUrl!!.toString()
            }
            Log.d(TAG, "---- GOOGLE ----")
            Log.d(TAG, "Nome: $name")
            Log.d(TAG, "Email: $email")
            loginSocial(email, GOOGLE_PLUS_LOGIN_TYPE, name, imgUrl, acct.idToken, "google")

        }
    }

    /**
     * Called once per onCreate. It creates a fresh callback manager and registers it with the
     * LoginManager singleton, together with a callback that holds this fragment.
     */
    private fun setFacebookCallback() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(
            callbackManager!!,
            FacebookLoginCallback(this)
        )
    }

    /**
     * Type 1 is a user logout: it also notifies the back office and shows the logout toast. Type 0
     * shows the deleted-account toast instead. Both clear the stored identity, sign out of
     * Facebook and, when connected, of Google, and then finish the host activity after casting it
     * to MainActivity.
     */
    internal fun Logout(logoutType: Int) {
        if (logoutType == 1) {
            App.instance.backOffice.logoutUser(null)
        }

        val sharedPreferences = preferences
        val editor = sharedPreferences.edit()
        editor.remove("UserId_")
        editor.remove("Username")
        editor.remove("Email")
        editor.remove("ProfilePicture")
        editor.remove("Phone")
        editor.remove("userPoiLikes")
        //Remover Options
        val allEntries = sharedPreferences.all
        // Keys starting with Option are removed through their own edits, each applied separately
        // from the editor above.
        for ((key, _) in allEntries) {
            if (key.startsWith("Option")) {
                App.instance.preferences.edit().remove(key).apply()
            }
        }
        editor.remove("IsPublic")
        editor.remove("Trace")

        // With UserId_ gone, the next onCreateView falls through to the login layout.
        editor.remove("GUID")

        editor.apply()
        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut()
        // Sign-out is skipped while the client is disconnected, for example before onStart.
        if (mGoogleApiClient!!.isConnected) Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultCallback)
        if (logoutType == 1) {
            Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()

        } else if (logoutType == 0) {
            Toast.makeText(activity, getString(R.string.deleted_sucessfully), Toast.LENGTH_SHORT).show()
        }
        (activity as MainActivity?)!!.finish()

    }

    /**
     * Does nothing once the fragment is no longer added, so a late back-office reply does not
     * touch this view. Otherwise it dismisses the wait dialog and asks the host, either
     * MainActivity or Login, to start the profile fragment again.
     */
    fun updateLayout() {
        if (isAdded) {
            enableDisableLoginsButton(rootView, true)
            if (activity is MainActivity)
                (activity as MainActivity).startUserProfileFrag()
            else
                (activity as Login).startUserProfileFrag()
        }
    }

    /**
     * Deletes the camera output file whenever takeAPhoto ran during this fragment's life, whether
     * or not the photo was uploaded.
     */
    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")

        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))

        if (uri != null) {
            val image = File(Utils.getRealPathFromURI(uri!!, requireActivity()))
            image.delete()
        }
        // The wait dialog belongs to this view; a view made again creates its own.
        loadingBar?.dismiss()
        loadingBar = null
        super.onDestroyView()
    }

    /**
     * The connection follows the visible lifecycle. Logout and the Google failure branch check
     * isConnected before signing out.
     */
    override fun onStart() {
        super.onStart()
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        mGoogleApiClient!!.disconnect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only API_UNAVAILABLE leaves the screen; other connection failures are ignored.
        if (connectionResult.errorCode == ConnectionResult.API_UNAVAILABLE) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressed()
        }
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {}

    override fun onSaveInstanceState(outState: Bundle) {

    }

    /**
     * The login type strings fill the request's loginType field. Request codes IMAGE_FROM_GALLERY,
     * REQUEST_IMAGE_CAPTURE and RC_SIGN_IN keep the three activity results apart in
     * onActivityResult.
     */
    companion object {
        internal const val TAG = "UserProfile"
        private const val PASSWORD = "password"
        private const val CUSTOM_LOGIN_TYPE = "custom"
        internal const val FACEBOOK_LOGIN_TYPE = "facebook"
        private const val GOOGLE_PLUS_LOGIN_TYPE = "google+"
        private const val IMAGE_FROM_GALLERY = 1
        private const val REQUEST_IMAGE_CAPTURE = 2
        private const val RC_SIGN_IN = 9001
        private const val SIGN_IN_CANCELLED = 12501
        /**
         * Returns "Code version N", where N is the package's own version code, or the text "null"
         * when the package lookup fails.
         */
        fun getVersionCode(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "null"
            }
        }

        /**
         * Joins the three build fields with spaces, as used in the appVersion field.
         */
        fun getDevice(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val product = Build.PRODUCT
            return "$manufacturer $model $product"
        }

        /**
         * Gives the platform API level, for example "API 33".
         */
        fun getAndroidVersion(): String {
            val version = Build.VERSION.SDK_INT
            return "API $version"
        }
    }


}
