/*
 * Maps one name/value pair to a row of the Option table: Gson fills name and value from the JSON
 * keys, and ORMLite stores them together with a link to their info item.
 */
package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Extra name/value option of an info item (OPTIONS in the JSON) or of a user.
 */
@DatabaseTable(tableName = "Option")
public class Option {

    /**
     * The database gives the id when the row is created, so an option parsed from JSON has id 0
     * until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    @SerializedName("name")
    private String name;

    @DatabaseField
    @SerializedName("value")
    private String value;

    /**
     * Only the item's id is stored, and the link stays null unless setInfoItem runs before the row
     * is written. Deleting the item deletes its options.
     */
    @DatabaseField(columnDefinition = "integer references InfoItem(id) on delete cascade", foreign = true)
    private InfoItem infoItem;

    public Option() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setInfoItem(InfoItem infoItem) {
        this.infoItem = infoItem;
    }
}
