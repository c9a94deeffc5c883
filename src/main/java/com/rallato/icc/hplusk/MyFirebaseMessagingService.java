/*
 * Receives Firebase Cloud Messaging events. A new token is sent on through PushRegistrar. A
 * message with both a data payload and a notification payload whose body is not empty becomes a
 * system notification that opens MainActivity with the payload in its extras; messages missing
 * either part post nothing. The notification channel is created with its light, vibration and
 * sound settings before every post.
 */
package com.rallato.icc.hplusk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsator.incaseof.MainActivity;

import java.util.Map;
import java.util.Objects;

import androidx.core.app.NotificationCompat;

import app.incaseof.support.PushRegistrar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken( String token) {
        // Register the new token.
        PushRegistrar p = new PushRegistrar(getApplicationContext());
        // The 7 is passed through as given to sendRegistration.
        p.sendRegistration(token, 7);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String strSource = "";    // The ID of the sender of the message.

        String strGUID = "";

        // Fixed ID, so each new notification replaces the one still shown instead of stacking.
        int nNotificationID = 1;  // ID of the notification to post

        PendingIntent pending_content_intent = null;

        strSource = remoteMessage.getFrom();
        // Data-only messages fall through here and produce no notification.
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> dataMap = remoteMessage.getData();
            Objects.toString(dataMap);
            if (remoteMessage.getNotification() != null) {
                // check if we should perform any actions other than a notification.
                strGUID = dataMap.get("action");
                String strDataPubGUID = dataMap.get("planguid");

                String strTitle = "";
                String strMessage = "";
                strTitle = remoteMessage.getNotification().getTitle();
                strMessage = remoteMessage.getNotification().getBody();


                // check the Notification.
                if (strMessage != null)
                    if (strMessage.length() > 0) {

                        // Build an intent for an activity
                        Intent notification_intent = new Intent(this, MainActivity.class);

                        // The title from the message is always replaced by the app's short name,
                        // so the null check on it below only guards that resource string.
                        strTitle = this.getString(R.string.icoAppShortName);

                        // CLEAR_TOP reuses a running MainActivity and removes the activities above
                        // it instead of stacking a new copy.
                        notification_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // Notification sound from a bundled raw resource
                        soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify_sound);

                        // Extras under the keys action, PubGUID, msgtitle and msgbody carry the
                        // payload to MainActivity when the notification is tapped.
                        if (strGUID != null)
                            notification_intent.putExtra(  "action", strGUID );
                        if (strDataPubGUID != null)
                            notification_intent.putExtra(  "PubGUID", strDataPubGUID ); // optional

                        if (strTitle != null)
                            notification_intent.putExtra( "msgtitle", strTitle );
                        notification_intent.putExtra( "msgbody", strMessage );

                        // The pending intent captures the extras set above
                        pending_content_intent = PendingIntent.getActivity(this, 0, notification_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        // Request code 0 with FLAG_UPDATE_CURRENT means each message rewrites the
                        // extras of the one shared PendingIntent, and FLAG_ONE_SHOT lets it fire
                        // only once.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        String description = "Acme Notification Channel";
                        String channelID = "hplusk_notification_channel";
                        // Creating a channel whose ID already exists does not change its
                        // user-visible settings, so light, vibration and sound apply only as set
                        // the first time the channel is created. NotificationChannel needs API 26
                        // or later.
                        NotificationChannel channel = new NotificationChannel(channelID, "Acme Notifications", importance);
                        channel.setDescription(description);

                        channel.enableLights(true);
                        // Set the notification LED color to red
                        channel.setLightColor(Color.RED);
                        // Vibration pattern: no delay, vibrate 1s, pause 500ms, vibrate 1s
                        long pattern[] = {0, 1000, 500, 1000};
                        channel.setVibrationPattern(pattern);
                        channel.enableVibration(true);

                        // Null audio attributes leave the channel to use the platform's default
                        // notification attributes.
                        channel.setSound(soundUri,null);

                        notificationManager.createNotificationChannel(channel);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
                        builder.setSmallIcon(R.drawable.noti_ico_arrows);
                        builder.setContentTitle(strTitle);
                        builder.setContentText(strMessage);
                        // BigTextStyle lets a long body expand instead of being cut to one line.
                        builder.setStyle(new NotificationCompat.BigTextStyle());
                        // On API 26 and later the channel's sound is used and this
                        // per-notification sound is ignored; it only takes effect on older
                        // versions.
                        builder.setSound(soundUri);
                        builder.setContentIntent(pending_content_intent);
                        // Auto-cancel removes the notification once it is tapped.
                        builder.setAutoCancel(true);
                        Notification n_notification = builder.build();

                        if (notificationManager != null) {
                            notificationManager.notify(nNotificationID, n_notification);
                        }
                    }

            }
        }
    }
}
