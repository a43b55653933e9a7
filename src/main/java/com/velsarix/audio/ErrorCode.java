/*
 * Integer result codes returned by the audio engine methods, with zero for success and every
 * failure code having its high bit set, so failures are negative as an int.
 */
package com.velsarix.audio;

/**
 * Values are distinct hex constants that are not contiguous, so callers should compare against the
 * named constants rather than compute them.
 */
public class ErrorCode {
    // 执行成功,没有任何错误
    public static final int AUDIOENGINE_OK = 0x0000;

    // 创建失败,需要销毁资源整体卸载重新加载
    public static final int AUDIOENGINE_E_CREATE = 0x80000000;
    // 不支持所需功能
    public static final int AUDIOENGINE_E_SUPPORT = 0x80000001;
    // 缺乏可用资源
    public static final int AUDIOENGINE_E_RESOURCE = 0x80000002;
    // 参数异常
    public static final int AUDIOENGINE_E_PARA = 0x80000003;
    // 前置条件异常
    public static final int AUDIOENGINE_E_PRECONDITION = 0x80000004;
    // 运行环境异常
    public static final int AUDIOENGINE_E_NOCONTEXT = 0x80000005;
    // 类型错误
    public static final int AUDIOENGINE_E_INVALIDTYPE = 0x80000006;
    // 编码异常
    public static final int AUDIOENGINE_E_ENCODEFAIL = 0x80000007;
    // 解码异常
    public static final int AUDIOENGINE_E_DECODEFAIL = 0x80000008;
    // 播放异常
    public static final int AUDIOENGINE_E_WAVEPLAY = 0x80000009;
    // 采集异常
    public static final int AUDIOENGINE_E_CAPTURE = 0x80000010;
    // 缓冲数据溢出
    public static final int AUDIOENGINE_E_OVERFLOW = 0x80000011;
    // 缓冲数据异常
    public static final int AUDIOENGINE_E_ERRORDATA = 0x80000012;
    // 消除噪音处理异常
    public static final int AUDIOENGINE_E_DENOISEFAIL = 0x80000013;
    // 调用顺序错误
    public static final int AUDIOENGINE_E_CALLORDER = 0x80000014;

    public static final int AUDIOENGINE_E_NEEDDATA = 0x80000015;
}
