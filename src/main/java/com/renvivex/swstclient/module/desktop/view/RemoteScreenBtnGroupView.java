/*
 * A bar on the right edge of the remote screen that holds quit, screenshot and request-control
 * buttons, plus a group of navigation key buttons: back, home, recents and annotation. Which
 * buttons show is decided by capability 31, the touch state stored in the desktop service config
 * (values 1 and 3 count as remote control), and the config's list of supported keys. The buttons
 * carry tags, either action strings or key codes stored under R.id.remote_key_code, for the
 * listeners the caller installs. The requestingControl flag and the touch state decide whether the
 * request-control button is enabled. refreshButtons works out visibility first and enablement
 * second.
 */
package com.renvivex.swstclient.module.desktop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.easiair.protocol.remotecontrol.ScreenControlResponse;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.desktop.R;

import app.AppContext;

public class RemoteScreenBtnGroupView extends FrameLayout {

    private static final String TAG = "RemoteScreenBtnGroupView";

    private Context context;

    private ImageButton quitButton;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageButton recentsButton;
    private ImageButton annotationButton;
    private ImageButton screenshotButton;
    private ImageButton requestControlButton;
    private LinearLayoutCompat navigationButtonsGroup;
    private View dividerView;

    /**
     * Pixel width of the bar, read from the image_viewer_tools_bar_height dimension and reused as
     * the layout width.
     */
    private int viewWidth;

    /**
     * True while a control request is pending. While it is set, the request-control button is
     * disabled even if it is visible.
     */
    private boolean requestingControl = false;

    public RemoteScreenBtnGroupView(Context context) {
        this(context, null);
    }

    public RemoteScreenBtnGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteScreenBtnGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Reads the shared config on every call, so the result follows any later setTouchState.
     */
    private boolean isRemoteControlMode() {
        int mode = AppContext.getDesktopService().getConfig().getTouchState();
        return mode == 1 || mode == 3;
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.remote_screen_tool_btn_group_layout, this);
        viewWidth = getResources().getDimensionPixelSize(R.dimen.image_viewer_tools_bar_height);
        // These params assume a RelativeLayout parent: fixed width, full parent height, aligned to
        // the right.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams(layoutParams);
        bindViews();
    }

    private void bindViews() {
        quitButton = findViewById(R.id.link_remote_control_tool_quit);
        backButton = findViewById(R.id.link_remote_control_tool_back);
        homeButton = findViewById(R.id.link_remote_control_tool_home);
        recentsButton = findViewById(R.id.link_remote_control_tool_recents);
        annotationButton = findViewById(R.id.link_remote_control_tool_annotation);
        screenshotButton = findViewById(R.id.link_remote_control_tool_screenshot);
        requestControlButton = findViewById(R.id.link_remote_control_tool_request_control);
        navigationButtonsGroup = findViewById(R.id.navigation_buttons_group);
        dividerView = findViewById(R.id.link_remote_control_tool_divider);
        // Action buttons get plain string tags, and navigation buttons get their protocol key code
        // under a keyed tag, so one shared listener can tell them apart.
        quitButton.setTag("RemoteDesktopLogic.quit");
        backButton.setTag(R.id.remote_key_code, Integer.valueOf(ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_BACK));
        homeButton.setTag(R.id.remote_key_code, Integer.valueOf(ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_HOME));
        recentsButton.setTag(R.id.remote_key_code, Integer.valueOf(ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_RECENTS));
        annotationButton.setTag(R.id.remote_key_code, Integer.valueOf(ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_ANNOTATION));
        screenshotButton.setTag("RemoteDesktopLogic.screenshot");
        requestControlButton.setTag("RemoteDesktopLogic.request_control");
        // Runs during construction, so AppContext's desktop service and capabilities must already
        // be available when this view is created.
        refreshButtons();
    }

    private boolean supportsRemoteKey() {
        // Without capability 31, the navigation group and the request-control button stay hidden
        // whatever the touch state is.
        return AppContext.getCapabilities().isSupported(31);
    }

    private void updateRequestControlButton() {
        // Acts only when the button is visible, so it must run after visibility has been updated.
        // A hidden button keeps its previous enabled state.
        if (requestControlButton != null && requestControlButton.getVisibility() == VISIBLE) {
            boolean enable = !isRemoteControlMode() && !requestingControl;
            requestControlButton.setEnabled(enable);
        }
    }

    /**
     * Covers the divider and screenshot button as well as the four key buttons. Quit and
     * request-control are not touched.
     */
    private void setAllNavigationButtonsVisibility(int visibility) {
        if (homeButton != null) homeButton.setVisibility(visibility);
        if (backButton != null) backButton.setVisibility(visibility);
        if (recentsButton != null) recentsButton.setVisibility(visibility);
        if (annotationButton != null) annotationButton.setVisibility(visibility);
        if (dividerView != null) dividerView.setVisibility(visibility);
        if (screenshotButton != null) screenshotButton.setVisibility(visibility);
    }

    public void refreshStates() {
        XLog.debug(TAG, "Force refreshing button states");
        refreshButtons();
    }

    public boolean isRequestingControl() {
        return requestingControl;
    }

    /**
     * There are three outcomes: an old receiver shows only screenshot and quit, a non-control
     * touch state shows the request-control button, and remote control mode shows the navigation
     * keys filtered by the supported key list.
     */
    public void updateButtonVisibility() {
        if (!supportsRemoteKey()) {
            XLog.debug(TAG, "Old protocol version detected: receiver does not support remote key control");
            if (navigationButtonsGroup != null) navigationButtonsGroup.setVisibility(GONE);
            if (requestControlButton != null) requestControlButton.setVisibility(GONE);
            if (screenshotButton != null) screenshotButton.setVisibility(VISIBLE);
            if (quitButton != null) quitButton.setVisibility(VISIBLE);
            return;
        }

        // In this branch, quit and screenshot keep whatever visibility they had before.
        if (!isRemoteControlMode()) {
            if (navigationButtonsGroup != null) navigationButtonsGroup.setVisibility(GONE);
            if (requestControlButton != null) requestControlButton.setVisibility(VISIBLE);
            return;
        }

        if (navigationButtonsGroup != null) navigationButtonsGroup.setVisibility(VISIBLE);
        if (requestControlButton != null) requestControlButton.setVisibility(GONE);

        // A null list means every navigation button is shown. An empty list leaves all key buttons
        // and the divider hidden, while screenshot and quit are still shown.
        ScreenControlResponse.SupportKey[] supportKeys = AppContext.getDesktopService().getConfig().getSupportKeys();

        // If supportKeys is null, display all buttons
        if (supportKeys == null) {
            setAllNavigationButtonsVisibility(VISIBLE);
            return;
        }

        // Hide all navigation buttons first
        setAllNavigationButtonsVisibility(GONE);

        // Parse keyCodes array to determine which buttons should be visible
        for (ScreenControlResponse.SupportKey supportKey : supportKeys) {
            // A list holding HOME and BACK shows only those two, leaving recents, annotation and
            // the divider hidden. Codes that match no case are logged and ignored, and duplicates
            // just set the same button visible again.
            int keyCode = supportKey.getKeyCode();
            String keyName = supportKey.getKeyDesc();

            XLog.debug(TAG, "Processing supportKey: keyCode=" + keyCode + ", keyName=" + keyName +
                    ", androidKeyCodeHome=3, androidKeyCodeBack=4, androidKeyCodeAppSwitch=187");

            switch (keyCode) {
                case ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_HOME:
                    XLog.debug(TAG, "Showing Home button");
                    if (homeButton != null) homeButton.setVisibility(VISIBLE);
                    break;
                case ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_BACK:
                    XLog.debug(TAG, "Showing Back button");
                    if (backButton != null) backButton.setVisibility(VISIBLE);
                    break;
                case ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_RECENTS:
                    XLog.debug(TAG, "Showing Recents button");
                    if (recentsButton != null) recentsButton.setVisibility(VISIBLE);
                    break;
                case ProtocolConstant.RemoteControl.CUSTOM_KEY_CODE_ANNOTATION:
                    XLog.debug(TAG, "Showing Annotation button");
                    if (annotationButton != null) annotationButton.setVisibility(VISIBLE);
                    break;
                default:
                    XLog.warn(TAG, "Unknown keyCode: " + keyCode + ", keyName: " + keyName);
                    break;
            }
        }

        // Control divider visibility based on annotation button visibility
        if (annotationButton != null && dividerView != null) {
            // The divider is shown only when the annotation button is visible.
            if (annotationButton.getVisibility() == VISIBLE) {
                dividerView.setVisibility(VISIBLE);
            } else {
                dividerView.setVisibility(GONE);
            }
        }

        // Always show screenshot button
        if (screenshotButton != null) screenshotButton.setVisibility(VISIBLE);

        // Also keep quit button visible
        if (quitButton != null) quitButton.setVisibility(VISIBLE);

        // Ensures request-control stays hidden in remote control mode after the helper calls
        // above.
        if (requestControlButton != null) requestControlButton.setVisibility(GONE);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Visibility has to run first, because updateRequestControlButton skips a button that is not
     * visible.
     */
    public void refreshButtons() {
        updateButtonVisibility();
        updateRequestControlButton();
    }

    /**
     * Only the action buttons get click listeners. The key buttons get a touch listener instead,
     * which receives raw touch events and can read the key code tag.
     */
    public void initOnClickListener(OnClickListener listener) {
        quitButton.setOnClickListener(listener);
        screenshotButton.setOnClickListener(listener);
        requestControlButton.setOnClickListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initOnTouchListener(OnTouchListener listener) {
        backButton.setOnTouchListener(listener);
        homeButton.setOnTouchListener(listener);
        recentsButton.setOnTouchListener(listener);
        annotationButton.setOnTouchListener(listener);
    }

    /**
     * Sets every button, including request-control, without looking at the touch state or
     * requestingControl. A later refresh or setRequestingControl can change request-control again.
     */
    public void setItemsEnable(boolean enable) {
        quitButton.setEnabled(enable);
        backButton.setEnabled(enable);
        homeButton.setEnabled(enable);
        recentsButton.setEnabled(enable);
        annotationButton.setEnabled(enable);
        screenshotButton.setEnabled(enable);
        requestControlButton.setEnabled(enable);
    }

    /**
     * Re-evaluates only the request-control button, so clearing the flag re-enables it once it is
     * visible and the touch state is not remote control.
     */
    public void setRequestingControl(boolean isRequesting) {
        this.requestingControl = isRequesting;
        updateRequestControlButton();
    }

    /**
     * Writes the value into the shared desktop config, which isRemoteControlMode and other config
     * readers see, then recomputes all buttons.
     */
    public void setScreenControlPermission(int permission) {
        AppContext.getDesktopService().getConfig().setTouchState(permission);
        refreshButtons();
    }
}
