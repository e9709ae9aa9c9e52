#!/usr/bin/env python3
"""Chooses the files of the build and writes them into pom.xml and README.md.

The four numbered folders are one program. A class that stands in more than one folder is built
from the copy named in CHOSEN (else the first folder in ROOTS that has it). Every other file is
compiled with javac against android-all; a file with errors is left out, and so is any file that
needs it, until the rest compiles. The files left out go into pom.xml's exclude blocks and into
README.md's section "Not in the build", each with its reason.

    python3 tools/sources.py           rewrite pom.xml and README.md
    python3 tools/sources.py -v        also print each left-out file's first errors
    python3 tools/sources.py -n -v     print only, write nothing
"""
import collections, fcntl, os, re, subprocess, sys, tempfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ROOTS = ['003_netease', '001_netease', '002_nrtc', '004_nrtc']
JAR = os.path.expanduser('~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/'
                         'android-all-15-robolectric-14663667-2.jar')
# The copy to build where a class stands more than once (GUIDE.md, "The spine"); the rest take the
# first folder of ROOTS that holds them: 003 is the engine's own copy.
CHOSEN = {
    'com/netease/nrtc/sdk/NRtc.java': '001_netease',
    'com/netease/nrtc/sdk/EngineConfig.java': '001_netease',
    'com/netease/nrtc/engine/rawapi/IRtcEngine.java': '001_netease',
    'com/netease/nrtc/NRtcImpl.java': '003_netease',
    'com/netease/nrtc/video/render/TextureViewRenderer.java': '001_netease',
    'com/netease/nrtc/NetDetector.java': '004_nrtc',
    'com/netease/nrtc/engine/rawapi/INetDetectEngine.java': '004_nrtc',
    'com/netease/nrtc/net/Netlib.java': '002_nrtc',
    'com/netease/nrtc/muxer/MediaMuxerHelper.java': '001_netease',
    'com/netease/nrtc/sdk/NRtcConstants.java': '001_netease',
    'com/netease/nrtc/engine/rawapi/RtcConnectionType$$CC.java': '002_nrtc',
}
# Which issue brings a package in, first match wins.
ISSUES = [
    (r'engine/impl/RtcEngineImpl\.\d+\.java$|engine/core/RtcEngineImpl\.\d+\.java$', 3),
    (r'^com/netease/nrtc/(compat|compat2|config|jsonconfig|profile|settings|account)/', 6),
    (r'^com/netease/nrtc/(monitor|stats|stats2|metrics|report|reporter|crash|event)/|'
     r'^com/netease/nrtc/sdk/common/statistics/|^com/netease/yunxin/(nos|report)/|'
     r'^com/netease/nrtc/TelemetryManager', 7),
    (r'^com/netease/nrtc/(net|utility/proxy)/|^com/netease/nrtc/NetDetect|INetDetectEngine|'
     r'RtcNetDetectResult|engine/rawapi/toolbox/', 8),
    (r'^com/netease/nrtc/(voice|rec)/|^com/netease/nrtc/sdk/audio/', 9),
    (r'^com/netease/nrtc/video/(camera|capture|render|process|frame|texture|gl)/|'
     r'^com/netease/nrtc/(video2|sdk/video|utility/video)/', 10),
    (r'^com/netease/nrtc/(video|muxer)/', 11),
    (r'^com/netease/nrtc/(base|utility|util|trace|json|device|storage|usb|internal/usb)/|'
     r'^com/netease/yunxin/base/', 4),
    (r'.', 12),
]
TITLES = {3: 'the merge issue', 4: 'the base-layer issue', 6: 'the compat issue',
          7: 'the statistics issue', 8: 'the network issue', 9: 'the voice issue',
          10: 'the video-capture issue', 11: 'the video send/receive issue', 12: 'the spine issue'}
# Files that stay out whatever compiles, with the reason.
OLD_COMPAT = ('an older version of the compat sources: its job is built from 004_nrtc compat/item and compat2 (which com.netease.nrtc.compat.ConfigStore calls)')
OLD_USB = ('another version of the USB video device finder: com.netease.nrtc.usb.UsbDeviceSource (004_nrtc, '
           'with usb/sysfs) is built, the one compat2.DeviceInfo calls; nothing calls this one')
OLD_JOIN = ('another version of NRtcImpl\'s join tasks, written for fields (rtcEngine, state, joinMode, '
            'a checksum) that the built 003_netease NRtcImpl does not have; its own JoinRequestTask and '
            'JoinEngineTask are built')
OLD_CAMERA = ('an older version of the camera layer: the 003_netease video/camera and video/capture '
              'capturers are built, and nothing calls this one')
OLD_CAMERA_TASK = ('a task of a CameraCapturer class that no file holds; Camera1Capturer (003_netease) '
                   'carries its own tasks')
OLD_TEXTURE = ('an older texture buffer with no callers: NV21TextureBuffer and SurfaceTextureHelper '
               '(003_netease) do this job')
OLD_VOICE = ('an older version of the voice engine\'s parts: the 003_netease VoiceEngine, AudioFileDecoder '
             'and device classes are built, and nothing built calls this one')
OLD_VIDEO = ('another version of the video send/receive parts that the engine\'s copy does not use: '
             'it drives video through video.codecpolicy.VideoEngine over the 003_netease video/channel '
             'senders and receivers')
OLD_STATS = ('an older version of monitor.StatisticsMonitor and its monitors (003_netease monitor/, built, is '
             'the one the engine imports); it needs a base.listener / AppExecutors layer nothing else uses')
OLD_STATS_002 = ('a helper of the 002_nrtc StatisticsMonitor copy; the 003_netease monitor.StatisticsMonitor is built')
OLD_MONITOR_004 = ('a helper of the 004_nrtc CpuMonitor / MemoryMonitor copies; the 003_netease monitors are built')
OLD_REPORT = ('the annotation and proxy version of the session report, which the 003_netease engine does not use: '
              'its monitor.StatisticsMonitor builds SessionStatistics instead')
OLD_DEBUG_DEVICE = ('another version of the debug video device: the engine uses 003_netease LocalVideoDeviceFactory, '
                    'LocalVideoDevice, LocalEncodeDecodeVideoDevice and NoOpLocalVideoDevice; this one was written for '
                    'an engine class NrtcEngine and older parts that stand in no file')
OLD_DEBUG_BRIDGE = ('another version of the debug bridge: it implements the older bridge (observe / clear), while the '
                    'built 003_netease NRtcDebugBridge (addListener / clearListeners) has DebugEventBridge and '
                    'NoOpDebugBridge')
OLD_ENGINE = ('another version of the engine (merged from its ten pieces): against the chosen copies of its parts it '
              'has about 700 compile errors, so it does not come in with small mends; 003_netease '
              'engine/impl/RtcEngineImpl is built')
OLD_ENGINE_PART = ('a task of the 004_nrtc engine version (engine/core/RtcEngineImpl), which stays out; it reaches '
                   'into that engine\'s members')
STAY_OUT = {
    '004_nrtc/com/netease/nrtc/engine/core/ClockTickTask.java': OLD_ENGINE_PART,
    '004_nrtc/com/netease/nrtc/engine/core/ResetVideoJitterTask.java': OLD_ENGINE_PART,
    '004_nrtc/com/netease/nrtc/engine/core/RoomServerResponseCallback.java': OLD_ENGINE_PART,
    '004_nrtc/com/netease/nrtc/engine/core/UpdateRoomTask.java': OLD_ENGINE_PART,
    '001_netease/com/netease/nrtc/debug/INrtcDebugLocalEncodeDecodeVideo.java': OLD_DEBUG_DEVICE,
    '001_netease/com/netease/nrtc/debug/NrtcDebugLocalEncodeDecodeVideoDev.java': OLD_DEBUG_DEVICE,
    '001_netease/com/netease/nrtc/debug/NrtcDebugLocalEncodeDecodeVideoNop.java': OLD_DEBUG_DEVICE,
    '001_netease/com/netease/nrtc/debug/NRtcDebugBridgeDevOnly.java': OLD_DEBUG_BRIDGE,
    '001_netease/com/netease/nrtc/debug/NRtcDebugBridgeNop.java': OLD_DEBUG_BRIDGE,
    '004_nrtc/com/netease/nrtc/engine/core/RtcEngineImpl.java': OLD_ENGINE,
    '003_netease/com/netease/nrtc/stats/StatisticsMonitor.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/CpuMonitor.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/MemoryMonitor.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/MemoryMonitor$1.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/MemoryMonitor$2.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/MonitorTask.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/TrafficTracker.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats/FeaturesTracker.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats2/SessionStatistic.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats2/QosStrategyReport.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats2/CallTiming.java': OLD_STATS,
    '003_netease/com/netease/nrtc/stats2/DeviceInfo.java': OLD_STATS,
    '002_nrtc/com/netease/nrtc/monitor/SessionStatsUploader.java': OLD_STATS_002,
    '002_nrtc/com/netease/nrtc/monitor/TrafficMonitor.java': OLD_STATS_002,
    '002_nrtc/com/netease/nrtc/monitor/statistics/anno/StatisticFieldFactory.java': OLD_STATS_002,
    '002_nrtc/com/netease/nrtc/monitor/statistics/define/TxStatsSetter.java': OLD_STATS_002,
    '004_nrtc/com/netease/nrtc/monitor/CpuSampleTask.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/AvailableMemoryTask.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/ProcessMemoryTask.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/ProcessForegroundMonitor.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/ForegroundCheckTask.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/ForegroundNotifyTask.java': OLD_MONITOR_004,
    '004_nrtc/com/netease/nrtc/monitor/statistics/SessionStatistic.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/QosStrategy.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/ConnectTimes.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/DeviceInfo.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/report/ProxyHandler.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/report/StatisticsProxy.java': OLD_REPORT,
    '004_nrtc/com/netease/nrtc/monitor/statistics/report/StatisticsData.java': OLD_REPORT,
    '001_netease/com/netease/nrtc/monitor/statistics/report/StatsProxyGroup.java': OLD_REPORT,
    '001_netease/com/netease/nrtc/monitor/statistics/report/VideoStatsGroup.java': OLD_REPORT,
    '001_netease/com/netease/nrtc/monitor/statistics/report/StatsReport.java': OLD_REPORT,
    '003_netease/com/netease/nrtc/monitor/statistics/metrics/VideoMetrics.java': OLD_REPORT,
    '003_netease/com/netease/nrtc/monitor/statistics/metrics/NetworkMetrics.java': OLD_REPORT,
    '003_netease/com/netease/nrtc/video/VideoReceiver.java': OLD_VIDEO,
    '001_netease/com/netease/nrtc/video/channel/SenderShared.java': OLD_VIDEO,
    '003_netease/com/netease/nrtc/video/codec/VideoHwEncoder.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/codec/EncoderReleaseTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/engine/VideoLevelHelper.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/packet/VideoPacket.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/FrameTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/IntArgTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/LatchedCallableTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/LatchedRunnable.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/LongCallable.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/NoArgTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/ReleaseTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/SetRendererTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/StartTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/StopTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/TripleArgTask.java': OLD_VIDEO,
    '002_nrtc/com/netease/nrtc/video/sender/VideoSender.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/CallableTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/CapturedFrameTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/ChannelReadyTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/ChannelResolutionTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/ChannelStatusTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/ChannelVersionTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/FrameEncodeTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/RendererSetupTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/RendererUpdateTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/ResetDecoderTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/RunCallableTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/RunTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/SenderCallTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/SenderStartTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/SenderStopTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/SurfaceHelperSetTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/TimestampCallable.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/VideoChannel.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/VideoEngine.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/VideoReceiver.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/VideoSender.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/WorkerInitTask.java': OLD_VIDEO,
    '004_nrtc/com/netease/nrtc/video/sender/WorkerStopTask.java': OLD_VIDEO,
    '003_netease/com/netease/nrtc/video/engine/VideoEngine.java': ('an abstract class that nothing implements or '
                                                                    'calls; the engine uses video.codecpolicy.VideoEngine'),
    '001_netease/com/netease/nrtc/storage/NosStorage.java': ('nothing calls it, and the core.storage types it '
                                                             'needs stand in no file; log upload goes through '
                                                             'com.netease.yunxin.nos.sdk.NosFacade'),
    '003_netease/com/netease/nrtc/video2/VideoNative.java': ('an older copy of video.VideoNative (003_netease, built) '
                                                             'that nothing calls; its Snapshooter and FrameSender types '
                                                             'stand in no file'),
    '003_netease/com/netease/nrtc/video/camera/IntTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/camera/NoArgTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/camera/ParamsApplyTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/camera/ParamsUpdateTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/camera/StateUpdateTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/camera/CameraStateTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/capture/camera/AwaitLatchTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/capture/camera/InvokeIntsTaskC.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/capture/camera/InvokeIntsTaskD.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/capture/camera/InvokeNoArgTask.java': OLD_CAMERA_TASK,
    '003_netease/com/netease/nrtc/video/capture/camera/SurfaceTextureTask.java': OLD_CAMERA_TASK,
    '004_nrtc/com/netease/nrtc/video/camera/BaseCameraCapturer.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/PointPicker.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/sdk/video/CameraCapturer.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/AreaFocusCallback.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/AreaFocusManager.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/AwaitLatchTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/Camera1Helper.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/CameraStatistics.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/ConfigureTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/FlashTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/FpsUpdateTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/PreviewCallbackImpl.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/ReleaseTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/RestartTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/StartPreviewTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/TextureFrameListener.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/camera/focus/ZoomTask.java': OLD_CAMERA,
    '004_nrtc/com/netease/nrtc/video/texture/SurfaceTextureBuffer.java': OLD_TEXTURE,
    '004_nrtc/com/netease/nrtc/video/texture/FrameReleaser.java': OLD_TEXTURE,
    '002_nrtc/com/netease/nrtc/voice/NrtcVoiceEngine.java': OLD_VOICE,
    '002_nrtc/com/netease/nrtc/voice/VoiceEventListener.java': OLD_VOICE,
    '002_nrtc/com/netease/nrtc/voice/settings/AudioSettings.java': OLD_VOICE,
    '002_nrtc/com/netease/nrtc/voice/codecconfig/CodecConfig.java': OLD_VOICE,
    '002_nrtc/com/netease/nrtc/voice/codec/SeekTask.java': OLD_VOICE,
    '002_nrtc/com/netease/nrtc/voice/codec/DecoderOpenTask.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/voice/codec/OpenFileTask.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/voice/helper/VoiceCodecHelper.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/voice/device/audio/AudioRecordSource.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/voice/device/audio/MockAudioRecorder.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/voice/device/audio/RoutingChangedListener.java': OLD_VOICE,
    '001_netease/com/netease/nrtc/voice/config/AudioSettings.java': OLD_VOICE,
    '004_nrtc/com/netease/nrtc/ChannelJoinTask.java': OLD_JOIN,
    '004_nrtc/com/netease/nrtc/JoinChannelTask.java': OLD_JOIN,
    '002_nrtc/com/netease/nrtc/compat/BuiltinCompat.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/compat/CompatItem.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/compat/FileCompatItem.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/compat/LocalCompatItem.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/compat/RemoteCompatItem.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/config/ConfigKeys.java': OLD_COMPAT,
    '002_nrtc/com/netease/nrtc/config/compat/CompatManager.java': OLD_COMPAT,
    '001_netease/com/netease/nrtc/usb/device/UsbDeviceFinder.java': OLD_USB,
    '001_netease/com/netease/nrtc/usb/device/sysfs/SysfsEntryReader.java': OLD_USB,
    '001_netease/com/netease/nrtc/usb/device/sysfs/SysfsScanner.java': OLD_USB,
    '003_netease/com/netease/nrtc/usb/UsbDeviceFinder.java': OLD_USB,
}


def gather():
    where = collections.defaultdict(list)
    for root in ROOTS:
        base = os.path.join(TOP, root, 'src/main/java')
        for d, _, fs in os.walk(base):
            for f in fs:
                if f.endswith('.java'):
                    where[os.path.relpath(os.path.join(d, f), base)].append(root)
    return where


def compile_fixed_point(files, verbose):
    cur, dropped = dict(files), {}
    out = tempfile.mkdtemp()
    while True:
        with open(os.path.join(out, 'args'), 'w') as f:
            f.write('\n'.join(cur.values()))
        res = subprocess.run(['javac', '-d', out, '-proc:none', '-nowarn', '-Xmaxerrs', '100000',
                              '--release', '17', '-cp', JAR, '-sourcepath', '',
                              '@' + os.path.join(out, 'args')], capture_output=True, text=True)
        if res.returncode == 0:
            return cur, dropped
        inv = {v: k for k, v in cur.items()}
        lines, bad = res.stderr.splitlines(), collections.defaultdict(list)
        for i, line in enumerate(lines):
            m = re.match(r'^(/\S+\.java):\d+: error: (.*)', line)
            if m and m.group(1) in inv:
                sym = [x.strip() for x in lines[i + 1:i + 5] if x.strip().startswith('symbol')]
                bad[inv[m.group(1)]].append(m.group(2) + (' ' + sym[0] if sym else ''))
        if not bad:
            sys.exit(res.stderr[-4000:])
        for key, errs in bad.items():
            dropped[key] = errs
            del cur[key]


def main():
    verbose = '-v' in sys.argv
    # One run at a time: several hands may work in the tree at once.
    lock = open(os.path.join(tempfile.gettempdir(), 'kit-sources.lock'), 'w')
    fcntl.flock(lock, fcntl.LOCK_EX)
    where = gather()
    files, reasons = {}, {}
    for rel, roots in where.items():
        chosen = CHOSEN.get(rel) or next(r for r in ROOTS if r in roots)
        for root in roots:
            key = f'{root}/{rel}'
            if key in STAY_OUT:
                reasons[key] = 'stays out: ' + STAY_OUT[key]
            elif root != chosen:
                reasons[key] = f'another copy is built: {chosen}/{rel}'
            elif re.search(r'\.\d+\.java$', rel):
                reasons[key] = 'a piece of RtcEngineImpl: the merge issue (#3)'
            else:
                files[key] = os.path.join(TOP, root, 'src/main/java', rel)
    # Stand-ins for outside libraries that main code calls (pom.xml adds stubs/lib as a source root).
    lib = os.path.join(TOP, 'stubs/lib')
    for d, _, fs in os.walk(lib):
        files.update({'stubs/lib/' + os.path.relpath(os.path.join(d, f), lib): os.path.join(d, f)
                      for f in fs if f.endswith('.java')})
    kept, dropped = compile_fixed_point(files, verbose)
    for key in dropped:
        rel = key.split('/', 1)[1]
        issue = next(n for pat, n in ISSUES if re.search(pat, rel))
        reasons[key] = f'not compiled yet: {TITLES[issue]} (#{issue})'
        if verbose:
            print(key, '|', '; '.join(dropped[key][:3]))
    for key, why in list(reasons.items()):
        m = re.match(r'another copy is built: (.*)', why)
        if m and m.group(1) in STAY_OUT:
            reasons[key] = f'stays out with the chosen copy {m.group(1)}, which stays out: ' + STAY_OUT[m.group(1)]
            continue
        if m and m.group(1) in dropped:
            reasons[key] = why.replace('is built', 'is chosen') + ', ' + reasons[m.group(1)]
    if '-n' not in sys.argv:
        write_pom(reasons)
        write_readme(reasons)
    print(f'{len(kept)} files built, {len(reasons)} left out')


def write_pom(reasons):
    path = os.path.join(TOP, 'pom.xml')
    pom = open(path).read()
    for root in ROOTS:
        tag = root[:3]
        # Ant reads $ in a name as a property sign: a ? pattern stands for it.
        rows = ''.join(f'                    <exclude name="{k.split("/", 1)[1].replace("$", "?")}"/>\n'
                       for k in sorted(reasons) if k.startswith(root + '/'))
        pom = re.sub(rf'(<!-- BEGIN {tag} excludes -->\n).*?(\s*<!-- END {tag} excludes -->)',
                     lambda m: m.group(1) + rows.rstrip('\n') + m.group(2), pom, flags=re.S)
    open(path, 'w').write(pom)


def write_readme(reasons):
    path = os.path.join(TOP, 'README.md')
    text = open(path).read()
    # Each file by its real path: its folder's source root between the folder and the package.
    real = lambda text: re.sub(r'\b(\d{3}_[a-z]+)/(?=com/)', r'\1/src/main/java/', text)
    rows = ''.join(f'- `{real(k)}`: {real(reasons[k])}\n' for k in sorted(reasons))
    text = re.sub(r'(<!-- BEGIN not-built -->\n).*?(<!-- END not-built -->)',
                  lambda m: m.group(1) + rows + m.group(2), text, flags=re.S)
    open(path, 'w').write(text)


if __name__ == '__main__':
    main()
