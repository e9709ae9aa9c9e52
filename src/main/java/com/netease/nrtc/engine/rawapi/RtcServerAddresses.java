/*
 * Plain holder for eleven public server address strings, with no logic of its own beyond toString.
 * RtcPrivatizationConfig fills it from server.conf, and any field whose key is absent stays null.
 * Callers assign and read the fields directly.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 部分服务器地址
 */
public class RtcServerAddresses {
    //信令服务器地址
    public String channelServer;
    //网络探测地址
    public String netDetectServer;
    //kibana统计地址
    public String statisticsServer;
    //功能服务器
    public String functionServer;
    //房间服务器地址
    public String roomServer;
    //兼容服务器
    public String compatServer;
    //nos lbs server地址
    public String nosLbsServer;
    //nos 默认上传地址
    public String nosDefaultUploadSever;
    //nos token 服务器
    public String nosTokenServer;
    //re login 服务器
    public String reLoginConfigServer;
    //事件统计上报地址
    public String eventReportServer;

    /**
     * Wraps each value in single quotes, so an unset field prints as 'null' and an empty string
     * prints as ''.
     */
    @Override
    public String toString() {
        return "RtcServerAddresses{" +
                "channelServer='" + channelServer + '\'' +
                ", netDetectServer='" + netDetectServer + '\'' +
                ", statisticsServer='" + statisticsServer + '\'' +
                ", functionServer='" + functionServer + '\'' +
                ", roomServer='" + roomServer + '\'' +
                ", compatServer='" + compatServer + '\'' +
                ", nosLbsServer='" + nosLbsServer + '\'' +
                ", nosDefaultUploadSever='" + nosDefaultUploadSever + '\'' +
                ", nosTokenServer='" + nosTokenServer + '\'' +
                ", reLoginConfigServer='" + reLoginConfigServer + '\'' +
                ", eventReportServer='" + eventReportServer + '\'' +
                '}';
    }
}
