/*
 * Settings screen that reads and writes the app's shared preferences: it shows the stored distance
 * unit and language, lets the user pick new ones from list dialogs, toggles notifications and can
 * prefetch every image recorded in the database. onCreateView inflates the layout into v, which
 * every later method reads, so it must run before any of them. Picking a unit rewrites the
 * preference and redraws the labels in place, while picking a language clears language-dependent
 * content and restarts through LoadingScreen. The bulk download runs on a background thread and
 * tracks completions through countDownLatch, which is recreated for each run.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.microsoft.appcenter.utils.HandlerUtils

import needle.Needle

import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch

import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.LoadingScreen
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class ConfigurationFragment : Fragment() {
    /**
     * Root view set in onCreateView; the label updates in showSelectedOptions look their views up
     * from it.
     */
    private lateinit var v: View
    private lateinit var theme: String
    /**
     * Rebuilt at the start of each bulk download with one count per image; the Glide callbacks
     * count it down and the background thread waits on it before closing the progress dialog.
     */
    private lateinit var countDownLatch: CountDownLatch

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        v = inflater.inflate(R.layout.configurations_layout, container, false)
        // Throws if the fragment was created without arguments; a missing "theme" key gives an
        // empty title.
        theme = arguments!!.getString("theme", "")
        // Underscores become spaces for the bar title, so "my_profile" shows as "my profile".
        Utils.navigationBar(v, theme.replace("_", " "), App.instance.mainActivity)

        // Labels start from the stored values; showAlertMeasure calls this again after each pick.
        showSelectedOptions()

        v.findViewById<LinearLayout>(R.id.download_everything_btn).setOnClickListener {
            downloadAll()
        }

        v.findViewById<LinearLayout>(R.id.unit_measure_btn).setOnClickListener {
            showAlertMeasure(resources.getString(R.string.unit_measure), resources.getString(R.string.km), resources.getString(R.string.m))
        }

        v.findViewById<LinearLayout>(R.id.language_btn).setOnClickListener {
            showAlertLanguage(resources.getString(R.string.language))
        }

        val notificationSwitch = v.findViewById(pt.aldalor.cascais.R.id.switch_notification) as Switch
        // Notifications count as on until the user switches them off, because the preference
        // defaults to true when it is absent.
        notificationSwitch.isChecked = App.instance.preferences.getBoolean("UseNotifications", true)

        // Each toggle is stored at once, so the stored value follows the switch state; apply()
        // writes to disk in the background.
        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                App.instance.preferences.edit().putBoolean("UseNotifications", true).apply()
            } else {
                App.instance.preferences.edit().putBoolean("UseNotifications", false).apply()
            }

        }

        return v
    }

    /**
     * Reads back what the dialogs store; an unset unit shows as "Km" and an unset language falls
     * back to "pt".
     */
    private fun showSelectedOptions(){
        val measure = App.instance.preferences.getString("Measure", "km")
        val language = App.instance.preferences.getString("Language", "pt")

        v.findViewById<TextView>(R.id.selected_measure).text = measure!!.capitalize()

        val currentLocale = Locale(language)
        // The language is named in that language itself, so "en" shows "English" and "pt" shows
        // "Português".
        v.findViewById<TextView>(R.id.selected_language).text = currentLocale.getDisplayLanguage(currentLocale).capitalize()
    }

    private fun showAlertLanguage(title: String) {
        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setTitle(title)

        // Item positions follow getSupportedLanguages: position 0 stores "pt" and position 1
        // stores "en"; every pick, even of the current language, goes on to the restart below.
        builder.setItems(getSupportedLanguages()) { _, which ->
            when (which) {
                0 -> {
                    App.instance.preferences.edit().putString("Language", "pt").apply()
                }
                1 -> {
                    App.instance.preferences.edit().putString("Language", "en").apply()
                }
            }
            // ChangingLanguage stays true through the restart until Login.startMainActivity
            // removes it.
            App.instance.preferences.edit().putBoolean("ChangingLanguage", true).apply()
            App.instance.preferences.edit().putString("LastTags", "2004-02-11T00:00:00.000Z").apply()
            // The language-dependent content goes, so the restart downloads it in the new language.
            App.instance.backOffice.forgetLanguageDependentContent()
            // The app is re-entered through LoadingScreen and the current MainActivity is
            // finished, so the old screen is not left behind it.
            startActivity(Intent(activity as MainActivity, LoadingScreen::class.java))

            (activity as MainActivity).finish()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Names both languages in the currently stored language, in the order the dialog maps to
     * codes: with "en" stored it gives Portuguese, English; with "pt" it gives Português, Inglês.
     */
    private fun getSupportedLanguages(): Array<String?> {
        val language = App.instance.preferences.getString("Language", "pt")
        val currentLocalePT = Locale("pt")
        val currentLocaleEN = Locale("en")

        return arrayOf(currentLocalePT.getDisplayLanguage(Locale(language)).capitalize(), currentLocaleEN.getDisplayLanguage(Locale(language)).capitalize())
    }

    /**
     * option1 and option2 are only display labels; the stored codes are fixed to "km" at position
     * 0 and "mi" at position 1.
     */
    private fun showAlertMeasure(title: String, option1: String, option2: String) {

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setTitle(title)
        builder.setItems(arrayOf(option1, option2)) { _, which ->
            when (which) {
                0 -> {
                    App.instance.preferences.edit().putString("Measure", "km").apply()
                }
                1 -> {
                    App.instance.preferences.edit().putString("Measure", "mi").apply()
                }
            }
            // Redraws the unit label right away, since this screen stays open after a unit change.
            showSelectedOptions()
        }

        val dialog = builder.create()

        dialog.show()
    }

    private fun downloadAll() {
        // Asks for confirmation first; only the Yes button builds the progress dialog and starts
        // the download.
        val yesNoAlert = AlertDialog.Builder(
            App.instance.mainActivity
        )
            .setMessage(resources.getString(R.string.content_will_be_downloaded))
            .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(R.string.yes)) { _, _ ->

                val inflater = layoutInflater
                val dialogLayout = inflater.inflate(R.layout.loading_view, null)

                val builder = AlertDialog.Builder(App.instance.mainActivity)

                dialogLayout.findViewById<TextView>(R.id.loading_label).setText(resources.getString(R.string.carregar_images))

                val progressBar = dialogLayout.findViewById<ProgressBar>(pt.aldalor.cascais.R.id.loading)

                progressBar.indeterminateDrawable.setTint(Color.BLACK)

                // Not cancelable, so the dialog closes only through the dismiss call after every
                // image has reported back.
                val dialog = builder.setView(dialogLayout).setCancelable(false).create()

                val msg = dialogLayout.findViewById<TextView>(pt.aldalor.cascais.R.id.downloading_progress)

                msg.visibility = View.VISIBLE

                // The work starts once the dialog is on screen, so the progress text exists before
                // the first update reaches it.
                dialog.setOnShowListener {

                    Needle.onBackgroundThread()
                        .execute {

                            // Every image row is queued on each run, regardless of earlier runs.
                            val downloadResults = App.instance.database.imageDao.queryForAll()

                            // Counts down once per image, whether the download succeeds or fails
                            countDownLatch = CountDownLatch(downloadResults.size)

                            // Progress is done/total, with done taken as total minus the latch's
                            // remaining count: with 10 images and 3 callbacks finished the count
                            // is 7 and the text reads "3/10".
                            var downloadMessage = ((downloadResults.size - countDownLatch.count).toString() + "/") + downloadResults.size

                            HandlerUtils.runOnUiThread { msg.text = downloadMessage }

                            downloadResults.forEach {
                                // downloadOnly asks Glide for the file with no view to draw into;
                                // submit() starts each request without blocking, so all of them
                                // run while this thread waits below.
                                Glide.with(this)
                                    .downloadOnly()
                                    .load(it.sourceLink).addListener(object : RequestListener<File> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<File>?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            countDownLatch.countDown()
                                            downloadMessage = ((downloadResults.size - countDownLatch.count).toString() + "/") + downloadResults.size
                                            HandlerUtils.runOnUiThread { msg.text = downloadMessage }

                                            // Returning false leaves Glide's own failure handling
                                            // in place; the latch is already counted down, so a
                                            // failed image still counts toward ending the wait.
                                            return false
                                        }

                                        override fun onResourceReady(
                                            resource: File?,
                                            model: Any?,
                                            target: Target<File>?,
                                            dataSource: DataSource?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            countDownLatch.countDown()
                                            downloadMessage = ((downloadResults.size - countDownLatch.count).toString() + "/") + downloadResults.size
                                            HandlerUtils.runOnUiThread { msg.text = downloadMessage }

                                            return false
                                        }

                                    }).submit()
                            }
                            // Blocks this background thread until every image has succeeded or
                            // failed; with no images the count starts at zero, so this returns at
                            // once and the dialog closes straight away.
                            countDownLatch.await()

                            dialog.dismiss()

                        }

                }

                dialog.show()
            }
            .show()
    }

}
