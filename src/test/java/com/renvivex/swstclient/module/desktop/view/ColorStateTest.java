/*
 * Tests ColorState alone: nextColor walks State.values() in order and wraps, selectColor picks the
 * state whose colour matches exactly and otherwise keeps the current one, and reset returns to the
 * start.
 */
package com.renvivex.swstclient.module.desktop.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pen's colours step round a ring; a colour from the receiver selects its place in it.
 */
public class ColorStateTest {

    @Test
    public void cyclesThroughTheRing() {
        ColorState state = new ColorState();
        ColorState.State first = state.getCurrentState();
        ColorState.State[] ring = ColorState.State.values();
        // Starting from values()[0], step i lands on ring[i % n], so after n steps the state wraps
        // to the first.
        for (int i = 1; i <= ring.length; i++) {
            state.nextColor();
            assertEquals(ring[i % ring.length], state.getCurrentState());
        }
        assertEquals(first, state.getCurrentState());

        state.selectColor(ColorState.State.BLUE.getColor());
        assertEquals(ColorState.State.BLUE, state.getCurrentState());
        // A colour that is not in the ring leaves the state unchanged.
        state.selectColor(0xFF123456);
        assertEquals(ColorState.State.BLUE, state.getCurrentState());
        state.reset();
        assertEquals(first, state.getCurrentState());
    }
}
