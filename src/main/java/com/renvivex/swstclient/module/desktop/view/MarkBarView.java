/*
 * A floating mark toolbar with pen, eraser, clean and exit buttons that the user can drag up and
 * down. Each button click builds a MarkModeMessage, sends it through the app message helper as a
 * remote desktop mark state sync command, and for most clicks also records a tracking event. A
 * second click on the pen while pen mode is already active moves to the next color in a shared
 * ColorState, and that color travels in the message. Touches are watched in dispatchTouchEvent to
 * move the bar vertically, kept between the top and the shorter screen side. setPenColor and
 * selectEraser change only the local buttons and send nothing.
 */
package com.renvivex.swstclient.module.desktop.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.renvivex.easiair.protocol.ProtocolConstant.RemoteDesktop;
import com.renvivex.easiair.protocol.remotedesktop.MarkModeMessage;
import com.renvivex.swstclient.module.base.api.IMessageHelper;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.EventTracker;
import com.renvivex.swstclient.module.desktop.R;

import app.AppContext;

public class MarkBarView extends FrameLayout implements View.OnClickListener {

  private static final String TAG = "MarkBarView";
  private IMessageHelper messageHelper;
  private ColorState colorState;
  private Context context;
  private RadioButton penButton;
  /**
   * Holds the layout id of the pen or eraser button and starts at the pen. Clean and exit clicks
   * leave it unchanged, and onClick reads it to decide whether a pen click re-enters pen mode or
   * cycles the color.
   */
  private int currentModeId;
  private RadioGroup modeRadioGroup;
  protected View rootView;

  public MarkBarView(@NonNull Context context) {
    super(context);
    currentModeId = R.id.mark_btn_pen;
    this.context = context;
    this.colorState = new ColorState();

    // With attachToRoot set to true, inflate returns the root it was given, so rootView refers to
    // this view itself.
    rootView = LayoutInflater.from(context).inflate(R.layout.mark_bar_layout, this, true);
    modeRadioGroup = rootView.findViewById(R.id.mark_radio_group);
    penButton = rootView.findViewById(R.id.mark_btn_pen);
    penButton.setOnClickListener(this);
    View eraserButton = rootView.findViewById(R.id.mark_btn_eraser);
    eraserButton.setOnClickListener(this);
    View cleanButton = rootView.findViewById(R.id.mark_btn_clean);
    cleanButton.setOnClickListener(this);
    rootView.findViewById(R.id.mark_btn_exit).setOnClickListener(this);

    measureContent();
    messageHelper = AppContext.getMessageHelper();
    // The lower bound for dragging is the shorter screen side, for example 1080 on a 2340 by 1080
    // screen, whatever the orientation.
    maxHeight = Math.min(DeviceUtils.getCachedScreenWidth(), DeviceUtils.getCachedScreenHeight());
  }

  /**
   * Measures with no limit on either axis, so the bar gets its natural size and its measured width
   * and height can be read right after construction.
   */
  private void measureContent() {
    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    measure(widthSpec, heightSpec);
  }

  // mode: 0 pen, 1 eraser, 2 clean, 3 exit
  private void reportAction(byte mode, String color) {
    // Only the pen event carries a parameter, the color state name; the other modes are tracked by
    // event name alone.
    if (mode == MarkModeMessage.MODE_ERASER) {
      EventTracker.track("client_desktop_mark_eraser");
    } else if (mode == MarkModeMessage.MODE_CLEAN) {
      EventTracker.track("client_desktop_mark_clean");
    } else if (mode == MarkModeMessage.MODE_PEN) {
      EventTracker.trackEventParam("client_desktop_mark_pen", "color", color);
    } else if (mode == MarkModeMessage.MODE_EXIT) {
      EventTracker.track("client_desktop_mark_exit");
    }
  }

  //TouchArea
  private float downRawY;
  /**
   * Taken at ACTION_DOWN so that later moves are measured from where the finger started, not from
   * the previous event.
   */
  private float downViewY;
  private int maxHeight;


  private void recordTouchDown(MotionEvent event) {
    downRawY = event.getRawY();
    downViewY = getY();
  }

  /**
   * If the finger goes down at raw Y 500 with the view at Y 200, then moves to raw Y 560, the
   * target is 260 before clamping, and it is truncated to an int before setY.
   */
  private void moveByTouch(MotionEvent event) {
    float dy = event.getRawY() - downRawY;
    float targetY = this.downViewY + dy;
    targetY = clampY(targetY);
    setY((int) targetY);
  }

  /**
   * Resets the color state and passes its color to setPenColor, which also checks the pen button
   * again without sending a message.
   */
  private void restoreColor() {
    colorState.reset();
    setPenColor(colorState.getCurrentState().getColor());
  }

  /**
   * Non-pen modes are sent with color 0. Every message goes out with the same command type and
   * command.
   */
  private void sendMarkMode(byte mode, int color) {
    MarkModeMessage data = new MarkModeMessage();
    data.setMode(mode);
    data.setPenColor(color);
    messageHelper.sendMessage((byte) RemoteDesktop.COMMAND_TYPE_REMOTE_DESKTOP, (byte) RemoteDesktop.COMMAND_R2C_MARK_STATE_SYNC, data);
  }


  //Control
  public void attachTo(ViewGroup container) {
    // Inside a RelativeLayout the bar is pinned to the right edge and centered vertically. Any
    // other container adds it with default layout params.
    if (container instanceof RelativeLayout) {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      container.addView(this, layoutParams);
    } else {
      container.addView(this);
    }
    attached = true;
  }

  /**
   * The color is reset before removal, so the next attach starts in pen mode with the initial
   * color.
   */
  public void detachFrom(ViewGroup container) {
    restoreColor();
    container.removeView(this);
    attached = false;
  }

  /**
   * Changes only the UI and sends nothing. Because currentModeId is now the eraser, the next pen
   * click sends pen mode rather than cycling the color.
   */
  public void selectEraser() {
    currentModeId = R.id.mark_btn_eraser;
    modeRadioGroup.check(currentModeId);
  }

  /**
   * Shows the chosen color in the pen icon and label, and makes pen the current mode, so a later
   * pen click cycles from this color.
   */
  public void setPenColor(int color) {
    currentModeId = R.id.mark_btn_pen;
    colorState.selectColor(color);
    ColorState.State state = this.colorState.getCurrentState();
    Drawable drawable = state.getDrawable(this.context);
    penButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    penButton.setTextColor(color);
    modeRadioGroup.check(currentModeId);
  }

  //State
  private boolean attached = false;

  public boolean isAttached() {
    return attached;
  }

  //Event
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    switch (action) {
      // super is always called and its result returned, so child buttons still get their clicks.
      // Dragging does not consume the event.
      case MotionEvent.ACTION_DOWN: {
        recordTouchDown(event);
      }
      break;
      case MotionEvent.ACTION_MOVE:
      // ACTION_UP also moves the bar, which places it at the final finger position.
      case MotionEvent.ACTION_UP: {
        moveByTouch(event);
      }
      break;
    }
    return super.dispatchTouchEvent(event);
  }


  /**
   * With maxHeight 1080 and a height of 400, maxY is 680: a y of -20 becomes 0 and 900 becomes
   * 680. If the view is taller than maxHeight, maxY is negative and the result is always 0.
   */
  protected float clampY(float y) {
    float minY = 0;
    float maxY = maxHeight - getHeight();
    float targetY = Math.max(minY, Math.min(y, maxY));
    return targetY;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    Log.d(TAG, "onClick:" + id);
    if (id == R.id.mark_btn_pen) {
      // Coming back from the eraser, the current color is sent again without a tracking event.
      // Only a repeat click in pen mode advances the color and is tracked.
      if (currentModeId != R.id.mark_btn_pen) {
        currentModeId = R.id.mark_btn_pen;
        sendMarkMode(MarkModeMessage.MODE_PEN, colorState.getCurrentState().getColor());
      } else {
        colorState.nextColor();
        ColorState.State state = this.colorState.getCurrentState();
        Drawable drawable = state.getDrawable(this.context);
        penButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        penButton.setTextColor(state.getColor());
        sendMarkMode(MarkModeMessage.MODE_PEN, state.getColor());
        reportAction(MarkModeMessage.MODE_PEN, state.name());
      }
    } else if (id == R.id.mark_btn_exit) {
      // Exit and clean leave currentModeId as it is, so the pen or eraser selection survives them.
      sendMarkMode(MarkModeMessage.MODE_EXIT, 0);
      reportAction(MarkModeMessage.MODE_EXIT, "");
    } else if (id == R.id.mark_btn_eraser) {
      currentModeId = R.id.mark_btn_eraser;
      sendMarkMode(MarkModeMessage.MODE_ERASER, 0);
      reportAction(MarkModeMessage.MODE_ERASER, "");
    } else if (id == R.id.mark_btn_clean) {
      sendMarkMode(MarkModeMessage.MODE_CLEAN, 0);
      reportAction(MarkModeMessage.MODE_CLEAN, "");
    }
  }
}
