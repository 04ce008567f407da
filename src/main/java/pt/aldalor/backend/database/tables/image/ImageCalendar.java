/*
 * Join row linking a CalendarItem to an Image in the ImageCalendar table, with the image's
 * position; both foreign columns ask the database to delete the link when either side is deleted.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

@DatabaseTable(tableName = "ImageCalendar")
public class ImageCalendar {
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references Calendar(id) on delete cascade", foreign = true)
    private CalendarItem calendarItem;

    @DatabaseField(columnDefinition = "integer references Image(id) on delete cascade", foreign = true)
    private Image image;

    @DatabaseField
    private Integer order;

    public ImageCalendar() {
    }

    public ImageCalendar(CalendarItem calendarItem, Image image) {
        // Key such as 4/17 for calendar 4 and image 17, so each pair has one row; both ids are
        // needed.
        this.id = calendarItem.getId()+ "/" + image.getId();
        this.calendarItem = calendarItem;
        this.image = image;
        // Copied from the image's parsed order value, which may be null.
        this.order = image.getOrderValue();
    }

    public String getId() {
        return id;
    }

    public CalendarItem getCalendarItem() {
        return calendarItem;
    }

    public void setCalendarItem(CalendarItem calendarItem) {
        this.calendarItem = calendarItem;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
