package pt.aldalor.cascaiscidade.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult

/**
 * Loads the newest page of a timeline and hands it to the callback.
 */
class TimelineDelegate<T>(private val timeline: Timeline<T>) {

    fun refresh(callback: Callback<TimelineResult<T>>) {
        // A null cursor asks for the first page, which holds the newest items.
        timeline.next(null, callback)
    }
}
