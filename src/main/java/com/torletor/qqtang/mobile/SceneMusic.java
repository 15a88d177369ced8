/*
 * Plays one looping background track chosen by scene name, only while visible, with volume above
 * zero and audio focus held. Every setter funnels into sync. sync releases the player and abandons
 * focus when playback is unwanted, and requests focus once per visible period. It then loads the
 * desired asset asynchronously when it differs from the loaded one, or else applies gain and
 * starts playback once preparation has finished. failed blocks retries of a broken track until the
 * scene changes, the screen becomes visible again, or volume rises from zero.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Locale;

final class SceneMusic {
  private final Context context;
  private final AudioManager sound;
  private final AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
  private final AudioFocusRequest focus;
  private MediaPlayer player;
  private String desired = "M09", loaded = "";
  private int volume = 45;
  private boolean visible, requested, hasFocus, ducked, prepared, failed;

  SceneMusic(Context context) {
    this.context = context; sound = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs)
        .setOnAudioFocusChangeListener(change -> {
          // Focus changes arriving while hidden or after focus was abandoned are ignored.
          if (!visible || !requested) return;
          // A permanent loss drops the player. A transient loss pauses through sync, and a
          // can-duck loss keeps playing at reduced gain.
          if (change == AudioManager.AUDIOFOCUS_LOSS) { releasePlayer(); hasFocus = false; ducked = false; }
          else { hasFocus = change == AudioManager.AUDIOFOCUS_GAIN || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; ducked = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; sync(); }
        }).build();
  }
  void scene(String filename) { if (!desired.equals(filename)) { desired = filename; failed = false; sync(); } }
  void volume(int value) { int old = volume; volume = value; if (old == 0 && value > 0) failed = false; sync(); }
  void visible(boolean value) { visible = value; if (value) failed = false; sync(); }
  void close() { visible(false); }
  private void releasePlayer() { if (player != null) { player.release(); player = null; } prepared = false; loaded = ""; }
  private void sync() {
    if (!visible || volume == 0) { releasePlayer(); if (requested) { requested = false; sound.abandonAudioFocusRequest(focus); } hasFocus = ducked = false; return; }
    // Focus is requested only once per visible period. If it is denied, nothing plays until the
    // listener sets hasFocus.
    if (!requested) { requested = true; hasFocus = sound.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }
    if (!hasFocus) { if (prepared && player != null && player.isPlaying()) player.pause(); return; }
    if (failed) return;
    if (!loaded.equals(desired)) {
      releasePlayer();
      try (AssetFileDescriptor file = context.getAssets().openFd("music/" + desired + ".ogg")) {
        // player and loaded are set before preparing, so the listeners below can ignore callbacks
        // from a replaced player.
        MediaPlayer next = new MediaPlayer(); player = next; loaded = desired;
        next.setAudioAttributes(attrs);
        next.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // Preparation completes asynchronously, so sync runs again here to start the track.
        next.setLooping(true); next.setOnPreparedListener(p -> { if (p == player) { prepared = true; sync(); } });
        next.setOnErrorListener((p, what, extra) -> {
          if (p == player) { failed = true; releasePlayer(); TestLog.event("audio.start_error"); }
          return true;
        });
        next.prepareAsync();
      } catch (IOException | RuntimeException error) { failed = true; releasePlayer(); TestLog.event("audio.start_error"); }
    } else if (prepared && player != null) {
      // Volume is treated as a percentage, and ducking scales it to 18%. Volume 50 while ducked
      // gives 0.5 × 0.18 = 0.09.
      float gain = (volume / 100f) * (ducked ? .18f : 1f); player.setVolume(gain, gain);
      if (!player.isPlaying()) { player.start(); TestLog.metric("audio.bgm." + loaded.toLowerCase(Locale.ROOT), 1); }
    }
  }
}
