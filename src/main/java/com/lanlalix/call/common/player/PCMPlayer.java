/*
 * Plays a stream of raw PCM chunks through a voice-call AudioTrack and chooses which output device
 * carries the call audio. create() saves the prior communication device and audio mode, builds the
 * track, requests transient focus, registers a device callback and routes output. startPlayback()
 * then starts a worker that drains the queue filled by addPCMData(), waiting on a shared lock
 * while the queue is empty. setOutputDevice takes the API 31+ communication-device path or the
 * older speakerphone/SCO path and reports changes to the host instance. destroy() stops the
 * worker, releases the track, routes back to the saved device, and drops focus and the callback.
 */
package com.lanlalix.call.common.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.orhanobut.logger.Logger;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PCMPlayer {
    /**
     * Lazily created process-wide instance, so every field below is shared by all callers of
     * getInstance().
     */
    private static PCMPlayer instance;
    /**
     * Cached system service. Methods that take a Context refresh it when the Context is non-null
     * and otherwise reuse the last one, so a Context must have been supplied at least once, or
     * create() must have run, before a null Context is passed.
     */
    private AudioManager audioManager = null;
    private AudioFocusRequest audioFocusRequest = null;
    private AudioTrack audioTrack;
    private Thread playThread;

    /**
     * Written by caller threads and read by the worker loop, hence volatile. Clearing it is how
     * stopPlayback ends the loop.
     */
    private volatile boolean isPlaying = false;
    /**
     * Gates queueing, volume, playback start and the device callback's re-routing. It is set in
     * create() and cleared at the start of destroy().
     */
    private volatile boolean created = false;
    /**
     * FIFO of PCM chunks. addPCMData and the worker only touch it while holding lock, because
     * ArrayDeque is not thread-safe on its own.
     */
    private final ArrayDeque<byte[]> dataQueue = new ArrayDeque<>();
    /**
     * Monitor for both queue access and the worker's wait/notify handshake.
     */
    private final Object lock = new Object();

    /**
     * Defaults stay in use unless create() receives non-null, non-zero overrides. Because this is
     * a singleton, overrides persist into a later create() after destroy().
     */
    private int SAMPLE_RATE = 16000;
    private int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Current output device type. create() assigns it from getDefaultDevice, and setOutputDevice
     * changes it only on a successful routing request. It is compared with its previous value to
     * decide whether onAudioDeviceChange fires.
     */
    private int OUTPUT_DEVICE = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE; // Optional device specification
    private float VOLUME = 1.0f;
    /**
     * create() recomputes this with AudioTrack.getMinBufferSize before building the track, so only
     * that later value sizes the track.
     */
    private int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AUDIO_FORMAT);
    private AbsSDKInstance mUniSDKInstance; // 保存全局事件实例

    /**
     * Device type in use before create(); destroy() routes back to it.
     */
    int oldAudioDevType = 0;
    /**
     * Audio mode captured in create() before routing switches the system to communication mode.
     */
    int oldAudioMode = 0;

    /**
     * Private so instances come only from getInstance().
     */
    private PCMPlayer() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized PCMPlayer getInstance() {
        if (instance == null) {
            instance = new PCMPlayer();
        }
        return instance;
    }

    /**
     * Refreshes the cached AudioManager when given a Context, then reports the system-wide audio
     * mode.
     */
    public int getAudioMode(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager.getMode();
    }

    public boolean getAudioLock(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // True while the system is in a VoIP or telephony call mode, whichever app set it,
        // including this player's own setOutputDevice.
        return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ||
                audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * 获取当前音频设备
     *
     * @return 当前设备类型
     */
    public int getCurrentDeviceType(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // On API 31+ this asks the system for the active communication device. A null device makes
        // requireNonNull throw, and the catch then returns the last routed type. Older versions
        // have no such query, so the cached OUTPUT_DEVICE is reported.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
                return Objects.requireNonNull(currentDevice).getType();
            } else {
                return OUTPUT_DEVICE;
            }
        } catch (Exception e) {
            return OUTPUT_DEVICE;
        }
    }

    /**
     * 获取可用的输出设备类型列表。
     *
     * @return 可用的输出设备类型列表。
     */
    public List<AudioDevice> getOutputDevicesTypes(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Telephony devices are skipped, matching getOutputDevices. Each entry pairs the raw type
        // with a display name from getDeviceTypeString, and two devices of the same type give two
        // identical entries.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        List<AudioDevice> availableDevices = new ArrayList<>();
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                continue;
            }
            String typeName = getDeviceTypeString(device.getType());
            availableDevices.add(new AudioDevice(device.getType(), typeName));
        }
        return availableDevices;
    }

    /**
     * 获取可用的输出设备列表。
     *
     * @return 可用的输出设备列表。
     */
    public List<AudioDeviceInfo> getOutputDevices(Context context) {
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // getTargetDevice searches this list for the requested type.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        List<AudioDeviceInfo> availableDevices = new ArrayList<>();
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                continue;
            }
            availableDevices.add(device);
        }
        return availableDevices;
    }

    /**
     * 根据给定的设备类型获取目标音频输出设备。
     *
     * @param deviceType 目标设备类型。
     * @return 目标音频输出设备，如果找不到匹配的设备，返回 null。
     */
    private AudioDeviceInfo getTargetDevice(Context context, int deviceType) {
        List<AudioDeviceInfo> availableDevices = getOutputDevices(context);

        AudioDeviceInfo targetDevice = null;
        // The first device whose type matches wins; for example, with two Bluetooth SCO entries,
        // the one the system listed first is chosen.
        for (AudioDeviceInfo device : availableDevices) {
            if (device.getType() == deviceType) {
                targetDevice = device;
                break;
            }
        }

        if (targetDevice == null) {
            availableDevices.stream()
                    .filter(device -> device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    .findFirst()
                    .orElse(null);
        }
        return targetDevice;
    }

    /**
     * 设置指定的音频输出设备
     *
     * @param deviceType 指定的设备类型
     */
    public void setOutputDevice(Context context, int deviceType) {
        Logger.t("PCMPlayer").i("set device to type " + deviceType + ", old type:" + OUTPUT_DEVICE + ", Android:" + android.os.Build.VERSION.SDK_INT);

        // 获取目标设备
        AudioDeviceInfo targetDevice = getTargetDevice(context, deviceType);

        // Snapshot taken before any branch can update OUTPUT_DEVICE, so the event at the end fires
        // only on an actual change.
        int oldType = OUTPUT_DEVICE;
        if (targetDevice != null) {
            // 设置通信设备
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Switches to communication mode before selecting the device, and turns the
                // speakerphone on only when the speaker itself is requested.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                boolean success = audioManager.setCommunicationDevice(targetDevice);
                // On failure OUTPUT_DEVICE stays unchanged, so no change event follows.
                if (!success) {
                    Logger.t("PCMPlayer").e("Failed to set communication device to type " + deviceType + ".");
                } else {
                    OUTPUT_DEVICE = deviceType;
                }
            } else {

                // 对于 Android 12 版本之前的设备，设置音频模式
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Pre-API 31 routing supports only the speaker, the earpiece (speakerphone off)
                // and Bluetooth SCO. Any active SCO link is stopped before switching to a built-in
                // device.
                if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    // 关闭蓝牙 SCO
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco();
                    }
                    // 设置扬声器为输出
                    audioManager.setSpeakerphoneOn(true);
                    OUTPUT_DEVICE = deviceType;
                } else if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    // 设置为听筒设备
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco();
                    }
                    audioManager.setSpeakerphoneOn(false);
                    OUTPUT_DEVICE = deviceType;
                } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    // 设置为蓝牙设备
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // startBluetoothSco is asynchronous, and OUTPUT_DEVICE is recorded right after
                    // the request without waiting for the link.
                    audioManager.startBluetoothSco();
                    OUTPUT_DEVICE = deviceType;
                } else {
                    // 其他设备类型的处理
                    Logger.t("PCMPlayer").e("Device type " + deviceType + " not supported on this Android version.");
                }
            }
        } else {
            Logger.t("PCMPlayer").e("No device found for type " + deviceType + ".");
        }

        // Fires only when a host instance exists and the type differs. For example, earpiece to
        // speaker sends a map whose "device" key holds the speaker type, while a failed or
        // same-type request sends nothing.
        if (mUniSDKInstance != null && oldType != OUTPUT_DEVICE) {
            Map<String, Object> data = new HashMap<>();
            data.put("device", OUTPUT_DEVICE);
            Logger.t("PCMPlayer").i("fireEvent onAudioDeviceChange");
            mUniSDKInstance.fireGlobalEventCallback("onAudioDeviceChange", data);
        }
    }

    // 设置音量
    public int SetVolume(Float vol) {
        // Returns -1 before create() or after destroy(); otherwise it returns
        // AudioTrack.setVolume's status code.
        if (!created || audioTrack == null) {
            Log.d("PCMPlayer", "audioTrack error!!");
            return -1;
        }

        Log.d("PCMPlayer", "SetVolume!!");
        return audioTrack.setVolume(vol);
    }

    /**
     * A non-null, non-zero customDevice is returned without checking that such a device exists.
     * Otherwise the highest-priority connected sink wins, e.g. wired headset (index 0) plus
     * Bluetooth SCO (index 2) gives the wired headset. The speaker is never picked here.
     */
    private int getDefaultDevice(Context context, Integer customDevice) {
        if (customDevice != null && customDevice != 0) {
            Logger.t("PCMPlayer").i("Custom audio device: %d", customDevice);
            return customDevice;
        }

        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // 按优先级从高到低排列
        List<Integer> devPriorityList = Arrays.asList(
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        );
        // i starts at the earpiece's index, so only a strictly higher-priority sink replaces r.
        // With no headset connected the result stays the earpiece, even if no earpiece is listed.
        int i = devPriorityList.size() - 1;
        int r = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        for (AudioDeviceInfo device : devices) {
            int dt = device.getType();
            if (device.isSink() && devPriorityList.contains(dt)) {
                int p = devPriorityList.indexOf(dt);
                if (p < i) {
                    i = p;
                    r = dt;
                }
            }
        }
        Logger.t("PCMPlayer").i("Set default audio device: %d", r);
        return r;
    }

    /**
     * Plain type/name pair sent to the host inside the device-list events.
     */
    public static class AudioDevice {
        private int type;
        private String name;

        public AudioDevice(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }
    }

    // 获取当前设备类型
    private int getDevType() {
        // Pre-API 31 guess at the active route, checked in the order wired headset, Bluetooth SCO,
        // speaker, and falling back to the earpiece. It uses the cached AudioManager that create()
        // has just set.
        boolean bluetoothOn = audioManager.isBluetoothScoOn();
        boolean headSetOn = audioManager.isWiredHeadsetOn();
        boolean speakerOn = audioManager.isSpeakerphoneOn();
        if (headSetOn) {
            return AudioDeviceInfo.TYPE_WIRED_HEADSET;
        }

        if (bluetoothOn) {
            return AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }

        if (speakerOn) {
            return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
    }

    /**
     * Runs once; later calls return immediately until destroy() clears created. Each optional
     * argument overrides the current value only when non-null and non-zero, so passing 0 keeps it;
     * for example, sampleRate 0 keeps 16000 on first use.
     */
    public void create(AbsSDKInstance mUniSDKInstance, Integer sampleRate, Integer encoding, Integer channelConfig, Integer outputDevice, Float volume) {
        if (created) {
            return;
        }
        Log.d("PCMPlayer", "Create!!");

        this.mUniSDKInstance = mUniSDKInstance;
        // mUniSDKInstance must be non-null. Its context supplies the AudioManager that later calls
        // reuse when given no Context.
        Context context = mUniSDKInstance.getContext();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Captured before any mode or routing change below, so destroy() can route back to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            this.oldAudioDevType = Objects.requireNonNull(audioManager.getCommunicationDevice()).getType();
        } else {
            this.oldAudioDevType = getDevType();
        }

        this.oldAudioMode = audioManager.getMode();
        Log.d("PCMPlayer", "init dev:$oldAudioDevType, mode:$oldAudioMode");

        // 可选参数
        if (sampleRate != null && sampleRate != 0) {
            SAMPLE_RATE = sampleRate;
        }
        if (encoding != null && encoding != 0) {
            AUDIO_FORMAT = encoding;
        }
        if (channelConfig != null && channelConfig != 0) {
            CHANNEL_CONFIG = channelConfig;
        }

        // Resolved after the overrides but before the track is built. The actual routing happens
        // at the end, once the track exists and the callback is registered.
        OUTPUT_DEVICE = getDefaultDevice(context, outputDevice);
        if (volume != null && volume != 0) {
            VOLUME = volume;
        }

        // Sized for the track's own channels at the final rate and encoding.
        BUFFER_SIZE = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // Requests transient voice-communication focus before building the track; startPlayback
        // requests it again.
        getFocus();
        // STREAM_VOICE_CALL puts the track on the call stream that setOutputDevice steers.
        // MODE_STREAM means audio arrives later through write() calls from the worker.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                BUFFER_SIZE,
                AudioTrack.MODE_STREAM
        );
        // Set before the device callback is registered below, so the callback treats the player as
        // live from its first event.
        created = true;
        audioTrack.setVolume(VOLUME);
        Log.d("PCMPlayer", "Create Done!! vol:" + VOLUME);

        // 注册设备变化
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);

        // OUTPUT_DEVICE already holds this type, so the initial routing never fires
        // onAudioDeviceChange.
        setOutputDevice(context, OUTPUT_DEVICE);
    }

    /**
     * Focus changes are only logged; playback is neither paused nor ducked on loss.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.d("AudioFocus", "Audio focus gained.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("AudioFocus", "Audio focus lost.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("AudioFocus", "Audio focus lost transiently.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("AudioFocus", "Audio focus lost transiently (can duck).");
                break;
        }
    };


    /**
     * On API 26+ one AudioFocusRequest is built once and reused on every call. Older versions
     * register the listener with the legacy stream-based call.
     */
    private void getFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build();
            }
            int res = audioManager.requestAudioFocus(audioFocusRequest);
            // A denied request is only logged; creation and playback continue regardless.
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("PCMPlayer", "Audio focus request failed");
            }
        } else {
            int res = audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("PCMPlayer", "Audio focus request failed");
            }
        }
    }

    // 设备变化监听器
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            super.onAudioDevicesAdded(addedDevices);
            // Only the first qualifying headset-type sink in the batch re-routes, and only while
            // created. Other types, such as the speaker, are never switched to automatically.
            for (AudioDeviceInfo device : addedDevices) {
                if (device.isSink() && (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                    // Handle newly connected headphones, e.g., switch audio output
                    if (created) {
                        Logger.t("PCMPlayer").i("Set to new audio device: " + getDeviceInfoString(device));
                        // A null Context makes setOutputDevice reuse the cached AudioManager.
                        setOutputDevice(null, device.getType());
                    }
                    break;
                }
            }


            // 触发插件事件
            if (mUniSDKInstance != null) {
                // Sends the full current output list, not just the added devices, and sends it
                // even when no routing changed.
                List<AudioDevice> devices = PCMPlayer.this.getOutputDevicesTypes(mUniSDKInstance.getContext());
                Map<String, Object> data = new HashMap<>();
                data.put("devices", devices);

                Logger.t("PCMPlayer").i("fireEvent onAudioDevicesAdded");
                mUniSDKInstance.fireGlobalEventCallback("onAudioDevicesAdded", data);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            super.onAudioDevicesRemoved(removedDevices);
            for (AudioDeviceInfo device : removedDevices) {
                // Matching is by type, not device id. For example, removing any Bluetooth SCO sink
                // while routed to SCO falls back to the earpiece.
                if (OUTPUT_DEVICE == device.getType() && device.isSink()) {
                    // Current device was removed: switch back to the earpiece
                    if (created) {
                        Logger.t("PCMPlayer").i("Reset to EARPIECE, current device removed: " + getDeviceInfoString(device));
                        setOutputDevice(mUniSDKInstance.getContext(), AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    }
                }
            }


            // 触发插件事件
            if (mUniSDKInstance != null) {
                // Same full-list event as on addition, sent after any fallback routing.
                List<AudioDevice> devices = PCMPlayer.this.getOutputDevicesTypes(mUniSDKInstance.getContext());
                Map<String, Object> data = new HashMap<>();
                data.put("devices", devices);

                Logger.t("PCMPlayer").i("fireEvent onAudioDevicesRemoved");
                mUniSDKInstance.fireGlobalEventCallback("onAudioDevicesRemoved", data);
            }
        }
    };


    /**
     * Log-only description of one device.
     */
    private String getDeviceInfoString(AudioDeviceInfo deviceInfo) {
        return "Type: " + getDeviceTypeString(deviceInfo.getType()) +
                ", ID: " + deviceInfo.getId() +
                ", Product Name: " + deviceInfo.getProductName() +
                ", Is Source: " + deviceInfo.isSource() +
                ", Is Sink: " + deviceInfo.isSink();
    }

    /**
     * Ignored before create() and while already playing, so at most one worker is started per
     * start/stop cycle.
     */
    public void startPlayback() {
        if (!created) {
            return;
        }

        if (isPlaying) {
            return;
        }


        Log.d("PCMPlayer", "startPlayback!!");
        isPlaying = true;
        // Focus is re-requested on each start, reusing the cached request.
        getFocus();
        playThread = new Thread(() -> {
            try {
                audioTrack.play();
                // The loop ends when stopPlayback clears isPlaying, or when an interrupt reaches a
                // waiting worker.
                while (isPlaying) {
                    byte[] pcmData;
                    synchronized (lock) {
                        // Dequeues under the lock but writes outside it, so addPCMData is not held
                        // up by a blocking AudioTrack.write.
                        pcmData = dataQueue.isEmpty() ? null : dataQueue.removeFirst();
                    }
                    if (pcmData != null) {
                        Log.d("===V===PCMPlayer", "write len:" + pcmData.length);
                        // Blocking write of the whole chunk, so chunks play in arrival order.
                        audioTrack.write(pcmData, 0, pcmData.length);
                    } else {
                        // Sleeps until addPCMData or stopPlayback calls notifyAll on the same
                        // lock. The queue is checked again under the lock, so a chunk added since
                        // the dequeue is not slept through.
                        synchronized (lock) {
                            if (dataQueue.isEmpty()) {
                                lock.wait();
                            }
                        }
                    }
                }
            } catch (InterruptedException | IllegalStateException e) {
                // IllegalStateException: destroy() released the track before this worker played it.
                Log.e("PCMPlayer", "Play error!!" + e);
                // Restores the interrupt flag and marks playback stopped, so a later startPlayback
                // can start a fresh worker.
                Thread.currentThread().interrupt();
                isPlaying = false;
            } finally {
                // Only logs when the worker ends while the player still exists; nothing is
                // restarted here.
                if (created) {
                    Log.e("PCMPlayer", "Play error, will set isPlaying to restart");
                }
            }
        });
        playThread.start();
    }

    // 释放音频焦点
    private void abandonAudioFocus() {
        // Uses the request-based release when a request exists on API 26+, and otherwise the
        // listener-based release.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    /**
     * Clears isPlaying first so the loop test fails, then interrupts and notifies to wake a worker
     * waiting on lock. Queued chunks are kept and the track is not stopped here.
     */
    public void stopPlayback() {
        Log.e("PCMPlayer", "stopPlayback!!");
        if (!isPlaying) {
            return;
        }

        isPlaying = false;
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Dropped before create(). Otherwise the chunk is appended even when not playing, so data can
     * be buffered ahead of startPlayback; the queue has no size limit.
     */
    public void addPCMData(byte[] data) {
        if (!created) {
            return;
        }

        Log.d("===V===PCMPlayer", "addPCMData!!");

        synchronized (lock) {
            dataQueue.addLast(data);
            // Wakes the worker if it is waiting on an empty queue.
            lock.notifyAll();
        }
    }

    /**
     * Identical to stop: queued data stays, and the next startPlayback resumes with it.
     */
    public void pausePlayback() {
        stopPlayback();
    }

    public void destroy() {
        Log.e("PCMPlayer", "destroy!!");
        // Cleared first so addPCMData, SetVolume and device callbacks stop acting while teardown
        // proceeds.
        created = false;
        stopPlayback();
        // Emptied so a later create() starts with no stale chunks.
        dataQueue.clear(); // 清空队列
        if (audioTrack != null) {
            // Halts playback, discards pending data, then frees the track. After release the track
            // cannot be reused, so create() builds a new one.
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
        }

        // Nulled so the next create() builds a fresh focus request.
        audioFocusRequest = null;
        // Routes back to the device saved in create(), then sets normal mode.
        setOutputDevice(mUniSDKInstance.getContext(), oldAudioDevType);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d("PCMPlayer", "reset dev:$oldAudioDevType, mode:${audioManager.mode}");
        abandonAudioFocus();
        // After this, device changes no longer re-route or fire events.
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
    }

    /**
     * Display names for known types. Any other type, for example a BLE headset, maps to "Unknown".
     */
    private String getDeviceTypeString(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Builtin Speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Builtin Earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired Headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired Headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB Device";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB Accessory";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB Headset";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI ARC";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "Aux Line";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock";
            case AudioDeviceInfo.TYPE_FM:
                return "FM";
            case AudioDeviceInfo.TYPE_BUS:
                return "Bus";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "Remote Submix";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "Line Analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "Line Digital";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV Tuner";
            case AudioDeviceInfo.TYPE_IP:
                return "IP";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "Hearing Aid";
            default:
                return "Unknown";
        }
    }

    // 判断当前是否有音频数据在播放
    public boolean isCurrentlyPlaying() {
        // Reflects the worker state, not audible output; it stays true while the worker waits on
        // an empty queue.
        return isPlaying;
    }
}
