/*
 * Holds RecyclerView item decorations that space cards from dimension resources read through the
 * App's main activity. TopDownCardList spaces a vertical list, and LeftRightCardList spaces a
 * horizontal one with outer margins on the first and last cards.
 */
package pt.aldalor.cascaiscidade.lists.small_rows_list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R

class CardViewUtils {

    companion object {

        class TopDownCardList : RecyclerView.ItemDecoration() {

            /**
             * Read once when the decoration is built, so the App's main activity must already
             * exist at that point.
             */
            private val spaceHeight = App.instance.mainActivity.resources.getDimension(R.dimen.cardview_vertical_margin).toInt()

            override fun getItemOffsets(outRect: Rect, view: View,
                                        parent: RecyclerView, state: RecyclerView.State) {
                with(outRect) {
                    left = 0
                    top = 0
                    right = 0
                    // The last item gets horizontal_margin below it to close the list; every other
                    // item gets the cached vertical card margin.
                    bottom = if (parent.getChildAdapterPosition(view) == state.itemCount - 1) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else spaceHeight
                }
            }
        }

        class LeftRightCardList : RecyclerView.ItemDecoration() {

            private val spaceWidth = App.instance.mainActivity.resources.getDimension(R.dimen.small_margin).toInt()
            override fun getItemOffsets(outRect: Rect, view: View,
                                        parent: RecyclerView, state: RecyclerView.State) {
                with(outRect) {
                    // With three items at positions 0, 1 and 2, the left offsets are
                    // horizontal_margin, 0, 0 and the right offsets are small_margin,
                    // small_margin, horizontal_margin.
                    left = if (parent.getChildAdapterPosition(view) == 0) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else 0
                    right = if (parent.getChildAdapterPosition(view) == state.itemCount - 1) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else spaceWidth
                    top = 0
                    bottom = 0
                }
            }
        }
    }
}
