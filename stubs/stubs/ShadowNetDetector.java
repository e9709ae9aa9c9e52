package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native side of NetDetector (the maker's compiled net detector): detect()
 * probes the address on its own thread and reports through NetDetector.onDetectResult, as the
 * native detector does. A probe is a timed TCP connect to "host[:port]" (port 80 when none is
 * given), for UDP and PING tasks alike, sent like ping at a fixed interval; loss and the rtt
 * figures come from these probes.
 */
@Implements(className = "com.netease.nrtc.NetDetector", isInAndroidSdk = false)
public class ShadowNetDetector {
    static final int PROBES = 4;
    static final int PROBE_TIMEOUT_MS = 1000;
    static final int PROBE_INTERVAL_MS = 200;

    @RealObject
    private Object realDetector;

    @Implementation
    protected int detect(long nativeHandle, long taskId, int netType, int loss, String address, String proxy,
                         int flags) {
        new Thread(() -> probe(taskId, address), "net-detect-" + taskId).start();
        return 0;
    }

    private void probe(long taskId, String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = 80;
        if (colon >= 0) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        List<Integer> rtts = new ArrayList<>();
        String error = "";
        for (int i = 0; i < PROBES; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(PROBE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
                rtts.add((int) ((System.nanoTime() - start) / 1_000_000));
            } catch (IOException | IllegalArgumentException e) {
                error = e.toString();
            }
        }
        int min = 0, max = 0, avg = 0, mdev = 0;
        if (!rtts.isEmpty()) {
            min = Integer.MAX_VALUE;
            long sum = 0, squares = 0;
            for (int rtt : rtts) {
                min = Math.min(min, rtt);
                max = Math.max(max, rtt);
                sum += rtt;
                squares += (long) rtt * rtt;
            }
            avg = (int) (sum / rtts.size());
            mdev = (int) Math.sqrt(Math.max(0, squares / rtts.size() - (long) avg * avg));
        }
        int lossPercent = (PROBES - rtts.size()) * 100 / PROBES;
        int code = rtts.isEmpty() ? 408 : 200;
        ReflectionHelpers.callInstanceMethod(realDetector, "onDetectResult",
                ClassParameter.from(long.class, taskId), ClassParameter.from(int.class, code),
                ClassParameter.from(int.class, lossPercent), ClassParameter.from(int.class, max),
                ClassParameter.from(int.class, min), ClassParameter.from(int.class, avg),
                ClassParameter.from(int.class, mdev), ClassParameter.from(String.class, error));
    }
}
