/*
 * Subclasses hand each received Message to onStreamMessage. It returns true when it consumed the
 * message, and false otherwise, so the subclass can go on to handle the message itself. Consumed
 * messages become ActionEvents on the EventBus singleton, built by the static post helpers.
 * requestTime is only read here: it rides along with the statistics event. A single
 * encode-parameters message can fan out into several separate actions.
 */
package com.renvivex.swstclient.module.base.logic;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.screen.DesireEncodeParams;
import com.renvivex.easiair.protocol.screen.MirrorStartStatisticsMessage;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.params.DpConverter;

/**
 * The part that the logics streaming video to the receiver (screen, camera) share: the receiver's
 * stream messages become BaseVideoStreamLogic.* actions for the screen that encodes.
 */
public abstract class BaseVideoStreamLogic extends BaseComponent {

    private static final String TAG = "BaseVideoStreamLogic";

    /**
     * The result types of the receiver's answer to a stream request (screen share or camera).
     */
    public static final int RESULT_SUCCESS = 1;
    /**
     * Every failure code is negative and distinct; success alone is 1.
     */
    public static final int RESULT_DENY = -100;
    public static final int RESULT_OUT_OF_RANGE = -101;
    public static final int RESULT_NOT_ACTIVE = -102;

    /**
     * When the current stream was requested (System.currentTimeMillis()).
     */
    protected long requestTime;

    protected static void post(String action) {
        EventBus.getInstance().post(new ActionEvent<>(action));
    }

    /**
     * The int travels in arg1 and params stays null, so observers must read getArg1().
     */
    protected static void postArg(String action, int arg1) {
        ActionEvent<Object> event = new ActionEvent<>(action);
        event.setArg1(arg1);
        EventBus.getInstance().post(event);
    }

    /**
     * The frame size the receiver wants the stream at.
     */
    protected static void postChangeResolution(int width, int height) {
        // needRestart is always true here. onEncodeParams instead forwards the receiver's own
        // restart flag.
        ActionEvent<DpConverter> event = new ActionEvent<>("BaseVideoStreamLogic.action_change_resolution");
        event.setParams(new DpConverter(width, height, true));
        EventBus.getInstance().post(event);
    }

    /**
     * Handles the stream messages that all video streams share; false for any other message.
     */
    protected boolean onStreamMessage(Message message) {
        // A message matching none of the three types returns false and leaves the subclass to
        // handle it.
        if (message instanceof DesireEncodeParams) {
            onEncodeParams((DesireEncodeParams) message);
        } else if (message instanceof CloseBaseResponse) {
            XLog.info(TAG, "receiver stopped the stream, type " + ((CloseBaseResponse) message).getType());
            // The receiver's close type goes in arg1 for the screen to read.
            postArg("BaseVideoStreamLogic.action_server_exit", ((CloseBaseResponse) message).getType());
        } else if (message instanceof MirrorStartStatisticsMessage) {
            ActionEvent<MirrorStartStatisticsMessage> event = new ActionEvent<>("BaseVideoStreamLogic.action_notify_mirror_statistics");
            event.setParams((MirrorStartStatisticsMessage) message);
            // Autoboxed to a Long in obj; it is 0 if no subclass set requestTime.
            event.setObj(requestTime);
            EventBus.getInstance().post(event);
        } else {
            return false;
        }
        return true;
    }

    private void onEncodeParams(DesireEncodeParams params) {
        XLog.info(TAG, "receiver asks for " + params.getWidth() + "x" + params.getHeight() + " restart "
                + params.isNeedRestart() + ", bitrate factor " + params.getBitrateFactor() + ", bitrate "
                + params.getBitrate() + ", drop " + params.getDropFrameMs() + " ms");
        // Each setting posts only when positive, and width and height must both be. For example,
        // 1280x720, factor 0, bitrate 4000000 and drop 0 post only change_encode_parameters and
        // change_bitrate_bps. A size of 1280x0 posts no size action at all.
        if (params.getWidth() > 0 && params.getHeight() > 0) {
            ActionEvent<DpConverter> event = new ActionEvent<>("BaseVideoStreamLogic.action_change_encode_parameters");
            event.setParams(new DpConverter(params.getWidth(), params.getHeight(), params.isNeedRestart()));
            EventBus.getInstance().post(event);
        }
        if (params.getBitrateFactor() > 0) {
            ActionEvent<Object> event = new ActionEvent<>("BaseVideoStreamLogic.action_change_bitrate");
            // The factor is boxed into obj, while bitrate and drop time use arg1.
            event.setObj(params.getBitrateFactor());
            EventBus.getInstance().post(event);
        }
        if (params.getBitrate() > 0) {
            postArg("BaseVideoStreamLogic.action_change_bitrate_bps", params.getBitrate());
        }
        if (params.getDropFrameMs() > 0) {
            postArg("BaseVideoStreamLogic.action_change_drop_frame_ms", params.getDropFrameMs());
        }
    }
}
