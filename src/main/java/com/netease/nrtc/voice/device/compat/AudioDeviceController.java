/*
 * Picks one output device for call audio and applies it to the AudioManager. start saves the
 * current mode and speaker state, takes focus, and listens for headset-plug and SCO broadcasts
 * and, if asked, the proximity sensor. Those events, a user selection and a new default all end in
 * update, which works out the device from what is available and acts only when it differs from the
 * current one. stop turns SCO off, restores the saved state when enabled and clears both
 * selections. The public methods and update lock the instance, so broadcast and sensor callbacks
 * run one at a time with app calls.
 */
package com.netease.nrtc.voice.device.compat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.netease.nrtc.base.Trace;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio on the AudioManager: speaker, earpiece, wired headset or bluetooth. Device ids
 * are those of RtcAudioDevice (0 speaker, 1 wired headset, 2 earpiece, 3 bluetooth headset). A
 * headset wins over the default device unless the user selected one that is available; every
 * change is told to the StateListener.
 */
public class AudioDeviceController {
    private static final String TAG = "AudioDeviceController";
    public static final int SPEAKER_PHONE = 0;
    public static final int WIRED_HEADSET = 1;
    public static final int EARPIECE = 2;
    public static final int BLUETOOTH_HEADSET = 3;

    public interface StateListener {
        /**
         * previous is -1 for the first choice after start; forced is true only when
         * selectAudioDevice caused the change.
         */
        void onAudioDeviceChanged(int selected, int previous, Set<Integer> available, boolean forced);
    }

    @SuppressLint("StaticFieldLeak")
    private static AudioDeviceController instance;

    private final Context context;
    private final AudioManager audioManager;
    private StateListener listener;
    private boolean started;
    /**
     * When false, start, stop and update make no mode, speaker or SCO calls, but the choice and
     * the listener still run.
     */
    private boolean enabled = true;
    private int defaultDevice = SPEAKER_PHONE;
    /**
     * -1 means there is no user choice; stop resets it.
     */
    private int userSelected = -1;
    /**
     * -1 outside a session, so the first update after start always counts as a change and tells
     * the listener.
     */
    private int selected = -1;
    private boolean near;
    private SensorEventListener proximityListener;

    /**
     * Captured in start whether or not the controller is enabled; stop restores them only if it is
     * enabled at that time.
     */
    private int savedMode;
    private boolean savedSpeakerOn;
    /**
     * Only logs: losing focus does not change the route.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Trace.logInfo(TAG, "audio focus change: " + focusChange);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trace.logInfo(TAG, "device event: " + intent.getAction());
            // Plug and SCO events change nothing themselves; update reads the available devices
            // again.
            update(false);
        }
    };

    public static synchronized AudioDeviceController getInstance(Context context) {
        // One per application context (a test host gives each run a new one).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AudioDeviceController(context.getApplicationContext());
        }
        return instance;
    }

    private AudioDeviceController(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Takes the audio focus, switches to the communication mode and routes to the best available
     * device. The previous mode and speaker state come back on stop.
     */
    public synchronized void start(int defaultDevice, boolean proximity, int focusType, StateListener listener) {
        // A second start is ignored, so the first listener and default device stay until stop.
        if (started) {
            return;
        }
        started = true;
        this.listener = listener;
        this.defaultDevice = defaultDevice;
        // Read before setMode or any speaker change, so stop can put back the app's own state.
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, focusType);
        if (enabled) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        setProximityEnabled(proximity);
        // With selected still -1, this always picks a device and tells the listener.
        update(false);
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        setProximityEnabled(false);
        context.unregisterReceiver(receiver);
        // Only SCO needs undoing; speaker and wired routes need no teardown.
        if (selected == BLUETOOTH_HEADSET) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        if (enabled) {
            audioManager.setSpeakerphoneOn(savedSpeakerOn);
            audioManager.setMode(savedMode);
        }
        audioManager.abandonAudioFocus(focusListener);
        // update returns early once started is false, so no callback follows stop.
        listener = null;
        selected = -1;
        userSelected = -1;
    }

    /**
     * While disabled the controller keeps its choice but leaves the AudioManager alone.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setMode(int mode) {
        // Passed straight through, whether or not the controller is enabled or started.
        audioManager.setMode(mode);
    }

    /**
     * A selected device that is not available is kept and applied once it shows up; -1 goes back
     * to the automatic choice.
     */
    public synchronized void selectAudioDevice(int device) {
        userSelected = device;
        // If the resulting device equals the current one, the listener hears nothing, even for
        // this forced call.
        update(true);
    }

    /**
     * 0 when the speaker is on; the route is otherwise the device in use.
     */
    public synchronized int getAudioRoute() {
        // For example, with the speaker on and selected 2 this gives 0; before start, with
        // selected -1, it gives defaultDevice.
        return audioManager.isSpeakerphoneOn() ? SPEAKER_PHONE : (selected < 0 ? defaultDevice : selected);
    }

    /**
     * Sets the device used when no headset is connected.
     */
    public synchronized void setAudioRoute(int route) {
        // Headsets and an available user choice still come first.
        defaultDevice = route;
        update(false);
    }

    public synchronized void setProximityEnabled(boolean enable) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor, enabling does nothing and near stays false.
        if (enable && proximityListener == null && sensor != null) {
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    synchronized (AudioDeviceController.this) {
                        // Any reading below the sensor's maximum range counts as near; a sensor
                        // that reports 0 or its maximum becomes a simple near/far switch.
                        near = event.values[0] < event.sensor.getMaximumRange();
                    }
                    // Called outside the block; update takes the same lock itself.
                    update(false);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!enable && proximityListener != null) {
            sm.unregisterListener(proximityListener);
            proximityListener = null;
            // Cleared so a later update no longer swaps the speaker for the earpiece.
            near = false;
        }
    }

    private Set<Integer> availableDevices() {
        Set<Integer> set = new HashSet<>();
        // Speaker and earpiece are always counted as available.
        set.add(SPEAKER_PHONE);
        set.add(EARPIECE);
        if (audioManager.isWiredHeadsetOn()) {
            set.add(WIRED_HEADSET);
        }
        // A2DP alone also counts as the bluetooth headset, and choosing it starts SCO.
        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
            set.add(BLUETOOTH_HEADSET);
        }
        return set;
    }

    private synchronized void update(boolean forced) {
        if (!started) {
            return;
        }
        Set<Integer> available = availableDevices();
        int device;
        // Example: the user picks 2 with a wired headset plugged in, so the earpiece wins. If the
        // user picks 3 with no bluetooth connected, the wired headset is used until bluetooth
        // appears.
        if (userSelected >= 0 && available.contains(userSelected)) {
            device = userSelected;
        } else if (available.contains(BLUETOOTH_HEADSET)) {
            device = BLUETOOTH_HEADSET;
        } else if (available.contains(WIRED_HEADSET)) {
            device = WIRED_HEADSET;
        } else {
            // Held to the ear, the speaker gives way to the earpiece.
            device = near && defaultDevice == SPEAKER_PHONE ? EARPIECE : defaultDevice;
        }
        // No change means no AudioManager calls and no callback.
        if (device == selected) {
            return;
        }
        int previous = selected;
        selected = device;
        if (enabled) {
            // Every device except the speaker turns the speaker off.
            audioManager.setSpeakerphoneOn(device == SPEAKER_PHONE);
            if (device == BLUETOOTH_HEADSET) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (previous == BLUETOOTH_HEADSET) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
        Trace.logInfo(TAG, "audio device " + previous + " -> " + device + ", available: " + available);
        if (listener != null) {
            listener.onAudioDeviceChanged(device, previous, available, forced);
        }
    }
}
