package pt.aldalor.cascaiscidade._libraries

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * WebView inside a ViewPager page: while the page is touched the listener is told to stop the
 * pager's swipes, so the page can scroll sideways, and on release to allow them again.
 */
class TouchyWebView : WebView {
    private var listener: ViewPagerListener? = null

    interface ViewPagerListener {
        fun stopPagerSwipe()
        fun allowPagerSwipe()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setListener(listener: ViewPagerListener?) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionMasked keeps pointer index bits from hiding the action.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.stopPagerSwipe()
            // CANCEL is handled too, such as when a parent takes the gesture, so the pager's
            // swipes are not left stopped.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.allowPagerSwipe()
        }
        // The event still reaches the WebView, so scrolling and clicks work as usual.
        return super.onTouchEvent(event)
    }
}
