/*
 * Checks the provider through the content resolver, starting each test from three rows inserted by
 * setUp: ids 1, 2 and 3 go to B, A and C. B and A share the later PUB_DATE and C has the earlier
 * one, so ordering by date, title or id gives different results. The last test reaches the
 * provider's static database and private helper by reflection.
 */
package com.zalbevan.android.app.nfl.broncosnews.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zalbevan.android.app.nfl.broncosnews.provider.ZenNewsDb.RssItemTable;

@RunWith(RobolectricTestRunner.class)
public class ZenNewsProviderTest {

    private static final Uri URI = RssItemTable.CONTENT_URI;

    private ContentResolver resolver;

    /**
     * Item URIs returned by insert, named after the titles they hold.
     */
    private Uri b, a, c;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        b = insert("B", "l1", "2026-01-02 10:00:00");
        a = insert("A", "l2", "2026-01-02 10:00:00");
        c = insert("C", "l3", "2026-01-01 10:00:00");
    }

    private Uri insert(String title, String link, String date) {
        ContentValues v = new ContentValues();
        v.put(RssItemTable.TITLE, title);
        v.put(RssItemTable.LINK, link);
        v.put(RssItemTable.PUB_DATE, date);
        return resolver.insert(URI, v);
    }

    private String[] titles(Uri uri, String selection, String[] args, String sort) {
        Cursor cur = resolver.query(uri, null, selection, args, sort);
        List<String> out = new ArrayList<String>();
        while (cur.moveToNext()) {
            out.add(cur.getString(cur.getColumnIndex(RssItemTable.TITLE)));
        }
        cur.close();
        return out.toArray(new String[0]);
    }

    @Test
    public void listsNewestFirstThenByTitleWithCallerSelectionAndOrder() {
        // A and B tie on date, so the title breaks the tie; C is older and comes last.
        assertArrayEquals(new String[] { "A", "B", "C" }, titles(URI, null, null, null));
        assertArrayEquals(new String[] { "C" }, titles(URI, "TITLE = ?", new String[] { "C" }, null));
        assertArrayEquals(new String[] { "B", "A", "C" },
                titles(URI, null, null, RssItemTable.SORT_ORDER_ID_ASC));
    }

    @Test
    public void servesOneItemLimitMinAndMax() {
        assertArrayEquals(new String[] { "A" }, titles(a, null, null, null));
        // limit/2 keeps the first two rows of the default order.
        assertArrayEquals(new String[] { "A", "B" },
                titles(Uri.withAppendedPath(URI, "limit/2"), null, null, null));
        // Min and max select by _ID, not by date: B has id 1 and C has id 3.
        assertArrayEquals(new String[] { "B" }, titles(RssItemTable.CONTENT_MIN_INDEX_URI, null, null, null));
        assertArrayEquals(new String[] { "C" }, titles(RssItemTable.CONTENT_MAX_INDEX_URI, null, null, null));
    }

    @Test
    public void insertKeepsOneRowPerLinkAndRefusesRowWithoutTitle() {
        assertEquals(ContentUris.withAppendedId(URI, 3), c);
        // A second insert with link l1 returns the first row's URI and leaves its title B in
        // place.
        assertEquals(b, insert("B2", "l1", null));
        assertArrayEquals(new String[] { "A", "B", "C" }, titles(URI, null, null, null));
        // A row without TITLE is refused with a null URI, and no row is added.
        assertNull(insert(null, "l4", null));
        assertEquals(3, titles(URI, null, null, null).length);
        ContentValues v = new ContentValues();
        v.put(RssItemTable.TITLE, "D");
        v.put(RssItemTable.LINK, "l5");
        v.put(RssItemTable.CATEGORY, "Team");
        // Columns the grabber never fills, such as CATEGORY, still exist, and a literal selection
        // combines with the item URI.
        assertArrayEquals(new String[] { "D" }, titles(resolver.insert(URI, v), "CATEGORY = 'Team'", null, null));
    }

    @Test
    public void updateAndDeleteNarrowByIdAndSelectionAndNotify() {
        List<Uri> told = new ArrayList<Uri>();
        resolver.registerContentObserver(URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
        ContentValues read = new ContentValues();
        read.put(RssItemTable.IS_READ, true);
        // The id in the URI and the selection must both match, so A's URI with a selection for B
        // updates nothing.
        assertEquals(0, resolver.update(a, read, "TITLE = ?", new String[] { "B" }));
        assertEquals(1, resolver.update(a, read, "TITLE = ?", new String[] { "A" }));
        // Rows from setUp have IS_READ null; after A was marked, only B and C still match.
        assertEquals(2, resolver.update(URI, read, "IS_READ IS NULL", null));
        assertEquals(0, resolver.delete(b, "TITLE = ?", new String[] { "A" }));
        assertEquals(1, resolver.delete(b, null, null));
        assertEquals(2, resolver.delete(URI, null, null));
        // Six calls give six notifications, including the two that changed no row; since
        // descendants are not observed, each one arrives for the table URI itself.
        assertEquals(6, told.size());
    }

    @Test
    public void getTypeAndUnknownUris() {
        assertEquals(RssItemTable.MIME_TYPE_MULTIPLE, resolver.getType(URI));
        assertEquals(RssItemTable.MIME_TYPE_MULTIPLE, resolver.getType(Uri.withAppendedPath(URI, "limit/5")));
        assertEquals(RssItemTable.MIME_TYPE_SINGLE, resolver.getType(a));
        assertEquals(RssItemTable.MIME_TYPE_SINGLE, resolver.getType(RssItemTable.CONTENT_MAX_INDEX_URI));
        // Calling the provider object directly lets its IllegalArgumentException reach
        // assertThrows.
        ContentProvider p = resolver.acquireContentProviderClient(ZenNewsDb.AUTHORITY)
                .getLocalContentProvider();
        Uri unknown = Uri.parse("content://" + ZenNewsDb.AUTHORITY + "/feeds");
        assertThrows(IllegalArgumentException.class, () -> p.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> p.query(unknown, null, null, null, null));
        // An item URI is rejected as an insert target.
        assertThrows(IllegalArgumentException.class, () -> p.insert(a, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> p.update(unknown, new ContentValues(), null, null));
        // The min index URI is rejected for delete.
        assertThrows(IllegalArgumentException.class, () -> p.delete(RssItemTable.CONTENT_MIN_INDEX_URI, null, null));
    }

    @Test
    public void upgradeEmptiesTableFromTwoToThreeAndRecreatesItOtherwise() throws Exception {
        SQLiteDatabase db = ZenNewsProvider.mDb;
        // The extra index marks the table: it survives only if the table is emptied rather than
        // dropped.
        db.execSQL("CREATE INDEX BY_TITLE ON RSS_ITEM (TITLE)");
        Constructor<?> helper = Class.forName(ZenNewsProvider.class.getName() + "$DatabaseHelper")
                .getDeclaredConstructor(Context.class);
        helper.setAccessible(true);
        ((SQLiteOpenHelper) helper.newInstance(RuntimeEnvironment.getApplication())).onUpgrade(db, 2, 3);
        assertEquals(0, titles(URI, null, null, null).length);
        // The index is still there, so going from 2 to 3 deletes the rows but keeps the table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'BY_TITLE'"));

        insert("D", "l4", null);
        // Storing version 4 and reopening through onCreate makes the helper move the schema from 4
        // to DB_VERSION.
        db.setVersion(4);
        db.close();
        resolver.acquireContentProviderClient(ZenNewsDb.AUTHORITY).getLocalContentProvider().onCreate();
        db = ZenNewsProvider.mDb;
        assertEquals(ZenNewsDb.DB_VERSION, db.getVersion());
        assertEquals(0, titles(URI, null, null, null).length);
        // The row and the index are both gone, so this path drops and recreates the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'BY_TITLE'"));
    }

}
