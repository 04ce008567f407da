/*
 * Join row in ImageTag pairing a Tag with an Image and the image's order; deleting the referenced
 * Tag or Image row asks the database to remove the link.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.tag.Tag;

@DatabaseTable(tableName = "ImageTag")
public class ImageTag {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references Tag(id) on delete cascade",foreign = true)
    private Tag tag;

    @DatabaseField(columnDefinition = "integer references Image(id) on delete cascade",foreign = true)
    private Image image;

    @DatabaseField
    private Integer order;

    public ImageTag(){

    }

    /**
     * Key is tag id plus image id, e.g. 3/31, so one row per pair; a tag keeps a row for each of
     * its images.
     */
    public ImageTag(Tag tag,Image image){

        this.id=tag.getId()+"/"+image.getId();
        this.tag = tag;
        this.image=image;
        // getOrderFromJson returns the same orderValue as the getOrderValue used by the other join
        // tables; it is null unless the image came from JSON or a Parcel.
        this.order=image.getOrderFromJson();
    }

    public String getId() {
        return id;
    }


    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Integer getOrder() {
        return order;
    }
}
