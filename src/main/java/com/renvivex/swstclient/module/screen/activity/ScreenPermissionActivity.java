/*
 * Asks the user for screen-capture consent and, when it is granted, starts the record service
 * suited to the API level, passing on the result code and data. On denial, or if the request
 * cannot be launched, it clears ScreenHelper's permission-running flag and projection. The
 * activity finishes after the result arrives and also when it is launched again while it already
 * exists.
 */
package com.renvivex.swstclient.module.screen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.action.ScreenProjectionAction;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.screen.ScreenRecordService;
import com.renvivex.swstclient.module.screen.ScreenRecordServiceNormal;
import com.renvivex.swstclient.module.screen.helper.ScreenHelper;

public class ScreenPermissionActivity extends Activity {

    private static final String TAG = "ScreenPermissionActivity";
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * Bound to the main looper, so the delayed ChromeOS service start still runs after the
     * activity has finished.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XLog.debug(TAG,  "onCreate - starting screen permission flow");

        // If the consent screen cannot be launched, ScreenHelper state is reset before finishing,
        // so the running flag is not left set.
        try {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_SCREEN_CAPTURE);
        } catch (Exception e) {
            XLog.errorWithThrowable(TAG,  "Error in onCreate: " + e.getMessage(), e);
            ScreenHelper.getInstance().setScreenPermissionRunning(false);
            ScreenHelper.getInstance().setMediaProjection(null);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XLog.debug(TAG,  "onNewIntent called - activity already exists, finishing");
        // A repeat launch ends this instance instead of starting a second consent request.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        XLog.debug(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);

        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            if (resultCode == RESULT_OK) {
                XLog.debug(TAG, "Screen permission granted, starting record service");
                // 处理ChromeOS相关的逻辑
                if (DeviceUtils.isChromeOsBeforeR(this)) {
                    // On ChromeOS before R, the task is first asked to move back, then the service
                    // starts 500 ms later through the handler.
                    EventBus.getInstance().post(new ScreenProjectionAction<>("ScreenProjectionLogic.action_move_task_back"));
                    handler.postDelayed(() -> onPermissionResult(resultCode, data), 500);
                } else {
                    startRecordService(resultCode, data);
                }
            } else {
                XLog.warn(TAG, "Screen permission denied or cancelled");
                // Denial or cancel resets the helper so a new request can start.
                ScreenHelper.getInstance().setScreenPermissionRunning(false);
                ScreenHelper.getInstance().setMediaProjection(null); // 清除无效的MediaProjection
            }
        }

        XLog.debug(TAG, "Finishing activity");
        // Reached on every path, including unknown request codes and the ChromeOS case before the
        // delayed start has run.
        finish();
    }

    private void onPermissionResult(int resultCode, Intent data) {
        startRecordService(resultCode, data);
    }

    private void startRecordService(int resultCode, Intent data) {
        // Q and above uses startForegroundService, which relies on ScreenRecordService calling
        // startForeground before anything else; older versions start ScreenRecordServiceNormal
        // with startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, ScreenRecordService.class);
            intent.putExtra(ScreenRecordService.EXTRA_CODE, resultCode);
            intent.putExtra(ScreenRecordService.EXTRA_DATA, data);
            startForegroundService(intent);
        } else {
            Intent intent = new Intent(this, ScreenRecordServiceNormal.class);
            intent.putExtra(ScreenRecordServiceNormal.EXTRA_CODE, resultCode);
            intent.putExtra(ScreenRecordServiceNormal.EXTRA_DATA, data);
            startService(intent);
        }
    }
}
