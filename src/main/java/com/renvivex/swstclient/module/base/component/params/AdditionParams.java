package com.renvivex.swstclient.module.base.component.params;

import android.view.View;

/**
 * The view of a device entry and whether the added grant was sent for it.
 */
public class AdditionParams {

    private final View view;
    private final boolean normal;

    /**
     * The view belongs to the device entry the grant was about.
     */
    public AdditionParams(View view, boolean normal) {
        this.view = view;
        this.normal = normal;
    }

    public View getView() {
        return view;
    }
}
