/*
 * Hides the view with GONE once the animation ends, so it stops taking layout space; start and
 * repeat do nothing.
 */
package pt.aldalor.cascaiscidade

import android.view.View
import android.view.animation.Animation

class SlideUpAnimationListener(private val view: View) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        view.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animation?) {
    }
}
