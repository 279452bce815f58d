/*
 * Turns touches on a touch area and taps on key buttons into named ActionRequest events on the
 * shared EventBus, all carrying the MouseControllerLogic. prefix. A MouseControllerLogic is
 * registered for the screen's lifetime. onCreate reads the pattern and mode from the starting
 * intent, builds the views, registers the logic and then posts the start request carrying the
 * mode. registerObserver adds a subscription for the logic's replies, which update the status line
 * or close the screen. On every touch, the current pattern decides whether the event goes to the
 * GestureDetector alone or through onScreenTouch first; finishWithResult posts the stop request
 * and hands the pattern back.
 */
package com.renvivex.swstclient.module.controller.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionRequest;
import com.renvivex.swstclient.module.base.component.params.SizeParams;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.controller.R;
import com.renvivex.swstclient.module.controller.logic.MouseControllerLogic;

/**
 * The remote controller: the phone as the receiver's mouse, keyboard and remote keys. The menu
 * opens it with the touch pattern (key_pattern) and the control mode (key_mode, sent as the
 * request type); leaving returns the pattern last chosen.
 * <p>
 * Pattern 1 (touchpad) moves the receiver's pointer by the finger's offset: a tap clicks, a double
 * tap double-clicks, a long press right-clicks. Pattern 2 (touch screen) maps the touch area onto
 * the receiver's screen: the finger presses, drags and releases the left button where it is. Two
 * fingers scroll in both patterns.
 */
public class ControllerActivity extends BaseActivity {

    /**
     * Used both ways: onCreate reads it to pick the starting pattern, and finishWithResult writes
     * it into the result.
     */
    public static final String EXTRA_PATTERN = "key_pattern";
    /**
     * Holds the control mode, which onCreate forwards unchanged as the start request's value.
     */
    public static final String EXTRA_MODE = "key_mode";
    /**
     * These are the only two pattern values. The touch listener and the label treat any value
     * other than PATTERN_TOUCHPAD as the touch screen pattern.
     */
    public static final int PATTERN_TOUCHPAD = 1;
    public static final int PATTERN_SCREEN = 2;

    /**
     * Prepended to every action posted or observed here, so a posted action reads e.g.
     * MouseControllerLogic.action_start_request, and observers match on that full string.
     */
    private static final String PREFIX = "MouseControllerLogic.";

    private MouseControllerLogic controllerLogic;
    /**
     * Read on every touch event, so a toggle takes effect from the next event, even in the middle
     * of a gesture.
     */
    private int pattern;
    private TextView statusView;
    private Button patternButton;
    private View touchArea;
    private EditText textInput;
    /**
     * One detector serves both patterns; in the touch screen pattern onScreenTouch still feeds it
     * every event so two-finger scrolls are recognised.
     */
    private GestureDetector touchpadDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);
        // Defaults to the touchpad when the caller gives no pattern.
        pattern = getIntent().getIntExtra(EXTRA_PATTERN, PATTERN_TOUCHPAD);
        // The views exist before the start request is posted, so the replies have a status line to
        // update.
        initViews();

        controllerLogic = new MouseControllerLogic();
        controllerLogic.registerObserver();
        // The mode defaults to 1 when the caller sets no mode extra.
        EventBus.getInstance().post(new ActionRequest<>(PREFIX + "action_start_request",
                getIntent().getIntExtra(EXTRA_MODE, 1)));
    }

    @Override
    protected void onDestroy() {
        // Only unregisters the logic; the stop request is posted by finishWithResult before
        // finish, while the logic is still registered.
        controllerLogic.removeObserver();
        super.onDestroy();
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.controller_top_bar);
    }

    @Override
    protected boolean isInPlayMode() {
        return true;
    }

    @Override
    protected void onExitKeyPressed() {
        // The exit key leaves the same way as the back button: stop request, pattern result,
        // finish.
        finishWithResult();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        // Subscribes to the five replies that onControlResult handles; the subscription is kept in
        // the base class's disposables.
        disposables.add(EventBus.observe(ActionRequest.class,
                PREFIX + "action_control_success", PREFIX + "action_server_deny",
                PREFIX + "action_control_out_of_range", PREFIX + "action_control_failed",
                PREFIX + "action_server_exit").subscribe(this::onControlResult));
    }

    private void onControlResult(ActionRequest<?> result) {
        switch (result.getAction()) {
            case PREFIX + "action_control_success":
                statusView.setText(R.string.controller_connected);
                break;
            case PREFIX + "action_server_deny":
                statusView.setText(R.string.controller_denied);
                break;
            case PREFIX + "action_control_out_of_range":
                statusView.setText(R.string.controller_out_of_range);
                break;
            case PREFIX + "action_control_failed":
                // A failure brings its own text in the request's second argument rather than a
                // fixed resource.
                statusView.setText(result.getArg2());
                break;
            case PREFIX + "action_server_exit":
                ToastUtils.show(this, R.string.controller_exit);
                // Closes the screen the same way as the back button, which also posts a stop
                // request.
                finishWithResult();
                break;
        }
    }

    private void initViews() {
        statusView = findViewById(R.id.controller_status);
        patternButton = findViewById(R.id.controller_pattern);
        touchArea = findViewById(R.id.controller_touch_area);
        textInput = findViewById(R.id.controller_text_input);
        // Sets the label from the pattern the caller chose, before any toggle.
        showPattern();

        findViewById(R.id.controller_back).setOnClickListener(v -> finishWithResult());
        patternButton.setOnClickListener(v -> {
            // Flips between the two patterns without posting anything; only how later touches are
            // read and the returned result change.
            pattern = pattern == PATTERN_TOUCHPAD ? PATTERN_SCREEN : PATTERN_TOUCHPAD;
            showPattern();
        });
        findViewById(R.id.controller_send).setOnClickListener(v -> sendText());
        // Backspace is posted with no value, unlike the keys bound below.
        findViewById(R.id.controller_backspace).setOnClickListener(
                v -> EventBus.getInstance().post(new ActionRequest<>(PREFIX + "action_send_backspace")));

        // Each key posts its action with a fixed int: D-pad key codes for direction, +1 or -1 for
        // volume, and the protocol's custom codes for back, home and recents.
        bindKey(R.id.controller_up, "action_direction", KeyEvent.KEYCODE_DPAD_UP);
        bindKey(R.id.controller_down, "action_direction", KeyEvent.KEYCODE_DPAD_DOWN);
        bindKey(R.id.controller_left, "action_direction", KeyEvent.KEYCODE_DPAD_LEFT);
        bindKey(R.id.controller_right, "action_direction", KeyEvent.KEYCODE_DPAD_RIGHT);
        bindKey(R.id.controller_ok, "action_direction", KeyEvent.KEYCODE_DPAD_CENTER);
        bindKey(R.id.controller_volume_up, "action_volume", 1);
        bindKey(R.id.controller_volume_down, "action_volume", -1);
        bindKey(R.id.controller_key_back, "action_function", ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_BACK);
        bindKey(R.id.controller_key_home, "action_function", ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_HOME);
        bindKey(R.id.controller_key_recents, "action_function", ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_RECENTS);

        touchpadDetector = new GestureDetector(this, new TouchpadListener());
        // The return value tells the view whether the event was consumed; in the touchpad pattern
        // it is the detector's own answer.
        touchArea.setOnTouchListener((v, event) ->
                pattern == PATTERN_TOUCHPAD ? touchpadDetector.onTouchEvent(event) : onScreenTouch(event));
    }

    private void showPattern() {
        patternButton.setText(pattern == PATTERN_TOUCHPAD
                ? R.string.controller_pattern_touchpad : R.string.controller_pattern_screen);
    }

    private void bindKey(int viewId, String action, int value) {
        // For example, controller_volume_up posts MouseControllerLogic.action_volume with the
        // value 1.
        findViewById(viewId).setOnClickListener(
                v -> EventBus.getInstance().post(new ActionRequest<>(PREFIX + action, value)));
    }

    private void sendText() {
        String text = textInput.getText().toString();
        // Empty input posts nothing; otherwise the whole text goes in one request and the field is
        // cleared so it is not sent again.
        if (!text.isEmpty()) {
            EventBus.getInstance().post(new ActionRequest<>(PREFIX + "action_send_keyboard_string", text));
            textInput.setText("");
        }
    }

    /**
     * Touch screen pattern: one finger presses, drags and releases the left button at its place.
     */
    private boolean onScreenTouch(MotionEvent event) {
        // With two or more fingers, no button events are posted and the detector alone handles the
        // event, so its onScroll sends scroll steps.
        if (event.getPointerCount() > 1) {
            return touchpadDetector.onTouchEvent(event);
        }
        // Only down, move and up post actions; other masked actions, such as cancel, reach only
        // the detector below.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are in the touch area's own pixels; postPointer sends the area's
                // size along with them.
                postPointer("action_left_down", event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                postPointer("action_move", event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                postPointer("action_left_up", event.getX(), event.getY());
                break;
        }
        // The detector still sees single-finger events so it can follow a gesture that becomes a
        // two-finger scroll; its listener ignores taps, long presses and single-finger scrolls in
        // this pattern.
        touchpadDetector.onTouchEvent(event);
        // Always consumes the event, so the view keeps delivering the rest of the gesture.
        return true;
    }

    /**
     * Posts a pointer action at (x, y) on the touch area (or by that offset).
     */
    private void postPointer(String action, float x, float y) {
        // In onScroll, x and y are offsets rather than positions: a finger moved 12 px right gives
        // distanceX -12, so x is 12.
        postPointer(action, new SizeParams(x, y, new Point(touchArea.getWidth(), touchArea.getHeight())));
    }

    /**
     * Posts a pointer action; with no params it acts where the receiver's pointer is.
     */
    private void postPointer(String action, SizeParams params) {
        // The request has no value, only params, which may be null for clicks.
        ActionRequest<SizeParams> request = new ActionRequest<>(PREFIX + action);
        request.setParams(params);
        EventBus.getInstance().post(request);
    }

    private void finishWithResult() {
        EventBus.getInstance().post(new ActionRequest<>(PREFIX + "action_stop_request"));
        Intent intent = new Intent();
        // Returns the pattern last chosen, not the one received.
        intent.putExtra(EXTRA_PATTERN, pattern);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Most callbacks act only in the touchpad pattern; two-finger scrolls act in both patterns.
     */
    private class TouchpadListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // In the touchpad pattern the touch listener returns the detector's result, so
            // returning true on down keeps the view delivering the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Two fingers scroll; in the touch screen pattern one finger drags instead.
            if (e2.getPointerCount() > 1) {
                // Only vertical scroll is sent, with the sign flipped: a finger moving down 10 px
                // gives distanceY -10 and a scroll of 10. The x slot is 0.
                postPointer("action_mouse_scroll", 0, -distanceY);
            } else if (pattern == PATTERN_TOUCHPAD) {
                // Both offsets are negated because the detector reports last position minus
                // current position, and the pointer should follow the finger.
                postPointer("action_mouse_offset_move", -distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (pattern == PATTERN_TOUCHPAD) {
                // Uses confirmed taps, so the first tap of a double tap does not also send a
                // single click.
                postPointer("action_left_single_click", null);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (pattern == PATTERN_TOUCHPAD) {
                postPointer("action_double_click", null);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (pattern == PATTERN_TOUCHPAD) {
                // In the touch screen pattern a long hold sends no click; the left button pressed
                // by onScreenTouch simply stays down.
                postPointer("action_right_single_click", null);
            }
        }
    }
}
