/*
 * Paces recurring actions: tick counts cooldown down by delta and fires once it runs out, and
 * nextSlot cycles through SLOT_ORDER, wrapping after eight.
 */
package com.jaldaro.companeros;

public final class ActionTimer {
    public static final int[] SLOT_ORDER = {6, 7, 3, 5, 4, 0, 1, 2};
    public double cooldown = 3.0;
    public int cursor;
    public double elapsed;

    public boolean tick(double delta, boolean climbing) {
        cooldown -= delta;
        if (cooldown > 0) {
            return false;
        }
        // While climbing, firing also waits until elapsed, summed only after the cooldown ends,
        // reaches 16.
        if (climbing) {
            elapsed += delta;
            if (elapsed < 16.0) {
                return false;
            }
        }
        reset();
        return true;
    }

    public int nextSlot() {
        int slot = SLOT_ORDER[cursor];
        cursor = (cursor + 1) % SLOT_ORDER.length;
        return slot;
    }

    public void reset() {
        cooldown = 8.0;
        elapsed = 0.0;
    }
}
