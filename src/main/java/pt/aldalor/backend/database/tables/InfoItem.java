/*
 * Models one information entry of the InfoItem table: Gson fills it from JSON, ORMLite stores it
 * and links it to a SubCategoryItem row, and Android can pass it in a Parcel. writeToParcel writes
 * a fixed subset of fields in one order, and the Parcel constructor reads them back in that same
 * order. A presence byte goes before each nullable boxed number. getDistance(String) turns the
 * stored distance into display text. Fields left out of the Parcel, including the linked
 * subcategory and every Item field, return at their defaults after a Parcel round trip.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;

/**
 * Rows of this table are InfoItem objects. tags and options are filled from JSON only, while
 * stored options are reached through optionsStored.
 */
@DatabaseTable(tableName = "InfoItem")
public class InfoItem extends Item implements Parcelable {

    /**
     * Both constants equal the names of the orderValue and category fields, which ORMLite uses as
     * column names by default.
     */
    public final static String ORDER_VALUE = "orderValue";
    public final static String CATEGORY = "category";

    /**
     * Gson accepts either the upper-case key or the lower-case alternate for this field.
     */
    @DatabaseField
    @SerializedName(value = "CATEGORY",alternate="category")
    private String category;
    @DatabaseField
    @SerializedName("CATEGORY_NAME")
    private String categoryName;
    @DatabaseField
    @SerializedName("SUBCATEGORY_ID")
    private int subcategoryId;
    @DatabaseField
    @SerializedName("SHOW_TITLE")
    private boolean showTitle;
    @DatabaseField
    @SerializedName("LANGUAGE_ID")
    private String languageId;
    @DatabaseField
    @SerializedName("LAST_UPDATE_ON")
    private String lastUpdate;
    /**
     * Boxed, so a missing order value stays null; the Parcel code keeps that null through a
     * presence byte.
     */
    @DatabaseField
    @SerializedName("ORDER_VALUE")
    private Integer orderValue;
    @DatabaseField
    @SerializedName("LATITUDE")
    private String latitude;
    @DatabaseField
    @SerializedName("LONGITUDE")
    private String longitude;
    @DatabaseField
    @SerializedName("AVERAGE_RATING")
    private Double averageRating;
    /**
     * Primitive, so a JSON object without DISTANCE leaves 0, which getDistance(String) shows as an
     * empty string.
     */
    @DatabaseField
    @SerializedName("DISTANCE")
    private double distance;
    @DatabaseField
    @SerializedName("LIKES")
    private int likes;
    @DatabaseField
    @SerializedName("SUBTITLE")
    private String subtitle;
    @DatabaseField
    @SerializedName("DURATION")
    private Integer duration;
    /**
     * Stored as an integer id column. The column definition asks the database to delete this row
     * when its Subcategory row is deleted. foreignAutoRefresh makes ORMLite load the full
     * SubCategoryItem whenever an InfoItem is read.
     */
    @DatabaseField(columnDefinition = "integer references Subcategory(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private SubCategoryItem subCategoryItem;
    /**
     * Neither list is written to the Parcel, so both are null on a copy rebuilt from one.
     */
    @SerializedName("TAGS_many")
    private ArrayList<Tag> tags;
    @SerializedName("OPTIONS")
    private ArrayList<Option> options;

    /**
     * ORMLite assigns this collection of stored Option rows when the InfoItem is read from the
     * database.
     */
    @ForeignCollectionField
    private ForeignCollection<Option> optionsStored;
    @DatabaseField
    private String lastDate;
    @DatabaseField
    @SerializedName("N_LIKES")
    private int n_likes;
    @DatabaseField
    @SerializedName("HIGHLIGHTED")
    private String highlighted;
    @DatabaseField
    @SerializedName("WEBSITE")
    private String website;
    @DatabaseField
    @SerializedName("ADDRESS")
    private String address;
    @DatabaseField
    @SerializedName("CITY")
    private String city;
    @DatabaseField
    @SerializedName("AVG_PRICE")
    private Double avgPrice;

    public InfoItem() {

    }

    /**
     * Must read in the same order writeToParcel writes. orderValue, avgPrice and duration each
     * follow a byte: 0 means the value was null and nothing more follows for it, otherwise the
     * number follows. For example, a null orderValue is written as byte 0 and read back as null,
     * while orderValue 5 is written as byte 1 then int 5.
     */
    protected InfoItem(Parcel in) {
        lastUpdate = in.readString();
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        if (in.readByte() == 0) {
            avgPrice = null;
        } else {
            avgPrice = in.readDouble();
        }
        subtitle = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        distance = in.readDouble();
        category = in.readString();
        subcategoryId = in.readInt();
        likes = in.readInt();
        // showTitle travels as one byte, 1 for true and 0 for false.
        showTitle = in.readByte() != 0;
        languageId = in.readString();
        lastDate = in.readString();
        categoryName = in.readString();
        city = in.readString();
        address = in.readString();
        if (in.readByte() == 0) {
            duration = null;
        } else {
            duration = in.readInt();
        }
    }


    public Double getAvgPrice() {
        return avgPrice;
    }

    public void setAvgPrice(Double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public List<Option> getOptions() {
        return options;
    }


    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }


    /**
     * Returns the same value as getSubcategoryId.
     */
    public int getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public int getN_likes() {
        return n_likes;
    }


    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    /**
     * A missing duration reads as 0, which the screens treat as no duration.
     */
    public int getDuration() {
        return duration == null ? 0 : duration;
    }

    public void setDuration(int value) {
        this.duration = value;
    }
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setN_likes(int n_likes) {
        this.n_likes = n_likes;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    /**
     * Boxes the primitive distance, so this never returns null.
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * The branch for km, also taken for an empty unit, treats distance as metres. Above 1000 it
     * divides by 1000 with one decimal, so 2500 gives "2.5 km". At 1000 or below it prints whole
     * metres plus a space, so 1000 gives "1000m " and 12.7 gives "12m ". Any other unit prints the
     * raw value with "mi", so 3.27 gives "3.3mi" and 0.5 gives ".5mi", because "#.0" drops a
     * leading zero. Zero gives "" in both branches. DecimalFormat follows the default locale, so
     * the decimal mark may be a comma.
     */
    public String getDistance(String unitOfMeasurement) {
        if (unitOfMeasurement.equals("km") || unitOfMeasurement.equals("")){
            if (distance>1000){
                return new DecimalFormat("#.0").format((distance/1000))  + " km";
            }else if(distance==0){
                return "";
            }else{
                return (int) distance + "m ";
            }
        }else{
            if(distance==0){
                return "";
            }
            return  new DecimalFormat("#.0").format(distance) +"mi";
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild InfoItem objects from a Parcel; newArray only allocates an
     * empty array.
     */
    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    /**
     * The order here defines the Parcel layout that the Parcel constructor reads, so adding,
     * removing or moving a field needs the same change there. website, averageRating, n_likes,
     * highlighted, the lists and collections, and subCategoryItem are not written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(lastUpdate);
        if (orderValue == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(orderValue);
        }
        if (avgPrice == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(avgPrice);
        }
        parcel.writeString(subtitle);
        parcel.writeString(latitude);
        parcel.writeString(longitude);
        parcel.writeDouble(distance);
        parcel.writeString(category);
        parcel.writeInt(subcategoryId);
        parcel.writeInt(likes);
        parcel.writeByte((byte) (showTitle ? 1 : 0));
        parcel.writeString(languageId);
        parcel.writeString(lastDate);
        parcel.writeString(categoryName);
        parcel.writeString(city);
        parcel.writeString(address);
        if (duration == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(duration);
        }
    }

    public  ArrayList<Tag> getTags(){
        return tags;
    }

}
