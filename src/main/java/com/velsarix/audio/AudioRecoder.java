/*
 * Captures mono 16-bit PCM from AudioRecord on a background thread, hands each raw read to the
 * capture callback, and feeds 320-byte slices to the shared AudioCodec encoder, passing each
 * encoded result to the record-data callback. A three-value state field orders the calls:
 * startRecord builds the recorder, effects, buffers and encoder only from the released state, and
 * from the stopped state it just restarts the existing recorder. stopRecord and closeRecord both
 * join the thread through clearThread, then reset the exit flag so a later start can spawn a fresh
 * thread. initAudioFormat picks the buffer sizes from the audio type.
 */
package com.velsarix.audio;

import static com.velsarix.audio.ErrorCode.*;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.Log;

/**
 * 录音类，实现音频数据采集和编码，并回调最终音频数据
 */
class AudioRecoder implements OnRecordPositionUpdateListener {
    /**
     * Log tag for every message written by this class.
     */
    private final String TAG = "AudioRecoder";

    /**
     * Passed to both getMinBufferSize and the AudioRecord constructor, so the two always agree on
     * the channel layout.
     */
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // AudioFormat.ENCODING_PCM_16BIT:
    //按每个采样16位读取,兼容大部分android设备
    // AudioFormat.ENCODING_PCM_8BIT:
    //按每个采样8位读取,兼容部分老旧android设备
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * START is set by startRecord, STOP by stopRecord, and RELEASE is both the initial value and
     * the value closeRecord sets.
     */
    private final int RECORD_STATUS_START = 0;
    private final int RECORD_STATUS_STOP = 1;
    private final int RECORD_STATUS_RELEASE = 2;

    /**
     * Receives encoded bytes; closeRecord clears it, so it must be set again after a close.
     */
    private AudioEngineCallBack.RecordDataCallBack mDataCallBack = null;
    /**
     * Receives raw PCM before encoding; closeRecord leaves it set.
     */
    private AudioEngineCallBack.CaptureDataCallBack mCapDataCallBack = null;
    // 录音原始数据缓存
    private byte[] mAudioBuffer = null;
    // 编码数据缓存
    private byte[] mEncOutBuffer = null;
    /**
     * Allocated at 48 * 64 = 3072 bytes in startRecord and dropped in closeRecord.
     */
    private byte[] mMuxOutBuffer = null;
    // 录音源
    private int mMic = MediaRecorder.AudioSource.MIC;
    // 采样率
    private int mSampleRateInHz = 8000;
    // 缓存的音频大小
    private int mPeriodInFrames = mSampleRateInHz / 25 * 1;
    /**
     * Default is 8000 / 25 = 320 frames times 2 bytes = 640, but initAudioFormat overwrites it
     * before the buffer is allocated.
     */
    private int mBuffLen = mPeriodInFrames * 2;
    // 编码输出缓存大小
    private int mEncOutBufferSize = mPeriodInFrames * 2;
    // 录音当前状态
    private int mRecordState = RECORD_STATUS_RELEASE;
    private AudioCodec mAudioCodec = null;

    // 录音对象
    private AudioRecord mAudioRecorder = null;
    /**
     * Result of getMinBufferSize, used as the AudioRecord internal buffer size.
     */
    private int mMinBufferSize = 0;

    /**
     * Static, so it is shared by every instance; only intercom mode updates it, which leaves the
     * previous value in place in plain mic mode.
     */
    private static int mID = 0;

    /**
     * Attached to the recorder session in intercom mode and released together with the recorder in
     * releaseRecorder.
     */
    private AcousticEchoCanceler aec = null;
    private AutomaticGainControl agc = null;

    /**
     * True selects the VOICE_COMMUNICATION source plus echo cancelling and gain control;
     * closeRecord resets it to true.
     */
    private boolean mIntercomType = true;
    private Thread mRecordThread = null;
    /**
     * Volatile so the record thread sees a value written by clearThread on another thread.
     */
    private volatile boolean mIsThreadExit = false;

    public AudioRecoder(AudioCodec audioCodec){
        mAudioCodec = audioCodec;
    }

    /**
     * Read only when startRecord builds a new recorder, so a change applies after the next
     * closeRecord.
     */
    public void setRecordIntercomType(boolean bFlag){
        mIntercomType = bFlag;
    }

    /**
     * Only the sample rate is taken; buffer sizes do not follow it, since initAudioFormat sets
     * them from the audio type.
     */
    public void setAudioPlayParam(AudioCodecParam param){
        mSampleRateInHz = param.nSampleRate;
    }

    public static int getSessionID(){
        return mID;
    }

    /**
     * Returns AUDIOENGINE_E_CALLORDER when already started; an exception while building or
     * starting releases the recorder and returns AUDIOENGINE_E_CAPTURE.
     */
    public int startRecord(int audioType){
          // 编码器开启状态,录音不做任何动作
        if(mRecordState == RECORD_STATUS_START) {
            return AUDIOENGINE_E_CALLORDER;
        }

        int nRet = 0;
        try {

            // From STOP the recorder, encoder and buffers still exist, so only startRecording
            // below runs.
            if(mRecordState == RECORD_STATUS_RELEASE) {

                // 计算最小缓冲区
                mMinBufferSize = AudioRecord
                        .getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);

                // 创建AudioRecorder对象 AUDIO_FORMAT采样精度
                if(mIntercomType) {
                    mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufferSize);
                    if(null == mAudioRecorder) {
                        return AUDIOENGINE_E_CREATE;
                    }

                    // The echo cancelling and gain control classes exist from API 16, so older
                    // devices get no effects.
                    if (Build.VERSION.SDK_INT >= 16) {
                        mID = mAudioRecorder.getAudioSessionId();
                        if (AcousticEchoCanceler.isAvailable()) {
                            aec = AcousticEchoCanceler.create(mID);
                            if(aec != null) {
                                aec.setEnabled(true);
                            }
                        }

                        if (AutomaticGainControl.isAvailable()) {
                            agc = AutomaticGainControl.create(mID);
                            if(agc != null) {
                                agc.setEnabled(true);
                            }
                        }

                    }else {
                        // Marks that no session id was read.
                        mID = -1;
                    }
                }else{
                    mAudioRecorder = new AudioRecord(mMic,
                            mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufferSize);
                    if(null == mAudioRecorder) {
                        return AUDIOENGINE_E_CREATE;
                    }
                }

                // The constructor can return an object that failed to initialize instead of
                // throwing, so the state is checked here.
                if (mAudioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Log.i(TAG, "AudioRecord STATE_UNINITIALIZED");
                    releaseRecorder();
                    return AUDIOENGINE_E_CREATE;
                }

                // Must run before the allocations below, because it sets mBuffLen and
                // mEncOutBufferSize.
                initAudioFormat(audioType);
                // 为原始数据分配内存
                mAudioBuffer = new byte[mBuffLen];
                if(null == mAudioBuffer) {
                    mAudioRecorder = null;
                    return AUDIOENGINE_E_RESOURCE;
                }

                // 根据音频类型打开相应的编码器
                nRet = mAudioCodec.openAudioEncoder(audioType);
                // A nonzero encoder result is passed back to the caller unchanged after the
                // recorder is released.
                if(nRet != 0) {
                    releaseRecorder();
                    return nRet;
                }
                // 为编码分配内存
                mEncOutBuffer = new byte[mEncOutBufferSize];
                if(null == mEncOutBuffer) {
                    mEncOutBuffer = null;
                    return AUDIOENGINE_E_RESOURCE;
                }

                mMuxOutBuffer = new byte[48 * 64];
                if(null == mMuxOutBuffer) {
                    mMuxOutBuffer = null;
                    return AUDIOENGINE_E_RESOURCE;
                }
            }

            // On the STOP path this restarts the same recorder that stopRecord stopped.
            mAudioRecorder.startRecording(); //开始录音
        }catch(Exception e){
            Log.i(TAG, "AudioRecord record exception: " + e.toString());
            releaseRecorder();
            return AUDIOENGINE_E_CAPTURE;
        }
        // 录音状态修改
        mRecordState = RECORD_STATUS_START;

        // The state is already START here, so closeRecord does not return early and fully tears
        // down.
        if(mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            // 添加主动调用关闭函数
            closeRecord();
            Log.e(TAG, "AudioRecord RECORDSTATE_STOPPED");
            return AUDIOENGINE_E_CAPTURE;
        }

        // 创建录音线程
        if(mRecordThread == null && mRecordState == RECORD_STATUS_START) {
            mRecordThread = new Thread(new Runnable() {

                /*
                 * AudioRecord.read读取的数据是音频原始数据pcm格式，
                 * 传递给encodeAudioData编码时按320字节分包传递
                 */
                @Override
                public void run() {
                    while (mIsThreadExit == false) {
                        // 采集数据
                        if (null != mAudioRecorder){
                            // With the default 320-byte buffer each read is 160 samples, 20 ms at
                            // 8000 Hz; 640 and 960 bytes give 40 and 60 ms.
                            int nBytes = mAudioRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);
                            // 编码采集的数据
                            if (nBytes > 0){
                                // The raw data goes out first, because the encoding loop below
                                // shifts bytes within mAudioBuffer.
                                if(mCapDataCallBack != null)
                                {
                                    mCapDataCallBack.onCaptureDataCallBack(mAudioBuffer,nBytes);
                                }

                                if (mDataCallBack != null){
                                    // Encodes in 320-byte steps: for nBytes = 640, the first 320
                                    // are encoded, nBytes drops to 320, the second half is copied
                                    // to the front and encoded, then nBytes reaches 0 and the loop
                                    // ends.
                                    while (true){
                                        // 每次编码320字节
                                        int nLen = mAudioCodec.encodeAudioData(mAudioBuffer,
                                                320, mEncOutBuffer);

                                        if (nLen > 0) {
                                            // 回调编码数据
                                            mDataCallBack.onRecordDataCallBack(mEncOutBuffer, nLen);
                                        }

                                        // 读取剩余字节
                                        nBytes -= 320;

                                        if(nBytes <= 0){
                                            break;
                                        }
                                        // Moves the unencoded tail to offset 0 so the next
                                        // encodeAudioData call reads from the start of the buffer.
                                        System.arraycopy(mAudioBuffer, 320, mAudioBuffer, 0, nBytes);
                                    }
                                }
                            }else{
                                // Also reached when read returns a negative error code.
                                Log.i(TAG, "read bytes is 0");
                            }
                        }else{
                            Log.i(TAG, "record obj is null");
                        }
                    }
                }
            });
            mRecordThread.start();
        }

        return AUDIOENGINE_OK;
    }

    /**
     * Releases the recorder and its effects, also when startRecord built them but could not start.
     * The state stays as it was.
     */
    private void releaseRecorder(){
        if (null != mAudioRecorder) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        if(aec != null){
            aec.release();
            aec = null;
        }
        if(agc != null){
            agc.release();
            agc = null;
        }
    }

    /**
     * Leaves mIsThreadExit true; each caller resets it afterwards so the next thread's loop can
     * run.
     */
    private synchronized int clearThread(){
        mIsThreadExit = true;
        if (null != mRecordThread) {
            try {
                mRecordThread.interrupt();
                // Waits for run to return, so no read or callback is in flight once this returns.
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
            Log.i(TAG, "record thread exit ok");
        }

        return AUDIOENGINE_OK;
    }

    /**
     * Keeps the recorder and encoder buffers so a later startRecord can restart without rebuilding
     * them.
     */
    public synchronized int stopRecord(){
        // 编码器未开启
        if (mRecordState != RECORD_STATUS_START){
            return AUDIOENGINE_E_CALLORDER;
        }

        if (null != mAudioRecorder) {
            mAudioRecorder.stop();
        }

        Log.i(TAG, "stop record");

        clearThread();
        // Cleared so the thread created by the next startRecord does not exit at once.
        mIsThreadExit = false;
        mRecordState = RECORD_STATUS_STOP;

        return AUDIOENGINE_OK;
    }

    /**
     * Works from either START or STOP and returns the object to the state in which startRecord
     * rebuilds everything.
     */
    public synchronized int closeRecord(){
        // 未创建
        if (mRecordState == RECORD_STATUS_RELEASE){
            return AUDIOENGINE_E_RESOURCE;
        }

        // The record thread is joined first, so it never reads from a released recorder.
        clearThread();
        mIsThreadExit = false;

        // Stopped before releaseRecorder frees it and its effects.
        if (null != mAudioRecorder) {
            mAudioRecorder.stop();
        }
        releaseRecorder();

        // 释放资源
        mDataCallBack = null;

        mMuxOutBuffer = null;
        mEncOutBuffer = null;

        Log.i(TAG, "close record");

        // 录音状态置完全释放
        mRecordState = RECORD_STATUS_RELEASE;

        // Restores the default capture mode for the next build.
        mIntercomType = true;
        return AUDIOENGINE_OK;
    }

    /**
     * Child of OnRecordPositionUpdateListener
     */
    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    /**
     * Child of OnRecordPositionUpdateListener
     */
    @Override
    public synchronized void onPeriodicNotification(AudioRecord recorder) {

    }

    /**
     * Overloads are chosen by callback type: this one takes encoded data, the next takes raw
     * capture data.
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.RecordDataCallBack dataCbf){
        mDataCallBack = dataCbf;
    }

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBack dataCbf){
        mCapDataCallBack = dataCbf;
    }

    /**
     * Sets raw and encoded buffer sizes by type: the default is 320 raw bytes (160 frames) and 320
     * encoded bytes; types 5, 6 and 10 use 640 and 2048; type 9 uses 960 and 1280. It always
     * returns true.
     */
    protected boolean initAudioFormat(int audioType){
        int recordOutSize = 320;

        mBuffLen = recordOutSize;
        mPeriodInFrames = mBuffLen / 2;

        mEncOutBufferSize = recordOutSize;

        // Each raw size is a multiple of 320, so the record thread's 320-byte encoding loop ends
        // with nBytes exactly 0.
        if (6 == audioType || 5==audioType || 10==audioType) {
            mEncOutBufferSize = 2048;
            mBuffLen = 640;
            mPeriodInFrames = mBuffLen / 2;
        } else if (9 == audioType) {
            mEncOutBufferSize = 1280;
            mBuffLen = 960;
            mPeriodInFrames = mBuffLen / 2;
        }

        return true;
    }
}
