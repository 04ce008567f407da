/*
 * Scans a QR code with the camera, reads it as a vCard and offers to save it as a phone contact.
 * The scanner view is created in onCreate, started with this activity as its result handler in
 * onResume and stopped in onPause, and each decoded text goes through handleResult to
 * showQrContent. That method copies the card's first organization, phone, email and title into
 * fields and shows them in a dialog. The dialog's positive button passes them to the system
 * insert-contact screen, after which the startActivityForResult override closes this activity;
 * text that holds no card gets an error dialog whose button finishes it.
 */
package pt.aldalor.cascaiscidade.networking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.Result
import ezvcard.Ezvcard
import ezvcard.VCard
import me.dm7.barcodescanner.zxing.ZXingScannerView
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade._libraries.ContextWrapper
import java.util.Locale

class QRreader : Activity(), ZXingScannerView.ResultHandler {
    /**
     * Created in onCreate and dereferenced with !! in onResume and onPause, so those callbacks
     * rely on onCreate having run first.
     */
    private var mScannerView: ZXingScannerView? = null
    /**
     * These hold the first value of each card property so the add-contact button's lambda can put
     * them into the insert intent after showQrContent has returned; moradaS is a constant empty
     * string sent as the postal address.
     */
    private var empresaS = ""
    private var numeroS = ""
    private var emailS = ""
    private val moradaS = ""
    private var cargoS = ""

    override fun attachBaseContext(newBase: Context) {
        // Applies the language saved under the "Language" preference, defaulting to "pt", before
        // any resources are read, so the dialog strings follow the app's chosen language.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        super.onCreate(state)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
    }

    public override fun onResume() {
        super.onResume()
        Log.e("qrdcode", "onresume called")
        // The handler is set before the camera starts so the first decoded frame is delivered to
        // handleResult.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
        mScannerView!!.setFlash(false)
        mScannerView!!.setAutoFocus(true)
    }

    override fun onPause() {
        super.onPause()
        // Releasing the camera here frees it while another screen, such as the contacts app, is in
        // front; onResume opens it again.
        mScannerView!!.stopCamera()
        Log.e("onpause", "qrcode pause")
    }


    /**
     * Called by the scanner with the decoded text; any QR content is passed on, and the barcode
     * format is only logged.
     */
    override fun handleResult(rawResult: Result) {
        Log.e("handler", rawResult.text)
        Log.e("handler", rawResult.barcodeFormat.toString())
        val message = rawResult.text
        showQrContent(message)
    }

    private fun showQrContent(message: String) {
        Log.e("message", message)
        // first() gives the first card found in the text, or null when the text holds none, which
        // selects the error dialog below; a plain web address, for example, yields no card.
        val vcard: VCard? = Ezvcard.parse(message).first()
        if (vcard != null) {
            val dialogView = layoutInflater.inflate(R.layout.show_qr_contents, null)
            val usernameD: TextView = dialogView.findViewById(R.id.username)
            val empresaD: TextView = dialogView.findViewById(R.id.empresa)
            val cargoD: TextView = dialogView.findViewById(R.id.cargo)
            val emailD: TextView = dialogView.findViewById(R.id.email)
            val numberD: TextView = dialogView.findViewById(R.id.phoneNumber)

            // A card without a structured name (N) shows its formatted name (FN).
            val name = vcard.structuredName?.family ?: vcard.formattedName?.value

            usernameD.text = name
            // Only the first ORG value is used, so a card with "ORG:Acme;Sales" shows just "Acme".
            if (vcard.organization != null && vcard.organization.values.isNotEmpty()) {
                empresaS = vcard.organization.values[0]
                empresaD.text = empresaS
                empresaD.visibility = View.VISIBLE
            }
            // Phone, email and title each take the first entry of their list and are written to
            // the view and made visible only when that entry is non-empty; otherwise the view is
            // left untouched.
            if (vcard.telephoneNumbers.size > 0) {
                numeroS = vcard.telephoneNumbers[0].text
                if (numeroS != "") {
                    numberD.text = numeroS
                    numberD.visibility = View.VISIBLE
                }
            }
            if (vcard.emails.size > 0) {
                emailS = vcard.emails[0].value
                if (emailS != ""){
                    emailD.text = emailS
                    emailD.visibility = View.VISIBLE
                }
            }
            if (vcard.titles.size > 0) {
                cargoS = vcard.titles[0].value
                if (cargoS != ""){
                    cargoD.text = cargoS
                    cargoD.visibility = View.VISIBLE
                }
            }
            // The dialog is built on a wrapper carrying the app theme, so it takes that theme's
            // styling.
            var contextThemeWrapper =
                    ContextThemeWrapper(this, R.style.AppTheme)
            // Build the alert dialog
            val dialogBuilder = AlertDialog.Builder(contextThemeWrapper)
            dialogBuilder.setView(dialogView)
            // Opens the system insert-contact screen prefilled with the card's values; request
            // code 111 is the one the startActivityForResult override checks.
            dialogBuilder.setPositiveButton(getString(R.string.addContact)) { _, _ ->
                val contactIntent = Intent(ContactsContract.Intents.Insert.ACTION)
                contactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
                contactIntent
                        .putExtra(ContactsContract.Intents.Insert.NAME, name).putExtra(ContactsContract.Intents.Insert.COMPANY, empresaS)
                        .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, cargoS).putExtra(ContactsContract.Intents.Insert.PHONE, numeroS)
                        .putExtra(ContactsContract.Intents.Insert.EMAIL, emailS).putExtra(ContactsContract.Intents.Insert.POSTAL, moradaS)
                        .putExtra(ContactsContract.Intents.Insert.NOTES, "")
                startActivityForResult(contactIntent,111)
            }

            // Cancelling here, like OK in the error dialog, finishes the activity and ends the
            // scan.
            dialogBuilder.setNegativeButton(getString(R.string.cancelar)) { _, _ ->
                finish()
            }
            val dialog = dialogBuilder.create()
            dialog.show()
        } else {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(getString(R.string.invalid_qr_code))
            dialogBuilder.setNeutralButton(getString(R.string.ok)) { _, _ ->
                finish()
            }
            val dialog = dialogBuilder.create()
            dialog.show()

        }
    }

    /**
     * The target is launched first, then onBackPressed runs for request code 111, so the scanner
     * is closed behind the contact screen instead of being resumed when the user returns.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        if (requestCode == 111) {
            onBackPressed()
        }
    }
}
