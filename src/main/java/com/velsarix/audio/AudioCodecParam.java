package com.velsarix.audio;

/**
 * 音频参数
 */
public class AudioCodecParam {
    // 采样率
    public int nSampleRate;
}
