/*
 * Shows the password as plain text while the touched view is held down, and masks it again when
 * the touch is released.
 */
package pt.aldalor.cascaiscidade.user_profile

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

internal class PasswordVisibilityTouchListener(private val formPass: EditText) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when {
            event.action == MotionEvent.ACTION_UP -> {
                // The cursor position is read before the transformation method is swapped and put
                // back afterwards, so the caret stays where the user left it.
                val selection = formPass.selectionStart
                formPass.transformationMethod = PasswordTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, selection)
                return true
            }
            event.action == MotionEvent.ACTION_DOWN -> {
                val selection = formPass.selectionStart
                formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                Selection.setSelection(formPass.text, selection)
                // Consuming ACTION_DOWN makes this listener receive the later ACTION_UP. Other
                // actions, such as moves, return false.
                return true
            }
            else -> return false
        }
    }
}
