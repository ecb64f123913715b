/*
 * Checks the boot receiver's gate: a BOOT_COMPLETED broadcast starts the grabber service only when
 * prefStartOnBoot is true.
 */
package com.zalbevan.android.app.nfl.broncosnews.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zalbevan.android.app.nfl.broncosnews.service.ZenNewsGrabberService;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs the receiver. The returned intent is taken off the
        // started-services queue, so each call sees only what its own broadcast started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsGrabberOnlyWhenStartOnBootIsOn() {
        // An unset preference counts as off, the same as the explicit false below.
        assertNull(boot());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefStartOnBoot", false).commit();
        assertNull(boot());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefStartOnBoot", true).commit();
        assertEquals(ZenNewsGrabberService.class.getName(), boot().getComponent().getClassName());
    }

}
