/*
 * Plays an incoming-call ringtone with optional repeating vibration, and stops both on request.
 * startRinging resolves the ringtone (the given URI or a bundled raw resource) and plays it only
 * in normal ringer mode. It also posts a main-thread check every second that starts the ringtone
 * once the ringer mode becomes normal. stopRinging stops the sound and vibration and cancels that
 * check. getRingtoneList separately lists the system ringtones as title/URI pairs.
 */
package com.lanlalix.call.common.player;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.lanlalix.call.R;

import java.util.ArrayList;
import java.util.List;

public class RingPlayer {

    /**
     * Singleton, so the ringing state below is shared by every caller and by the main-thread
     * check.
     */
    private static RingPlayer instance;
    private Ringtone ringtone;
    /**
     * Blocks a second startRinging until stopRinging runs.
     */
    private boolean isRing = false;
    private AudioManager audioManager;
    /**
     * Records whether the ringtone has been started during the current ring.
     */
    private boolean ringMode = false;
    /**
     * Bound to the main looper, so the periodic check runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ringCheckRunnable;
    private Vibrator vibrator;

    private RingPlayer() {

    }

    public static synchronized RingPlayer getInstance() {
        if (instance == null) {
            instance = new RingPlayer();
        }
        return instance;
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id.
     */
    private Uri getRawResourceUri(Context context, int resourceId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }

    private void startVibration(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 定义自定义的振动模式
            long[] pattern = {0, 200, 400, 400, 600, 600}; // 立即开始，振动200ms，暂停400ms，振动400ms，暂停600ms，振动600ms
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, 0); // 0 表示从数组的开头重复，-1 表示不重复
            vibrator.vibrate(vibrationEffect);
        } else {
            // Before API 26 the vibration is a single 500 ms pulse with no repetition.
            vibrator.vibrate(500);
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    public void startRinging(Context context, boolean vibrate, String ringtonePath) {
        if (isRing) {
            return;
        }

        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Uri defaultSoundUri = getRawResourceUri(context, R.raw.ling);
            // A non-null ringtonePath wins over the bundled default. getRingtone may return null,
            // and the null checks below tolerate that.
            ringtone = RingtoneManager.getRingtone(context, ringtonePath != null ? Uri.parse(ringtonePath) : defaultSoundUri);

            // Set before playing, so a repeat call returns early even when the ringer is silent or
            // on vibrate.
            isRing = true;
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                ringMode = true;

                if (ringtone != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ringtone.setLooping(true);
                    }
                    ringtone.setStreamType(AudioManager.STREAM_RING);
                    ringtone.play();
                }

            } else {
                ringMode = false;
            }

            // Polls once a second while isRing is true. If ringing began in silent or vibrate mode
            // and the ringer switches to normal, the ringtone starts then; it never stops the
            // sound when the mode changes back.
            ringCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isRing) {
                        if (!ringMode && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            Log.d("RingPlayer", "Ring mode change to normal");
                            ringMode = true;
                            if (ringtone != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    ringtone.setLooping(true);
                                }
                                ringtone.setStreamType(AudioManager.STREAM_RING);
                                ringtone.play();
                            }
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.post(ringCheckRunnable);

            // Vibration ignores the ringer mode and runs whenever requested.
            if (vibrate) {
                startVibration(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each step checks for a missing ringtone, vibrator or check, so calling this without an
     * active ring only resets the flags.
     */
    public void stopRinging() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        stopVibration();
        if (ringCheckRunnable != null) {
            handler.removeCallbacks(ringCheckRunnable);
        }

        isRing = false;
        ringMode = false;
    }

    public static class RingtoneItem {
        private final String title;
        private final String uri;

        public RingtoneItem(String title, String uri) {
            this.title = title;
            this.uri = uri;
        }

        public String getTitle() {
            return title;
        }

        public String getUri() {
            return uri;
        }
    }

    public List<RingtoneItem> getRingtoneList(Context context) {
        List<RingtoneItem> ringtones = new ArrayList<>();
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = ringtoneManager.getCursor();

        // A null cursor yields an empty list. Each row's position gives its ringtone URI.
        while (cursor != null && cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            ringtones.add(new RingtoneItem(title, uri.toString()));
        }

        return ringtones;
    }
}
