package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.yunxin.base.annotation.Keep;

/**
 * rtc传输统计指标
 */
public interface TransportStats {

    /**
     * setTxRtt 上行延时
     *
     * @param delay 延时
     * @return 对象
     */
    @StatisticDefineInt(key = "rtt", defaultValue = 0)
    public @Keep TransportStats setTxRtt(int delay);

    /**
     * setTxJitter  上行网络抖动
     *
     * @param txJitter 网络抖动
     * @return 对象
     */
    @StatisticDefineInt(key = "rtt_mdev", defaultValue = 0)
    public @Keep TransportStats setTxJitter(int txJitter);

    /**
     * setTxAudioLostRate 上行音频丢包率（类型：整型）
     *
     * @param rate 上行音频丢包率
     * @return 对象
     */
    @StatisticDefineInt(key = "a_lost", defaultValue = 0)
    public @Keep TransportStats setTxAudioLostRate(int rate);

    /**
     * setTxVideoLostRate 上行视频丢包率（类型：整型）
     *
     * @param rate 上行视频丢包率
     * @return 对象
     */
    @StatisticDefineInt(key = "v_lost", defaultValue = 0)
    public @Keep TransportStats setTxVideoLostRate(int rate);

    /**
     * setTxAudioPacketsPerSecond 上行音频每秒发包数（类型：整型）
     *
     * @param packets 上行音频发包数
     * @return 对象
     */
    @StatisticDefineInt(key = "a_fps", defaultValue = 0)
    public @Keep TransportStats setTxAudioPacketsPerSecond(int packets);

    /**
     * audioNetworkRate 当前音频数据码率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineLong(key = "real_a_kbps_n", defaultValue = 0)
    public @Keep TransportStats audioNetworkRate(long rate);

    /**
     * audioEncoderRate : 当前音频编码码率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "real_a_kbps", defaultValue = 0)
    public @Keep TransportStats audioEncoderRate(int rate);

    /**
     * paddingSendBitrate 平均每秒 padding 码率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "pad_kbps", defaultValue = 0)
    public @Keep TransportStats paddingSendBitrate(int rate);

    /**
     * 本地上行视频采集帧率，单位fps
     * videoCaptureFps
     *
     * @param fps 本地上行视频采集帧率
     * @return 对象
     */
    @StatisticDefineInt(key = "v_cap_fps", defaultValue = 0)
    public @Keep TransportStats videoCaptureFps(int fps);


    /**
     * 平均音频音量
     *
     * @param volume 音量
     * @return 对象
     */
    @StatisticDefineInt(key = "a_volume", defaultValue = 0)
    public @Keep TransportStats audioVolume(int volume);

    /**
     * audioRedRate ：音频冗余率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "arr", defaultValue = 0)
    public @Keep TransportStats audioRedRate(int rate);

    /**
     * audioCaptureVolume : 采集到的音量
     *
     * @param volume 值
     * @return 对象
     */
    @StatisticDefineInt(key = "a_cap_volume", defaultValue = 0)
    public @Keep TransportStats audioCaptureVolume(int volume);

    /**
     * ： 其它杂项
     */

    /**
     * otherNetLibVersion : 当前网络库版本号
     *
     * @param version 值
     * @return 对象
     */
    @StatisticDefineInt(key = "ov", defaultValue = 0)
    public @Keep TransportStats otherNetLibVersion(int version);

    /**
     * setBwMaxKbps 当前最大码率，单位kbps
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "bwm", defaultValue = -1)
    public @Keep TransportStats setBwMaxKbps(int rate);

    /**
     * setSendBufferTime 发送缓冲区缓存时间
     *
     * @param millis 值
     * @return 对象
     */
    @StatisticDefineInt(key = "stm", defaultValue = -1)
    public @Keep TransportStats setSendBufferTime(int millis);

    /**
     * setNewQosMintRtt 码率自适应中使用的最小rtt
     *
     * @param rtt 值
     * @return 对象
     */
    @StatisticDefineInt(key = "nqmt", defaultValue = -1)
    public @Keep TransportStats setNewQosMintRtt(int rtt);

    /**
     * setVideoQueueTime 视频packet queue,缓存时间
     *
     * @param time 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vpd", defaultValue = -1)
    public @Keep
    TransportStats setVideoQueueTime(int time);

    /**
     * setAudioQueueTime 音频packet queue,缓存时间
     *
     * @param time 值
     * @return 对象
     */
    @StatisticDefineInt(key = "apd", defaultValue = -1)
    public @Keep
    TransportStats setAudioQueueTime(int time);

    /**
     * setHighResVideoStop 视频停止次数
     *
     * @param stopTimes 值
     * @return 对象
     */
    @StatisticDefineInt(key = "hresc", defaultValue = -1)
    public @Keep
    TransportStats setHighResVideoStop(int stopTimes);

    /**
     * setEngineAVAsyncTime 引擎侧
     *
     * @param asyncTime 值
     * @return 对象
     */
    @StatisticDefineInt(key = "easyn", defaultValue = -1)
    public @Keep
    TransportStats setEngineAVAsyncTime(int asyncTime);

    /**
     * setNetworkAVAsyncTime 网络侧
     *
     * @param asyncTime 值
     * @return 对象
     */
    @StatisticDefineInt(key = "nasyn", defaultValue = -1)
    public @Keep
    TransportStats setNetworkAVAsyncTime(int asyncTime);
}
