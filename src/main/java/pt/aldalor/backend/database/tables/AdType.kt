package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField

/**
 * Ad type of the server; its "key" field is read back through getKey.
 */
class AdType {

        @SerializedName("name")
        @DatabaseField
        private var name: String? = null

        @SerializedName("key")
        @DatabaseField
        private lateinit var key: String

        @SerializedName("id")
        @DatabaseField(id = true)
        private var id: Int = 0

    /**
     * Throws if key was never set, since it is lateinit.
     */
    fun getKey(): String {
        return key
    }
}
