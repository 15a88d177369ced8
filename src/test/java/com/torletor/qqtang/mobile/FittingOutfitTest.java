/*
 * Rules of the fitting outfit: trial overrides per slot, toggling off a tried or worn item,
 * dropping trials on a role change or once worn, and the slot-ordered merge.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class FittingOutfitTest {
    @Test public void trialsOverrideWornItemsUntilToggledOffOrWorn() {
        FittingOutfit outfit = new FittingOutfit();
        outfit.toggle("cap", 9);                // no role read yet
        assertEquals(0, outfit.count());
        outfit.read(1, Map.of("cap", 5, "cloth", 7));
        outfit.toggle("", 9);
        outfit.toggle("cap", 0);
        assertEquals(0, outfit.count());
        outfit.toggle("hair", 4);
        outfit.toggle("cap", 9);
        assertArrayEquals(new int[] {9, 7, 4}, outfit.items(false));
        assertArrayEquals(new int[] {5, 7}, outfit.items(true));
        outfit.toggle("cap", 9);                // the tried item again: override removed
        assertFalse(outfit.changed("cap"));
        outfit.toggle("cloth", 8);
        outfit.toggle("cloth", 7);              // the worn item: override removed
        assertFalse(outfit.changed("cloth"));
        outfit.toggle("cloth", 8);
        outfit.toggle("cap", 6);
        outfit.read(1, Map.of("cap", 5, "cloth", 8));   // cloth 8 is now worn
        assertFalse(outfit.changed("cloth"));
        assertTrue(outfit.tried("cap", 6));
        assertArrayEquals(new int[] {6, 8, 4}, outfit.items(false));
        outfit.read(2, Map.of("cap", 5));
        assertEquals(0, outfit.count());
        assertArrayEquals(new int[] {5}, outfit.items(false));
    }
}
