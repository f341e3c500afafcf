/*
 * Turns incoming Firebase Cloud Messaging data messages into local notifications and stores each
 * new device token. onMessageReceived takes the "message" entry from the data payload and passes
 * it to sendNotification. sendNotification builds an auto-cancelling notification with the app
 * name as its title, the default notification sound, and the green accent colour. It posts that
 * notification under an id taken from the clock.
 */
package com.elreno.android.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.elreno.android.R;
import com.elreno.android.utility.SharedPreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData() != null) {
            // Map.get returns null when the payload has no "message" key, so the notification is
            // then shown with no body text.
            sendNotification(remoteMessage.getData().get("message"));
        }
    }

    /**
     * Keeps the device token that UploadWeldService sends with each weld record.
     */
    @Override
    public void onNewToken(String token) {
        SharedPreferenceManager.getInstance().setFcmToken(token, this);
    }

    private void sendNotification(String messageBody) {


        int colorGreenId = ContextCompat.getColor(this, R.color.color_green);
        Bitmap bm = BitmapFactory.decodeResource(getResources(),R.mipmap.icon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(colorGreenId)
                .setLargeIcon(bm)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Casting the millisecond clock to int keeps only its low 32 bits. Each message still gets
        // a fresh id, so a new notification is added rather than replacing the last one.
        int id = (int) System.currentTimeMillis();
        notificationManager.notify(id, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the notification_icon resource is used as the small icon; older
        // releases fall back to the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.notification_icon : R.mipmap.icon;
    }
}
