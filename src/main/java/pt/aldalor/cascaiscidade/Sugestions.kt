/*
 * Shows a suggestion form, prefilled with the stored user name, and on submit opens an e-mail
 * chooser carrying the name and suggestion. submitForm starts the chooser with request code 321,
 * and onActivityResult matches that code to leave the screen.
 */
package pt.aldalor.cascaiscidade

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

class Sugestions : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.sugestions, container, false)

        Utils.run {
            // Utils.run puts Utils in scope so its navigationBar extension can be called on the
            // inflated view; the fragment must already be attached to an activity.
            v.navigationBar(getString(R.string.sugestoes_label), activity!!)
        }

        v.findViewById<View>(R.id.submit).setOnClickListener {
            submitForm(v)
        }

        // Prefill the name field with the stored user name
        val pref = App.getInstance().preferences
        val name = pref.getString("Username", "")
        // A missing key yields the empty-string default, so the field is filled only when a
        // non-empty name was saved.
        if (name != "") {
            v.findViewById<EditText>(R.id.nomeEdit).setText(pref.getString("Username", ""))
        }

        return v
    }

    private fun submitForm(v: View) {
        val name = v.findViewById<EditText>(R.id.nomeEdit).text.toString()
        val sug = v.findViewById<EditText>(R.id.sugestaoEdit).text.toString()

        // Both fields need at least one character; text of only spaces still passes.
        if (name.isNotEmpty() && sug.isNotEmpty()) {
            val body = "${getString(R.string.form_name)}: $name\n\n${getString(R.string.sugestion_label)}: $sug"
            // The recipient is read from preferences, with a fixed fallback address when the key
            // is absent.
            val sendto = App.getInstance().preferences.getString("PARAMS_EMAILPARAM", "suggestions@mailbox.example")
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.sugestion_label)} ${getString(R.string.app_name)}")
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mailto
            // links.
            emailIntent.data = Uri.parse("mailto:${sendto!!}")

            val imm: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before the chooser covers the form.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            // 321: request code for the e-mail chooser
            startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send_email)), 321)
        } else {
            Toast.makeText(activity, getString(R.string.fill_form), Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("result","$requestCode, $resultCode")
        // Every result code, cancel included, closes the form once the chooser returns.
        if (requestCode == 321) {
            activity!!.onBackPressed()
        }
    }
}
