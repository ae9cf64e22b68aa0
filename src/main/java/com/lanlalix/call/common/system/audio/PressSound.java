/*
 * Holds one process-wide SoundPool that plays short key-press sounds by name. init must run before
 * play: it builds the pool, loads the bundled press sound under the key "default" and sets isInit.
 * play looks up a named sound and falls back to the default. release frees the pool and lets a
 * later init build a new one. All instance methods are synchronized on the single instance, so the
 * pool, the map and the flag change together.
 */
package com.lanlalix.call.common.system.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;
import com.lanlalix.call.R;

import java.util.HashMap;
import java.util.Map;

public class PressSound {

	private SoundPool pool;
	private final Map<String, Integer> soundMap;

	/**
	 * Keeps init from building a second pool, and keeps play from using a pool that does not
	 * exist.
	 */
	private boolean isInit = false;
	private static final PressSound instance;
	static {
		instance = new PressSound();
	}

	private PressSound() {
		this.soundMap = new HashMap<>();
	}

	public synchronized void init(Context context, JSONObject option) {
		if (!this.isInit) {
			this.pool = new SoundPool.Builder()
				.setMaxStreams(10)
				.setAudioAttributes(
					new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();

			// SoundPool loads asynchronously, so a play right after init may find the sample not
			// yet ready.
			int soundId = pool.load(context, R.raw.press, 1);
			soundMap.put("default", soundId);
			this.isInit = true;
		}
	}

	public synchronized void play(JSONObject option) {
		if (!this.isInit) {
			Logger.e("PressSound not initialized!");
			return;
		}
		String press = option.getString("press");
		Float volume = option.getFloat("volume");
		// A missing volume means full volume. Other values are clamped to 0..1, so 1.5 becomes 1
		// and -0.2 becomes 0.
		volume = volume == null ? 1f : volume;
		volume = Math.min(Math.max(volume, 0f), 1f);
		// The sound loaded under press is played, else the "default" entry.
		Integer soundId = soundMap.getOrDefault(press, soundMap.get("default"));
		if (soundId != null) {
			// Plays at the same volume on both channels, with priority 1, no loop (0) and normal
			// rate (1f).
			pool.play(soundId, volume, volume, 1, 0, 1f);
		} else {
			Logger.w("Sound not found for key: %s, and default sound is not available.", press);
		}
	}

	public synchronized void loadSound(String key, int soundResId, Context context) {
		int soundId = pool.load(context, soundResId, 1);
		// A key loaded here can be named by press in play. Loading an existing key replaces its id
		// in the map.
		soundMap.put(key, soundId);
	}

	public synchronized void release() {
		if (this.isInit) {
			pool.release();
			// The map is emptied because its sound ids belong to the pool that was just released.
			soundMap.clear();
			this.isInit = false;
		}
	}

	public static PressSound getInstance() {
		return instance;
	}
}
