/*
 * Adds nothing to RecyclerView. The constructors cover creation in code and inflation from a
 * layout.
 */
package pt.aldalor.cascaiscidade._libraries

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView of the notifications history.
 */
class RecyclerViewEmptySupport : RecyclerView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
