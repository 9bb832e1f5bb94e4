/*
 * Plays raw 16-bit PCM through one streaming AudioTrack: create the track, call play, feed bytes
 * with write, then release. Each call does nothing while no track exists.
 */
package com.huawei.cloudapp.proxy;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * AudioTrack object encapsulation class
 */
public class AudioTrackWrapper {
    private AudioTrack audioTrack;

    public AudioTrackWrapper() {
    }

    public AudioTrackWrapper(int sampleRate, int channel) {
        createAudioTrack(sampleRate, channel);
    }

    public void createAudioTrack(int sampleRate, int channel) {
        // Only a channel count of 2 gives stereo; 1, 0 or any other value gives mono.
        int channelConfig = channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The smallest buffer the platform allows for this rate and layout; an unsupported rate
        // yields a negative error code, and the constructor then throws.
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
    }

    public void play() {
        if (audioTrack == null) {
            return;
        }

        audioTrack.play();
    }

    public void write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (audioTrack == null || audioData == null) {
            return;
        }

        audioTrack.write(audioData, offsetInBytes, sizeInBytes);
    }

    public void release() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }
}
