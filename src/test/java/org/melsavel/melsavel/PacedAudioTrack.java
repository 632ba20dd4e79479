package org.melsavel.melsavel;

import android.media.AudioTrack;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test harness, the device's part: an audio output that plays at its sample rate on the clock
 * that the tests move, as a speaker does, where Robolectric's own AudioTrack counts each frame
 * as heard the moment that it is written. Registered for every test in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** Frames heard before the current run, and the clock's time when that run began (-1: none). */
    private long heard;
    private long since = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        heard = position();
        since = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        heard = 0;
        if (since >= 0) since = SystemClock.uptimeMillis();
    }

    /** Frames heard: as many as the clock allows, never more than were written. */
    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) position();
    }

    private long position() {
        long written = super.getPlaybackHeadPosition();
        if (since < 0) return Math.min(heard, written);
        long now = SystemClock.uptimeMillis();
        long position = heard + (now - since) * track.getSampleRate() / 1000;
        if (position <= written) return position;
        // Out of data the output waits, and goes on from there once more is written.
        heard = written;
        since = now;
        return written;
    }
}
