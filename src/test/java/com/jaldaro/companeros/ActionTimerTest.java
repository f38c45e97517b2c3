/*
 * Checks ActionTimer on its own: tick reports when elapsed time crosses the current wait, and
 * nextSlot walks a fixed order of eight slots and then starts over.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActionTimerTest {
    @Test
    public void firesAfterThreeSecondsThenEightAndSixteenMoreWhileClimbing() {
        ActionTimer timer = new ActionTimer();
        assertFalse(timer.tick(2.9, false));
        assertTrue(timer.tick(0.2, false));
        assertFalse(timer.tick(7.9, false));
        // From here the climbing flag is set, so 8.1 s after the last fire gives nothing; the next
        // fire comes at 24.0 s, sixteen beyond the eight.
        assertFalse(timer.tick(0.2, true));
        assertFalse(timer.tick(15.7, true));
        assertTrue(timer.tick(0.2, true));
        assertFalse(timer.tick(7.9, true));
    }

    @Test
    public void slotsFollowTheOrderAndWrapAround() {
        ActionTimer timer = new ActionTimer();
        int[] slots = new int[9];
        for (int i = 0; i < 9; i++) slots[i] = timer.nextSlot();
        assertArrayEquals(new int[] {6, 7, 3, 5, 4, 0, 1, 2, 6}, slots);
    }
}
