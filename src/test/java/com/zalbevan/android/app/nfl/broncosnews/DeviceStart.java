/*
 * Drives a full boot under Robolectric. boot stores the preferences, delivers the broadcast on the
 * main looper, then drains the queue of started services and runs each one's queued work to
 * completion. The grabber test reuses boot against a local server; start points it at a real feed
 * and dumps the rows in the provider's default order.
 */
package com.zalbevan.android.app.nfl.broncosnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.zalbevan.android.app.nfl.broncosnews.provider.ZenNewsDb.RssItemTable;

/**
 * Starts the app as a device does: mvn -q test -Dtest=DeviceStart -Dfeed=URL. It turns on
 * prefStartOnBoot, points prefFeedUrl at URL, sends BOOT_COMPLETED, runs the service that the
 * receiver started and prints what the provider then serves.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dfeed the configured default feed is fetched, which needs network access.
        boot(app, System.getProperty("feed", Config.FEED_URL));
        Cursor c = app.getContentResolver().query(RssItemTable.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            System.out.println(c.getLong(c.getColumnIndex(RssItemTable._ID)) + " | "
                    + c.getString(c.getColumnIndex(RssItemTable.PUB_DATE)) + " | "
                    + c.getString(c.getColumnIndex(RssItemTable.TITLE)) + " | "
                    + c.getString(c.getColumnIndex(RssItemTable.LINK)));
        }
        System.out.println(c.getCount() + " items");
        c.close();
    }

    /**
     * Turns on prefStartOnBoot, points prefFeedUrl at feedUrl, sends BOOT_COMPLETED and runs each
     * service that it started to the end of its work, as the host would.
     */
    public static void boot(Application app, String feedUrl) {
        // commit writes synchronously, so the receiver and the service see both values when they
        // run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefStartOnBoot", true)
                .putString("prefFeedUrl", feedUrl).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver, which queues its
        // start-service intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once every started
        // service has run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                ServiceController<? extends Service> service =
                        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                // IntentService keeps that worker looper in mServiceLooper; idling it runs
                // onHandleIntent on this thread before destroy.
                Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                shadowOf(looper).idle();
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

}
