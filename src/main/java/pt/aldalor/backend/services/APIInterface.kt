/*
 * Declares the back office's HTTP endpoints for Retrofit and the Gson classes their bodies map to.
 * Each method returns an unstarted Call, and BackOffice enqueues the ones it uses. @Query values
 * go into the address, @Field values into a form body, and @Body objects become JSON through the
 * Gson converter that BackOffice installs. The paged sync endpoints take the last stored sync date
 * plus page and records, and answer with an UpdatesAndDeletes subclass whose date BackOffice keeps
 * for the next sync. The nested classes name the server keys in SerializedName, and Gson reads and
 * writes their fields directly, never their getters.
 */
package pt.aldalor.backend.services

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.ImageItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.database.tables.tag.Tag

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Top-level constants ordered -1, 0, 1, so NOT_APPROVED < PENDING < APPROVED holds in any
 * comparison.
 */
const val NOT_APPROVED = -1
const val PENDING = 0
const val APPROVED = 1

/**
 * Suppresses the property-naming warning that snake_case names below, such as access_token and
 * post_id, would raise.
 */
@Suppress("PropertyName")
interface APIInterface {

    //Token Endpoint
    @FormUrlEncoded
    @POST("security/token?")
    fun getToken(@Field("username") username: String, @Field("password") password: String, @Field("grant_type") grant_type: String): Call<AccessToken>

    //Settings Endpoint
    @GET("User/GetStoreLink/")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    /**
     * BackOffice sends its version code and platform here right after it stores a new token, then
     * reads the integer under "priority". appUserId is -1 when nobody is signed in.
     */
    @GET("App/GetUpdate/")
    fun getUpdatePriority(@Query("appVersion") app_version: String, @Query("platform") platform: String, @Query("appUserId") userId: Int): Call<JsonObject>

    //Files Endpoint
    @GET("Event/GetFilesByCategory")
    @Headers("Content-Type: application/json")
    fun getFilesCategory(@Query("category") theme: String): Call<JsonArray>

    /**
     * Answers an array of objects, each with a string "name" and "value", which
     * BackOffice.getParamsItem keeps in preferences.
     */
    @GET("Event/GetParameters")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): Call<JsonArray>

    /**
     * Uses the same path and query as getFilesCategory, but Gson turns each element of the answer
     * into an ImageItem instead of returning a raw JsonArray.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Event/GetFilesByCategory")
    fun getFilesByCategory(@Query("category") category: String): Call<List<ImageItem>>

    //User Endpoint

    @POST("AppUser/RegisterAppUser")
    @Headers("Content-Type: application/json")
    fun registerUser(@Body user: JsonObject): Call<User?>

    //Call with body
    @POST("AppUser/AppUserLogin")
    @Headers("Content-Type: application/json")
    fun loginUser(@Body user: JsonObject): Call<User?>

    /**
     * As with loginUser, the answer is a User that BackOffice.storeUser writes to preferences.
     */
    @POST("AppUser/GoogleLogin")
    @Headers("Content-Type: application/json")
    fun loginGoogle(@Body user: JsonObject): Call<User?>

    @POST("AppUser/FacebookLogin")
    @Headers("Content-Type: application/json")
    fun loginFacebook(@Body user: JsonObject): Call<User?>

    /**
     * A PUT without a body; the user id and the notification token both travel as query
     * parameters.
     */
    @PUT("AppUser/AppUserLogout")
    fun logoutUser(@Query("user_id") user_id: String, @Query("token") token: String): Call<Void?>

    @DELETE("AppUser/DeleteAppUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun deleteUser(@Query("appUserId") user_id: Int): Call<Void?>

    /**
     * BackOffice sends "token", "platform" and "appUserId" in the body.
     */
    @POST("AppUser/PostToken")
    fun postNotificationToken(@Body json: JsonObject): Call<Void?>

    /**
     * The user id goes in the address, and the changed fields go in the JSON body.
     */
    @POST("AppUser/UpdateAppUser")
    @Headers("Content-Type: application/json")
    fun updateUser(@Query("appUserId") user_id: Int, @Body json: JsonObject): Call<User?>

    @GET("AppUser/RecoverAppUserPassword")
    fun recoverPassword(@Query("appUserEmail") mail: String): Call<Void?>

    /**
     * user_hash goes as an HTTP header of that name, not as a query parameter.
     */
    @GET("AppUser/GetAppUser/")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUser(@Header("user_hash") user_hash: String, @Query("user_id") user_id: Int): Call<User?>

    /**
     * Gson reads the answer as a single string, which BackOffice keeps as the profile picture.
     */
    @POST("AppUser/UpdateAppUserPicture")
    @Headers("Content-Type: application/json")
    fun updateUserPhoto(@Body json: JsonObject): Call<String?>

    @GET("User/GetAllUsers/")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<List<User?>?>


    //Info
    @GET("Info/GetUpdatesAndDeletes")
    @Headers("Content-Type: application/json")
    fun getInfos(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("lang") lang: String
    ): Call<InfoUpdates>

    /**
     * Filters by tag instead of theme. BackOffice sends an empty tag when none is given, and date
     * is the last sync date kept under "LastHighlights".
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/")
    @Headers("Content-Type: application/json")
    fun getHighlights(
        @Query("date") date: String,
        @Query("tag") tag: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("lang") lang: String
    ): Call<InfoUpdates>

    /**
     * Works like getInfos, but the updates are SubCategoryItem rows, and BackOffice keeps their
     * sync date per theme.
     */
    @GET("Info/GetUpdatesAndDeletesSubcategories")
    @Headers("Content-Type: application/json")
    fun getSubcategories(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("lang") lang: String
    ): Call<SubcategoriesUpdates>

    /**
     * Answers a plain list of items rather than an UpdatesAndDeletes wrapper, so no sync date
     * comes with it.
     */
    @GET("Info/GetInfoByOption")
    @Headers("Content-Type: application/json")
    fun getInfoByOption(
        @Query("theme") theme: String,
        @Query("name") option_name: String,
        @Query("value") option_value: String,
        @Query("lang") lang: String
    ): Call<ArrayList<InfoItem?>>

    @POST("Info/PostInfo")
    fun postInfo(@Query("theme") theme: String, @Body json: JsonObject): Call<Void?>

    //Get by id
    @GET("Info/GetInfoById")
    @Headers("Content-Type: application/json")
    fun getInfoByID(
        @Query("info_id") info_id: Int,
        @Query("lang") lang: String
    ): Call<InfoItem?>

    @DELETE("Info/DeleteInfoConfirmed/")
    fun deleteInfoConfirmed(@Query("info_id") info_id: Int): Call<Void?>

    //Area
    @GET("InterestPoint/GetUpdatesAndDeletes/")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("lang") lang: String
    ): Call<InterestPointsUpdates?>

    //Others
    @GET("Advertising/GetUpdatesAndDeletes/")
    @Headers("Content-Type: application/json")
    fun getPublicity(
        @Query("date") date: String,
        @Query("width") width: Int,
        @Query("page") page: Int,
        @Query("records") rds: Int
    ): Call<PublicityUpdates?>

    @POST("Advertising/PostClicksAndViews")
    @Headers("Content-Type: application/json")
    fun postPublicityClicksAndImpressions(@Body json: JsonObject): Call<Void?>

    /**
     * Paged like the other syncs; BackOffice keeps its date under "LastCalendarUpdate".
     */
    @GET("Agenda/GetUpdatesAndDeletes")
    @Headers("Content-Type: application/json")
    fun getCalendar(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("lang") lang: String
    ): Call<CalendarUpdates?>

    //Tags
    @GET("Experience/GetUpdatesAndDeletesTags")
    @Headers("Content-Type: application/json")
    fun getTags(
        @Query("date") date: String,
        @Query("lang") lang: String,
        @Query("page") page: Int,
        @Query("records") rds: Int
    ): Call<TagUpdates>

    //Experience
    @GET("Experience/GetUpdatesAndDeletesPOI/")
    @Headers("Content-Type: application/json")
    fun getInterestPointsExperience(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rds: Int,
        @Query("category") category: String,
        @Query("lang") lang: String
    ): Call<InterestPointsUpdates?>

    /**
     * Elements may be null; BackOffice drops them before storing the list as JSON.
     */
    @GET("Experience/GetDynamicMenus/")
    @Headers("Content-Type: application/json")
    fun getDynamicMenus(@Query("lang") lang: String): Call<List<DynamicMenus?>?>

    @POST("Experience/PostLike")
    @Headers("Content-Type: application/json")
    fun postInterestPointLike(@Body json: JsonObject): Call<JsonObject>

    @GET("Experience/GetReviews/")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(@Query("id") item_id: Int): Call<MutableList<Rating>?>

    @POST("Experience/PostReview")
    @Headers("Content-Type: application/json")
    fun postRatingInfo(@Body json: JsonObject): Call<Void?>

    @GET("Experience/GetComments/")
    @Headers("Content-Type: application/json")
    fun getInfoComments(@Query("poi_id") item_id: Int, @Query("user_id") user_id: String?): Call<MutableList<Comment>?>

    @POST("Experience/PostComment")
    @Headers("Content-Type: application/json")
    fun postInfoComment(@Body answer: JsonObject): Call<Void?>

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "Experience/DeleteComment", hasBody = true)
    fun deleteExperienceInfoComment(@Body json: JsonObject): Call<Int?>

    @GET("Experience/GetReports/")
    @Headers("Content-Type: application/json")
    fun getReports(@Query("category") category: String): Call<List<Report?>?>

    @GET("Experience/GetPoiReport/")
    @Headers("Content-Type: application/json")
    fun getInterestPointReport(@Query("id") item_id: Int): Call<Report?>

    //Items
    @POST("Info/PostLike")
    @Headers("Content-Type: application/json")
    fun postItemLike(@Body json: JsonObject): Call<JsonObject>

    /**
     * Unlike postItemLike, the answer is read as a bare integer.
     */
    @POST("Info/PostDislike")
    @Headers("Content-Type: application/json")
    fun postItemDislike(@Body json: JsonObject): Call<Int?>

    /**
     * BackOffice.getInfoReport passes the result through orNull, so errors reach its listener as
     * null.
     */
    @GET("Info/GetReport/")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") id: Int): Call<Report>

    //Calendar
    @POST("Agenda/PostLike")
    @Headers("Content-Type: application/json")
    fun postAgendaLike(@Body json: JsonObject): Call<JsonObject>

    @POST("Agenda/PostDislike")
    @Headers("Content-Type: application/json")
    fun postAgendaDislike(@Body json: JsonObject): Call<Int?>

    /**
     * Gson writes the CommentAgenda's fields under their SerializedName keys. Fields left unset go
     * out with their -1 defaults, and null ones are left out.
     */
    @POST("Agenda/PostComment")
    @Headers("Content-Type: application/json")
    fun postCalendarComment(@Body comment: CommentAgenda): Call<Int?>

    @GET("Agenda/GetComments/")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(@Query("agenda_id") agenda_id: Int, @Query("user_id") user_id: String?): Call<MutableList<Comment>?>

    /**
     * A DELETE with both ids as query parameters and no body.
     */
    @DELETE("Agenda/DeleteComment/")
    fun deleteCalendarComment(@Query("comment_id") comment_id: Int, @Query("user_id") user_id: Int): Call<Int?>

    @GET("Agenda/GetRatings/")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(@Query("id") item_id: Int): Call<MutableList<Rating>?>

    /**
     * Gson serialises the Rating, so both the "rating" and "RATING" keys are sent.
     */
    @POST("Agenda/PostRating")
    @Headers("Content-Type: application/json")
    fun postRatingAgenda(@Body rating: Rating?): Call<Void?>

    /**
     * Answers an array of item ids, each of which BackOffice.storeLikes reads with asInt.
     */
    @GET("Agenda/GetLikesByUser/")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    @GET("Agenda/GetAgendaById/")
    fun getAgendaByID(
        @Query("agenda_id") agenda_id: Int,
        @Query("lang") lang: String
    ): Call<CalendarItem?>

    @GET("Agenda/GetReport/")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(@Query("id") id: Int): Call<Report?>

    //Likes
    @GET("User/GetLikesByUser/")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") user_id: Int): Call<JsonObject>

    @GET("Info/GetLikesByUser/")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    //Traces
    @GET("Trace/GetUsersCoords/")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>

    /**
     * Every value is a query parameter; a null latitude or longitude is left out of the address.
     */
    @POST("Trace/PostUserCoords/")
    @Headers("Content-Type: application/json")
    fun postUserCoords(
        @Query("id") user_id: Int,
        @Query("user_id") u_id: Int,
        @Query("latitude") lat: String?,
        @Query("longitude") lng: String?,
        @Query("created_by") created: Int
    ): Call<Void?>

    //Social Network
    @GET("SocialFeed/GetFeedPosts")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("page") page: Int, @Query("records") rows: Int): Call<MutableList<FeedElement?>>

    /**
     * Returns only the posts of the given appUserId, paged by page and records.
     */
    @GET("SocialFeed/GetFeedPostsFromAppUser")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(
        @Query("appUserId") userId: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<MutableList<FeedElement?>>

    /**
     * An overload of getUserPosts on the same path with appUserId added; Kotlin tells the two
     * apart by parameter count, and BackOffice.getFeedPosts uses this one.
     */
    @GET("SocialFeed/GetFeedPosts")
    @Headers("Content-Type: application/json")
    fun getUserPosts(
        @Query("appUserId") userId: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<MutableList<FeedElement?>>

    @POST("SocialFeed/PostLikeDislike")
    @Headers("Content-Type: application/json")
    fun likePosts(@Body jsonObject: JsonObject): Call<Void?>

    @Headers("Content-Type: application/json")
    @GET("SocialFeed/GetFeedComments")
    fun getAllComments(
        @Query("postId") postId: Int,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<MutableList<FeedComment?>>

    /**
     * No Content-Type header is given, so the body goes with the JSON type that the Gson converter
     * sets.
     */
    @POST("SocialFeed/PostSocialFeed")
    fun postNewPublish(@Body jsonObject: JsonObject): Call<Void?>

    @POST("Feed/EditFeedPost/")
    fun postEdit(@Body jsonObject: JsonObject, @Query("post_id") postId: Int, @Query("user_id") userId: Int): Call<Void?>

    /**
     * The post id goes in the address, and the author and text go in the body.
     */
    @POST("Feed/PostFeedComment")
    @Headers("Content-Type: application/json")
    fun commentPosts(@Query("post_id") postId: Int, @Body jsonObject: JsonObject): Call<Void?>

    /**
     * Deletion goes through a GET here, with the post and the user as query parameters.
     */
    @GET("Feed/DeleteFeedPost")
    fun deleteFeedPost(@Query("post_id") postId: Int, @Query("user_id") userId: Int): Call<Void?>

    @POST("Feed/PostFeedDislike")
    @Headers("Content-Type: application/json")
    fun dislikePosts(@Query("post_id") postId: Int, @Query("user_id") userId: Int): Call<Void?>

    //Notifications Center
    @GET("Notifications/NotificationHistory/")
    fun getNotificationHistory(@Query("device_token") device_token: String): Call<MutableList<NotificationObj?>>

    @POST("Notifications/DeliveryReport/")
    fun postNotificationDeliveryReport(@Body json: JsonObject): Call<Void?>

    @POST("Notifications/ReadReport/")
    fun postNotificationReadReport(@Body json: JsonObject): Call<Void?>

    /**
     * Paged by page and records, and keyed by a target string instead of the device token that
     * getNotificationHistory takes.
     */
    @GET("PushNotification/GetHistory")
    @Headers("Content-Type: application/json")
    fun getNotificationHistory_NEW(
        @Query("target") target: String,
        @Query("page") page: Int,
        @Query("records") records: Int
    ): Call<MutableList<NotificationObj?>>

    /**
     * BackOffice treats expires_in as seconds and multiplies it by 1000 to get an expiry in
     * milliseconds. A missing value stays 0, which makes the expiry the moment the answer arrives.
     */
    class AccessToken {
        internal var access_token: String? = null
        internal var expires_in = 0
    }

    /**
     * The common shape of the paged sync answers. date is what BackOffice stores as the next
     * sync's start, and deletes lists the removed ids. Both are lateinit, so if the JSON lacks
     * either key, reading it throws UninitializedPropertyAccessException.
     */
    open class UpdatesAndDeletes {
        lateinit var date: String
        lateinit var deletes: List<Delete>
    }

    /**
     * Each subclass adds only updates; Gson takes the element type, here CalendarItem, from the
     * field's declared generic type.
     */
    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    class TagUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Tag>
    }

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /**
     * Accepts the id under either spelling of the key; with neither present, it stays 0.
     */
    class Delete {
        @SerializedName(value = "DELETED_ID", alternate = ["deleted_id"])
        var id = 0
    }

    /**
     * Fields shared by comments and ratings. Gson builds these objects through the no-argument
     * constructor, so a key missing from the JSON leaves the -1 or null default. The -1 values are
     * also sent when such an object is posted.
     */
    open class CommentRatingCommon {
        @SerializedName("appUserId")
        var user_id = -1

        @SerializedName("appUserName")
        var name: String? = null

        @SerializedName("appUserImage")
        var picture: String? = null

        @SerializedName("agenda_ID")
        var agenda_ID = -1

        @SerializedName("rating")
        var ratingValue = -1

        @SerializedName("poiId")
        var itemId = -1
    }

    /**
     * A Rating carries two rating values: ratingValue under "rating", inherited from the parent,
     * and this one under "RATING".
     */
    class Rating : CommentRatingCommon() {
        @SerializedName("RATING")
        var rating = 0

        /**
         * The getter turns a stamp in BackOffice.dateFormat's pattern into "dd/MM", so a stamp
         * ending in T10:00:00 keeps only its day and month. A null or unparsable value comes back
         * as stored, and serialising sends the raw field.
         */
        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = null
            get() = try {
                SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field)!!)
            } catch (e: Exception) {
                field
            }
    }

    class Comment : CommentRatingCommon() {
        @SerializedName("commentBody")
        var text: String? = null

        @SerializedName("id")
        var commentId = -1

        /**
         * The getter reformats a server stamp as "dd/MM/yyyy HH:mm". For null, the !! throws
         * inside the try, so null comes back; unparsable text comes back unchanged.
         */
        @SerializedName("lastUpdated")
        var createdOn: String? = null
            get() = try {
                BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field!!)!!)
            } catch (e: Exception) {
                field
            }

        /**
         * Defaults to true when the server leaves the key out.
         */
        @SerializedName("approved")
        var approved = true
    }

    /**
     * The key is "CommentBody" with a capital C, unlike the "commentBody" key that Comment reads.
     */
    class CommentAgenda : CommentRatingCommon() {
        @SerializedName("CommentBody")
        var text: String? = null
    }

    /**
     * The counts default to 0 and itemId to -1. BackOffice.getReports files each report under
     * itemId and copies it onto the point with that id.
     */
    class Report {
        @SerializedName("averageRatingValue")
        var averageRating = 0.0

        @SerializedName("totalComments")
        var totalComments = 0

        @SerializedName("totalLikes")
        var totalLikes = 0

        @SerializedName("poiId")
        var itemId = -1
    }

    /**
     * Can be written to a Parcel and rebuilt from it. The write and read orders must stay the
     * same: user_id, user_photo, text, user_name, created.
     */
    class FeedComment : Parcelable {
        @SerializedName("USER_ID")
        var user_id = 0

        @SerializedName("USER_PHOTO")
        var user_photo: String? = null

        @SerializedName("USER_NAME")
        var user_name: String? = null

        @SerializedName("TEXT")
        var text: String? = null

        @Transient
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        /**
         * The getter formats a stamp in the pattern above as "dd/MM/yyyy HH:mm" and returns any
         * other text unchanged. writeToParcel stores the formatted text, so the rebuilt comment
         * returns that text as it is, because it no longer parses.
         */
        @SerializedName("CREATED_ON")
        var created = ""
            get() = try {
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field)!!)
            } catch (e: Exception) {
                field
            }

        /**
         * Sets all five fields and returns this, so createFromParcel can build a comment in one
         * expression.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name: String?, created: String): FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created
            return this
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(user_id)
            dest.writeString(user_photo)
            // A null text is written as an empty string, so the readString()!! in createFromParcel
            // never meets null for this value.
            dest.writeString(text ?: "")
            dest.writeString(user_name)
            dest.writeString(created)
        }

        /**
         * Android looks up a static field called CREATOR, and naming the companion object CREATOR
         * gives the class that field.
         */
        companion object CREATOR : Parcelable.Creator<FeedComment> {
            override fun createFromParcel(source: Parcel): FeedComment {
                // Reads the values in the order writeToParcel wrote them. The !! on text and
                // created holds because both are written as non-null strings.
                return FeedComment().setComment(source.readInt(), source.readString(), source.readString()!!, source.readString(), source.readString()!!)
            }

            override fun newArray(size: Int): Array<FeedComment?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Suppress("PropertyName")
    class FeedElement {
        @SerializedName("ID")
        var post_id = 0

        /**
         * The getter uses dateFormat, which is declared further down. That works because the
         * getter runs only on read, after the constructor has set dateFormat. A stamp becomes
         * "dd/MM/yyyy HH:mm"; null or other text is returned as stored.
         */
        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() = try {
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field!!)!!)
            } catch (e: Exception) {
                field
            }

        @SerializedName("STATE")
        var state = 0

        @SerializedName("PHOTO")
        var photo: String? = null

        @SerializedName("LIKES")
        var likes = 0

        @SerializedName("TEXT")
        var text: String? = null

        @SerializedName("USER_ID")
        var user_id = 0

        @SerializedName("USER_NAME")
        var user_name: String? = null

        @SerializedName("USER_PICTURE")
        var user_photo: String? = null

        /**
         * Starts empty, and Gson replaces it when the "Comments" key is present.
         */
        @SerializedName("Comments")
        var comments: MutableList<FeedComment> = ArrayList()

        @SerializedName("LIKED")
        var liked = false

        @Transient
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    }

    @Suppress("PropertyName")
    class NotificationObj {
        @SerializedName("ID")
        var notificationId = -1

        @SerializedName("Type")
        var type: Int? = null

        @SerializedName("Theme")
        var theme: String? = null

        @SerializedName("ContentID")
        var contentID: Int? = null

        @SerializedName("Date")
        var date: String? = null

        @SerializedName("Url")
        var url: String? = null

        @SerializedName("Body")
        var body: String? = null

        @SerializedName("Subtitle")
        var subtitle: String? = null

        @SerializedName("Title")
        var title: String? = null

        /**
         * Gives 0 when date is null or doesn't match BackOffice.dateFormat, so such a notification
         * counts as the oldest when sorting by this value.
         */
        val timeInMillis: Long get() {
            return try {
                BackOffice.dateFormat.parse(date!!)!!.time
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Falls back to the raw date string, including null.
         */
        val dateFormatted: String?
            get() = try {
                BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(date!!)!!)
            } catch (e: Exception) {
                date
            }
    }

    class User {
        /**
         * Gson reads the id from "id" or from any of the listed alternate keys.
         */
        @SerializedName(value = "id", alternate = ["ID", ""])
        var user_id = 0

        @SerializedName(value = "name")
        var name: String? = null

        @SerializedName(value = "phoneNumber")
        var phone: String? = null

        @SerializedName(value = "email")
        var email: String? = null

        @SerializedName(value = "image", alternate = ["PICTURE"])
        var picture: String? = null

        @SerializedName(value = "traced", alternate = ["TRACED"])
        var trace: String? = null

        @SerializedName(value = "isPublic")
        var isPublic = false

        /**
         * BackOffice.storeUser signs the user in only when this is true; otherwise it stores -1 as
         * the user id.
         */
        @SerializedName(value = "approved")
        var approved = false

        /**
         * Each option is kept in preferences under "Option" followed by its name.
         */
        @SerializedName(value = "options")
        var options: ArrayList<Option>? = null

        /**
         * Stored under "GUID" only when present, so an earlier value survives an answer that lacks
         * it.
         */
        @SerializedName(value = "guid")
        var guid: String? = null
    }

    /**
     * BackOffice writes these back to JSON with the same SerializedName keys, so the stored menus
     * can be read back into this class with Gson.
     */
    class DynamicMenus {
        @SerializedName(value = "id")
        var id = -1

        @SerializedName(value = "name")
        var name: String? = null

        @SerializedName(value = "url")
        var url: String? = null

        @SerializedName(value = "image")
        var image: String? = null

        @SerializedName(value = "imageThumbnail")
        var imageThumbnail: String? = null
    }
}
