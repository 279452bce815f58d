package com.renvivex.swstclient.module.base.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Adds and removes a screen's fragments at once, so that a switch seen right after is already in
 * place.
 */
public class FragmentUtil {

    public static void addFragment(int containerId, FragmentManager fragmentManager, Fragment fragment) {
        // The isAdded check avoids adding a fragment twice, which throws. commitNow applies the
        // change before returning.
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().add(containerId, fragment).commitNow();
        }
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitNow();
        }
    }
}
