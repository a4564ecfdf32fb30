/*
 * Shows one play button and a status label: each click hands the configured station URL to
 * RadioManager, and every String posted on EventBus while the activity is started replaces the
 * label text. The activity subscribes and binds in onStart, and undoes both in reverse order in
 * onStop.
 */
package com.elvarel.elvarel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elvarel.elvarel.player.RadioManager;
import com.elvarel.elvarel.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {
    private RadioManager radioManager;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        radioManager = RadioManager.with(this);
        findViewById(R.id.playTrigger).setOnClickListener(view -> radioManager.playOrPause(Config.RADIO_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        radioManager.bind();
    }

    @Override
    protected void onStop() {
        radioManager.unbind();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Shows a PlaybackStatus string without its prefix, e.g. PLAYING. */
    @Subscribe
    public void onEvent(String playbackStatus) {
        // indexOf returns -1 for a status with no underscore, so the +1 keeps the whole string.
        status.setText(playbackStatus.substring(playbackStatus.indexOf('_') + 1));
    }
}
