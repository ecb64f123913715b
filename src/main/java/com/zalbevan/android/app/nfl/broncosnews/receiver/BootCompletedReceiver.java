/*
 * When a broadcast reaches this receiver, it reads the boolean preference "prefStartOnBoot", which
 * defaults to false. It starts ZenNewsGrabberService only when that preference is true, and
 * otherwise does nothing.
 */
package com.zalbevan.android.app.nfl.broncosnews.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalbevan.android.app.nfl.broncosnews.App;
import com.zalbevan.android.app.nfl.broncosnews.service.ZenNewsGrabberService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean startOnBoot = App.getPrefAsBool(context,
                "prefStartOnBoot", false);
        if (startOnBoot) {
            Intent svc = new Intent(context, ZenNewsGrabberService.class);
            context.startService(svc);
        }
    }

}
