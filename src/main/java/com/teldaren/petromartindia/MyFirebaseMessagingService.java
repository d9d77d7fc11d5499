/*
 * Turns incoming push messages into system notifications that reopen MainActivity at a URL.
 * onMessageReceived reads "url" from the data payload, falling back to the site's home address
 * when it is absent or empty, and posts only when the message has a notification part.
 * sendNotification wraps that URL in the "notificationUrl" extra that MainActivity.onCreate reads,
 * adds a big picture when an image URL is given, ensures the channel exists and posts.
 */
package com.teldaren.petromartindia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PMI:FireBase";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Starts empty so a message with no data payload falls through to the default below.
        String url = "";
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // get returns null when there is no "url" key; the check below covers that.
            url = remoteMessage.getData().get("url");
        }
        if(url == null || url.length()==0){
            url = "https://shop.example/";
        }
        // Data-only messages post nothing.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Uri imgUri = remoteMessage.getNotification().getImageUrl();
            // An empty string tells sendNotification there is no image.
            String imgUrl = imgUri != null ? imgUri.toString() : "";
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),imgUrl,url);
        }
    }
    private void sendNotification(String title,String messageBody,String imgUrl,String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificationUrl",url);
        // CLEAR_TOP brings an existing MainActivity instance to the top instead of stacking a new
        // one over it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntent matching ignores extras, so a request code taken from the URL keeps
        // notifications for different URLs from sharing one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, url.hashCode(), intent,PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.BigPictureStyle bpStyle = null;
        // getBitmapFromUrl runs synchronously here and returns null on failure.
        if(imgUrl.length() > 0){
            bpStyle = new NotificationCompat.BigPictureStyle();
            bpStyle.bigPicture(getBitmapFromUrl(imgUrl));
        }
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        if(bpStyle==null) {
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
        } else {
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setStyle(bpStyle);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists leaves the user's settings for it unchanged.
        NotificationChannel channel = new NotificationChannel(channelId,"Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        // The time-based ID is new for each post, so earlier notifications stay visible.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Fetches the image over HTTP and decodes it; returns null on an IOException, and decodeStream
     * also gives null for data it cannot decode.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
