/*
 * Empty base type that bounds which events the debug bridges accept in addListener and fireEvent.
 */
package com.netease.nrtc.debug;

abstract class DebugEvent {
}
