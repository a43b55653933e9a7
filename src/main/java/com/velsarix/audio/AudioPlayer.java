/*
 * Plays a stream of encoded or raw audio through an Android AudioTrack. startPlay moves the player
 * from released or stopped to started, building the decoder, buffers and track only when coming
 * from released. It also starts a play thread. inputData runs on the caller's thread: it appends
 * bytes to mDataBuffer, cuts them into frames according to mAudioType, decodes each frame with
 * AudioCodec, and appends the resulting PCM to mPCMDataBuffer. The play thread drains that buffer
 * into the track in chunks of mInputLen bytes. Both threads lock on mPCMDataBuffer when they
 * change the PCM offset. stopPlay keeps the track so it can be resumed, while closePlay tears
 * everything down.
 */
package com.velsarix.audio;

import static com.velsarix.audio.ErrorCode.*;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 音频播放类
 */
class AudioPlayer {
    private final String TAG = "AudioPlayer";
    /**
     * Stays null until startPlay runs from the released state; stopPlay keeps it, and closePlay
     * releases it.
     */
    private AudioTrack mAudioPlayer = null;
    private AudioCodec mAudioCodec = null;
    private AudioEngineCallBack.PlayDataCallBack mDataCallBack = null;
    private byte[] mDecOutBuffer = null;            //解码输出缓存
    /**
     * mDataBufferOffset counts the valid bytes, which always start at index 0 once a call to
     * inputData returns.
     */
    private byte[] mDataBuffer = null;            //接收数据缓存，用于暂时保存来不及解码的数据
    /**
     * Decoded PCM waiting to be written to the track, and also the lock that inputData and
     * writeTrack share.
     */
    private byte[] mPCMDataBuffer = null;
    private byte[] mDecInBuffer = null;            //解码输入缓存

    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;      //声道设置，单声道
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;                //音频格式，统一设置为PCM16
    private final int ADTS_LENGTH = 7;                                                //ADTS数据的头占用7个字节

    private final int PLAY_STATUS_START = 0;
    private final int PLAY_STATUS_STOP = 1;
    private final int PLAY_STATUS_RELEASE = 2;

    private int mAudioType = 1;
    private int mSampleRateInHz = 8000;
    private int mDataBufferSize = 100 * 1024;
    private int mPCMDataBufferSize = 100 * 1024;
    private int mDecInBufferSize = 320;                    //解码输入数据大小
    private int mDataBufferOffset = 0;                    //缓存中有效数据的长度
    private int mPCMDataBufferOffset = 0;

    private int mDecOutSize = 640;    //解码输出数据大小，由mDecInBufferSize和mAudioType共同决定
    /**
     * Size handed to the AudioTrack constructor, and the fill level the play thread waits for
     * before it writes anything.
     */
    private int mPlayBufferSize = 0;
    /**
     * Holds one of the three PLAY_STATUS values, and gates every public operation.
     */
    private int mPlayState = PLAY_STATUS_RELEASE;

    private boolean mIntercomType = true;

    private Thread mPlayThread = null;
    /**
     * Set to make the play thread's loop end; stopPlay and closePlay reset it to false so a later
     * thread can run.
     */
    private volatile boolean mIsThreadExit = false;

    /**
     * Becomes true once the first PCM backlog is larger than mPlayBufferSize, and stays true until
     * stopPlay.
     */
    private volatile boolean mStartWritePCM = false;

    private int mMinBufferSize = 0;
    /**
     * Bytes handed to the track per write by the play thread.
     */
    private int mInputLen = 320;
    /**
     * Divisor giving the raw-PCM chunk length; 100 makes each chunk one hundredth of a second of
     * 16-bit mono samples.
     */
    private int mInputInterval = 100;

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.PlayDataCallBack dataCbf) {
        mDataCallBack = dataCbf;
    }

    public synchronized void setErrorInfoCallBack(AudioEngineCallBack.ErrorInfoCallBack dataCbf) {

    }

    public AudioPlayer(AudioCodec audioCodec) {
        mAudioCodec = audioCodec;
    }

    /**
     * From the stopped state, only play() is called again on the existing track and a new thread
     * is started. Calling it while already started returns AUDIOENGINE_E_CALLORDER.
     */
    public int startPlay(int audioType) {
        if (mPlayState == PLAY_STATUS_START) {
            return AUDIOENGINE_E_CALLORDER;
        }

        if (mPlayState == PLAY_STATUS_RELEASE) {
            // Any result from initAudioFormat is ignored; for type 0 the sizes set there do not
            // change, and the branch below sizes the buffers instead.
            initAudioFormat(audioType);

            //PCM数据无需解码器
            if (mAudioType != 0) {
                int nRet = mAudioCodec.openAudioDecoder(audioType);
                if (nRet != 0) {
                    return nRet;
                }
            }

            mMinBufferSize = AudioTrack.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);
            mPlayBufferSize = mMinBufferSize;

            if (mAudioType == 0) {
                mDataBufferSize = 100 * mMinBufferSize;
                mPlayBufferSize = 4 * mMinBufferSize;

                // For example, 8000 Hz gives 8000*2/100 = 160 bytes. 48000 Hz gives 960, which is
                // more than the default mDecOutSize of 640, so mDecOutSize becomes 1920.
                mInputLen = mSampleRateInHz * 2 / mInputInterval;
                Log.i(TAG, "AudioPlayer input PCM data size: " + mInputLen);
                if (mDecOutSize < mInputLen) {
                    mDecOutSize = 2 * mInputLen;
                }
            }

            if (mAudioType == 6) {
                mInputLen = 2048;
            }

            mDecInBuffer = new byte[mDecInBufferSize];
            mDecOutBuffer = new byte[mDecOutSize];
            mDataBuffer = new byte[mDataBufferSize];
            if (mDecInBuffer == null || mDecOutBuffer == null || mDataBuffer == null) {
                return AUDIOENGINE_E_RESOURCE;
            }

            mPCMDataBuffer = new byte[mPCMDataBufferSize];
            if (mPCMDataBuffer == null) {
                return AUDIOENGINE_E_RESOURCE;
            }

            try {
                if (mIntercomType) {
                    // When a session id is available, the track is created in that session;
                    // without one, a track on the same stream type is built without it.
                    int nID = AudioRecoder.getSessionID();
                    if (-1 == nID) {
                        Log.i(TAG, "startPlay: xptest new track id = -1,no id");
                        mAudioPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRateInHz,
                                CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize,
                                AudioTrack.MODE_STREAM);
                    } else {
                        Log.i(TAG, "startPlay: xptest new track with id");
                        mAudioPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRateInHz,
                                CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize,
                                AudioTrack.MODE_STREAM, nID);
                    }
                } else {
                    Log.i(TAG, "startPlay: xptest new track with no id");
                    mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                            CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize,
                            AudioTrack.MODE_STREAM);
                }
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "new AudioTrack exception: " + e.toString());
                return AUDIOENGINE_E_CREATE;
            }
        }

        try {
            // Reached both after a fresh build and when resuming from the stopped state.
            mAudioPlayer.play();
        } catch (IllegalStateException e) {
            Log.i(TAG, "AudioTrack play exception: " + e.toString());
            mAudioPlayer.release();
            mAudioPlayer = null;
            // The next start builds a new track.
            mPlayState = PLAY_STATUS_RELEASE;
            return AUDIOENGINE_E_WAVEPLAY;
        }

        mPlayState = PLAY_STATUS_START;

        if (mPlayThread == null) {
            mPlayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop polls with 1 ms sleeps. It first waits until the PCM backlog is
                    // larger than mPlayBufferSize, which gives the track a cushion, and from then
                    // on it writes whenever at least mInputLen bytes are queued.
                    while (!mIsThreadExit) {
                        if (!mStartWritePCM) {
                            if (mPCMDataBufferOffset > mPlayBufferSize)
                                mStartWritePCM = true;
                        }
                        if (mPCMDataBufferOffset >= mInputLen && mStartWritePCM) {
                            writeTrack(mPCMDataBuffer, mInputLen);
                        } else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            mPlayThread.start();
        }

        return AUDIOENGINE_OK;
    }

    private int clearThread() {
        // The flag must be set before the join, because the loop only checks it between
        // iterations.
        mIsThreadExit = true;
        if (mPlayThread != null) {
            try {
                mPlayThread.interrupt();
                mPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayThread = null;
            Log.i(TAG, "play thread exit ok");
        }
        return AUDIOENGINE_OK;
    }

    /**
     * pause and flush drop any audio still queued in the track, but keep the track itself, so
     * startPlay can resume it without rebuilding.
     */
    public synchronized int stopPlay() {
        if (mPlayState != PLAY_STATUS_START) {
            return AUDIOENGINE_E_CALLORDER;
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            mAudioPlayer.flush();
        }
        Log.e(TAG, "stopPlay: stop player");
        clearThread();
        mStartWritePCM = false;

        // This must come after clearThread; otherwise the thread created by the next startPlay
        // would exit on its first check.
        mIsThreadExit = false;
        mDataBufferOffset = 0;
        mPCMDataBufferOffset = 0;
        mPlayState = PLAY_STATUS_STOP;
        return AUDIOENGINE_OK;
    }

    /**
     * Works from both the started and the stopped state. It also clears the data callback and
     * resets the intercom flag to true, so these must be set again before the next start.
     */
    public synchronized int closePlay() {
        if (mPlayState == PLAY_STATUS_RELEASE) {
            return AUDIOENGINE_E_PRECONDITION;
        }

        // The play thread is joined first, so it never writes to a released track.
        clearThread();

        if (mAudioPlayer != null) {
            mAudioPlayer.flush();
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        mDataCallBack = null;
        mDecOutBuffer = null;
        mDecInBuffer = null;
        mDataBuffer = null;
        mPCMDataBuffer = null;
        mDataBufferOffset = 0;
        mPCMDataBufferOffset = 0;
        mIsThreadExit = false;
        mPlayState = PLAY_STATUS_RELEASE;
        mIntercomType = true;
        return AUDIOENGINE_OK;
    }

    /**
     * Called only from the play thread. Returns the number of bytes the track accepted, which may
     * be fewer than len, and removes exactly that many bytes from the front of the PCM buffer.
     */
    private int writeTrack(byte[] audioData, int len) {
        if (mPlayState != PLAY_STATUS_START) {
            return AUDIOENGINE_E_CALLORDER;
        }

        if (audioData == null || len <= 0) {
            return AUDIOENGINE_E_PARA;
        }

        int nRet = mAudioPlayer.write(audioData, 0, len);
        if (nRet < 0) {
            // On a write error, all buffered PCM is discarded instead of being retried.
            synchronized (mPCMDataBuffer) {
                mPCMDataBufferOffset = 0;
            }
            return AUDIOENGINE_E_DECODEFAIL;
        }

        // The offset is lowered and the unplayed bytes are shifted to the front under the same
        // lock that inputData holds to append from the caller's thread.
        synchronized (mPCMDataBuffer) {
            mPCMDataBufferOffset -= nRet;
            if (mPCMDataBufferOffset >= 0)
                System.arraycopy(mPCMDataBuffer, nRet, mPCMDataBuffer, 0, mPCMDataBufferOffset);
        }
        return nRet;
    }

    /**
     * Returns AUDIOENGINE_E_PARA for null or empty input, and AUDIOENGINE_E_OVERFLOW without
     * copying anything if the bytes would not fit in mDataBuffer. A decode failure empties
     * mDataBuffer.
     */
    public int inputData(byte[] audioData, int len) {
        if (mPlayState != PLAY_STATUS_START) {
            return AUDIOENGINE_E_CALLORDER;
        }


        if (len > 0 && audioData != null) {
            if (mDataBufferOffset + len > mDataBuffer.length) {
                Log.e(TAG, "input data buffer over");
                return AUDIOENGINE_E_OVERFLOW;
            }

            if (mDataBufferOffset >= 0)
                System.arraycopy(audioData, 0, mDataBuffer, mDataBufferOffset, len);
            mDataBufferOffset += len;
            // In the ADTS branch, iFrames is the index where the current frame starts, and
            // mDataBufferOffset counts the bytes that remain from there.
            int iFrames = 0, decOutSize = 0;
            int idx = 0;
            //ACC格式的解码方式
            if (mAudioType == 6) {
                //缓存长度大于ADTS数据的头部长度，表明可能含有ADTS数据首部，尝试为ADTS数据
                while (mDataBufferOffset >= ADTS_LENGTH) {
                    // The loop scans for the two-byte header start. It stops two bytes short of
                    // the end so that idx + 1 stays inside the valid data.
                    for (idx = iFrames; idx < iFrames + mDataBufferOffset - 2; ++idx) {
                        if (mDataBuffer[idx] == (byte) 0xFF && (mDataBuffer[idx + 1] == (byte) 0xF9 || mDataBuffer[idx + 1] == (byte) 0xF1))                    //0xFF F9    0xFF F1
                        {
                            break;
                        }
                    }

                    // If no header start is found, all buffered bytes are dropped.
                    if (idx == iFrames + mDataBufferOffset - 2) {
                        mDataBufferOffset = 0;
                        break;
                    }

                    // Skips any junk before the header. For example, with iFrames 0, idx 3 and 50
                    // bytes buffered, 47 bytes remain, now starting at index 3.
                    mDataBufferOffset += iFrames - idx;
                    iFrames = idx;

                    int frameLen;
                    // Builds a 13-bit length from the low 2 bits of byte 3, all of byte 4, and the
                    // top 3 bits of byte 5. For example, bytes 0x00, 0x20, 0xE0 give 0 + 256 + 7 =
                    // 263 bytes.
                    frameLen = ((mDataBuffer[iFrames + 3] & 0x03) << 11) | ((mDataBuffer[iFrames + 4] & 0xFF) << 3) | ((mDataBuffer[iFrames + 5] & 0xE0) >> 5);
                    // A frame shorter than its own header, or larger than mDecInBuffer, cannot be
                    // copied for decoding, so the whole call fails and the buffered bytes are
                    // dropped.
                    if (frameLen < ADTS_LENGTH || frameLen > mDecInBufferSize) {
                        //非ADTS格式,
                        mDataBufferOffset = 0;
                        return AUDIOENGINE_E_ERRORDATA;
                    }

                    // An incomplete frame ends the loop; its bytes are moved to the front below,
                    // to be completed by the next call.
                    if (frameLen > mDataBufferOffset)
                        break;

                    System.arraycopy(mDataBuffer, iFrames, mDecInBuffer, 0, frameLen);

                    decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, frameLen, mDecOutBuffer);
                    if (decOutSize < 0) {
                        mDataBufferOffset = 0;
                        return AUDIOENGINE_E_DECODEFAIL;
                    } else {
                        if ((mDataCallBack != null) && (decOutSize > 0)) {
                            mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
                        }

                        if (mPCMDataBufferOffset + decOutSize > mPCMDataBuffer.length) {
                            Log.e(TAG, "inputData: aac pcm buffer overflow");
                            // On overflow, the bytes from the current frame onward are kept at the
                            // front, so that frame is decoded again on a later call.
                            System.arraycopy(mDataBuffer, iFrames, mDataBuffer, 0, mDataBufferOffset);
                            return AUDIOENGINE_E_OVERFLOW;
                        }

                        synchronized (mPCMDataBuffer) {
                            if (mPCMDataBufferOffset >= 0)
                                System.arraycopy(mDecOutBuffer, 0, mPCMDataBuffer, mPCMDataBufferOffset, decOutSize);
                            mPCMDataBufferOffset += decOutSize;
                        }
                    }

                    iFrames += frameLen;
                    mDataBufferOffset -= frameLen;
                }

                // Moves whatever follows the last whole frame to index 0.
                if (mDataBufferOffset >= 0) {
                    System.arraycopy(mDataBuffer, iFrames, mDataBuffer, 0, mDataBufferOffset);
                } else {
                    mDataBufferOffset = 0;
                }
            } else if (mAudioType == 0) {
                // Hands the first len bytes of mDataBuffer to the codec in one call. On overflow,
                // it returns before they are removed, so they stay at the front.
                decOutSize = mAudioCodec.decodeAudioData(mDataBuffer, len, mDecOutBuffer);
                if (decOutSize < 0) {
                    mDataBufferOffset = 0;
                    return AUDIOENGINE_E_DECODEFAIL;
                } else {
                    if (mPCMDataBufferOffset + decOutSize > mPCMDataBuffer.length) {
                        Log.e(TAG, "input pcm buffer overflow");
                        return AUDIOENGINE_E_OVERFLOW;
                    }
                    synchronized (mPCMDataBuffer) {
                        if (mPCMDataBufferOffset >= 0)
                            System.arraycopy(mDecOutBuffer, 0, mPCMDataBuffer, mPCMDataBufferOffset, decOutSize);
                        mPCMDataBufferOffset += decOutSize;
                    }
                }

                mDataBufferOffset -= len;
                if (mDataBufferOffset >= 0) {
                    System.arraycopy(mDataBuffer, len, mDataBuffer, 0, mDataBufferOffset);
                } else {
                    mDataBufferOffset = 0;
                }
            } else if (mAudioType == 5 || mAudioType == 9 || mAudioType == 10) {
                //整包解码
                decOutSize = mAudioCodec.decodeAudioData(mDataBuffer, len, mDecOutBuffer);
                if (decOutSize < 0) {
                    mDataBufferOffset = 0;
                    return AUDIOENGINE_E_DECODEFAIL;
                } else {
                    // Unlike the ADTS branch, the callback is also invoked when the decoder
                    // returns zero bytes.
                    if ((mDataCallBack != null)) {
                        mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
                    }
                    if (mPCMDataBufferOffset + decOutSize > mPCMDataBuffer.length) {
                        Log.e(TAG, "inputData: aacld pcm buffer overflow");
                        return AUDIOENGINE_E_OVERFLOW;
                    }
                    synchronized (mPCMDataBuffer) {
                        if (mPCMDataBufferOffset >= 0)
                            System.arraycopy(mDecOutBuffer, 0, mPCMDataBuffer, mPCMDataBufferOffset, decOutSize);
                        mPCMDataBufferOffset += decOutSize;
                    }
                }
                mDataBufferOffset -= len;
                if (mDataBufferOffset >= 0)
                    System.arraycopy(mDataBuffer, len, mDataBuffer, 0, mDataBufferOffset);
                else mDataBufferOffset = 0;
            } else//按固定帧长解码
            {
                // Counts the whole fixed-size frames. For example, 500 buffered bytes with
                // 160-byte frames give 3 frames (480 bytes), and the 20 bytes left over move to
                // the front afterwards.
                iFrames = mDataBufferOffset / mDecInBufferSize;
                for (int i = 0; i < iFrames; i++) {
                    System.arraycopy(mDataBuffer, i * mDecInBufferSize, mDecInBuffer, 0, mDecInBufferSize);
                    decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, mDecInBufferSize, mDecOutBuffer);
                    if (decOutSize < 0) {
                        mDataBufferOffset = 0;
                        return AUDIOENGINE_E_DECODEFAIL;
                    } else {
                        if (mDataCallBack != null) {
                            mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
                        }
                        if (mPCMDataBufferOffset + decOutSize > mPCMDataBuffer.length) {
                            Log.e(TAG, "inputData: g711 pcm buffer overflow");
                            // At this point mDataBufferOffset counts the bytes from frame i
                            // onward, so the undecoded frames are kept for the next call.
                            System.arraycopy(mDataBuffer, i * mDecInBufferSize, mDataBuffer, 0, mDataBufferOffset);
                            return AUDIOENGINE_E_OVERFLOW;
                        }
                        synchronized (mPCMDataBuffer) {
                            if (mPCMDataBufferOffset >= 0)
                                System.arraycopy(mDecOutBuffer, 0, mPCMDataBuffer, mPCMDataBufferOffset, decOutSize);
                            mPCMDataBufferOffset += decOutSize;
                        }
                    }

                    mDataBufferOffset -= mDecInBufferSize;
                }
                iFrames = iFrames * mDecInBufferSize;

                if (mDataBufferOffset >= 0)
                    System.arraycopy(mDataBuffer, iFrames, mDataBuffer, 0, mDataBufferOffset);
                else mDataBufferOffset = 0;
            }
        } else {
            return AUDIOENGINE_E_PARA;
        }
        return AUDIOENGINE_OK;
    }

    /**
     * Only the sample rate is taken, and it is used the next time startPlay builds from the
     * released state.
     */
    public void setAudioPlayParam(AudioCodecParam param) {
        mSampleRateInHz = param.nSampleRate;
    }

    /**
     * Read only when startPlay builds a track: true selects the voice-call stream, false selects
     * the music stream. closePlay resets it to true.
     */
    public void setPlayIntercomType(boolean bFlag) {
        mIntercomType = bFlag;
    }

    /**
     * 根据音频类型初始化缓冲区大小
     *
     * @param audioType 音频类型
     * @return true表示正确初始化
     */
    protected boolean initAudioFormat(int audioType) {
        // Returns false for type 0 or any type not listed, and leaves the sizes from before. Types
        // that do not set mDataBufferSize keep its last value.
        mAudioType = audioType;
        if (2 == audioType || 1 == audioType) {
            mDecInBufferSize = 160;
            mDecOutSize = 320;
        } else if (3 == audioType) {
            mDecInBufferSize = 80;
            mDecOutSize = 1280;
        } else if (7 == audioType) {
            mDecInBufferSize = 40;
            mDecOutSize = 480;
        } else if (4 == audioType) {
            mDecInBufferSize = 80;
            mDecOutSize = 640;
        } else if (8 == audioType) {
            mDecInBufferSize = 10;
            mDecOutSize = 160;
        } else if (6 == audioType) {
            mDecInBufferSize = 2048;
            mDecOutSize = 4096;
            mDataBufferSize = 100 * 1024;
        } else if (5 == audioType) {
            mDecInBufferSize = 144;
            mDecOutSize = 4608;
            mDataBufferSize = 100 * 1024 * 9 / 8;
        } else if (9 == audioType) {
            mDecInBufferSize = 2048;
            mDecOutSize = 2048;
            mDataBufferSize = 100 * 1024;
        } else if (10 == audioType) {
            mDecInBufferSize = 2048;
            mDecOutSize = 2048;
            mDataBufferSize = 100 * 1024;
        } else {
            return false;
        }

        return true;
    }
}
