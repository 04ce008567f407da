/*
 * Links one point of interest to one tag in the TagInterestPoint table, under a text key made from
 * both ids.
 */
package pt.aldalor.backend.database.tables.tag;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Join row between a point of interest and a tag, keyed "point/tag".
 */
@DatabaseTable(tableName = "TagInterestPoint")
public class TagInterestPoint {

    /**
     * The key puts the point first and the tag second, the reverse of TagInfo's order, so keys
     * from the two tables are not built the same way.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references InterestPoint(id) on delete cascade", foreign = true)
    private InterestPoint interestPoint;

    /**
     * Deleting either the point or the tag deletes this link row.
     */
    @DatabaseField(columnDefinition = "integer references Tag(id) on delete cascade", foreign = true)
    private Tag tag;

    public TagInterestPoint() {
    }

    public TagInterestPoint(InterestPoint interestPoint, Tag tag) {
        // For example, point 12 and tag 3 give "12/3". Saving the same pair again reaches the same
        // row.
        this.id = interestPoint.getId() + "/" + tag.getId();
        this.interestPoint = interestPoint;
        this.tag = tag;
    }

    public InterestPoint getInterestPoint() {
        return interestPoint;
    }

    public Tag getTag() {
        return tag;
    }
}
