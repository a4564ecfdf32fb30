/*
 * Wraps one MediaPlayer: playOrPause, the notification's action intents and skip all lead to play,
 * pause, resume or stop, and each of those ends in setStatus. setStatus is the single place that
 * records the status, posts it as a String on EventBus and shows or removes the media
 * notification. Preparation is asynchronous, so play leaves the status at LOADING, and onPrepared
 * later starts playback and switches to PLAYING.
 */
package com.elvarel.elvarel.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.elvarel.elvarel.settings.Config;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays one station at a time and posts every status change on EventBus. Bound by RadioManager,
 * and started by itself while playing, so that playback outlives the app's binding.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private final IBinder iBinder = new LocalBinder();
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private String status = PlaybackStatus.IDLE;
    private String streamUrl;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        mediaSession = new MediaSessionCompat(this, "RadioService");
        notificationManager = new MediaNotificationManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a missing action into the text "null", which matches no case, so
        // such an intent only returns START_NOT_STICKY.
        switch (String.valueOf(intent.getAction())) {
            case "com.elvarel.elvarel.player.ACTION_PLAY":
                resume();
                break;
            case "com.elvarel.elvarel.player.ACTION_PAUSE":
                pause();
                break;
            case "com.elvarel.elvarel.player.ACTION_STOP":
                stop();
                break;
            case "com.elvarel.elvarel.player.ACTION_PREV":
                skip(-1);
                break;
            case "com.elvarel.elvarel.player.ACTION_NEXT":
                skip(1);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public String getStatus() {
        return status;
    }

    public void playOrPause(String url) {
        // Only the same URL toggles; a new URL, or the same one while LOADING, STOPPED, ERROR or
        // IDLE, is restarted through play.
        if (url.equals(streamUrl) && status.equals(PlaybackStatus.PLAYING)) {
            pause();
        } else if (url.equals(streamUrl) && status.equals(PlaybackStatus.PAUSED)) {
            resume();
        } else {
            play(url);
        }
    }

    private void play(String url) {
        streamUrl = url;
        // reset returns the player to its idle state, which setDataSource needs when an earlier
        // stream was loaded or playing.
        player.reset();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            setStatus(PlaybackStatus.ERROR);
            return;
        }
        player.prepareAsync();
        setStatus(PlaybackStatus.LOADING);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        startService(new Intent(this, RadioService.class));
        setStatus(PlaybackStatus.PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        setStatus(PlaybackStatus.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    private void pause() {
        player.pause();
        setStatus(PlaybackStatus.PAUSED);
    }

    private void resume() {
        player.start();
        setStatus(PlaybackStatus.PLAYING);
    }

    public void stop() {
        player.stop();
        setStatus(PlaybackStatus.STOPPED);
        // stopSelf ends the started state; the service stays alive while RadioManager is still
        // bound to it.
        stopSelf();
    }

    /** Steps Config.RADIO_URL through Config.RADIO_URLS, wrapping around, and plays it. */
    private void skip(int step) {
        // Example with two stations at index 0: step -1 gives (0 - 1 + 2) % 2 = 1 and step 1 gives
        // 1; adding count keeps the operand non-negative for step -1.
        int count = Config.RADIO_URLS.length;
        int index = Arrays.asList(Config.RADIO_URLS).indexOf(Config.RADIO_URL);
        Config.RADIO_URL = Config.RADIO_URLS[(index + step + count) % count];
        play(Config.RADIO_URL);
    }

    private void setStatus(String status) {
        this.status = status;
        EventBus.getDefault().post(status);
        // STOPPED and ERROR remove the notification; LOADING, PLAYING and PAUSED rebuild it for
        // the new status.
        if (status.equals(PlaybackStatus.STOPPED) || status.equals(PlaybackStatus.ERROR)) {
            notificationManager.cancelNotify();
        } else {
            notificationManager.startNotify(status);
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setProgress(int position) {
        player.seekTo(position);
    }

    /** Posts the current position as a Long on EventBus: that event is RadioManager.getProgress()'s result. */
    public void getProgress() {
        EventBus.getDefault().post(getCurrentPosition());
    }
}
