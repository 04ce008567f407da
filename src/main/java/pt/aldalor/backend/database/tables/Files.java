package pt.aldalor.backend.database.tables;

import com.j256.ormlite.table.DatabaseTable;

/**
 * File records of a category; same columns as ImageItem, so DBHelper.getUrl can read ImageItem rows
 * through this table's DAO.
 */
@DatabaseTable(tableName = "Files")
public class Files extends ImageItem {

    public Files() {
    }
}
