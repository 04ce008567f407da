/*
 * Runs the splash screen: it sets the stored language, records the version and screen size, then
 * downloads back-office content before moving on to the main screen or to login. onCreate picks
 * the path: on a first run or a language change it asks the user first (warning when not on
 * Wi-Fi), otherwise it starts the requests at once. performBackOfficeRequests gets a token and may
 * show an update dialog, then performUpdates fires the content requests, all sharing one listener
 * that counts null responses against an expected total. Reaching that total, or a failure outside
 * the first run, leads to checkPublicity. It shows the next interstitial banner in rotation before
 * startNextActivity, or goes straight on when none is active.
 */
package pt.aldalor.cascaiscidade

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade._libraries.ContextWrapper
import pt.aldalor.cascaiscidade.user_profile.Login

/**
 * Back is disabled, so the screen only ends through startMainActivity, startLoginActivity, or a
 * dialog's exit or update button.
 */
class LoadingScreen : Activity() {

    /**
     * Assigned in onCreate; attachBaseContext runs before that, so it reads
     * App.instance.preferences directly instead.
     */
    private lateinit var preferences: SharedPreferences

    private val countImages = AtomicInteger(0)

    private var countDownLatch: CountDownLatch? = null

    /**
     * Set once the banner image is tapped, so that returning from the opened link in onResume
     * moves on to the next screen.
     */
    private var bannerClick = false

    /**
     * Set by the negative button of the pre-download dialog; it only lowers the expected response
     * count to 6, and performUpdates still sends every request.
     */
    private var minimumServices = false

    /**
     * True whenever the key exists, whatever its stored value; startMainActivity and
     * startLoginActivity remove it.
     */
    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")

    /**
     * Checks only the Wi-Fi network type and is false when the manager returns no info for it, so
     * a device on mobile data alone gets the Wi-Fi warning.
     */
    private val isWifiConnected: Boolean
        get() {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            return mWifi?.isConnected == true
        }

    /**
     * Cleared by the first failed response; after that the listener ignores every later response
     * until the retry button sets it back to true.
     */
    val success = AtomicBoolean(true)
    /**
     * Counts only null (successful) responses; the retry button resets it to 0.
     */
    val receivedResponses = AtomicInteger(0)

    /**
     * Overwritten in onCreate from FIRST_TIME, which is true when the key is missing or the
     * version code has changed.
     */
    var firstTime = true

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        preferences = App.instance.preferences

        // Runs before FIRST_TIME is read below, so inside it firstTime still holds its initializer
        // value of true.
        checkLanguageSettings()

        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), 1
        )

        val editor = preferences.edit()
        // With no stored code the default of 1 is compared, so a fresh install whose version code
        // is not 1 also gets FIRST_TIME set.
        val oldVersion = preferences.getInt("VERSION_CODE", 1)
        val currentVersion = Utils.getVersionCode(this)

        if (oldVersion != currentVersion) {
            editor.putBoolean("FIRST_TIME", true)
        }

        // The token and its date are cleared on every launch, and the version code is stored
        // whether or not it changed.
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.putInt("VERSION_CODE", currentVersion)
        editor.apply()
        // SharedPreferences.apply updates the in-memory values at once, so this read already sees
        // a FIRST_TIME just written above.
        firstTime = preferences.getBoolean("FIRST_TIME", true)

        printKeyHash(this)
        setContentView(R.layout.splashscreen)
        val txtVersion = findViewById<TextView>(R.id.appVersion)
        txtVersion.text = "v.1.23"

        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.indeterminateDrawable.setTint(Color.BLACK)
        // Wi-Fi only matters when a full download is expected (first run or language change);
        // otherwise the requests start without asking.
        if (!isWifiConnected && (firstTime || changingLanguage)) {
            showDialogBeforeContinuing(getString(R.string.wifi_is_recommended))
        } else if (firstTime || changingLanguage) {
            showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
        } else {
            performBackOfficeRequests(true)
        }
    }

    /**
     * Wraps the base context in the stored language, defaulting to "pt"; values outside pt/en/es
     * are only normalized later, in checkLanguageSettings.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase,
                Locale(App.instance.preferences.getString("Language", "pt"))
            )
        )
    }

    /**
     * After a banner tap opens a link, coming back to this screen continues as if the banner had
     * been closed.
     */
    override fun onResume() {
        super.onResume()
        if (bannerClick) {
            startNextActivity()
        }
    }

    override fun onBackPressed() {}

    private fun checkLanguageSettings() {
        // LanguageOriginal keeps the raw stored value, before any unsupported code is replaced;
        // for example, "fr" is saved there and "Language" becomes "en".
        var lang = preferences.getString("Language", "pt")

        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", lang).apply()
            getScreenMetrics()
        }

        if (lang != "pt" && lang != "en" && lang != "es") {
            lang = "en"
        }
        preferences.edit().putString("Language", lang).apply()
    }

    /**
     * Stores the display size in pixels under SCREEN_HEIGHT and SCREEN_WIDTH; it is only reached
     * through the firstTime branch of checkLanguageSettings.
     */
    private fun getScreenMetrics() {

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    private fun performBackOfficeRequests(showUpdateDialog: Boolean) {

        val listOfThemes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        val listOfPoiThemes = BuildConfig.POI_THEMES_ARRAY_NOT_PARSED

        // The expected count is the theme count plus 4; for example, 3 themes give 7 responses
        // needed before checkPublicity runs.
        var numberOfServices = listOfThemes.size + 4
        if (minimumServices) {
            numberOfServices = 6
        }

        Log.d("Loading", "Num of services needed: $numberOfServices")

        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.visibility = View.VISIBLE

        val txtProgress = findViewById<TextView>(R.id.downloading_progress)
        txtProgress.visibility = View.VISIBLE

        // Shared by every request in performUpdates. A null response counts as success, and any
        // non-null response is treated as a failure.
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (success.get()) {
                    if (response == null) {
                        Log.d("Loading", "Num of anwsers: ${receivedResponses.get()}")
                        val received = receivedResponses.incrementAndGet()
                        // Progress is received over expected, truncated; 2 of 7 gives 28.57, shown
                        // as 28%. It is capped at 100 in case more responses arrive than expected.
                        var percentage =
                            ((received.toFloat() / numberOfServices) * 100).toInt()
                        if (percentage > 100) {
                            percentage = 100
                        }
                        // The listener may be called off the main thread, so the view is updated
                        // through runOnUiThread.
                        runOnUiThread {
                            val progress = findViewById<TextView>(R.id.downloading_progress)
                            progress.text = "$percentage%"
                        }
                        // Equality rather than >= makes checkPublicity run once, on the exact
                        // response that reaches the expected count, as this response counted it.
                        if (received == numberOfServices) {
                            checkPublicity()
                        }
                    } else if (firstTime || preferences.contains("ChangingLanguage")) {
                        success.set(false)
                        runOnUiThread { if (!isFinishing) showErrorLoadingDialog() }
                    } else {
                        success.set(false)
                        checkPublicity()
                    }
                    Log.d("Loading", "Num of services received: ${receivedResponses.get()}")
                }
            }
        }

        // The token request's response also carries the update priority; a non-Int response keeps
        // the last stored priority, defaulting to UPDATE_DISABLED.
        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // Skips all work if the activity is already closing, so no dialog or request
                // follows.
                if (!isFinishing) {
                    var value = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                    if (response != null && response is Int) {
                        value = response
                        preferences.edit().putInt("UPDATE_PRIORITY", value).apply()
                    }
                    // showUpdateDialog returns true for any priority other than UPDATE_DISABLED,
                    // so the content requests then wait for the dialog's buttons; its continue
                    // button calls back here with false to skip the dialog.
                    if (value != UPDATE_DISABLED && showUpdateDialog) {
                        if (!showUpdateDialog(value)) {
                            performUpdates(listOfThemes, listOfPoiThemes, listener)
                        }
                    } else {
                        performUpdates(listOfThemes, listOfPoiThemes, listener)
                    }
                }
            }
        })
    }

    /**
     * Only the calls given the listener report progress; getFilesByCategory, getStoreLink,
     * postNotificationToken and getUserLikes do not count toward it.
     */
    fun performUpdates(listOfThemes: Array<String>, listOfPoiThemes: Array<String>, listener: Listener<Any>) {

        App.instance.backOffice.getTags(listener, 0, 100)
        App.instance.backOffice.getPublicity(listener, 0, 100)
        for (theme in listOfThemes) {
            App.instance.backOffice.getSubcategories(listener, theme, 0, 100)
            App.instance.backOffice.getInfos(listener, theme, 0, 100)
        }
        App.instance.backOffice.getCalendar(listener, 0, 100)
        for (theme in listOfPoiThemes) {
            App.instance.backOffice.getInterestPoints(listener, 0, 100, theme)
            App.instance.backOffice.getFilesByCategory(theme)
            App.instance.backOffice.getReports(listener, theme)
        }
        App.instance.backOffice.getFilesByCategory("Images360")
        App.instance.backOffice.getParamsItem(listener)
        App.instance.backOffice.getStoreLink()
        App.instance.backOffice.getDynamicMenus(listener)

        if (FirebaseMessaging.getInstance() != null) {
            // Token retrieval is asynchronous and separate from the progress count; a failed or
            // null token is silently skipped.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener(object : OnCompleteListener<String?> {
                    override fun onComplete(task: Task<String?>) {
                        if (task.isSuccessful()) {
                            val token = task.getResult()
                            if (token != null) {
                                Log.d("NOTIFICATIONS", token)
                                App.instance.preferences.edit().putString("NotificationCode", token)
                                    .apply()
                                App.instance.backOffice.postNotificationToken(token)
                            }
                        }
                    }
                })
        }

        // On first run, highlights start from the last news date (or 2004-02-11 if none)
        if (firstTime) {
            val editor = preferences.edit()
            editor.putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z")).apply()
        }
        // -1 is the "no user" value used throughout this class, so likes are only fetched for a
        // stored user.
        val userId = preferences.getInt("UserId_", -1)
        if (userId != -1){
            App.instance.backOffice.getUserLikes(userId)
        }
    }

    /**
     * Reached from the listener, which may not be on the main thread; the navigation helpers and
     * the banner all post to the UI thread.
     */
    internal fun checkPublicity() {
        // Interstitials only: the first argument selects the publicity type, and NO_LIMIT returns
        // every active entry.
        val publicities = App.instance.database.queryForActivePublicityWithType(false, DBHelper.NO_LIMIT)

        // There is no publicities on database
        if (publicities.isEmpty()) {

            if (preferences.getInt("UserId_", -1) != -1) {
                startMainActivity()
            } else {
                startLoginActivity()
            }
        } else {
            // End of loop, start from the beginning
            if (preferences.getInt("INTER_ORDER", 0) >= publicities.size) {
                preferences.edit().putInt("INTER_ORDER", 0).apply()
            }

            // INTER_ORDER is the rotation index; with 3 banners and a stored 3, it resets to 0,
            // shows banners[0] and showFullScreenBanner stores 1.
            val pub = publicities[preferences.getInt("INTER_ORDER", 0)]

            runOnUiThread { showFullScreenBanner(pub) }
        }
    }

    /**
     * Shows the banner in a non-cancelable full-screen dialog, records a print, and advances the
     * rotation before any user action.
     */
    private fun showFullScreenBanner(publicity: Publicity) {
        val dialog = Dialog(this, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Even when the activity is finishing, the print is still counted and INTER_ORDER still
        // advances below.
        if (!isFinishing) {
            dialog.show()
        }

        val fullScreenBanner = dialog.findViewById<ImageButton>(R.id.fullScreenBanner)
        val closeBut = dialog.findViewById<ImageView>(R.id.closeFullScreenBanner)
        Utils.fillPublicity(this, fullScreenBanner, publicity, false)

        publicity.numberOfPrints++
        App.instance.database.publicityDao.createOrUpdate(publicity)

        val editor = preferences.edit()
        editor.putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()

        fullScreenBanner.setOnClickListener {
            try {
                publicity.numberOfClicks++
                App.instance.database.publicityDao.createOrUpdate(publicity)

                // A link that cannot be opened leaves the dialog up, so the user must use the
                // close button or the auto-close timer to move on.
                if (Utils.canOpenLink(publicity.url)) {
                    dialog.dismiss()
                    val browserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(publicity.url))
                    startActivity(browserIntent)
                }

                // bannerClick lets onResume move on (main screen or login) when the user returns from the opened
                // link.
                bannerClick = true
            } catch (e: Exception) {
                // Any failure while recording the click or opening the link skips ahead to the
                // next screen.
                e.printStackTrace()
                startNextActivity()
            }
        }

        // Auto-close banners hide the close button and move on after autoCloseTime seconds; for
        // example, 5 becomes a 5000 ms delay.
        if (publicity.isAutoClose) {
            closeBut.visibility = View.GONE
            Handler().postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startNextActivity()
            }, publicity.autoCloseTime * 1000L)
        } else {
            closeBut.visibility = View.VISIBLE
            closeBut.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startNextActivity()
            }
        }
    }

    // After the interstitial, as without one: a stored user goes to the main screen, otherwise to login.
    private fun startNextActivity() {
        if (preferences.getInt("UserId_", -1) != -1) startMainActivity() else startLoginActivity()
    }

    /**
     * Clears the language-change marker, forwards any extras this screen was started with, and
     * finishes so the splash is not left in the back stack.
     */
    private fun startMainActivity() {
        runOnUiThread {
            preferences.edit().remove("ChangingLanguage").apply()
            val intent = Intent(this@LoadingScreen, MainActivity::class.java)
            if (this@LoadingScreen.intent != null && this@LoadingScreen.intent.extras != null)
                intent.putExtras(this@LoadingScreen.intent.extras!!)
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            finish()
        }
    }

    private fun startLoginActivity() {
        runOnUiThread {
            preferences.edit().remove("ChangingLanguage").apply()
            val intent = Intent(this@LoadingScreen, Login::class.java)
            if (this@LoadingScreen.intent != null && this@LoadingScreen.intent.extras != null) {
                intent.putExtras(this@LoadingScreen.intent.extras!!)
            }
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            finish()
        }
    }

    /**
     * Both buttons start the requests; "no" only sets minimumServices, which lowers the expected
     * count to 6.
     */
    private fun showDialogBeforeContinuing(message: String) {

        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> performBackOfficeRequests(true)
                DialogInterface.BUTTON_NEGATIVE -> {
                    minimumServices = true
                    performBackOfficeRequests(true)
                }
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(getString(R.string.nao), listener)
            .setPositiveButton(getString(R.string.sim), listener)
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Retry clears the failure flag and the response count before restarting, so the new round's
     * progress starts at 0%.
     */
    internal fun showErrorLoadingDialog() {

        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
            .setMessage(getString(R.string.failed_to_download))
            .setNegativeButton(getString(R.string.exit), listener)
            .setPositiveButton(getString(R.string.try_again), listener)
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Returns true whenever a dialog is shown. The update button opens the store and closes this
     * screen; the other button either continues without the dialog or exits, depending on the
     * priority.
     */
    private fun showUpdateDialog(updateValue: Int): Boolean {
        if (updateValue == UPDATE_DISABLED) {
            return false
        }

        val builder = AlertDialog.Builder(this)
        builder
            .setTitle(getString(R.string.updates_dialog))
            .setPositiveButton(getString(R.string.update)) { _, _ ->
                Utils.goToGoogleStore(this)
                finish()
            }

        // Any non-disabled value other than UPDATE_NORMAL is handled as a forced update, which
        // offers only update or exit.
        if (updateValue == UPDATE_NORMAL) {
            builder.setMessage(getString(R.string.updates_normal))
            builder.setNegativeButton(getString(R.string.continue_string)) { _, _ -> performBackOfficeRequests(false) }
        } else {
            builder.setMessage(getString(R.string.updates_forced))
            builder.setNegativeButton(getString(R.string.exit)) { _, _ -> finish() }
        }

        builder.setCancelable(false).create().show()

        return true
    }

    /**
     * Logs the package name and a Base64 SHA hash of each signing certificate; errors are only
     * logged, so loading goes on either way.
     */
    fun printKeyHash(context: Activity) {
        val packageInfo: PackageInfo
        var key: String? = null
        try {
            //getting application package name, as defined in manifest
            val packageName = context.applicationContext.packageName

            //Retrieving package info
            packageInfo = context.packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES)

            Log.e("Package Name=", context.applicationContext.packageName)

            // Each signing certificate is hashed with SHA and Base64-encoded (DEFAULT), and the
            // resulting key is logged.
            for (signature in packageInfo.signatures) {
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                key = String(Base64.encode(md.digest(), Base64.DEFAULT))

                Log.e("Key Hash=", key)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }
}
