/*
 * Links one tag to one info item in the TagInfo table. Each pair gets a text key, so the same link
 * saved twice maps to the same row.
 */
package pt.aldalor.backend.database.tables.tag;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Join row between a tag and an info item, keyed "tag/info".
 */
@DatabaseTable(tableName = "TagInfo")
public class TagInfo {

    /**
     * Primary key built by the two-argument constructor. The empty constructor leaves it null for
     * ORMLite to fill.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Deleting the tag or the info item deletes this link row with it.
     */
    @DatabaseField(columnDefinition = "integer references Tag(id) on delete cascade", foreign = true)
    private Tag tag;

    @DatabaseField(columnDefinition = "integer references InfoItem(id) on delete cascade", foreign = true)
    private InfoItem infoItem;

    public TagInfo() {
    }

    public TagInfo(Tag tag, InfoItem infoItem) {
        // For example, tag 3 and info item 17 give "3/17".
        this.id = tag.getId() + "/" + infoItem.getId();
        this.tag = tag;
        this.infoItem = infoItem;
    }

    public Tag getTag() {
        return tag;
    }

    public InfoItem getInfoItem() {
        return infoItem;
    }
}
