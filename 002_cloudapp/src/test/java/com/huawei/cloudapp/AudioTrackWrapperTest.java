/*
 * Checks AudioTrackWrapper with mono and then stereo output. Each wrapper is played, written once
 * and released, while a Robolectric audio listener records what every write delivered.
 */
package com.huawei.cloudapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.huawei.cloudapp.proxy.AudioTrackWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackWrapperTest {
    @Test
    public void monoAndStereoTracksPlayWriteAndRelease() {
        List<AudioTrack> tracks = new ArrayList<>();
        List<String> written = new ArrayList<>();
        // One string per write pins rate, channel count, encoding, byte count and the play state
        // at write time.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.add(format.getSampleRate() + "/" + format.getChannelCount() + "/" + format.getEncoding()
                    + "/" + data.length + "/" + track.getPlayState());
        });
        for (int channels = 1; channels <= 2; channels++) {
            AudioTrackWrapper wrapper = new AudioTrackWrapper(44100, channels);
            wrapper.play();
            // Only 320 of the 640 bytes are written, from offset 0, and exactly 320 must arrive,
            // so the length argument decides the write, not the array size.
            wrapper.write(new byte[640], 0, 320);
            wrapper.release();
        }

        int pcm16 = AudioFormat.ENCODING_PCM_16BIT;
        int playing = AudioTrack.PLAYSTATE_PLAYING;
        assertEquals(asList("44100/1/" + pcm16 + "/320/" + playing,
                "44100/2/" + pcm16 + "/320/" + playing), written);
        for (AudioTrack track : tracks) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        }
    }
}
