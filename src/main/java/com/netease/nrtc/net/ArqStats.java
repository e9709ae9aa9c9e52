/*
 * Holds retransmission counters for video and audio side by side as public long fields, each
 * starting at 0. Callers write the fields directly, reset returns every field to 0 so the same
 * instance can be reused, and toString prints them all in declaration order.
 */
package com.netease.nrtc.net;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ArqStats {

    @Keep
    public long video_retransmit_failed_count = 0;
    @Keep
    public long video_arq_delay = 0;
    @Keep
    public long video_max_nack_interval_first_time = 0;
    @Keep
    public long video_max_nack_interval = 0;
    @Keep
    public long audio_retransmit_failed_count = 0;
    @Keep
    public long audio_arq_delay = 0;
    @Keep
    public long audio_max_nack_interval_first_time = 0;
    @Keep
    public long audio_max_nack_interval = 0;

    /**
     * The second group counts packets for each media type: total, arq, fec and max-respond.
     */
    @Keep
    public long video_total_ptks = 0;
    @Keep
    public long video_arq_pkts = 0;
    @Keep
    public long video_fec_pkts = 0;
    @Keep
    public long video_max_respond_pkts = 0;
    @Keep
    public long audio_total_ptks = 0;
    @Keep
    public long audio_arq_pkts = 0;
    @Keep
    public long audio_fec_pkts = 0;
    @Keep
    public long audio_max_respond_pkts = 0;

    /**
     * Every field declared above must be listed here, or a field left out would keep its old value
     * across reset while a fresh instance starts it at 0.
     */
    @Keep
    public void reset() {
        video_retransmit_failed_count = 0;
        video_arq_delay = 0;
        video_max_nack_interval_first_time = 0;
        video_max_nack_interval = 0;
        audio_retransmit_failed_count = 0;
        audio_arq_delay = 0;
        audio_max_nack_interval_first_time = 0;
        audio_max_nack_interval = 0;

        video_total_ptks = 0;
        video_arq_pkts = 0;
        video_fec_pkts = 0;
        video_max_respond_pkts = 0;
        audio_total_ptks = 0;
        audio_arq_pkts = 0;
        audio_fec_pkts = 0;
        audio_max_respond_pkts = 0;
    }

    @Override
    public String toString() {
        // Each entry is the exact field name, then '=', then its decimal value, with entries
        // joined by ", ".
        return "ArqStats{" +
                "video_retransmit_failed_count=" + video_retransmit_failed_count +
                ", video_arq_delay=" + video_arq_delay +
                ", video_max_nack_interval_first_time=" + video_max_nack_interval_first_time +
                ", video_max_nack_interval=" + video_max_nack_interval +
                ", audio_retransmit_failed_count=" + audio_retransmit_failed_count +
                ", audio_arq_delay=" + audio_arq_delay +
                ", audio_max_nack_interval_first_time=" + audio_max_nack_interval_first_time +
                ", audio_max_nack_interval=" + audio_max_nack_interval +
                ", video_total_ptks=" + video_total_ptks +
                ", video_arq_pkts=" + video_arq_pkts +
                ", video_fec_pkts=" + video_fec_pkts +
                ", video_max_respond_pkts=" + video_max_respond_pkts +
                ", audio_total_ptks=" + audio_total_ptks +
                ", audio_arq_pkts=" + audio_arq_pkts +
                ", audio_fec_pkts=" + audio_fec_pkts +
                ", audio_max_respond_pkts=" + audio_max_respond_pkts +
                '}';
    }
}
