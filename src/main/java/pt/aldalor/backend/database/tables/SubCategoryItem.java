/*
 * A subcategory row in the Subcategory table, extending Item and filled by Gson from keys such as
 * PARENT_NAME and ORDER_VALUE. ORMLite fills infosStored with the InfoItem rows that refer to it.
 * Only lastUpdate and theme cross a Parcel, read back in the order writeToParcel writes them.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item implements Parcelable {

    /**
     * Filled by ORMLite when a subcategory is read, from InfoItem rows whose foreign field points
     * at this one.
     */
    @ForeignCollectionField
    private ForeignCollection<InfoItem> infosStored;

    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;

    @SerializedName("PARENT_NAME")
    @DatabaseField
    private String theme;

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    /**
     * Column names matching the theme and orderValue fields, for query builders.
     */
    public static final String THEME = "theme";
    public static final String ORDER_VALUE = "orderValue";
    public SubCategoryItem() {
    }

    /**
     * Fields from Item and orderValue are not read here, so orderValue comes back null.
     */
    protected SubCategoryItem(Parcel in) {
        lastUpdate = in.readString();
        theme = in.readString();
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    public static final Creator<SubCategoryItem> CREATOR = new Creator<SubCategoryItem>() {
        @Override
        public SubCategoryItem createFromParcel(Parcel in) {
            return new SubCategoryItem(in);
        }

        @Override
        public SubCategoryItem[] newArray(int size) {
            return new SubCategoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(lastUpdate);
        parcel.writeString(theme);
    }
}
