/*
 * Tests AudioPlayer under Robolectric against two sinks. decoded keeps a copy of every play
 * callback buffer and is checked as soon as inputData returns. track collects what the play thread
 * writes to the AudioTrack, so it is polled through awaitTrack. Each test starts one audio type
 * and feeds bytes. It then checks framing for that type, the ErrorCode for bad call order or
 * input, and that closing waits for the play thread.
 */
package com.velsarix.audio;

import static com.velsarix.audio.ErrorCode.*;
import static org.junit.Assert.*;

import android.media.AudioTrack;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final AudioPlayer player = new AudioPlayer(new AudioCodec());
    private final List<byte[]> decoded = new ArrayList<>();
    private final ByteArrayOutputStream track = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // Copies just len bytes, because only those are valid and the test keeps them after the
        // callback returns.
        player.setAudioDataCallBack((data, len) -> decoded.add(Arrays.copyOf(data, len)));
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> track.write(data, 0, data.length));
    }

    private void awaitTrack(int bytes) throws InterruptedException {
        // Polls for up to 300 × 10 ms. The exact equality below also fails if more bytes than
        // expected arrive.
        for (int i = 0; i < 300 && track.size() < bytes; i++) {
            Thread.sleep(10);
        }
        assertEquals(bytes, track.size());
    }

    private static byte[] filled(int len, int value) {
        byte[] data = new byte[len];
        Arrays.fill(data, (byte) value);
        return data;
    }

    private static byte[] counting(int from, int len) {
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            // Masking with 0x7F keeps every byte below 0x80, so no 0xFF can appear and start a
            // false ADTS sync word.
            data[i] = (byte) ((from + i) & 0x7F);
        }
        return data;
    }

    /** An ADTS frame of frameLen bytes, header included, whose payload holds no sync pair. */
    private static byte[] adts(int frameLen, int seed) {
        byte[] frame = counting(seed, frameLen);
        // The 0xFF 0xF1 sync bytes are followed by the 13-bit frame length, split 2 + 8 + 3 bits
        // over bytes 3 to 5. For 100: byte 3 is 0, byte 4 is 100 >> 3 = 12, and byte 5 is (100 &
        // 7) << 5 = 0x80.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[3] = (byte) ((frameLen >> 11) & 0x03);
        frame[4] = (byte) (frameLen >> 3);
        frame[5] = (byte) ((frameLen & 0x07) << 5);
        return frame;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private void input(byte[] data) {
        assertEquals(AUDIOENGINE_OK, player.inputData(data, data.length));
    }

    @Test
    public void playsG711ToCallbackAndTrack() throws Exception {
        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
        // A-law 0xFA is the sample 1008, 0x03F0 little-endian.
        input(filled(1120, 0xFA));
        // The 1120 A-law bytes become 2240 PCM bytes, which arrive in 2240 / 320 = 7 callbacks.
        assertEquals(7, decoded.size());
        byte[] pcm = new byte[2240];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) 0xF0;
            pcm[i + 1] = 0x03;
        }
        assertArrayEquals(Arrays.copyOf(pcm, 320), decoded.get(6));
        awaitTrack(2240);
        assertArrayEquals(pcm, track.toByteArray());
        assertEquals(AUDIOENGINE_OK, player.closePlay());
    }

    @Test
    public void closeWaitsForThePlayThread() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        AtomicBoolean writtenToReleased = new AtomicBoolean();
        // Sleeps inside the track write so that closePlay arrives while the write is in progress.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            writing.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // closePlay interrupts the thread; the write still completes.
            }
            // Records whether the track was already released when the write finished.
            // compareAndSet from false keeps a true from any earlier write.
            writtenToReleased.compareAndSet(false, audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED);
        });
        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
        input(new byte[1120]);
        writing.await();
        assertEquals(AUDIOENGINE_OK, player.closePlay());
        // Expects closePlay to stop and join the play thread before it releases the track.
        assertFalse(writtenToReleased.get());
    }

    @Test
    public void stopStartAgainAndClose() {
        // Before any startPlay, input and stop are call-order errors, and close is a precondition
        // error.
        assertEquals(AUDIOENGINE_E_CALLORDER, player.inputData(new byte[160], 160));
        assertEquals(AUDIOENGINE_E_CALLORDER, player.stopPlay());
        assertEquals(AUDIOENGINE_E_PRECONDITION, player.closePlay());

        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
        assertEquals(AUDIOENGINE_E_CALLORDER, player.startPlay(1));
        // 100 bytes are fewer than the 160 that make one A-law frame, so they only wait in the
        // buffer.
        input(new byte[100]);
        assertEquals(AUDIOENGINE_OK, player.stopPlay());
        assertEquals(AUDIOENGINE_E_CALLORDER, player.stopPlay());
        assertEquals(AUDIOENGINE_E_CALLORDER, player.inputData(new byte[160], 160));

        // stopPlay dropped the 100 buffered bytes, so 60 more make no frame.
        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
        input(new byte[60]);
        assertEquals(0, decoded.size());
        // 60 + 100 = 160 bytes make exactly one frame.
        input(new byte[100]);
        assertEquals(1, decoded.size());
        assertEquals(AUDIOENGINE_OK, player.closePlay());
        assertEquals(AUDIOENGINE_E_PRECONDITION, player.closePlay());
        // After closePlay, the player can be started again with a different type.
        assertEquals(AUDIOENGINE_OK, player.startPlay(2));
        assertEquals(AUDIOENGINE_OK, player.closePlay());
    }

    @Test
    public void fixedFramesKeepTheirPartialTail() {
        assertEquals(AUDIOENGINE_OK, player.startPlay(8));
        // Type 8 is cut into 10-byte frames. 25 bytes give frames 0–9 and 10–19 and leave 5 bytes;
        // the next 5 complete frame 20–29.
        input(counting(0, 25));
        input(counting(25, 5));
        assertEquals(3, decoded.size());
        assertArrayEquals(counting(20, 10), decoded.get(2));
    }

    @Test
    public void pcmGoesToTheTrackAsGiven() throws Exception {
        assertEquals(AUDIOENGINE_OK, player.startPlay(0));
        // Many small inputs arrive while the play thread is feeding the track.
        byte[] pcm = counting(0, 4000 * 160);
        for (int i = 0; i < 4000; i++) {
            // Stays at most 64000 bytes ahead of the track, so the 100 KiB receive buffer never
            // overflows. In total, 4000 × 160 = 640000 bytes are fed.
            while (i * 160 - track.size() > 64000) {
                Thread.sleep(1);
            }
            input(Arrays.copyOfRange(pcm, i * 160, (i + 1) * 160));
        }
        awaitTrack(pcm.length);
        assertArrayEquals(pcm, track.toByteArray());
        // PCM reaches the track without any play callback.
        assertEquals(0, decoded.size());
    }

    @Test
    public void wholePacketsAreDecodedPerCall() {
        assertEquals(AUDIOENGINE_OK, player.startPlay(5));
        // Type 5 treats each inputData call as one packet, so the second call's 200 bytes come
        // back as one buffer.
        input(counting(0, 300));
        input(counting(1, 200));
        assertEquals(2, decoded.size());
        assertArrayEquals(counting(1, 200), decoded.get(1));
    }

    @Test
    public void adtsSkipsStrayBytesAndWaitsForAWholeFrame() {
        assertEquals(AUDIOENGINE_OK, player.startPlay(6));
        byte[] frame = adts(100, 9);
        // Two stray bytes come before the sync word and are skipped. Half a frame is not enough to
        // decode.
        input(concat(new byte[]{1, 2}, Arrays.copyOf(frame, 50)));
        assertEquals(0, decoded.size());
        input(Arrays.copyOfRange(frame, 50, 100));
        assertEquals(1, decoded.size());
        // The decoded buffer is the whole ADTS frame, header included.
        assertArrayEquals(frame, decoded.get(0));
    }

    @Test
    public void adtsDecodesEveryFrameOfACall() {
        assertEquals(AUDIOENGINE_OK, player.startPlay(6));
        byte[] a = adts(100, 3), b = adts(100, 5), c = adts(100, 7), d = adts(102, 11);
        // The three bytes between frames are skipped. Frame d is 102 bytes long, which checks that
        // the length comes from the header rather than a fixed size.
        input(concat(a, new byte[]{1, 2, 3}, b));
        input(concat(c, d));
        assertEquals(4, decoded.size());
        assertArrayEquals(b, decoded.get(1));
        assertArrayEquals(d, decoded.get(3));
    }

    @Test
    public void adtsFrameLongerThanDecoderInputFails() {
        assertEquals(AUDIOENGINE_OK, player.startPlay(6));
        // The header claims 3000 bytes, more than the decoder accepts, so this call fails.
        assertEquals(AUDIOENGINE_E_ERRORDATA, player.inputData(adts(3000, 0), 100));
        // The bad frame is dropped, so the next one decodes.
        input(adts(100, 5));
        assertEquals(1, decoded.size());
    }

    @Test
    public void refusesBadInputAndTypes() {
        // Valid types run from 0 to 10. A refused type leaves the player stopped, as the next line
        // shows.
        assertEquals(AUDIOENGINE_E_INVALIDTYPE, player.startPlay(11));
        assertEquals(AUDIOENGINE_E_CALLORDER, player.inputData(new byte[160], 160));

        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
        assertEquals(AUDIOENGINE_E_PARA, player.inputData(null, 160));
        assertEquals(AUDIOENGINE_E_PARA, player.inputData(new byte[160], 0));

        // Input past the 100 KiB receive buffer is refused whole and nothing of it is kept.
        input(new byte[100]);
        // 100 buffered + 102301 = 102401 bytes, one more than 102400.
        assertEquals(AUDIOENGINE_E_OVERFLOW, player.inputData(new byte[102301], 102301));
        input(new byte[60]);
        // 100 + 60 = 160 gives one frame, which shows the refused bytes were not kept.
        assertEquals(1, decoded.size());
    }

    @Test
    public void failedPlayLeavesThePlayerStopped() {
        // Makes AudioTrack.play throw IllegalStateException. The switch is turned off again below
        // so that the retry can succeed.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        assertEquals(AUDIOENGINE_E_WAVEPLAY, player.startPlay(1));
        assertEquals(AUDIOENGINE_E_CALLORDER, player.inputData(new byte[160], 160));
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        assertEquals(AUDIOENGINE_OK, player.startPlay(1));
    }
}
