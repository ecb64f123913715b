/*
 * Fetches one RSS 2.0 document per handled intent and turns each item element into a provider row.
 * onHandleIntent streams the HTTP response through an XmlPullParser and collects mapped child
 * texts into a ContentValues that exists only between an item's start and end tags. store then
 * rewrites pubDate into sortable UTC text with toSortableDate and inserts the row through the
 * content resolver. IntentService runs each intent on its worker thread, so intents are handled
 * one after another.
 */
package com.zalbevan.android.app.nfl.broncosnews.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.zalbevan.android.app.nfl.broncosnews.App;
import com.zalbevan.android.app.nfl.broncosnews.Config;
import com.zalbevan.android.app.nfl.broncosnews.provider.ZenNewsDb.RssItemTable;

/**
 * Reads the news feed (RSS 2.0) and stores each item through the provider, which keeps one row
 * per LINK.
 */
public class ZenNewsGrabberService extends IntentService {

    private static final String TAG = ZenNewsGrabberService.class.getSimpleName();

    /** Item tags and the columns they fill. */
    private static final Map<String, String> COLUMNS = new HashMap<String, String>();

    static {
        // Tags outside this map are skipped, and so are the channel's own title and link, which
        // come before any item. The keys keep their prefixes because namespace processing is off.
        COLUMNS.put("title", RssItemTable.TITLE);
        COLUMNS.put("link", RssItemTable.LINK);
        COLUMNS.put("description", RssItemTable.DESCRIPTION);
        COLUMNS.put("pubDate", RssItemTable.PUB_DATE);
        COLUMNS.put("dc:creator", RssItemTable.CREATOR);
        COLUMNS.put("author", RssItemTable.AUTHOR);
        COLUMNS.put("content:encoded", RssItemTable.CONTENT);
    }

    public ZenNewsGrabberService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String feedUrl = App.getPrefAsString(this, "prefFeedUrl", Config.FEED_URL);
        if (Config.INFO) {
            Log.i(TAG, "[onHandleIntent()] grabbing " + feedUrl);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            InputStream in = conn.getInputStream();
            XmlPullParser p = Xml.newPullParser();
            // keeps prefixed names such as dc:creator, the keys of COLUMNS
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(in, null);
            ContentValues item = null;
            // nextText moves the parser to the element's END_TAG, so the loop's next() resumes
            // after the consumed element.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "item".equals(p.getName())) {
                    item = new ContentValues();
                    // Every item starts unread; a tag repeated inside one item overwrites the
                    // earlier value.
                    item.put(RssItemTable.IS_READ, false);
                } else if (e == XmlPullParser.START_TAG && item != null
                        && COLUMNS.containsKey(p.getName())) {
                    item.put(COLUMNS.get(p.getName()), p.nextText().trim());
                } else if (e == XmlPullParser.END_TAG && "item".equals(p.getName())) {
                    // Only a closed item is stored: a document cut off mid-item stores nothing for
                    // that item, while items closed before a failure stay stored.
                    store(item);
                    item = null;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Fetch and parse failures end the run with a warning and are not rethrown.
            Log.w(TAG, "[onHandleIntent()] cannot read " + feedUrl, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void store(ContentValues item) {
        String pubDate = item.getAsString(RssItemTable.PUB_DATE);
        if (pubDate != null) {
            item.put(RssItemTable.PUB_DATE, toSortableDate(pubDate));
        }
        // The provider returns null for a refused row, such as one without a title; an item whose
        // LINK is already stored leaves that row unchanged.
        Uri uri = getContentResolver().insert(RssItemTable.CONTENT_URI, item);
        if (Config.DEBUG) {
            Log.d(TAG, "[store] " + item.getAsString(RssItemTable.LINK) + " -> " + uri);
        }
        if (uri == null && Config.INFO) {
            Log.i(TAG, "[store] item refused: " + item);
        }
    }

    /**
     * The provider sorts PUB_DATE as text, so an RFC 822 date becomes yyyy-MM-dd HH:mm:ss in UTC.
     * A date that does not parse is kept as given.
     */
    private static String toSortableDate(String rfc822) {
        // Locale.US lets English day and month names parse under any device locale; Z accepts
        // numeric offsets such as -0600.
        SimpleDateFormat in = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A time of 09:30:00 at offset -0600 is 15:30:00 in UTC, so the text order of stored
            // values follows time order whatever offset each item used.
            return out.format(in.parse(rfc822));
        } catch (ParseException e) {
            return rfc822;
        }
    }

}
