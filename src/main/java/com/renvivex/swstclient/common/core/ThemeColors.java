/*
 * Holds the resource ids of the theme's active and background colours as constants.
 */
package com.renvivex.swstclient.common.core;

import com.renvivex.swstclient.R;

/**
 * The theme's colour resources.
 */
public class ThemeColors {

    public static final class Colors {
        public static final int ACTIVE = R.color.theme_active;
        public static final int BACKGROUND = R.color.theme_background;
    }
}
