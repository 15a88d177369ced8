/*
 * Rules of the stored play preferences: every integer clamped into its range, the theme choosing
 * default colours, the one-time conversion of legacy positions, and music left out of appearance
 * saves.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test relies on PlayPreferences reading this same "play-preferences" file, so raw values
     * written here are what the constructor sees.
     */
    private final SharedPreferences stored = context.getSharedPreferences("play-preferences", Context.MODE_PRIVATE);

    @Test public void storedValuesAreClampedAndThemeGivesDefaultColours() {
        // Every value but buttonInk lies outside its range, and commit writes synchronously, so
        // the values are stored before the constructor reads them.
        stored.edit().putInt("theme", 9).putInt("fontSp", 40).putInt("stickSize", 10).putInt("music", -5)
                .putInt("bubbleIcon", 99).putInt("bubbleColor", -1).putInt("orientation", 3)
                .putInt("stickY", 101).putInt("bubbleSize", 200).putInt("buttonInk", 0xFF010203).commit();
        PlayPreferences preferences = new PlayPreferences(context);
        // The stored values settle at the range ends: theme 9 becomes 2, fontSp 40 becomes 32,
        // stickSize 10 rises to 64 and music -5 rises to 0.
        assertEquals(2, preferences.theme);
        assertEquals(32, preferences.fontSp);
        assertEquals(64, preferences.stickSize);
        assertEquals(0, preferences.music);
        assertEquals(BubbleKey.ICONS.length - 1, preferences.bubbleIcon);
        assertEquals(0, preferences.bubbleColor);
        assertEquals(2, preferences.orientation);
        assertEquals(100, preferences.stickY);
        assertEquals(96, preferences.bubbleSize);
        // The colours are not stored, so they come from the palette row of the clamped theme 2.
        // The stored buttonInk is in range and is kept as written.
        assertEquals(PlayPreferences.PALETTES[2][0], preferences.chatBg);
        assertEquals(PlayPreferences.PALETTES[2][2], preferences.buttonBg);
        assertEquals(0xFF010203, preferences.buttonInk);
    }

    @Test public void legacyPositionsConvertOnceAndAppearanceSavesKeepMusic() {
        PlayPreferences preferences = new PlayPreferences(context);
        assertEquals(32, preferences.stickX);   // (100 - 84) * 2
        assertEquals(8, preferences.bubbleX);   // 4 * 2
        preferences.music = 70;
        preferences.saveAppearance(context);
        PlayPreferences again = new PlayPreferences(context);
        assertEquals(32, again.stickX);         // the key is written now: no second conversion
        assertEquals(8, again.bubbleX);
        assertEquals(45, again.music);
        again.music = 70;
        again.save(context);
        assertEquals(70, new PlayPreferences(context).music);

        // The clear removes the converted keys, so the stored positions are read as legacy ones
        // again; bubbleX 70 doubled is 140, which is capped at 100.
        stored.edit().clear().putInt("stickX", 20).putInt("bubbleX", 70).commit();
        PlayPreferences legacy = new PlayPreferences(context);
        assertEquals(100, legacy.stickX);       // (100 - 20) * 2 capped at 100
        assertEquals(100, legacy.bubbleX);
        stored.edit().putBoolean("rightHandMoves", true).commit();
        // Constructing alone did not store the conversion, so it runs again; with rightHandMoves
        // set, the stored 20 comes back as 20 instead of 100.
        assertEquals(20, new PlayPreferences(context).stickX);
    }
}
