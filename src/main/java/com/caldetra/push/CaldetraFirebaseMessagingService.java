/*
 * Turns incoming Firebase messages into system notifications that open NotificationsActivity when
 * tapped. onMessageReceived passes each message to handleMessage. handleMessage merges the
 * notification's title and body and the data map into one Bundle, converts that Bundle with
 * Utils.extractData, stores every non-simple message in the list kept by
 * Caldetra.preferenceHelper, and then calls sendNotification. sendNotification is static, so other
 * code can post a PushMessage with any Context.
 */
package com.caldetra.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.activities.NotificationsActivity;
import com.caldetra.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class CaldetraFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        handleMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        // The token is not kept here; BaseService.updateLanguageAndPushTokenIfNeeded fetches the
        // current token itself and sends it when it differs from the profile's.
        super.onNewToken(token);
    }

    private void handleMessage(RemoteMessage message) {
        try{
            Bundle bundle = new Bundle();
            // getNotification() is null for data-only messages, whose data may carry the title
            // and body.
            if (message.getNotification() != null) {
                bundle.putString("Title",message.getNotification().getTitle());
                bundle.putString("Body",message.getNotification().getBody());
            }
            // Data entries go in after the notification fields, so a data key named "Title" or
            // "Body" replaces the notification's value.
            for (Map.Entry<String, String> entry: message.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            PushMessage pushMessage = Utils.extractData(bundle);
            // Simple messages are only shown; any other type is also appended to the stored list,
            // which is read back, extended and written whole.
            if(!pushMessage.type.equalsIgnoreCase(PushMessage.TYPE_SIMPLE)){
                ArrayList<PushMessage> notifications = Caldetra.preferenceHelper.getNotifications();
                notifications.add(pushMessage);
                Caldetra.preferenceHelper.setNotifications(notifications);
            }
            sendNotification(pushMessage,getApplicationContext());
        }
        catch (Exception ex){
            // An exception from extraction, storage or display lands here and skips the remaining
            // steps, so the message may be neither stored nor shown.
            ex.printStackTrace();
        }
    }

    public static void sendNotification(PushMessage pushMessage, Context context){

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from API 26 on
        if (Build.VERSION.SDK_INT >= 26 && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);

            // Creating a channel whose id already exists does not reset the importance or
            // vibration the user changed, so running this on every push keeps the user's choices.
            notificationManager.createNotificationChannel(channel);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
        builder.setSmallIcon(R.drawable.ic_push_notif);
        builder.setContentTitle(pushMessage.title);
        builder.setContentText(pushMessage.message);
        // On API 26 and later the channel's settings govern sound and vibration; these builder
        // values take effect only on older versions.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[] {0, 750, 0});
        Intent notificationIntent = new Intent(context, NotificationsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The fixed id 100 makes each new push replace the one already on screen instead of adding
        // another.
        notificationManager.notify(100, builder.build());
    }

}
