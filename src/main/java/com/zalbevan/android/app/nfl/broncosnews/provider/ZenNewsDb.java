/*
 * Holds the constants shared by the provider and its callers: the content authority, the database
 * file and schema version, and the RSS_ITEM table's column names, sort orders, MIME types, URI
 * paths and CREATE statement. ZenNewsProvider registers its URI matcher with the PATH_* patterns
 * and builds the table from CREATE_SQL. Callers query the CONTENT_* URIs, and the provider sends
 * change notifications on them. Keeping the paths and URIs together keeps the matcher patterns and
 * the client URIs in step.
 */
package com.zalbevan.android.app.nfl.broncosnews.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ZenNewsDb {

    public static final String AUTHORITY = "com.zalbevan.nfl.broncosnews.provider";

    public static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir";

    public static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item";

    public static final String DB_FILE = "BroncosNews.db";

    /**
     * Raising this number makes SQLiteOpenHelper call the provider's onUpgrade on the next open.
     * That method either purges or drops the table, depending on the old and new version pair.
     */
    public static final int DB_VERSION = 6;

    public static final class RssItemTable implements BaseColumns {

        public static final String TABLE_NAME = "RSS_ITEM";

        public static final String TITLE = "TITLE";

        public static final String LINK = "LINK";

        public static final String DESCRIPTION = "DESCRIPTION";

        public static final String PUB_DATE = "PUB_DATE";

        public static final String CREATOR = "CREATOR";

        public static final String AUTHOR = "AUTHOR";

        public static final String CATEGORY = "CATEGORY";

        public static final String CONTENT = "CONTENT";

        public static final String IS_READ = "IS_READ";

        public static final String SORT_ORDER_ID_ASC = _ID + " ASC";

        public static final String SORT_ORDER_ID_DESC = _ID + " DESC";

        /**
         * Newest publication first, with ties broken by title. PUB_DATE is stored as TEXT, so the
         * order follows the stored string, not a parsed date.
         */
        public static final String DEFAULT_SORT_ORDER = PUB_DATE + " DESC, " + TITLE + " ASC";

        public static final String MIME_ITEM = "vnd.zalbevan.rssitem";

        public static final String MIME_TYPE_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_ITEM;

        public static final String MIME_TYPE_SINGLE = MIME_ITEM_PREFIX + "/" + MIME_ITEM;

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/rssitems");

        public static final String PATH_MULTIPLE = "rssitems";

        /**
         * "#" matches only a numeric segment. The provider reads segment index 2 as the row limit,
         * so rssitems/limit/20 becomes LIMIT 20.
         */
        public static final String PATH_MULTIPLE_LIMIT = "rssitems/limit/#";

        public static final String PATH_SINGLE = "rssitems/#";

        public static final String PATH_MIN_INDEX = "rssitems/min";

        public static final String PATH_MAX_INDEX = "rssitems/max";

        /**
         * The path keeps the literal "#" rather than a number. The provider only uses this URI as
         * a change-notification target.
         */
        public static final Uri CONTENT_LIMIT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MULTIPLE_LIMIT);

        public static final Uri CONTENT_MIN_INDEX_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MIN_INDEX);

        public static final Uri CONTENT_MAX_INDEX_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH_MAX_INDEX);

        /**
         * _ID INTEGER PRIMARY KEY aliases the SQLite rowid, so the id returned by insert is this
         * column. LINK UNIQUE makes a second row with the same link fail, which is why the
         * provider looks up the link before inserting.
         */
        public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
                + "( "
                + _ID + " INTEGER PRIMARY KEY, "
                + TITLE + " TEXT NOT NULL, "
                + LINK + " TEXT NOT NULL UNIQUE, "
                + DESCRIPTION + " TEXT, "
                + PUB_DATE + " TEXT, "
                + CREATOR + " TEXT, "
                + AUTHOR + " TEXT, "
                + CATEGORY + " TEXT, "
                + CONTENT + " TEXT, "
                + IS_READ + " BOOLEAN "
                + ");";

    }

}
