/*
 * Join row in ImageInfo pairing an InfoItem with one of its images and the image's order; deleting
 * either referenced row asks the database to remove the link.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references InfoItem(id) on delete cascade",foreign = true)
    private InfoItem infoItem;

    @DatabaseField(columnDefinition = "integer references Image(id) on delete cascade",foreign = true)
    private Image image;

    @DatabaseField
    private Integer order;

    public ImageInfo(){

    }

    public ImageInfo(InfoItem infoItem,Image image){

        // Key is info id then image id, e.g. 9/31, so saving the same pair again targets the same
        // row.
        this.id=infoItem.getId()+"/"+image.getId();
        this.infoItem=infoItem;
        this.image=image;
        // Order comes from the image's JSON orderValue and is null if the image was loaded from
        // the table.
        this.order=image.getOrderValue();
    }

    public String getId() {
        return id;
    }


    public InfoItem getInfoItem() {
        return infoItem;
    }

    public void setInfoItem(InfoItem infoItem) {
        this.infoItem = infoItem;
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
