/*
 * Describes one advert: Gson fills it from JSON, including the nested adType and adImage objects,
 * and ORMLite stores it in the Publicity table keyed by id. The nested objects are not columns, so
 * setType and seturlImage copy their key and image URL into the flat type and urlImage columns;
 * call them after parsing and before saving, or the row keeps nulls there. The string constants
 * name columns for query builders.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Publicity")
public class Publicity {


   @SerializedName("id")
   @DatabaseField(id = true)
   private Integer id;




    /**
     * Parsed only and not stored, so a row read back from the database has this null and only type
     * holds its key.
     */
    @SerializedName("adType")
    private AdType adType;

    @DatabaseField
    private String type;

    @SerializedName("adImage")
    private AdImage adImage;

    @DatabaseField
    private String urlImage;

    @SerializedName("clicks")
    @DatabaseField
    private int clicks;

    @SerializedName("views")
    @DatabaseField
    private int views;

    @SerializedName("autoClose")
    @DatabaseField
    private boolean autoClose;

    @SerializedName("active")
    @DatabaseField
    private boolean active;

    /**
     * JSON key maxViews fills this field, while the column takes the field name, maxImpressions.
     */
    @SerializedName("maxViews")
    @DatabaseField
    private int maxImpressions;

    @SerializedName("maxClicks")
    @DatabaseField
    private int maxClicks;

    @SerializedName("orderValue")
    @DatabaseField
    private int orderValue;

    @SerializedName("weight")
    @DatabaseField
    private int weight;

    /**
     * Dates are kept as the strings received; nothing here parses them.
     */
    @SerializedName("startDate")
    @DatabaseField
    private String startDate;

    @SerializedName("endDate")
    @DatabaseField
    private String endDate;

    /**
     * No SerializedName, so Gson reads these from keys named exactly like the fields; they are
     * kept apart from clicks and views, which come from the clicks and views keys.
     */
    @DatabaseField
    private int number_of_clicks;

    @DatabaseField
    private int number_of_prints;

    @SerializedName("url")
    @DatabaseField
    private String url;

    @SerializedName("caption")
    @DatabaseField
    private String caption;

    @SerializedName("autoCloseTime")
    @DatabaseField
    private Integer autoCloseTime;

    @SerializedName("banner")
    @DatabaseField
    private boolean banner;

    /**
     * Throws NullPointerException if adType is still null, for example when the JSON lacked adType
     * or the object was loaded from the database.
     */
    public void setType() {
        this.type = adType.getKey();
    }

    /**
     * Column names for queries; each matches a field name above, which ORMLite uses as the column
     * name by default.
     */
    public static final String TYPE ="type";
    public static final String ACTIVE  = "active";
    public static final String BEGIN_DATE ="startDate";
    public static final String END_DATE  = "endDate";
    public static final String ORDER_VALUE  = "orderValue";
    public static final String  BANNER ="banner";

    public AdType getadType() {
        return adType;
    }

    public void setadType(AdType adType) {
        this.adType = adType;
    }

    public AdImage getadImage() {
        return adImage;
    }

    public void setadImage(AdImage adImage) {
        this.adImage = adImage;
    }

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Same rule as setType: adImage must be set first, else NullPointerException.
     */
    public void seturlImage() {
        this.urlImage =adImage.getImageUrl();
    }
    public String geturlImage() {
        return urlImage;
    }

    public int getMaxImpressions() {
        return maxImpressions;
    }

    public void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    public int getMaxClicks() {
        return maxClicks;
    }

    public void setMaxClicks(int maxClicks) {
        this.maxClicks = maxClicks;
    }

    public int getOrder() {
        return orderValue;
    }

    public void setOrder(int order) {
        this.orderValue = order;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getNumberOfClicks() {
        return number_of_clicks;
    }

    public void setNumberOfClicks(int number_of_clicks) {
        this.number_of_clicks = number_of_clicks;
    }

    public int getNumberOfPrints() {
        return number_of_prints;
    }

    public void setNumberOfPrints(int number_of_prints) {
        this.number_of_prints = number_of_prints;
    }

    public Integer getAutoCloseTime() {
        return autoCloseTime;
    }

    public void setAutoCloseTime(Integer autoCloseTime) {
        this.autoCloseTime = autoCloseTime;
    }
}
