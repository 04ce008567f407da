/*
 * Maps one row of the Points table, linking an id and sort order to the InfoItem it belongs to;
 * Gson fills id and orderValue, and the owner is set separately.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Points")
public class Points {

    /**
     * Stored as the InfoItem id; the column definition asks the database to drop this row when the
     * referenced Info row is deleted.
     */
    @DatabaseField(columnDefinition = "integer references Info(id) on delete cascade", foreign = true)
    private InfoItem infoItem;

    @SerializedName("id")
    @DatabaseField(id=true)
    private int id;

    @SerializedName("orderValue")
    @DatabaseField
    private int orderValue;


    public Points(){

    }

    /**
     * Takes id and orderValue from points and attaches the given owner; a null points throws
     * NullPointerException.
     */
    public Points(InfoItem infoItem , Points points) {

        this.infoItem = infoItem;
        this.id= points.id;
        this.orderValue= points.orderValue;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public InfoItem getInfoItem() {
        return infoItem;
    }

    public void setInfoItem(InfoItem infoItem) {
        this.infoItem = infoItem;
    }
    public int getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }
}
