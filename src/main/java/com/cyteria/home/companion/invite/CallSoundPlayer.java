/*
 * Plays a looping incoming ring and a one-shot disconnect tone from a SoundPool limited to one
 * stream. The constructor raises the music stream to its maximum and keeps the old volume, which
 * release puts back. Samples load asynchronously, so a ring requested before loading finishes is
 * remembered in pendingPlay and started from the load callback. isPlaying tracks only the ring,
 * which lets stop and the disconnect tone tell whether it is sounding.
 */
package com.cyteria.home.companion.invite;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.cyteria.home.companion.gen2.R;

public class CallSoundPlayer {
    private AudioManager audioManager;
    private SoundPool soundPool;
    private boolean isPlaying = false;
    private boolean isLoaded = false;
    private boolean pendingPlay = false;
    private int incomingSoundId;
    private int streamId;
    private int disconnectSoundId;
    private int originalVolume;

    public CallSoundPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the volume without showing the volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                isLoaded = true;
                if (pendingPlay) {
                    pendingPlay = false;
                    playIncomingRing();
                }
            }
        });
        incomingSoundId = soundPool.load(context, R.raw.incoming, 1);
        disconnectSoundId = soundPool.load(context, R.raw.disconnect, 1);
    }


    public void playIncomingRing() {
        if (!isPlaying && soundPool != null) {
            if (isLoaded) {
                // Loop -1 repeats until stopRing; the returned stream id is what stop needs.
                streamId = soundPool.play(incomingSoundId, 1, 1, 1, -1, 1);
                isPlaying = true;
            } else {
                pendingPlay = true;
            }
        }
    }

    public void stopRing() {
        if (isPlaying && soundPool != null) {
            soundPool.stop(streamId);
            isPlaying = false;
        }
    }

    public void playDisconnectTone() {
        if (isLoaded && !isPlaying && soundPool != null) {
            // Loop 0 plays once. With a single stream, the tone is played only when the ring is
            // not sounding.
            soundPool.play(disconnectSoundId, 1, 1, 1, 0, 1);
            isPlaying  = false;
        }
    }

    public void release() {
        if (soundPool  != null) {
            soundPool.unload(incomingSoundId);
            soundPool.unload(disconnectSoundId);

            soundPool.release();
            // Nulling the pool turns every later play or stop into a no-op and lets the volume
            // restore run only once.
            soundPool = null;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }
}
