/*
 * One picture known to the app: Gson fills it from JSON, ORMLite stores it in the Image table
 * through ImageDao, and it can cross a Parcel. orderValue and predominantColor are not columns;
 * join tables such as ImageTag copy orderValue into their own order column when they are built.
 * path holds a local file for the picture, set through setPath and read by getImageFile.
 */
package pt.aldalor.backend.database.tables.image;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "Image", daoClass = ImageDao.class)
public class Image implements Parcelable {

    @DatabaseField
    @SerializedName("imageThumbnail")
    private String thumbnail;

    @DatabaseField(id = true)
    @SerializedName("id")
    private int id;

    @DatabaseField
    @SerializedName("name")
    private String name;

    /**
     * Not a column, so it is null on images loaded from the table; only parsed or parcelled images
     * carry it.
     */
    @SerializedName("orderValue")
    private Integer orderValue;

    @DatabaseField
    @SerializedName("image")
    private String url;

    @DatabaseField
    private String path;

    @SerializedName("predominantColor")
    private String predominantColor;

    public static final String ORDER = "order";

    /**
     * Both this and getOrderValue return orderValue; package-private, for the join tables in this
     * package.
     */
    Integer getOrderFromJson(){
        return this.orderValue;
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the file only when it exists on disk, else null; a null path makes the File
     * constructor throw NullPointerException.
     */
    public File getImageFile(){
        File imgFile = new  File(this.path);

        if(imgFile.exists()){

            return imgFile;


        }
        else
            return null;

    }

    public String getUrl() {
        return url;
    }

    Integer getOrderValue() {
        return orderValue;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Reads fields in the order writeToParcel writes them, with a flag byte before orderValue
     * where 0 means null.
     */
    protected Image(Parcel in) {
        id = in.readInt();
        url = in.readString();
        path = in.readString();
        name = in.readString();
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        predominantColor = in.readString();
        thumbnail = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(name);
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(predominantColor);
        dest.writeString(thumbnail);
    }

    /**
     * name, path and orderValue stay null.
     */
    public Image(int id,  String url,  String thumbnail,   String predominantColor){

        this.id = id;

        this.thumbnail = thumbnail;

        this.predominantColor = predominantColor;

        this.url = url;

    }

    public Image(){}
}
