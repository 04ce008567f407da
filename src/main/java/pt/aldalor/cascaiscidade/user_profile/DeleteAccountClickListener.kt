/*
 * Asks for a yes/no confirmation before the account is deleted. The yes button goes to
 * DeleteConfirmClickListener, which reaches the profile fragment through this listener's profile
 * field.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.app.AlertDialog
import android.view.View
import pt.aldalor.cascaiscidade.R

class DeleteAccountClickListener(val profile: UserProfile) : View.OnClickListener {
        override fun onClick(v: View) {
            AlertDialog.Builder(profile.requireActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.confirm_delete_account)
                .setPositiveButton(R.string.yes,
                    DeleteConfirmClickListener(this)
                )
                .setNegativeButton(R.string.no, null).show()
        }
    }
