/*
 * Holds constants used by the grabber service: the default feed URL and two flags that gate its
 * log calls, with DEBUG off and INFO on.
 */
package com.zalbevan.android.app.nfl.broncosnews;

/**
 * Build-time switches. DEBUG and INFO turn the matching Log calls on or off.
 */
public class Config {

    public static final boolean DEBUG = false;

    public static final boolean INFO = true;

    /**
     * The news feed (RSS 2.0) that the grabber reads unless the preference prefFeedUrl names
     * another.
     */
    public static final String FEED_URL = "https://www.denverbroncos.com/rss/news";

}
