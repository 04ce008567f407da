/*
 * Holds one news entry that Gson fills from JSON keys such as ID and TITLE, that ORMLite stores as
 * a row of the newsitem table keyed by id, and that can be passed between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must read and write the same fields in the
 * same order, since a Parcel carries no field names. The images list travels only through JSON and
 * its setter; it is neither a column nor parcelled.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

@DatabaseTable(tableName = "newsitem")
public class NewsItem implements Parcelable{

    //Id do newsItem, que servira como chave primaria
    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    //Titulo do newsItem
    @SerializedName("TITLE")
    @DatabaseField
    private String title;

    //Conteudo a apresentar do newsItem
    @SerializedName("DESCRIPTION")
    @DatabaseField
    private String description;

    /**
     * No DatabaseField, so images are not saved with the news row, and after a Parcel round trip
     * this list is null.
     */
    @SerializedName("Images_many")
    private ArrayList<Image> images;

    /**
     * Gson accepts any of the three keys; if a payload carries more than one, the last one read
     * wins.
     */
    @SerializedName(value = "HTML_EDITOR",alternate = {"HTML_DESCRIPTION","HTML"})
    @DatabaseField
    private String htmlEditor;

    @SerializedName("LINK")
    @DatabaseField
    private String link;

    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;

    public NewsItem(){}

    protected NewsItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        // A leading flag byte lets null survive, because readInt cannot express it: 0 means null,
        // anything else means an int follows.
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        htmlEditor = in.readString();
        link = in.readString();
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    public String getTitle() {
        return title;
    }


    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    public String getHtmlEditor() {
        return htmlEditor;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public void setHtmlEditor(String htmlEditor) {
        this.htmlEditor = htmlEditor;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(description);
        // Example: orderValue 7 writes byte 1 then int 7; null writes only byte 0, and the Parcel
        // constructor reads it back the same way.
        if (orderValue == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(orderValue);
        }
        parcel.writeString(htmlEditor);
        parcel.writeString(link);
    }
}
