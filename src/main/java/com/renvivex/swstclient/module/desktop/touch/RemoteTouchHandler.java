package com.renvivex.swstclient.module.desktop.touch;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.params.SizeParams;
import com.renvivex.swstclient.module.desktop.decoder.BackgroundMediaCodecDecoder;

/**
 * Turns touches on the remote picture into the mouse controller's pointer actions: down, move and
 * up of the left button at the touched point of the decoded picture. The point is taken inside the
 * render area (where the picture is drawn) and scaled to the picture's size; moves shorter than
 * the touch slop are not sent.
 */
public class RemoteTouchHandler {

    private final int touchSlop;
    private BackgroundMediaCodecDecoder.OutputInfo outputInfo;
    private final Rect renderArea = new Rect();
    private float lastX;
    private float lastY;

    public RemoteTouchHandler(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOutputInfo(BackgroundMediaCodecDecoder.OutputInfo outputInfo) {
        this.outputInfo = outputInfo;
    }

    public void setRenderArea(Rect area) {
        renderArea.set(area);
    }

    /**
     * Returns false for a touch it does not send: before the picture's size or the render area is
     * known, or an action other than down, move, up and cancel.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // Read once, so one touch uses one picture size throughout.
        BackgroundMediaCodecDecoder.OutputInfo info = outputInfo;
        if (info == null || info.getWidth() <= 0 || info.getHeight() <= 0 || renderArea.isEmpty()) {
            return false;
        }
        String action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = "MouseControllerLogic.action_left_down";
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the last point sent, not from the down point. Down
                // and up are always sent.
                if (Math.hypot(event.getX() - lastX, event.getY() - lastY) < touchSlop) {
                    return true;
                }
                action = "MouseControllerLogic.action_move";
                break;
            case MotionEvent.ACTION_UP:
            // Cancel also releases the left button, so the remote button is not left down.
            case MotionEvent.ACTION_CANCEL:
                action = "MouseControllerLogic.action_left_up";
                break;
            default:
                return false;
        }
        lastX = event.getX();
        lastY = event.getY();
        // Example: with the area's left at 100 and width 800, and the picture 1920 wide, x 500
        // maps to 960. A touch outside the area maps outside 0..width.
        float x = (event.getX() - renderArea.left) * info.getWidth() / renderArea.width();
        float y = (event.getY() - renderArea.top) * info.getHeight() / renderArea.height();
        ActionRequest<SizeParams> request = new ActionRequest<>(action);
        request.setParams(new SizeParams(x, y, new Point(info.getWidth(), info.getHeight())));
        EventBus.getInstance().post(request);
        return true;
    }
}
