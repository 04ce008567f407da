/*
 * Turns the back office's endpoints into sync and account operations. One Retrofit client adds the
 * stored token to each request and delivers every answer on the main thread, where the callbacks
 * write the database and preferences. Each paged sync starts from the date kept under its own
 * preference key and, through PagedCallback or InfoCallback, requests page after page until one
 * comes back short, then stores the server's date. One-shot calls go through result, which turns a
 * read lambda's value, a non-2xx answer or a failure into the listener's value, with errors passed
 * as strings from serverError and clientError.
 */
package pt.aldalor.backend.services

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.sql.SQLException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.OkHttpClient

import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.image.ImageSubCategory
import pt.aldalor.backend.database.tables.image.ImageTag
import pt.aldalor.backend.database.tables.tag.TagInfo
import pt.aldalor.backend.database.tables.tag.TagInterestPoint

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val SERVICE_URL = "https://backend.example/api/v1/"
const val EMPLOYEE_ID = 49
const val EVENT_ID = 2
const val PLATFORM = "android"
const val NOT_FOUND = -1
/**
 * The start date for a sync whose key has no stored date yet, so the first run asks for everything
 * changed since then.
 */
const val OLDER_DATE = "2004-02-11T00:00:00.000Z"

/**
 * Client of the back office: fetches the content through APIInterface, writes it to the database
 * and hands each caller's listener null on success or the error otherwise, once per call.
 * The base address is SERVICE_URL unless the system property "backoffice.url" points elsewhere.
 */
class BackOffice(backend: Backend) {

    val preferences: SharedPreferences = backend.preferences
    /**
     * Read once here through Backend's getter.
     */
    val database: DBHelper = backend.database
    private val context: Context = backend.context
    /**
     * Read once, when this BackOffice is built.
     */
    private val versionCode = backend.versionCode
    /**
     * Receives Retrofit's callbacks through the callback executor set on the client below.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * The !! holds because a default is given. Retrofit rejects a base address whose path doesn't
     * end in "/", so an override must end in one.
     */
    private val baseUrl = System.getProperty("backoffice.url", SERVICE_URL)!!

    /**
     * Built once. The interceptor reads MY_TOKEN on every request, so a token saved by getToken
     * applies to later calls at once. The callback executor posts every onResponse and onFailure,
     * along with the database writes inside them, to the main thread.
     */
    private val api: APIInterface = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val token = preferences.getString("MY_TOKEN", null)
            val request = chain.request().newBuilder()
            // No Authorization header is sent while no token is stored, as happens on the first
            // token request.
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { mainThread.post(it) }
        .build()
        .create(APIInterface::class.java)

    /**
     * Read on every request, so a change to "Language" affects the next call; defaults to "pt".
     */
    private val lang: String
        get() = preferences.getString("Language", "pt")!!

    /**
     * Returns the sync date stored under key, or OLDER_DATE when none is stored.
     */
    private fun lastDate(key: String) = preferences.getString(key, OLDER_DATE)!!

    /**
     * Gets a new token, then hands the listener the app's update priority.
     */
    fun getToken(listener: Listener<Any>?) {
        // EMPLOYEE_ID and EVENT_ID go out as the username and password form fields.
        api.getToken(EMPLOYEE_ID.toString(), EVENT_ID.toString(), "password").enqueue(object : Callback<APIInterface.AccessToken>() {
            override fun onResponse(call: Call<APIInterface.AccessToken>, response: Response<APIInterface.AccessToken>) {
                val token = response.body()
                // A 2xx answer without a body is also handed to serverError.
                if (!response.isSuccessful || token == null) return serverError(call, response, listener)
                // Stores the expiry as an absolute time: expires_in 3600 gives now plus 3,600,000
                // ms. The 1000L makes the product a Long, so large values don't overflow Int.
                preferences.edit().putString("MY_TOKEN", token.access_token)
                    .putLong("MY_TOKEN_DATE", System.currentTimeMillis() + token.expires_in * 1000L).apply()
                // Requested only after the token is saved, so the interceptor already sends it.
                // The listener gets the "priority" integer, or null when that key is missing.
                api.getUpdatePriority(versionCode.toString(), PLATFORM, preferences.getInt("UserId_", -1))
                    .enqueue(result(listener) { it?.get("priority")?.asInt })
            }

            // Only a failed token request ends up here; the priority request reports through
            // result.
            override fun onFailure(call: Call<APIInterface.AccessToken>, t: Throwable) = clientError(t, listener)
        })
    }

    /**
     * InfoCallback writes each page and calls back here with page + 1 while the pages come back
     * full.
     */
    fun getInfos(listener: Listener<Any>?, theme: String, page: Int, rows: Int) {
        api.getInfos(lastDate("LastInfo$theme"), theme, page, rows, lang).enqueue(InfoCallback(this, rows, listener, theme, page))
    }

    fun getHighlights(listener: Listener<Any>?, tag: String?, page: Int, rows: Int) {
        // A null tag is sent as an empty string.
        api.getHighlights(lastDate("LastHighlights"), tag ?: "", page, rows, lang).enqueue(PagedCallback(listener, rows, "LastHighlights",
            { getHighlights(listener, tag, page + 1, rows) }) { updates ->
            updates.updates.forEach { parseDate(it); writeItemToDatabase(it) }
            // Deleted ids are removed from the same infos table that the highlights are written
            // to.
            updates.deletes.forEach { database.infoDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    fun getSubcategories(listener: Listener<Any>?, theme: String, page: Int, rows: Int) {
        // Keeps one sync date per theme, so each theme syncs independently.
        val key = "LastInfoSubcategory$theme"
        // Each subcategory's theme is stored with its accents stripped, while the request uses the
        // theme as given.
        api.getSubcategories(lastDate(key), theme, page, rows, lang).enqueue(PagedCallback(listener, rows, key,
            { getSubcategories(listener, theme, page + 1, rows) }) { updates ->
            updates.updates.forEach { it.theme = stripAccents(theme); writeItemToDatabase(it) }
            updates.deletes.forEach { database.subcategoryDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    fun getCalendar(listener: Listener<Any>?, page: Int, rows: Int) {
        api.getCalendar(lastDate("LastCalendarUpdate"), page, rows, lang).enqueue(PagedCallback(listener, rows, "LastCalendarUpdate",
            { getCalendar(listener, page + 1, rows) }) { updates ->
            updates.updates.forEach { parseDate(it); writeItemToDatabase(it) }
            updates.deletes.forEach { database.calendarDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    /**
     * Points are stored with the category they were fetched for, and each update also starts a GPX
     * download on its own thread.
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, rows: Int, category: String) {
        val key = "LastInterestPoints$category"
        api.getInterestPointsExperience(lastDate(key), page, rows, category, lang).enqueue(PagedCallback(listener, rows, key,
            { getInterestPoints(listener, page + 1, rows, category) }) { updates ->
            updates.updates.forEach { it.categoryName = category; writeItemToDatabase(it); downloadGpx(it.gpx) }
            updates.deletes.forEach { database.interestPointsDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    fun getTags(listener: Listener<Any>?, page: Int, rows: Int) {
        // Tags go straight to their DAO rather than through writeItemToDatabase, and each image
        // gets a join row to its tag.
        api.getTags(lastDate("LastTags"), lang, page, rows).enqueue(PagedCallback(listener, rows, "LastTags",
            { getTags(listener, page + 1, rows) }) { updates ->
            updates.updates.forEach { tag ->
                database.tagDao.createOrUpdate(tag)
                tag.images?.forEach { database.imageDao.createOrUpdate(it); database.imageTagDao.createOrUpdate(ImageTag(tag, it)) }
            }
            updates.deletes.forEach { database.tagDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    fun getPublicity(listener: Listener<Any>?, page: Int, rows: Int) {
        // SCREEN_WIDTH is sent as 0 when it was never stored.
        api.getPublicity(lastDate("LastPublicity"), preferences.getInt("SCREEN_WIDTH", 0), page, rows).enqueue(PagedCallback(listener, rows, "LastPublicity",
            { getPublicity(listener, page + 1, rows) }) { updates ->
            updates.updates.forEach { publicity ->
                publicity.setType()
                publicity.seturlImage()
                // Keeps the click and print counts already counted locally; without this,
                // createOrUpdate would overwrite them with those of the fetched row.
                database.publicityDao.queryForId(publicity.id)?.let {
                    publicity.numberOfClicks = it.numberOfClicks
                    publicity.numberOfPrints = it.numberOfPrints
                }
                database.publicityDao.createOrUpdate(publicity)
            }
            updates.deletes.forEach { database.publicityDao.deleteById(it.id) }
            updates.updates.size
        })
    }

    /**
     * Stores the files of a category; the 360 images are downloaded so they open from disk.
     */
    fun getFilesByCategory(category: String) {
        // With no listener, errors are only logged.
        api.getFilesByCategory(category).enqueue(result(null) { files ->
            files?.forEach { file ->
                file.category = stripAccents(category)
                // Only the Images360 category is downloaded, into imageDir under "360_" plus the
                // id, so a later sync overwrites the same file. download gives null on an
                // IOException, and that null becomes filePath.
                if (category == "Images360" && file.sourceLink != null) file.filePath = download(file.sourceLink, File(context.getDir("imageDir", Context.MODE_PRIVATE), "360_${file.id}"))
                database.imageItemDao.createOrUpdate(file)
            }
            null
        })
    }

    /**
     * The last report of each point, by id: a point written after its report still gets it.
     */
    private val reportsByPoint = HashMap<Int, APIInterface.Report>()

    /**
     * Copies the likes, comments and average rating of each point of the category, now onto the
     * points stored and later onto those the points' sync writes.
     */
    fun getReports(listener: Listener<Any>?, category: String) {
        api.getReports(category).enqueue(result(listener) { reports ->
            reports?.filterNotNull()?.forEach { report ->
                reportsByPoint[report.itemId] = report
                // A point that is already stored gets the figures now; a point written later gets
                // them from writeItemToDatabase through copyReport.
                database.interestPointsDao.queryForId(report.itemId)?.let { copyReport(it); database.interestPointsDao.update(it) }
            }
            null
        })
    }

    /**
     * Does nothing when no report for that id has arrived since this BackOffice was built.
     */
    private fun copyReport(point: InterestPoint) = reportsByPoint[point.id]?.let {
        point.averageRating = it.averageRating
        point.n_likes = it.totalLikes
        point.n_comments = it.totalComments
    }

    /**
     * Keeps each parameter under "PARAMS_" + its name.
     */
    fun getParamsItem(listener: Listener<Any>?) {
        api.getParamsItem().enqueue(result(listener) { params ->
            val editor = preferences.edit()
            // Each element must be an object with a string name and value. Any failure here is
            // caught by result, and because apply comes only after the loop, none of the
            // parameters are saved.
            params?.forEach { val param = it.asJsonObject; editor.putString("PARAMS_" + param.get("name").asString, param.get("value").asString) }
            editor.apply()
            null
        })
    }

    fun getStoreLink() {
        // A missing "link" key leaves STORE_LINK as it was.
        api.getStoreLink(PLATFORM).enqueue(result(null) { link ->
            link?.get("link")?.let { preferences.edit().putString("STORE_LINK", it.asString).apply() }
            null
        })
    }

    /**
     * Keeps the menus as JSON under "DynamicMenus" for the More menu.
     */
    fun getDynamicMenus(listener: Listener<Any>?) {
        // A null answer is stored as an empty JSON list.
        api.getDynamicMenus(lang).enqueue(result(listener) { menus ->
            preferences.edit().putString("DynamicMenus", Gson().toJson(menus?.filterNotNull() ?: emptyList<APIInterface.DynamicMenus>())).apply()
            null
        })
    }

    /**
     * Replaces the user's stored likes of info and calendar items with the server's.
     */
    fun getUserLikes(userId: Int) {
        // The two requests run independently, and each replaces only the rows of its own item
        // type.
        api.getUserInfoLikes(userId).enqueue(result(null) { likes -> storeLikes(likes, "Info", userId) })
        api.getUserAgendaLikes(userId).enqueue(result(null) { likes -> storeLikes(likes, "Calendar", userId) })
    }

    /**
     * Deletes this user's rows of the given type first, so likes withdrawn on the server
     * disappear; a null body leaves no rows.
     */
    private fun storeLikes(likes: JsonArray?, type: String, userId: Int): Any? {
        val delete = database.userLikesDao.deleteBuilder()
        delete.where().eq("itemType", type).and().eq("userId", userId)
        delete.delete()
        likes?.forEach {
            // A bare item with only its id set serves as the reference that UserLike points to.
            val item = if (type == "Info") InfoItem() else CalendarItem()
            item.id = it.asInt
            database.userLikesDao.createOrUpdate(UserLike(item, userId))
        }
        return null
    }

    fun postNotificationToken(token: String) {
        val json = JsonObject()
        json.addProperty("token", token)
        json.addProperty("platform", PLATFORM)
        // Sent as -1 when nobody is signed in.
        json.addProperty("appUserId", preferences.getInt("UserId_", -1))
        api.postNotificationToken(json).enqueue(result(null) { null })
    }

    fun postNotificationDeliveryReport(ids: IntArray) {
        // Sends one request per id, each carrying the NotificationCode token, or an empty string
        // when none is stored.
        ids.forEach { id ->
            val json = JsonObject()
            json.addProperty("notificationId", id)
            json.addProperty("token", preferences.getString("NotificationCode", ""))
            api.postNotificationDeliveryReport(json).enqueue(result(null) { null })
        }
    }

    fun getNotificationHistory(listener: Listener<Any>?) {
        // The !! holds because a default is given; null elements are dropped.
        api.getNotificationHistory(preferences.getString("NotificationCode", "")!!).enqueue(result(listener) { it?.filterNotNull()?.toMutableList() })
    }

    /**
     * Read from preferences on each use; -1 while nobody is signed in.
     */
    private val userId: Int
        get() = preferences.getInt("UserId_", -1)

    /**
     * The account waits for approval, so nobody is signed in yet.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {
        api.registerUser(user).enqueue(result(listener) { null })
    }

    fun loginUser(listener: Listener<Any>?, user: JsonObject) {
        // A 2xx answer with no body makes storeUser's !! throw, which result passes to the
        // listener as an error string. The same applies to facebookLogin, googleLogin, getUser and
        // updateUser.
        api.loginUser(user).enqueue(result(listener) { storeUser(it) })
    }

    fun facebookLogin(listener: Listener<Any>?, user: JsonObject) {
        api.loginFacebook(user).enqueue(result(listener) { storeUser(it) })
    }

    fun googleLogin(listener: Listener<Any>?, user: JsonObject) {
        api.loginGoogle(user).enqueue(result(listener) { storeUser(it) })
    }

    /**
     * Refreshes the stored user; an unknown user reaches the listener as "404".
     */
    fun getUser(listener: Listener<Any>?, userHash: String) {
        api.getUser(userHash, userId).enqueue(result(listener) { storeUser(it) })
    }

    fun updateUser(user: JsonObject, listener: Listener<Any>?) {
        // Uses the signed-in id from preferences, so it sends -1 when nobody is signed in.
        api.updateUser(userId, user).enqueue(result(listener) { storeUser(it) })
    }

    /**
     * Keeps the address of the new picture under "ProfilePicture".
     */
    fun updateUserPhoto(listener: Listener<Any>?, base64: String) {
        val json = JsonObject()
        json.addProperty("appUserId", userId)
        json.addProperty("image", base64)
        // A null answer removes "ProfilePicture", as putString with a null value does.
        api.updateUserPhoto(json).enqueue(result(listener) { preferences.edit().putString("ProfilePicture", it).apply(); null })
    }

    fun logoutUser(listener: Listener<Any>?) {
        // Only the server is told; the user's stored preferences stay as they are.
        api.logoutUser(userId.toString(), preferences.getString("NotificationCode", null) ?: "").enqueue(result(listener) { null })
    }

    fun deleteUser(listener: Listener<Any>?) {
        api.deleteUser(userId).enqueue(result(listener) { null })
    }

    fun postForgotPassword(email: String, listener: Listener<Any>?) {
        api.recoverPassword(email).enqueue(result(listener) { null })
    }

    /**
     * Keeps the signed-in user where the screens read it, the options under "Option" + name; a
     * user the back office has not approved gets no session ("UserId_" -1).
     */
    private fun storeUser(user: APIInterface.User?): Any? {
        // Entrada is set to true for every stored user, approved or not.
        val editor = preferences.edit().putInt("UserId_", if (user!!.approved) user.user_id else -1).putString("Username", user.name).putString("Email", user.email)
            .putString("Phone", user.phone).putString("ProfilePicture", user.picture).putBoolean("IsPublic", user.isPublic)
            .putString("Trace", user.trace).putBoolean("Approved_", user.approved).putBoolean("Entrada", true)
        user.guid?.let { editor.putString("GUID", it) }
        // Option names become keys, so of two options with the same name, the last one's value is
        // kept.
        user.options?.forEach { editor.putString("Option" + it.name, it.value) }
        editor.apply()
        return null
    }

    /**
     * Hands the listener the server's JsonObject with "totalLikes" and "isLike".
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: InfoItem) {
        api.postItemLike(userItem(userId, "infoId", item.id)).enqueue(result(listener) { it })
    }

    fun postInterestPointLike(listener: Listener<Any>?, userId: Int, item: InterestPoint) {
        // Works like postItemLike, but the item goes under "poiId".
        api.postInterestPointLike(userItem(userId, "poiId", item.id)).enqueue(result(listener) { it })
    }

    /**
     * The body naming the user and an item, which likes, comments and ratings start from.
     */
    private fun userItem(userId: Int, itemKey: String, itemId: Int): JsonObject {
        val json = JsonObject()
        json.addProperty("appUserId", userId)
        json.addProperty(itemKey, itemId)
        return json
    }

    /**
     * Hands the listener the Report, or null when it can't be had.
     */
    fun getInterestPointReport(listener: Listener<Any>?, id: Int) {
        api.getInterestPointReport(id).enqueue(result(orNull(listener)) { it })
    }

    fun getInfoReport(listener: Listener<Any>?, id: Int) {
        // Works like getInterestPointReport, but for an info; errors reach the listener as null
        // through orNull.
        api.getInfoReport(id).enqueue(result(orNull(listener)) { it })
    }

    /**
     * Drops the infos, events, options and places with the sync dates that guard them, so the next
     * sync downloads them again (in the language then chosen).
     */
    fun forgetLanguageDependentContent() {
        database.deleteLanguageDependentContent()
        val editor = preferences.edit()
        // The "LastInfo" prefix covers both the per-theme info keys and the "LastInfoSubcategory"
        // keys. LastTags and LastPublicity are kept.
        preferences.all.keys.filter { it.startsWith("LastInfo") || it.startsWith("LastInterestPoints") || it == "LastCalendarUpdate" || it == "LastHighlights" }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Null when nobody is signed in, so Retrofit leaves user_id out of the comment requests.
     */
    private val userIdOrNull: String?
        get() = userId.takeIf { it != -1 }?.toString()

    fun getInfoComments(listener: Listener<Any>?, itemId: Int) {
        api.getInfoComments(itemId, userIdOrNull).enqueue(result(listener) { it })
    }

    fun getCalendarComments(listener: Listener<Any>?, itemId: Int) {
        api.getCalendarComments(itemId, userIdOrNull).enqueue(result(listener) { it })
    }

    fun postInfoComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        // Info comments go under "poiId", the same key used for ratings and point likes.
        val json = userItem(userId, "poiId", itemId)
        json.addProperty("commentBody", text)
        api.postInfoComment(json).enqueue(result(listener) { null })
    }

    fun postCalendarComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        // Built as a CommentAgenda object rather than a JsonObject, so its keys come from the
        // SerializedName annotations.
        val comment = APIInterface.CommentAgenda()
        comment.user_id = userId
        comment.agenda_ID = itemId
        comment.text = text
        api.postCalendarComment(comment).enqueue(result(listener) { null })
    }

    fun deleteInfoComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        // The comment id travels in the body under "id", next to appUserId.
        api.deleteExperienceInfoComment(userItem(userId, "id", commentId)).enqueue(result(listener) { null })
    }

    fun deleteCalendarComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        api.deleteCalendarComment(commentId, userId).enqueue(result(listener) { null })
    }

    fun getRatingsInfo(listener: Listener<Any>?, itemId: Int) {
        api.getRatingsInfo(itemId).enqueue(result(listener) { it })
    }

    fun getRatingsAgenda(listener: Listener<Any>?, itemId: Int) {
        api.getRatingsAgenda(itemId).enqueue(result(listener) { it })
    }

    fun postItemRatingInfo(listener: Listener<Any>?, userId: Int, itemId: Int, rating: Int) {
        val json = userItem(userId, "poiId", itemId)
        json.addProperty("rating", rating)
        api.postRatingInfo(json).enqueue(result(listener) { null })
    }

    /**
     * Hands the listener the posted Rating, or null on an error.
     */
    fun postItemRatingAgenda(listener: Listener<Any>?, userId: Int, itemId: Int, rating: Int) {
        // Both rating fields get the value. On success, the listener gets this local object, not a
        // server answer.
        val body = APIInterface.Rating()
        body.user_id = userId
        body.agenda_ID = itemId
        body.ratingValue = rating
        body.rating = rating
        api.postRatingAgenda(body).enqueue(result(orNull(listener)) { body })
    }

    /**
     * Listener for the callers that take any non-null value as success: errors reach them as null.
     */
    private fun orNull(listener: Listener<Any>?) = Listener<Any> { listener?.onResponse(if (it is String) null else it) }

    /**
     * Posts of everyone, each marked LIKED when the signed-in user likes it.
     */
    fun getFeedPosts(listener: Listener<Any>?, page: Int, rows: Int) {
        // A signed-out user is sent as "-1".
        api.getUserPosts(userId.toString(), page, rows).enqueue(result(listener) { it?.filterNotNull() })
    }

    fun getFeedByUser(listener: Listener<Any>?, page: Int, rows: Int) {
        api.getUserPostsFromUser(userId.toString(), page, rows).enqueue(result(listener) { it?.filterNotNull() })
    }

    fun likePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val json = JsonObject()
        json.addProperty("postId", postId)
        json.addProperty("appUserId", userId)
        // Setting like to true marks this as a like; dislikes use the separate dislikePosts
        // endpoint.
        json.addProperty("like", true)
        api.likePosts(json).enqueue(result(listener) { null })
    }

    fun dislikePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        api.dislikePosts(postId, userId).enqueue(result(listener) { null })
    }

    fun commentPost(postId: Int, userId: Int, comment: String, listener: Listener<Any>?) {
        val json = JsonObject()
        json.addProperty("appUserId", userId)
        json.addProperty("text", comment)
        api.commentPosts(postId, json).enqueue(result(listener) { null })
    }

    fun deletePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        api.deleteFeedPost(postId, userId).enqueue(result(listener) { null })
    }

    fun editPost(postId: Int, userId: Int, json: JsonObject, listener: Listener<Any>?) {
        api.postEdit(json, postId, userId).enqueue(result(listener) { null })
    }

    /**
     * Posts as the signed-in user and hands the listener the post sent, or null on an error.
     */
    fun addNewPost(json: JsonObject, listener: Listener<Any>?) {
        // Adds appUserId to the caller's own object, which is also what the listener gets back.
        json.addProperty("appUserId", userId)
        api.postNewPublish(json).enqueue(result(orNull(listener)) { json })
    }

    fun getAllUsers(listener: Listener<Any>?) {
        api.getAllUsers().enqueue(result(listener) { it })
    }

    /**
     * Normalises the server dates into the fields the screens read: the calendar's begin and end
     * times, start day ("dd MMM yyyy") and hour; an info's start date.
     */
    fun parseDate(item: Item) {
        if (item is CalendarItem) {
            // An event whose start can't be parsed is left as it is.
            val begin = parse(item.startDateFromJson) ?: return
            item.beginTimeInMillis = begin.time
            // Without a readable end date, the event ends when it begins.
            item.endTimeInMillis = (parse(item.endDate) ?: begin).time
            item.startDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(begin)
            item.startHour = SimpleDateFormat("HH:mm", Locale.getDefault()).format(begin)
        } else if (item is InfoItem) {
            // Falls back to createdOn; when neither is readable, the item is left unchanged.
            val start = parse(item.startDate) ?: parse(item.createdOn) ?: return
            // Day and month names are in English, whatever the device locale.
            item.startDate = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH).format(start)
        }
    }

    /**
     * Gives null for a null or unparsable string, since the !! throws inside the try.
     */
    private fun parse(date: String?): Date? = try {
        dateFormat.parse(date!!)
    } catch (e: Exception) {
        null
    }

    /**
     * Writes the item with its images, and for infos their options, tags and subcategory, and for
     * points of interest their tags; the distance kept locally stays, and so do the likes unless
     * the point's report came first.
     */
    fun writeItemToDatabase(item: Item) {
        try {
            when (item) {
                is InfoItem -> {
                    // Subcategories must be synced first for this lookup to find the row;
                    // otherwise the reference is null.
                    item.subCategoryItem = database.subcategoryDao.queryForId(item.subcategoryId)
                    database.infoDao.createOrUpdate(item)
                    // Old options are cleared first, because each option is then inserted with
                    // create rather than updated.
                    database.clearItemExtraOptions(item)
                    item.options?.forEach { it.setInfoItem(item); database.extraOptionDao.create(it) }
                    // createIfNotExists leaves an existing tag row untouched, so only the join row
                    // is written.
                    item.tags?.forEach { database.tagDao.createIfNotExists(it); database.tagInfoDao.createOrUpdate(TagInfo(it, item)) }
                    item.images?.forEach { database.imageDao.createOrUpdate(it); database.imageInfoDao.createOrUpdate(ImageInfo(item, it)) }
                    database.clearItemImages(item, item.images ?: ArrayList())
                }
                is CalendarItem -> {
                    // Keeps the calendarEventId of the stored row, so createOrUpdate doesn't
                    // replace it with the fetched value.
                    database.calendarDao.queryForId(item.id)?.let { item.calendarEventId = it.calendarEventId }
                    database.calendarDao.createOrUpdate(item)
                    item.images?.forEach { database.imageDao.createOrUpdate(it); database.imageCalendarDao.createOrUpdate(ImageCalendar(item, it)) }
                    database.clearItemImages(item, item.images ?: ArrayList())
                }
                is InterestPoint -> {
                    // Keeps the stored distance and like count; copyReport then replaces the likes
                    // if a report for this point has arrived.
                    database.interestPointsDao.queryForId(item.id)?.let { item.distance = it.distance; item.n_likes = it.n_likes }
                    copyReport(item)
                    database.interestPointsDao.createOrUpdate(item)
                    item.imagesStored?.forEach { database.imageDao.createOrUpdate(it); database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(item, it)) }
                    database.clearItemImages(item, item.imagesStored ?: ArrayList())
                    item.tagsStored?.forEach { database.tagDao.createIfNotExists(it); database.tagInterestPointsDao.createOrUpdate(TagInterestPoint(item, it)) }
                    database.clearTagInterestPoint(item, item.tagsStored ?: ArrayList())
                }
                is SubCategoryItem -> {
                    database.subcategoryDao.createOrUpdate(item)
                    item.images?.forEach { database.imageDao.createOrUpdate(it); database.imageSubCategoryDao.createOrUpdate(ImageSubCategory(item, it)) }
                }
            }
        } catch (e: SQLException) {
            Log.e("BackOffice", "Can't write item ${item.id}", e)
        }
    }

    fun serverError(call: Call<*>, response: Response<*>, listener: Listener<Any>?) {
        Log.e("BackOffice", "${call.request().url()} answered ${response.code()}")
        // The listener gets the error body text, or the status code as a string, such as "404",
        // when that text is empty or absent.
        listener?.onResponse(response.errorBody()?.string()?.takeIf { it.isNotEmpty() } ?: response.code().toString())
    }

    fun clientError(t: Throwable, listener: Listener<Any>?) {
        Log.e("BackOffice", "Request failed", t)
        // The listener gets the message, or toString when there is no message.
        listener?.onResponse(t.message ?: t.toString())
    }

    /**
     * Writes the bitmap to path, or to a new file in the app's images folder, and returns where.
     */
    fun saveToInternalStorage(path: String?, bitmap: Bitmap): String {
        // A null path gets a new name built from the current milliseconds; an existing file is
        // overwritten.
        val file = if (path != null) File(path) else File(context.getDir("imageDir", Context.MODE_PRIVATE), "image_${System.currentTimeMillis()}.jpg")
        // Writes JPEG at quality 100, and use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file.absolutePath
    }

    /**
     * Downloads a route's GPX track from the back office's /gpx/ folder into the app's external
     * files directory, under the name the map reads it by.
     */
    private fun downloadGpx(name: String?) {
        if (name.isNullOrBlank()) return
        // The leading slash resolves from the host root, so the path part of baseUrl is not kept.
        val url = URL(URL(baseUrl), "/gpx/$name").toString()
        // Starts one thread per track and ignores its result; a track with the same name is
        // overwritten.
        Thread { download(url, File(context.getExternalFilesDir(null), name)) }.start()
    }

    /**
     * Returns the file's absolute path, or null after logging an IOException; use closes both
     * streams.
     */
    private fun download(url: String, file: File): String? = try {
        URL(url).openStream().use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        file.absolutePath
    } catch (e: IOException) {
        Log.e("BackOffice", "Can't download $url", e)
        null
    }

    /**
     * Callback that hands the listener what read makes of the body, or the error.
     */
    private fun <T> result(listener: Listener<Any>?, read: (T?) -> Any?) = object : Callback<T>() {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // A non-2xx answer goes to serverError before read is called.
            if (!response.isSuccessful) return serverError(call, response, listener)
            // An exception thrown by read, such as a !! on a missing body, reaches the listener as
            // its message through clientError.
            val value = try {
                read(response.body())
            } catch (e: Exception) {
                return clientError(e, listener)
            }
            // A read that returns null, as the write-only calls do, signals success with null.
            listener?.onResponse(value)
        }

        override fun onFailure(call: Call<T>, t: Throwable) = clientError(t, listener)
    }

    /**
     * Callback of the paged syncs: writes a page, asks for the next one while pages come full and
     * stores the server's date under dateKey only after the last page.
     */
    private inner class PagedCallback<T : APIInterface.UpdatesAndDeletes?>(
        private val listener: Listener<Any>?, private val rows: Int, private val dateKey: String,
        private val nextPage: () -> Unit, private val write: (T & Any) -> Int) : Callback<T>() {

        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // A 2xx answer without a body also counts as a server error. Its errorBody is null, so
            // the listener gets the code, such as "200".
            if (!response.isSuccessful || body == null) return serverError(call, response, listener)
            val count = try {
                // Only SQLException from write is caught here; writeItemToDatabase already handles
                // its own.
                write(body)
            } catch (e: SQLException) {
                return clientError(e, listener)
            }
            // A full page may not be the last one: with rows 50, a page of 50 items asks for the
            // next page, while a page of 37 ends the sync. The listener hears nothing until then.
            if (count >= rows) {
                nextPage()
            } else {
                // The date is saved only at this point, so a sync cut off midway starts again from
                // the old date.
                preferences.edit().putString(dateKey, body.date).apply()
                listener?.onResponse(null)
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) = clientError(t, listener)
    }

    /**
     * Shared formatter instances that all the code above uses for server stamps and for display.
     */
    companion object {
        /**
         * Server timestamps, e.g. 2021-03-05T10:00:00.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val dateAndTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        /**
         * Removes the diacritics, e.g. "Notícias" becomes "Noticias".
         */
        fun stripAccents(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }
}
