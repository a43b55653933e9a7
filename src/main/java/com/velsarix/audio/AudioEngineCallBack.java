/*
 * Callback interfaces through which the engine hands out audio; each method receives a buffer and
 * len, the count of valid bytes at its start.
 */
package com.velsarix.audio;

/**
 * 音频引擎回调接口
 */
public class AudioEngineCallBack {
    // 播放端解码后的PCM数据
    public interface PlayDataCallBack {
        void onPlayDataCallBack(byte[] data, int len);
    }

    // 录音端编码后的数据
    public interface RecordDataCallBack {
        void onRecordDataCallBack(byte[] data, int len);
    }

    // 录音端采集的原始PCM数据
    public interface CaptureDataCallBack {
        void onCaptureDataCallBack(byte[] data, int len);
    }

    // 错误信息
    public interface ErrorInfoCallBack {
    }
}
