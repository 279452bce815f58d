/*
 * Plays one local media item on the receiver. registerObserver routes the listed bus actions into
 * dispatch. play binds the item to the named HTTP server and restarts it; only once the server is
 * alive does it record the item and send the cast request with the phone's server port. Receiver
 * messages update the shared playback state (current item, paused flag, times and the static
 * avState) and are posted back as response actions. stopServing releases the server and clears the
 * item whenever the cast is refused, exited or fails. Pause, resume, seek and volume go to the
 * receiver unchanged, and the paused flag changes only on the receiver's reports.
 */
package com.renvivex.swstclient.module.av.logic;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.VideoCast;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.av.model.AudioInfo;
import com.renvivex.swstclient.module.av.model.MediaInfo;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.base.api.http.IHttpFactory;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.network.util.ServerPortProvider;

import app.AppContext;
import io.reactivex.functions.Consumer;

/**
 * Plays one local video or audio on the receiver: serves it on the phone's HTTP server
 * ("AVActivity/server"), from which the receiver streams it, sends the media commands, and turns
 * the receiver's media messages (arriving as AVLogic.action_receive) into AVLogic.* actions on the
 * main thread.
 */
public class AVLogic extends BaseComponent {

    private static final String TAG = "AVLogic";
    /**
     * play, exit and stopServing must all use this same key to reach the same server.
     */
    public static final String SERVER = "AVActivity/server";
    private static final String SUCCESS = "success";

    /**
     * 1 once the receiver reports that the media played to its end, 0 while it plays.
     */
    public static int avState;

    /**
     * Set only after the server is confirmed alive and cleared by stopServing; exit and the
     * receiver-side exit branch act only while it is non-null.
     */
    private MediaInfo media;
    private boolean paused;
    /**
     * Replaced by each time report. play seeds totalTime from the item's own duration until the
     * first report arrives.
     */
    private long currentTime;
    private long totalTime;
    /**
     * The default before any volume action.
     */
    private int volume = 50;

    /**
     * The item being played on the receiver, or null.
     */
    public MediaInfo getMedia() {
        return media;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * The volume last asked for (the receiver does not report its own).
     */
    public int getVolume() {
        return volume;
    }

    @Override
    public void registerObserver() {
        String[] actions = {
                "AVLogic.action_av_play", "AVLogic.action_av_pause", "AVLogic.action_av_resume",
                "AVLogic.action_av_seek", "AVLogic.action_av_volume", "AVLogic.action_av_exit",
                "AVLogic.action_get_videoinfo", "AVLogic.action_get_audioinfo", "AVLogic.action_receive"};
        // Each listed action goes through the default params consumer into dispatch; actions not
        // in this list never reach it.
        mCompositeDisposable.add(createDefaultObservable(ActionEvent.class, actions)
                .subscribe(createDefaultParamsConsumer((Consumer<ActionEvent>) this::dispatch)));
    }

    private void dispatch(ActionEvent event) {
        switch (event.getAction()) {
            case "AVLogic.action_av_play":
                play((MediaInfo) event.getObj());
                break;
            case "AVLogic.action_av_pause":
                send(VideoCast.COMMAND_ID_C2R_REQUEST_PAUSE, new Message());
                break;
            case "AVLogic.action_av_resume":
                send(VideoCast.COMMAND_ID_C2R_REQUEST_RESUME, new Message());
                break;
            case "AVLogic.action_av_seek":
                MediaProgress progress = new MediaProgress();
                // arg1 is sent as the target unchanged, and the outcome comes back as a seek
                // report.
                progress.setProgress(event.getArg1());
                send(VideoCast.COMMAND_ID_C2R_SEEK_PLAY_PROGRESS, progress);
                break;
            case "AVLogic.action_av_volume":
                // Stored before sending, so getVolume shows the requested value even if the
                // receiver does not apply it.
                volume = event.getArg1();
                MediaVolumn mediaVolume = new MediaVolumn();
                mediaVolume.setVolume(volume);
                send(VideoCast.COMMAND_ID_C2R_CHANGE_VOLUME, mediaVolume);
                break;
            case "AVLogic.action_av_exit":
                exit();
                break;
            case "AVLogic.action_get_videoinfo":
                // The answer is null unless the current item is a video, so a video screen can
                // tell whether its kind of media is the one playing; the audio case below mirrors
                // it.
                postWithObj("AVLogic.action_get_videoinfo_response", media instanceof VideoInfo ? media : null);
                break;
            case "AVLogic.action_get_audioinfo":
                postWithObj("AVLogic.action_get_audioinfo_response", media instanceof AudioInfo ? media : null);
                break;
            case "AVLogic.action_receive":
                onReceive(event.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Serves the item (in place of what was served before) and asks the receiver to play it.
     */
    private void play(MediaInfo info) {
        IHttpFactory factory = AppContext.getServiceManager();
        // The server is stopped before the new item is bound and started again afterwards.
        factory.stopServer(SERVER);
        factory.obtainServer(SERVER).bindPlayObject(info, info.getFileType());
        factory.startServer(SERVER);
        // On failure nothing of the new item is recorded, stopServing clears any earlier item, and
        // screens get action_av_failed instead of a play response.
        if (!factory.isServerAlive(SERVER)) {
            XLog.error(TAG, "HTTP server did not start for " + info.getPath());
            stopServing();
            EventBus.getInstance().post(new ActionEvent("AVLogic.action_av_failed"));
            return;
        }
        media = info;
        // Reset so that an earlier item that finished does not make the new one look finished.
        avState = 0;
        paused = false;
        currentTime = 0;
        totalTime = info.getDuration();
        MediaTransformRequest request = new MediaTransformRequest();
        // The receiver gets the file path and the phone's server port to fetch the file over HTTP,
        // along with the name, the file type (1 video, 2 audio) and the duration.
        request.setUri(info.getPath());
        request.setPort(ServerPortProvider.getPort());
        request.setName(info.getDisplayName());
        request.setFileType(info.getFileType());
        request.setDuration(info.getDuration());
        send(VideoCast.COMMAND_ID_C2R_REQUEST_MEDIA_CAST, request);
    }

    /**
     * Stops playback on the receiver and serving here; the screens learn it from
     * action_av_finish_exit.
     */
    private void exit() {
        // With nothing playing, no exit command is sent and no finish event is posted.
        if (media == null) {
            return;
        }
        send(VideoCast.COMMAND_ID_C2R_EXIT_MEDIA_PLAY, new Message());
        // Serving stops at once, without waiting for the receiver to confirm the exit.
        stopServing();
        EventBus.getInstance().post(new ActionEvent("AVLogic.action_av_finish_exit"));
    }

    private void stopServing() {
        // Only the item and the paused flag are reset; the times and avState keep their last
        // values.
        AppContext.getServiceManager().releaseServer(SERVER);
        media = null;
        paused = false;
    }

    private void onReceive(Message message) {
        // Masking keeps only the low byte, so an id that arrives sign-extended, for example -112
        // for 0x90, still compares as 144.
        switch (message.getCommandId() & 0xff) {
            case VideoCast.COMMAND_ID_R2C_RESPONSE_MEDIA_CAST:
                BaseResponse response = (BaseResponse) message;
                // A refused cast releases the server at once; the play response is posted either
                // way, with the reason in arg2.
                if (!isSuccess(response)) {
                    stopServing();
                }
                postResult("AVLogic.action_av_play_response", response);
                break;
            case VideoCast.COMMAND_ID_R2C_REPOST_PLAY_TIME:
                // Time reports only update the fields; screens read them through the getters or
                // from the re-posted message.
                currentTime = ((MediaPlayTime) message).getCurrentTime();
                totalTime = ((MediaPlayTime) message).getTotalTime();
                break;
            case VideoCast.COMMAND_ID_R2C_REPORT_SEEK_RESULT:
                postResult("AVLogic.action_av_progress_change_response", (BaseResponse) message);
                break;
            case VideoCast.COMMAND_ID_R2C_REPORT_PAUSE_RESULT:
            case VideoCast.COMMAND_ID_R2C_REPORT_RESUME_RESULT:
                // Only a successful result changes paused: a pause result sets it, a resume result
                // clears it, and a failed result leaves it unchanged.
                if (isSuccess((BaseResponse) message)) {
                    paused = (message.getCommandId() & 0xff) == VideoCast.COMMAND_ID_R2C_REPORT_PAUSE_RESULT;
                }
                postResult("AVLogic.action_av_transmission_response", (BaseResponse) message);
                break;
            case VideoCast.COMMAND_ID_R2C_PLAY_COMPLETE:
                avState = 1;
                // Pinning currentTime to totalTime makes progress read as full once playback ends.
                currentTime = totalTime;
                break;
            case VideoCast.COMMAND_ID_R2C_PLAY_PAUSE:
                // A pause or resume started on the receiver changes the flag without posting any
                // result event.
                paused = true;
                break;
            case VideoCast.COMMAND_ID_R2C_PLAY_RESUME:
                paused = false;
                break;
            default:
                break;
        }
        // Every message, handled or not, is re-posted after the state above has been updated, so
        // listeners read the new values.
        EventBus.getInstance().post(new ActionEvent("AVLogic.action_receive_response", message));
        // These cases run after the generic re-post, so its listeners hear the raw message first.
        switch (message.getCommandId() & 0xff) {
            case VideoCast.COMMAND_ID_R2C_PLAY_ERROR:
                EventBus.getInstance().post(new ActionEvent("AVLogic.server_error"));
                break;
            case VideoCast.COMMAND_ID_R2C_EXIT_MEDIA_PLAY:
                // The answer to our own exit arrives with nothing playing: only a receiver-side
                // exit (another device took the screen: type 2) is reported.
                if (media != null) {
                    stopServing();
                    ActionEvent exit = new ActionEvent("AVLogic.server_exit");
                    // arg1 carries the receiver's exit type.
                    exit.setArg1(((CloseBaseResponse) message).getType());
                    EventBus.getInstance().post(exit);
                }
                break;
            default:
                break;
        }
    }

    private static boolean isSuccess(BaseResponse response) {
        // Result type 1 is the only success; every other value counts as a failure.
        return response.getResultType() == 1;
    }

    /**
     * arg2 is "success" or the receiver's reason for failing.
     */
    private static void postResult(String action, BaseResponse response) {
        ActionEvent event = new ActionEvent(action, response);
        // When the receiver gives no reason, the text falls back to "fail" plus the result type,
        // for example "fail 3".
        event.setArg2(isSuccess(response) ? SUCCESS
                : response.getFailReason() != null ? response.getFailReason() : "fail " + response.getResultType());
        EventBus.getInstance().post(event);
    }

    private static void postWithObj(String action, Object obj) {
        ActionEvent event = new ActionEvent(action);
        event.setObj(obj);
        EventBus.getInstance().post(event);
    }

    private static void send(int commandId, Message message) {
        // Both ids are narrowed to a byte, and every command from here uses the media-cast command
        // type.
        AppContext.getMessageSender().sendMessage((byte) VideoCast.COMMAND_TYPE_MEDIA_CAST, (byte) commandId, message);
    }
}
