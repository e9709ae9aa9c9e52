/*
 * Loads a native library in three tries: the plain name, then the name suffixed with each ABI the
 * device reports, then the armeabi-v7a suffix. When all three fail it throws one
 * UnsatisfiedLinkError that carries every failure message.
 */
package com.netease.nrtc.base;

import android.annotation.SuppressLint;
import android.os.Build;

public class NativeLibLoader {

    @SuppressLint("NewApi")
    public static void loadLibrary(String libName) throws UnsatisfiedLinkError {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError firstError) {
            // Starts as an empty error so the final message has a lastError to read even if the
            // ABI list gives the loop nothing to try.
            UnsatisfiedLinkError lastError = new UnsatisfiedLinkError();
            String[] supportedAbis = null;
            // Before Lollipop only the single primary CPU_ABI is tried.
            if (DeviceUtils2.isAtLeastLollipop()) {
                supportedAbis = Build.SUPPORTED_ABIS;
            }
            if (supportedAbis == null) {
                supportedAbis = new String[]{Build.CPU_ABI};
            }
            boolean loadSuccess = false;
            for (String abi : supportedAbis) {
                // For example, libName "nrtc" on an arm64-v8a device tries "nrtc_arm64-v8a", which
                // System.loadLibrary maps to libnrtc_arm64-v8a.so.
                String name = libName + "_" + abi;
                try {
                    System.loadLibrary(name);
                    loadSuccess = true;
                } catch (UnsatisfiedLinkError e) {
                    lastError = e;
                }
                // Stops at the first ABI that loads, so later entries are not loaded as well.
                if (loadSuccess) {
                    break;
                }
            }
            if (!loadSuccess) {
                // The last fallback is tried only after every listed ABI has failed.
                final String name = libName + "_armeabi-v7a";
                try {
                    System.loadLibrary(name);
                } catch (UnsatisfiedLinkError e) {
                    StringBuilder abis = new StringBuilder("Supported ABI[ ");
                    for (String abi : supportedAbis) {
                        abis.append(abi).append(" ");
                    }
                    abis.append("]");
                    String errorMsg = firstError.getMessage() + "\n"
                            + lastError.getMessage() + "\n"
                            + e.getMessage() + "\n";
                    throw new UnsatisfiedLinkError("Can not load " + libName + " ," + abis
                            + "Please use {lib" + libName + ".so or lib" + libName + "_" + Build.CPU_ABI + ".so} \n"
                            + "LinkError: \n" + errorMsg);
                }
            }
        }

    }
}
