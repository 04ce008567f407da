/*
 * Opens the networking screen from the home button and checks its two entry points. The attendee
 * list refuses guests with a dialog. After logIn() it lists one user, whose row can dial the phone
 * and open a profile with a QR code. The QR reader starts as its own activity and is fed scan
 * results through handleResult. It must show each vCard's fields in a dialog whose positive button
 * starts a new-contact intent. Each call to networking() goes through main() again.
 */
package pt.aldalor.cascaiscidade.networking

import android.Manifest
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R

/** J33: networking, from the home's networking button. */
@RunWith(RobolectricTestRunner::class)
class NetworkingTest : AppJobTest() {

    private fun networking(): MainActivity {
        val activity = main()
        activity.findViewById<View>(R.id.networking_button).performClick()
        idle()
        return activity
    }

    @Test
    fun attendeeListNeedsLoginAndOpensAUserCard() {
        var activity = networking()
        shown()!!.requireView().findViewById<View>(R.id.rede).performClick()
        // Without a login, the tap opens a dialog with the no_login message instead of the list.
        assertEquals(activity.getString(R.string.no_login), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        logIn()
        activity = networking()
        shown()!!.requireView().findViewById<View>(R.id.rede).performClick()
        // A longer idle lets the list load before it is read.
        idle(2000)
        val list = (shown() as NetworkingList).listView
        // Items are read through getItem as User objects, so the adapter must hold User instances.
        assertEquals(listOf("Carla Dias"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as User).name })

        // getView with no recycled view builds a row without laying out the list, so its buttons
        // are clicked directly.
        val row = list.adapter.getView(0, null, list)
        row.findViewById<View>(R.id.call_bt).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+351 910 000 003", dial.dataString)

        row.findViewById<View>(R.id.perfis_bt).performClick()
        idle()
        val detail = (shown() as UserDetail).requireView()
        assertTrue(texts(detail).toString(), texts(detail).containsAll(listOf("Carla Dias", "carla@example.com", "+351 910 000 003")))
        assertNotNull(detail.findViewById<ImageView>(R.id.qr_code).drawable)
    }

    @Test
    fun qrReaderReadsAVCardIntoANewContact() {
        // Camera and storage permissions are granted up front, with the newer media permission
        // given by its string name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
        val activity = networking()
        shown()!!.requireView().findViewById<View>(R.id.qrcode).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QRreader::class.java.name, started.component!!.className)

        // The reader is built from the intent the networking screen started, and scan results go
        // straight to handleResult with no camera in use.
        val reader = Robolectric.buildActivity(QRreader::class.java, started).setup().get()
        val card = "BEGIN:VCARD\nVERSION:3.0\nN:Carla Dias\nTEL:+351 910 000 003\nEMAIL:carla@example.com\nTITLE:Guia\nORG:Turismo\nEND:VCARD"
        // Result takes the text with no raw bytes and no result points; only the text and the QR
        // format matter here.
        reader.handleResult(Result(card, null, null, BarcodeFormat.QR_CODE))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val shownTexts = texts(dialog.window!!.decorView)
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf("Carla Dias", "Turismo", "Guia", "carla@example.com", "+351 910 000 003")))

        // The positive button turns the shown card into a contacts insert intent, started from the
        // reader rather than the main activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val insert = shadowOf(reader).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.action)
        assertEquals("Carla Dias", insert.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("Turismo", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY))
        assertEquals("+351 910 000 003", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))

        // the card this app makes (UserDetail) has an empty company and title
        val own = "BEGIN:VCARD\nVERSION:3.0\nN:Ana Silva\nTEL:+351 910 000 001\nEMAIL:ana@example.com\nTITLE:\nORG:\nEND:VCARD"
        reader.handleResult(Result(own, null, null, BarcodeFormat.QR_CODE))
        idle()
        val ownTexts = texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        // Empty TITLE and ORG lines must not leave the previous card's company in the new dialog.
        assertTrue(ownTexts.toString(), ownTexts.containsAll(listOf("Ana Silva", "ana@example.com")) && "Turismo" !in ownTexts)

        // a vCard 4.0 needs no structured name (N), only the formatted one (FN)
        reader.handleResult(Result("BEGIN:VCARD\nVERSION:4.0\nFN:Rui Costa\nEMAIL:rui@example.com\nEND:VCARD", null, null, BarcodeFormat.QR_CODE))
        idle()
        val fnTexts = texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        assertTrue(fnTexts.toString(), fnTexts.containsAll(listOf("Rui Costa", "rui@example.com")))
    }
}
