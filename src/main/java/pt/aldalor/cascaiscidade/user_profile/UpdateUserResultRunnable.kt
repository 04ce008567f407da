/*
 * Applies the update-user result on the UI thread. A null response counts as success: the form
 * leaves edit mode, the display texts take the edited values, the editing flag in preferences is
 * cleared, the vCard QR code is rebuilt and both photos are reloaded. Any other response opens a
 * dialog that offers to retry the same update or go back.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import com.google.zxing.WriterException
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

class UpdateUserResultRunnable(private val listener : UpdateUserListener, private  val response: Any?) : Runnable {
    override fun run() {
        // The login buttons are re-enabled first, whatever the outcome.
        listener.profile.enableDisableLoginsButton(listener.profile.rootView,true)
        if (response == null) {
            listener.username.visibility = View.VISIBLE
            listener.usernameEdit.visibility = View.GONE
            listener.email.visibility = View.VISIBLE
            listener.emailEdit.visibility = View.GONE
            listener.phoneNumber.visibility = View.VISIBLE
            listener.phoneNumberEdit.visibility = View.GONE
            listener.userPhoto.visibility = View.VISIBLE
            listener.userPhotoEdit.visibility = View.GONE
            listener.logoutButton.text = listener.profile.resources.getString(R.string.logout)
            listener.editButton.text =  listener.profile.getString(R.string.edit_information)
            // The texts are copied from the edit fields here because the vCard below reads the
            // display views, so this step must come first.
            listener.username.text = listener.usernameEdit.text
            listener.email.text = listener.emailEdit.text
            listener.phoneNumber.text = listener.phoneNumberEdit.text

            val sharedPreferencesEdit: SharedPreferences.Editor = listener.profile.preferences.edit()
            // Clears the EDITING_PROFILE flag; apply writes the change asynchronously.
            sharedPreferencesEdit.putBoolean("EDITING_PROFILE", false)
            sharedPreferencesEdit.apply()

            // For example, username u, phone 1 and email e give the lines BEGIN:VCARD,
            // VERSION:3.0, N:u, TEL:1, EMAIL:e and END:VCARD.
            val vCard = "BEGIN:VCARD\nVERSION:3.0\nN:${listener.username.text}" +
                    "\nTEL:${listener.phoneNumber.text}" +
                    "\nEMAIL:${listener.email.text}" +
                    "\nEND:VCARD"

            // The QR image is set only if the activity layout has a qr_code view. An encoding
            // failure is printed and leaves the previous image in place.
            listener.profile.activity!!.findViewById<ImageView>(R.id.qr_code)?.also {
                try {
                    it.setImageBitmap(Utils.createQRCode(vCard, listener.profile.activity!!))
                } catch (e: WriterException) {
                    e.printStackTrace()
                }
            }
            listener.profile.fetchUserPicture(listener.userPhoto)
            listener.profile.fetchUserPicture(listener.userPhotoEdit)
        } else {
            AlertDialog.Builder(listener.profile.activity).run {
                setMessage(listener.profile.getString(R.string.no_update))
                setTitle(listener.profile.getString(R.string.warning))
                setPositiveButton(
                    listener.profile.getString(R.string.try_again),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Retry runs updateUser again with the same views, including the
                            // nullable trace switch, so the edited values are submitted again as
                            // they are.
                            listener.profile.updateUser(
                                listener.editButton,
                                listener.logoutButton,
                                listener.userPhoto,
                                listener.userPhotoEdit,
                                listener.username,
                                listener.usernameEdit,
                                listener.email,
                                listener.emailEdit,
                                listener.phoneNumber,
                                listener.phoneNumberEdit,
                                listener.traceStatus,
                                listener.traceStatusLayout,
                                listener.traceEdit
                            )
                        }
                    })
                setNegativeButton(
                    listener.profile.getString(R.string.cancelar),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Cancel leaves the screen through goBack instead of switching the
                            // form back to display mode.
                            listener.profile.goBack()
                        }
                    })
                // Because the dialog is not cancellable, the back button and outside touches
                // cannot close it, so the user must choose one of the two buttons.
                setCancelable(false)
                show()
            }
        }
    }
}
