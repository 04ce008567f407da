/*
 * Adds nothing to ViewPager. The two constructors let it be created in code or inflated from
 * layout XML.
 */
package pt.aldalor.cascaiscidade._libraries

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager used by the tabbed lists (ViewPagerWithListTabLayout).
 */
class MagicViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
