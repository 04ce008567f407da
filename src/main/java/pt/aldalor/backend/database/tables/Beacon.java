package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Bluetooth beacon of a place; only its DAO is reached.
 */
@DatabaseTable(tableName = "Beacon")
public class Beacon {

    /**
     * The primary key is taken as given. The database does not generate it.
     */
    @DatabaseField(id = true)
    private int id;

    public Beacon() {
    }
}
