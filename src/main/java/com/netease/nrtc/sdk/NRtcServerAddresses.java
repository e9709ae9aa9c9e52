package com.netease.nrtc.sdk;

/**
 * 服务器地址: the app's own addresses for the kit's servers. A field left null keeps the
 * kit's default for that server.
 */
public class NRtcServerAddresses {
    /** 频道信息服务器 */
    public String channelServer;
    /** 网络探测服务器 */
    public String netDetectServer;
    /** 统计服务器 */
    public String statisticsServer;
    /** 功能统计服务器 */
    public String functionServer;
    /** 房间服务器 */
    public String roomServer;
    /** 兼容配置服务器 */
    public String compatServer;
    /** 日志上传 NOS 调度服务器 */
    public String nosLbsServer;
    /** 日志上传 NOS 默认上传服务器 */
    public String nosDefaultUploadSever;
    /** 日志上传 token 服务器 */
    public String nosTokenServer;
    /** 重新登录配置服务器 */
    public String reLoginConfigServer;
    /** 事件上报服务器 */
    public String eventReportServer;
}
