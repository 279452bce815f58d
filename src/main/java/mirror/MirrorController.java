package mirror;

import android.media.projection.MediaProjection;
import android.view.View;
import android.widget.TextView;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.params.DpConverter;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.screen.R;
import com.renvivex.swstclient.module.screen.helper.ScreenMirrorController;

import app.AppContext;
import callback.ScreenActionCallback;

/**
 * The mirror panel: its button starts mirroring, withdraws a start that waits for the receiver,
 * and stops mirroring, and it shows which of these it offers. The stream is a
 * ScreenMirrorController, started with the last stream parameters the receiver gave.
 */
public class MirrorController {

    private static final String TAG = "MirrorController";
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING = 1;
    private static final int STATE_MIRRORING = 2;

    public interface Listener {
        void onMirrorStopped();

        void onMirrorCancelled();
    }

    private final TextView view;
    private final ScreenMirrorController streamer = new ScreenMirrorController();
    private Listener listener;
    private int state = STATE_IDLE;
    private int width;
    private int height;
    private float bitrateFactor;
    private boolean audio;
    private boolean adts;
    private int windowCount;
    private boolean fullScreen;

    public MirrorController(View view) {
        // The panel view has to be a TextView, or this cast throws.
        this.view = (TextView) view;
        view.setOnClickListener(v -> onClick());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void onClick() {
        // Idle starts a request. Waiting withdraws it locally and tells the listener. Mirroring
        // asks the listener to stop; the state stays put until clear().
        switch (state) {
            case STATE_IDLE:
                requestStart(false);
                break;
            case STATE_WAITING:
                state = STATE_IDLE;
                render();
                // A listener must be set before the button is used while waiting or mirroring.
                listener.onMirrorCancelled();
                break;
            default:
                listener.onMirrorStopped();
                break;
        }
    }

    /**
     * Hands a start to the screen-share side that the connect-mode manager holds.
     */
    private void requestStart(boolean isAsk) {
        ScreenActionCallback callback = AppContext.getConnectModeManager().getPermissionListener();
        // Without a screen-share side the state stays as it was.
        if (callback == null) {
            XLog.warn(TAG, "no screen-share side to start");
            return;
        }
        // The panel shows the withdraw label before the start is handed on.
        state = STATE_WAITING;
        render();
        callback.onStartRequest(isAsk);
    }

    private void render() {
        switch (state) {
            case STATE_WAITING:
                view.setText(R.string.mirror_cancel);
                break;
            case STATE_MIRRORING:
                // The window count fills the format argument of either stop label.
                view.setText(view.getResources().getString(fullScreen ? R.string.mirror_stop_full_screen
                        : R.string.mirror_stop, windowCount));
                break;
            default:
                view.setText(R.string.mirror_start);
                break;
        }
    }

    /**
     * Back to the start state.
     */
    public void clear() {
        // Resets only the label and state; the stream itself is not stopped here.
        state = STATE_IDLE;
        render();
    }

    /**
     * Shows the state again, as after the panel is recreated.
     */
    public void restoreState() {
        render();
    }

    /**
     * Stops the stream.
     */
    public void destroy() {
        streamer.flushRecorder();
    }

    /**
     * The receiver asks for the screen (or the user retries): a start is requested.
     */
    public void ask() {
        // Unlike startAuto, this requests a start in any state.
        requestStart(true);
    }

    /**
     * A start of its own, when the panel is free.
     */
    public void startAuto() {
        if (state == STATE_IDLE) {
            requestStart(false);
        }
    }

    public void attachProjection(MediaProjection projection) {
        streamer.setMediaProjection(projection);
    }

    /**
     * The parameters are kept so that startStreaming can start the stream again with them.
     */
    public void start(int width, int height, float bitrateFactor, boolean audio, boolean adts) {
        this.width = width;
        this.height = height;
        this.bitrateFactor = bitrateFactor;
        this.audio = audio;
        this.adts = adts;
        streamer.startScreen(width, height, bitrateFactor, audio, adts);
    }

    public void onResponseSuccess() {
        state = STATE_MIRRORING;
        render();
    }

    /**
     * The receiver shows the stream: it starts now if it has not yet.
     */
    public void startStreaming() {
        // width > 0 shows that start, changeResolution or applyStreamParams has already supplied
        // parameters.
        if (!streamer.isRunning() && width > 0) {
            streamer.startScreen(width, height, bitrateFactor, audio, adts);
        }
    }

    public void resume() {
        streamer.resume();
    }

    public void requestKeyFrame() {
        streamer.requestKeyFrame();
    }

    public void setBitrateFactor(float bitrateFactor) {
        this.bitrateFactor = bitrateFactor;
        streamer.setBitrateFactor(bitrateFactor);
    }

    public void setBitrateBps(int bitrate) {
        streamer.setBitrateBps(bitrate);
    }

    public void setDropFrameMs(int dropFrameMs) {
        streamer.setDropFrameMs(dropFrameMs);
    }

    public void changeResolution(int width, int height, float bitrateFactor) {
        this.width = width;
        this.height = height;
        this.bitrateFactor = bitrateFactor;
        streamer.changeResolution(width, height);
    }

    /**
     * The bitrate factor set earlier stays as it was.
     */
    public void applyStreamParams(DpConverter params) {
        width = params.getWidth();
        height = params.getHeight();
        streamer.applyStreamParams(width, height);
    }

    /**
     * The screen turned: the stream takes the screen's new aspect (width / height).
     */
    public void applyRotation(int rotation, float aspect) {
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getRealScreenHeight();
        int longSide = Math.max(screenWidth, screenHeight);
        int shortSide = Math.min(screenWidth, screenHeight);
        XLog.info(TAG, "rotation " + rotation);
        // Orientation comes from the aspect alone; rotation is only logged. For example, a
        // 1080x2400 screen gives 2400x1080 at aspect 1.78 and 1080x2400 at aspect 0.5.
        if (aspect >= 1) {
            streamer.adjustResolution(longSide, shortSide);
        } else {
            streamer.adjustResolution(shortSide, longSide);
        }
    }

    /**
     * Sound follows whether the captured content is visible.
     */
    public void setCapturedVisible(boolean visible) {
        streamer.setAudioCaptureActive(visible);
    }

    public void setWindowCount(int count) {
        windowCount = count;
        render();
    }

    public void setGrabReport(Boolean fullScreen) {
        // A null report counts as not full screen.
        this.fullScreen = Boolean.TRUE.equals(fullScreen);
        render();
    }
}
