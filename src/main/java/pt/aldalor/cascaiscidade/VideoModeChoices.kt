package pt.aldalor.cascaiscidade

/**
 * Choices of the video mode dialog (Utils.startYoutubeWithFullscreenOption): 0 normal mode, 1
 * fullscreen mode.
 */
val videoModeChoices: Array<CharSequence>
    get() = arrayOf(
        App.instance.getString(R.string.video_mode_normal),
        App.instance.getString(R.string.video_mode_fullscreen)
    )
