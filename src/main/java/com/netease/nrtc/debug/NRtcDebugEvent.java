/*
 * Package-private base type for every event a debug bridge delivers.
 */
package com.netease.nrtc.debug;

abstract class NRtcDebugEvent {
}
