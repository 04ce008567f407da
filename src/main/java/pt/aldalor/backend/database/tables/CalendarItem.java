/*
 * Holds one calendar entry as a row of the Calendar table: Gson fills it from JSON, ORMLite stores
 * it, and Android can pass it between components as a Parcelable. The Parcel form carries only
 * four string fields. Every other field, including those inherited from Item, comes back at its
 * default on the receiving side.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements Parcelable {

    /**
     * Equals the name of the beginTimeInMillis field, which ORMLite uses as its column name by
     * default, so code can name that column through this constant.
     */
    public final static String TIME_IN_MILLIS = "beginTimeInMillis";
    @DatabaseField
    @SerializedName("DATE")
    private String startDateFromJson;
    @DatabaseField
    @SerializedName("LAST_UPDATE_ON")
    private String lastUpdate;
    @DatabaseField
    @SerializedName("LOCATION")
    private String location;
    @DatabaseField
    @SerializedName("TIME")
    private String time;
    @DatabaseField
    private Long beginTimeInMillis;
    @DatabaseField
    private Long endTimeInMillis;
    @DatabaseField
    private int calendarEventId;
    @DatabaseField
    @SerializedName("VIDEO_LINK")
    private String videoLink;
    @DatabaseField
    @SerializedName("LIKES")
    private int likes;
    @DatabaseField
    @SerializedName("HIGHLIGHTED")
    private String highlighted;
    public CalendarItem() {
    }
    /**
     * Reads the four strings in exactly the order writeToParcel writes them: lastUpdate,
     * startDateFromJson, location, time. Changing the order on one side only would shift every
     * value into the wrong field.
     */
    protected CalendarItem(Parcel in) {
        lastUpdate = in.readString();
        startDateFromJson = in.readString();
        location = in.readString();
        time = in.readString();
    }
    /**
     * Android uses this to rebuild CalendarItem objects from a Parcel; newArray only allocates an
     * empty array of the given size.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };

    public String getStartDateFromJson() {
        return startDateFromJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only these four strings, and the flags argument is ignored. Likes, video link, begin
     * and end times, event id and the inherited Item fields such as id are not written, so an
     * unparcelled copy has id 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(lastUpdate);
        parcel.writeString(startDateFromJson);
        parcel.writeString(location);
        parcel.writeString(time);
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLocation() {
        return location;
    }

    public String getTime() {
        return time;
    }

    public Long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(Long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public Long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(Long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }
}
