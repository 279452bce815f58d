/*
 * Mirrors a MediaProjection onto a virtual display and feeds the frames to a video encoder, either
 * straight into the encoder's input surface or through a draw task that renders a SurfaceTexture
 * into FrameSession targets. The constructor builds the encoder and draw task; startCapture leads
 * to onStarted, which creates the virtual display and the primary and secondary sessions. Size,
 * quality and key-frame failures go through refreshSessions, which detaches the primary session
 * and asks the encoder to restart; onEncoderRestarted then resizes the display and re-attaches the
 * session. The display, its input surface and both sessions are shared state that onStopped,
 * onEncoderReleased and stopCapture tear down.
 */
package com.renvivex.libscreencamera.recorders;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import com.renvivex.libscreencamera.MediaCodecInitException;
import com.renvivex.libscreencamera.base.BaseRecorder;
import com.renvivex.libscreencamera.utils.LogDispatcher;
import com.renvivex.log.loglib.XLog;

import java.util.HashMap;

import render.FrameSession;
import render.VideoSize;

public class ScreenRecorder extends BaseRecorder {

  private static final String TAG = "com.renvivex.libscreencamera." + ScreenRecorder.class.getSimpleName();
  /**
   * Density passed both when the virtual display is created and on every resize in
   * onEncoderRestarted.
   */
  private static final int VIRTUAL_DISPLAY_DENSITY = 1;
  public static final int DEFAULT_MAX_SIZE = 1080;
  /**
   * Surface the virtual display currently renders into: the encoder's input surface without the GL
   * thread, otherwise a Surface wrapping the draw task's SurfaceTexture; released when replaced
   * and in onStopped.
   */
  private Surface inputSurface;

  private VirtualDisplay virtualDisplay;
  private MediaProjection mediaProjection;

  /**
   * Target that renders into the encoder's input surface; created in onStarted and nulled by
   * stopCapture, so pause, resume and rotation calls do nothing once stopped.
   */
  private FrameSession primarySession;
  /**
   * Second draw-task target, created disabled and deferred and sized to the draw task in display
   * orientation.
   */
  private FrameSession secondarySession;


  private int rotation = Surface.ROTATION_0;
  private boolean skipFrames = false;
  private int desiredFps = DEFAULT_FPS;

  public FrameSession getPrimarySession() {
    return primarySession;
  }

  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight) throws MediaCodecInitException {
    this(projection, localWidth, localHeight, remoteWidth, remoteHeight, DEFAULT_MAX_SIZE);
  }

  /**
   * Uses no encoder options, frame-rate control on, bitrate factor 3.0, the hardware encoder and
   * the default fps.
   */
  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight, int maxSize) throws MediaCodecInitException {
    this(
            projection,
            localWidth,
            localHeight,
            remoteWidth,
            remoteHeight,
            maxSize,
            null,
            true, 3.0F,
            true,
            DEFAULT_FPS
    );
  }

  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight, HashMap<String, Integer> encoderOptions) throws MediaCodecInitException {
    this(
            projection,
            localWidth,
            localHeight,
            remoteWidth,
            remoteHeight,
            DEFAULT_MAX_SIZE,
            encoderOptions,
            true,
            3.0F,
            true,
            DEFAULT_FPS
    );
  }

  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight, int maxSize, HashMap<String, Integer> encoderOptions, boolean controlFrameRate, float bitrateFactor, boolean useHardwareEncoder, int desiredFps) throws MediaCodecInitException {
    this(projection, localWidth, localHeight, remoteWidth, remoteHeight, maxSize, encoderOptions, controlFrameRate, bitrateFactor, useHardwareEncoder, desiredFps, 0, false);
  }

  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight, int maxSize, HashMap<String, Integer> encoderOptions, boolean controlFrameRate, float bitrateFactor, boolean useHardwareEncoder, int desiredFps, int rotation, boolean skipFrames) throws MediaCodecInitException {
    this(projection, localWidth, localHeight, remoteWidth, remoteHeight, maxSize, encoderOptions, controlFrameRate, bitrateFactor, useHardwareEncoder, desiredFps, rotation, skipFrames, false);
  }

  /**
   * Only the original-size flag is threaded through to createEncoderWithOptions here; every other
   * constructor ends in this one.
   */
  public ScreenRecorder(MediaProjection projection, int localWidth, int localHeight, int remoteWidth, int remoteHeight, int maxSize, HashMap<String, Integer> encoderOptions, boolean controlFrameRate, float bitrateFactor, boolean useHardwareEncoder, int desiredFps, int rotation, boolean skipFrames, boolean useOriginalSize) throws MediaCodecInitException {
    LogDispatcher.dispatchLog(TAG, "init ScreenRecorder" +
            " remote: " + remoteWidth + ", " + remoteHeight +
            " local:" + localWidth + ", " + localHeight +
            " useHardwareEncoder:" + useHardwareEncoder +
            " desireFps:" + desiredFps +
            " controlFrameRate: " + controlFrameRate);
    this.mediaProjection = projection;
    this.rotation = rotation;
    this.skipFrames = skipFrames;
    this.encoder = createEncoderWithOptions(new VideoSize(localWidth, localHeight), new VideoSize(remoteWidth, remoteHeight), bitrateFactor, maxSize, encoderOptions, useHardwareEncoder, useOriginalSize);
    // A null encoder means creation failed, so construction stops with MediaCodecInitException
    // before any draw task exists.
    if (encoder == null) {
      throw new MediaCodecInitException();
    }
    // The draw task works at the local size and desired fps, and reports back through this
    // recorder as its listener.
    this.drawTask = createDrawTask(localWidth, localHeight, desiredFps);
    this.drawTask.setListener(this);
    // controlFrameRate decides whether frames pass through the draw task (GL thread) or go
    // straight from the display into the encoder.
    this.useGlThread = controlFrameRate;
  }

  /**
   * Polls the encoder up to 50 times with 10 ms sleeps, so it waits about 500 ms at most and
   * returns null if no surface appeared; an interrupt is printed and the loop continues.
   */
  private Surface waitForCodecSurface() {
    Surface codecSurface = null;
    for (int i = 0; i < 50; i++) {
      codecSurface = encoder.getInputSurface();
      if (codecSurface != null) {
        break;
      }
      LogDispatcher.dispatchLog(TAG, "Can't get codec surface, try again later, current times:" + i);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return codecSurface;
  }

  /**
   * The display auto-mirrors the screen at density 1, with no callback, on the draw task's handler
   * thread.
   */
  private void setupVirtualDisplay(Surface surface, int width, int height) {
    LogDispatcher.dispatchLog(TAG, "setupVirtualDisplay: " + width + ", " + height + " mMediaProjection:" + mediaProjection);
    virtualDisplay = mediaProjection.createVirtualDisplay(TAG,
            width,
            height,
            VIRTUAL_DISPLAY_DENSITY,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            drawTask.getDrawHandler());
  }

  @Override
  public void startCapture() {
    super.startCapture();
    // Only without the GL thread does this method call onStarted and set started itself.
    if (!this.useGlThread) {
      onStarted();
      started = true;
    }
  }

  @Override
  public synchronized void stopCapture() {
    super.stopCapture();
    this.primarySession = null;
    this.secondarySession = null;
  }

  /**
   * The value is stored only when a draw task exists; otherwise the call is ignored and
   * getDesiredFps keeps the old value.
   */
  public void setDesiredFps(int desiredFps) {
    XLog.debug(TAG, "changeDesireFps desireFps:" + desiredFps);
    if (drawTask != null) {
      this.desiredFps = desiredFps;
      drawTask.setDesireFps(desiredFps);
    }
  }

  /**
   * Applies the new size to the running encoder without a restart, unlike
   * changeResolutionAndRestart, which goes through refreshSessions.
   */
  public void changeResolution(int w, int h) {
    setEncoderSize(w, h);
    this.encoder.updateResolution(w, h);
  }

  public void changeResolutionAndRestart(int w, int h) {
    setEncoderSize(w, h);
    refreshSessions();
  }

  /**
   * Detaches the display and releases the old surface before resizing, so nothing renders into a
   * released surface; the new surface is attached in onEncoderRestarted after the restart.
   */
  public void changeSize(int width, int height) {
    LogDispatcher.dispatchLog(TAG, "change rotation: " + width + ", " + height);
    if (virtualDisplay != null) {
      virtualDisplay.setSurface(null);
    }
    if (inputSurface != null) {
      inputSurface.release();
    }
    if (primarySession != null) {
      primarySession.setEnabled(false);
    }
    // The primary session stays disabled until onEncoderRestarted re-enables it.
    encoder.setSourceSize(new VideoSize(width, height));
    refreshSessions();
  }

  /**
   * The primary session only changes rotation; the secondary swaps the draw task's sides for 90
   * and 270, e.g. a 1080x1920 draw task at 90 gives a 1920x1080 secondary session.
   */
  public void changeRotation(int width, int height, int rotation) {
    LogDispatcher.dispatchLog(TAG, "change rotation: " + width + ", " + height + ", " + rotation);
    if (this.primarySession != null) {
      this.primarySession.setRotation(rotation);
    }
    if (this.secondarySession != null) {
      this.secondarySession.setRotation(rotation);
      if (rotation == 90 || rotation == 270) {
        this.secondarySession.setWidth(this.drawTask.getHeight());
        this.secondarySession.setHeight(this.drawTask.getWidth());
      } else {
        this.secondarySession.setWidth(this.drawTask.getWidth());
        this.secondarySession.setHeight(this.drawTask.getHeight());
      }
    }
  }

  public int getDesiredFps() {
    return desiredFps;
  }

  /**
   * Reports the encoded size, or 0 before an encoder exists; getWidth works the same way.
   */
  public int getHeight() {
    if (encoder != null) {
      return encoder.getEncodedSize().height;
    }
    return 0;
  }

  public int getWidth() {
    if (encoder != null) {
      return encoder.getEncodedSize().width;
    }
    return 0;
  }

  public FrameSession getSecondarySession() {
    return secondarySession;
  }

  /**
   * Pause and resume toggle only the primary session; the secondary session's flag is left as it
   * is.
   */
  public void pause() {
    if (primarySession != null) {
      primarySession.setEnabled(false);
    }
  }

  /**
   * If the codec rejects the sync-frame request with IllegalStateException, the encoder is
   * restarted instead of the exception propagating.
   */
  public void requestKeyFrame() {
    try {
      XLog.debug(TAG, "requestKeyFrame==");
      this.encoder.requestSyncFrame();
    } catch (IllegalStateException e) {
      LogDispatcher.dispatchLog(TAG, "catch exception\n " + Log.getStackTraceString(e));
      refreshSessions();
    }
  }

  /**
   * The primary session leaves the draw task before the restart so nothing renders into the old
   * encoder surface; onEncoderRestarted adds it back.
   */
  public void refreshSessions() {
    drawTask.removeTargetAsync(primarySession);
    encoder.requestRestart();
  }

  public void resume() {
    if (primarySession != null) {
      primarySession.setEnabled(true);
    }
  }

  /**
   * The quality value becomes the encoder's bitrate factor and takes effect through a restart; it
   * does nothing when there is no encoder.
   */
  public void setQuality(float quality) {
    if (this.encoder == null) {
      return;
    }
    encoder.setBitrateFactor(quality);
    refreshSessions();
  }

  /**
   * Values failing isRightAngle are ignored, and only the primary session is rotated.
   */
  public void setSessionRotation(int rotation) {
    if (!isRightAngle(rotation)) {
      return;
    }
    if (this.primarySession != null) {
      this.primarySession.setRotation(rotation);
    }
  }

  /**
   * onStopped may release the display too; nulling it here makes that second release skip.
   */
  @Override
  public void onEncoderReleased() {
    super.onEncoderReleased();
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
  }

  @Override
  public void onStopped() {
    super.onStopped();
    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
  }

  /**
   * Decides by pixel area: old 1080x1920 is 2,073,600 and a new optimal 720x1280 is 921,600, a
   * ratio of 2.25, which is above 1.6, so it returns true.
   */
  public boolean isAspectRatioChanged(int newWidth, int newHeight) {
    VideoSize oldSize = this.encoder.getEncodedSize();
    VideoSize newSize = this.encoder.computeOptimalSize(newWidth, newHeight);
    int oldVolume = oldSize.width * oldSize.height;
    int newVolume = newSize.width * newSize.height;
    return (double) Math.max(oldVolume, newVolume) / Math.min(oldVolume, newVolume) > 1.6;
  }

  /**
   * Does nothing unless the display, the draw task with its SurfaceTexture and the primary session
   * all exist, so a restart after stopCapture has cleared the sessions leaves things alone;
   * synchronized with stopCapture so the two don't interleave.
   */
  @Override
  public synchronized void onEncoderRestarted() {
    if (virtualDisplay != null && drawTask != null && drawTask.getSurfaceTexture() != null && primarySession != null) {
      virtualDisplay.resize(encoder.getSourceSize().width, encoder.getSourceSize().height, VIRTUAL_DISPLAY_DENSITY);
      drawTask.resize(encoder.getSourceSize().width, encoder.getSourceSize().height);
      // A fresh Surface is needed because changeSize released the previous one; after any other
      // restart the previous one is still set on the display, and is released once replaced.
      Surface previousSurface = inputSurface;
      inputSurface = new Surface(this.drawTask.getSurfaceTexture());
      virtualDisplay.setSurface(inputSurface);
      if (previousSurface != null) {
        previousSurface.release();
      }
      // The session is pointed at the encoder's current input surface, then added and awaited so
      // it is a draw-task target before updateSize runs.
      primarySession.setInputSurface(this.encoder.getInputSurface());
      primarySession.setEnabled(true);
      drawTask.addTargetAndWait(primarySession);
      updateSize();
    }
  }

  @Override
  public void onStarted() {
    // A draw task with zero width skips all setup and reports error 8, but super.onStarted still
    // runs.
    if (this.drawTask.getWidth() != 0) {
      Surface codecSurface;
      try {
        // Without the GL thread the display draws straight into the encoder surface at the encoded
        // size; with it, into the draw task's texture at the draw task's size.
        if (!this.useGlThread) {
          codecSurface = waitForCodecSurface();
          inputSurface = codecSurface;
          setupVirtualDisplay(codecSurface, this.encoder.getEncodedSize().width, this.encoder.getEncodedSize().height);
        } else {
          Surface surface = new Surface(drawTask.getSurfaceTexture());
          inputSurface = surface;
          setupVirtualDisplay(surface, this.drawTask.getWidth(), this.drawTask.getHeight());
        }
      } catch (Exception e) {
        e.printStackTrace();
        stopCapture();
        reportError(7, "create virtual display error: " + e);
        return;
      }

      primarySession = new FrameSession();
      // The session always targets the encoder's input surface; without the GL thread this is the
      // same surface the display writes to.
      primarySession.setInputSurface(waitForCodecSurface());
      LogDispatcher.dispatchLog(TAG, "onTaskStart:" + primarySession.getDescription());
      primarySession.setRotation(rotation);
      primarySession.setWidth(this.encoder.getEncodedSize().width);
      primarySession.setHeight(this.encoder.getEncodedSize().height);
      // With skipFrames set the session starts out not accepting frames.
      primarySession.setAccepting(!skipFrames);
      primarySession.setEnabled(true);
      primarySession.setRecorder(this);
      drawTask.addTargetAsync(primarySession);

      // Sized exactly as changeRotation sizes it, so the two must keep the same width and height
      // swap rule.
      secondarySession = new FrameSession();
      secondarySession.setRotation(rotation);
      secondarySession.setEnabled(false);
      secondarySession.setRecorder(this);
      if (rotation == 90 || rotation == 270) {
        secondarySession.setWidth(this.drawTask.getHeight());
        secondarySession.setHeight(this.drawTask.getWidth());
      } else {
        secondarySession.setWidth(this.drawTask.getWidth());
        secondarySession.setHeight(this.drawTask.getHeight());
      }
      secondarySession.setDeferred(true);
      this.drawTask.addTargetAsync(secondarySession);
      // Runs after both targets are queued on the draw task.
      flushEncoder();
    } else {
      reportError(8, "surface width is 0");
    }
    super.onStarted();
  }

}
