package com.mivorio.dev665280.app722722;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a page's playlist. (Being written.) */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
