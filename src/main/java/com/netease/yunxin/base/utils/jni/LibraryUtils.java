package com.netease.yunxin.base.utils.jni;

import android.annotation.SuppressLint;
import android.os.Build;

import com.netease.nrtc.base.DeviceUtils2.Compatibility;

import dalvik.system.BaseDexClassLoader;

public class LibraryUtils {

    public static String findLibrary(String lib_name) {
        ClassLoader classLoader = LibraryUtils.class.getClassLoader();

        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(lib_name);
        }

        // Empty string, not null, when the loader is not a BaseDexClassLoader.
        return "";
    }

    @SuppressLint("NewApi")
    public static void loadLibrary(String lib_name) throws UnsatisfiedLinkError{
        try {
            System.loadLibrary(lib_name);
            return;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            // Fall back to ABI-suffixed library names, then to the armeabi-v7a build
            UnsatisfiedLinkError Err = new UnsatisfiedLinkError();
            boolean loaded_arch = false;
            String[] supportedABIs = null;
            if(Compatibility.runningOnLollipopOrHigher()) {
                supportedABIs = Build.SUPPORTED_ABIS;
            }
            if(null == supportedABIs) {
                supportedABIs = new String[1];
                supportedABIs[0] = Build.CPU_ABI;
            }
            for(String s : supportedABIs)
            {
                try {
                    // For example, "foo" with ABI "arm64-v8a" asks for libfoo_arm64-v8a.so.
                    System.loadLibrary(lib_name + "_" + s);
                    loaded_arch = true;
                } catch (UnsatisfiedLinkError  U) {
                    Err = U;
                }
                // Stops at the first ABI that loads, so list order sets preference.
                if(loaded_arch)
                    break;
            }
            if(!loaded_arch) {
                try {
                    // Tried even when armeabi-v7a already failed in the loop above.
                    String s = "armeabi-v7a";
                    System.loadLibrary(lib_name + "_" + s);
                } catch (UnsatisfiedLinkError e) {
                    StringBuilder str = new StringBuilder();
                    str.append("Supported ABI[ ");
                    for(String s : supportedABIs) {
                        str.append(s);
                        str.append(" ");
                    }

                    str.append("]");

                    // The message joins three failures: the plain name, the last ABI-suffixed
                    // attempt, and the armeabi-v7a attempt.
                    String msg = unsatisfiedLinkError.getMessage() + "\n" +
                                    Err.getMessage() + "\n" + e.getMessage() + "\n";
                    throw new UnsatisfiedLinkError("Can not load " + lib_name + " ," + str +
                            "Please use {lib" + lib_name + ".so or lib" + lib_name + "_" + Build.CPU_ABI + ".so}"
                            + " \nLinkError: \n" + msg);
                }
            }
        }
    }
}
