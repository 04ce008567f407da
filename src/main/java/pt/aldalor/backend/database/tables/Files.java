package pt.aldalor.backend.database.tables;

import com.j256.ormlite.table.DatabaseTable;

/**
 * File records of a category; same columns as ImageItem.
 */
@DatabaseTable(tableName = "Files")
public class Files extends ImageItem {

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads from the "Files" table.
     */
    public Files() {
    }
}
