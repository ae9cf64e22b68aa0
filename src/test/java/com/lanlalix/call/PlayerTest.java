/*
 * Tests the voice PCM player and the ring player modules under Robolectric, driving them the way
 * the host would with JSON options and reading results from shadows and private fields. Each test
 * starts from fresh player singletons. PluginTestBase records every global event as "name JSON",
 * so tests can assert the order of route and device events. Playback is checked through a static
 * audio-data listener, and routing through plugged audio devices followed by idling the main
 * looper. Ringing is checked through the ringtone and vibrator state the player leaves behind.
 */
package com.lanlalix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.lanlalix.call.common.player.PCMPlayer;
import com.lanlalix.call.common.player.RingPlayer;
import com.lanlalix.call.domain.Rst;
import com.lanlalix.call.host.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class PlayerTest extends PluginTestBase {

    private PCMPlayerModule pcm;
    private RingModule ring;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Clearing the static singletons makes getInstance build new players, so an audio track,
        // route or ringtone left by an earlier test cannot carry into this one.
        ReflectionHelpers.setStaticField(PCMPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(RingPlayer.class, "instance", null);
        pcm = module(new PCMPlayerModule());
        ring = module(new RingModule());
        audio = activity.getSystemService(AudioManager.class);
    }

    @After
    public void tearDown() {
        // Stops any ringtone and vibration the test started; getInstance here returns the player
        // created during the test.
        RingPlayer.getInstance().stopRinging();
    }

    private AudioTrack track() {
        // Reads the private audioTrack field, so the test sees the exact track PCMPlayer writes to
        // and releases.
        return ReflectionHelpers.getField(PCMPlayer.getInstance(), "audioTrack");
    }

    private AudioDeviceInfo plug(int type, int id) {
        AudioDeviceInfo device = StandInPhone.sink(type, id, "Headset");
        // The device is registered both as an output and as a communication device, then the main
        // looper is idled so callbacks posted for the change run before the caller asserts.
        shadowOf(audio).addOutputDevice(device, true);
        shadowOf(audio).addAvailableCommunicationDevice(device, false);
        idle();
        return device;
    }

    @Test
    public void voicePlaybackQueuesAndPlaysOnACallTrack() throws Exception {
        CompletableFuture<byte[]> written = new CompletableFuture<>();
        // Completes the future with the first buffer written to any shadow AudioTrack; later
        // writes change nothing because a completed future keeps its value.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.complete(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Init must open an 8000 Hz track, switch to communication mode, take the audio lock
            // and route to the earpiece when nothing else is plugged.
            pcm.initPlugin(json("{\"sampleRate\":8000,\"volume\":0.5}"));
            assertEquals(8000, track().getSampleRate());
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) pcm.getAudioMode());
            assertTrue(pcm.getAudioLock());
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, (int) pcm.getCurrentDeviceType());

            pcm.Play(json("{\"data\":[1,2,3,-4]}"));
            // The four values must be written unchanged as bytes, -4 included; the wait of up to
            // five seconds allows for a write made off the test thread.
            assertTrue(Arrays.equals(new byte[]{1, 2, 3, -4}, written.get(5, TimeUnit.SECONDS)));
            assertTrue(PCMPlayer.getInstance().isCurrentlyPlaying());
            pcm.SetVolume(json("{\"volume\":0.2}"));

            // Destroy must release the track and restore normal mode and the lock, while the
            // recorded device type stays at the earpiece.
            pcm.destroy();
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track().getState());
            assertEquals(AudioManager.MODE_NORMAL, (int) pcm.getAudioMode());
            assertFalse(pcm.getAudioLock());
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, (int) pcm.getCurrentDeviceType());
        } finally {
            // The listener list is static, so it is removed in finally even when an assertion
            // fails, or it would keep receiving writes from later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void callStateChangesAreEventsWhileInitialised() {
        pcm.initPlugin(json("{}"));
        events.clear();
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // CALL_STATE_RINGING is 1, which is why the expected event carries state 1.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        idle();
        assertEquals(List.of("onCallState {\"state\":1}"), events);

        // After destroy the call state listener must be gone, so the off-hook change must produce
        // no event.
        pcm.destroy();
        events.clear();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void routingFollowsChoicesAndHeadsets() {
        // Added before init without notifying callbacks; with it present, getOutputDevice must
        // list two entries.
        shadowOf(audio).addOutputDevice(StandInPhone.sink(AudioDeviceInfo.TYPE_TELEPHONY, 9, "Line"), false);
        pcm.initPlugin(json("{}"));
        List<?> outputs = (List<?>) ((Rst<?>) pcm.getOutputDevice()).getData();
        assertEquals(2, outputs.size());

        events.clear();
        // Type 2 is TYPE_BUILTIN_SPEAKER and 8 is TYPE_BLUETOOTH_A2DP. Choosing the speaker twice
        // must give one event, and asking for the absent A2DP device must give none and leave the
        // speaker on.
        pcm.setOutputDevice(json("{\"type\":2}"));
        pcm.setOutputDevice(json("{\"type\":2}"));
        pcm.setOutputDevice(json("{\"type\":8}"));
        assertEquals(List.of("onAudioDeviceChange {\"device\":2}"), events);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, (int) pcm.getCurrentDeviceType());

        events.clear();
        AudioDeviceInfo headset = plug(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
        // The route change to the headset (type 3) must be announced before the added-devices
        // event.
        assertEquals("onAudioDeviceChange {\"device\":3}", events.get(0));
        assertTrue(events.get(1).startsWith("onAudioDevicesAdded "));
        // "onAudioDevicesAdded " is 20 characters long, so substring(20) leaves the JSON payload,
        // whose devices array must hold three entries.
        assertEquals(3, JSON.parseObject(events.get(1).substring(20)).getJSONArray("devices").size());
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, (int) pcm.getCurrentDeviceType());

        events.clear();
        // The communication device is removed before the output device, and the route must fall
        // back to the earpiece (type 1) before the removed event is sent.
        shadowOf(audio).removeAvailableCommunicationDevice(headset, false);
        shadowOf(audio).removeOutputDevice(headset, true);
        idle();
        assertEquals("onAudioDeviceChange {\"device\":1}", events.get(0));
        assertTrue(events.get(1).startsWith("onAudioDevicesRemoved "));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, (int) pcm.getCurrentDeviceType());
        pcm.destroy();
    }

    private int defaultDevice(int device) {
        // Calls the private getDefaultDevice(Context, Integer) directly; the boxed Integer
        // parameter type must match its declaration for reflection to find the method.
        return ReflectionHelpers.callInstanceMethod(PCMPlayer.getInstance(), "getDefaultDevice",
                ClassParameter.from(Context.class, activity), ClassParameter.from(Integer.class, device));
    }

    @Test
    public void theDefaultDeviceIsTheHighestPriorityOneConnected() {
        // With nothing plugged, a requested device of zero resolves to the earpiece.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, defaultDevice(0));
        plug(AudioDeviceInfo.TYPE_BLE_HEADSET, 5);
        plug(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 4);
        // With both plugged, SCO must win over BLE, and a wired headset must then win over SCO.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, defaultDevice(0));
        plug(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, defaultDevice(0));
        // A requested speaker must be returned even with a wired headset plugged.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, defaultDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
    }

    private Ringtone ringtone() {
        return ReflectionHelpers.getField(RingPlayer.getInstance(), "ringtone");
    }

    @Test
    public void ringingLoopsTheBundledToneAndVibrates() {
        // idle lets any ringing work posted to the main looper run before the checks.
        ring.Play(json("{\"vibration\":true}"));
        idle();
        assertTrue(ringtone().isPlaying());
        assertTrue(ringtone().isLooping());
        // The tone must come from the app's own raw resource, identified by its resource id in the
        // android.resource URI.
        assertEquals("android.resource://com.lanlalix.call/" + R.raw.ling, ReflectionHelpers.getField(ringtone(), "mUri").toString());
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Vibrator patterns alternate wait and vibrate times, so this is no wait, 200 ms on, 400
        // off, 400 on, 600 off, 600 on; repeat index 0 loops the whole pattern.
        assertTrue(Arrays.equals(new long[]{0, 200, 400, 400, 600, 600}, shadowOf(vibrator).getPattern()));
        assertEquals(0, shadowOf(vibrator).getRepeat());

        ring.Stop();
        assertFalse(ringtone().isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void ringingWaitsForRingerModeNormal() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Takes the second entry from getList; the test then expects its URI on the ringtone.
        String uri = ((RingPlayer.RingtoneItem) ((List<?>) ((Rst<?>) ring.getList()).getData()).get(1)).getUri();
        ring.Play(json("{\"uri\":\"" + uri + "\"}"));
        idle();
        // In silent mode the ringtone must be prepared with the chosen URI but must neither play
        // nor vibrate.
        assertFalse(ringtone().isPlaying());
        assertEquals(uri, ReflectionHelpers.getField(ringtone(), "mUri").toString());
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Advancing the main looper clock by one second runs any delayed task the player posted,
        // which must start the tone now that the ringer mode is normal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ringtone().isPlaying());
    }

    @Test
    public void ringtoneListHasThePhonesRingtones() {
        Rst<?> rst = (Rst<?>) ring.getList();
        assertEquals(200, rst.getCode());
        List<String> titles = new ArrayList<>();
        for (Object item : (List<?>) rst.getData()) {
            titles.add(((RingPlayer.RingtoneItem) item).getTitle());
            assertNotNull(((RingPlayer.RingtoneItem) item).getUri());
        }
        // The titles and their order come from the ringtones StandInPhone sets up; the second
        // entry's URI must end in media id 2.
        assertEquals(List.of("Bell", "Chime", "Marimba"), titles);
        assertEquals("content://media/internal/audio/media/2", ((RingPlayer.RingtoneItem) ((List<?>) rst.getData()).get(1)).getUri());
    }
}
