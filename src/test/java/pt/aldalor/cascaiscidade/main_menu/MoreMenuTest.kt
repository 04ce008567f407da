/*
 * Opens the burger menu after a sync, reads each row's label from the adapter, and checks the
 * fixed rows on both sides of one unchecked slot. It then taps a synced menu row and checks that
 * the simple web page it opens shows that row's title and loads its address.
 */
package pt.aldalor.cascaiscidade.main_menu

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.WebviewSimple

/** J9: the burger menu with its fixed rows and the dynamic menus of the last sync. */
@RunWith(RobolectricTestRunner::class)
class MoreMenuTest : AppJobTest() {

    @Test
    fun burgerListsTheMenusAndADynamicMenuOpensItsPage() {
        sync()
        val activity = main()
        activity.findViewById<View>(R.id.burger_menu).performClick()
        idle()
        val more = shown() as More
        val list = more.listView
        // Each row comes from getView with no recycled view, so it is a fresh view that never
        // needs a layout pass.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val labels = rows.map { it.findViewById<android.widget.TextView>(R.id.left_button).text.toString() }
        assertEquals(listOf("Desafios", "Locais", "Mapa", "Imagens 360"), labels.take(4))
        // There are four labels before the skipped index 4 and four after it, so this assert also
        // fixes the menu at exactly nine rows.
        assertEquals(listOf("Bilhetes", "Transportes", "Configurações", "Sobre"), labels.drop(5))

        rows[labels.indexOf("Bilhetes")].findViewById<View>(R.id.button_container).performClick()
        idle()
        val page = shown() as WebviewSimple
        assertTrue(texts(page.requireView()).toString(), texts(page.requireView()).contains("BILHETES"))
        assertEquals("https://example.org/bilhetes", shadowOf(page.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
