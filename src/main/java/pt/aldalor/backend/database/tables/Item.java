/*
 * Holds the fields shared by the stored item tables: id, title, description, HTML body, contact
 * data, media and dates. Gson fills the annotated fields from JSON, and subclasses inherit the
 * ORMLite columns, with id as the primary key. Two items are equal when their ids and runtime
 * classes match.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

public class Item {

    /**
     * START_DATE and END_DATE equal the startDate and endDate field names declared in
     * InterestPoint, not this class's start_date and end_date fields.
     */
    public final static String START_DATE = "startDate";
    public final static String END_DATE = "endDate";
    public static final String TAG = "tag";


    @SerializedName("EMAIL")
    @DatabaseField
    private String email;

    @SerializedName("audioFile")
    @DatabaseField
    private String audioFile;

    @DatabaseField
    private String start_date;
    @DatabaseField
    private String end_date;
    @DatabaseField
    private String start_hour;

    @SerializedName("description")
    @DatabaseField
    private String description;

    /**
     * Primary key of each subclass table; Gson reads it from the key ID or from its alternate
     * TRIALID.
     */
    @DatabaseField(id = true)
    @SerializedName(value = "ID",alternate="TRIALID")
    private int id;

    @DatabaseField
    @SerializedName(value = "title", alternate = "name")
    private String title;

    @SerializedName("Images_many")
    private ArrayList<Image> images;

    /**
     * Gson accepts any of these four keys for the HTML body; getHtmlEditor and getHtml both return
     * the result.
     */
    @DatabaseField
    @SerializedName(value = "HTML_EDITOR", alternate = {"HTML_DESCRIPTION", "HTML","htmlDescription"})
    private String htmlEditor;

    @DatabaseField
    @SerializedName("link")
    private String link;
    @DatabaseField
    @SerializedName("CREATED_ON")
    private String createdOn;

    @SerializedName("phoneNumber")
    @DatabaseField
    private String phone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Two items are equal only when their ids match and they have the same runtime class, so a
     * CalendarItem and an InfoItem that both have id 7 differ. For InterestPoint the comparison
     * goes through its overridden getId.
     */
    @Override
    public boolean equals(Object obj) {
        Item other = (Item) obj;
        return (getId() == other.getId()) && this.getClass().equals(obj.getClass());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHtmlEditor() {
        return htmlEditor;
    }

    public void setHtmlEditor(String htmlEditor) {
        this.htmlEditor = htmlEditor;
    }

    public void setStartDate(String date) {
        this.start_date = date;
    }

    public void setEndDate(String date) {
        this.end_date = date;
    }

    public String getStartHour() {
        return start_hour;
    }

    public void setStartHour(String start_hour) {
        this.start_hour = start_hour;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Joins the start hour and start date with one space; a null part appears as the text null, so
     * hour "10:00" with no date gives "10:00 null".
     */
    public String getFormattedDate() {
        return getStartHour() + " " + getStartDate();
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getHtml() {
        return htmlEditor;
    }
}
