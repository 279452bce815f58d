package com.renvivex.swstclient.module.desktop.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The annotation pen's colour: one of a fixed ring of colours, stepped through in order.
 */
public class ColorState {

    public enum State {
        RED(0xFFE53935),
        YELLOW(0xFFFDD835),
        GREEN(0xFF43A047),
        BLUE(0xFF1E88E5);

        private static final int ICON_DP = 24;

        private final int color;

        State(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        /**
         * The pen's icon: a dot of this colour.
         */
        public Drawable getDrawable(Context context) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            // Converts dp to pixels, truncated: at density 2.0 this gives 48 px.
            int size = (int) (ICON_DP * context.getResources().getDisplayMetrics().density);
            dot.setSize(size, size);
            return dot;
        }
    }

    /**
     * Starts at the first constant. The enum's order is the ring's order, so reordering it changes
     * both the start and the stepping.
     */
    private State currentState = State.values()[0];

    public void reset() {
        currentState = State.values()[0];
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Selects the state of this colour; a colour outside the ring leaves the state as it was.
     */
    public void selectColor(int color) {
        for (State state : State.values()) {
            // Compares full ARGB ints, so the alpha must be 0xFF to match.
            if (state.color == color) {
                currentState = state;
                return;
            }
        }
    }

    /**
     * Steps to the next colour, from the last back to the first.
     */
    public void nextColor() {
        State[] states = State.values();
        // Wraps around: BLUE (ordinal 3) gives (3 + 1) % 4 = 0, which is RED.
        currentState = states[(currentState.ordinal() + 1) % states.length];
    }
}
