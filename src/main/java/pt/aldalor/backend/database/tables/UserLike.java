/*
 * Records that a user liked an item, stored in the UserLike table under a key built from the item
 * id and type.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserLike")
public class UserLike {


    @DatabaseField
    private int itemId;

    @DatabaseField
    private String itemType;

    @DatabaseField
    private int userId;

    @DatabaseField(id = true)
    private String id;


    public UserLike(){

    }

    /**
     * A point of interest counts as "Info", the type DBHelper.dislikeItem removes it under.
     */
    public UserLike(Item item,int userId){
        this.itemId=item.getId();
        this.userId=userId;

        // Any other Item subclass leaves itemType null, giving a key such as 5/null.
        if(item instanceof InfoItem || item instanceof InterestPoint)
            itemType = "Info";
        else if( item instanceof CalendarItem)
            itemType="Calendar";

        // E.g. item 12 of type Info gives 12/Info; userId is not part of the key.
        this.id=itemId+"/"+itemType;
    }

    /**
     * Builds the same key from raw values, e.g. (7, "Calendar", 2) gives 7/Calendar.
     */
    public UserLike(int idItem, String typeItem,int idUser){

        this.itemId=idItem;
        this.userId=idUser;
        this.itemType=typeItem;
        this.id=itemId+"/"+itemType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int id) {
        this.itemId = id;
    }

    public String getItemType() {
        return itemType;
    }
}
