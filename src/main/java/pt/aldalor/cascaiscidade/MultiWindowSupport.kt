package pt.aldalor.cascaiscidade

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * Dialog windows in multi-window mode: the dialog is sized to the activity's own window instead of
 * the whole screen.
 */
object MultiWindowSupport {
    fun setMode(params: WindowManager.LayoutParams, activity: Activity) {
        // isInMultiWindowMode exists from API 24. On older versions the width is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            // 90% of the activity window, so a width of 720 px gives 648.
            params.width = (activity.window.decorView.width * 0.9).toInt()
        }
    }
}
