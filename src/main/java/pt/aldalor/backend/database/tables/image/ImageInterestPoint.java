/*
 * Join row in ImageInterestPoint pairing an InterestPoint with an Image and the image's display
 * order; the column definitions ask the database to drop the link when either referenced row is
 * deleted.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references InterestPoint(id) on delete cascade",foreign = true)
    private InterestPoint interestPoint;

    @DatabaseField(columnDefinition = "integer references Image(id) on delete cascade",foreign = true)
    private Image image;

    @DatabaseField
    private Integer order;

    public ImageInterestPoint(){

    }

    public ImageInterestPoint(InterestPoint interestPoint, Image image){

        // Key joins interest point id and image id, e.g. 2/8, giving one row per pair.
        this.id= interestPoint.getId()+"/"+image.getId();
        this.interestPoint=interestPoint;
        this.image=image;
        // Taken once here from the image's non-column orderValue, so it may be null, and later
        // changes to the image do not update it.
        this.order=image.getOrderValue();
    }

    public String getId() {
        return id;
    }


    public InterestPoint getInterestPoint() {
        return interestPoint;
    }

    public void setInterestPoint(InterestPoint interestPoint) {
        this.interestPoint = interestPoint;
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
