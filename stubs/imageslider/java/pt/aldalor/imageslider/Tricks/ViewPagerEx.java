// Stand-in for the pt.aldalor.imageslider fork's ViewPagerEx (the slider's pager).
package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager used by SliderLayout; a plain androidx ViewPager.
 */
public class ViewPagerEx extends ViewPager {

    /**
     * Page change callbacks, as passed to SliderLayout.addOnPageChangeListener.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
