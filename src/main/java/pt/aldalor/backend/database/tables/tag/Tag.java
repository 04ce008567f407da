package pt.aldalor.backend.database.tables.tag;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * A tag ("challenge" or mood) with its colour and HTML description; info items and points of
 * interest are linked to it through TagInfo and TagInterestPoint, its image through ImageTag.
 */
@DatabaseTable(tableName = "Tag")
public class Tag {

    /**
     * The back office id is the key. TagInfo and TagInterestPoint build their ids from it.
     */
    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;

    @DatabaseField
    @SerializedName("name")
    private String name;

    @DatabaseField
    @SerializedName("color")
    private String color;

    @DatabaseField
    @SerializedName("description")
    private String description;

    /**
     * Has no DatabaseField: the images are kept through ImageTag.
     */
    @SerializedName("Images_many")
    private ArrayList<Image> images;

    public Tag() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null when the JSON had no Images_many, and for tags read back from the database, since this
     * field is not stored.
     */
    public ArrayList<Image> getImages() {
        return images;
    }
}
