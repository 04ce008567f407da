package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of a category from Event/GetFilesByCategory: theme covers and, under "Images360", the
 * 360 panoramas, whose file is downloaded to filePath.
 */
@DatabaseTable(tableName = "ImageItem")
public class ImageItem {

    /**
     * The back office id is the primary key, so no id is generated locally.
     */
    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;

    @DatabaseField
    @SerializedName("name")
    private String name;

    @DatabaseField
    @SerializedName("category")
    private String category;

    /**
     * Stored in order_value and read from the JSON key orderValue. It is boxed, so a missing value
     * stays null.
     */
    @DatabaseField(columnName = "order_value")
    @SerializedName("orderValue")
    private Integer orderValue;

    @DatabaseField
    @SerializedName("image")
    private String url;

    /**
     * Local copy of the file; there is no JSON key, so it is null right after parsing.
     */
    @DatabaseField
    private String filePath;

    public ImageItem() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the URL read from the JSON key "image".
     */
    public String getSourceLink() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
