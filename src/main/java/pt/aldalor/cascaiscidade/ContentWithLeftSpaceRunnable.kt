/*
 * Sizes a view to fill the screen height left after removing the bottom navigation, slider, tab
 * layout and status bar, but never below its parent LinearLayout's minimum height.
 */
package pt.aldalor.cascaiscidade

import android.util.Log
import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * The two IntRef heights are read only when run executes, so values written into them after
 * construction are used.
 */
class ContentWithLeftSpaceRunnable(private val screenHeight: Int, private val bottomNavHeight: Ref.IntRef,
                                   private val sliderHeight: Int, private val tabLayoutHeight: Int, private val statusHeight: Ref.IntRef,
                                   private val view: View
                                   ) : Runnable {
    override fun run() {
        try {
            val heightOfView = screenHeight - bottomNavHeight.element - sliderHeight - tabLayoutHeight - statusHeight.element
            val minimumHeight = (view.parent as LinearLayout).minimumHeight
            Log.e("View", "minimumHeight: $minimumHeight statusHeight: ${statusHeight.element} bottomNav: ${bottomNavHeight.element} sliderHeight: $sliderHeight tabLayoutHeight: $tabLayoutHeight heightOfView: $heightOfView")
            // Example: 1920 - 120 - 600 - 100 - 60 gives 1040; with a parent minimum of 1200, 1200
            // is used.
            val layoutHeight = if (heightOfView < minimumHeight)
                minimumHeight
            else
                heightOfView
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight)
            view.layoutParams = layoutParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
