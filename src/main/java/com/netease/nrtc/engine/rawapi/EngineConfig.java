/*
 * Carries read-only startup settings for the audio/video engine, created only through the nested
 * Builder. The Builder starts from defaults (OS type 1, low energy off, no server addresses), its
 * setters chain, and build copies the current values into a new config.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.engine.rawapi.RtcServerAddresses;

/**
 * 音视频引擎启动配置参数
 */
public class EngineConfig {

    private int osType;
    private boolean lowEnergy;
    private RtcServerAddresses serverAddresses;

    private EngineConfig() {
    }

    /**
     * 返回运行的操作系统类型
     */
    public int getOsType() {
        return osType;
    }

    /**
     * 返回功耗控制标志
     *
     * @return boolean
     */
    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public RtcServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    public static class Builder {
        private int osType = 1;
        private boolean lowEnergy = false;
        /**
         * Stays null unless serverAddresses is called, so getServerAddresses can then return null.
         */
        private RtcServerAddresses serverAddresses;

        /**
         * 配置客户端的操作系统类型
         */
        public Builder osType(int osType) {
            this.osType = osType;
            return this;
        }

        /**
         * 配置功耗控制标志
         */
        public Builder lowEnergy(boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        /**
         * 配置服务器地址
         */
        public Builder serverAddresses(RtcServerAddresses addresses) {
            serverAddresses = addresses;
            return this;
        }

        public EngineConfig build() {
            // Each call returns a fresh object, so later setter calls leave already built configs
            // unchanged.
            EngineConfig config = new EngineConfig();
            config.osType = this.osType;
            config.lowEnergy = this.lowEnergy;
            config.serverAddresses = this.serverAddresses;
            return config;
        }
    }
}
