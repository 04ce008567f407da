package pt.aldalor.cascaiscidade.social_networks.youtube

import java.io.Serializable

/**
 * One video of a YouTube channel or playlist, as read by FetchVideos.
 */
class VideoItem : Serializable {
    /**
     * Every field must stay serializable for the class to serialize.
     */
    var idVideo: String? = null
    var name: String? = null
    var date: String? = null
    var description: String? = null
    var thumbnail: String? = null
}
