/*
 * Chooses, once per process, between a tracker that forwards profiling calls to native code and
 * one that ignores them, depending on whether the build is a development build. Callers reach it
 * through getTracker. getSetter and getGetter both return the single data object the tracker owns,
 * so values written through the setter are the ones the getter reads. The tracker's init is what
 * passes the native side its setup; in the forwarding variant that includes a
 * ProfilesPlatformNative built around the shared ProfileData.
 */
package com.netease.nrtc.profile;

import com.netease.nrtc.utility.DeviceEnvUtils;

public class ProfileManager {
    /**
     * volatile so the unlocked first check in getTracker sees a fully built tracker.
     */
    private static volatile ProfileTracker tracker;

    public static ProfileTracker getTracker(){
        if (tracker == null){
            synchronized (ProfileManager.class){
                if (tracker == null){
                    // Decided only on first use; the tracker is never replaced, so the build check
                    // is not consulted again.
                    boolean enable = DeviceEnvUtils.isDevBuild();
                    if (enable){
                        tracker = new NativeProfiler();
                    }else {
                        tracker = new NoopProfiler();
                    }
                }
            }
        }
        return tracker;
    }

    /**
     * Triggers tracker creation if this is the first call.
     */
    public static ProfileSetter getSetter(){
        return getTracker().getSetter();
    }

    public static ProfileGetter getGetter(){
        return getTracker().getGetter();
    }


    public interface ProfileTracker {
        /**
         * Returns a token that end takes to close the span; the no-op tracker returns null.
         */
        public String begin(String category, String name, String tag, int level);
        public String beginMultiThread(String category, String name, String tag, int level);
        public void end(String token);
        public void duration(String category, String name, String tag, int level);
        /**
         * Spans started here are closed by endWithId with the same category, name, tag and id
         * rather than by a token.
         */
        public void beginWithId( String category,  String name,  String tag,  String id, int level);
        public void endWithId(String category, String name,String tag, String id);
        public void init();
        public void start();
        public void stop();
        public boolean isNoop();
        public ProfileSetter getSetter();
        public ProfileGetter getGetter();
    }

    //不做任何剖析的空实现
    private static class NoopProfiler implements ProfileTracker{

        private EmptyProfileData data;

        NoopProfiler(){
            data = new EmptyProfileData();
        }

        @Override
        public String begin(String category, String name, String tag, int level) {
            // Callers may get null here and pass it back to end, which ignores it.
            return null;
        }

        @Override
        public String beginMultiThread(String category, String name, String tag, int level) {
            return null;
        }

        @Override
        public void end(String token) {

        }

        @Override
        public void duration(String category, String name, String tag, int level) {

        }

        @Override
        public void beginWithId(String category, String name, String tag, String id, int level){

        }

        @Override
        public void endWithId(String category, String name, String tag, String id) {

        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public boolean isNoop() {
            return true;
        }

        @Override
        public ProfileSetter getSetter() {
            return data;
        }

        @Override
        public ProfileGetter getGetter() {
            return data;
        }

        @Override
        public void init() {
            // Even the no-op tracker initializes the native side, passing true and no platform
            // object.
            ProfilesNative.nativeInit(true,null);
        }
    }

    //转发到Native剖析引擎的实现
    private static class NativeProfiler implements ProfileTracker{
        private ProfileData data;

        NativeProfiler(){
            data = new ProfileData();
        }

        @Override
        public String begin(String category, String name, String tag, int level) {
            // The native token is returned unchanged and must be handed back to end.
            return ProfilesNative.nativeBegin(category,name,tag,level);
        }

        @Override
        public  String beginMultiThread(String category, String name, String tag, int level){
            return ProfilesNative.nativeBeginMultiThread(category, name, tag, level);
        }

        @Override
        public void end(String token) {
            ProfilesNative.nativeEnd(token);
        }

        @Override
        public void duration(String category, String name, String tag, int level) {
            ProfilesNative.nativeDuration(category,name,tag,level);
        }

        @Override
        public void beginWithId( String category,  String name,  String tag,  String id, int level){
            ProfilesNative.nativeBeginWithId(category,name,tag,id,level);
        }

        @Override
        public void endWithId( String category,  String name,  String tag,  String id){
            ProfilesNative.nativeEndWithId(category,name,tag,id);
        }

        @Override
        public void start() {
            ProfilesNative.nativeStart();
        }

        @Override
        public void stop() {
            ProfilesNative.nativeStop();
        }

        @Override
        public boolean isNoop() {
            return false;
        }

        @Override
        public ProfileSetter getSetter() {
            return data;
        }

        @Override
        public ProfileGetter getGetter() {
            return data;
        }

        @Override
        public void init() {
            // Each call builds a new ProfilesPlatformNative around the same ProfileData, so native
            // code and Java callers share one data object.
            ProfilesNative.nativeInit(false,new ProfilesPlatformNative(data));
        }
    }
}
