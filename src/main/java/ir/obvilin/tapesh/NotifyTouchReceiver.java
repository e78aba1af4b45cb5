/*
 * Handles the broadcast sent when an auto-cancel notification from NotifyService is tapped. It
 * first opens the wrapped target PendingIntent, then reports the tap to the server on a background
 * thread through NotifyService.onNotifyTouched.
 */
package ir.obvilin.tapesh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyTouchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intentToReceiver) {

        if(intentToReceiver.hasExtra("serverPendingIntent")) {
            PendingIntent serverPendingIntent = intentToReceiver.getParcelableExtra("serverPendingIntent");

            try {
                // A canceled target is ignored, and the touch is still reported below.
                serverPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }

        }

        if(intentToReceiver.hasExtra("notifyId")){

            final int notifyId = intentToReceiver.getIntExtra("notifyId", 0);

            // The report blocks on the network, so it runs on its own thread; onReceive returns
            // without waiting for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotifyService.onNotifyTouched(context, notifyId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }
}
