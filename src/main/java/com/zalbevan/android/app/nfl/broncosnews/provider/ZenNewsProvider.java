/*
 * Exposes the RSS_ITEM table through a ContentProvider backed by one SQLite database. onCreate
 * opens the database into the static mDb, which every operation then uses. Each call runs its URI
 * through URI_MATCHER, and the resulting type constant picks the WHERE clause, sort order and row
 * limit. insert reuses an existing row with the same link instead of adding a duplicate. delete
 * and update notify the list URIs after writing, and query registers its cursor on the URI it was
 * given. DatabaseHelper creates the schema and, on a version change, either purges rows or drops
 * and recreates the table.
 */
package com.zalbevan.android.app.nfl.broncosnews.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalbevan.android.app.nfl.broncosnews.Config;
import com.zalbevan.android.app.nfl.broncosnews.provider.ZenNewsDb.RssItemTable;

public class ZenNewsProvider extends ContentProvider {

    private static final String TAG = ZenNewsProvider.class.getSimpleName();

    private static final int TYPE_RSSITEM_MULTI = 0;

    private static final int TYPE_RSSITEM_SINGLE = 1;

    private static final int TYPE_RSSITEM_MULTI_LIMIT = 2;

    private static final int TYPE_RSSITEM_MIN = 3;

    private static final int TYPE_RSSITEM_MAX = 4;

    /**
     * A URI with no registered pattern matches as NO_MATCH. Every operation's default branch turns
     * that into an IllegalArgumentException.
     */
    private static UriMatcher URI_MATCHER = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(ZenNewsDb.AUTHORITY, RssItemTable.PATH_MULTIPLE,
                TYPE_RSSITEM_MULTI);
        URI_MATCHER.addURI(ZenNewsDb.AUTHORITY, RssItemTable.PATH_SINGLE,
                TYPE_RSSITEM_SINGLE);
        URI_MATCHER.addURI(ZenNewsDb.AUTHORITY, RssItemTable.PATH_MULTIPLE_LIMIT,
                TYPE_RSSITEM_MULTI_LIMIT);
        URI_MATCHER.addURI(ZenNewsDb.AUTHORITY, RssItemTable.PATH_MIN_INDEX,
                TYPE_RSSITEM_MIN);
        URI_MATCHER.addURI(ZenNewsDb.AUTHORITY, RssItemTable.PATH_MAX_INDEX,
                TYPE_RSSITEM_MAX);
    }

    /**
     * All operations share this handle. It is null until onCreate runs, so every query, insert,
     * update and delete depends on onCreate having run first.
     */
    public static SQLiteDatabase mDb = null;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            super(ctx, ZenNewsDb.DB_FILE, null, ZenNewsDb.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Config.INFO) {
                Log.i(TAG, "[DatabaseHelper.onCreate()]");
            }
            db.execSQL(RssItemTable.CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an upgrade from exactly 2 to 3 keeps the table and deletes its rows. Any other
            // pair, for example 5 to 6, takes the else branch, which drops the table and recreates
            // it through onCreate. Either way all stored articles are lost.
            if ((newVersion == 3) && (oldVersion == (newVersion - 1))) {
                // only trigger v3 migration, by purging rows
                db.execSQL("DELETE FROM " + RssItemTable.TABLE_NAME);
                if (Config.INFO) {
                    Log.i(TAG, "[DatabaseHelper.onUpgrade()] v2 -> v3 purge table rows in " + RssItemTable.TABLE_NAME);
                }
            } else {
                // do drop and re-create
                db.execSQL("DROP TABLE IF EXISTS " + RssItemTable.TABLE_NAME);
                onCreate(db);
                if (Config.INFO) {
                    Log.i(TAG, "[DatabaseHelper.onUpgrade()] v1 -> v3 drop table " + RssItemTable.TABLE_NAME);
                }
            }
        }

    }

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        mDb = new DatabaseHelper(ctx).getWritableDatabase();
        // The boolean tells the framework whether the provider started.
        return mDb != null;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        // The list and limit URIs return the directory type. The single, min and max URIs return
        // the item type, because each of them yields at most one row.
        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
            case TYPE_RSSITEM_MULTI_LIMIT:
                mimeType = RssItemTable.MIME_TYPE_MULTIPLE;
                break;
            case TYPE_RSSITEM_SINGLE:
            case TYPE_RSSITEM_MIN:
            case TYPE_RSSITEM_MAX:
                mimeType = RssItemTable.MIME_TYPE_SINGLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }
        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        String sql_sort_order = null;
        String limit = null;

        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                q.setTables(RssItemTable.TABLE_NAME);
                sql_sort_order = RssItemTable.DEFAULT_SORT_ORDER;
                break;
            case TYPE_RSSITEM_SINGLE:
                q.setTables(RssItemTable.TABLE_NAME);
                // For rssitems/42 the path segments are [rssitems, 42], so index 1 is the id. The
                // "#" pattern means only a numeric segment reaches this line.
                q.appendWhere(RssItemTable._ID + " = " + uri.getPathSegments().get(1));
                sql_sort_order = RssItemTable.DEFAULT_SORT_ORDER;
                break;
            case TYPE_RSSITEM_MULTI_LIMIT:
                q.setTables(RssItemTable.TABLE_NAME);
                // For rssitems/limit/20 the segments are [rssitems, limit, 20], so index 2 gives
                // "20". That string is passed as the SQL LIMIT.
                limit = uri.getPathSegments().get(2);
                sql_sort_order = RssItemTable.DEFAULT_SORT_ORDER;
                if (Config.DEBUG) {
                    Log.d(TAG, "[query] multi query w/ limit, limit = " + limit);
                }
                break;
            case TYPE_RSSITEM_MIN:
                q.setTables(RssItemTable.TABLE_NAME);
                // Sorting by ascending _ID with a limit of 1 returns the row with the smallest id.
                // The MAX case below does the same with a descending sort to get the largest id.
                limit = "1";
                sql_sort_order = RssItemTable.SORT_ORDER_ID_ASC;
                break;
            case TYPE_RSSITEM_MAX:
                q.setTables(RssItemTable.TABLE_NAME);
                limit = "1";
                sql_sort_order = RssItemTable.SORT_ORDER_ID_DESC;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }

        // A non-empty caller sort order replaces the default for every URI type. On the min or max
        // URI, a caller sort of PUB_DATE DESC would return the newest article, not the lowest or
        // highest id.
        if (!TextUtils.isEmpty(sortOrder)) {
            sql_sort_order = sortOrder;
        }

        Cursor c = q.query(mDb, projection, selection, selectionArgs,
                null, null, sql_sort_order, limit);

        // Ties the cursor to the queried URI so that a notifyChange on that URI tells its
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        // Works on a copy so the caller's ContentValues are not changed. A null argument becomes
        // an empty set.
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);

        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:

                String link = v.getAsString(RssItemTable.LINK);

                // id starts at 0. When the link is empty no lookup runs, id stays 0, no row is
                // inserted and the method returns null.
                if (!TextUtils.isEmpty(link)) {
                    // if article already exists ?
                    id = findArticleByLink(link);
                }

                // findArticleByLink returns -1 only when no row has this link, and only then is a
                // row inserted. For an existing link, its id is returned unchanged.
                // SQLiteDatabase.insert returns -1 on failure, which leads to a null result below.
                if (id < 0) {
                    id = mDb.insert(RssItemTable.TABLE_NAME, "", v);
                }

                Uri newItem = RssItemTable.CONTENT_URI;
                if (id > 0) {
                    newItem = ContentUris.withAppendedId(newItem, id);
                } else {
                    newItem = null;
                }
                return newItem;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                count = mDb.delete(RssItemTable.TABLE_NAME, where, whereArgs);
                break;
            case TYPE_RSSITEM_SINGLE:
                // For rssitems/7 with the where clause IS_READ=1, this builds _ID=7 AND
                // (IS_READ=1). The parentheses stop a caller's OR clause from widening the delete
                // beyond id 7.
                StringBuilder where2 = new StringBuilder(RssItemTable._ID)
                        .append("=").append(uri.getPathSegments().get(1));
                if (!TextUtils.isEmpty(where)) {
                    where2.append(" AND (").append(where).append(")");
                }

                count = mDb.delete(RssItemTable.TABLE_NAME, where2.toString(), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }

        // Runs after every matched delete, even when no row was removed.
        notifyQueryUris();

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case TYPE_RSSITEM_MULTI:
                count = mDb.update(RssItemTable.TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case TYPE_RSSITEM_SINGLE:
                // Builds the same id-restricted clause as delete. The caller's selection is
                // wrapped in parentheses so it can only narrow the update to that one row.
                StringBuilder where = new StringBuilder(RssItemTable._ID);
                where.append("=").append(uri.getPathSegments().get(1));
                if (!TextUtils.isEmpty(selection)) {
                    where.append(" AND (").append(selection).append(")");
                }

                count = mDb.update(RssItemTable.TABLE_NAME, values,
                        where.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI + " + uri);
        }

        notifyQueryUris();

        return count;
    }

    /**
     * The link is added as an escaped SQL string literal. Returns the _ID of the first matching
     * row, or -1 if there is none. LINK is UNIQUE, so at most one row can match.
     */
    private long findArticleByLink(String link) {

        long articleId = -1;

        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables(RssItemTable.TABLE_NAME);
        q.appendWhere(RssItemTable.LINK + " = ");
        q.appendWhereEscapeString(link);
        String[] projection = new String[] { RssItemTable._ID };

        Cursor c = q.query(mDb, projection, null, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                articleId = c.getLong(c
                        .getColumnIndex(RssItemTable._ID));
            }
            c.close();
        }

        return articleId;

    }

    /**
     * Notifies observers of the plain list URI and of the limit URI pattern, so cursors opened on
     * either of them reload.
     */
    private void notifyQueryUris() {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(RssItemTable.CONTENT_URI, null);
        resolver.notifyChange(RssItemTable.CONTENT_LIMIT_URI, null);
    }

}
