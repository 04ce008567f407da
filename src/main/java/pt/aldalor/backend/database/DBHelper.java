/*
 * Opens the app's SQLite database through OrmLite and serves it from one shared helper. On first
 * run it creates every table, and on any version change it drops and recreates them all. DAOs are
 * created on first request and cached in fields. The query methods build QueryBuilder,
 * DeleteBuilder and Where clauses on those DAOs to fetch content by theme, category, tag, date or
 * distance, to link and prune images and tags, and to record per-user likes. Most query and update
 * methods catch SQLException, print it and return an empty list, null or false, so callers see a
 * failure as "no data". Theme, category and subcategory filters pass through
 * BackOffice.Companion.stripAccents before comparison, so stored column values must match that
 * normalised form for a row to be returned.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Files;
import pt.aldalor.backend.database.tables.ImageItem;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.NewsItem;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.image.ImageSubCategory;
import pt.aldalor.backend.database.tables.image.ImageTag;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.option.Social;
import pt.aldalor.backend.database.tables.tag.Tag;
import pt.aldalor.backend.database.tables.tag.TagInfo;
import pt.aldalor.backend.database.tables.tag.TagInterestPoint;
import pt.aldalor.backend.services.BackOffice;

/**
 * Extends OrmLite's open helper, so Android calls onCreate, onUpgrade and onOpen around the
 * database file named below; the helper's own state is the preferences reference and the cached
 * DAO fields.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    /**
     * File name handed to the superclass; changing it would make the app open a new, empty
     * database beside the old one.
     */
    private static final String DB_NAME = "azapp.db";
    /**
     * Raising this number makes Android call onUpgrade with the stored version as oldVersion,
     * which drops and recreates every table, so all local rows are lost on each bump.
     */
    private static final int DB_VERSION = 7;

    /**
     * The one helper shared by all callers; getHelper sets it once and nothing here ever clears
     * it.
     */
    private static DBHelper instance;
    /**
     * Column name used as the boolean filter in getHighlights and getHighlightsInterestPoint.
     */
    private static String HIGHLIGHTED = "HIGHLIGHTED";
    /**
     * Sentinel limit meaning "no LIMIT clause". Methods that test limit != NO_LIMIT treat only -1
     * as unlimited and pass 0 on to LIMIT. Methods that test limit > 0 also treat 0 and every
     * other negative as unlimited.
     */
    public static final long NO_LIMIT = -1;

    /**
     * Each DAO field starts null and is filled by its getter on first use; interestPointDao is
     * filled by both getInterestPointsDao and getInterestPointDao, so the two return the same
     * object.
     */
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<InterestPoint, Integer> interestPointDao;
    /**
     * Typed as ImageDao because getImageDao casts the result of getDao; the first call throws
     * ClassCastException unless OrmLite builds an ImageDao for the Image class.
     */
    private ImageDao<Image, Integer> imageDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;
    private Dao<ImageSubCategory, String> imageSubCategoryDao;
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<InfoItem, Integer> infoDao;
    private Dao<Option, Integer> extraOptionDao;
    private Dao<Social, String> socialOptionDao;
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<Files, Integer> filesDao;
    private Dao<TagInterestPoint, String> tagInterestPointDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<ImageItem, Integer> imageItemDao;
    private Dao<UserLike, String> userLikesDao;
    private Dao<Tag, Integer> tagDao;
    private Dao<TagInfo, String> tagInfoDao;


    private Dao<ImageTag,String> imageTagDao;



    /**
     * Raw SQL sort key that ranks rows with a positive orderValue as 1, a null orderValue as 2 and
     * zero or negative as 3. Callers add it with orderByRaw before their own orderBy, so this
     * bucket is the primary key and orderValue only orders rows inside a bucket. For example,
     * orderValue 4 maps to 1, null to 2 and -1 to 3.
     */
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 " +
            "WHEN orderValue IS NULL THEN 2 " +
            "ELSE 3 end";
    /**
     * Used only by onUpgrade, to remove stored keys named after the tables that the old-version
     * branch alters.
     */
    private SharedPreferences preferences;

    /**
     * Synchronized so concurrent first calls create a single helper. Later calls ignore both
     * arguments and return the first instance, so the preferences passed on the very first call
     * are the ones onUpgrade will use.
     */
    public static synchronized DBHelper getHelper(Context context,SharedPreferences preferences) {
        if (DBHelper.instance == null) {
            DBHelper.instance = new DBHelper(context,preferences);
        }
        return DBHelper.instance;
    }

    /**
     * Private so getHelper is the only way to obtain a helper; the null argument selects the
     * default cursor factory.
     */
    private DBHelper(Context context,SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);
        this.preferences = preferences;
    }

    /**
     * Called when the database has no schema yet and again at the end of onUpgrade. Every call
     * uses createTableIfNotExists, so running it while some tables already exist does no harm, and
     * listing a class twice does no harm either.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            // The Image table plus its link tables (calendar, info, interest point, subcategory
            // and tag) are what lookupImagesFor, lookupFirstImageFor and clearUnusedImages join
            // and scan.
            TableUtils.createTableIfNotExists(connectionSource, Image.class );
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class );
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class );
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class );
            TableUtils.createTableIfNotExists(connectionSource,ImageSubCategory.class );
            TableUtils.createTableIfNotExists(connectionSource,Option.class );
            TableUtils.createTableIfNotExists(connectionSource, Social.class );
            TableUtils.createTableIfNotExists(connectionSource,Tag.class );
            TableUtils.createTableIfNotExists(connectionSource,ImageTag.class );
            TableUtils.createTableIfNotExists(connectionSource,TagInfo.class );
            TableUtils.createTableIfNotExists(connectionSource,TagInterestPoint.class );


            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);

            TableUtils.createTableIfNotExists(connectionSource, Files.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource,Option.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so the failure is logged and rethrown
            // unchecked; opening the database then fails instead of running with missing tables.
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: "+oldVersion+" newVersion: "+newVersion);
            if(oldVersion < 2){
                // Only the preference removals outlast this method, because both altered tables
                // are dropped a few lines below and recreated from the current class definitions.
                getSubcategoryDao().executeRaw("ALTER TABLE `Subcategory` ADD COLUMN orderValue INTEGER;");
                preferences.edit().remove("LastInfoSubcategoryArtigos").apply();

                getCalendarDao().executeRaw("ALTER TABLE `Calendar` ADD COLUMN likes INTEGER;");
                getCalendarDao().executeRaw("ALTER TABLE `Calendar` ADD COLUMN videoLink VARCHAR;");
                preferences.edit().remove("LastCalendarUpdate").apply();
            }


            // The third argument (ignoreErrors = true) lets a table that does not exist yet be
            // skipped instead of aborting the whole upgrade.
            TableUtils.dropTable(connectionSource,Image.class,true);
            TableUtils.dropTable(connectionSource,ImageCalendar.class,true);
            TableUtils.dropTable(connectionSource,ImageInfo.class,true);
            TableUtils.dropTable(connectionSource,ImageInterestPoint.class,true);
            TableUtils.dropTable(connectionSource,ImageSubCategory.class,true);
            TableUtils.dropTable(connectionSource,Option.class,true);
            TableUtils.dropTable(connectionSource,Social.class,true);
            TableUtils.dropTable(connectionSource,Tag.class,true);
            TableUtils.dropTable(connectionSource,ImageTag.class,true);
            TableUtils.dropTable(connectionSource,TagInfo.class,true);
            TableUtils.dropTable(connectionSource,TagInterestPoint.class,true);


            TableUtils.dropTable(connectionSource,CalendarItem.class,true);

            TableUtils.dropTable(connectionSource,Files.class,true);
            TableUtils.dropTable(connectionSource,ImageItem.class,true);
            TableUtils.dropTable(connectionSource,InfoItem.class,true);
            TableUtils.dropTable(connectionSource,InterestPoint.class,true);
            TableUtils.dropTable(connectionSource,NewsItem.class,true);
            TableUtils.dropTable(connectionSource,Publicity.class,true);
            TableUtils.dropTable(connectionSource,SubCategoryItem.class,true);
            TableUtils.dropTable(connectionSource,Option.class,true);
            TableUtils.dropTable(connectionSource, UserLike.class, true);

            // Recreates every table with the current schema after the drops above; any row data
            // must be downloaded again by other code.
            onCreate(database, connectionSource);
        } catch (Exception e) {
            // Catches Exception rather than SQLException so that failures from the raw ALTER
            // statements or the preference edits are also rethrown unchecked and stop the open.
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Like every DAO getter below, it asks OrmLite for the DAO only while the field is null and
     * returns the cached instance afterwards; a getDao failure surfaces as SQLException to the
     * caller.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }

    /**
     * Shares the interestPointDao field with getInterestPointDao further down, so whichever is
     * called first fills it for both.
     */
    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<Social, String> getSocialOptionDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (socialOptionDao == null) {
            socialOptionDao = getDao(Social.class);
        }
        return socialOptionDao;
    }


    /**
     * Provides the tag-to-image link table DAO, which lookupFirstImageFor joins on and
     * clearUnusedImages scans for image ids still in use.
     */
    public Dao<ImageTag,String> getImageTagDao() throws SQLException{
        if (imageTagDao == null){
            imageTagDao = getDao(ImageTag.class);
        }
        return imageTagDao;
    }

    public Dao<Files, Integer> getFileDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (filesDao == null) {
            filesDao = getDao(Files.class);
        }
        return filesDao;
    }

    /**
     * Also used inside onUpgrade for a raw ALTER, so this getter can run during an upgrade, before
     * onCreate rebuilds the tables.
     */
    public Dao<SubCategoryItem, Integer> getSubcategoryDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }
        return subcategoryDao;
    }




    /**
     * Builds the query on ImageItem and runs it through the ImageItem DAO. It returns null instead
     * of an empty list when the query fails.
     */
    public List<ImageItem> getCategoryFiles(String theme) throws SQLException {
        // The theme is normalised by stripAccents before being compared with the category column,
        // so only rows stored in that stripped form match.
        try {
            QueryBuilder<ImageItem, Integer> imageItemQb = getImageItemDao().queryBuilder();
            imageItemQb.where().eq("category", BackOffice.Companion.stripAccents(theme));
            return getImageItemDao().query(imageItemQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }






    /**
     * Returns subcategories of one theme sorted ascending by orderValue; SQLite sorts NULL first
     * in ascending order, so unordered rows lead. An empty list comes back both when nothing
     * matches and when the query fails.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) throws SQLException{
        List<SubCategoryItem> list = new ArrayList<SubCategoryItem>();
        try {
            QueryBuilder<SubCategoryItem, Integer> subQb = getSubcategoryDao().queryBuilder();
            subQb.orderBy("orderValue", true);
            // The filter goes on the theme column after stripping accents, the same normalisation
            // getCategoryFiles uses for category.
            subQb.where().eq("theme", BackOffice.Companion.stripAccents(theme));
            list = getSubcategoryDao().query(subQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return list;
    }



    /**
     * The query is built for InfoItem and run through the InfoItem DAO. It returns an empty list on
     * failure.
     */
    public  List<InfoItem> getInfoDaoThemeFiltered(String subcategoryName) throws SQLException{
        // Results are sorted ascending by orderValue, so as with subcategories, rows with a null
        // orderValue come first.
        List<InfoItem> list = new ArrayList<InfoItem>();
        try {
            QueryBuilder<InfoItem, Integer> infoQb = getInfoDao().queryBuilder();
            infoQb.orderBy("orderValue", true);
            // The subcategory name is normalised before the equality test, so stored names must
            // also be in stripped form to match.
            infoQb.where().eq("subcategoryName",  BackOffice.Companion.stripAccents(subcategoryName));
            list = getInfoDao().query(infoQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return list;
    }



/**
 * Compares the id column, not a title column, with the stripped argument and returns the matching
 * subcategories sorted by orderValue, or an empty list on failure.
 */
public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String title) throws SQLException{
    List<SubCategoryItem> list = new ArrayList<SubCategoryItem>();
    try {
        QueryBuilder<SubCategoryItem, Integer> subQb = getSubcategoryDao().queryBuilder();
        subQb.orderBy("orderValue", true);
        subQb.where().eq("id",  BackOffice.Companion.stripAccents(title));
        list = getSubcategoryDao().query(subQb.prepare());
    } catch (SQLException e) {
        e.printStackTrace();

    }
    return list;
}



    /**
     * DAO for the Option rows that clearItemExtraOptions deletes by infoItem_id and that
     * deleteLanguageDependentContent clears.
     */
    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    /**
     * Returns the same cached object as getPicturesDao, typed as a plain Dao; the cast to ImageDao
     * happens here on first use.
     */
    public Dao<Image, Integer> getImageDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageDao == null) {
            imageDao = (ImageDao<Image,Integer>) getDao(Image.class);
        }
        return imageDao;
    }

    /**
     * The Image table, where downloaded pictures record their local path.
     */
    public ImageDao<Image, Integer> getPicturesDao() throws SQLException {
        // Called only to make sure the field is filled before it is returned with its narrower
        // ImageDao type.
        getImageDao();
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageSubCategory, String> getImageSubCategoryDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageSubCategoryDao == null) {
            imageSubCategoryDao = getDao(ImageSubCategory.class);
        }
        return imageSubCategoryDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    /**
     * Same field and DAO as getInterestPointsDao; both names are used by callers in this file.
     */
    public Dao<InterestPoint, Integer> getInterestPointDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }
        return beaconDao;
    }



    /**
     * DAO for ImageItem rows, queried by category in getCategoryFiles and getImages360Item and by
     * order_value in get360Items.
     */
    public Dao<ImageItem, Integer> getImageItemDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (imageItemDao == null) {
            imageItemDao = getDao(ImageItem.class);
        }
        return imageItemDao;
    }



    public Dao<TagInterestPoint, String> getTagInterestPointsDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (tagInterestPointDao == null) {
            tagInterestPointDao = getDao(TagInterestPoint.class);
        }
        return tagInterestPointDao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (tagDao == null) {
            tagDao = getDao(Tag.class);
        }
        return tagDao;
    }




    public Dao<TagInfo, String> getTagInfoDao() throws SQLException {
        // Se o acesso à base de dados ainda não tiver sido feito.
        if (tagInfoDao == null) {
            tagInfoDao = getDao(TagInfo.class);
        }
        return tagInfoDao;
    }



    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            while (db.inTransaction());
            // The loop above spins until this connection has no open transaction, because Android
            // throws IllegalStateException if foreign key enforcement is changed inside a
            // transaction.
            db.setForeignKeyConstraintsEnabled(true);
        }
    }



    /**
     * Chooses a link table from the runtime type of fromItem: calendar, info, subcategory or
     * interest point. It filters that table by the item's id, orders it by the link's order column
     * and inner-joins Image.id to image_id. Any other type, and null (which fails every
     * instanceof), returns an empty list without querying. Tags are not handled here.
     */
    public List<Image> lookupImagesFor(Object fromItem) throws SQLException {
        QueryBuilder<ImageCalendar, String> subCalendarQb = null;
        QueryBuilder<ImageInfo, String> subInfoQb = null;
        QueryBuilder<ImageInterestPoint, String> subInterestPointQb = null;
        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();
        QueryBuilder<ImageSubCategory, String> subSubCategoryQb = null;
        if (fromItem instanceof CalendarItem) {
            subCalendarQb = getImageCalendarDao().queryBuilder();
            subCalendarQb.where().eq("calendarItem_id", ((CalendarItem) fromItem).getId());
            subCalendarQb.orderBy("order", true);
        } else if (fromItem instanceof InfoItem) {
            subInfoQb = getImageInfoDao().queryBuilder();
            subInfoQb.where().eq("infoItem_id", ((InfoItem) fromItem).getId());
            subInfoQb.orderBy("order", true);
        } else if (fromItem instanceof SubCategoryItem) {
            subSubCategoryQb = getImageSubCategoryDao().queryBuilder();
            subSubCategoryQb.where().eq("subCategoryItem_id", ((SubCategoryItem) fromItem).getId());
            subSubCategoryQb.orderBy("order", true);
        } else if (fromItem instanceof InterestPoint) {
            subInterestPointQb = getImageInterestPointsDao().queryBuilder();
            subInterestPointQb.where().eq("interestPoint_id", ((InterestPoint) fromItem).getId());
            subInterestPointQb.orderBy("order", true);
        }

        // At most one subquery is non-null at this point, because the type checks above are
        // mutually exclusive; that one subquery decides the join.
        if (subCalendarQb != null) {
            imageQb.join("id", "image_id", subCalendarQb);
        } else if (subInfoQb != null) {
            imageQb.join("id", "image_id", subInfoQb);
        } else if (subSubCategoryQb != null) {
            imageQb.join("id", "image_id", subSubCategoryQb);
        } else if (subInterestPointQb != null) {
            imageQb.join("id", "image_id", subInterestPointQb);
        } else {
            return new ArrayList<>();
        }
        return imageQb.query();
    }

    /**
     * Works like lookupImagesFor, with a limit of one row, and also handles Tag through the
     * ImageTag table. SubCategoryItem is not handled here. It returns null for a null item, an
     * unhandled type, or an item with no linked image.
     */
    public Image lookupFirstImageFor(Object fromItem) throws SQLException {
        QueryBuilder<ImageCalendar, String> subCalendarQb = null;
        QueryBuilder<ImageInfo, String> subInfoQb = null;
        QueryBuilder<ImageInterestPoint, String> subInterestPointQb = null;
        QueryBuilder<ImageTag, String> subTagQb = null;

        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();
        // Caps the joined query at a single row, so the list below has at most one element.
        imageQb.limit(1l);
        Image image = null;
        if (fromItem != null) {
            if (fromItem instanceof CalendarItem) {
                subCalendarQb = getImageCalendarDao().queryBuilder();
                subCalendarQb.where().eq("calendarItem_id", ((CalendarItem) fromItem).getId());
                subCalendarQb.orderBy("order", true);
            } else if (fromItem instanceof InfoItem) {
                subInfoQb = getImageInfoDao().queryBuilder();
                subInfoQb.where().eq("infoItem_id", ((InfoItem) fromItem).getId());
                subInfoQb.orderBy("order", true);
            } else if (fromItem instanceof InterestPoint) {
                subInterestPointQb = getImageInterestPointsDao().queryBuilder();
                subInterestPointQb.where().eq("interestPoint_id", ((InterestPoint) fromItem).getId());
                subInterestPointQb.orderBy("order", true);
            }
            else if (fromItem instanceof Tag){
               subTagQb = getImageTagDao().queryBuilder();
               subTagQb.where().eq("tag_id",((Tag) fromItem).getId());
               subTagQb.orderBy("order",true);
            }
        }

        if (subCalendarQb != null) {
            imageQb.join("id", "image_id", subCalendarQb);
        } else if (subInfoQb != null) {
            imageQb.join("id", "image_id", subInfoQb);
        } else if (subInterestPointQb != null) {
            imageQb.join("id", "image_id", subInterestPointQb);
        } else if (subTagQb != null){
            imageQb.join("id","image_id",subTagQb);
        } else {
            // Still null here: no link table was chosen, so no query runs.
            return image;
        }
        List<Image> list = imageQb.query();
        if (!list.isEmpty()) {
            image = list.get(0);
        }


        return image;
    }

    /**
     * Deletes every Option row whose infoItem_id equals the item's id. A null item throws
     * NullPointerException, which this method does not catch.
     */
    public void clearItemExtraOptions(InfoItem fromItem) {
        try {
            DeleteBuilder<Option, Integer> deleteBuilder = getExtraOptionDao().deleteBuilder();
            deleteBuilder.where().eq("infoItem_id", fromItem.getId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes an item's link rows whose image is not in images and keeps the links for images
     * still listed. Image rows themselves stay; clearUnusedImages deletes them later. OrmLite
     * turns the Image objects given to notIn into their ids because image_id is a foreign field.
     * For example, links to images 1, 2 and 3 with images holding 2 and 3 delete only the link to
     * 1. Other item types are ignored.
     */
    public void clearItemImages(Object fromItem, ArrayList<Image> images) {
        try {
            if (fromItem instanceof InfoItem && getImageInfoDao() != null) {
                DeleteBuilder<ImageInfo, String> delBuilder = getImageInfoDao().deleteBuilder();
                Where<ImageInfo, String> where = delBuilder.where();
                where.eq("infoItem_id", ((Item) fromItem).getId());
                where.and();
                where.notIn("image_id",images);
                delBuilder.delete();
            } else if (fromItem instanceof CalendarItem && getImageCalendarDao() != null) {
                DeleteBuilder<ImageCalendar, String> delBuilder = getImageCalendarDao().deleteBuilder();
                Where<ImageCalendar, String> where = delBuilder.where();
                where.eq("calendarItem_id", ((Item) fromItem).getId());
                where.and();
                where.notIn("image_id",images);
                delBuilder.delete();
            } else if (fromItem instanceof InterestPoint && getImageInterestPointsDao() != null) {
                DeleteBuilder<ImageInterestPoint, String> delBuilder = getImageInterestPointsDao().deleteBuilder();
                Where<ImageInterestPoint, String> where = delBuilder.where();
                where.eq("interestPoint_id", ((InterestPoint) fromItem).getId());
                where.and();
                where.notIn("image_id",images);
                delBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the image ids referenced by the info, calendar, interest point, subcategory and tag
     * link tables, then deletes every Image whose id is not among them.
     */
    public void clearUnusedImages() {
        // Ids are gathered from all five link tables; duplicates do no harm, because notIn only
        // tests membership.
        List<Integer> notRemoveIds = new ArrayList<>();
        try {
            List<ImageInfo> infoImages = getImageInfoDao().queryForAll();
            for (ImageInfo info:infoImages) {
                // A link row whose getImage() is null throws NullPointerException; the broad catch
                // below then skips the delete entirely, so no images are removed on that run.
                notRemoveIds.add(info.getImage().getId());
            }

            List<ImageCalendar> calImages = getImageCalendarDao().queryForAll();
            for (ImageCalendar cal:calImages){
                notRemoveIds.add(cal.getImage().getId());
            }

            List<ImageInterestPoint> imgPoints= getImageInterestPointsDao().queryForAll();
            for (ImageInterestPoint poi:imgPoints){
                notRemoveIds.add(poi.getImage().getId());
            }

            List<ImageSubCategory> subImages = getImageSubCategoryDao().queryForAll();
            for (ImageSubCategory sub:subImages){
                notRemoveIds.add(sub.getImage().getId());
            }

            List<ImageTag> tagImages = getImageTagDao().queryForAll();
            for (ImageTag tag:tagImages){
                notRemoveIds.add(tag.getImage().getId());
            }

            // Deletes every Image whose id was not collected, which also removes pictures linked
            // from nowhere, not only those unlinked by clearItemImages.
            DeleteBuilder<Image, Integer> deleteBuilder = getImageDao().deleteBuilder();
            Where<Image, Integer> where = deleteBuilder.where();
            where.notIn("id", notRemoveIds);
            deleteBuilder.prepare();

            // delete() returns the number of removed rows, which is written to the info log.
            Log.i("Deleted ", ""+deleteBuilder.delete()+" unused imaged");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the literal category "Images360" without stripAccents; it returns null on failure,
     * unlike get360Items, which returns an empty list.
     */
    public List<ImageItem> getImages360Item(){
        QueryBuilder<ImageItem, Integer> imageQb;
        try {
            imageQb = getImageItemDao().queryBuilder();
            imageQb.where().eq("category","Images360");
            return getImageItemDao().query(imageQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Adds an equality filter only when both filterColumn and filterValue are non-null, and only
     * the category column goes through stripAccents. orderby must be non-null, because equals is
     * called on it outside any null check. For orderby "orderValue" with asc = true, values 3,
     * null, 1 and 0 come back as 1, 3, null, 0: the bucket expression first, then ascending value
     * inside each bucket.
     */
    public List<InfoItem> getInfoItemsFiltered(String filterColumn,String filterValue,long limit,String orderby,boolean asc){
        List<InfoItem> items = new ArrayList<InfoItem>();
        try {
            QueryBuilder<InfoItem, Integer> builder = getInfoDao().queryBuilder();
            if (filterColumn != null && filterValue != null) {
                if (filterColumn.equals("category")) {
                    builder.where().eq(filterColumn, BackOffice.Companion.stripAccents(filterValue));
                } else {
                    builder.where().eq(filterColumn, filterValue);
                }
            }
            if (orderby.equals("orderValue")){
                builder.orderByRaw(caseOrderBy);
            }
            builder.orderBy(orderby,asc);
            // Only -1 skips the limit; 0 is passed to LIMIT and returns no rows.
            if (limit != NO_LIMIT){
                builder.limit(limit);
            }
            items = getInfoDao().query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }


    /**
     * Same as getInfoItemsFiltered, but also requires the tag column to equal the trimmed tag. The
     * tag applies only when both filterColumn and filterValue are non-null, and then tag must be
     * non-null or trim throws. Without a column filter, no tag filter is applied.
     */
    public List<InfoItem> getInfoItemsFilteredAndTagged(String filterColumn,String filterValue,long limit,String orderby,boolean asc,String tag){
        List<InfoItem> items = new ArrayList<InfoItem>();
        try {
            QueryBuilder<InfoItem, Integer> builder = getInfoDao().queryBuilder();
            if (filterColumn != null && filterValue != null) {
                if (filterColumn.equals("category")) {
                    // Both conditions are chained on one Where, giving category = stripped value
                    // AND tag = trimmed tag.
                    builder.where().eq(filterColumn, BackOffice.Companion.stripAccents(filterValue)).and().eq("tag",tag.trim());
                } else {
                    builder.where().eq(filterColumn, filterValue).and().eq("tag",tag.trim());
                }
            }
            if (orderby.equals("orderValue")){
                builder.orderByRaw(caseOrderBy);
            }
            builder.orderBy(orderby,asc);
            if (limit != NO_LIMIT){
                builder.limit(limit);
            }
            items = getInfoDao().query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Collects highlighted InfoItems and highlighted CalendarItems in two queries, each capped
     * separately, so up to twice the limit can come back. For example, a limit of 3 can return six
     * items. The database ordering is then replaced by an in-memory sort with the newest first.
     * Info rows use lastUpdate and calendar rows use the start date from JSON.
     */
    public List<Item> getHighlights(long limit) {
        List<Item> items = new ArrayList<>();

        try {

            QueryBuilder<InfoItem, Integer> infoItemQb = getInfoDao().queryBuilder();
            infoItemQb.where().eq(HIGHLIGHTED, true);
            infoItemQb.orderBy("start_date", false);
            if (limit != NO_LIMIT){
                infoItemQb.limit(limit);
            }
            items.addAll(getInfoDao().query(infoItemQb.prepare()));

            QueryBuilder<CalendarItem, Integer> calendarItemQb = getCalendarDao().queryBuilder();
            calendarItemQb.where().eq(HIGHLIGHTED, true);
            calendarItemQb.orderBy("beginTimeInMillis", false);
            // The calendar query caps only when limit is positive, while the info query above caps
            // for any value except -1, so a limit of 0 empties only the info part.
            if (limit > 0) {
                calendarItemQb.limit(limit);
            }
            items.addAll(getCalendarDao().query(calendarItemQb.prepare()));

            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item item1, Item item2) {
                    // Both item kinds must hold dates in the pattern yyyy-MM-dd'T'HH:mm:ss in the
                    // default locale; parse reads from the start of the string, so trailing
                    // characters after the seconds are ignored.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault() );
                    try {
                        Date date1 = null;
                        Date date2 = null;

                        if (item1 instanceof InfoItem && item2 instanceof InfoItem) {
                            date1 = dateFormat.parse(((InfoItem) item1).getLastUpdate());
                            date2 = dateFormat.parse(((InfoItem) item2).getLastUpdate());
                        } else if (item1 instanceof CalendarItem && item2 instanceof CalendarItem) {
                            date1 = dateFormat.parse(((CalendarItem) item1).getStartDateFromJson());
                            date2 = dateFormat.parse(((CalendarItem) item2).getStartDateFromJson());
                        } else if (item1 instanceof InfoItem && item2 instanceof CalendarItem) {
                            date1 = dateFormat.parse(((InfoItem) item1).getLastUpdate());
                            date2 = dateFormat.parse(((CalendarItem) item2).getStartDateFromJson());
                        } else if (item1 instanceof CalendarItem && item2 instanceof InfoItem){
                            date1 = dateFormat.parse(((CalendarItem) item1).getStartDateFromJson());
                            date2 = dateFormat.parse(((InfoItem) item2).getLastUpdate());
                        }

                        // Comparing date2 to date1 reverses natural order, so the item with the
                        // later parsed date sorts first.
                        return date2.compareTo(date1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // When a date fails to parse, the pair is reported as item1 after item2,
                    // whatever the actual values.
                    return 1;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Returns highlighted interest points with the latest startDate first; ties are broken by
     * orderValue descending. The limit applies unless it is -1, and an empty list comes back on
     * failure.
     */
    public List<InterestPoint> getHighlightsInterestPoint(long limit) {
        List<InterestPoint> items = new ArrayList<>();

        try {
            QueryBuilder<InterestPoint, Integer> interestPointQb = getInterestPointDao().queryBuilder();
            interestPointQb.where().eq(HIGHLIGHTED, true);
            interestPointQb.orderBy("startDate", false);
            interestPointQb.orderBy("orderValue", false);
            if (limit != NO_LIMIT){
                interestPointQb.limit(limit);
            }
            items.addAll(getInterestPointDao().query(interestPointQb.prepare()));

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Empties the info, calendar, option and interest point tables but keeps their schemas;
     * images, link tables, subcategories, tags and likes are left in place. A failure partway
     * leaves the earlier tables cleared.
     */
    public void deleteLanguageDependentContent(){
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(getConnectionSource(), Option.class);
            TableUtils.clearTable(getConnectionSource(), InterestPoint.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches on the item id, its type ("Calendar" for calendar items, "Info" otherwise) and the
     * user, so an info item and a calendar item with the same id each have their own answer.
     */
    public boolean userLikesItem(Item item, int userId){
        // The same type mapping appears in dislikeItem, so a like is found and removed only when
        // itemId, userId and itemType all match the stored row.
        String type = item instanceof CalendarItem? "Calendar" : "Info";
        try {
            QueryBuilder<UserLike, String> qb = getUserLikesDao().queryBuilder();
            qb.where().eq("itemId",item.getId()).and().eq("userId",userId).and().eq("itemType",type);

            return getUserLikesDao().query(qb.prepare()).size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Matches only itemId and userId, with no itemType condition, so a like stored for any item
     * with the same id and user also returns true here.
     */
    public boolean userLikesInterestPoint (InterestPoint item,int userId){
        try {
            QueryBuilder<UserLike, String> qb = getUserLikesDao().queryBuilder();
            qb.where().eq("itemId",item.getId()).and().eq("userId",userId);

            return getUserLikesDao().query(qb.prepare()).size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the item back through the DAO that matches its runtime type; any other Item subtype
     * is silently ignored.
     */
    public void updateItem(Item item){
        try {
            if (item instanceof InfoItem ){
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem){
                getCalendarDao().update((CalendarItem) item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate inserts the UserLike built from item and user, or updates the existing row
     * when one with the same id is already stored.
     */
    public void likeItem (Item item,int userId){
        try {
            getUserLikesDao().createOrUpdate(new UserLike(item,userId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the like rows matching item id, user and type; when none match, nothing is deleted
     * and no error is raised.
     */
    public void dislikeItem(Item item,int userId){
        String type = item instanceof CalendarItem? "Calendar":"Info";
        try {
            DeleteBuilder<UserLike, String> deleteBuilder = getUserLikesDao().deleteBuilder();
            deleteBuilder.where().eq("itemId",item.getId()).and().eq("userId",userId).and().eq("itemType",type);
            getUserLikesDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




    /**
     * Orders by distance first, then by the orderValue bucket, then by orderValue, so the bucket
     * and value only break ties between equal distances. In SQLite's ascending order, rows with a
     * null distance come first. The limit applies only when positive.
     */
    public List<InterestPoint> getPOIs(long limit){
        List<InterestPoint> items = new ArrayList<InterestPoint>();

        try {
            QueryBuilder<InterestPoint, Integer> qb = getInterestPointsDao().queryBuilder();

            qb.orderBy("distance",true);
                qb.orderByRaw(caseOrderBy);
            qb.orderBy("orderValue",true);
            if (limit > 0) {
                qb.limit(limit);
            }

            items.addAll(getInterestPointsDao().query(qb.prepare()));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * With isUpcoming set, it keeps only events whose beginTimeInMillis is at or after now in
     * epoch milliseconds; otherwise it returns all events. Results are sorted by begin time. A
     * null limit throws NullPointerException when unboxed, and that exception is not caught.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long limit,boolean isUpcoming) {
        long today = System.currentTimeMillis();
        List<CalendarItem> items = new ArrayList<>();
        try {
            QueryBuilder<CalendarItem, Integer> qb = getCalendarDao().queryBuilder();
            if (isUpcoming){
                qb.where().ge("beginTimeInMillis", today);
            }
            qb.orderBy("beginTimeInMillis", true);
            if (limit > 0) {
              qb.limit(limit);
            }

            items = getCalendarDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Exact text match on start_date against day, optionally narrowed to one tag, sorted by begin
     * time; unlike the overload above, SQLException reaches the caller.
     */
    public List<CalendarItem> getCurrentCalendarEvents(String category,String day) throws SQLException {
        if (category != null) {
            return getCalendarDao().query(getCalendarDao().queryBuilder()
                    .orderBy("beginTimeInMillis", true)
                    .where().eq("tag", category).and().eq("start_date", day).prepare());
        } else {
            return getCalendarDao().query(getCalendarDao().queryBuilder()
                    .orderBy("beginTimeInMillis", true)
                    .where().eq("start_date", day).prepare());
        }
    }



    public List<Publicity> queryForActivePublicityWithType(Boolean banner,Long limit) {
        // Today is formatted as text, and each bound is compared textually against SQLite's date()
        // of the column, which yields only year, month and day.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        try {
            QueryBuilder<Publicity, Integer> publiQb = getPublicityDao().queryBuilder();
            // Keeps publicity rows with the requested banner flag that are active and inside their
            // optional date window, sorted ascending by orderValue. A null startDate or endDate
            // leaves that side open. On the start day, the longer text "day plus time" compares
            // greater than the bare day, so the row is already included. A null banner or limit
            // throws on unboxing.
            publiQb.orderBy("orderValue",true).where().eq("banner",banner)
                    .and().eq("active", true)
                    .and().raw("( startDate is null OR  '" + today + "' >= date(startDate))" +
                            " and ( endDate is null OR  '" + today + "' <= date(endDate))");
            if (limit > 0) {
                publiQb.limit(limit);
            }
            return getPublicityDao().query(publiQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return  new ArrayList<>();
        }
    }


    /**
     * Keeps interest points whose distance is at most maxDistance, nearest first; rows with a null
     * distance are excluded, because a comparison with NULL is never true in SQL. The limit
     * applies only when positive.
     */
    public List<InterestPoint> getNearestPOIs(long maxDistance,long limit){

        List<InterestPoint> items = new ArrayList<InterestPoint>();
        try {
            QueryBuilder<InterestPoint, Integer> qb = getInterestPointsDao().queryBuilder();
            Where<InterestPoint, Integer> where = qb.where();
            where.le("distance", maxDistance);
            qb.orderBy("distance", true);
           if( limit > 0){
                qb.limit(limit);
            }

            items.addAll(getInterestPointsDao().query(qb.prepare()));


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }


    /**
     * Same as getInfoItemsFilteredAndTagged, except the tag is compared exactly as given, without
     * trimming, so surrounding spaces must match the stored value.
     */
    public List<InfoItem> getInfoItemsFilteredAndTag(String filterColumn,String filterValue,long limit,String orderby,boolean asc,String tag){
        List<InfoItem> items = new ArrayList<InfoItem>();
        try {
            QueryBuilder<InfoItem, Integer> builder = getInfoDao().queryBuilder();
            if (filterColumn != null && filterValue != null) {
                if (filterColumn.equals("category")) {
                    builder.where().eq(filterColumn, BackOffice.Companion.stripAccents(filterValue)).and().eq("tag",tag);
                } else {
                    builder.where().eq(filterColumn, filterValue).and().eq("tag",tag);
                }
            }
            if (orderby.equals("orderValue")){
                builder.orderByRaw(caseOrderBy);
            }
            builder.orderBy(orderby,asc);
            if (limit != NO_LIMIT){
                builder.limit(limit);
            }
            items = getInfoDao().query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the ImageItem rows whose id equals fromItem's id; a null fromItem throws
     * NullPointerException, and SQLException reaches the caller.
     */
    public List<ImageItem> lookupImages360For(ImageItem fromItem) throws SQLException {
        QueryBuilder<ImageItem, Integer> imageQb;
        imageQb = getImageItemDao().queryBuilder();
        imageQb.where().eq("id",fromItem.getId());

        if (imageQb != null) {
            return imageQb.query();
        }

        return new ArrayList<>();
    }

    /**
     * Returns every ImageItem, whatever its category, sorted ascending by order_value, or an empty
     * list on failure.
     */
    public List<ImageItem> get360Items(){
        try {
            QueryBuilder<ImageItem, Integer> imageQb = getImageItemDao().queryBuilder();
            imageQb.orderBy("order_value", true);
            return getImageItemDao().query(imageQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }



    /**
     * For an interest point with a non-null tag list, it deletes that point's tag links whose tag
     * is not in tags, so only the listed tags stay attached. Like clearItemImages, it relies on
     * OrmLite turning the Tag objects into their ids for the foreign tag_id column. Other item
     * types and a null list do nothing.
     */
    public void clearTagInterestPoint(Object fromItem, ArrayList<Tag> tags) {
        try {
            if (fromItem instanceof InterestPoint && getTagInterestPointsDao() != null && tags != null) {
                DeleteBuilder<TagInterestPoint, String> delBuilder = getTagInterestPointsDao().deleteBuilder();
                Where<TagInterestPoint, String> where = delBuilder.where();
                where.eq("interestPoint_id", ((InterestPoint) fromItem).getId());
                where.and();
                where.notIn("tag_id",tags);
                int num_deleted = delBuilder.delete();
                // The delete count is logged at debug level, even though the message text calls it
                // tag ids.
                Log.d("Info", "Deleted tags ids: "+num_deleted);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
