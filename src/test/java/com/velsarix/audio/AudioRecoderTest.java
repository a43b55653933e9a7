/*
 * Tests AudioRecoder with the paced tone source. Raw capture and encoded output are collected
 * through the two callbacks, and largestEncode reveals the size of a single encode step. The
 * record helper leaves 200 ms between start and stop, which gives about ten 20 ms reads. The tests
 * check output sizes per type, call order, and that closing waits for the capture thread.
 */
package com.velsarix.audio;

import static com.velsarix.audio.ErrorCode.*;
import static org.junit.Assert.*;

import android.media.AudioRecord;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecoderTest {
    private final AudioRecoder recoder = new AudioRecoder(new AudioCodec());
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    /**
     * This is the largest len passed to one RecordDataCallBack. It shows how many bytes each
     * encode step handles.
     */
    private int largestEncode = 0;

    @Before
    public void setUp() {
        // The tone source is paced in real time, so 200 ms yields about 3200 PCM bytes.
        ShadowAudioRecord.setSource(new AudioLoopExample.ToneMicrophone());
        recoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack) (data, len) -> captured.write(data, 0, len));
        recoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> {
            largestEncode = Math.max(largestEncode, len);
            encoded.write(data, 0, len);
        });
    }

    private void record(int audioType) throws InterruptedException {
        assertEquals(AUDIOENGINE_OK, recoder.startRecord(audioType));
        Thread.sleep(200);
        assertEquals(AUDIOENGINE_OK, recoder.stopRecord());
    }

    @Test
    public void recordsG711WithBothCallbacks() throws Exception {
        record(1);
        // At least one 320-byte read, whose A-law output is the 160 bytes checked below.
        assertTrue(captured.size() >= 320);
        // A-law stores one byte per 16-bit sample, so the encoded output is exactly half the
        // capture.
        assertEquals(captured.size() / 2, encoded.size());
        assertEquals(160, largestEncode);
    }

    @Test
    public void encodesALongerReadIn320ByteSteps() throws Exception {
        // Type 9 reads 960 bytes and passes them through the codec in three steps of 320.
        record(9);
        assertEquals(0, captured.size() % 960);
        assertEquals(320, largestEncode);
        // Equality holds only while the codec copies type 9 unchanged.
        assertArrayEquals(captured.toByteArray(), encoded.toByteArray());
    }

    @Test
    public void stopStartAgainAndClose() throws Exception {
        // Before any start, stopping is a call-order error and closing is a resource error.
        assertEquals(AUDIOENGINE_E_CALLORDER, recoder.stopRecord());
        assertEquals(AUDIOENGINE_E_RESOURCE, recoder.closeRecord());

        record(1);
        assertEquals(AUDIOENGINE_E_CALLORDER, recoder.stopRecord());
        int first = encoded.size();

        assertEquals(AUDIOENGINE_OK, recoder.startRecord(1));
        assertEquals(AUDIOENGINE_E_CALLORDER, recoder.startRecord(1));
        Thread.sleep(200);
        // closeRecord also ends a recording that is still running; the encoded size grew during
        // it.
        assertEquals(AUDIOENGINE_OK, recoder.closeRecord());
        assertTrue(encoded.size() > first);
        assertEquals(AUDIOENGINE_E_RESOURCE, recoder.closeRecord());
        // After closeRecord, the recorder can be started again with another type.
        assertEquals(AUDIOENGINE_OK, recoder.startRecord(2));
        assertEquals(AUDIOENGINE_OK, recoder.closeRecord());
    }

    @Test
    public void closeWaitsForTheCaptureThread() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        AtomicBoolean readFromReleased = new AtomicBoolean();
        // The provider gives the source its AudioRecord, so the source can check the record's
        // state after a slow 300 ms read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int len, boolean blocking) {
                reading.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // closeRecord interrupts the thread; the read still completes.
                }
                readFromReleased.compareAndSet(false, record.getState() == AudioRecord.STATE_UNINITIALIZED);
                return len;
            }
        });
        assertEquals(AUDIOENGINE_OK, recoder.startRecord(1));
        reading.await();
        assertEquals(AUDIOENGINE_OK, recoder.closeRecord());
        // Expects closeRecord to join the capture thread before it releases the AudioRecord.
        assertFalse(readFromReleased.get());
    }

    @Test
    public void unknownTypeIsRefused() {
        // Types outside 0 to 10 are refused, the recorder stays stopped, and nothing is encoded.
        assertEquals(AUDIOENGINE_E_INVALIDTYPE, recoder.startRecord(11));
        assertEquals(AUDIOENGINE_E_CALLORDER, recoder.stopRecord());
        assertEquals(0, encoded.size());
    }
}
