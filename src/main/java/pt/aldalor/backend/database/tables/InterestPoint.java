/*
 * Models one point of interest of the InterestPoint table: Gson fills it from JSON keys that are
 * mostly camel case, ORMLite stores it, and Android passes it as a Parcelable. It keeps its own
 * id, start date, end date and images fields. getId, setId, getEndDate and setEndDate are
 * overridden to use this class's copies instead of Item's. writeToParcel and the Parcel
 * constructor share one field order, with a presence byte ahead of each nullable boxed number.
 * Fields outside that order, such as the social links, counts, images, tags and points, come back
 * at their defaults. getDistance(String) builds display text from the stored distance.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.tag.Tag;

@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item implements Parcelable {

    /**
     * Equal to the orderValue and categoryName field names, which ORMLite uses as column names by
     * default; getOrderValueColumn and getCATEGORY return them.
     */
    public final static String ORDER_VALUE = "orderValue";
    public final static String CATEGORY = "categoryName";

    @DatabaseField
    @SerializedName("categoryName")
    private String categoryName;

    @DatabaseField
    @SerializedName("subtitle")
    private String subtitle;

    @DatabaseField
    @SerializedName("website")
    private String website;

    @DatabaseField
    @SerializedName("city")
    private String city;

    /**
     * Boxed, so a missing order value stays null; getOrderVal turns that null into 0 for callers
     * that need a plain int.
     */
    @DatabaseField
    @SerializedName("orderValue")
    private Integer orderValue;

    @DatabaseField
    @SerializedName("averagePrice")
    private Double avgPrice;

    @DatabaseField
    @SerializedName("iconRa")
    private String iconRa;

    @DatabaseField
    @SerializedName("iconMap")
    private String iconMap;

    @DatabaseField
    @SerializedName("latitude")
    private String latitude;

    @DatabaseField
    @SerializedName("longitude")
    private String longitude;

    @DatabaseField
    @SerializedName("AVERAGE_RATING")
    private Double averageRating;

    /**
     * Primitive, so a JSON object without DISTANCE leaves 0, shown as empty text by
     * getDistance(String).
     */
    @DatabaseField
    @SerializedName("DISTANCE")
    private double distance;

    @DatabaseField
    @SerializedName("N_LIKES")
    private int n_likes;

    @DatabaseField
    @SerializedName("N_COMMENTS")
    private int n_comments;

    /**
     * Boxed, so it may be null. The Parcel layout writes null and false alike as 0, so a null
     * comes back as false.
     */
    @DatabaseField
    @SerializedName("highlighted")
    private Boolean highlighted;

    @DatabaseField
    @SerializedName("address")
    private String address;

    @DatabaseField
    @SerializedName("iconRaThumbnail")
    private String iconRaThumbnail;

    @DatabaseField
    @SerializedName("iconMapThumbnail")
    private String iconMapThumbnail;

    /**
     * These are separate from Item's start_date and end_date fields. getStartDatePoi and the
     * overridden getEndDate and setEndDate use these two, while the inherited getStartDate still
     * reads Item's field.
     */
    @DatabaseField
    @SerializedName("startDate")
    private String startDate;

    @DatabaseField
    @SerializedName("endDate")
    private String endDate;

    @DatabaseField
    @SerializedName("duration")
    private Integer duration;

    @DatabaseField
    @SerializedName("gpx")
    private String gpx;

    @DatabaseField
    @SerializedName("description2")
    private String description2;

    @SerializedName("id")
    private int id;

    @SerializedName("exTags_many")
    private ArrayList<Tag> tagsStored;

    @SerializedName("exPoints_cmany")
    private ArrayList<Points> pointsStored;

    /**
     * Separate from Item's images list, which uses the key Images_many. getImagesStored returns
     * this list, while the inherited getImages returns Item's.
     */
    @SerializedName("images_many")
    private ArrayList<Image> images;

    @DatabaseField
    @SerializedName("facebookUrl")
    private String facebookUrl;

    @DatabaseField
    @SerializedName("instagramUrl")
    private String instagramUrl;

    @DatabaseField
    @SerializedName("bookingUrl")
    private String bookingUrl;

    @DatabaseField
    @SerializedName("youtubeUrl")
    private String youtubeUrl;

    @DatabaseField
    @SerializedName("tripAdvisorUrl")
    private String tripAdvisorUrl;

    @DatabaseField
    @SerializedName("twitterUrl")
    private String twitterUrl;

    @DatabaseField
    @SerializedName("whatsappNumber")
    private String whatsappNumber;

    public InterestPoint() {

    }

    /**
     * Reads in the order writeToParcel writes: subtitle, website and city, then orderValue and
     * avgPrice, each behind a presence byte. Next come the two icons, the coordinates, distance,
     * highlighted as an int, address and both dates. duration follows behind a presence byte, then
     * gpx and categoryName. A presence byte of 0 means null, and no value follows it.
     */
    protected InterestPoint(Parcel in) {
        subtitle = in.readString();
        website = in.readString();
        city = in.readString();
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
        iconRa = in.readString();
        iconMap = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        distance = in.readDouble();
        highlighted = in.readInt() != 0;
        address = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        if (in.readByte() == 0) {
            duration = null;
        } else {
            duration = in.readInt();
        }
        gpx = in.readString();
        categoryName = in.readString();


    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    /**
     * A missing order value reads as 0.
     */
    public int getOrderVal() {
        return orderValue == null ? 0 : orderValue;
    }

    public String getGpx() {
        return gpx;
    }

    public void setGpx(String gpx) {
        this.gpx = gpx;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Double getAvgPrice() {
        return avgPrice;
    }

    public int getN_likes() {
        return n_likes;
    }

    public void setN_likes(int n_likes) {
        this.n_likes = n_likes;
    }

    public int getN_comments() {
        return n_comments;
    }

    public void setN_comments(int n_comments) {
        this.n_comments = n_comments;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }


    public void setAvgPrice(Double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public String getIconRa() {
        return iconRa;
    }

    public void setIconRa(String iconRa) {
        this.iconRa = iconRa;
    }

    public String getIconMap() {
        return iconMap;
    }

    public void setIconMap(String iconMap) {
        this.iconMap = iconMap;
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

    public Double getDistance() {
        return distance;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getTripAdvisorUrl() {
        return tripAdvisorUrl;
    }

    public String getWhatsappNumber() {
        return whatsappNumber;
    }

    /**
     * Same formatting as InfoItem.getDistance(String). For "km" or an empty unit the distance is
     * metres, so 2500 gives "2.5 km" and 800 gives "800m ". Any other unit prints the raw value
     * with "mi", so 3.27 gives "3.3mi". Zero gives "" in both branches.
     */
    public String getDistance(String unitOfMeasurement) {
        if (unitOfMeasurement.equals("km") || unitOfMeasurement.equals("")) {
            if (distance > 1000) {
                return new DecimalFormat("#.0").format((distance / 1000)) + " km";
            } else if (distance == 0) {
                return "";
            } else {
                return (int) distance + "m ";
            }
        } else {
            if (distance == 0) {
                return "";
            }
            return new DecimalFormat("#.0").format(distance) + "mi";
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InterestPoint> CREATOR = new Creator<InterestPoint>() {
        @Override
        public InterestPoint createFromParcel(Parcel in) {
            return new InterestPoint(in);
        }

        @Override
        public InterestPoint[] newArray(int size) {
            return new InterestPoint[size];
        }
    };

    public Boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStartDatePoi() {
        return startDate;
    }

    public void setStartDatePoi(String startDate) {
        this.startDate = startDate;
    }

    @Override
    public String getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(String endDate) {
        this.endDate = endDate;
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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public ArrayList<Image> getImagesStored() {
        return images;
    }

    public ArrayList<Points> getPointsStored() {
        return pointsStored;
    }

    public ArrayList<Tag> getTagsStored() {
        return tagsStored;
    }


    /**
     * Defines the Parcel layout that the constructor reads, so any change must be mirrored there.
     * highlighted is written as int 1 only when it is Boolean.TRUE.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(subtitle);
        parcel.writeString(website);
        parcel.writeString(city);
        if(orderValue == null){
            parcel.writeByte((byte) 0);
        }else{
            parcel.writeByte((byte) 1);
            parcel.writeInt(orderValue);
        }
        if(avgPrice == null){
            parcel.writeByte((byte) 0);
        }else{
            parcel.writeByte((byte) 1);
            parcel.writeDouble(avgPrice);
        }
        parcel.writeString(iconRa);
        parcel.writeString(iconMap);
        parcel.writeString(latitude);
        parcel.writeString(longitude);
        parcel.writeDouble(distance);
        parcel.writeInt(Boolean.TRUE.equals(highlighted) ? 1 : 0);
        parcel.writeString(address);
        parcel.writeString(startDate);
        parcel.writeString(endDate);
        if(duration == null){
            parcel.writeByte((byte) 0);
        }else{
            parcel.writeByte((byte) 1);
            parcel.writeInt(duration);
        }
        parcel.writeString(gpx);
        parcel.writeString(categoryName);
    }

    public static String getCATEGORY() {
        return CATEGORY;
    }

    public static String getOrderValueColumn() {
        return ORDER_VALUE;
    }
}
