/*
 * Maps keywords to SoundPool sample ids that load in the background. The load listener records
 * which ids finished well, so play skips samples still loading or failed. After close releases the
 * pool, no sound plays.
 */
package com.torletor.qqtang.mobile;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/** Loads short sound effects from assets and plays them through a SoundPool. */
final class GameSounds {
	/**
	 * At most eight effects can sound at once.
	 */
	private final SoundPool pool=new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
	private final HashMap<String,Integer> ids=new HashMap<>(); private final HashSet<Integer> loaded=new HashSet<>();

	GameSounds(AssetManager assets) {
		// Status 0 means the sample decoded. Other statuses are only logged, and the sample stays
		// out of loaded.
		pool.setOnLoadCompleteListener((player,id,status)->{ if (status==0) loaded.add(id); else TestLog.event("audio.effect_load_failed"); });
		load(assets,"tap","game-art/uiNormal.wav");
		load(assets,"room_burst","game-art/bomb.wav");
		// A missing cue is only logged, so the remaining sounds still load.
		for (String keyword:new String[]{"ready","blast","pickup","pop","rescue","rescue_alt"}) load(assets,keyword,"battle/sounds/"+keyword+".wav");
	}

	private void load(AssetManager assets,String keyword,String path) {
		// The id is stored at once, before loading ends, which is why play also checks loaded.
		try (AssetFileDescriptor asset=assets.openFd(path)) { ids.put(keyword,pool.load(asset,1)); }
		catch (IOException missing) { TestLog.event("audio.effect_missing"); }
	}

	/** Returns true only if the effect is loaded and Android started a stream for it. */
	boolean play(String keyword) {
		Integer sample=ids.get(keyword);
		// The call uses full volume on both sides, priority 1, no loop and normal rate; SoundPool
		// returns stream id 0 when no stream started.
		return sample!=null&&loaded.contains(sample)&&pool.play(sample,1,1,1,0,1)!=0;
	}
	void close() { pool.release(); }
}
