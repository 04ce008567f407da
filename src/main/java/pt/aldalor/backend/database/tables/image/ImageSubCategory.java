/*
 * Join row in ImageSubCategory tying a SubCategoryItem to an Image with the image's order; both
 * foreign columns cascade deletes from the Subcategory and Image tables.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.SubCategoryItem;

@DatabaseTable(tableName = "ImageSubCategory")
public class ImageSubCategory {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnDefinition = "integer references Subcategory(id) on delete cascade",foreign = true)
    private SubCategoryItem subCategoryItem;

    @DatabaseField(columnDefinition = "integer references Image(id) on delete cascade",foreign = true)
    private Image image;

    @DatabaseField
    private Integer order;

    public ImageSubCategory(){

    }

    public ImageSubCategory(SubCategoryItem subCategoryItem,Image image){

        // Key is subcategory id plus image id, e.g. 6/40; getId here is inherited from Item.
        this.id=subCategoryItem.getId()+"/"+image.getId();
        this.subCategoryItem=subCategoryItem;
        this.image=image;
        // Copies the image's orderValue, which is null for images read back from the Image table
        // since it is not a column.
        this.order=image.getOrderValue();
    }

    public String getId() {
        return id;
    }


    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Integer getOrder() {
        return order;
    }
}
