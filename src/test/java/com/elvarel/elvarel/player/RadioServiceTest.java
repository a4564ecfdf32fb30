/*
 * Drives RadioService through RadioManager and through its notification's action intents, with
 * media served by ShadowMediaPlayer and every EventBus post recorded. Each test resets the static
 * Config fields, registers the stations, creates the service and runs the main looper so the
 * binding completes before any call. Tests then check the status events, the player state and the
 * last foreground notification.
 */
package com.elvarel.elvarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvarel.elvarel.MainActivity;
import com.elvarel.elvarel.R;
import com.elvarel.elvarel.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Robolectric creates RadioService and hands its binder to bindService, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    /**
     * Holds every EventBus post in order, since onEvent subscribes to Object; lastEvent reads its
     * tail and throws when nothing was posted.
     */
    private final List<Object> events = new ArrayList<>();
    private Application app;
    private RadioService service;
    private RadioManager radio;

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // These fields are static, and skip and the tests change them, so they are reset before
        // each test.
        Config.PLAYER_PREV_NEXT = true;
        Config.RADIO_URL = Config.RADIO_URLS[0];
        for (String url : Config.RADIO_URLS) {
            // MediaInfo(60000, 0) gives each station a 60000 ms duration and no preparation delay,
            // which seekAndProgressEvent relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RadioService.class).create().get();
        // The service must exist and its binder be registered before radio.bind, so that binding
        // connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
        radio = RadioManager.with(app);
        radio.bind();
        EventBus.getDefault().register(this);
        // Idling delivers the queued service connection to RadioManager.
        idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() {
        radio.playOrPause(Config.RADIO_URL);
        idle();
    }

    private Object lastEvent() {
        return events.get(events.size() - 1);
    }

    private Notification.Action action(int index) {
        return shadowOf(service).getLastForegroundNotification().actions[index];
    }

    /** Runs a notification action's intent as Android delivers it to the service. */
    private String tap(int index) {
        // The pending intent is not sent; its wrapped intent goes straight to onStartCommand, and
        // the looper is idled so posted work runs.
        Intent intent = shadowOf(action(index).actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent.getAction();
    }

    /** The app's start: `mvn -B test -Dtest=RadioServiceTest#appStartsAndPlays`. */
    @Test
    public void appStartsAndPlays() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The activity's own RadioManager binds to the same registered service; the label shows
        // PLAYING once MainActivity cuts the text at the first underscore.
        activity.findViewById(R.id.playTrigger).performClick();
        idle();
        assertEquals("PLAYING", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);
    }

    @Test
    public void playPauseAndPlayAgain() {
        play();
        assertTrue(radio.isPlaying());
        play();
        assertEquals(PlaybackStatus.PAUSED, lastEvent());
        // With prev/next on, action 1 is the play/pause toggle and its action follows the state:
        // ACTION_PLAY while paused, ACTION_PAUSE while playing.
        assertEquals("com.elvarel.elvarel.player.ACTION_PLAY", tap(1));
        assertTrue(radio.isPlaying());
        assertEquals("com.elvarel.elvarel.player.ACTION_PAUSE", tap(1));
        assertEquals(PlaybackStatus.PAUSED, service.getStatus());
    }

    @Test
    public void prevAndNextStepThroughTheStationsAndWrap() {
        play();
        // Action 2 steps forward and action 0 back: 0 to 1, then 1 to 0 by wrapping, then 0 back
        // to 1.
        tap(2);
        assertEquals(Config.RADIO_URLS[1], Config.RADIO_URL);
        assertTrue(radio.isPlaying());
        tap(2);
        assertEquals(Config.RADIO_URLS[0], Config.RADIO_URL);
        tap(0);
        assertEquals(Config.RADIO_URLS[1], Config.RADIO_URL);
        // Station 1 is already the playing streamUrl, so this play pauses instead of restarting.
        play();
        assertEquals(PlaybackStatus.PAUSED, service.getStatus());
    }

    @Test
    public void seekAndProgressEvent() {
        play();
        radio.setProgress(5000);
        idle();
        radio.getProgress();
        // getProgress posts a boxed Long, hence the 5000L.
        assertEquals(5000L, lastEvent());
        assertEquals(60000, radio.getDuration());
    }

    @Test
    public void failingStationEndsInErrorWithoutNotification() {
        play();
        String url = "http://localhost:8000/missing";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException());
        // setDataSource throws synchronously, so ERROR is posted without idling and the
        // notification is removed.
        radio.playOrPause(url);
        assertEquals(PlaybackStatus.ERROR, lastEvent());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stopStopsPlaybackAndRemovesTheNotification() {
        play();
        radio.stop();
        assertEquals(PlaybackStatus.STOPPED, lastEvent());
        assertTrue(!radio.isPlaying() && shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notificationBuildsWithAndWithoutPrevNext() {
        for (boolean prevNext : new boolean[]{false, true}) {
            Config.PLAYER_PREV_NEXT = prevNext;
            // On the second pass the same station is playing, so play() pauses and the
            // notification is rebuilt for PAUSED.
            play();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(prevNext ? 4 : 2, notification.actions.length);
            // Rebuilding the builder and its content view must not throw for either layout.
            Notification.Builder.recoverBuilder(app, notification).createContentView();
        }
    }

    @Test
    public void updateNotifyShowsTheNewTitle() {
        MediaNotificationManager notifications = new MediaNotificationManager(service);
        notifications.startNotify(PlaybackStatus.PLAYING);
        Config.PLAYER_TITLE = "Another title";
        // updateNotify reads Config.PLAYER_TITLE again, which the posted notification under
        // NOTIFICATION_ID must show.
        notifications.updateNotify();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MediaNotificationManager.NOTIFICATION_ID);
        assertEquals("Another title", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
