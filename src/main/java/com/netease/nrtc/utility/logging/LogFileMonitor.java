package com.netease.nrtc.utility.logging;

import android.os.FileObserver;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.TraceConfig;

import java.io.File;

/**
 * Watches the engine's log file (nrtc_sdk.log in the log directory) during a call whose channel
 * config turns "logtrace" on: when the file is deleted or moved away, the trace is pointed at a
 * new file of that name, so the rest of the call is still written.
 */
public class LogFileMonitor {
    private static final String LOG_FILE = "nrtc_sdk.log";

    private final File dir;
    private FileObserver observer;

    private LogFileMonitor(File dir) {
        this.dir = dir;
    }

    /**
     * Without a log directory there is no file to watch, and configure does nothing.
     */
    public static LogFileMonitor create(String logDir) {
        return new LogFileMonitor(TextUtils.isEmpty(logDir) ? null : new File(logDir));
    }

    public synchronized void configure(TraceConfig config) {
        if (dir == null || observer != null || config == null || !config.isEnabled()) {
            return;
        }
        observer = new FileObserver(dir, FileObserver.DELETE | FileObserver.MOVED_FROM) {
            @Override
            public void onEvent(int event, String path) {
                if (LOG_FILE.equals(path)) {
                    dir.mkdirs();
                    Trace.setTraceFile(new File(dir, LOG_FILE).getAbsolutePath(), true);
                    Trace.logWarn("LogFileMonitor", "log file was removed, reopened");
                }
            }
        };
        observer.startWatching();
    }

    public synchronized void release() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }
}
