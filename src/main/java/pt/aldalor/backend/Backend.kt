/*
 * Bundles the app's context and shared preferences for the back-office code. It builds one
 * BackOffice that reads both through this object, hands out the database helper on each read, and
 * offers month names and the installed version code.
 */
package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

/**
 * Gives access to the back office, the database and the shared preferences
 */
class Backend
/**
 * @param context     the applications context
 * @param preferences the SharedPreferences where we store information
 */
(val context: Context, val preferences: SharedPreferences) {
    val backOffice: BackOffice

    val database: DBHelper
        get() = DBHelper.getHelper(context, preferences)

    // BackOffice reads context, preferences, database and versionCode from this object while it is
    // being built. That works here because context and preferences are constructor properties that
    // are already set, and the other two are getters.
    init {
        backOffice = BackOffice(this)
    }

    // Takes a month from 1 to 12, so 3 gives the marco string. Any other number, such as 0 or 13,
    // gives an empty string.
    fun getMonth(month: Int): String {
        when (month) {
            1 -> return context.resources.getString(R.string.janeiro)
            2 -> return context.resources.getString(R.string.fevereiro)
            3 -> return context.resources.getString(R.string.marco)
            4 -> return context.resources.getString(R.string.abril)
            5 -> return context.resources.getString(R.string.maio)
            6 -> return context.resources.getString(R.string.junho)
            7 -> return context.resources.getString(R.string.julho)
            8 -> return context.resources.getString(R.string.agosto)
            9 -> return context.resources.getString(R.string.setembro)
            10 -> return context.resources.getString(R.string.outubro)
            11 -> return context.resources.getString(R.string.novembro)
            12 -> return context.resources.getString(R.string.dezembro)
            else -> return ""
        }
    }

    val versionCode: Int
        get() {
            // Falls back to 1 when the package manager can't find this app's own package.
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return 1
            }

        }

    companion object {
        val METERS_TO_MILES = 1600
    }
}
