/*
 * Builds and posts the foreground media notification for RadioService, with play or pause,
 * optional previous and next, and stop buttons whose PendingIntents send action strings back to
 * the service. startNotify rebuilds everything from the playback status and keeps the builder in a
 * field. updateNotify reuses that stored builder to refresh only the title and subtitle, so it
 * does nothing until startNotify has run once. cancelNotify takes the service out of the
 * foreground and removes the notification. All three work on the same NOTIFICATION_ID.
 */
package com.elvarel.elvarel.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.elvarel.elvarel.MainActivity;
import com.elvarel.elvarel.R;
import com.elvarel.elvarel.settings.Config;

public class MediaNotificationManager {
    private RadioService service;
    private Resources resources;

    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";
    private NotificationManagerCompat notificationManager;
    /**
     * Holds the builder from the last startNotify call so updateNotify can re-post it without
     * rebuilding the actions; it stays null before then.
     */
    NotificationCompat.Builder builder;
    /**
     * This id is shared by startForeground, notify and cancel, so they all act on one
     * notification.
     */
    public static final int NOTIFICATION_ID = 556;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        resources = this.service.getResources();
        notificationManager = NotificationManagerCompat.from(this.service);
    }

    public void startNotify(String playbackStatus) {
        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground);

        //create the pause action
        Intent playPauseIntent = new Intent(service, RadioService.class);
        playPauseIntent.setAction("com.elvarel.elvarel.player.ACTION_PAUSE");
        // Each PendingIntent uses its own request code (1 to 5), so the system keeps the play,
        // pause, stop, previous and next intents as separate entries.
        PendingIntent play_pauseAction = PendingIntent.getService(service, 1, playPauseIntent, 0);
        int playPauseIcon;

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus.equals(PlaybackStatus.PAUSED)) {
            playPauseIcon = R.drawable.ic_play_white;
            //create the play action
            playPauseIntent.setAction("com.elvarel.elvarel.player.ACTION_PLAY");
            play_pauseAction = PendingIntent.getService(service, 2, playPauseIntent, 0);
        } else {
            playPauseIcon = R.drawable.ic_pause_white;
        }

        //create the stop action
        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction("com.elvarel.elvarel.player.ACTION_STOP");
        PendingIntent stop_Action = PendingIntent.getService(service, 3, stopIntent, 0);

        //create the previous action
        Intent prevIntent = new Intent(service, RadioService.class);
        prevIntent.setAction("com.elvarel.elvarel.player.ACTION_PREV");
        PendingIntent prev_Action = PendingIntent.getService(service, 4, prevIntent, 0);

        //create the next action
        Intent nextIntent = new Intent(service, RadioService.class);
        nextIntent.setAction("com.elvarel.elvarel.player.ACTION_NEXT");
        PendingIntent next_Action = PendingIntent.getService(service, 5, nextIntent, 0);

        Intent openIntent = new Intent(service, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body opens MainActivity as the launcher entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, openIntent, 0);

        // Clears any notification still posted under this id before the rebuilt one replaces it.
        notificationManager.cancel(NOTIFICATION_ID);
        // Android 8.0 and later need a channel before posting; calling createNotificationChannel
        // again with the same id on each startNotify is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL,
                    PRIMARY_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL);
        builder.setAutoCancel(false);
        builder.setContentTitle(Config.PLAYER_TITLE);
        builder.setContentText(Config.PLAYER_SUBTITLE);
        builder.setLargeIcon(icon);
        builder.setContentIntent(pendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);

        // The order of the added actions sets their indices for the compact view: with previous
        // and next it is prev 0, play or pause 1, next 2, stop 3; without them it is play or pause
        // 0, stop 1.
        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_previous, "prev", prev_Action);
        }
        // Add a pause button
        builder.addAction(playPauseIcon, "pause", play_pauseAction);
        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_next, "next", next_Action);
        }
        builder.addAction(R.drawable.ic_close_white, "stop", stop_Action);

        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());
        // Take advantage of MediaStyle features
        builder.setStyle(new MediaStyle()
                .setMediaSession(service.getMediaSession().getSessionToken())
                .setShowActionsInCompactView(Config.PLAYER_PREV_NEXT ? new int[]{0, 1, 2} : new int[]{0, 1})
                // Add a cancel button
                .setShowCancelButton(true)
                .setCancelButtonIntent(stop_Action));
        // Posts the notification and makes RadioService a foreground service in one call.
        service.startForeground(NOTIFICATION_ID,
                builder.build());
    }

    public void updateNotify() {
        // Keeps the icon and actions from the last build and swaps in the current title and
        // subtitle from Config.
        if (builder != null) {
            builder.setContentTitle(Config.PLAYER_TITLE);
            builder.setContentText(Config.PLAYER_SUBTITLE);
            notificationManager.notify(NOTIFICATION_ID,
                    builder.build());
        }
    }

    public void cancelNotify() {
        // Passing true also removes the notification along with the foreground state.
        service.stopForeground(true);
    }
}
