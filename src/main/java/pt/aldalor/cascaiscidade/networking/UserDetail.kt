/*
 * Shows a user's profile from the fragment's arguments together with a QR code holding the same
 * data as a vCard. onCreateView reads the strings under "nome", "empresa", "cargo", "foto",
 * "email" and "telefone", writes the non-null ones into text views and loads the photo. It then
 * builds the card from what the views display, so a missing argument gives an empty property line.
 * The image comes from Utils.createQRCode, and QRreader reads cards of this shape.
 */
package pt.aldalor.cascaiscidade.networking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.WriterException
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class UserDetail : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.user_detail, container, false)

        // The fragment must be created with an arguments bundle; without one this throws.
        val args = arguments!!
        val nome = args.getString("nome")
        val empresa = args.getString("empresa")
        val cargo = args.getString("cargo")
        val foto = args.getString("foto")
        val email = args.getString("email")
        val telefone = args.getString("telefone")

        val username = root.findViewById<TextView>(R.id.username)
        if (nome != null) {
            username.text = nome
        }

        val empresaD = root.findViewById<TextView>(R.id.empresa)
        if (empresa != null) {
            empresaD.text = empresa
        }
        val cargoD = root.findViewById<TextView>(R.id.cargo)
        if (cargo != null) {
            cargoD.text = cargo
        }
        val emailD = root.findViewById<TextView>(R.id.email)
        if (email != null) {
            emailD.text = email
        }
        val phoneD = root.findViewById<TextView>(R.id.phoneNumber)
        if (telefone != null) {
            // The literal text "null" is skipped as well, which keeps it out of the phone view and
            // so out of the card's TEL line.
            if (telefone != "null") {
                phoneD.text = telefone
            }
        }

        //navigation bar
        val title = getString(R.string.menu_perfil)
        Utils.navigationBar(root, title, activity!!)

        //show photo
        Glide.with(this).load(foto).apply(RequestOptions.circleCropTransform()).into(root.findViewById<ImageView>(R.id.userphoto))

        //qr code with the user's contact card
        val shareBody ="BEGIN:VCARD\n" +
                "VERSION:3.0\n" +
                "N:" + username.text.toString() + "\n" +
                "TEL:" + phoneD.text.toString() + "\n" +
                "EMAIL:" + emailD .text.toString() + "\n" +
                "TITLE:" + cargoD.text.toString() + "\n" +
                "ORG:" + empresaD.text.toString() + "\n" +
                "END:VCARD"
        // N carries the whole name with no separators, so a reader takes it all as the family
        // name: "N:Ana Silva" is shown by QRreader as "Ana Silva".
        val qrCodeImageView = root.findViewById<ImageView>(R.id.qr_code)
        try {
            qrCodeImageView.setImageBitmap(Utils.createQRCode(shareBody,activity!!))

        } catch (e: WriterException) {
            // A failed encoding is only logged, leaving the QR view without an image.
            e.printStackTrace()
        }


        return root

    }
}
