/*
 * Shared formatting patterns, the font asset path, and numeric codes used across the app. These
 * cover update levels, result actions, ad kinds, permission request codes and the Play Services
 * resolution request.
 */
package pt.aldalor.cascaiscidade

import java.text.SimpleDateFormat
import java.util.Locale

internal val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
internal val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

val FONT_PATH = "font/helveticaneuelight.ttf"
internal val PAGER_INDICATOR_SIZE = 6
val MAX_DOTS_SLIDER = 5
val MAX_OPACITY_TOP_BAR = 0.0F
val MAX_VISIBILITY_TOP_BAR = 1.0F
/**
 * 3145728 is 3 * 1024 * 1024, so this is three mebibytes in bytes.
 */
val MB_3 = 3145728
val YOUTUBE_DEV_KEY = "YOUR_YOUTUBE_API_KEY"
val UPDATE_DISABLED = 0
val UPDATE_NORMAL = 1
val UPDATE_CRITICAL = 2
val UPDATE_CRITICAL_FORCE = 3
var BACK_WITH_OK = 0
var FINISH_WITH_OK = 1
var DO_NOTHING = -1
val PUB_BANNER = 1
val PUB_INTERSTITIAL = 2
/**
 * Request codes 122 to 128 are all distinct, so a permission result can be matched back to the
 * request that asked for it.
 */
val PHOTO_PERMISSIONS = 122
val TAKE_PHOTO_PERMISSIONS = 123
val CALENDAR_PERMISSIONS = 124
val LOCATION_PERMISSIONS = 125
val STORAGE_PERMISSIONS = 126
val GALLERY_PERMISSIONS = 127
val AR_PERMISSIONS = 128
internal val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
