/*
 * Content observer that remembers the volume of the stream chosen in AndroidAudioManager. On each
 * change notification it reads the new volume, compares it with the stored one and logs the
 * direction of the change.
 */
package com.elvirix.awesome.android;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.elvirix.awesome.android.audio.AndroidAudioManager;

/**
 * Observes changes to the stream volume and logs them
 */
public class VolumeObserver extends ContentObserver {

    private final static String TAG = VolumeObserver.class.getName();
    Context context;
    int previousVolume;

    public VolumeObserver(Context c, Handler handler) 
    {
        super(handler);
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "listen to stream " + AndroidAudioManager.audioStream);
        // Seeds the baseline from the stream volume at construction, so the first onChange
        // compares against the volume seen when the observer was built.
        previousVolume = audio.getStreamVolume(AndroidAudioManager.audioStream);
    }

    @Override
    public boolean deliverSelfNotifications() 
    {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) 
    {
        super.onChange(selfChange);

        Log.d(TAG, "listen to stream " + AndroidAudioManager.audioStream + " onChange ");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AndroidAudioManager.audioStream);

        // delta is previous minus current, so going from 5 to 3 gives 2. The baseline moves only
        // when the volume really changed, so a notification with an equal volume logs nothing and
        // keeps the stored value.
        int delta = previousVolume - currentVolume;

        if(delta > 0)
        {
            Log.d(TAG,"volume up");
            previousVolume = currentVolume;
        }
        else if(delta < 0)
        {
            Log.d(TAG,"volume down");
            previousVolume = currentVolume;
        }
    }
}
