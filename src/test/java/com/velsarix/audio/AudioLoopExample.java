/*
 * Runs recording and playback end to end and prints byte counts instead of asserting. The
 * recorder's two callbacks collect raw PCM and A-law bytes in separate streams. After stop and
 * close, the whole A-law stream goes to a new player in one inputData call, and an AudioTrack
 * listener adds up what reaches the track.
 */
package com.velsarix.audio;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Example: records half a second of a tone with AudioRecoder as G.711 A-law (type 1), then plays
 * it with AudioPlayer. Robolectric is the Android host: the microphone is a generated tone and the
 * AudioTrack counts what it is given. Run it with: mvn -q test -Dtest=AudioLoopExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLoopExample {
    /**
     * Sets both the tone's phase step and the read pacing.
     */
    static final int RATE = 8000;

    /** A 440 Hz tone of 16-bit little-endian mono PCM, handed out at the pace of a real microphone. */
    static class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples across reads, so the sine carries on without a phase jump from one buffer
         * to the next.
         */
        private long mSample = 0;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Two bytes per sample; the i + 1 test stops before an odd last byte, which is left
            // unwritten.
            for (int i = 0; i + 1 < sizeInBytes; i += 2, mSample++) {
                // The amplitude is 8000 of a possible 32767; for example, sample 1 gives 8000 ×
                // sin(2π·440/8000), which truncates to 2709.
                int pcm = (int) (8000 * Math.sin(2 * Math.PI * 440 * mSample / RATE));
                audioData[offsetInBytes + i] = (byte) pcm;
                audioData[offsetInBytes + i + 1] = (byte) (pcm >> 8);
            }
            try {
                // Sleeps as long as real recording would take: 320 bytes are 160 samples, and 160
                // × 1000 / 8000 = 20 ms.
                Thread.sleep(sizeInBytes * 1000L / (2 * RATE));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInBytes;
        }
    }

    @Test
    public void recordThenPlay() throws Exception {
        ShadowAudioRecord.setSource(new ToneMicrophone());
        AudioCodec codec = new AudioCodec();

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        AudioRecoder recoder = new AudioRecoder(codec);
        // The casts choose between the setAudioDataCallBack overloads, since both lambdas take
        // (data, len).
        recoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack) (data, len) -> captured.write(data, 0, len));
        recoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> encoded.write(data, 0, len));
        System.out.println("startRecord: " + recoder.startRecord(1));
        Thread.sleep(500);
        recoder.stopRecord();
        recoder.closeRecord();

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        AudioPlayer player = new AudioPlayer(codec);
        System.out.println("startPlay: " + player.startPlay(1));
        // Each A-law byte decodes to two PCM bytes, so stream.length * 2 PCM bytes are expected.
        // The wait below ends when fewer than 320 are missing, or after 200 × 10 ms.
        byte[] stream = encoded.toByteArray();
        System.out.println("inputData: " + player.inputData(stream, stream.length));
        // The player writes whole 320-byte chunks, so the last part of a chunk stays queued.
        for (int i = 0; i < 200 && played.get() + 320 <= stream.length * 2; i++) {
            Thread.sleep(10);
        }
        player.closePlay();

        System.out.println("PCM bytes captured: " + captured.size());
        System.out.println("encoded bytes: " + encoded.size());
        System.out.println("PCM bytes played on the AudioTrack: " + played.get());
    }
}
