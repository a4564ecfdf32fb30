/*
 * Acts as a process-wide singleton that binds to RadioService and forwards playback calls to the
 * bound instance. The service reference is static and is set only in onServiceConnected. Binding
 * is asynchronous, so any forwarding method called before the connection arrives dereferences a
 * null service. bind posts the current status on the default EventBus only when an earlier binding
 * has already set the service.
 */
package com.elvarel.elvarel.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {
    private static RadioManager instance = null;
    /**
     * Static, so it outlives a single binding and is shared through getService.
     */
    private static RadioService service;
    private Context context;
    private boolean serviceBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            RadioService.LocalBinder binder = (RadioService.LocalBinder) iBinder;
            // The cast works only because RadioService returns its LocalBinder, which means the
            // service runs in the same process.
            service = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    private RadioManager(Context context) {
        this.context = context;
        this.serviceBound = false;
    }

    /**
     * The first call's Context is kept for every later bind and unbind; contexts passed afterwards
     * are ignored.
     */
    public static RadioManager with(Context context) {
        if (instance == null)
            instance = new RadioManager(context);
        return instance;
    }

    public static RadioService getService() {
        return service;
    }

    public void playOrPause(String url) {
        service.playOrPause(url);
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public void bind() {
        Intent intent = new Intent(context, RadioService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // On the very first bind the connection has not arrived yet, so nothing is posted; later
        // binds re-post the last known status.
        if (service != null){
            EventBus.getDefault().post(service.getStatus());
        }
    }

    public void stop(){
        service.stop();
    }

    public long getDuration(){
        return service.getDuration();
    }

    public long getCurrentPosition(){
        return service.getCurrentPosition();
    }

    public void getProgress(){
        service.getProgress();
    }

    public void setProgress(int position){
        service.setProgress(position);
    }
    public void unbind() {
        // Unbinding leaves the static service reference set.
        context.unbindService(serviceConnection);
    }
}
