/*
 * Finds and loads native libraries for the running device. findLibrary asks the app's class loader
 * for a library's path. loadLibrary tries the plain library name first, then a name suffixed with
 * each ABI the device reports, then an armeabi-v7a build. If none of these loads, it throws one
 * error that gathers the failure messages.
 */
package com.netease.yunxin.base.utils.jni;

import android.annotation.SuppressLint;
import android.os.Build;

import com.netease.nrtc.base.DeviceUtils2.Compatibility;

import dalvik.system.BaseDexClassLoader;

public class LibraryUtils {

    public static String findLibrary(String libName) {
        ClassLoader classLoader = LibraryUtils.class.getClassLoader();

        // Only BaseDexClassLoader has findLibrary; under any other loader the result is an empty
        // string, not null.
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(libName);
        }

        return "";
    }

    @SuppressLint("NewApi")
    public static void loadLibrary(String libName) throws UnsatisfiedLinkError{
        try {
            System.loadLibrary(libName);
            return;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            // Fall back to ABI-suffixed library names, then to the armeabi-v7a build
            UnsatisfiedLinkError lastAbiError = new UnsatisfiedLinkError();
            boolean loadedArch = false;
            String[] supportedABIs = null;
            // Build.SUPPORTED_ABIS exists only from Lollipop on; older devices fall back to the
            // single Build.CPU_ABI. For example, the ABI "arm64-v8a" makes the loop try
            // lib<name>_arm64-v8a.so.
            if(Compatibility.runningOnLollipopOrHigher()) {
                supportedABIs = Build.SUPPORTED_ABIS;
            }
            if(null == supportedABIs) {
                supportedABIs = new String[1];
                supportedABIs[0] = Build.CPU_ABI;
            }
            for(String abi : supportedABIs)
            {
                try {
                    System.loadLibrary(libName + "_" + abi);
                    loadedArch = true;
                } catch (UnsatisfiedLinkError  abiError) {
                    lastAbiError = abiError;
                }
                // Stops at the first ABI that loads, so the order of the device's ABI list decides
                // which build is used.
                if(loadedArch)
                    break;
            }
            if(!loadedArch) {
                try {
                    String abi = "armeabi-v7a";
                    System.loadLibrary(libName + "_" + abi);
                } catch (UnsatisfiedLinkError e) {
                    StringBuilder abiList = new StringBuilder();
                    abiList.append("Supported ABI[ ");
                    for(String abi : supportedABIs) {
                        abiList.append(abi);
                        abiList.append(" ");
                    }

                    abiList.append("]");

                    // Joins the errors from the plain name, the last ABI tried and armeabi-v7a, in
                    // that order.
                    String msg = unsatisfiedLinkError.getMessage() + "\n" +
                                    lastAbiError.getMessage() + "\n" + e.getMessage() + "\n";
                    throw new UnsatisfiedLinkError("Can not load " + libName + " ," + abiList +
                            "Please use {lib" + libName + ".so or lib" + libName + "_" + Build.CPU_ABI + ".so}"
                            + " \nLinkError: \n" + msg);
                }
            }
        }
    }
}
