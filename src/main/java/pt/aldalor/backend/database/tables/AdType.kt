package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField

/**
 * The server's "key" field is stored in description and read back through getKey.
 */
class AdType {

        @SerializedName("name")
        @DatabaseField
        private var name: String? = null

        @SerializedName("key")
        @DatabaseField
        private lateinit var description: String

        @SerializedName("id")
        @DatabaseField(id = true)
        private var id: Int = 0

    /**
     * Throws if description was never set, since it is lateinit.
     */
    fun getKey(): String {
        return description
    }
}
