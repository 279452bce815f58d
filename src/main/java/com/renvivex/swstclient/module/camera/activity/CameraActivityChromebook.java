package com.renvivex.swstclient.module.camera.activity;

/**
 * The camera screen on ChromeOS: the same screen in its own task and window (the manifest gives
 * it a resizable window); CameraActivity itself leaves out what a Chromebook lacks (flashlight,
 * device orientation, releasing the camera when hidden).
 */
public class CameraActivityChromebook extends CameraActivity {
}
