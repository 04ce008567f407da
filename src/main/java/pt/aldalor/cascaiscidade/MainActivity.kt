/*
 * Hosts the app's screens in one container and switches them from the bottom navigation bar, the
 * burger and cross buttons, notification or AR intents and the back button. Most screens go
 * through performTransaction, which commits on a worker thread and then sets the toolbar, bottom
 * bar and banner strip on the UI thread from the fragment's type. showBanners and stopBanners
 * share the bannerTimer and mAdView fields and the ID_LISTA and WEIGHT_CONTROL preferences to
 * rotate the database's banner publicity every five seconds, or to fall back to an AdMob view. The
 * EDITING_PROFILE preference decides whether back leaves the UserProfile screen or hands it to the
 * profile's goBack.
 */
package pt.aldalor.cascaiscidade

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade._libraries.ContextWrapper
import pt.aldalor.cascaiscidade._libraries.augmented_reality.ARActivity
import pt.aldalor.cascaiscidade.lists.SearchAdapter
import pt.aldalor.cascaiscidade.lists.small_rows_list.CardViewUtils
import pt.aldalor.cascaiscidade.lists.small_rows_list.DetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.cascaiscidade.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.cascaiscidade.main_menu.ARTIGOS_THEME
import pt.aldalor.cascaiscidade.main_menu.MainMenu
import pt.aldalor.cascaiscidade.main_menu.More
import pt.aldalor.cascaiscidade.main_menu.NEWS_THEME
import pt.aldalor.cascaiscidade.main_menu.Roteiro
import pt.aldalor.cascaiscidade.photos.selfie.PhotoGallery
import pt.aldalor.cascaiscidade.photos.selfie.TakeAPhoto
import pt.aldalor.cascaiscidade.social_feed.SocialFeed
import pt.aldalor.cascaiscidade.user_profile.UserProfile

//classe principal
class MainActivity : AppCompatActivity() {
    /**
     * Kept on the companion so code without an instance can name the same container id that the
     * transactions in this class use.
     */
    companion object {
        // The container that holds the screens.
        val currentFragmentId = R.id.main_container
    }

    override fun attachBaseContext(newBase: Context) {
        // The language comes from the Language preference, "pt" when unset, and is read only when
        // the activity attaches, so a newly stored language applies to activities attached after
        // it is saved.
        val newContext = ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt")))
        super.attachBaseContext(newContext)
    }

    /**
     * Created lazily by showBanners on the AdMob path, destroyed and nulled when own publicity
     * takes over, and only hidden by stopBanners.
     */
    private var mAdView: AdView? = null

    //banners main page\
    private var bannerTimer: Timer? = null

    /**
     * Time in milliseconds of the last back press at the root. With TIME_INTERVAL 2000, a first
     * press at 10000 lets a second at 11500 exit (10000 + 2000 > 11500), while one at 12500 shows
     * the toast again and restarts the window.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 2000

    /**
     * Assigned in onCreate, so showBanners and the navigation listener must not run before it.
     */
    private lateinit var preferences: SharedPreferences


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //seta o layout deste menu
        setContentView(R.layout.activity_main)

        // replace without addToBackStack leaves backStackEntryCount at 0 on the menu, which is the
        // state onBackPressed treats as "press again to exit".
        supportFragmentManager.beginTransaction().replace(R.id.main_container, MainMenu())
                .commitAllowingStateLoss()

        // Set before the intent handling and listeners, because the map start, the form toast and
        // the search dialog all reach this activity through App.instance.mainActivity.
        App.instance.mainActivity = this

        preferences = App.instance.preferences

        // A detail screen opened from the launch intent is added on top of the MainMenu committed
        // just above.
        startDetailViewWithIntent(intent)


        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        //Seleciona o item home da barra de navegação
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.action_home).performClick()
        //listener de clicks dos items do menu de navegação
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener { item ->
            if (findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId != item.itemId) {
                // Only reached when another item is tapped; reselecting the current item skips the
                // whole body.
                val divisor = findViewById<View>(R.id.bottom_navigation_divider)
                divisor.visibility = View.VISIBLE
                when (item.itemId) {
                    R.id.action_mapa -> {
                        findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE
                        // The cross is hidden because the map takes the place of the menu screen
                        // the cross closes.
                        Utils.startMapFragment(App.instance.mainActivity)
                    }
                    R.id.action_home -> {
                        // Swaps the root for a fresh MainMenu and restores the burger button in
                        // place of the cross.
                        supportFragmentManager.beginTransaction().replace(R.id.main_container, MainMenu())
                                .commitAllowingStateLoss()

                        findViewById<ImageView>(R.id.burger_menu).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE
                    }

                    R.id.action_form -> {
                        // With PARAMS_WEBVIEWLINK missing or stored empty, only the toast appears
                        // and the selection still moves to the form item.
                        if (preferences.getString("PARAMS_WEBVIEWLINK", "") == "") {
                            Toast.makeText(App.instance.mainActivity, "Temporariamente Indisponível", Toast.LENGTH_SHORT).show()
                        } else {
                            findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE

                            val bundle = Bundle()
                            bundle.putString("INFO_THEME", "Formulário")
                            bundle.putString("URL", preferences.getString("PARAMS_WEBVIEWLINK", ""))
                            // WebviewSimple reads INFO_THEME and URL from its arguments; going
                            // through performTransaction puts it on the back stack and hides the
                            // bottom bar.
                            val frag = WebviewSimple()
                            frag.arguments = bundle
                            performTransaction(frag)
                        }
                    }

                    R.id.action_search -> {
                        // Search opens a dialog over the current screen and leaves the container
                        // untouched.
                        searchSetUp()
                    }
                }
            }
            // Returning true for every item lets the bar show the tapped item as selected, even
            // when the form was unavailable.
            true
        }

        //Open burger menu button listener
        findViewById<ImageView>(R.id.burger_menu).setOnClickListener {
            // More replaces the root rather than being stacked, so back from it follows the root
            // rules in onBackPressed.
            supportFragmentManager.beginTransaction().replace(R.id.main_container, More())
                    .commitAllowingStateLoss()

            // Moving the selection to hidden_item takes it off home, so a later home click passes
            // the selectedItemId check and reaches the home branch.
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.hidden_item).performClick()
            findViewById<ImageView>(R.id.burger_menu).visibility = View.GONE

            findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.VISIBLE
        }

        //burger cross close listener
        findViewById<ImageView>(R.id.burger_menu_cross).setOnClickListener {
            // Closing goes through the home branch of the listener, which replaces More with
            // MainMenu and shows the burger again.
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.action_home).performClick()

            findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // Only MainMenu and WebviewSimple get an extra onResume call from here; any other fragment
        // in the container gets none.
        val fragmentReplaceable = supportFragmentManager.findFragmentById(R.id.main_container)

        if (fragmentReplaceable is MainMenu) {
            fragmentReplaceable.onResume()
        }
        if (fragmentReplaceable is WebviewSimple) {
            fragmentReplaceable.onResume()
        }
    }

    override fun onPause() {
        val fragmentReplaceable = supportFragmentManager.findFragmentById(R.id.main_container)

        // Forwarded before super.onPause, mirroring onResume for the same two fragment types.
        if (fragmentReplaceable is MainMenu) {
            fragmentReplaceable.onPause()
        }
        if (fragmentReplaceable is WebviewSimple) {
            fragmentReplaceable.onPause()
        }

        super.onPause()
    }

    private fun startDetailViewWithIntent(intent: Intent) {
        // Absent ids default to -1. The three ids are tried in order and only the first one that
        // is set and has a row in its table opens a screen; with InfoId 5 and AR_InfoId 7 and row
        // 5 present, only 5 opens.
        val notifCategory = intent.getStringExtra("Notification_Category")
        val notifInfoId = intent.getIntExtra("Notification_InfoId", -1)
        val notifCalendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val notifARInfoId = intent.getIntExtra("AR_InfoId", -1)

        if (notifInfoId != -1 && App.instance.database.interestPointsDao.queryForId(notifInfoId) != null) {
            //not calendario
            val theTheme = notifCategory ?: getString(R.string.notifications)
            Utils.checkIfNotifIDExistsInBD(this, "id", notifInfoId, theTheme)
        } else if (notifCalendarId != -1 && App.instance.database.calendarDao.queryForId(notifCalendarId) != null) {
            //calendario
            Utils.checkIfNotifIDExistsInBD(this, "id", notifCalendarId, null)
        } else if (notifARInfoId != -1 && App.instance.database.interestPointsDao.queryForId(notifARInfoId) != null) {
            val bundle = Bundle()
            // The AR case opens the interest point detail under the map theme without passing
            // through Utils.
            val fragment = InfoDetailFragment()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", notifARInfoId)
            bundle.putString("type", "InterestPoint")
            fragment.arguments = bundle

            performTransaction(fragment)
        }
    }

    fun goToNews() {
        val bundle = Bundle()
        bundle.putString("INFO_THEME", NEWS_THEME)
        // The news list is added on top of the current screen with NEWS_THEME as its INFO_THEME.
        val frag = ViewPagerWithList()
        frag.arguments = bundle
        performTransaction(frag)
    }

    fun startNewIntent(classe: Class<*>) {
        val intent = Intent(this, classe)
        startActivity(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly; the activity's intent property is not replaced here.
        startDetailViewWithIntent(intent)
    }

    //region backStackPressed
    override fun onBackPressed() {
        if (ARActivity.getInstance() != null) {
            // When the AR activity still exists, back brings it to the front with
            // REORDER_TO_FRONT, and the top fragment is popped 500 ms after that start is issued.
            Handler().postDelayed({
                supportFragmentManager.popBackStackImmediate()
            }, 500)

            val intent = Intent(this, ARActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } else if (supportFragmentManager.backStackEntryCount == 1 &&
                !(supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile &&
                App.instance.preferences.getBoolean("EDITING_PROFILE", false))) {
            // go menu fragment
            findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
            findViewById<View>(R.id.bottom_navigation_divider).visibility = View.VISIBLE

            // With exactly one entry this pop leaves only the root placed by replace (MainMenu or
            // More), which is why the bottom bar and divider were made visible first.
            supportFragmentManager.popBackStackImmediate()

            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)
            // True when the root is More, which means the toolbar must show the cross instead of
            // the burger.
            var isBelownews = false
            if (currentFragment is More) {
                isBelownews = true
                currentFragment.onResume()

            }

            if (currentFragment is DetailFragment) {
                currentFragment.onResume()
            }

            if (currentFragment is MainMenu) {
                // Clicking home has effect only when another item was selected; the listener then
                // swaps in a fresh MainMenu.
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.action_home).performClick()
            }

            // performTransaction hides this toolbar for every screen except MainMenu and More, so
            // it is restored on return to the root.
            findViewById<View>(R.id.toolbar_with_burger).visibility = View.VISIBLE

            //sets toolbar according to last menu item it was in
            if (isBelownews) {
                findViewById<ImageView>(R.id.burger_menu).visibility = View.GONE
                findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.burger_menu).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE
            }

            //dar stop ao banner caso exista
            stopBanners()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            //if user presses back while in Menu
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                // The second press inside the window leaves the activity.
                super.onBackPressed()
            } else {
                Toast.makeText(
                        this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT
                ).show()
                // The first press only arms the two-second window.
                mBackPressed = System.currentTimeMillis()
            }
        } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile &&
                App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
            (supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile).goBack()
        } else {
            // Two or more entries: the framework pops the top one. Fragments are added rather than
            // replaced, so the one revealed stays in the container, and the onResume calls below
            // are made directly for four types.
            super.onBackPressed()

            //PROCESS TO RETURN TO MENU FRAGMENT FROM BELOW NEWS
            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)

            if (currentFragment is DetailFragment) {
                currentFragment.onResume()
            }
            if (currentFragment is TakeAPhoto) {
                currentFragment.onResume()
            }
            if (currentFragment is More) {
                currentFragment.onResume()

            }
            if (currentFragment is SocialFeed) {
                currentFragment.onResume()
            }
            // Assumes a fragment remains in the container after the pop; banner screens restart
            // the rotation and all others stop it.
            if (!Utils.isFragmentWithBanner(currentFragment!!)) {
                stopBanners()
            } else {
                showBanners()
            }
        }
    }
    //endregion backStackPressed

    //region transaction
    fun performTransaction(frag: Fragment) {

        // The transaction is built and committed on a new thread, so it runs later on the main
        // thread; callers that need the result at once use getFragmentById with executePending
        // true.
        Thread(Runnable {
            var transaction: FragmentTransaction = supportFragmentManager.beginTransaction()

            if (frag is TakeAPhoto) {
                // TakeAPhoto and UserProfile entries are named so they can be popped by name;
                // startUserProfileFrag relies on the "UserProfile" name.
                transaction.add(R.id.main_container, frag, "TakeAPhoto")
                transaction.addToBackStack("TakeAPhoto")
            } else if (frag is PhotoGallery) {
                transaction.add(R.id.main_container, frag, "PhotoGallery")
                transaction.addToBackStack(null)
            } else if (frag is UserProfile) {
                transaction.add(R.id.main_container, frag, "UserProfile")
                transaction.addToBackStack("UserProfile")
            } else {
                transaction.add(R.id.main_container, frag)
                transaction.addToBackStack(null)
            }
            // Allowing state loss keeps the commit from throwing when it lands after the activity
            // saved its state.
            transaction.commitAllowingStateLoss()

            // View changes are posted to the UI thread; they may run before the transaction they
            // describe has executed.
            runOnUiThread {

                // The cross is hidden for every screen and then shown again only for More.
                findViewById<ImageView>(R.id.burger_menu_cross).visibility = View.GONE

                if (frag is MainMenu || frag is More) {
                    findViewById<LinearLayout>(R.id.toolbar_with_burger)?.visibility = View.VISIBLE
                    if (frag is More) {
                        findViewById<LinearLayout>(R.id.toolbar_with_burger)?.findViewById<ImageView>(R.id.burger_menu)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.toolbar_with_burger)?.findViewById<ImageView>(R.id.burger_menu_cross)?.visibility = View.VISIBLE
                    }
                } else {
                    findViewById<LinearLayout>(R.id.toolbar_with_burger)?.visibility = View.GONE
                }

                // só removemos o menu do ecrã nos casos em que não queremos mostrar o menu!
                // e não removemos quando estamos nas notícia, restantes botões no menu inferior têm
                // de estar visiveis... isto é a logica inversa do controlo daquilo q é dito
                // no backStackEntryCoun -_-
                val is_artigos = frag is ViewPagerWithListTabLayout && frag.arguments?.getString("INFO_THEME", "") == ARTIGOS_THEME
                // podemos mostrar more por causa das notícias
                if (!(frag is MainMenu || frag is CalendarMain || frag is Roteiro) && !(is_artigos) && frag !is More) {
                    // Detail-type screens hide the bottom bar and divider; they either start the
                    // banner rotation or hide its strip. A form WebviewSimple, for example, hides
                    // both bar and divider.
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.GONE
                    findViewById<View>(R.id.bottom_navigation_divider).visibility = View.GONE
                    if (Utils.isFragmentWithBanner(frag)) {
                        showBanners()
                    } else {
                        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                    }
                } else {
                    // MainMenu, CalendarMain, Roteiro, More and the articles list keep the bar and
                    // never show banners.
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
                    findViewById<View>(R.id.bottom_navigation_divider).visibility = View.VISIBLE
                    stopBanners()
                }
            }
        }).start()
    }
    //endregion transaction

    /**
     * The fragment in the container with this id; executePending first runs the transactions still
     * waiting, such as the ones performTransaction commits.
     */
    fun getFragmentById(id: Int, executePending: Boolean): Fragment? {
        if (executePending)
            supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(id)
    }

    fun createFragment(current: Fragment?, next: Fragment) {
        // Delegates to Utils.createFragment without touching the fragment manager here.
        Utils.createFragment(current, next)
    }

    fun startUserProfileFrag() {
        // Pops the existing "UserProfile" entry and everything above it, so the stack holds at
        // most one profile; when no such entry exists nothing is popped.
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }




    //region onDestroy
    override fun onDestroy() {
        // The two fragments get their onDestroy called directly after the activity's own.
        super.onDestroy()

        val fragmentReplaceable = supportFragmentManager.findFragmentById(R.id.main_container)

        if (fragmentReplaceable is MainMenu) {
            fragmentReplaceable.onDestroy()
        }
        if (fragmentReplaceable is WebviewSimple) {
            fragmentReplaceable.onDestroy()
        }

        // limpar o token
        val preferences = App.instance.preferences
        val editor = preferences.edit()
        // The stored token and its date are removed each time this activity is destroyed.
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.apply()
    }


    //endregion onDestroy

    //region banner 5secs stuff
    override fun onStart() {
        super.onStart()
        // se regressar à raiz de fragmentos reconstroir o banner

        if (supportFragmentManager.backStackEntryCount >= 1) {
            // With an empty back stack the menu is showing and no banner is rebuilt; otherwise the
            // container is assumed non-empty.
            val showFrag = supportFragmentManager.findFragmentById(R.id.main_container)!!
            if (Utils.isFragmentWithBanner(showFrag)) {
                showBanners()
            }
        }
    }


    override fun onStop() {
        // Leaving the activity cancels the rotation so the timer stops posting ticks.
        super.onStop()

        // quando saimos da actividade devemos mandar parar de mostrar pubs
        stopBanners()
    }


    fun showBanners() {
        try {
            // The strip rotates the banner ads; the full-screen ones (banner=false) are LoadingScreen's.
            val pubs = App.instance.database.queryForActivePublicityWithType(true, DBHelper.NO_LIMIT)
            val image = findViewById<ImageButton>(R.id.mainActivityBanner)

            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            // ID_LISTA is shared with the timer; with 3 pubs a stored 3 is reset to 0 so indexing
            // starts in range.
            if (preferences.getInt("ID_LISTA", 0) >= pubs.size) {
                val editor = preferences.edit()
                editor.putInt("ID_LISTA", 0)
                editor.apply()
            }

            // sem pubs próprias, ou com o banner já visível, segue para a publicidade admob
            if (pubs.size == 0 || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.VISIBLE) {
                //get admob publicity
                if (BuildConfig.HAS_ADMOB) {
                    // The AdMob path is taken when there is no own publicity or the strip is
                    // already VISIBLE; stopBanners leaves it INVISIBLE, so a first call after a
                    // stop with pubs present goes to own publicity.
                    findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                    findViewById<View>(R.id.mainActivityBanner).visibility = View.GONE

                    // Create an ad.

                    if (mAdView == null) {
                        // The AdView is created and added once; later calls reuse it until own pubs
                        // destroy it, and it stays hidden until onAdLoaded.
                        mAdView = AdView(this)
                        // SMART_BANNER lets the ad size follow the screen width.
                        mAdView!!.adSize = AdSize.SMART_BANNER

                        mAdView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

                        // Create an ad request.
                        val adRequest = AdRequest.Builder()

                        // Add the AdView to the view hierarchy. The view will have no size
                        // until the ad is loaded.
                        findViewById<LinearLayout>(R.id.mainActivityBannerLayout).addView(mAdView)

                        // The listener decides visibility: the view appears on load and is hidden
                        // when loading fails.
                        mAdView!!.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                mAdView?.visibility = View.VISIBLE
                                Log.e("ADS", "onAdLoaded")
                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                Log.e("ADS", "onAdFailedToLoad errorCode $errorCode")
                                mAdView?.visibility = View.GONE
                            }

                            /**
                             * Called when an ad opens an overlay that covers the screen.
                             */
                            override fun onAdOpened() {
                                Log.e("ADS", "onAdOpened")
                            }

                            /**
                             * Called when an ad is clicked and going to start a new Activity that will leave the app
                             * (e.g. breaking out to the Browser or Maps application).
                             */
                            override fun onAdLeftApplication() {
                                Log.e("ADS", "onAdLeftApplication")
                            }

                            override fun onAdClosed() {
                                Log.e("ADS", "onAdClosed")
                            }
                        }

                        // Start loading the ad.
                        mAdView!!.loadAd(adRequest.build())
                    }
                }

                // The AdMob path never starts the rotation timer.
                return
            }

            findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
            // Own publicity replaces the AdMob view: it is detached from its parent and destroyed
            // so the next AdMob path builds a new one.
            if (BuildConfig.HAS_ADMOB && mAdView != null) {
                (mAdView!!.parent as LinearLayout).removeView(mAdView)
                mAdView!!.destroy()
                mAdView = null
            }
            findViewById<View>(R.id.mainActivityBanner).visibility = View.VISIBLE

            // The pubs list is captured when the timer starts; publicity changed in the database
            // is seen only after stopBanners and a new showBanners.
            if (bannerTimer == null) {
                // cria timer
                bannerTimer = Timer()
                // cria ação
                bannerTimer!!.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            // Ticks arriving while the activity is finishing do nothing.
                            if( !isFinishing ) {//activity is still alive or not
                                var pubIndex = preferences.getInt("ID_LISTA", 0)

                                // The index is read back from preferences on every tick and was
                                // reset to 0 above when it pointed past the list, so
                                // pubs[pubIndex] stays in range while this list is in use.
                                val pub = pubs[pubIndex]
                                Utils.fillPublicity(this@MainActivity, image, pub, false)

                                //increase visualization count
                                pub.numberOfPrints = pub.numberOfPrints + 1
                                App.instance.database.publicityDao.createOrUpdate(pub)

                                val mprefs = preferences.edit()
                                // apply updates the in-memory preferences at once, so the check
                                // below sees the incremented value.
                                mprefs.putInt("WEIGHT_CONTROL", (preferences.getInt("WEIGHT_CONTROL", 0) + 1))
                                mprefs.apply()
                                //if weight is greater, stay on the same pub
                                if (pub.weight <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= pub.weight) {
                                    // After the last pub the index wraps to 0, so with 3 pubs the
                                    // order is 0, 1, 2, 0.
                                    if (pubIndex + 1 < pubs.size) {
                                        val editor = preferences.edit()
                                        editor.putInt("ID_LISTA", pubIndex + 1)
                                        editor.putInt("WEIGHT_CONTROL", 0)
                                        editor.apply()
                                    } else {
                                        val editor = preferences.edit()
                                        editor.putInt("ID_LISTA", 0)
                                        editor.putInt("WEIGHT_CONTROL", 0)
                                        editor.apply()
                                    }
                                }

                                // The listener is set again on every tick, so a click always
                                // counts against the pub currently shown.
                                image.setOnClickListener {

                                    try {
                                        pub.numberOfClicks = pub.numberOfClicks + 1
                                        App.instance.database.publicityDao.createOrUpdate(pub)

                                        if (Utils.canOpenLink(pub.url)) {
                                            var url = pub.url
                                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                url = "http://$url"
                                            val i = Intent(Intent.ACTION_VIEW)
                                            i.data = Uri.parse(url)
                                            startActivity(i)
                                        }


                                    } catch (e: Exception) {
                                        // Any failure while counting the click or opening the link
                                        // is only printed.
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    }
                }, 0, 5000)


        }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * Safe to call when nothing is running: the timer is cancelled only if present.
     */
    fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        if (bannerTimer != null) {
            bannerTimer!!.cancel()
            bannerTimer = null
        }

        // INVISIBLE rather than GONE keeps the strip's space and makes the next showBanners pick
        // own publicity when some exists.
        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.INVISIBLE
        if (BuildConfig.HAS_ADMOB && mAdView != null) {
            // The AdMob view is only hidden here, so a later AdMob path reuses it without a new
            // request.
            mAdView!!.visibility = View.GONE
        }
    }
    //endregion banner 5secs stuff

    //search
    private lateinit var searchAdapter: SearchAdapter
    private fun searchSetUp() {
        // All interest points are loaded once per dialog and filtered in memory as the query
        // changes.
        val data = App
                .instance
                .database
                .interestPointsDao
                .queryForAll()

        val context = this
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val layout = layoutInflater.inflate(R.layout.search_alert_layout, null)
        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(layout)
        val alertDialog = builder.create()
        layout.findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            alertDialog.dismiss()
        }

        // The list starts empty and fills only after text is typed.
        searchAdapter = SearchAdapter(ArrayList(), alertDialog)

        val recyclerView = layout.findViewById<RecyclerView>(R.id.search_list)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = searchAdapter
        recyclerView.layoutManager = layoutManager
        recyclerView.isNestedScrollingEnabled = false
        // This second assignment replaces the layoutManager set just above, so the list uses
        // linearLayoutManager.
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())

        layout.findViewById<SearchView>(R.id.search_bar).setIconifiedByDefault(false)
        layout.findViewById<SearchView>(R.id.search_bar).requestFocus()

        layout.findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting hides the keyboard and then runs the same filtering as typing.
                val inputManager = this@MainActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(layout.windowToken, 0)
                return onQueryTextChange(query)
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                when {
                    newText != null && newText.isNotEmpty() -> {
                        // Case-insensitive substring match on the title: "cas" matches "Cascais".
                        val filteredItems = data.filter {
                            it.title.contains(newText, ignoreCase = true)
                        }
                        when {
                            filteredItems.isEmpty() -> {
                                layout.findViewById<View>(R.id.search_separator).visibility = View.GONE
                            }
                            else -> {
                                layout.findViewById<View>(R.id.search_separator).visibility = View.VISIBLE
                            }
                        }
                        refreshItemList(filteredItems)
                    }
                    else -> {
                        // An empty or null query clears the results and hides the separator.
                        layout.findViewById<View>(R.id.search_separator).visibility = View.GONE
                        refreshItemList(ArrayList())
                    }
                }
                return true
            }
        })
        val displayMetrics = DisplayMetrics()
        val display = App.instance.mainActivity.windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // The dialog takes 90% of each screen dimension: 1080 x 1920 pixels gives 972 x 1728.
        alertDialog.window!!.setLayout((0.9 * width).toInt(), (0.9 * height).toInt())
        alertDialog.setOnShowListener {
            // Focus is requested again once shown, since the request made before show may not
            // reach the window.
            layout.findViewById<SearchView>(R.id.search_bar).requestFocus()
        }
        alertDialog.show()
    }

    private fun refreshItemList(filteredItems: List<InterestPoint>) {
        this.searchAdapter.updateList(filteredItems)
        // The adapter is swapped to the new list and the whole list is redrawn, with no per-item
        // animation.
        this.searchAdapter.notifyDataSetChanged()
    }
}
