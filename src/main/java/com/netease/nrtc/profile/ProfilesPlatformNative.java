/*
 * Handed to nativeInit so native code can read profiling values, and every getter forwards its
 * call unchanged to the wrapped ProfileGetter. In dev builds the wrapped object is the same
 * ProfileData the SDK writes through ProfileManager.getSetter, so native reads see the latest
 * setter values.
 */
package com.netease.nrtc.profile;

import com.netease.yunxin.base.annotation.Keep;

/**
 * 设置在这里的方法就会被Native调用到,只暴露需要被Native调用的方法
 * Note: 这里的方法都是暴露给Native的
 * */
@Keep
public class ProfilesPlatformNative implements ProfileGetter {
    /**
     * Must be non-null, since every getter forwards to it.
     */
    private ProfileGetter impl;

    public ProfilesPlatformNative(ProfileGetter impl){
        this.impl = impl;
    }

    @Override
    @Keep
    public final float getCpu(){
        return this.impl.getCpu();
    }

    @Override
    @Keep
    public final int getCpuFreq(){
        return this.impl.getCpuFreq();
    }

    @Override
    @Keep
    public int getCpuCoreCnt() {
        return this.impl.getCpuCoreCnt();
    }

    @Override
    @Keep
    public final float getBattery(){
        return this.impl.getBattery();
    }

    @Override
    @Keep
    public final int getTemperature(){
        return this.impl.getTemperature();
    }

    @Override
    @Keep
    public final int ProfilesGetMemoryUsage(){
        return this.impl.ProfilesGetMemoryUsage();
    }

    @Override
    @Keep
    public final String getSessionId() {
        return this.impl.getSessionId();
    }

    @Override
    @Keep
    public final String getSessionInfo(){
        return this.impl.getSessionInfo();
    }

    @Override
    @Keep
    public String getNetStatus() {
        // The forwarding keeps ProfileData's side effect. Each native read empties the stored net
        // samples, so a later getNetStatus or dump does not see them again.
        return this.impl.getNetStatus();
    }

    @Override
    @Keep
    public String getCpuThread(){
        return this.impl.getCpuThread();
    }

    @Override
    public String dump() {
        return this.impl.dump();
    }
}
