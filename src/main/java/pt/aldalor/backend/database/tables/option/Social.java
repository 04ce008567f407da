package pt.aldalor.backend.database.tables.option;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Social network link of an item, keyed by its own id.
 */
@DatabaseTable(tableName = "Social")
public class Social {

    /**
     * String key given by the caller, not generated.
     */
    @DatabaseField(id = true)
    private String id;

    public Social() {
    }
}
