/*
 * Installs a process-wide uncaught-exception handler that reports crashes whose stack traces
 * mention the SDK package, then hands every crash to the handler it replaced. install and
 * uninstall are reference counted. The first install builds the singleton, whose constructor swaps
 * itself in as the default handler, and init then picks a crash directory and reports logs left
 * there by earlier runs. Only the uninstall that brings the count back to zero restores the
 * previous handler.
 */
package com.netease.nrtc.crash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.TelemetryManager;
import com.netease.nrtc.base.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  private Thread.UncaughtExceptionHandler defaultHandler;
  private Context context;
  private String appKey;
  private String crashDir;
  private String packageFilter = "com.netease.nrtc";

  // 单例模式，保证全局只有一个CrashHandler实例
  private static CrashHandler instance;

  private static int installCount = 0;

  /**
   * The count rises even when the instance already exists, so each install needs a matching
   * uninstall.
   */
  public synchronized static void install(Context ctx, String appKey) {
    ++installCount;
    if (instance != null) {
      return;
    }
    instance = new CrashHandler();
    instance.init(ctx, appKey);
  }

  /**
   * After two installs, the first uninstall leaves the count at 1 and returns; the second reaches
   * 0 and tears down. An unmatched uninstall goes to -1 and is reset to 0.
   */
  public synchronized static void uninstall() {
    --installCount;
    if (installCount > 0) {
      return;
    }
    installCount = 0;
    if (instance == null) {
      return;
    }
    if (instance.defaultHandler != null) {
      Thread.setDefaultUncaughtExceptionHandler(instance.defaultHandler);
    }
    instance = null;
    Trace.i("CrashHandler", "CrashHandler dispose");
  }

  private CrashHandler() {
    Trace.i("CrashHandler", "CrashHandler create");
    // 默认的系统异常处理类
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // 设置该CrashHandler为系统默认的
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  private void init(Context ctx, String appKey) {
    this.context = ctx;
    this.appKey = appKey;
    this.crashDir = resolveCrashDir();
    reportPendingCrashes();
  }

  /**
   * 确定存放crash日志文件目录
   */
  private String resolveCrashDir() {
    // Falls back to the app's private internal directory when external storage is unavailable or
    // write permission is denied.
    File dir = context.getExternalFilesDir("nrtc_crash");
    if (dir == null || PackageManager.PERMISSION_DENIED
        == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName())) {
      dir = context.getDir("nrtc_crash", Context.MODE_PRIVATE);
    }
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  private void reportPendingCrashes() {
    if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(crashDir)) {
      return;
    }

    File dir = new File(crashDir);
    File[] files = dir.listFiles();
    if (files == null || files.length == 0) {
      return;
    }
    List<String> originFiles = new ArrayList<>();
    for (File file : files) {
      if (file.isDirectory()) {
        continue;
      }

      String fileName = file.getName();
      if (fileName.contains("_v3310_crash.log")) {
        originFiles.add(file.getAbsolutePath());
      }
    }

    if (originFiles.isEmpty()) {
      return;
    }
    List<String> crashIds = new ArrayList<>(originFiles.size());
    List<String> logFiles = new ArrayList<>(originFiles.size());
    for (String originFile : originFiles) {
      File file = new File(originFile);
      String fileName = file.getName();
      if (TextUtils.isEmpty(fileName)) {
        continue;
      }
      // 文件名称就是崩溃Id
      int index = fileName.lastIndexOf("_v3310_crash.log");
      if (index < 0) {
        continue;
      }

      logFiles.add(file.getAbsolutePath());
      // A file named 9f2c followed by the suffix yields id 9f2c. All ids and paths go out together
      // in one event.
      crashIds.add(fileName.substring(0, index));
    }
    TelemetryManager.addEvent(CrashReportEvent.createFromFiles(appKey, crashDir, crashIds, logFiles));
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    try {
      String trace = Log.getStackTraceString(e);
      // A crash whose trace doesn't mention packageFilter skips reporting but still reaches the
      // previous handler.
      if (trace.contains(packageFilter)) {
        TelemetryManager.addEvent(CrashReportEvent.createFromThrowable(appKey, crashDir, e));
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      String trace = Log.getStackTraceString(e);
      Trace.e("CrashHandler", "exception : " + trace);
    }

    if (defaultHandler != null) {
      defaultHandler.uncaughtException(t, e);
    }
    String trace = Log.getStackTraceString(e);
    Trace.e("CrashHandler", "uncaught exception : " + trace);
  }
}
