/*
 * Holds twelve public long values and nothing else, with no methods or checks, so whatever code
 * holds an instance writes and reads each field directly, and every field starts at zero.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class JitterRTStatistics {
    @Keep
    public long frameListSize;
    @Keep
    public long frameListEffSize;
    @Keep
    public long prefetch;
    @Keep
    public long effLevel;
    @Keep
    public long normal;
    @Keep
    public long plc;
    @Keep
    public long cng;
    @Keep
    public long blank;
    @Keep
    public long fec;
    @Keep
    public long miss;
    @Keep
    public long bufferEmpty;
    @Keep
    public long buffering;
}
