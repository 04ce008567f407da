package pt.aldalor.backend.database.tables.image;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.sql.SQLException;

/**
 * Generic over T but casts each deleted object to Image, so it only works for the Image table.
 */
public class ImageDao<T, ID> extends BaseDaoImpl<T, ID> {

    public ImageDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ImageDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Deletes the file first, when the image has one. The row is still removed even when the file
     * delete fails, since its result is ignored.
     */
    @Override
    public int delete(T data) throws SQLException {
        Image image = (Image) data;
        if (image.getPath() != null) {
            File file = new File(image.getPath());
            file.delete();
        }
        Log.d("IMAGE DAO", "DELETED IMAGE FROM MEMORY");
        return super.delete(data);
    }

    /**
     * Records the local copy of the picture downloaded from url, so it is read from disk next time.
     */
    public void addPathLocalInPicturesTable(String path, String url) throws SQLException {
        UpdateBuilder<T, ID> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("path", new SelectArg(path));
        updateBuilder.where().eq("url", new SelectArg(url));
        updateBuilder.update();
    }
}
