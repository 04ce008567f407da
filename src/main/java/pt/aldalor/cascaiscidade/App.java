/*
 * Sets up the process-wide state in onCreate. It stores itself in a static field, opens the
 * private preferences, builds the Backend from them, and then starts the analytics, Facebook,
 * Firebase and Twitter SDKs. Screens later reach the database and back office through Backend by
 * way of getInstance.
 */
package pt.aldalor.cascaiscidade;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;

import pt.aldalor.backend.Backend;
import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.services.BackOffice;

/**
 * The application: keeps the one SharedPreferences, database and back office that every screen
 * shares, and starts the SDKs the screens use.
 */
public class App extends Application {

    /**
     * Stays null until onCreate runs, and both getInstance methods return this same field.
     */
    public static App instance;

    private SharedPreferences preferences;
    private Backend backend;
    private MainActivity mainActivity;

    public static App getInstance() {
        return instance;
    }

    /**
     * Java callers reach the instance as App.Companion.getInstance().
     */
    public static final class Companion {
        public static App getInstance() {
            return instance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so everything that runs afterwards in the process gets this
        // app from getInstance.
        instance = this;
        preferences = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        // The backend needs the preferences opened on the line above, so those two steps stay in
        // this order.
        backend = new Backend(this, preferences);
        AppCenter.start(this, getString(R.string.appcenter_secret), Analytics.class);
        FacebookSdk.sdkInitialize(this);
        FirebaseApp.initializeApp(this);
        com.twitter.sdk.android.core.Twitter.initialize(this);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public DBHelper getDatabase() {
        // backend is null until onCreate, so calling this earlier throws a NullPointerException.
        return backend.getDatabase();
    }

    public BackOffice getBackOffice() {
        return backend.getBackOffice();
    }

    public MainActivity getMainActivity() {
        // Null until a MainActivity registers itself through setMainActivity.
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
