/*
 * Declares the callbacks an implementer receives from the networking layer: login, connection and
 * logout, users joining and leaving, received audio, video and app data, key and rate changes, and
 * log lines. Most of them return an int status.
 */
package com.netease.nrtc.net;

public interface net_callback {

    int cb_login(String server_ip);

    int cb_live(int liveState);

    int cb_connected(String clientId);

    int cb_user_join(long server_time, String user_name);

    int cb_user_leave(long client_id, int user_count);

    int cb_p2p_state(int state);

    int cb_video_recv(byte[] data, long timestamp, int width, int height, int stream_type);

    int cb_request_I_frame(long client_id);

    int cb_force_I_frame();

    int cb_video_drop_frame(int drop_count, int status);

    int cb_audio_recv(byte[] data, long timestamp, int sample_rate, int channels, int bits, boolean key_frame);

    int cb_server_disconnected(int code);

    int cb_peer_disconnected();

    int cb_voice_disrecv_callback();

    int cb_mode_change(int voip_mode);

    int cb_netstate_change(long client_id, int net_state, String server_ip);

    int cb_audio_key_change(long aes_key, int bits);

    int cb_video_key_change(long aes_key, int bits);

    int cb_protocal_incompatible(int min_version);

    int cb_other_net_change(int state);

    int cb_send_frequency_change_callback(int frequency);

    int cb_video_sendrate_change(int rate, int state, float value);

    int cb_logout_finish_callback();

    int cb_app_notify_recv(byte[] userData, long senderId);

    int cb_audio_sendrate_change(int rate);

    int cb_net_log(int level, String msg);

    /**
     * This is the only callback that returns nothing.
     */
    void cb_net_public_ip_change(String ip, boolean changed);

    int cb_audio_set_arq_delay(long minDelay, long maxDelay);

    /**
     * Unlike every other callback, this one takes a user id and returns a long to the caller
     * instead of an int status.
     */
    long cb_audio_get_dec_src_seq(long userId);
}
