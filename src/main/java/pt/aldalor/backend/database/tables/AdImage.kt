/*
 * Maps one ad image both ways: Gson fills each field from the JSON key in its SerializedName, and
 * OrmLite stores each field as a column, with id as the primary key.
 */
package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField

class AdImage {

    @SerializedName("aspectRatio")
    @DatabaseField
    private var aspectRatio: String? = null

    @SerializedName("height")
    @DatabaseField
    private var height: String? = null

    @SerializedName("id")
    @DatabaseField(id = true)
    private var id: Int = 0

    /**
     * Reading this before Gson or code has set it throws.
     */
    @SerializedName("imageUrl")
    @DatabaseField
    lateinit var imageUrl: String

    @SerializedName("thumbnailUrl")
    @DatabaseField
    private var thumbnailUrl: String? = null

    @SerializedName("width")
    @DatabaseField
    private var width: String? = null
}
