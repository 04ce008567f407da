/*
 * Host part of the start command (README): Robolectric stands in for the device. It brings up the
 * stand-in back office, opens the launcher activity with the real App class, answers the first-run
 * prompt as a user would, follows the screens the app starts until one stays, then prints that
 * screen's class and visible texts and draws it to target/first-screen.png.
 */
package host

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.LoadingScreen
import stubs.backoffice.BackOfficeServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        lateinit var server: BackOfficeServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BackOfficeServer.start(0)
            pointAppAt(server)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /** The settings that point the app's hosts at the stand-in back office. */
        fun pointAppAt(server: BackOfficeServer) {
            val host = server.baseUrl().removeSuffix("api/v1/")
            System.setProperty("backoffice.url", server.baseUrl())
            System.setProperty("twitter.api.url", host + "twitter/")
            System.setProperty("youtube.api.url", host + "youtube/v3/")
            System.setProperty("youtube.thumbnail.url", host + "youtube/vi/")
            System.setProperty("connectivity.probe.url", host + "generate_204")
        }

        /** Runs the app from the launcher until a screen stays for a few seconds, and returns it. */
        fun runToFirstScreen(): Activity {
            var activity: Activity = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
            var quiet = 0
            val end = System.currentTimeMillis() + 60_000
            while (quiet < 30 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
                val dialog = ShadowDialog.getLatestDialog()
                if (dialog is AlertDialog && dialog.isShowing) dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                val next = shadowOf(activity).nextStartedActivity
                if (next?.component != null) {
                    @Suppress("UNCHECKED_CAST")
                    activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                    quiet = 0
                } else if (activity !is LoadingScreen) {
                    quiet++
                }
            }
            return activity
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }

    @Test
    fun start() {
        val activity = runToFirstScreen()
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.name)
        visibleTexts(root).forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/first-screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + png.absolutePath)
    }
}
