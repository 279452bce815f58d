package com.renvivex.swstclient.module.desktop.view;

/**
 * The remote desktop screen as its presenter drives it: the annotation (mark) bar and its mode.
 */
public interface DesktopView {

    void showMark();

    void hideMark();

    void usePen(int color);

    void useEraser();
}
