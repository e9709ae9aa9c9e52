/*
 * Holds the engine settings (OS type, low-end-device flag and server addresses) that NRtc.create
 * passes to the engine. Values are set on the nested Builder, which starts from OSCategory.DEFAULT
 * and false and leaves the addresses null unless they are set, and then copied into a new config
 * by build().
 */
package com.netease.nrtc.sdk;

/**
 * 引擎配置参数
 *
 */
public class EngineConfig {
    private int osType;
    private boolean lowEnergy;
    private NRtcServerAddresses serverAddresses;

    /**
     * Private, so build() is the only way to get an instance, and fields are fixed once built.
     */
    private EngineConfig() {
    }

    /**
     * 获取当前设备操作系统类型，默认为 OSCategory.DEFAULT
     *
     * @return 取值参见 {@link NRtcConstants.OSCategory}
     */
    public int getOsType() {
        return osType;
    }

    /**
     * 当前设备是否为低端手机，默认为 false
     */
    public boolean isLowEnergy() {
        return lowEnergy;
    }

    /**
     * 获取指定的服务器地址
     */
    public NRtcServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    /**
     * 引擎配置参数构造器
     */
    public static class Builder {
        private int osType;
        private boolean lowEnergy;
        private NRtcServerAddresses serverAddresses;

        public Builder() {
            // Without a call to osType(), a built config reports OSCategory.DEFAULT (1).
            osType = NRtcConstants.OSCategory.DEFAULT;
            lowEnergy = false;
        }

        /**
         * 设置当前设备操作系统类型，默认为 OSCategory.DEFAULT
         *
         * @param operatingSystem 取值参见 {@link NRtcConstants.OSCategory}
         */
        public Builder osType(int operatingSystem) {
            osType = operatingSystem;
            return this;
        }

        /**
         * 当前设备是否为低端手机，默认为否
         */
        public Builder lowEnergy(boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        /**
         * 设置指定的服务器地址。
         */
        public Builder serverAddresses(NRtcServerAddresses serverAddresses) {
            this.serverAddresses = serverAddresses;
            return this;
        }

        /**
         * Each call returns a new config with the builder's current values, so later setter calls
         * on the builder leave configs already built unchanged. The address object itself is
         * shared, not copied.
         */
        public EngineConfig build() {
            EngineConfig config = new EngineConfig();
            config.osType = osType;
            config.lowEnergy = lowEnergy;
            config.serverAddresses = serverAddresses;
            return config;
        }
    }
}
